package BraviFen;

/**
 * One step of the CRC-32 table algorithm, for the ZipCrypto key update. The running value is
 * neither inverted on entry nor on exit.
 */
public class ZipCrc {
  private static final int[] TABLE = new int[256];

  static {
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        // 0xEDB88320 is the reflected CRC-32 polynomial, so bits are taken low first.
        c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
      }
      TABLE[n] = c;
    }
  }

  public static int update(int crc, byte b) {
    // b is sign-extended in the XOR; the & 0xff keeps the index within 0..255.
    return TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
  }
}
