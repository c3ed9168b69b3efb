/*
 * Holds the state and helpers that archive components share: a busy state, progress counters,
 * overwrite and error policy, and a listener that receives progress, overwrite, error and
 * file-boundary events. Before writing, prepareArchive checks the path against the streaming
 * setting, creates missing directories and calls prepareOutput, which lets the listener rename or
 * decline an existing target and truncates the target when it is accepted. extractStream copies an
 * input stream chunk by chunk to a file, to progress events or both, and stops on cancel. Errors
 * go through raiseError, where the listener decides whether work continues.
 */
package BraviFen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared archive state. STATE_WRITING and STATE_BUSY count as busy. Setters
 * guarded by isBusy refuse changes during either.
 */
public abstract class ArchiveBase2 extends AsyncBase {
    public long bytesProcessed = 0L;
    public int state = STATE_IDLE;
    public String encoding = "";
    public boolean cancelled = false;
    public static int bufferSize = 4096;
    public CryptoBase listener = null;
    public static char separator = File.separatorChar;
    public static boolean slashIsSeparator = ('/' == separator);
    /**
     * Starting answer when a target already exists; the listener may change it, and without a
     * listener it alone decides whether prepareOutput overwrites.
     */
    public boolean overwriteDefault = true;
    /**
     * Starting value of raiseError's continue flag; when it is false and there is no listener,
     * every raised error throws.
     */
    public boolean continueOnError = false;
    public boolean overwriteReadonly = false;
    public int compressionLevel = 4;
    /**
     * When true, extractStream passes each chunk's bytes to the listener and prepareArchive
     * accepts an empty archivePath, so output can go to events only.
     */
    public boolean streaming = false;
    public long bytesDone = 0L;
    public long totalLength = 0L;
    public String archivePath = "";

    public boolean isBusy() {
        return state == STATE_WRITING || state == STATE_BUSY;
    }

    /**
     * setStatus sets AsyncBase's status field and wakes waiters on lock; the state field that
     * isBusy reads starts at STATE_IDLE from its initializer.
     */
    public ArchiveBase2(Object sync) {
        super(sync);
        setStatus(STATE_IDLE);
    }

    public int getFileAttributes(File f, boolean isDir) {
        return getFileAttributes(f, isDir, true);
    }

    public int getFileAttributes(File f) {
        return getFileAttributes(f, false, false);
    }

    /**
     * Builds a bit mask: 0x10 for a directory, 2 for hidden, 1 when f is not writable, so a hidden
     * read-only file gives 3. With noStat true, the caller's isDir is used instead of asking the
     * file system.
     */
    public int getFileAttributes(File f, boolean isDir, boolean noStat) {
        int result = 0;
        if (!noStat) isDir = f.isDirectory();
        if (isDir) result |= 0x10;
        if (f.isHidden()) result |= 2;
        if (!f.canWrite()) result |= 1;
        return result;
    }

    public void setFileAttributes(File f, int attrs) throws IOException {
        if ((attrs & 1) != 0) f.setReadOnly();
    }

    // Throw an error
    public void throwError(int code, String msg) throws ArchiveException {
        dispose();
        throw new ArchiveException(code, msg);
    }

    public void throwIoError(IOException ioex) throws ArchiveException {
        dispose();
        throw new ArchiveException(ioex);
    }

    /**
     * The one-element array lets the listener change the continue flag, which starts from
     * continueOnError. When the flag ends false the error is thrown; otherwise the method returns
     * and the caller carries on.
     */
    public void raiseError(String msg, int code, int idx, String file) throws CodecException {
        boolean[] cont = {continueOnError};
        fireError(msg, code, idx, file, cont);
        if (!cont[0]) throw new ArchiveException(code, msg);
    }

    private void dispose() {}

    public void stop() {
        if (state != STATE_IDLE) {
            try { finish(); } catch (IOException ignored) {}
        }
        state = STATE_IDLE;
    }

    public abstract void finish() throws IOException;

    /**
     * Not guarded by isBusy. Out-of-range values are clamped, e.g. 9 becomes 6 and -1 becomes 0.
     */
    public void setCompressionLevel(int level) throws CodecException {
        compressionLevel = level;
        if (compressionLevel < 0) compressionLevel = 0;
        if (compressionLevel > 6) compressionLevel = 6;
    }

    public void setStreaming(boolean value) throws CodecException {
        if (isBusy()) throwError(125, "Component is busy.");
        streaming = value;
    }

    public void setArchivePath(String path) throws CodecException {
        if (isBusy()) throwError(125, "Component is busy.");
        archivePath = path;
    }

    public void cancel() throws CodecException {
        cancelled = true;
    }

    /**
     * pathHolder[0] carries the target path in and out, because the listener may rename it.
     * Returns true when the file was created or truncated to empty and may be written, and false
     * when the existing target is kept.
     */
    public boolean prepareOutput(String[] pathHolder, int idx) throws CodecException, IOException {
        String origPath = pathHolder[0];
        boolean create = false;
        if (!new File(pathHolder[0]).exists()) {
            create = true;
        } else {
            boolean[] overwrite = {overwriteDefault};
            fireOverwrite(pathHolder, overwrite);
            if (!origPath.equals(pathHolder[0]) || overwrite[0]) create = true;
        }
        File fo = new File(pathHolder[0]);
        // A read-only target is deleted when overwriteReadonly is set; otherwise the error is
        // raised, and if raiseError returns, create stays false.
        if (fo.exists() && create && !fo.canWrite()) {
            if (overwriteReadonly) {
                fo.delete();
            } else {
                create = false;
                raiseError("File " + pathHolder[0] + " exists and is readonly.", 112, idx, pathHolder[0]);
            }
        }
        if (create) {
            try {
                new FileOutputStream(pathHolder[0]).close();
            } catch (IOException ioex) {
                raiseError("Unable to write file: " + CodecException.messageOf(ioex), 112, idx, pathHolder[0]);
                return false;
            }
        }
        return create;
    }

    /**
     * Resets bytesDone and cancelled for a new run. Returns true when output may proceed,
     * including stream-only output with no archive file, and false when the existing archive is
     * kept.
     */
    public boolean prepareArchive() throws CodecException, IOException {
        if (isBusy()) throwError(125, "Component is busy.");
        bytesDone = 0L;
        cancelled = false;
        if (archivePath.equals("")) {
            if (!streaming) throwError(119,
                "No output would be produced. Specify an archive or enable streaming.");
            return true;
        }
        try {
            String[] tmp = new String[1];
            tmp[0] = archivePath;
            // The directories must exist before prepareOutput opens the file to test it.
            ensureOutputDir(archivePath);
            boolean result = prepareOutput(tmp, 0);
            archivePath = tmp[0];
            return result;
        } catch (IOException ioex) {
            throwIoError(ioex);
            return false;
        }
    }

    /**
     * Creates every missing parent directory, e.g. "out/logs/a.gz" gives "out/logs"; a bare file
     * name has no parent, so nothing is made.
     */
    public void ensureOutputDir(String path) throws CodecException {
        String dir = getParentDir(path);
        if (dir != null && dir.length() != 0 && !new File(dir).exists()) {
            if (!new File(dir).mkdirs()) throwError(113, "Failed to create necessary directories.");
        }
    }

    /**
     * Returns false without reading when there is nowhere to put the data or prepareOutput keeps
     * the existing file. An empty outputPath with streaming on sends the data to events only.
     */
    public boolean extractStream(String outputPath, String entryName, InputStream in, long modTime, int idx)
            throws CodecException, IOException {
        if (outputPath.equals("") && !streaming) return false;
        FileOutputStream out = null;
        if (!outputPath.equals("")) {
            // Comparing canonical paths keeps the entry from being written over the archive even
            // when the two paths are spelled differently.
            if (!archivePath.equals("") && new File(outputPath).getCanonicalPath().equals(new File(archivePath).getCanonicalPath()))
                throw new IOException("Archive may not be overwritten when decompressing.");
            String[] tmp = new String[1];
            tmp[0] = outputPath;
            if (!prepareOutput(tmp, idx)) return false;
            outputPath = tmp[0];
            out = new FileOutputStream(outputPath);
        }
        int nRead = 0;
        byte[] buffer = new byte[bufferSize];
        try {
            while ((nRead = in.read(buffer, 0, buffer.length)) > 0) {
                if (!cancelled) {
                    // A GzipInputStream supplies its own totalRead counter instead of having nRead
                    // summed.
                    if (in instanceof GzipInputStream) {
                        bytesDone = ((GzipInputStream) in).totalRead;
                    } else {
                        bytesDone += nRead;
                    }
                    if (streaming) fireProgress(buffer, nRead, entryName, bytesDone);
                    else fireProgress(null, 0, entryName, bytesDone);
                    if (out != null) out.write(buffer, 0, nRead);
                    pumpEvents(0);
                } else break;
            }
            try {
                // A GzipInputStream is left open because ZipArchiver.extractNext goes on to read
                // its trailer and later members from it.
                if (!(in instanceof GzipInputStream)) in.close();
            } catch (ChecksumException ce) {
                if (!cancelled) raiseError("The CRC checksum is incorrect.", 1, idx, outputPath);
            }
        } catch (IOException | CodecException e) {
            // The output file is closed before any error leaves.
            if (out != null) out.close();
            throw e;
        }
        if (!outputPath.equals("")) {
            out.close();
            // A cancelled copy leaves a partial file, which is deleted; otherwise the file gets
            // modTime as its date.
            if (cancelled) {
                try { new File(outputPath).delete(); } catch (Exception ignored) {}
            } else {
                if (!new File(outputPath).setLastModified(modTime)) {
                    raiseError("Unable to set file date.", 2, idx, outputPath);
                }
            }
        }
        return true;
    }

    /**
     * Handles "encoding" here, setting the field that is passed to ArchiveWriter, and
     * "overwritereadonlyfiles". A query returns the value and a set returns "". Other names go on
     * to AsyncBase, so BaseConfig's own "encoding" case is never reached from this class.
     */
    public String applySetting(ArgumentReader reader) throws CodecException {
        if (reader.matches("encoding")) {
            if (!reader.isQuery) {
                encoding = reader.value;
            } else {
                return encoding;
            }
        } else if (reader.matches("overwritereadonlyfiles")) {
            if (!reader.isQuery) {
                overwriteReadonly = reader.booleanValue();
            } else {
                return String.valueOf(overwriteReadonly);
            }
        } else {
            return super.applySetting(reader);
        }
        return "";
    }

    public void fireProgress(byte[] data, int size, String fileName, long bytesSoFar) {
        if (listener != null) {
            long pct = 0L;
            if (totalLength != 0) {
                pct = 100 * bytesSoFar / totalLength;
            }
            // Size 0 passes data unchanged, possibly null. A partly filled buffer is copied so the
            // listener sees only the bytes read, e.g. 1000 of 4096.
            if (size == 0 || size >= data.length) {
                listener.fireProgress(data, fileName, bytesSoFar, (int) pct);
            } else {
                byte[] tmp = new byte[size];
                System.arraycopy(data, 0, tmp, 0, size);
                listener.fireProgress(tmp, fileName, bytesSoFar, (int) pct);
            }
        }
    }

    public void fireOverwrite(String[] pathHolder, boolean[] overwriteFlag) {
        if (listener != null) listener.fireOverwrite(pathHolder, overwriteFlag);
    }

    public void fireError(String msg, int code, int idx, String file, boolean[] cont) {
        if (listener != null) listener.fireError(msg, code, idx, file, cont);
    }

    public void fireBeginFile(int fileIndex) {
        if (listener != null) listener.fireBeginFile(fileIndex);
    }

    public void fireEndFile(int fileIndex) {
        if (listener != null) listener.fireEndFile(fileIndex);
    }

    public String toPlatformPath(String path) {
        return path.replace('/', separator);
    }

    /**
     * Drops everything up to the last ':' and turns platform separators into '/', e.g. on Windows
     * "C:\dir\a.txt" becomes "/dir/a.txt".
     */
    public String toArchivePath(String path) {
        int drive = path.lastIndexOf(':');
        if (drive != -1) {
            path = path.substring(drive + 1);
        }
        return path.replace(separator, '/');
    }

    /**
     * Accepts both '/' and '\' on any platform. A separator at index 0 is kept as the root ("/a"
     * gives "/"), one after a drive colon is kept ("C:\a" gives "C:\"), no separator gives "", and
     * otherwise the text before the separator is returned ("dir/sub/f" gives "dir/sub").
     */
    public String getParentDir(String path) {
        int idx = lastSeparatorIndex(path);
        String result = path;
        if (idx == 0) {
            result = path.substring(0, 1);
        } else if (idx == -1) {
            result = "";
        } else if (idx > 1 && path.charAt(idx - 1) == ':') {
            result = path.substring(0, idx + 1);
        } else {
            result = path.substring(0, idx);
        }
        return result;
    }

    public String getFileName(String path) {
        int idx = lastSeparatorIndex(path);
        if (idx != -1) return path.substring(idx + 1);
        return path;
    }

    public int lastSeparatorIndex(String path) {
        int winSep = path.lastIndexOf('\\');
        int nixSep = path.lastIndexOf('/');
        return winSep > nixSep ? winSep : nixSep;
    }
}
