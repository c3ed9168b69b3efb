package BraviFen;

/**
 * DES (FIPS 46-3) with 64-bit keys, and its block routines, which CipherCore runs three times
 * for 3DES.
 *
 * Blocks are handled as two ints, each packing 4 bytes little-endian, as CipherCore reads them.
 * A key schedule holds the 16 48-bit round keys, each as two ints of 24 bits.
 */
public class DesCipher extends DesAlgorithm {

  /**
   * IP, P, PC1 and PC2 number bits from 1 at the most significant bit, the order permute expects.
   */
  private static final int[] IP = {
    58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
    62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
    57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
    61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

  private static final int[] P = {
    16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
    2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

  private static final int[] PC1 = {
    57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
    10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
    63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
    14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

  private static final int[] PC2 = {
    14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
    23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
    41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
    44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

  /**
   * These are the left rotations of C and D for each round. They sum to 28, so both halves return
   * to their start after round 16.
   */
  private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

  /**
   * Each box has 4 rows of 16 entries, read at row * 16 + column.
   */
  private static final int[][] S = {
    { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
      0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
      4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
      15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
    { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
      3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
      0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
      13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
    { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
      13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
      13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
      1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
    { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
      13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
      10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
      3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
    { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
      14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
      4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
      11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
    { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
      10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
      9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
      4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
    { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
      13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
      1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
      6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
    { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
      1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
      7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
      2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

  // the final permutation, the inverse of IP
  private static final int[] FP = new int[64];

  // each S-box followed by P, indexed by the 6 input bits
  private static final int[][] SP = new int[8][64];

  static {
    for (int i = 0; i < 64; i++)
      FP[IP[i] - 1] = i + 1;

    for (int box = 0; box < 8; box++) {
      for (int v = 0; v < 64; v++) {
        // the outer bits pick the row, the inner four the column
        int row = ((v >>> 4) & 2) | (v & 1);
        // For example, v = 0b100001 is row 3, column 0.
        int s = S[box][row * 16 + ((v >>> 1) & 0xf)];
        // The 4 output bits are placed at the box's position in the 32-bit word, with box 0 at the
        // top, then run through P, so f only ORs table entries.
        SP[box][v] = (int) permute((long) s << (28 - 4 * box), 32, P);
      }
    }
  }

  public DesCipher() {
    keySizeRanges = new CipherKeySpec[] { new CipherKeySpec(64, 64, 64) };
    keySize = 64;
  }

  /**
   * Picks the bits of in, numbered from 1 at its top bit of inBits, in the order of table.
   */
  private static long permute(long in, int inBits, int[] table) {
    // For example, the table {2, 1} with inBits 2 swaps the two bits.
    long out = 0;
    for (int i = 0; i < table.length; i++)
      out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
    return out;
  }

  /**
   * Fills subkeys with the 16 round keys of the 8 key bytes from offset.
   */
  public static void generateSubkeys(byte[] key, int offset, int[] subkeys) {
    long k = 0;
    // The key bytes are packed big-endian, so byte 0 holds bits 1 to 8.
    for (int i = 0; i < 8; i++)
      k = (k << 8) | (key[offset + i] & 0xff);

    long cd = permute(k, 64, PC1);
    // PC1 gives 56 bits: C is the top 28 and D the bottom 28. PC1 never picks bits 8, 16 and so on
    // up to 64, so the parity bits do not affect the key.
    int c = (int) (cd >>> 28);
    int d = (int) cd & 0x0fffffff;

    for (int round = 0; round < 16; round++) {
      for (int n = 0; n < SHIFTS[round]; n++) {
        // This is a 28-bit left rotation; the mask drops the bit shifted past bit 28.
        c = ((c << 1) | (c >>> 27)) & 0x0fffffff;
        d = ((d << 1) | (d >>> 27)) & 0x0fffffff;
      }
      long subkey = permute(((long) c << 28) | d, 56, PC2);
      // The 48-bit round key is split into two 24-bit ints, top half first, as f reads them.
      subkeys[2 * round] = (int) (subkey >>> 24);
      subkeys[2 * round + 1] = (int) subkey & 0xffffff;
    }
  }

  /**
   * The cipher function f of one half and one round key.
   */
  private static int f(int r, int[] subkeys, int round) {
    // the expansion E: bit 32, bits 1 to 32, then bit 1, taken 6 at a time in steps of 4
    long e = ((long) (r & 1) << 33) | ((r & 0xffffffffL) << 1) | (r >>> 31);
    int k0 = subkeys[2 * round], k1 = subkeys[2 * round + 1];
    int result = 0;
    for (int box = 0; box < 8; box++) {
      // Each box takes 6 key bits from the top down, boxes 0 to 3 from k0 and 4 to 7 from k1. The
      // mask below drops the higher bits.
      int k = (box < 4) ? (k0 >>> (18 - 6 * box)) : (k1 >>> (18 - 6 * (box - 4)));
      // Box n reads the 6 bits of e from 28 - 4n, so neighbouring boxes share two bits.
      result |= SP[box][(int) ((e >>> (28 - 4 * box)) ^ k) & 0x3f];
    }
    return result;
  }

  private static void crypt(int[] block, int[] subkeys, boolean decrypt) {
    // The block ints hold bytes little-endian. reverseBytes puts byte 0 at the top, where IP
    // numbers bit 1.
    long in = ((long) Integer.reverseBytes(block[0]) << 32)
        | (Integer.reverseBytes(block[1]) & 0xffffffffL);
    long x = permute(in, 64, IP);
    int l = (int) (x >>> 32), r = (int) x;

    for (int round = 0; round < 16; round++) {
      int t = r;
      // Decryption runs the same rounds with the round keys in reverse order.
      r = l ^ f(r, subkeys, decrypt ? 15 - round : round);
      l = t;
    }

    // The halves are swapped before FP, undoing the swap of the last round.
    long out = permute(((long) r << 32) | (l & 0xffffffffL), 64, FP);
    block[0] = Integer.reverseBytes((int) (out >>> 32));
    block[1] = Integer.reverseBytes((int) out);
  }

  public static void encryptBlock(int[] block, int[] subkeys) {
    crypt(block, subkeys, false);
  }

  public static void decryptBlock(int[] block, int[] subkeys) {
    crypt(block, subkeys, true);
  }

  private static int readInt(byte[] b, int offset) {
    // b[offset] is the low byte; the masks drop the sign extension of each shifted byte.
    return b[offset] & 0x000000ff
        | b[offset + 1] << 8 & 0x0000ff00
        | b[offset + 2] << 16 & 0x00ff0000
        | b[offset + 3] << 24 & 0xff000000;
  }

  private static void writeInt(int value, byte[] b, int offset) {
    b[offset] = (byte) value;
    b[offset + 1] = (byte) (value >>> 8);
    b[offset + 2] = (byte) (value >>> 16);
    b[offset + 3] = (byte) (value >>> 24);
  }

  /**
   * Encrypts whole 8-byte blocks; in CBC mode (mode 1) key.data is the running IV.
   */
  public static void encryptBlocks(byte[] input, int inOffset, int inLength, byte[] output,
      int outOffset, KeySchedule key) {
    int[] current = new int[2];
    // Each pass reads 8 bytes, so inLength must be a multiple of 8 to stay within input.
    for (; inLength > 0; inLength -= 8, inOffset += 8, outOffset += 8) {
      current[0] = readInt(input, inOffset);
      current[1] = readInt(input, inOffset + 4);
      // In CBC the plaintext is XORed with the previous ciphertext, or with the IV for the first
      // block.
      if (key.cipherMode == 1) {
        current[0] ^= readInt(key.data, 0);
        current[1] ^= readInt(key.data, 4);
      }
      encryptBlock(current, key.subkeys);
      writeInt(current[0], output, outOffset);
      writeInt(current[1], output, outOffset + 4);
      // The ciphertext just written becomes the IV of the next block, also across calls.
      if (key.cipherMode == 1)
        System.arraycopy(output, outOffset, key.data, 0, 8);
    }
  }

  /**
   * Decrypts whole 8-byte blocks; in CBC mode (mode 1) key.data is the running IV.
   */
  public static void decryptBlocks(byte[] input, int inOffset, int inLength, byte[] output,
      int outOffset, KeySchedule key) {
    int[] current = new int[2];
    byte[] next = new byte[8];
    for (; inLength > 0; inLength -= 8, inOffset += 8, outOffset += 8) {
      // The block is copied before it is decrypted, so output may be the same array as input, and
      // the copy becomes the next IV.
      System.arraycopy(input, inOffset, next, 0, 8);
      current[0] = readInt(next, 0);
      current[1] = readInt(next, 4);
      decryptBlock(current, key.subkeys);
      if (key.cipherMode == 1) {
        current[0] ^= readInt(key.data, 0);
        current[1] ^= readInt(key.data, 4);
        System.arraycopy(next, 0, key.data, 0, 8);
      }
      writeInt(current[0], output, outOffset);
      writeInt(current[1], output, outOffset + 4);
    }
  }

  /**
   * The mode, padding and a copy of the IV are taken when the engine is made.
   */
  private KeySchedule createSchedule(byte[] key, byte[] IV) {
    KeySchedule schedule = new KeySchedule();
    schedule.cipherMode = mode;
    schedule.paddingMode = paddingMode;
    // A null IV throws here.
    schedule.data = IV.clone();
    generateSubkeys(key, 0, schedule.subkeys);
    return schedule;
  }

  /**
   * ShortBlockDecryptor is the padded engine that runs encryptBlocks.
   */
  public CipherEngine createEncryptor(byte[] key, byte[] IV) throws Exception {
    return new ShortBlockDecryptor(createSchedule(key, IV));
  }

  /**
   * ShortBlockEncryptor is the engine that runs decryptBlocks.
   */
  public CipherEngine createDecryptor(byte[] key, byte[] IV) throws Exception {
    return new ShortBlockEncryptor(createSchedule(key, IV));
  }
}
