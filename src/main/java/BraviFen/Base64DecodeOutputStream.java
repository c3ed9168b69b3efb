/*
 * Decodes base-64 text pushed through write. Each byte is looked up in a 128-entry table, and
 * six-bit values and the '=' marker gather into a four-slot group. Every full group becomes one to
 * three bytes on the wrapped stream, and a group of fewer than four stays held between calls.
 */
package BraviFen;

import java.io.IOException;
import java.io.OutputStream;

/**
* Decodes base-64 data written to it and writes the decoded bytes to the underlying stream.
**/
public class Base64DecodeOutputStream extends OutputStream {

  // Maps characters to their 6-bit values; -1 marks skipped characters and 99 marks '='.
  private static final byte[] DECODE_TABLE = new byte[128];

  private static final int TABLE_SIZE;

  private OutputStream output = null;

  private byte[] quad = new byte[4];

  private int count = 0;

  static {
    for (int i = 0; i < DECODE_TABLE.length; i++) {
      DECODE_TABLE[i] = -1;
    }
    for (int i = 0; i < 26; i++) {
      DECODE_TABLE['A'+i] = (byte)i;
      DECODE_TABLE['a'+i] = (byte)(26+i);
    }
    for (int i = 0; i < 10; i++) {
      DECODE_TABLE['0'+i] = (byte)(52+i);
    }
    DECODE_TABLE['+'] = 62;
    DECODE_TABLE['/'] = 63;
    DECODE_TABLE['='] = 99;
    TABLE_SIZE = DECODE_TABLE.length;
  }

  public Base64DecodeOutputStream() {
  }

  public Base64DecodeOutputStream(OutputStream output) {
    this.output = output;
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {
    for (int i = offset; i < offset+length; i++) {
      write(bytes[i]);
    }
  }

  @Override
  public void write(int c) throws IOException {
    // Negative values, such as sign-extended bytes above 127, and characters marked -1 are skipped
    // without counting.
    if (c >= 0 && c < TABLE_SIZE && DECODE_TABLE[c] >= 0) {
      quad[count++] = DECODE_TABLE[c];
    }
    decodeQuad();
  }

  @Override
  public void flush() throws IOException {
    decodeQuad();
    output.flush();
  }

  // Writes the bytes of a complete group of four characters.
  private void decodeQuad() throws IOException {
    if (count < 4) {
      return;
    }
    // Padding in the last slot: quad values 19, 22, 4, 99 yield bytes 77 and 97, and two padding
    // slots yield one byte.
    if (quad[3] == 99) {
      if (quad[2] == 99) {
        output.write((quad[0] << 2 | quad[1] >>> 4) & 0xff);
      }
      else {
        output.write((quad[0] << 2 | quad[1] >>> 4) & 0xff);
        output.write((quad[1] << 4 | quad[2] >>> 2) & 0xff);
      }
    }
    else {
      output.write((quad[0] << 2 | quad[1] >>> 4) & 0xff);
      output.write((quad[1] << 4 | quad[2] >>> 2) & 0xff);
      output.write((quad[2] << 6 | quad[3]) & 0xff);
    }
    // Resetting only after a full group keeps partial input for the next write.
    count = 0;
  }

}
