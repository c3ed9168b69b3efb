/*
 * Parses a Zip archive, from a file or a byte array, through ArchiveReader: the constructors
 * locate the end record, take the entry count and central directory offset from it or from the
 * Zip64 end record, and build one ZipFileEntry per central header. getInputStream checks an
 * entry's local header against that entry, then layers a byte range, optional decryption and
 * inflation or a CRC check. deleteEntries rewrites the file without the selected entries and
 * parses it again. suspend, resume and refresh close and reopen the file, and reparse it when its
 * modification time has changed.
 */
package BraviFen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZipArchive {
    /**
     * Source of every read. deleteEntries and refresh replace it with a newly opened reader.
     */
    public ArchiveReader reader;

    /**
     * Set by a file longer than 0xFFFFFFFF bytes, by Zip64 markers in the end record or by any
     * entry's marker. Once it is set, the extras of later entries are scanned for Zip64 fields,
     * and deleteEntries also rewrites a Zip64 end record.
     */
    public boolean zip64 = false;

    /**
     * Held in central directory order, so entries[i].index == i. Null after close, and during
     * refresh while the changed file is reparsed.
     */
    public ZipFileEntry[] entries;

    public long centralDirOffset = 0;

    /**
     * Empty means readString decodes with the default charset.
     */
    public String encoding = "";

    public String comment = "";

    public String fileName = "";

    /**
     * An empty array means no password; getInputStream then refuses encrypted entries.
     */
    public byte[] password = {};

    /**
     * Created on the first AES entry and passed to every AesInputStream.
     */
    public AesKeyInfo aesState = null;

    /**
     * Stays -1 until a central directory has been read.
     */
    public int entryCount = -1;

    private CryptoBase listener;

    /**
     * Scratch buffer shared by findExtraField and the Zip64 readers. When a field is removed, it
     * holds the extra data without that field.
     */
    public byte[] extraBuffer = null;

    /**
     * Allocated on first use as 2000 bytes and reused by every copyBytes call.
     */
    private byte[] copyBuffer;

    /**
     * File modification time taken at suspend. refresh and isModified compare against it; resume
     * resets it to 0.
     */
    private long lastModified = 0;

    /**
     * True after suspend has closed the reader, so close does not close it a second time.
     */
    private boolean suspended = false;

    public void setPassword(byte[] pass) {
        password = pass;
    }

    public ZipArchive(CryptoBase listener) {
        this.listener = listener;
    }
    public ZipArchive(String fileName, String encoding, CryptoBase listener)
        throws IOException
    {
        this(listener);
        this.encoding = encoding;
        this.fileName = fileName;

        File in = new File(fileName);
        // Any offset beyond 0xFFFFFFFF cannot fit the 32-bit header fields, so the archive is
        // treated as Zip64 from the start.
        if (in.length() > 0xFFFFFFFFL) {
            zip64 = true;
        }
        reader = new ArchiveReader(in, "r");
        // On a parse failure the reader is closed before rethrowing, so the caller never receives
        // a half-built archive with an open file.
        try {
            readCentralDirectory();
        } catch (IOException e) {
            reader.close();
            throw e;
        }
    }

    public ZipArchive(byte[] arch, String encoding, CryptoBase listener)
        throws IOException
    {
        // A parse failure here propagates without closing the reader, unlike the file constructor.
        this(listener);
        this.encoding = encoding;
        fileName = "";//No file name available.
        reader = new ArchiveReader(arch);
        readCentralDirectory();
    }

    /**
     * Decodes an unsigned little-endian value from a byte array. Because readInt casts to int,
     * values above 0x7FFFFFFF come back negative.
     */
    public static int readShort(byte[] buf, int offset) throws IOException {
        return (int)readUnsigned(buf, offset, 2);
    }

    public static int readInt(byte[] buf, int offset) throws IOException {
        return (int)readUnsigned(buf, offset, 4);
    }

    public static long readLong(byte[] buf, int offset) throws IOException {
        return readUnsigned(buf, offset, 8);
    }

    /**
     * Builds the value from the highest byte downwards. For bytes 0x34,0x12 with length 2: i=1
     * gives 0x12, then i=0 gives 0x1234. An IOException is thrown when offset+length would pass
     * the array end.
     */
    private static long readUnsigned(byte[] buf, int offset, int length)
        throws IOException
    {
        if (offset > buf.length - length) {
            throw(new IOException("Internal out of bounds error in ParseLeShort."));
        }
        long c = 0x00;
        for (int i = length-1; i >= 0; i--) {
            c = (c << 8) | (buf[offset+i] & 0xff);
        }
        return(c);
    }

    /**
     * The stream readers read little-endian values at the reader's position and advance it. The
     * mask keeps each byte in 0..255.
     */
    public int readByte() throws IOException {
        return reader.readByte() & 0xFF;
    }

    public int readShort() throws IOException {
        int b1 = readByte();
        int b2 = readByte();
        return b1 | (b2 << 8);
    }

    /**
     * May return a negative value; callers that need it unsigned mask it with 0xFFFFFFFFL.
     */
    public int readInt() throws IOException {
        int s1 = readShort();
        int s2 = readShort();
        return s1 | (s2 << 16);
    }

    /**
     * Each half is masked before combining so a set sign bit in the low half cannot fill the upper
     * 32 bits.
     */
    public long readLong() throws IOException {
        long l1 = readInt() & 0xFFFFFFFFL;
        long l2 = readInt() & 0xFFFFFFFFL;
        return l1 | (l2 << 32);
    }

    /**
     * Reads length bytes and decodes them with the default charset or the named encoding.
     */
    public String readString(int length) throws IOException {
        byte[] data = new byte[length];
        reader.read(data, 0, data.length);
        return encoding.equals("")
            ? Encodings.toDefaultString(data)
            : Encodings.decodeWithCharset(data, encoding);
    }

    /**
     * Called with the start of the ordinary end record. It scans back for the Zip64 locator, then
     * follows the locator's offset to the Zip64 end record and takes entryCount and
     * centralDirOffset from it.
     */
    public void readZip64EndRecord(long endOffset) throws IOException {
        // the Zip64 locator (20 bytes) sits right before the end record
        long findAt = (endOffset - 20) + 1;
        // Starting at endOffset-20+1 and decrementing first means the first position tried is
        // endOffset-20. The search stops with an error once it leaves the file or the last 65557
        // bytes.
        while (true) {
            findAt--;
            if (((findAt >= 0) == false)
                || ((reader.getLength() - findAt) > 65557))
            {
                throw new CorruptDataException("The central directory was not found.");
            }
            reader.seek(findAt);

            if (readInt() == 0x07064b50) {
                break;
            }
        }

        // Disk number
        if (readInt() != 0) {
            throw new CorruptDataException("Archives spanning multiple disks are not supported.");
        }

        // Offset of the Zip64 end record, read from the locator.
        long zip64CentralDirectoryOffset = readLong();

        // The locator's total disk count must be exactly 1.
        if (readInt() != 1) {
            throw new CorruptDataException("Archives spanning multiple disks are not supported.");
        }

        reader.seek(zip64CentralDirectoryOffset);

        if (readInt() != 0x06064b50) {
            throw new CorruptDataException("The Zip64 central directory was not found.");
        }
        readLong(); // size of the record
        readShort(); // version made by
        // The second short is the version needed; anything above 4.5 is rejected.
        if (readShort() > ZipFileEntry.VERSION_4_5) {
            throw new CorruptDataException("The archive was created using an unsupported version of Zip.");
        }

        // Disk number
        if (readLong() != 0) {
            throw new CorruptDataException("Archives spanning multiple disks are not supported.");
        }

        readLong(); // entries on this disk
        // The total entry count; the per-disk count before it is ignored.
        entryCount = (int)readLong();
        readLong(); // size of the central directory
        centralDirOffset = readLong();

    }

    /**
     * Finds the header-id 1 record (Zip64 information) in extraBuffer and removes it from there.
     */
    private byte[] getZip64Extra() throws IOException {
        return findExtraField(extraBuffer, 1, true);
    }

    /**
     * Walks records made of a 2-byte id, a 2-byte size and the data, and returns a copy of the
     * data of the first record with a matching id, or an empty array. Example: [id 1, size 8, 8
     * bytes][id 0x9901, size 7, 7 bytes] searched for 0x9901 moves pos from 0 to 12 and copies
     * bytes 16..22.
     */
    private byte[] findExtraField(byte[] extra, int signature, boolean remove)
        throws IOException
    {
        if (extra.length == 0) {
            return new byte[0];
        }

        if (extra.length < 4) {
            throw new CorruptDataException("Invalid format for extra data.");
        }

        int pos = 0;
        int tmpsignature;
        int size;
        while (true) {
            // Landing exactly on the end means no match. An overshoot fails the length check below
            // instead.
            if (pos == extra.length) {
                return new byte[0];
            }
            if (extra.length < pos + 4) {
                throw new CorruptDataException("Invalid format for extra data.");
            }
            tmpsignature = readShort(extra,pos);
            size = readShort(extra,pos + 2);
            if (tmpsignature == signature) {
                break;
            }
            pos += size + 4;
        }

        byte[] newExtra = new byte[size];
        if (pos + 4 + newExtra.length > extra.length) {
            throw new CorruptDataException("Unexpected end to extra data.");
        }
        System.arraycopy(extra, pos + 4, newExtra, 0, newExtra.length);

        if (remove == false) {
            return newExtra;
        }

        // The new buffer is shorter by size+4. The bytes before the record and after it are
        // joined.
        extraBuffer = new byte[extra.length - (newExtra.length + 4)];
        System.arraycopy(extra, 0, extraBuffer, 0, pos);
        System.arraycopy(extra, pos + 4 + newExtra.length,
                         extraBuffer, pos, extraBuffer.length - pos);
        return newExtra;
    }



    /**
     * The Zip64 record holds only the fields whose 32-bit value was 0xFFFFFFFF, always in the
     * order size, compressed size, local header offset. With size and offset marked, size comes
     * from bytes 0..7 and offset from bytes 8..15. entry.extra keeps everything except that
     * record.
     */
    private void readZip64Extra(ZipFileEntry entry) throws IOException {
        extraBuffer = entry.extra;

        byte[] newExtra = getZip64Extra();
        entry.extra = extraBuffer;

        if (newExtra.length > 0) {
            entry.zip64 = true;
        }

        // If a field is marked but no Zip64 record exists, readLong on the empty array throws.
        int pos = 0;
        if (entry.size == 0xFFFFFFFFL) {
            entry.size = readLong(newExtra,pos);
            pos += 8;
        }

        if (entry.compressedSize == 0xFFFFFFFFL) {
            entry.compressedSize = readLong(newExtra,pos);
            pos += 8;
        }
        if (entry.localHeaderOffset == 0xFFFFFFFFL) {
            entry.setLocalHeaderOffset(readLong(newExtra,pos));
            pos += 8;
         }

        // Every byte of the record must be consumed by the marked fields.
        if (pos != newExtra.length) {
            throw new CorruptDataException("Invalid Zip64 Extra Data Header. ["
                                           + pos + "]");
        }

    }



    /**
     * A local header's Zip64 record must hold exactly size then compressed size, 16 bytes in all.
     * They are returned in a throwaway entry. This also replaces extraBuffer.
     */
    private ZipFileEntry readLocalZip64Extra(byte[] newLocalExtra) throws IOException {
        ZipFileEntry localEntry = new ZipFileEntry("dummy");
        extraBuffer = newLocalExtra; // param
        byte[] newExtra = getZip64Extra();
        int pos = 0;
        localEntry.size = readLong(newExtra,pos);
        pos += 8;
        localEntry.compressedSize = readLong(newExtra,pos);
        pos += 8;
        if (pos != newExtra.length) {
            throw new CorruptDataException("Invalid Zip64 Local Extra Data Header. ["
                                           + pos + "]");
        }
        return localEntry;
    }



    /**
     * The end record is found by scanning back from length-22, no further than 22+65535 bytes from
     * the end. Its counts, offset and comment are read, with the Zip64 record taking over when
     * markers are present. Then entryCount headers are parsed one after another from
     * centralDirOffset.
     */
    public void readCentralDirectory() throws IOException {
        // the end record is at least 22 bytes and may be followed by a comment of up to 65535 bytes
        long endOffset = reader.getLength() - 22;
        while (true) {
            if (((endOffset >= 0) == false) ||
                ((reader.getLength() - endOffset) > 65557))
            {
                throw new CorruptDataException("The central directory was not found.");
            }
            // The post-decrement seeks the current candidate and moves the next candidate one byte
            // earlier.
            reader.seek(endOffset--);
            // the 'break' exit from this loop
            if (readInt() == 0x06054b50) {
                break;
            }
        }
        // readInt moved 4 past the signature, so subtracting 4 gives the record start.
        endOffset = reader.getPosition() - 4;

        if (readShort() != 0) {
            throw new CorruptDataException("Archives spanning multiple disks are not supported.");
        }

        // skip Disk number with CD and Number of CD's on this disk.
        reader.seek(endOffset + 4 + 2 + 2 + 2);
        entryCount = readShort();

        // Offset 16 is the 32-bit central directory offset, masked to stay unsigned.
        reader.seek(endOffset + 4 + 2 + 2 + 2 + 2 + 4);
        centralDirOffset   = readInt() & 0xFFFFFFFFL;
        // 0xFFFF entries or a 0xFFFFFFFF offset mean the real values live in the Zip64 end record.
        if (centralDirOffset == 0xFFFFFFFFL || entryCount == 0xFFFF) {
            zip64 = true;
            /* read all the values from 64 bit headers. */
            readZip64EndRecord(endOffset);
        }
        /* read all zip file comment */
        reader.seek(endOffset + 4 + 2 + 2 + 2 + 2 + 4 + 4);

        int commentSize = readShort();
        if (commentSize > 0) {
            comment = readString(commentSize);
        }

        reader.seek(centralDirOffset);

        entries = new ZipFileEntry[entryCount];

        long dosTime;
        int versionNeeded;
        int commentLength;
        int generalFlags;
        String entryName;

        // Each central header is 46 fixed bytes followed by name, extra and comment. Reading them
        // in that order leaves the reader at the next header. Fixed offsets: 6 version needed, 8
        // flags, 10 method, 12 time, 16 crc, 20 and 24 sizes, 28/30/32 lengths, 38 attributes, 42
        // local offset.
        for (int i = 0; i < entryCount; i++) {
            long cdEntryStart = reader.getPosition();
            if (readInt() != 0x02014b50) {
                throw new CorruptDataException("Wrong central directory signature.");
            }

            reader.seek(cdEntryStart + 6);
            versionNeeded = readShort();

            reader.seek(cdEntryStart + 8);
            generalFlags = readShort();
            // Bit 0 of the general flags marks encryption, of either kind.
            boolean encrypted = (generalFlags & 1) == 1;
            int method = readShort();
            dosTime = readInt();

            int crc = readInt();
            long compressedSize = readInt() & 0xFFFFFFFFL;
            long size = readInt() & 0xFFFFFFFFL;
            int entryNameLength = readShort();
            int entryExtraLength = readShort();
            commentLength = readShort();
            readShort(); // disk number start
            readShort(); // internal file attributes
            int externalFileAttributes = readInt();


            reader.seek(cdEntryStart + 42);
            long localHeaderOffset = readInt() & 0xFFFFFFFFL;
            if (localHeaderOffset == 0xFFFFFFFFL ||
                    size == 0xFFFFFFFFL || compressedSize == 0xFFFFFFFFL) {
                zip64 = true;
            }
            entryName = readString(entryNameLength);
            ZipFileEntry nextEntry = new ZipFileEntry(entryName);

            // Method 99 only marks AES; the entry's method keeps its deflated default until
            // parseAesExtra reads the real one from the AES extra.
            if (method != ZipFileEntry.METHOD_AES) {
                nextEntry.method        = method;
            }
            else {
                nextEntry.aesEncrypted = true;
            }
            nextEntry.crc               = crc;
            nextEntry.compressedSize    = compressedSize;
            nextEntry.size              = size;
            nextEntry.dosTime           = (int)dosTime;
            nextEntry.encrypted         = encrypted;
            nextEntry.generalFlags      = generalFlags;
            nextEntry.versionNeeded     = versionNeeded;
            nextEntry.externalAttributes = externalFileAttributes;
            nextEntry.index             = i;
            nextEntry.setLocalHeaderOffset(localHeaderOffset);

            if (entryExtraLength > 0) { // The Extra Field
                byte[] newEntryExtra = new byte[entryExtraLength];
                reader.read(newEntryExtra, 0, entryExtraLength);

                nextEntry.extra = newEntryExtra;
                // Entries without a Zip64 record yield an empty array, and their fields are left
                // unchanged.
                if (zip64) {
                    readZip64Extra(nextEntry);
                }
                if (nextEntry.aesEncrypted) {
                    // Searches the original extra bytes, so the AES record is found even after the
                    // Zip64 record was stripped from nextEntry.extra.
                    byte[] aesExtra = findExtraField(newEntryExtra, 0x9901, false);
                    nextEntry.parseAesExtra(aesExtra);
                    if (aesState == null) {
                        aesState = new AesKeyInfo();
                    }
                }
            }
            if (commentLength > 0) {// The Comment field
                nextEntry.comment = readString(commentLength);
            }
            entries[i] = nextEntry;
        }
    }

    /* Get the entry at the specified index. */
    public ZipFileEntry getEntry(int index) {
        return entries[index];
    }

    public void handleError(boolean ignoreable,
                     CorruptDataException err,
                     int entry)
        throws IOException
    {
        boolean[] ignore = { ignoreable };
        // The listener gets a one-element array it may change. The error is thrown unless the
        // final value is true.
        if (listener != null) listener.fireError(err.getMessage(), 0, entry, fileName, ignore);
        if (ignore[0] == false) {
            throw err;
        }
    }


    /**
     * Return the offset of the data for the given enrty
     */
    private long getDataOffset(ZipFileEntry entry, int entryIndex)
        throws IOException
    {
        // Checks the local header against the central entry and returns where the entry's data
        // starts. Local offsets: 6 flags, 8 method, 10 time, 14 crc, 18 and 22 sizes, 26 and 28
        // name and extra lengths.
        long entryStart = entry.localHeaderOffset;

        reader.seek(entryStart);
        if (readInt() != 0x04034b50) {
            handleError(false,
                        new CorruptDataException("Wrong local header signature"),
                        entryIndex);
        }
        // version 2 bytes
        reader.seek(entryStart + 4 + 2);

        int bitFlags = readShort();
        boolean encrypted = (bitFlags & 1) == 1;
        if (entry.encrypted != encrypted) {
            handleError(false,
                        new CorruptDataException("Encryption bit mismatch"),
                        entryIndex);
        }

        // getMethod reports 99 for AES entries, matching what the local header stores.
        if (entry.getMethod() != readShort()) {
            handleError(false,
                        new CorruptDataException("Compression method mismatch"),
                        entryIndex);
        }

        long dosTime = readInt();
        // A zero local time is not compared. A time mismatch is the only check passed as
        // ignorable.
        if (dosTime != 0 && entry.getDosTime() != dosTime) {
            handleError(true,
                        new CorruptDataException("Dos time mismatch"),
                        entryIndex);
        }

        // name and extra lengths
        reader.seek(entryStart + 26);

        int nameLength = readShort();
        int extraLength = readShort();

        // Example: a header at 1000 with an 8-byte name and no extra puts the data at 1038.
        long dataOffset = entryStart + 30 + nameLength + extraLength;
        long size = 0;
        long compressedSize = 0;

        // With flag bit 3 set, the header's CRC and sizes are not checked, and only the offset is
        // returned.
        if ((bitFlags & 8) == 8) {
            // skip past the data as we don't know the sizes for verifying
            return dataOffset;
        }

        // Backup in the header (crc is 4 bytes)
        reader.seek(entryStart + 4 + 6 + 4);

        if (entry.crc != readInt()) {
            handleError(false,
                        new CorruptDataException("CRC mismatch"),
                        entryIndex);
        }

        compressedSize = readInt() & 0xFFFFFFFFL;
        size = readInt() & 0xFFFFFFFFL;

        // A marked size means the real sizes sit in the local Zip64 extra, which is read byte by
        // byte after the name.
        if (compressedSize == 0xFFFFFFFFL ||
            size == 0xFFFFFFFFL)
        {

            reader.seek(entryStart + 30 + nameLength);
            byte extra[] = new byte[extraLength];
            for (int ctr = 0; ctr < extraLength; ctr++) {
                extra[ctr] = reader.readByte();
            }
            ZipFileEntry tmpentry = readLocalZip64Extra(extra);
            size = tmpentry.size;
            compressedSize = tmpentry.compressedSize;
        }

        if (size != entry.size) {
            handleError(false,
                        new CorruptDataException("Decompressed size mismatch in local header"),
                        entryIndex);
        }

        if (compressedSize != entry.compressedSize) {
            handleError(false,
                        new CorruptDataException("Ccompressed size mismatch in local header"),
                        entryIndex);
        }

        return dataOffset;
    }

    /**
     * Writes the lowest byte first: 0x1234 with length 2 gives 34 12, and -1L with length 4 gives
     * four 0xFF bytes.
     */
    private void writeLittleEndian(FileOutputStream out, long val, int length)
        throws IOException
    {
        long tmp = val;
        for (int ctr = 0; ctr < length; ctr++) {
            out.write( (byte) ( tmp >> (8*ctr)));
        }
    }

    /**
     * Copies count bytes in 2000-byte chunks at the reader's position. A negative count copies
     * until a short read. Cancellation returns early and leaves partial output.
     */
    private void copyBytes(ArchiveReader reader, FileOutputStream out, long count, ProgressMonitor pm)
        throws CodecException, IOException
    {
        if (copyBuffer == null) {
            copyBuffer = new byte[2000];
        }

        long remainingToRead = count;
        int toRead = 0, actuallyRead = 0;
        // a negative count copies until a short read
        while (remainingToRead != 0) {
            if (pm != null) {
                if (pm.isCancelled()) {
                    return;
                }
                pm.report(0);
            }
            toRead = (remainingToRead > 2000 ||
                      remainingToRead < 0)
                ? 2000
                : (int)remainingToRead;

            actuallyRead = reader.read(copyBuffer, 0, toRead);

            if (actuallyRead > 0) out.write(copyBuffer, 0, actuallyRead);
            // Any short read ends the copy, even when bytes remain.
            remainingToRead = (actuallyRead == toRead)
                ? remainingToRead - toRead
                : 0;
        }
    }

    /**
     * Writes the kept entries to a temporary file and recomputes their offsets. Each entry's span
     * runs from its local header offset to the next entry's offset, or to centralDirOffset for the
     * last one, so entries are expected in central directory order. Then the central headers and
     * end records are rewritten, the original file is replaced, and it is parsed again.
     */
    public void deleteEntries(boolean[] selectedEntries, ProgressMonitor pm)
        throws CodecException, IOException
    {
        // Traverse through the entries in the file
        // When found an entry to delete set a copy start and stop position
        // Skip the entry dump copy bytes ...
        if (reader.isFile() == false) {
            // Both the temporary file and the final move need a file path.
            throw new IOException("Delete is not currently supported for in-memory archives.");
        }
        File tmpFile = File.createTempFile("ipwz", "tmp");
        FileOutputStream out = new FileOutputStream(tmpFile);

        reader.seek(0);

        //write out the local headers
        int retained = 0;
        // Only the slots of kept entries are filled. Each holds that entry's local header position
        // in the new file.
        long[] newOffsets = new long[entries.length];
        long currentOffset = 0;

        for (int index = 0; index < entries.length; index++) {
            long bytesToRead;
            if (index == entries.length - 1) {
                bytesToRead = centralDirOffset - entries[index].localHeaderOffset;
            } else {
                bytesToRead = entries[index + 1].localHeaderOffset - entries[index].localHeaderOffset;
            }
            if (selectedEntries[index] == false) {
                retained++;
                copyBytes(reader, out, bytesToRead, pm);
                if (pm.isCancelled()) {
                    // close out and delete the temp file.
                    out.close();
                    tmpFile.delete();
                    return;
                }
                // this entry is copied to the new file so the header must be re-written
                // on this new entry (could contain zip64)
                newOffsets[index] = currentOffset;
                currentOffset += bytesToRead;

            } else {
                // skip the deleted entry in int sized steps
                int skipStep = 1000000000;
                // skip takes an int, so large spans are skipped in steps of 10^9 bytes.
                while (bytesToRead > skipStep) {
                    reader.skip(skipStep);
                    bytesToRead = bytesToRead - skipStep;
                }
                reader.skip((int)bytesToRead);
            }
        }

        int centralDirSize = 0;
        // The first loop leaves the reader at the old central directory, so these headers are
        // walked in their original order.
        for (int index = 0; index < entries.length; index++) {
            // read the name, comment and extra lengths of the old header,
            // then copy it to the new file with adjustments
            long oldCdEntryStart = reader.getPosition();

            // The name, extra and comment lengths are read at offsets 28, 30 and 32, and the
            // reader then returns to the header start.
            reader.seek(oldCdEntryStart + 28);
            int nameLength = readShort();
            reader.seek(oldCdEntryStart + 32);
            int commentLength = readShort();
            reader.seek(oldCdEntryStart + 30);
            int extraLength = readShort();
            reader.seek(oldCdEntryStart);
            if (selectedEntries[index] == true) {
                // 46 is the known file header size. Just skip to that
                // calculation
                reader.skip(46);
                reader.skip(nameLength + commentLength + extraLength);
                continue;
            }

            // 8 bytes per value that no longer fits 32 bits, plus 4 for the record's id and size.
            // A 5 GB size alone gives 12.
            int zip64FieldSize = 0;
            if (entries[index].size > 0xFFFFFFFEL) {
                zip64FieldSize += 8;
            }

            // we know nothing about whether this was in the original, we
            // just note whether we had to make the header go zip64
            if (entries[index].compressedSize > 0xFFFFFFFEL) {
                zip64FieldSize += 8;
            }

            if (newOffsets[index] > 0xFFFFFFFEL) {
                zip64FieldSize += 8;
            }

            if (zip64FieldSize > 0) {
                zip64FieldSize += 4;
            }

            // copy the fixed header up to the extra length
            copyBytes(reader, out, 30, null);

            // The new extra is the rebuilt Zip64 record plus entry.extra, which lost its old Zip64
            // record when the archive was read.
            writeLittleEndian(out, zip64FieldSize + entries[index].extra.length, 2);

            // skip the old extra length, copy comment length up to the external attributes
            reader.skip(2);
            // Copies the comment length, disk start, internal attributes and external attributes:
            // 2+2+2+4 bytes.
            copyBytes(reader, out, 10, null);

            // now write the new header offset.
            if (newOffsets[index] > 0xFFFFFFFEL) {
                // A 0xFFFFFFFF marker sends readers to the Zip64 record for the offset.
                writeLittleEndian(out, -1L, 4);
            } else {
                writeLittleEndian(out, newOffsets[index], 4);
            }

            //now the file name
            reader.skip(4);
            copyBytes(reader, out, nameLength, null);

            // Written in the order size, compressed size, offset, the same order readZip64Extra
            // expects.
            if (zip64FieldSize > 0) {
                writeLittleEndian(out, 1, 2);
                writeLittleEndian(out, zip64FieldSize - 4, 2);
                if (entries[index].size > 0xFFFFFFFEL) {
                    writeLittleEndian(out, entries[index].size, 8);
                }
                if (entries[index].compressedSize > 0xFFFFFFFEL) {
                    writeLittleEndian(out, entries[index].compressedSize, 8);
                }
                if (newOffsets[index] > 0xFFFFFFFEL) {
                    writeLittleEndian(out, newOffsets[index], 8);
                }
            }

            out.write(entries[index].extra);
            // The old extra bytes are skipped because they have been replaced above.
            reader.skip(extraLength);

            copyBytes(reader, out, commentLength, null);
            centralDirSize += 46 + nameLength + commentLength +
                entries[index].extra.length + zip64FieldSize;
        }

        // The first 24 bytes of the old Zip64 end record, from signature to directory disk, are
        // copied. Then the counts, size and offset are rewritten; the new central directory starts
        // at currentOffset because all kept data precedes it.
        if (this.zip64) {
            // copy the start of the old Zip64 end record.
            copyBytes(reader, out, 24, null);

            writeLittleEndian(out, retained, 8);
            writeLittleEndian(out, retained, 8);
            writeLittleEndian(out, centralDirSize, 8);
            writeLittleEndian(out, currentOffset, 8);

            // Skips the old counts, size and offset, then copies the locator's signature and disk
            // number.
            reader.skip(32);
            copyBytes(reader, out, 8, null);

            // The Zip64 end record now sits directly after the new central directory.
            writeLittleEndian(out, currentOffset + centralDirSize, 8);
            reader.skip(8);
            copyBytes(reader, out, 4, null);
        }

        // Copies the end record's signature and two disk numbers.
        copyBytes(reader, out, 8, null);

        int vretained = retained;
        // Counts above 65534 are written as the 0xFFFF marker.
        if (vretained > 65534) {
            vretained = 65535;
        }

        for (int ctr = 0; ctr < 2; ctr++) {
            writeLittleEndian(out, vretained, 2);
        }
        writeLittleEndian(out, centralDirSize, 4);
        if (this.zip64) {
            writeLittleEndian(out, -1L, 4);
        } else {
            writeLittleEndian(out, currentOffset, 4);
        }
        // skip the old counts, size and offset, then copy the rest.
        reader.skip(12);
        copyBytes(reader, out, -1, null);
        out.close();
        reader.close();

        // The original file is deleted, the temporary file is moved into its place, and the result
        // is reread so entries and offsets match the new file.
        File outFile = new File(fileName);
        if (outFile.delete() == false) {
            throw new IOException("Unable to overwrite file " + fileName + ".");
        }
        java.nio.file.Files.move(tmpFile.toPath(), outFile.toPath(),
                                 java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        reader = new ArchiveReader(outFile, "r");
        readCentralDirectory();
    }

    /**
     * Builds a chain of streams: a range of compressedSize bytes at the data offset, then AES or
     * traditional decryption, then inflation or a stored-data CRC check.
     */
    public InputStream getInputStream(int entryIndex)
        throws IOException
    {
        // entries is null after close or during a failed refresh.
        if (entries == null) {
            throw new InternalException("Zip file has closed");
        }
        ZipFileEntry entry = getEntry(entryIndex);
        long dataOffset = getDataOffset(entry, entryIndex);
        int method = entry.method;
        InputStream result = new RangeInputStream(reader, dataOffset, entry.compressedSize);
        if (entry.encrypted) {
            if (password.length == 0) {
                throw new EntryException("A password is required, but was not supplied.");
            }
            if (entry.aesEncrypted) {
                result = new AesInputStream(result, password, entry.aesStrength, entry.compressedSize, aesState);
            } else {
                result = new ZipDecryptInputStream(result, password, entry.crc, entry.getDosTime());
            }
        }

        // AES entries are never CRC-checked here.
        boolean checkCrc = (entry.aesEncrypted == false);

        // For AES entries this is the method read from the AES extra.
        switch (method) {
        case ZipFileEntry.METHOD_DEFLATED:
            InflaterEngine inf = new InflaterEngine();
            BaseInflateStream iis = new BaseInflateStream(result,
                                                          inf,
                                                          4096,
                                                          (int)entry.crc,
                                                          checkCrc);
            return iis;
        case ZipFileEntry.METHOD_STORED:
            CrcCheckInputStream crcis = new CrcCheckInputStream(result,
                                                                (int)entry.crc,
                                                                checkCrc);
            return crcis;
        default:
            throw new InternalException("Unsupported compression method");
        }
    }

    public void close() throws IOException {
        if (suspended == false) {
            reader.close();
        }
        // Clearing entries makes later getInputStream calls throw.
        entries = null;
    }

    /**
     * Closes the reader and, for files, records the modification time that refresh and isModified
     * compare against.
     */
    public void suspend() throws IOException {
        reader.close();
        suspended = true;
        if (reader.isFile() == false) {
            return;
        }
        lastModified = new File(fileName).lastModified();
    }

    /**
     * Clears the suspended state and the recorded time but does not reopen anything; refresh opens
     * a new reader.
     */
    public void resume() throws IOException {
        if (suspended) {
            suspended = false;
        } else {
            reader.close();
        }
        lastModified = 0;
    }

    /**
     * Reopens the file by name and reparses only when its time differs from the recorded one.
     * After resume the recorded time is 0, so any existing file is reparsed.
     */
    public void refresh() throws IOException {
        if (reader.isFile() == false) {
            return;
        }
        suspended = false;
        File f = new File(fileName);
        reader = new ArchiveReader(f, "r");
        if (lastModified != new File(fileName).lastModified()) {
            entries = null;
            try {
                readCentralDirectory();
            } catch (IOException e) {
                // close this down since its now in an unknown state.
                reader.close();
                throw e;
            }
        }
    }

    public boolean isModified() throws IOException {
        if (reader.isFile() == false) {
            return false;
        }
        // Without a prior suspend the recorded time is 0, so any existing file reports true.
        return lastModified != new File(fileName).lastModified();
    }
}
