/*
 * Decrypts a stream by XORing each byte with the next key-stream byte, then feeding the recovered
 * plaintext back into the key, so bytes must pass through in order. The constructor consumes the
 * 12-byte header at once, which primes the key and checks the password before any data is read.
 */
package BraviFen;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts password-protected entry data read from the wrapped stream.
 */
public class ZipDecryptInputStream extends InputStream {

  public InputStream input;
  public ZipKeyStream cipherState;
  public long crc, modTime;

  /**
   * Sets up the key stream from the password and checks the encryption header.
   */
  public ZipDecryptInputStream(InputStream source, byte[] password, long crc,
                               long modTime)
    throws IOException {
    this.input = source;
    cipherState = new ZipKeyStream(password);
    this.crc = crc;
    this.modTime = modTime;
    readHeader();
  }

  /**
   * Read the 12-byte encryption header, and check its last byte.
   */
  private void readHeader() throws IOException {
    for (int i = 0; i < 12; i++) {
      int headerByte = this.input.read();
      if (i == 11) {
        byte crcCheckByte = (byte) (headerByte ^ cipherState.nextKeyByte());
        byte lastCrcByte = (byte) (this.crc >> 24);
        byte lastTimeByte = (byte) (this.modTime >> 8);
        // The check accepts a match with bits 24..31 of crc or with bits 8..15 of modTime.
        if ((crcCheckByte != lastCrcByte) && (crcCheckByte != lastTimeByte)) {
          throw new EntryException("The password supplied is incorrect.");
        }
      }
      cipherState.updateKey(
          (byte) (headerByte ^ cipherState.nextKeyByte()));
    }
  }

  public int read() throws IOException {
    int temp = input.read();
    if (temp == -1) {
      return -1;
    }
    // Masking first turns the byte into 0..255 before the XOR.
    temp = (temp & 0xFF) ^ cipherState.nextKeyByte();
    cipherState.updateKey((byte) temp);
    return (temp & 0xFF);
  }

  public int read(byte[] b, int offset, int len) throws IOException {
    // A count of -1 or 0 skips the loop and is returned unchanged.
    int temp = this.input.read(b, offset, len);
    for (int i = 0; i < temp; i++) {
      b[offset + i] = (byte) ((b[offset + i] & 0xFF) ^ cipherState.nextKeyByte());
      cipherState.updateKey(b[offset + i]);
    }
    return temp;
  }
}
