package BraviFen;

/**
 * CRC-32 over java.util.zip.CRC32. getValue returns the CRC sign-extended from int, since its
 * callers compare it with int fields.
 */
public class Crc32 implements Checksum {
  private java.util.zip.CRC32 crc = new java.util.zip.CRC32();

  /**
   * A length of 0 or less, such as the -1 of a read at end of stream, adds nothing.
   */
  public void update(byte[] data, int offset, int length) {
    if (length > 0) crc.update(data, offset, length);
  }

  public long getValue() {
    // The int cast sign-extends, so a CRC of 0xFFFFFFFF returns -1.
    return (int) crc.getValue();
  }

  /**
   * The CRC least significant byte first, as gzip and zip store it.
   */
  public byte[] getChecksumBytes() {
    long v = crc.getValue();
    // The unsigned value is used here, so the four bytes are the same whatever the sign.
    return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
  }

  public void reset() {
    crc.reset();
  }
}
