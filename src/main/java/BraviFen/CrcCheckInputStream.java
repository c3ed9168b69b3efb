package BraviFen;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream to handle CRC checking while other operations are
 * continuing in the chain.
 */
public class CrcCheckInputStream extends InputStream {

  public InputStream input;
  public Crc32 crcChecker;
  public int expectedCrc;

  /**
   * The crc is only computed and checked when the flag is set.
   */
  public CrcCheckInputStream(InputStream input, int crc, boolean checkCrc) {
    this.input = input;
    if (checkCrc) {
      crcChecker = new Crc32();
      expectedCrc = crc;
    }
  }

  /**
   * Only the array read is supported, so every byte read passes through the checksum.
   */
  public int available() throws IOException {
    throw new IOException("Method not supported");
  }

  public int read() throws IOException {
    throw new IOException("Method not supported");
  }

  /**
   * Skipped bytes are not added to the checksum.
   */
  public long skip(long bytes) throws IOException {
    return this.input.skip(bytes);
  }

  public int read(byte[] buf, int offset, int length) throws IOException {
    int bytesRead = this.input.read(buf, offset, length);
    if (crcChecker != null) {
      crcChecker.update(buf, offset, bytesRead);
    }
    return bytesRead;
  }

  /**
   * Close the underlying stream, checking the crc value if needed.
   */
  public void close() throws IOException {
    // The wrapped stream is closed before the comparison, so it is released even when the checksum
    // fails.
    this.input.close();
    if (crcChecker != null) {
      if (expectedCrc != crcChecker.getValue()) {
        throw new ChecksumException("The CRC checksum is incorrect.");
      }
    }
  }
}
