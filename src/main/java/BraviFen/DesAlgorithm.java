package BraviFen;

/**
 * The base of DES and 3DES: 64-bit blocks, and keys made of 8-byte DES keys with odd parity.
 */
public abstract class DesAlgorithm extends CipherSpec {

  public DesAlgorithm() {
    blockSizeRanges = new CipherKeySpec[] { new CipherKeySpec(64, 64, 64) };
    blockSize = 64;
  }

  /**
   * Sets the low bit of each of the 8 bytes from offset so that every byte has odd parity.
   */
  public static void adjustParity(byte[] key, int offset) {
    for (int i = offset; i < offset + 8; i++) {
      // The low bit is cleared, then set when the other seven bits have an even count. For
      // example, 0x00 becomes 0x01 and 0x03 becomes 0x02.
      int b = key[i] & 0xfe;
      key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
    }
  }

  public void generateKey() throws Exception {
    super.generateKey();
    // Each 8-byte DES key inside key gets its own parity.
    for (int i = 0; i < key.length; i += 8)
      adjustParity(key, i);
  }
}
