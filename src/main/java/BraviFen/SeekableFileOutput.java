/*
 * Writes straight to a RandomAccessFile and records named file positions so a writer can go back
 * and overwrite bytes. seekToMark saves the current pointer in markPosition before jumping to the
 * newest mark of that name, and resetToMark returns to the saved pointer, so a patch runs
 * seekToMark, writes, then resetToMark.
 */
package BraviFen;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class SeekableFileOutput implements ArchiveOutput
{
  private RandomAccessFile f;
  private boolean closeOnFinish = false;

  public long markPosition = 0;
  /**
   * Parallel lists: index i of markNames pairs with index i of markOffsets, and the same name
   * may be recorded many times.
   */
  public Vector markNames = new Vector();
  public Vector markOffsets = new Vector();

  public void setCloseStream( boolean b)
  {
    closeOnFinish = b;
  }

  public SeekableFileOutput(RandomAccessFile f)
  {
    this.f = f;
  }

  public void writeBytes(byte[] src, int start, int len) throws IOException
  {
    f.write(src, start, len);
  }

  public void writeByte(int b) throws IOException
  {
    f.write(b);
  }

  public void flush() throws IOException
  {
    // nothing to do
  }

  public void closeOutput() throws IOException
  {
    // Cuts the file at the current pointer, dropping any bytes past it left from earlier content.
    f.setLength(f.getFilePointer());
    if (closeOnFinish)
      f.close();
  }

  public void setMark(String name) throws IOException
  {
    markNames.add(name);
    markOffsets.add(new Long(f.getFilePointer()));
  }

  public boolean seekToMark(String name) throws IOException
  {
    markPosition = f.getFilePointer();

    // Searches from the end so the latest mark of a name wins.
    for (int i = markNames.size() - 1; i >= 0; i--)
    {
      if (((String) markNames.get(i)).equals(name))
      {
        f.seek(((Long) markOffsets.get(i)).longValue());
        return true;
      }
    }

    return false;
  }

  public void truncate() throws IOException
  {
    f.setLength(f.getFilePointer());
  }

  public void resetToMark() throws IOException
  {
    f.seek(markPosition);
  }



  public boolean isStreaming()
  {
    return false;
  }

} /* SeekableFileOutput */
