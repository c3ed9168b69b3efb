package BraviFen;

import java.util.Vector;

/**
 * Reads, appends to, deletes from and writes tar archives, optionally gzip-wrapped. Per-entry data
 * sits in parallel lists indexed by entry number (entryNames, filePaths, modes, linkNames, and
 * headers after a read), so any resize must keep them the same length.
 */
public class TarArchive extends ArchiveBase implements ZipOptions, ProgressListener {
    public java.io.RandomAccessFile archiveFile;
    public java.util.Vector headers;
    public boolean gzipped = false;
    /**
     * Set by closeArchive for gzipped archives, where archiveFile is the decompressed temp copy.
     * It stays open, so openArchive skips re-reading and closeArchiveFile does the close.
     */
    private boolean pendingClose = false;
    public boolean setFilePermissions = false;
    public String tempPath = "";
    private boolean suspended = false;
    /**
     * Timestamp of archivePath taken at closeArchive. openArchive re-reads headers only when the
     * file's timestamp no longer matches it, and 0 forces a re-read.
     */
    private long lastModified = 0;
    private java.util.Vector modes = new Vector();
    private java.util.Vector linkNames = new Vector();
    /**
     * Zero bytes written after the last entry by dispose, set through the "extranullbytes"
     * setting.
     */
    private int extraNullBytes = 0;
    public CodecException pendingException = null;
    public ZipArchiver gzipWorker = null;

    public TarArchive(Object cryptoStream, Object resourceManager) {
        super(resourceManager);
        if (cryptoStream instanceof CryptoStream) {
            listener = (CryptoStream)cryptoStream;
        }    
    }
    public void writeBytes(byte[] b, int off, int len) {
        fireProgress(b, len, archivePath, bytesDone);
    }

    /**
     * Reads bytes up to and including the first zero byte, which is consumed but not returned,
     * or max bytes when the field has no zero byte, and decodes them with the default charset
     * that buildHeader encodes with. Reaching end of file first is an error.
     */
    private String readString(int max) throws java.io.IOException {
        String s = "";
        int b = 0;
        while (s.length() < max && (b = archiveFile.read()) > 0) {
            s = s + "" + (char)b;
        }
        //if we read to end, no null character was found:
        if (b == -1) throw new java.io.IOException("Expected null character not found.");
        return new String(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * Parses an ASCII octal field. Spaces and NULs are skipped wherever they appear, so "0000644 "
     * gives 6*64 + 4*8 + 4 = 420. Any other byte throws. Leaves the file position at offset +
     * length.
     */
    private long readOctal(long offset, int length) throws java.io.IOException {
        long val = 0;

        archiveFile.seek(offset);

        for (int i = 0; i < length; i++) {
            byte b =(byte)archiveFile.read();
            if (b >= '0' && b <= '7')
                val = val * 8 + (b - '0');
            else {
                if (!(b == ' ' || b == 0)) {
                    throw new TarFormatException(
                        "A numeric field in the header contains non-numeric data."
                    );
                }
            }
        }
        return val;
    }

    /**
     * headerOffset is the start of a 512-byte header block. For a header at 0 with size 1000: 0 +
     * 512 + 1000 = 1512, and 1512 % 512 = 488, so it rounds up by 24 to 1536. Returns -1 at or
     * past end of file.
     */
    private long nextHeaderOffset(long headerOffset, long size)
    throws java.io.IOException {
        long off = headerOffset + 512 + size;
        long mod512 = off % 512;
        //round up to the next 512 byte block:
        if (mod512 != 0) {
            off += (512 - mod512);
        }
        //past the end of the file there is no further header:
        if (off >= archiveFile.length()) {
            return -1;
        }
        return off;
    }

    /**
     * For length 8 this yields five spaces, '0', a space and a NUL. It is used for uid and gid,
     * and length must be at least 3.
     */
    private byte[] blankField(int length) {
        byte[] buf = new byte[length];
        for (int i = 0; i < length; i++) {
            buf[i] = ' ';
        }
        //a single zero digit:
        buf[length - 3] = '0';
        //null:
        buf[length - 1] = 0;
        return buf;
    }

    /**
     * Right-aligned octal, space-padded in front, with a trailing space and no NUL. For value 1000
     * and length 12, "1750" lands at indices 7..10. Length 12 allows 11 digits, so the largest
     * value is 8589934591.
     */
    private byte[] octalField(long value, int length)
    throws java.io.IOException {
        byte[] buf = new byte[length];
        //pad with spaces in front:
        for (int i = 0; i < length - 1; i++) {
            buf[i] = ' ';
        }
        //trailing space:
        buf[length - 1] = ' ';
        String octalStr = java.lang.Long.toOctalString(value);
        if (octalStr.length() > length - 1) throw new java.io.IOException("Value too large");
        System.arraycopy(
            Encodings.encodeDefault(octalStr), 
            0,
            buf,
            length - 1 - octalStr.length(),
            octalStr.length()
        );
        return buf;
    } 

    /**
     * Six octal digits right-aligned to index 5, then NUL and a space. For example, 5000 gives "
     * 11610\0 ". Values above 262143 throw.
     */
    private byte[] checksumField(long chksum) throws java.io.IOException {
        byte[] buf = new byte[8];

        for (int i = 0; i < 8; i++) {
            buf[i] = ' ';
        }
        //pad with null:
        buf[6] = 0;
        String octalStr = java.lang.Long.toOctalString(chksum);
        if (octalStr.length() > 6) throw new java.io.IOException("Checksum too large");
        System.arraycopy(
            Encodings.encodeDefault(octalStr), 
            0,
            buf,
            6 - octalStr.length(),
            octalStr.length()
        );
        return buf;
    }

    
    /**
     * The buffer's checksum bytes must still be zero when this is called. The 256 stands in for
     * the eight spaces the format counts there.
     */
    public long computeChecksum(byte[] bytes) {
        long sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            sum += bytes[i] & 0xff;
        }
        //count the eight checksum bytes as spaces (8 * 32):
        return sum + 256;
    }

    /**
     * Builds one 512-byte header. The fields sit at name 0, mode 100, uid 108, gid 116, size 124,
     * mtime 136 (modTime given in ms, stored in seconds), checksum 148, type 156 and link name
     * 157.
     */
    private byte[] buildHeader(TarHeader header) throws java.io.IOException {
        byte[] buf = new byte[512];

        for (int i = 0; i < 512; i++) {
            buf[i] = 0;
        }

        byte[] fnBytes = header.fileName.getBytes();
        // The name and link name fields hold 100 bytes each; a longer one would run into the
        // fields after it.
        if (fnBytes.length > 100 || header.linkName.getBytes().length > 100)
            throw new TarFormatException("Entry name or link name longer than 100 bytes: " + header.fileName);
        System.arraycopy(fnBytes, 0, buf, 0, fnBytes.length);
        //mode:
        System.arraycopy(header.mode, 0, buf, 100, 8);
        //uid:
        System.arraycopy(blankField(8), 0, buf, 108, 8);
        //gid:
        System.arraycopy(blankField(8), 0, buf, 116, 8);
        //size:
        System.arraycopy(octalField(header.size, 12), 0, buf, 124, 12);
        //mod time:
        System.arraycopy(octalField(header.modTime/1000, 12), 0, buf, 136, 12);
        //type flag:
        if (!header.linkName.equals("")) {
            //it's a symbolic link
            buf[156] = '2';
            byte[] lnBytes = header.linkName.getBytes();
            //link name:
            System.arraycopy(lnBytes, 0, buf, 157, lnBytes.length);
        } else if (header.isDirectory) {
            // Any other entry keeps type byte 0 from the zeroed buffer, which marks a regular
            // file.
            buf[156] = TarHeader.DIRECTORY_TYPE;
        }
        //checksum:
        long chksum = computeChecksum(buf);
        // The checksum must be the last field written. It is summed while bytes 148..155 are still
        // zero.
        System.arraycopy(checksumField(chksum), 0, buf, 148, 8);
        return buf;
    }

    //closes the archive file and remembers its modification time.
    public void closeArchive() throws java.io.IOException {
        if (gzipped) {
            pendingClose = true;
        } else {
            archiveFile.close();
            suspended = true;
            //the lastModified is used to determine
            //if the file has been updated.
            lastModified = (new java.io.File(archivePath)).lastModified();
        }
    }

    /**
     * Closes archiveFile unless closeArchive already closed it, in which case only the suspended
     * flag is cleared. Clearing lastModified makes the next openArchive re-read the headers.
     */
    public void closeArchiveFile() throws java.io.IOException {
        if (!suspended || pendingClose) {    
            archiveFile.close(); 
            pendingClose = false;
        } else {
            suspended = false;
        }

        lastModified = 0;
    }

    /**
     * Re-reads the headers only when the archive's timestamp differs from lastModified. On a read
     * failure the file is closed before the error is passed on.
     */
    public void openArchive() throws CodecException, java.io.IOException {
        suspended = false;
        if (pendingClose) return;
        if (lastModified != (new java.io.File(archivePath)).lastModified()) {
            try {
                readHeaders();
            } catch (java.io.IOException e) {
                archiveFile.close();
                throw e;
            }
        }
    }
    
    private boolean needsRefresh() throws java.io.IOException {
        if (pendingClose) return false;

        //called to see if an open archive is now stale:
        return lastModified != (new java.io.File(archivePath)).lastModified();
    }

    /**
     * Selects gzip mode for later operations. This is refused while busy.
     */
    public void setGzipped(boolean gzipped) throws CodecException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        this.gzipped = gzipped;
    }

    /**
     * Writes one entry as header, data and zero padding. When stream is null nothing is written,
     * but progress is still reported. Through an ArchiveWriter, this method fires no per-chunk
     * progress.
     */
    private void writeEntry(int index, java.io.OutputStream stream)
    throws CodecException, java.io.IOException {
        String sourceFileName = (String)filePaths.get(index);
        fireBeginFile(index);

        boolean firePostEvents = !(stream instanceof ArchiveWriter);

        TarHeader header = new TarHeader();
        header.fileName = (String)entryNames.get(index);

        // A non-empty link name makes a symbolic-link entry: header only, size 0 and mtime now. It
        // returns before the source file is checked and fires no fireEndFile.
        if (!((String)linkNames.get(index)).equals("")) {
            header.size = 0;
            //set the mod time to now
            header.modTime = System.currentTimeMillis();
            header.linkName = (String)linkNames.get(index);

            byte[] headerBuf = buildHeader(header);
            if (stream != null) stream.write(headerBuf);

            if (firePostEvents) {
                if (streaming) fireProgress(headerBuf, headerBuf.length, 
                    archivePath, bytesDone);
            }

            return;
        }

        if (isFileUnreadable(sourceFileName, index)) {
            return;
        }

        java.io.File inputFile = new java.io.File(sourceFileName);
        //file status:
        header.modTime = inputFile.lastModified();

        //permissions set for this entry:
        byte[] newMode = (byte[])modes.get(index);
        // null means no permissions were set, so the TarHeader default "0100644" is kept.
        if (newMode != null) {
            header.mode = newMode;
        }

        //if invalid, leave at 0
        if (header.modTime < 0) header.modTime = 0;

        //size:
        if (inputFile.isDirectory()) {
            // Directories are stored with size 0, and read permission digits gain execute, e.g.
            // 644 becomes 755.
            header.size = 0;
            // Make it executable
            header.addExecuteBits();
            header.isDirectory = true;
        }
        else {
            header.size = inputFile.length();
        }

        // Tar does not compress, so both hold the size.
        uncompressedSizes[index] = header.size;
        compressedSizes[index] = header.size;

        // The existence check comes after lastModified and length, but still before anything is
        // written for this entry.
        if (!inputFile.exists()) {
            throw new ArchiveException(
                111, 
                "File not found: " + sourceFileName
            );
        }

        byte[] headerBuf = buildHeader(header);
        if (stream != null) stream.write(headerBuf);

        if (firePostEvents) {
            if (streaming) fireProgress(headerBuf, headerBuf.length, 
                archivePath, bytesDone);
        }

        // Directories have no data or padding and fire no fireEndFile.
        if (inputFile.isDirectory()) {
            return;
        }

        byte[] workBuf = new byte[bufferSize];
        int bytesRead;

        java.io.FileInputStream fis = new java.io.FileInputStream(sourceFileName);
        // On cancel the copy stops early. dispose then deletes the output.
        try {
            while ((bytesRead = fis.read(workBuf, 0, bufferSize)) != -1 && !cancelled) {
                bytesDone += bytesRead;

                if (firePostEvents) {
                    if (streaming) fireProgress(workBuf, bytesRead, archivePath, bytesDone);
                    else fireProgress(null, 0, archivePath, bytesDone);
                }

                if (stream != null) stream.write(workBuf, 0, bytesRead);
                pumpEvents(0);
            }
        } finally {
            fis.close();
        }

        // A 1000-byte file gets 512 - 488 = 24 padding bytes. A 1024-byte file gives 512, which
        // becomes 0.
        //pad to the end of the 512 byte block
        int padBytes = (int)(512 - inputFile.length() % 512);
        //it's padded already, so we shouldn't add.
        if (padBytes == 512) padBytes = 0;
        byte[] padBuf = new byte[padBytes];
        for (int i=0;i<padBytes;i++) {
            padBuf[i] = 0;
        }
        
        if (stream != null) stream.write(padBuf);

        if (firePostEvents) {
            if (streaming) fireProgress(padBuf, padBytes, archivePath, bytesDone);
        }
        fireEndFile(index);
    }

    /**
     * Name of the tar inside the gzip output: "a.tar.gz" becomes "a.tar", "a.tgz" becomes "a.tar",
     * "a.gz" becomes "a.gz.temp.tar", and empty becomes "temp.tar".
     */
    private String innerTarName(String str) {
        if (str.equals("")) return "temp.tar";
        String retStr = getFileName(str);
        if (retStr.endsWith(".tar.gz")) {
            return retStr.substring(0, retStr.length() - 3);
        } else if (retStr.endsWith(".tgz")) {
            return retStr.substring(0, retStr.length() - 4) + ".tar";
        } else {
            return retStr + ".temp.tar";
        }
    }


    /**
     * Removes entries matching patterns, keeping those that also match excludePatterns. Kept entries are
     * copied to a temp file that replaces the archive. Gzipped archives are refused.
     */
    public void deleteEntries(String patterns) throws CodecException {
        if (isBusy()) throwError(125, "Component is busy.");

        if (gzipped) {
            throwError(122, ".tar.gz files cannot be deleted from.");
        }

        java.io.File temp = null;
        java.io.FileOutputStream tempStream = null;
        try {
            cancelled = false;
            beginOperation();
            openArchive();
            state = STATE_WRITING;

            temp = java.io.File.createTempFile("ipwz", "tmp");
            tempStream =
                new java.io.FileOutputStream(temp);
            //now copy the archive (minus skipped entries):
            archiveFile.seek(0);
            long len;
            // dataOffset is each entry's data start, 512 past its header, so the difference
            // between neighbours is one whole entry with padding. The last entry runs to end of
            // file, trailing zero blocks included.
            for (int i = 0; i < fileCount; i++) {
                //get lengths:
                if (i == headers.size() - 1) {
                    len = (archiveFile.length() - ((TarHeader)headers.get(i)).dataOffset)
                        + 512;
                } else {
                    len = ((TarHeader)headers.get(i + 1)).dataOffset -
                        ((TarHeader)headers.get(i)).dataOffset;
                }

                String fn = (String)entryNames.get(i);

                boolean skip = matchesAnyPattern(fn, patterns, false) &&
                    !matchesAnyPattern(fn, excludePatterns, false);

                if (skip) {
                    archiveFile.skipBytes((int)len);
                } else {
                    int toRead;
                    int remaining = (int)len;
                    byte[] workBuf = new byte[1024];
                    while (remaining > 0 && !cancelled) {
                        if (remaining < 1024) {
                            toRead = remaining;
                        } else toRead = 1024;
                        archiveFile.read(workBuf, 0, toRead);
                        tempStream.write(workBuf, 0, toRead);
                        remaining -= toRead;
                        pumpEvents(0);
                    }
                    // Cancel discards the temp file and leaves the original archive untouched.
                    if (cancelled) {
                        tempStream.close();
                        temp.delete();
                        cancelled = false;
                        state = STATE_READING;
                        return;
                    }
                }
            }
            tempStream.close();
            //copy it over:
            closeArchiveFile();
            (new java.io.File(archivePath)).delete();

            java.nio.file.Files.move(temp.toPath(), new java.io.File(archivePath).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            archiveFile = new java.io.RandomAccessFile(archivePath, "r");

            state = STATE_READING;
            // Re-reads the headers so that indices match the archive without the removed entries.
            beginOperation();
        } catch(java.io.IOException ioe) {
            // The temp copy is closed, and deleted while the original archive is still in place.
            try {
                if (tempStream != null) tempStream.close();
            } catch (java.io.IOException e2) {
                //nothing
            }
            if (temp != null && (new java.io.File(archivePath)).exists()) temp.delete();
            stop();
            throwIoError(ioe);
        }
    }

    /**
     * Appends one entry after the archive's last entry. Gzipped archives are refused.
     */
    public void appendFile(String filePath, String fileName) throws CodecException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        if (gzipped) {
            throwError(121, ".tar.gz files cannot be appended to.");
        }
        
        cancelled = false;

        try {
            bytesDone = 0;
            totalLength = (int)(new java.io.File(filePath).length());

            // Reloads the entry list if it is not in the read state or the file changed on disk.
            if (state != STATE_READING || needsRefresh()) {
                beginOperation();
            }
            state = STATE_WRITING;
            archiveFile = new java.io.RandomAccessFile(archivePath, "rw");

            TarHeader header = new TarHeader();
            header.fileName = fileName;

            java.io.File inputFile = new java.io.File(filePath);
            //file status:
            header.modTime = inputFile.lastModified();
            //if invalid, leave at 0
            if (header.modTime < 0) header.modTime = 0;

            //size:
            if (isDirectory(filePath)) {
                header.size = 0;
                header.addExecuteBits();
                header.isDirectory = true;
            }
            else {
                header.size = inputFile.length();
            }

            if (!(new java.io.File(filePath)).exists()) {
                throw new ArchiveException(
                    111, 
                    "File not found: " + filePath
                );
            }

            byte[] headerBuf = buildHeader(header);

            // The new entry goes after the last one, over the zero blocks that end the archive. The
            // offset is kept so a cancel can truncate the archive back to it.
            TarHeader last = headers.isEmpty() ? null : (TarHeader)headers.lastElement();
            long offset = (last == null) ? 0 : (last.dataOffset + last.size + 511) / 512 * 512;
            archiveFile.seek(offset);
            archiveFile.write(headerBuf);

            if (streaming) fireProgress(headerBuf, headerBuf.length, archivePath, bytesDone);

            // A directory gets a header only.
            java.io.InputStream fis = header.isDirectory ?
                new java.io.ByteArrayInputStream(new byte[0]) :
                new java.io.FileInputStream(filePath);
            byte[] workBuf = new byte[bufferSize];
            int bytesRead;

            try {
                while ((bytesRead = fis.read(workBuf, 0, bufferSize)) != -1 && !cancelled) {
                    bytesDone += bytesRead;

                    if (streaming) fireProgress(workBuf, bytesRead, archivePath, bytesDone);
                    else fireProgress(null, 0, archivePath, bytesDone);

                    archiveFile.write(workBuf, 0, bytesRead);
                    pumpEvents(0);
                }
            } finally {
                fis.close();
            }

            if (cancelled) {
                // Removes the partly written entry.
                archiveFile.setLength(offset);
                closeArchiveFile();
                state = STATE_IDLE;
                return;
            }
            //pad to the end of the 512 byte block
            int padBytes = (int)(512 - header.size % 512);
            //it's padded already, so we shouldn't add.
            if (padBytes == 512) padBytes = 0; 

            byte[] padBuf = new byte[padBytes];
            for (int i = 0;i < padBytes; i++) {
                padBuf[i] = 0;
            }
            
            archiveFile.write(padBuf);
            if (streaming) fireProgress(padBuf, padBytes, archivePath, bytesDone);

            // Closes the file, then re-reads the headers so the new entry is listed.
            closeArchiveFile();
            state = STATE_IDLE;
            beginOperation();
        } catch(java.io.IOException e) {
            // The archive opened for writing is closed before the error is passed on.
            try {
                if (archiveFile != null) archiveFile.close();
            } catch (java.io.IOException e2) {
                //nothing
            }
            throwIoError(e);
        } finally {
            // Any exit that did not end in the read state resets state to STATE_IDLE.
            if (state != STATE_READING) state = STATE_IDLE;
        }
    }

    /**
     * Writes a new archive at archivePath from the entries whose includeFlags are set. An empty
     * archivePath runs the entries for progress only. On cancel the output is deleted and the
     * component reset.
     */
    public void dispose() throws CodecException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        java.io.OutputStream tarStream = null;

        try {
            if (!prepareArchive()) return;

            state = STATE_WRITING;

            java.io.OutputStream stream;
            if (archivePath.equals("")) stream = null;
            else stream = new java.io.FileOutputStream(archivePath);

            if (gzipped) {
                stream = new ArchiveWriter(stream, encoding, this);
                ((ArchiveWriter)stream).outputName = innerTarName(archivePath);
                ((ArchiveWriter)stream).setStreaming(true);
            }
            tarStream = stream;

            for (int i = 0; i < fileCount; i++) {
                if (includeFlags[i] && !cancelled) writeEntry(i, stream);
            }
            //optional zero padding at the end of the archive:
            if (extraNullBytes > 0) {
                // Nothing but entries is written otherwise. For example, 1024 adds the two zero
                // blocks many tar readers expect at the end.
                byte[] zero = new byte[extraNullBytes];
                for (int i=0;i<extraNullBytes;i++) zero[i] = 0;
                if (stream != null) stream.write(zero, 0, extraNullBytes);
            }

            if (stream != null) stream.close();
        } catch (java.io.IOException e) {
            // The stream is closed on failure, and close errors are ignored so the original error
            // is the one reported.
            try {
                if (tarStream != null) tarStream.close();
            } catch (Exception e2) {
                //nothing
            }

            throwIoError(e);
        } finally {
            state = STATE_IDLE;
        }

        // Checked after state is reset, so a cancelled run leaves no partial archive.
        if (cancelled) {
            try {
                (new java.io.File(archivePath)).delete();
            } catch (Exception e) { }

            reset();
        }
    }

    /**
     * Callback from the gzip worker. It cannot throw CodecException, so a pumpEvents failure is kept
     * in pendingException and rethrown by decompressToTemp.
     */
    public void onProgress(long bytesDone, int percentDone) {
        if (listener != null) listener.fireProgress(null, "", bytesDone, percentDone);
        //can't throw
        try {
            pumpEvents(0);
        } catch (CodecException e) {
            pendingException = e;
        }
    }
    
    private java.io.File createTempFile(String prefix, String suffix)
    throws java.io.IOException {
        java.io.File temp = java.io.File.createTempFile(prefix, suffix);
        temp.deleteOnExit();
        return temp;
    }

    //decompresses the gzipped archive into a temporary file
    private void decompressToTemp() throws CodecException, java.io.IOException {
        // Extracts the gzip to a temp file that is deleted at exit, and readHeaders then reads
        // that file.
        tempPath = createTempFile("tmp", ".tmp").getCanonicalPath();
        // Kept in a field so cancel() can reach the worker during extraction.
        gzipWorker = new ZipArchiver(new ProgressAdapter(this), this);
        pendingException = null;
        gzipWorker.setArchivePath(archivePath);
        gzipWorker.readEntryInfo();

        gzipWorker.setTargetFile(tempPath);
        gzipWorker.extractNext();
        gzipWorker.setArchivePath("");
        gzipWorker = null;
        // Any failure stored by onProgress during extraction is rethrown here.
        if (pendingException != null) throw pendingException;
    }

    /**
     * Also stops an extraction that is still running.
     */
    public void cancel() throws CodecException {
        super.cancel();

        if (gzipWorker != null) {
            gzipWorker.cancel();
        }
    }

    /**
     * Walks the header chain from offset 0, and an empty file gives no entries. One block with an
     * empty name is skipped, and a second one in a row ends the list, as does the end of file.
     */
    private void readHeaders() throws CodecException, java.io.IOException {
        if (gzipped) {
            decompressToTemp();
            if (cancelled) return;
            archiveFile = new java.io.RandomAccessFile(tempPath, "r");
        } else {
            archiveFile = new java.io.RandomAccessFile(archivePath, "r");
        }

        headers = new java.util.Vector();

        //while not end of archive:
        long offset = 0;
        TarHeader header;
        if (archiveFile.length() == 0) offset = -1;

        while (offset != -1) {
            header = readHeader(offset);
            //if we're at a NON-END null block, read next.
            if (header == null) {
                offset = nextHeaderOffset(offset, 0);
                header = (offset == -1) ? null : readHeader(offset);
                if (header == null) break;
            } 

            headers.add(header);
            offset = nextHeaderOffset(offset, header.size);
        }

        fileCount = headers.size();
        entryNames.setSize(fileCount);
        filePaths.setSize(fileCount);
        uncompressedSizes = new long[fileCount];
        compressedSizes = new long[fileCount];
        fileAttributes.setSize(fileCount);
        modes.setSize(fileCount);
        linkNames.setSize(fileCount);
        for (int i = 0; i < fileCount; i++) {
            TarHeader entry = (TarHeader)headers.elementAt(i);
            entryNames.set(i, toArchivePath(entry.fileName));
            filePaths.set(i, toPlatformPath(entry.fileName));
            //uncompressed size:
            uncompressedSizes[i] = entry.size;
            //compressed size:
            compressedSizes[i] = uncompressedSizes[i];
            fileAttributes.set(i, new IntValue(0));
            modes.set(i, entry.mode);
            linkNames.set(i, entry.linkName);
        }
    }

    /**
     * Returns null when the name is empty. dataOffset is set to the data start, offset + 512.
     * modTime stays in seconds, as stored.
     */
    private TarHeader readHeader(long offset) throws java.io.IOException {
        archiveFile.seek(offset);
        TarHeader header = new TarHeader();

        header.dataOffset = offset + 512;
        header.fileName = readString(100);
        if (header.fileName.equals("")) return null;

        //size:
        header.size = readOctal(offset + 124, 12);
        //mod time:
        header.modTime = readOctal(offset + 136, 12);
        //checksum:
        header.checksum = readOctal(offset + 148, 8);

        //tar type:
        archiveFile.seek(offset + 156);
        header.isDirectory = archiveFile.readByte() == TarHeader.DIRECTORY_TYPE;
        header.linkName = readString(100);
        //tar mode:
        //mode is after the name header
        archiveFile.seek(offset + 100);
        // The eight raw mode bytes are kept as stored, e.g. "0100644\0", and getPermissions reads
        // indices 4..6.
        int bytes = archiveFile.read(header.mode, 0, 8);
        if (bytes < 8) throw new TarFormatException("Unable to read Tar headers.");
        return header;
    }


    /**
     * Validates archivePath and reads the entry list. The file is then closed and lastModified
     * cleared, so openArchive reads again before data access.
     */
    public void beginOperation() throws CodecException {
        cancelled = false;
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        if (archivePath.equals("")) {
            throwError(119, "A valid archive filename must be specified.");
        }

        java.io.File checkFile = new java.io.File(archivePath);
        if (!checkFile.exists()) {
            throwError(119, 
                "Archive does not exist. Please specify a valid archive filename."
            );
        }

        try {
            if (archiveFile != null) closeArchiveFile();
            state = STATE_READING;
            cancelled = false;
            readHeaders();
            closeArchiveFile();
        } catch(java.io.IOException e) {
            // On failure the entry list is emptied.
            setFileCount(0);
            stop();
            throwIoError(e);
        }
    }

    /**
     * Keeps modes and linkNames as long as the other per-entry lists. New link slots get ""
     * because writeEntry compares them, while new mode slots stay null, which means the default
     * mode.
     */
    public void setFileCount(int value) throws CodecException {
        super.setFileCount(value);
        int orig = linkNames.size();
        modes.setSize(value);
        linkNames.setSize(value);
        if (value > orig) { //linkNames auto-fills:
            for (int i = orig; i < fileCount; i++) {
                linkNames.set(i, new String(""));
            }
        }
    }

    /**
    Returns the entry's modification time
    (in milliseconds).
    **/
    public long getEntryModifiedTime(int index) {
        // Entries are read with modTime in seconds, so 60 becomes 60000 ms. Outside STATE_READING
        // and STATE_BUSY, or for a bad index, the result is 0.
        if (state != STATE_READING && state != STATE_BUSY) return 0;
        try {
            return ((TarHeader)headers.get(index)).modTime * 1000;
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * A non-empty name makes dispose write this entry as a symbolic link with type '2' and size 0.
     */
    public void setLinkName(int entryIndex, String linkName) throws CodecException {
        if (entryIndex < 0 || entryIndex >= fileCount) {
            throwError(117, "Index out of range.");
        }
        linkNames.set(entryIndex, linkName);
    }

    public String getLinkName(int entryIndex) throws CodecException {
        if (entryIndex < 0 || entryIndex >= fileCount) {
            return "";
        }    
        return (String)linkNames.get(entryIndex);
    }

    /**
     * Requires exactly three ASCII digits from 0 to 7. For example, "755" is stored as
     * "0100755\0".
     */
    public void setPermissions(int entryIndex, String permissions) throws CodecException {
        if (entryIndex < 0 || entryIndex >= fileCount) {
            throwError(117, "Index out of range.");
        }
        byte[] digits = Encodings.encodeDefault(permissions);
        if (digits.length != 3) {
            throwError(129, "Invalid tar permissions format. "+
                "Must be three digits from 0 to 7.");
        }
        for (int i = 0; i < 3; i++) {
            if (digits[i] < '0' || digits[i] > '7') {
                throwError(129, "Invalid tar permissions format. "+
                "Must be three digits from 0 to 7.");
            }
        }
        TarHeader header = new TarHeader();
        header.setMode(digits);
        modes.set(entryIndex, header.mode);
    }

    /**
     * Returns the three permission digits from bytes 4..6 of the stored mode, the default mode's
     * when none is set, or "" for a bad index.
     */
    public String getPermissions(int entryIndex) {
        if (entryIndex >= 0 && entryIndex < fileCount) {
            byte[] mode = (byte[])modes.get(entryIndex);
            return new String(mode == null ? new TarHeader().mode : mode, 4, 3);
        }
        return "";
    }

    public String applySetting(ArgumentReader reader) throws CodecException {
        if (reader.matches("setfilepermissions")) {
            if (reader.isQuery) return "" + setFilePermissions;
            else {
                setFilePermissions = reader.readBoolean();
                return "";
            }
        }
        if (reader.matches("extranullbytes")) {
            if (reader.isQuery) return "" + extraNullBytes;
            else {
                extraNullBytes = reader.readInt();
                return "";
            }
        }

        return super.applySetting(reader);
    }


    /**
     * Runs chmod with the entry's three-digit mode. A non-zero exit reports up to 200 bytes of
     * stderr. Windows is rejected.
     */
    private void applyPermissions(int index) throws CodecException {
        if (System.getProperty("os.name").startsWith("Win")) {
            throw new ArchiveException(
                131, 
                "Tar permissions are not supported in Microsoft Windows."
            );
        }
        try {
            //arguments passed separately so that spaces in the path are not split
            String[] command = {"chmod", getPermissions(index),
                 toArchivePath(basePath + (String)filePaths.get(index))};
            Process p = Runtime.getRuntime().exec(command);
            java.io.InputStream stderr = p.getErrorStream();
            
            if (p.waitFor() != 0) {
                byte[] b = new byte[200];
                int r = stderr.read(b);
                if (r != 0) {
                    raiseError("Unable to set file permissions: " +
                        new String(b, 0, Math.max(r, 0)), 131, index, (String)filePaths.get(index));
                }
            }
        } catch(Exception e) {
            if (!(e instanceof CodecException)) {
                raiseError("Unable to set file permissions: " + e.getMessage(),
                    131, index, (String)filePaths.get(index));
            } 
        }
    }

    /**
     * True for an absolute or rooted name when basePath is empty, or for any ".." segment split on
     * / or \, e.g. "a/../b".
     */
    private boolean isOutsideBase(String name) {
        if (name == null) return false;
        if (basePath.equals("") && (new java.io.File(name).isAbsolute()
                || name.startsWith("/") || name.startsWith("\\"))) {
            return true;
        }
        String[] parts = name.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) return true;
        }
        return false;
    }

    /**
     * Rejects paths outside the base before anything is created. An existing directory counts as
     * success. File data is read from the data start for exactly header.size bytes.
     */
    public void processEntry(int index) throws CodecException {
        TarHeader header = (TarHeader)headers.get(index);

        if (isOutsideBase((String)filePaths.get(index))) {
            throwError(113, "Entry path is outside the extraction directory: " +
                (String)filePaths.get(index));
            return;
        }

        if (header.isDirectory) {
            String path = basePath + (String)filePaths.get(index);

            boolean created = (new java.io.File(path)).mkdirs();

            if (!created && !(new java.io.File(path)).isDirectory()) {
                throwError(113, "Failed to create necessary directories.");
            }
        } else {
            RangeInputStream inputStream = new RangeInputStream(
                archiveFile, header.dataOffset, header.size
            );

            writeStreamToFile((String)filePaths.get(index),
                (String) entryNames.get(index),
                inputStream, header.modTime * 1000, index);
        }

        if (setFilePermissions) applyPermissions(index);
    }

    public void finish() throws java.io.IOException {
        if (archiveFile != null) closeArchiveFile();
        headers = null;
    }

}
