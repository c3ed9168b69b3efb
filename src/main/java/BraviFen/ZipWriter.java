/*
 * Contract for building a zip archive one entry at a time: putEntry opens an entry, write adds its
 * data, closeEntry ends it, and finish or close completes the archive.
 */
package BraviFen;

import java.io.IOException;

public interface ZipWriter
{
  public void setCompressionLevel(int level);
  public void setZip64(boolean z)
    throws IOException;
  public void setCacheKeys(boolean z);
  public void putEntry(ZipFileEntry entry)
    throws CodecException, IOException;
  public void closeEntry()
    throws IOException, CodecException;
  public void setCloseStream(boolean z);
  public void write(byte[] buf, int off, int len)
    throws IOException;
  public void write(int ch)
    throws IOException;
  public void finish()
    throws IOException, CodecException;
  public void close()
    throws IOException;
  public void setPassword(byte[] pw);
  public void setComment(String comment);
} /* ZipWriter */
