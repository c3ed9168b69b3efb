package BraviFen;

/**
 * An interface which represents a compressed data checksum calculation engine (such as CRC-32).
 */
public interface Checksum {
  
  /**
   * Adds length bytes of data, starting at offset, to the running checksum.
   */
  public void update(byte[] data, int offset, int length);

  public byte[] getChecksumBytes();
  
  public long getValue();

}
