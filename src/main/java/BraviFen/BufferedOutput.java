/*
 * Sends output to an OutputStream, a ZipOptions sink, or both, whichever is non-null. Single bytes
 * gather in a 1000-byte buffer. Any writeBytes call, including the empty ones made by flush and
 * closeOutput, first drains that buffer, so byte order is kept. Marks do nothing and seekToMark
 * returns false.
 */
package BraviFen;

import java.io.IOException;
import java.io.OutputStream;

public class BufferedOutput implements ArchiveOutput
{
  private OutputStream out;
  private ZipOptions sink;

  public byte[] buffer = new byte[1000];
  public int bufferLength = 0;

  private boolean closeStream = false;

  public void setCloseStream( boolean b)
  {
    closeStream = b;
  }

  public BufferedOutput(OutputStream out, ZipOptions sink)
  {
    this.out = out;
    this.sink = sink;
  }

  public void writeBytes(byte[] src, int start, int len) throws IOException
  {
    // clear buffer
    if (bufferLength != 0)
    {
      if (out != null)
        out.write(buffer, 0, bufferLength);
      if (sink != null)
        sink.writeBytes( buffer, 0, bufferLength);

      bufferLength = 0;
    }

    // Returning here lets flush and closeOutput pass a null src just to drain the buffer.
    if (len == 0) return;

    // write new data to output
    if (out != null)
      out.write(src, start, len);
    if (sink != null)
      sink.writeBytes(src, start, len);

  }

  public void writeByte(int b) throws IOException
  {
    if (bufferLength == buffer.length)
    {
      if (out != null)
        out.write(buffer, 0, buffer.length);
      if (sink != null)
        sink.writeBytes( buffer, 0, buffer.length);

      bufferLength = 0;
    }
    buffer[bufferLength++] = (byte) b;
  }

  public void flush() throws IOException
  {
    writeBytes(null, 0, 0);

    if (out != null)
      out.flush();
  }

  public void closeOutput() throws IOException
  {
    writeBytes(null, 0, 0);

    // The stream is closed only after setCloseStream(true); otherwise the caller still owns it.
    if (out != null && closeStream)
      out.close();
  }

  public void setMark(String name) { }

  public boolean seekToMark(String name)
  {
    return false;
  }

  /**
   * Restore back to previous mark.
   */
  public void resetToMark()
  {

  }

  public boolean isStreaming()
  {
    return true;
  }

} /* BufferedOutput */
