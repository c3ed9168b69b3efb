/*
 * Compresses one file into an archive through ArchiveWriter, and extracts the archive's members
 * one by one from a GzipInputStream that stays open across calls. openArchive opens the stream
 * lazily and resets sequence, the index of the next member, and prepared, which marks that the
 * current member's header has been read. readEntryInfo reads a header once and fills entryName and
 * targetFile. extractNext then copies the member's data through extractStream, reads its trailer
 * and clears prepared for the next member. Changing archivePath closes the stream, so the next
 * call starts again from the first member.
 */
package BraviFen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ZipArchiver extends ArchiveBase2 implements ZipOptions {

    private int sequence = 0;
    private boolean prepared = false;

    private GzipInputStream zipStream = null;

    public String extractDir = "";

    public String entryName = "";
    public String targetFile = "";

    /**
     * The size of the entry, from its trailer; readEntryInfo sets 0, as a gzip header does not
     * hold it, and extractNext sets it once the entry is read.
     */
    public long uncompressedSize = 0L;

    /**
     * Events reach owner only when it is a ZipListener; otherwise listener stays null and every
     * fire method does nothing.
     */
    public ZipArchiver(Object owner, Object sync) {
        super(sync);
        if (owner instanceof ZipListener) {
            super.listener = (ZipListener) owner;
        }
    }

    // ZipOptions event firing method
    public void writeBytes(byte[] data, int offset, int count) {
        // Each call becomes a progress event tagged with archivePath; fireProgress copies count
        // bytes from the start of data.
        fireProgress(data, count, archivePath, bytesDone);
    }

    public void setEntryName(String zipEntryName) throws CodecException {
        if (isBusy()) throwError(125, "Component is busy.");
        entryName = toArchivePath(zipEntryName);
    }

    public void setTargetFile(String targetFilename) throws CodecException {
        // Only STATE_WRITING blocks this. During extraction, readEntryInfo replaces
        // targetFile anyway.
        if (super.state == STATE_WRITING) throwError(125, "Component is busy.");
        targetFile = toPlatformPath(targetFilename);
    }

    /**
     * Does nothing while a stream is open. An open failure is stored through setError rather than
     * thrown, so it surfaces at the next throwPending or pumpEvents call.
     */
    private void openArchive() {
        if (zipStream != null) return;
        if (archivePath.length() > 0) {
            try {
                zipStream = new GzipInputStream(new FileInputStream(archivePath));
            } catch (IOException ioex) {
                try { if (zipStream != null) zipStream.close(); } catch (IOException ignored) {}
                zipStream = null;
                setError(new ArchiveException(ioex));
            }
        } else {
            zipStream = null;
        }
        sequence = 0;
        prepared = false;
    }

    public boolean hasMoreEntries() {
        openArchive();
        // False when no archive path is set or the open failed.
        return zipStream != null && zipStream.hasMoreData();
    }

    public void setArchivePath(String path) throws CodecException {
        super.setArchivePath(path);
        // A close failure is thrown, but the finally block still drops the stream, so the next
        // read reopens the new path.
        if (zipStream != null) {
            try {
                zipStream.close();
            } catch (IOException ioex) {
                throw new ArchiveException(ioex);
            } finally {
                zipStream = null;
            }
        }
    }

    public void setExtractDir(String path) throws CodecException {
        // Separators become platform ones, and one is appended when missing, e.g. "out" becomes
        // "out" plus the separator; an empty path stays empty, so targets are used as given.
        extractDir = toPlatformPath(path);
        if (!path.equals(EMPTY_STRING)) {
            if (!endsWithSeparator(path)) extractDir += separator;
        }
    }

    public boolean endsWithSeparator(String s) {
        if (s.length() == 0) return false;
        char last = s.charAt(s.length() - 1);
        return last == '/' || last == '\\';
    }

    // Compress a file into an archive
    public void compress() throws CodecException {
        if (isBusy()) throwError(125, "Component is busy.");
        OutputStream out = null;
        FileInputStream fis = null;
        try {
            // Canonical paths catch different spellings of the same file. Checked before
            // prepareArchive, which truncates archivePath.
            if (!archivePath.equals("") && new File(archivePath).getCanonicalPath().equals(new File(targetFile).getCanonicalPath()))
                throwError(112, "File cannot be compressed to itself.");
            // False means the existing archive was kept, and nothing is written.
            if (prepareArchive()) {
                totalLength = (int) new File(targetFile).length();
                super.state = STATE_WRITING;
                fireBeginFile(0);
                // An empty archivePath gets past prepareArchive only when streaming is on, so
                // there is no file stream and ArchiveWriter gets null.
                out = archivePath.equals("") ? null : new FileOutputStream(archivePath);
                ArchiveWriter outStream = new ArchiveWriter(out, super.encoding, this);
                fis = new FileInputStream(targetFile);
                if (entryName.equals("")) entryName = defaultOutputName();
                outStream.outputName = entryName;
                outStream.setLastModified(new File(targetFile).lastModified());
                outStream.setLevel(compressionLevel);
                outStream.setStreaming(streaming);
                int nRead = 0;
                byte[] buffer = new byte[bufferSize];
                while ((nRead = fis.read(buffer, 0, bufferSize)) > 0) {
                    if (!cancelled) {
                        bytesDone += nRead;
                        if (!streaming) fireProgress(null, 0, archivePath, bytesDone);
                        outStream.write(buffer, 0, nRead);
                        pumpEvents(0);
                    } else break;
                }
                fis.close();
                outStream.close();
                if (out != null) out.close();
                // A cancelled run leaves a partial archive, which is deleted; cancelled is reset
                // for the next run.
                if (cancelled) {
                    new File(archivePath).delete();
                    cancelled = false;
                }
                super.state = STATE_READING;
                fireEndFile(0);
            }
        } catch (IOException ioex) {
            // The files are closed here too, as the lines above do not reach their close calls.
            try { if (fis != null) fis.close(); } catch (IOException ignored) {}
            try { if (out != null) out.close(); } catch (IOException ignored) {}
            throwIoError(ioex);
        } finally {
            // Success, cancel and failure all end in STATE_READING, which isBusy does not treat as
            // busy.
            super.state = STATE_READING;
        }
    }

    // Extract all files from an archive
    public void extractAll() throws CodecException {
        // Any stored error is thrown before and after openArchive, so a failed open stops the loop
        // before it starts.
        throwPending();
        openArchive();
        throwPending();
        while (hasMoreEntries()) {
            readEntryInfo();
            extractNext();
        }
    }

    // Extract the next file from an archive
    public void extractNext() throws CodecException {
        cancelled = false;
        if (isBusy()) throwError(125, "Component is busy.");
        if (archivePath.equals("")) throwError(119, "A valid archive filename must be specified.");
        try {
            bytesDone = 0L;
            totalLength = (int) new File(archivePath).length();
            openArchive();
            readEntryInfo();
            // STATE_BUSY makes the guarded setters and readEntryInfo refuse to run until the
            // finally block resets the state.
            super.state = STATE_BUSY;
            fireBeginFile(sequence);
            if (!extractDir.equals("")) new File(extractDir).mkdirs();
            extractStream(extractDir.length() > 0 ? extractDir + targetFile : targetFile,
                          entryName, zipStream, zipStream.getModifiedMillis(), 0);
            // The trailer is read only after extractStream has consumed the member's data, and
            // only then is the size known.
            zipStream.readTrailer();
            uncompressedSize = zipStream.memberSize;
            zipStream.pushBackBuffered();
            super.state = STATE_READING;
            prepared = false;
            // Events use the index before it is incremented, so the first member is 0.
            fireEndFile(sequence++);
        } catch (IOException ioex) {
            try { if (zipStream != null) zipStream.close(); } catch (Exception ignored) {}
            // Dropped like in readEntryInfo, so the next call reopens the archive.
            zipStream = null;
            throwIoError(ioex);
        } finally {
            // Leaves the component in STATE_IDLE, overriding the STATE_READING set on success.
            super.state = STATE_IDLE;
        }
    }

    // Read (and cache) header info
    public void readEntryInfo() throws CodecException {
        if (isBusy()) throwError(125, "Component is busy.");
        if (archivePath.equals("")) throwError(119, "A valid archive filename must be specified.");
        try {
            // prepared makes repeat calls for the same member return without reading another
            // header.
            if (!prepared) {
                openArchive();
                if (hasMoreEntries()) {
                    zipStream.readHeader();
                    entryName = zipStream.fileName;
                    targetFile = defaultExtractName();
                    uncompressedSize = 0L;
                }
                prepared = true;
            }
        } catch (IOException ioex) {
            try { if (zipStream != null) zipStream.close(); } catch (IOException ignored) {}
            // Dropping the stream makes the next call reopen the archive and restart at member 0.
            zipStream = null;
            throw new ArchiveException(ioex);
        }
    }

    // Default output filenames
    private String defaultOutputName() {
        // targetFile wins, then the archive name without ".gz", then the archive name plus
        // ".zipped"; only the final name part is kept, e.g. "/data/r.txt" gives "r.txt".
        String nameOut = archivePath + ".zipped";
        if (!targetFile.equals("")) nameOut = targetFile;
        else if (archivePath.length() > 4 && archivePath.substring(archivePath.length() - 3).equals(".gz"))
            nameOut = archivePath.substring(0, archivePath.length() - 3);
        return getFileName(nameOut);
    }

    private String defaultExtractName() {
        // The header name wins; otherwise "logs/a.gz" at sequence 2 gives "a.2". The length check
        // requires more than 4 characters, so "a.gz" at sequence 0 gives "a.gz.0.unzipped".
        String nameOut = new StringBuffer(archivePath).append(".").append(sequence)
            .append(".unzipped").toString();
        if (!entryName.equals("")) nameOut = entryName;
        else if (archivePath.length() > 4 && archivePath.substring(archivePath.length() - 3).equals(".gz"))
            nameOut = archivePath.substring(0, archivePath.length() - 3) + "." + sequence;
        return getFileName(nameOut);
    }

    // Throw any pending error
    private void throwPending() throws CodecException {
        if (error != null) {
            // The error is thrown only once, because finally clears it as it leaves.
            try { throw error; } finally { setError(null); }
        }
    }

    public void finish() {}
}
