/*
 * Public ZipWriter over a RandomAccessFile. It wraps the file in SeekableFileOutput, so
 * isStreaming is false and each entry's CRC and sizes are patched back into its local header
 * rather than written as a data descriptor. Each call is forwarded to a ZipArchiveWriter. Settings
 * such as zip64, password and comment are plain fields on that writer, so they take effect only
 * for later putEntry or finish calls.
 */
package BraviFen;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ZipFileWriter implements ZipWriter
{
  private ZipArchiveWriter archive;

  public void addEntries(ZipFileEntry[] files)
  {
    archive.addEntries(files);
  }

  public void setZip64(boolean z64)
  {
    archive.zip64 = z64;
  }

  public void setCacheKeys(boolean cacheKeys)
  {
    archive.cacheKeys = cacheKeys;
  }

  public void setArchiveOffset(long offset)
  {
    // totalBytes becomes the next local header offset, so this must be set before the first
    // putEntry.
    archive.totalBytes = offset;
  }

  public void setCompressionLevel(int level)
  {
    archive.setLevel(level);
  }

  /**
   * Controls whether the underlying file is closed by closeOutput.
   */
  public void setCloseStream(boolean closeStream)
  {
    archive.out.setCloseStream(closeStream);
  }

  public ZipFileWriter(RandomAccessFile f, String encoding)
  {
    archive = new ZipArchiveWriter(new SeekableFileOutput(f), encoding);
  }

  public void putEntry(ZipFileEntry zfe) throws IOException
  {
    archive.putEntry(zfe);
  }

  public void closeEntry() throws IOException, CodecException
  {
    archive.closeEntry();
  }

  public void write(byte[] buf, int off, int len) throws IOException
  {
    archive.writeEntryData(buf, off, len);
  }

  public void write(int ch) throws IOException
  {
    // Only the low 8 bits of ch are kept.
    byte[] tmp = new byte[1];
    tmp[0] = (byte) ch;
    write(tmp, 0, 1);
  }

  public void finish() throws IOException
  {
    archive.finish();
  }

  public void close() throws IOException
  {
    archive.closeArchive();
  }

  public void setPassword(byte[] pw)
  {
    archive.setPassword(pw);
  }

  public void setComment(String comment)
  {
    archive.comment = comment;
  }

  public void markRestorePoint() throws IOException
  {
    archive.markRestorePoint();
  }

  public void restoreToMark() throws InternalException, IOException
  {
    archive.restoreToMark();
  }


} /* ZipFileWriter */
