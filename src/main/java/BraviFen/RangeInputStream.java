/*
 * Exposes the bytes of an ArchiveReader from position up to end as an InputStream. Every read
 * seeks the source to position first, then advances position by the bytes returned.
 */
package BraviFen;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RangeInputStream extends InputStream {

  public ArchiveReader source;

  public long position;

  public long end;

  public RangeInputStream(ArchiveReader source, long position, long length) {
    this.source = source;
    this.position = position;
    this.end = this.position+length;
  }

  public RangeInputStream(RandomAccessFile source, long position, long length) {
    this.source = new ArchiveReader(source);
    this.position = position;
    this.end = this.position+length;
  }

  public int available() {
    return (int)(end-position);
  }

  public int read() throws IOException {
    if (this.position == this.end) {
      return -1;
    }

    source.seek(this.position++);
    return source.readByte() & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    // Example: position 90, end 100 and len 25 clamp to 10; once position equals end, any positive
    // len returns -1.
    if (len > this.end-position) {
      len = (int)(this.end-position);
      if (len == 0) {
        return -1;
      }
    }

    this.source.seek(this.position);
    int read = this.source.read(b, off, len);
    if (read > 0) {
      this.position += read;
    }
    return read;
  }

  /**
   * Moves position without touching the source; negative n skips nothing and a larger n stops at
   * end.
   */
  public long skip(long n) {
    if (n < 0) {
      return 0;
    }
    else if (n > this.end-position) {
      n = this.end-position;
    }
    this.position += n;
    return n;
  }

}
