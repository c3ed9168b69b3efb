/*
 * Adds zlib framing to deflate output: writeHeader emits two fixed header bytes, each write feeds
 * its uncompressed bytes to an Adler-32 sum, and writeTrailer emits that sum most significant byte
 * first.
 */
package BraviFen;

import java.io.IOException;
import java.io.OutputStream;

public class ZlibOutputStream extends DeflateOutputStream {
  private static byte[] ZLIB_HEADER = { 0x78, (byte)0x9C };

  private Adler32 checksum = new Adler32();


  public ZlibOutputStream(OutputStream output) {
    super(output);
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    super.write(buffer, offset, length);
    checksum.update(buffer, offset, length);
  }

  public void writeHeader() throws IOException {
    super.output.writeBytes(ZLIB_HEADER, 0, 2);
  }

  public void writeTrailer() throws IOException {
    byte[] bytes = checksum.getChecksumBytes();
    super.output.writeBytes(bytes, 0, bytes.length);
  }


}
