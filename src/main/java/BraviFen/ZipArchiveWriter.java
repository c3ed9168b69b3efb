package BraviFen;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Vector;

public class ZipArchiveWriter extends ZipWriterImpl
{
  /**
   * General purpose bit flags: 8 says a data descriptor follows the data and 1 that the entry is
   * encrypted; getGeneralFlags sets them.
   */
  private int dataDescriptorFlag = 8;  /* general purpose flag: data descriptor follows */
  private int encryptionFlag = 1;
  public boolean zip64 = false;
  public String comment = "";
  private AesKeyInfo keyInfo = null;
  public boolean cacheKeys = true;

  public byte[] encryptionHeader;
  private ZipFileEntry currentEntry = null;
  private Vector entries = new Vector();
  private Crc32 crc32 = new Crc32();

  public long entryBytes = 0;

  public long totalBytes = 0;
  // entry count and totalBytes at the restore point
  private int markedEntries = 0;
  private long markedTotalBytes = 0;

  public String encoding = "";

  public void setPassword( byte[] pw)
  {
    this.password = pw;
  }

  /**
   * Builds the 12-byte traditional encryption header: random bytes whose last two hold the CRC
   * high word, each byte encrypted as it advances the key state.
   */
  private void initEncryption( byte[] pw, long crc)
  {
    this.zipCrypto = new ZipKeyStream(pw);
    encryptionHeader = new byte[12];
    new SecureRandom().nextBytes(encryptionHeader);
    // the last two header bytes carry the high word of the CRC (or the DOS time shifted up) for
    // password checking
    encryptionHeader[10] = (byte) (crc >> 16);
    encryptionHeader[11] = (byte) (crc >> 24);
    for (int i = 0; i < 12; i++)
    {
      // The key stream byte is taken before updating with the plain byte, so the header is
      // encrypted in the same order a reader will decrypt it.
      byte xorByte = (byte) (encryptionHeader[i] ^ zipCrypto.nextKeyByte());
      zipCrypto.updateKey(encryptionHeader[i]);
      encryptionHeader[i] = xorByte;
    }
  }

  public ZipArchiveWriter( ArchiveOutput o, String enc)
  {
    super(o);
    encoding = enc;
  }

  public void addEntries(ZipFileEntry[] files)
  {
    for (int i = 0; i < files.length; i++) entries.add(files[i]);
  }

  private int getGeneralFlags(ZipFileEntry zfe)
  {
    // generalFlags, when set, replaces the computed general-purpose flags in full.
    if (zfe.generalFlags != ZipFileEntry.UNSET)
      return zfe.generalFlags;

    int gflags = 0;

    if (zfe.encrypted)
      gflags |= encryptionFlag;
    if (this.out.isStreaming())
      gflags |= dataDescriptorFlag;

    return gflags;
  }

  public void markRestorePoint() throws IOException
  {
    if (this.out instanceof SeekableFileOutput)
    {
      ((SeekableFileOutput) this.out).setMark("restore");
      markedEntries = entries.size();
      markedTotalBytes = totalBytes;
    }
  }

  /**
   * Clears any open entry without closing it, so its partial data is dropped by the truncate.
   */
  public void restoreToMark() throws IOException, InternalException
  {
    this.currentEntry = null;
    if (this.out instanceof AesOutputStream) // an AES entry was open
      this.out = ((AesOutputStream) this.out).out;

    if (this.out instanceof SeekableFileOutput)
    {
      if (!((SeekableFileOutput) this.out).seekToMark("restore"))
        throw new InternalException("Unable to restore file.");

      ((SeekableFileOutput) this.out).truncate();
      // Entries added after the mark are dropped, so the central directory written here lists only
      // those before it.
      entries.setSize(markedEntries);
      totalBytes = markedTotalBytes;
      this.finish();
    }
    else
    {
      throw new InternalException("No restore point marked.");
    }
  }

  public void putEntry(ZipFileEntry file) throws IOException
  {
    // finish sets entries to null, so no entry can be added once the central directory is written.
    if ( entries == null )
      throw new InternalException(
                         "Can't put another zip entry -- stream was finished!");

    int origMethod = file.method;
    if(origMethod == ZipFileEntry.METHOD_STORED) {
        file.size = file.compressedSize;
    }
    if ( currentEntry != null )
      closeEntry();

    // The offset must be taken before the header is written; totalBytes is only moved on in
    // closeEntry.
    file.setLocalHeaderOffset(totalBytes);
    file.method = origMethod;
    writeInt(0x04034b50);
    writeShort(file.getVersionNeeded());
    writeShort(getGeneralFlags(file));
    writeShort(file.getMethod());
    writeInt(file.getDosTime());

    // CRC, compressed size, uncompressed size - remember where we write them
    // so we can seek back later
    this.out.setMark("descriptor");
    writeInt(0);
    writeInt(0);
    writeInt(0);


    byte[] nameBytes = encodeName( file.name);
    if(file.aesEncrypted) {
        // Adds to file.extra before its length is read below, so the AES extra field is counted in
        // the header length.
        file.addAesExtra();
    }

    int extraLength = file.extra.length;
    // 20 bytes = 4-byte extra header plus two 8-byte sizes, matching the placeholder written
    // below.
    int zip64ExtraLength = (file.zip64 ? 20 : 0);

    writeShort(nameBytes.length);
    writeShort(extraLength + zip64ExtraLength);


    this.out.writeBytes(nameBytes, 0, nameBytes.length);

    if (file.zip64)
    {
      this.out.setMark("zip64header");
      // extra field header and the two sizes, filled in later.
      writeInt(0);
      writeLong(0);
      writeLong(0);
    }

    this.out.writeBytes(file.extra, 0, extraLength);


    this.entryBytes = 0;

    currentEntry = file;

    crc32.reset();
    if(origMethod == ZipFileEntry.METHOD_DEFLATED) {
        this.deflater.reset();
    }
    if (file.encrypted)
    {
      if (file.aesEncrypted)
      {
        if (keyInfo == null) {
          keyInfo = new AesKeyInfo();
          keyInfo.reuseKeys = !cacheKeys;
        }
        // Wraps the output, so all later writes go through AES until closeEntry unwraps it;
        // keyInfo is shared across entries, but each entry gets a fresh salt and so its own keys.
        this.out = new AesOutputStream(this.out, file.aesStrength, this.password, keyInfo);
      }
      else
      {
        // Uses file.crc as set before putEntry, because the header must be written before any data
        // is seen; when a data descriptor follows, readers check the DOS time instead.
        initEncryption( this.password, this.out.isStreaming() ? file.getDosTime() << 16 : file.crc);
        this.out.writeBytes(encryptionHeader, 0, encryptionHeader.length);
      }

    }
  }

  public void closeEntry() throws IOException
  {
    if ( currentEntry == null )
      throw new InternalException("current entry is null");


    if (currentEntry.method == ZipFileEntry.METHOD_DEFLATED)
      super.finish();

    // For deflated entries deflater.totalOut is the compressed size, and
    // entryBytes, which counts the bytes passed in, the uncompressed size.
    long compressedSize = (currentEntry.method == ZipFileEntry.METHOD_DEFLATED) ? this.deflater.totalOut : this.entryBytes;


    // With a password set, the CRC is only computed for entries that are not encrypted; AES
    // entries store 0.
    if (this.password.length > 0 && currentEntry.encrypted)
    {
      if ( !currentEntry.aesEncrypted)
      {
        compressedSize += encryptionHeader.length;
      }
      else
      {
        AesOutputStream aos = (AesOutputStream) this.out;
        // Encryption must be finished and the plain stream restored first, or the seek and patch
        // below would go through AesOutputStream, which can't seek.
        this.out = aos.finishAndGetStream();

        // All the encryption stuff has to be finalised before doing the closeEntry() checks
        compressedSize += aos.bytesWritten;

        currentEntry.crc = 0;
      }
    }
    else
      currentEntry.crc = crc32.getValue();

    currentEntry.compressedSize = compressedSize;
    currentEntry.size = entryBytes;


    // keep track of total size for omitting next header position
    totalBytes += compressedSize;
    // 30 is the fixed length of a local file header, before name and extra.
    totalBytes += 30 + encodeName( currentEntry.name).length;
    totalBytes += currentEntry.extra.length;
    if (currentEntry.zip64)
      totalBytes += 20;

    // On a streaming output this finds nothing, and a data descriptor is written after the data
    // instead.
    boolean patchHeader = this.out.seekToMark("descriptor");

    if ( !patchHeader )
    {
      writeInt(0x08074b50);
      writeInt((int)currentEntry.crc);
      if (currentEntry.zip64) { // 8-byte sizes only with the local header's zip64 field
          writeLong(compressedSize);
          writeLong(entryBytes);
      }
      else {
          writeInt((int) compressedSize);
          writeInt((int) entryBytes);
      }

      // update descriptor info to size
      totalBytes += 16;
      if (currentEntry.zip64) {
          totalBytes += 8;
      }
    }

    if (patchHeader) {
        writeInt((int)currentEntry.crc);
        if(!currentEntry.zip64) {
            writeInt((int)compressedSize);
            writeInt((int)entryBytes);
        } else {
            // 0xFFFFFFFF in both 32-bit size fields tells readers to take the sizes from the zip64
            // extra field.
            writeInt(-1);
            writeInt(-1);
            // Return to the end of the data before seeking, so seekToMark saves that end position
            // again and the resetToMark below lands there.
            this.out.resetToMark();
            this.out.seekToMark("zip64header");
            writeShort(1);
            writeShort(16);
            writeLong(entryBytes);
            writeLong(compressedSize);
        }



        this.out.resetToMark();
    }

    entries.add(currentEntry);
    currentEntry = null;
  }

  public void writeEntryData( byte[] src, int start, int len )
    throws IOException
  {
    if ( currentEntry == null )
      throw new InternalException("current entry is null");

    if (currentEntry.method == ZipFileEntry.METHOD_STORED)
    {
      if (currentEntry.isTraditionallyEncrypted())
        for (int i = start; i < start + len; i++)
        {
          byte xorByte = (byte) zipCrypto.nextKeyByte();
          zipCrypto.updateKey(src[i]);
          src[i] = (byte) (src[i] ^ xorByte);
        }
      this.out.writeBytes(src, start, len);
    }
    else
    {
      super.write( src, start, len);
    }

    // The CRC covers the bytes as passed in; for stored traditionally encrypted entries that is
    // after in-place encryption, because src was changed above.
    if(this.password.length == 0 || !currentEntry.encrypted)
        crc32.update(src, start, len);

    entryBytes += len;
  }

  private byte[] encodeName(String name) throws IOException
  {
    try {
      if (encoding.equals("")) {
        return Encodings.encodeDefault( name);
      } else {
        return Encodings.encodeString( name, encoding);
      }
    }
    catch (CodecException ce)  {
        throw new IOException("Invalid encoding " +encoding + ".");
    }
  }

  private void requireZip64(ZipFileEntry entry) throws IOException
  {
    if (!entry.zip64)
      throw new IOException("Expected to be writing Zip64 format archive.");
    if (!zip64)
      throw new IOException("Expected to be writing Zip64 format archive.");
  }



  public void writeZip64EndRecord(int entries, int centralDirSize)
     throws IOException
  {
    // Zip64 end of central directory record
    writeInt(0x06064b50);
    // 44 = size of the record after the signature and this field.
    writeLong(44);      // record size
    writeShort(ZipFileEntry.VERSION_4_5);  // version made by
    writeShort(ZipFileEntry.VERSION_4_5);  // version needed
    writeLong(0); // disk number of archive
    writeLong(entries); // entries in archive
    writeLong(entries); // total entries in archive
    writeLong(centralDirSize); // size of central directory


      // offset
    writeLong(totalBytes);

    // Zip64 end of central directory locator
    writeInt(0x07064b50);
    writeInt(0);      // disk number
    // The zip64 record starts right after the central directory, at totalBytes plus the directory
    // size.
    writeLong(totalBytes + centralDirSize);
    writeInt(1);         // total disks


  }


  public void finish() throws IOException
  {
    if (entries == null)
      return;

    if (currentEntry != null)
      closeEntry();

    // The archive comment is encoded with the same charset as entry names.
    byte[] archiveComment = encodeName( comment);

    int centralDirSize = 0;

    for (int i = 0; i < entries.size(); i++)
    {
      ZipFileEntry entry = (ZipFileEntry) entries.get(i);
      int extraSize = 0;
      int method = entry.getMethod();

      writeInt(0x02014b50);
      writeShort(entry.getVersionNeeded());
      writeShort(entry.getVersionNeeded());
      writeShort(getGeneralFlags(entry));
      writeShort((short) method);
      writeInt(entry.getDosTime());
      writeInt((int)entry.crc);
      long compressedSize = entry.compressedSize;
      // 0xFFFFFFFF is reserved as the zip64 marker, so any value above 0xFFFFFFFE must go in the
      // extra field.
      if (compressedSize > 0xFFFFFFFEL) {
          requireZip64(entry);
          writeInt(0xFFFFFFFF);
          extraSize += 8;
      }
      else
          writeInt((int) compressedSize);

      long entrySize = entry.size;
      if (entrySize > 0xFFFFFFFEL) {
          requireZip64(entry);
          writeInt(0xFFFFFFFF);
          extraSize += 8;
      }
      else
          writeInt((int)entrySize);

      long offset = entry.localHeaderOffset;
      if (offset > 0xFFFFFFFEL) {
          requireZip64(entry);
          extraSize += 8;
      }

      // Adds the 4-byte header (tag 1 plus length) when any zip64 field is present, e.g. one large
      // size gives 8 + 4 = 12.
      if (extraSize > 0)
          extraSize += 4;

      byte[] nameArray = encodeName( entry.name);

      writeShort(nameArray.length);

      byte[] extraArray = entry.extra;

      writeShort(extraArray.length + extraSize);

      byte[] commentArray = encodeName( entry.comment);

      writeShort(commentArray.length);

      writeShort(0);    // Disk number start

      // internal file attributes
      writeShort(entry.textFile ? 1 : 0);

      // A name ending in "/" must carry the directory attribute bit 0x10 in externalAttributes.
      if (entry.name.endsWith("/"))
            if ( (entry.externalAttributes & 0x10) == 0)
              throw new IOException("Mismatch in directory attribute.");

      writeInt(entry.externalAttributes);
      // relative offset of local header
      if (offset > 0xFFFFFFFEL)
          writeInt(0xFFFFFFFF);
      else
         writeInt((int)offset);

      this.out.writeBytes(nameArray, 0, nameArray.length);
      if (extraSize > 0)
      {
          writeShort(1);
          writeShort(extraSize - 4);
          // Unlike the field order in the fixed header, the uncompressed size is written before the
          // compressed size here.
          if (entrySize > 0xFFFFFFFEL)
              writeLong(entrySize);
          if (compressedSize > 0xFFFFFFFEL)
              writeLong(compressedSize);
          if (offset > 0xFFFFFFFEL)
              writeLong(offset);
      }
      this.out.writeBytes(extraArray, 0, extraArray.length);
      this.out.writeBytes(commentArray, 0, commentArray.length);

      // 46 = fixed length of a central directory header.
      centralDirSize += (46 + nameArray.length + extraSize + extraArray.length + commentArray.length);
   }

    if (zip64)
    {
      writeZip64EndRecord(entries.size(), centralDirSize);
    }

    writeInt(0x06054b50);

    writeShort(0);     // disk number of archive
    writeShort(0);     // disk number with start of CD
    int numberofEntries;
    // In a zip64 archive, counts of 0xFFFE and above are written as 0xFFFF, the zip64 marker value.
    numberofEntries  = (zip64 && entries.size() >= 0xFFFE)?0xFFFF:entries.size();
    writeShort((short) numberofEntries);
    writeShort((short) numberofEntries);
    writeInt(centralDirSize);

    long centralDirOffset;
    // Only a zip64 archive, which has the zip64 record, gets the marker. This cutoff is below the
    // 32-bit limit, so offsets just under 4 GiB are already written as 0xFFFFFFFF.
    if (zip64 && this.totalBytes > 4200000000L)
      centralDirOffset = 0xFFFFFFFFL;
    else
      centralDirOffset = this.totalBytes;

    writeInt((int) centralDirOffset);
    writeShort( archiveComment.length);

    this.out.writeBytes(archiveComment, 0, archiveComment.length);

    this.out.flush();

    // now we're done, we shouldn't be used again.
    entries = null;

  }

  public void closeArchive() throws IOException
  {
    try
    {
      finish();
    }
    finally
    {
      // Runs even if finish fails, so the file is still trimmed and closed.
      this.out.closeOutput();
    }
  }


} /* ZipArchiveWriter */
