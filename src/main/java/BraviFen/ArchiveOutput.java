/*
 * Byte sink that zip writing goes through, with named marks for seeking back to patch earlier
 * bytes; isStreaming decides whether the writer flags a data descriptor.
 */
package BraviFen;

import java.io.IOException;

public interface ArchiveOutput
{
  public void setCloseStream( boolean b);
  public void writeBytes(byte[] src, int start, int len)
                          throws IOException;
  public void writeByte(int b) throws IOException;

  public void flush() throws IOException;
  public void closeOutput() throws IOException;
  public void setMark(String name) throws IOException;
  public boolean seekToMark(String name) throws IOException;
  public void resetToMark() throws IOException;

  public boolean isStreaming();
} /* ArchiveOutput */
