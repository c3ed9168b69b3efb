/*
 * Decodes base-64 in one call by pushing the given range through a fresh Base64DecodeOutputStream,
 * either into the caller's stream or into a byte array returned to the caller.
 */
package BraviFen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Decoder {

  static public byte[] decode(byte[] input) throws IOException {
    return decode(input, 0, input.length);
  }

  /**
  * Decodes 'length' bytes of 'input' from 'offset' as base-64 data and returns the decoded bytes.
  **/
  static public byte[] decode(byte[] input, int offset, int length) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    decode(baos, input, offset, length);
    return baos.toByteArray();
  }

  static public void decode(OutputStream output, byte[] bytes) throws IOException {
    decode(output, bytes, 0, bytes.length);
  }

  static public void decode(OutputStream output, byte[] bytes, int offset, int length) throws IOException {
    Base64DecodeOutputStream decoder = new Base64DecodeOutputStream(output);
    decoder.write(bytes, offset, length);
    // Writes decode each full group as it completes; flush then flushes the target stream.
    decoder.flush();
  }

}
