/*
 * Builds every lookup table once in the static initializer, then works on an AesKeyState in two
 * steps. First, setKey or expandKey fills rounds, the encryption key words and the reversed
 * decryption round keys. Then encryptBlocks or decryptBlocks run 16-byte blocks through that key
 * material. Both block methods read their keys only from the state, so a key must be expanded
 * before either is called. When the state's mode is 1, each block is XOR-chained with the state's
 * iv, and the last chaining value is written back to iv so that a following call continues the
 * chain.
 */
package BraviFen;

// Table-driven AES block transforms and key expansion
public class AesEngine extends AesCipherSpec {

  /**
   * Forward S-box and four T-tables; each T-table entry combines SubBytes with one MixColumns
   * column, so a round costs four lookups per output word.
   */
  private static int[] sbox = new int[256];
  private static int[] t0 = new int[256];
  private static int[] t1 = new int[256];
  private static int[] t2 = new int[256];
  private static int[] t3 = new int[256];

  /**
   * Inverse counterparts: decryptBlocks reads them, and the static initializer also uses the
   * inverse T-tables to build invRoundT0..3.
   */
  private static int[] inverseSbox = new int[256];
  private static int[] inverseT0 = new int[256];
  private static int[] inverseT1 = new int[256];
  private static int[] inverseT2 = new int[256];
  private static int[] inverseT3 = new int[256];

  /**
   * Round constants, each held in the top byte of a word so that it XORs straight into the first
   * byte of the substituted key word.
   */
  private static int[] rcon = new int[10];
  /**
   * These apply InvMixColumns to a key word one byte at a time; expandKey uses them for the middle
   * decryption round keys.
   */
  private static int[] invRoundT0 = new int[256];
  private static int[] invRoundT1 = new int[256];
  private static int[] invRoundT2 = new int[256];
  private static int[] invRoundT3 = new int[256];

  static {
    // exp[i] holds 3 to the power i in GF(2^8), and log is its inverse; both exist only while the
    // tables are built.
    int[] exp = new int[256];
    int[] log = new int[256];

    // Tables for multiplication
    {
      int i = 0;
      int j = 1;

      while (i < 256) {
        exp[i] = j;
        log[j] = i;
        i++;
        // Multiplying by 3 is j ^ 2j, so j = 3 gives 3 ^ 6 = 5. Because 3 has order 255, exp[255]
        // comes back to 1 and sets log[1] to 255 instead of 0. The % 0xff in gfMultiply and the
        // 255 - log[i] below both give the same results with either value.
        j ^= xtime(j);
      }
    }

    // AES RCON values
    {
      int i = 0;
      int j = 1;

      while (i < 10) {
        rcon[i] = j << 24;
        i++;
        // The sequence runs 0x01, 0x02, 0x04 up to 0x80, then xtime wraps it to 0x1b and 0x36, so
        // rcon[8] = 0x1b000000.
        j = xtime(j);
      }
    }

    // S-Box tables
    {
      // 0 has no inverse, so its entry is set directly
      sbox[0] = 0x63;
      inverseSbox[0x63] = 0;

      for (int i = 1; i < 256; i++) {
        // 255 - log[i] is the exponent of the inverse because exp repeats with period 255; for i =
        // 3, log[3] = 1, so the inverse is exp[254], and 3 times exp[254] = exp[255] = 1.
        int tran = exp [ 255 - log[i] ];  // multiplicative inverse via the log/exp tables

        // affine transform: tran ^ (tran <<< 1) ^ (tran <<< 2)
        //                   ^ (tran <<< 3) ^ (tran <<< 4) ^ 0x63

        int s1 = tran, x1 = tran;
        // Each line rotates the 8-bit value left by one and folds it into x1, so four lines give
        // the four rotated terms. For i = 1: tran = 1, x1 = 1^2^4^8^16 = 0x1f, and 0x1f ^ 0x63 =
        // 0x7c.
        s1 = (s1 << 1) | (s1 >>> 7); s1 &= 0xff; x1 ^= s1;
        s1 = (s1 << 1) | (s1 >>> 7); s1 &= 0xff; x1 ^= s1;
        s1 = (s1 << 1) | (s1 >>> 7); s1 &= 0xff; x1 ^= s1;
        s1 = (s1 << 1) | (s1 >>> 7); s1 &= 0xff; x1 ^= s1;

        sbox [i] = x1 ^ 0x63;

        // build the inverse S-box at the same time
        inverseSbox [sbox [i]] = i;
      }
    }

    // define 4 T-tables (big-endian words)
    //   1) T0[x] = { 2*S[x], S[x], S[x], 3*S[x] }
    //   2) T1[x] = rotate_right(T0[x], 8)
    //   3) T2[x] = rotate_right(T1[x], 8)
    //   4) T3[x] = rotate_right(T2[x], 8)
    {
      for (int x = 0; x < 256; x++) {
        // The 3·S byte is computed as S ^ xtime(S) and sits in the low byte, while 2·S is shifted
        // into the top byte.
        int sbox_x = sbox [ x ];
        // xtime(int) multiplies a byte by {02} in GF(2^8)
        t0 [x] = sbox_x ^ xtime ( sbox_x )
                        ^ ( sbox_x << 8 )
                        ^ ( sbox_x << 16)
                        ^ ( xtime ( sbox_x ) << 24 );
        // Each further table is the previous one rotated right by a byte, so the column weights
        // line up with the byte position that a shifted row lands in.
        t1 [x] = rotateWord(t0[x]);
        t2 [x] = rotateWord(t1[x]);
        t3 [x] = rotateWord(t2[x]);

        // the same T-tables for the inverse cipher, combining
        //   InvSubBytes and InvMixColumns:
        //     1) Tr0(x) = { x!0e, x!09, x!0d, x!0b }
        //     2) Tr1(x) = rotate_right(Tr0(x), 8)
        //     3) Tr2(x) = rotate_right(Tr1(x), 8)
        //     4) Tr3(x) = rotate_right(Tr2(x), 8)
        int inv_x = inverseSbox [ x ];
        // The 0x0b term goes in the low byte and 0x0e in the top byte. gfMultiply handles inv_x =
        // 0, which occurs at x = 0x63, without a log lookup.
        inverseT0 [x] = gfMultiply ( 0x0b, inv_x, exp, log )
                        ^ ( gfMultiply (0x0d, inv_x, exp, log ) << 8 )
                        ^ ( gfMultiply (0x09, inv_x, exp, log ) << 16 )
                        ^ ( gfMultiply (0x0e, inv_x, exp, log ) << 24 );
        inverseT1[x] = rotateWord(inverseT0[x]);
        inverseT2[x] = rotateWord(inverseT1[x]);
        inverseT3[x] = rotateWord(inverseT2[x]);

      }

      // InvMixColumns applied to plain key words: the S-box lookup
      //   cancels the inverse S-box built into the inverse T-tables
      for (int x = 0; x < 256; x++) {
        invRoundT0[x] = inverseT0[ sbox[x] ];
        invRoundT1[x] = inverseT1[ sbox[x] ];
        invRoundT2[x] = inverseT2[ sbox[x] ];
        invRoundT3[x] = inverseT3[ sbox[x] ];
      }
    }
  }

  /**
   * Rotates right by 8 bits, so 0xAABBCCDD becomes 0xDDAABBCC; the unsigned shift keeps sign bits
   * out of the top byte.
   */
  private static int rotateWord(int x) {
    return (x << 24) | (x >>> 8);
  }

  /**
   * Doubles a byte in GF(2^8): it shifts left, drops bit 8 and XORs in 0x1b when the old top bit
   * was set. For example, 0x57 gives 0xae and 0x80 gives 0x1b; the input must be in 0..255.
   */
  private static int xtime(int x) {
    return ((((x << 1) & 0xff) ^ (((x & 0x80) != 0) ? 0x1b : 0x00)));
  }

  /**
   * Zero is handled first because it has no logarithm. Otherwise the exponents add modulo 255, so
   * 3·3 = exp[(1+1) % 255] = exp[2] = 5. The tables are passed in because they are locals of the
   * initializer.
   */
  private static int gfMultiply(int term1, int term2, int[] exp, int[] log) {
    return ((term1 == 0 || term2 == 0) ? 0 : exp[(log[term1] + log[term2]) % 0xff]);
  }

  /**
   * Packs four bytes big-endian with the first byte highest, so 01 02 03 04 becomes 0x01020304.
   */
  private static int readWord(byte [] b, int offset) {
    // The masks keep sign extension of the bytes out of the word
    return (
      ((b[offset] << 24)   & ~(0x000000ff)) |
      ((b[(offset + 1)] << 16) & 0x00ff0000) |
      ((b[(offset + 2)] << 8)  & 0x0000ff00) |
      (b[(offset + 3)]         & 0x000000ff)
    );
  }

  /**
   * The key size in bits comes from the array length, so only 16-, 24- or 32-byte keys pass; a
   * 20-byte key gives 160 and throws.
   */
  public static void setKey(byte[] cipherKey, AesKeyState keyState) throws Exception {
    expandKey(cipherKey, 0, (cipherKey.length * 8), keyState);
  }

  /**
   * keySize is in bits and selects the round count before any word is written, so an unsupported
   * size throws without changing the state. keyState.words must hold 44, 54 or 64 ints, because
   * the 192-bit loop writes up to index 53, and roundKeys must hold 4 * (rounds + 1).
   */
  public static void expandKey(byte[] cipherKey, int offset, int keySize, AesKeyState keyState)
    throws Exception {
    int index = 0;

    switch (keySize) {
      // 10 rounds for AES-128
      case 128: keyState.rounds = 10; break;
      // 12 for AES-192
      case 192: keyState.rounds = 12; break;
      // 14 for AES-256
      case 256: keyState.rounds = 14; break;
      default: throw new Exception("Unsupported key size.");
    }

    // keySize >>> 5 is the key length in 32-bit words (4, 6 or 8), copied from offset as the first
    // words of the schedule.
    for(var i = 0; i < (keySize >>> 5); i++) {
      keyState.words[i] = readWord(cipherKey, (i * 4) + offset);
    }

    // position in the expanded key words
    int i = 0;

    switch (keySize) {
      case 128: {
        // Ten passes of four words fill words 4..43, and i ends at 40, the start of the last round
        // key. The expression below substitutes the previous word with its bytes rotated one
        // place: the top byte wraps to the bottom.
        for (int round_const_index = 0; round_const_index < 10; round_const_index++) {
          // AES key expanding process
          keyState.words[i + 4] = (
            keyState.words[i]
            ^ (rcon[round_const_index]) // temp = SubWord( RotWord( temp ) ) ^ Rcon
            ^ (sbox[ ( keyState.words[i + 3] >>> 16 ) & 0xff ] << 24)
            ^ (sbox[ ( keyState.words[i + 3] >>> 8 ) & 0xff ] << 16)
            ^ (sbox[ ( keyState.words[i + 3] ) & 0xff ] << 8)
            ^ (sbox[ ( keyState.words[i + 3] >>> 24 ) ])
          );

          // Each of these words is the word four places back XORed with the word just written, so
          // the lines must run in this order.
          keyState.words[i + 5] = keyState.words[i + 1] ^ keyState.words[i + 4];
          keyState.words[i + 6] = keyState.words[i + 2] ^ keyState.words[i + 5];
          keyState.words[i + 7] = keyState.words[i + 3] ^ keyState.words[i + 6];

          i += 4; // Nk
        }
        break;
      }
      case 192: {
        // Eight passes of six words fill words 6..53. Only words 0..51 serve as round keys, and i
        // ends at 48.
        for (int round_const_index = 0; round_const_index < 8; round_const_index++) {
          // AES key expanding process
          keyState.words[i + 6] = (
            keyState.words[i]
            ^ (rcon[round_const_index])
            ^ (sbox[ ( keyState.words[i + 5] >>> 16 ) & 0xff ] << 24)
            ^ (sbox[ ( keyState.words[i + 5] >>> 8 ) & 0xff ] << 16)
            ^ (sbox[ ( keyState.words[i + 5] ) & 0xff ] << 8)
            ^ (sbox[ ( keyState.words[i + 5] >>> 24 ) ])
          );

          keyState.words[i + 7] = keyState.words[i + 1] ^ keyState.words[i + 6];
          keyState.words[i + 8] = keyState.words[i + 2] ^ keyState.words[i + 7];
          keyState.words[i + 9] = keyState.words[i + 3] ^ keyState.words[i + 8];
          keyState.words[i + 10] = keyState.words[i + 4] ^ keyState.words[i + 9];
          keyState.words[i + 11] = keyState.words[i + 5] ^ keyState.words[i + 10];

          i += 6; // Nk
        }
        break;
      }
      case 256:{
        // Seven passes of eight words fill words 8..63, and i ends at 56; the round constant goes
        // only into the first word of each group.
        for (int round_const_index = 0; round_const_index < 7; round_const_index++) {
          keyState.words[i + 8] = (
            keyState.words[i]
            ^ (rcon[round_const_index])
            ^ (sbox[ ( keyState.words[i + 7] >>> 16 ) & 0xff ] << 24)
            ^ (sbox[ ( keyState.words[i + 7] >>> 8 ) & 0xff ] << 16)
            ^ (sbox[ ( keyState.words[i + 7] ) & 0xff ] << 8)
            ^ (sbox[ ( keyState.words[i + 7] >>> 24 ) ])
          );

          keyState.words[i + 9] = keyState.words[i + 1] ^ keyState.words[i + 8];
          keyState.words[i + 10] = keyState.words[i + 2] ^ keyState.words[i + 9];
          keyState.words[i + 11] = keyState.words[i + 3] ^ keyState.words[i + 10];
          // Unlike the first word of the group, this one is substituted without rotation and
          // without a round constant, so each byte keeps its position.
          keyState.words[i + 12] = (
            keyState.words[i + 4]
            ^ (sbox[ ( keyState.words[i + 11] >>> 24 ) ] << 24)   // extra S-box application
            ^ (sbox[ ( keyState.words[i + 11] >>> 16 ) & 0xff ] << 16)
            ^ (sbox[ ( keyState.words[i + 11] >>> 8 ) & 0xff ] << 8)
            ^ (sbox[ ( keyState.words[i + 11] ) & 0xff ])
          );

          keyState.words[i + 13] = keyState.words[i + 5] ^ keyState.words[i + 12];
          keyState.words[i + 14] = keyState.words[i + 6] ^ keyState.words[i + 13];
          keyState.words[i + 15] = keyState.words[i + 7] ^ keyState.words[i + 14];

          i += 8; // Nk
        }
        break;
      }
    }

    // decryption round keys in reverse order: the last encryption round key
    //   comes first, the middle ones get InvMixColumns, the cipher key comes last
    keyState.roundKeys[index++] = keyState.words[i++];
    keyState.roundKeys[index++] = keyState.words[i++];
    keyState.roundKeys[index++] = keyState.words[i++];
    keyState.roundKeys[index++] = keyState.words[i++];

    // Each pass steps i back eight, over the four words just read and one more round key, to reach
    // the previous encryption round key, then runs its four words through InvMixColumns. For
    // AES-128 the passes read words 36..39 down to words 4..7.
    for (int round = 1; round < keyState.rounds; round++) {
      i -= 8;
      keyState.roundKeys[index++] = (
          invRoundT0[ keyState.words[i] >>> 24 ]
        ^ invRoundT1[ (keyState.words[i] >>> 16) & 0xff ]
        ^ invRoundT2[ (keyState.words[i] >>> 8) & 0xff ]
        ^ invRoundT3 [ keyState.words[i] & 0xff ]
      );
      i++;

      keyState.roundKeys[index++] = (
          invRoundT0[ keyState.words[i] >>> 24 ]
        ^ invRoundT1[ (keyState.words[i] >>> 16) & 0xff ]
        ^ invRoundT2[ (keyState.words[i] >>> 8) & 0xff ]
        ^ invRoundT3 [ keyState.words[i] & 0xff ]
      );
      i++;

      keyState.roundKeys[index++] = (
          invRoundT0[ keyState.words[i] >>> 24 ]
        ^ invRoundT1[ (keyState.words[i] >>> 16) & 0xff ]
        ^ invRoundT2[ (keyState.words[i] >>> 8) & 0xff ]
        ^ invRoundT3 [ keyState.words[i] & 0xff ]
      );
      i++;

      keyState.roundKeys[index++] = (
          invRoundT0[ keyState.words[i] >>> 24 ]
        ^ invRoundT1[ (keyState.words[i] >>> 16) & 0xff ]
        ^ invRoundT2[ (keyState.words[i] >>> 8) & 0xff ]
        ^ invRoundT3 [ keyState.words[i] & 0xff ]
      );
      i++;
    }

    // This returns to words 0..3, the original key. They become the final decryption round key
    // unchanged, because the last inverse round has no InvMixColumns.
    i -= 8;

    keyState.roundKeys[index++] = keyState.words[i++];
    keyState.roundKeys[index++] = keyState.words[i++];
    keyState.roundKeys[index++] = keyState.words[i++];
    keyState.roundKeys[index++] = keyState.words[i++];

  }

  /**
   * Encrypts len bytes in 16-byte blocks using keyState.words, and len is expected to be a
   * multiple of 16, as transformInto arranges. Each block is read fully into s before any output
   * is written, so input and output may share an array and offset. With len 0 nothing is written,
   * and in mode 1 iv is stored back unchanged.
   */
  public static void encryptBlocks(byte[] plainText, int offset, int len,
                                   byte[] cipherText, int outOffset, AesKeyState keyState) {
    int cnt = 0, keyIndex = 0, s[], t[], s0, s1, s2, s3;
    s = new int[4];
    t = new int[4];

    // In mode 1, t starts as the iv words. After each block t holds that block's ciphertext, so
    // the XOR below chains every block to the one before it.
    if (keyState.mode == 1) {
      cnt = 0;

      for (int j = 0; j < 4; j++) {
        t[j] = (
            ((keyState.iv[cnt++] << 24) & ~(0x000000ff))
          | ((keyState.iv[cnt++] << 16) & 0x00ff0000)
          | ((keyState.iv[cnt++] << 8 ) & 0x0000ff00)
          | (keyState.iv[cnt++] & 0x000000ff)
        );
      }
    }

    cnt = 0;

    for (; len > 0; len -= 16) {
      for (int j = 0; j < 4; j++) {
        s0 = plainText[offset++];
        s1 = plainText[offset++];
        s2 = plainText[offset++];
        s3 = plainText[offset++];
        s[j] = ((s0 << 24) & (~0x000000ff))
          | ((s1 << 16) & 0x00ff0000)
          | ((s2 << 8) & 0x0000ff00)
          | (s3 & 0x000000ff);

        if (keyState.mode == 1) {
          s[j] = s[j] ^ t[j];
        }

        // Initial AddRoundKey with words 0..3; keyIndex then walks forward through all 4 * (rounds
        // + 1) words for this block.
        s[j] = s[j] ^ (keyState.words[keyIndex++]);
      }

      // Runs rounds - 1 full rounds (9, 11 or 13); the last round follows separately because it
      // has no MixColumns.
      for (int round = 1; round < keyState.rounds; round++) {
        // Output word j takes its bytes from s[j], s[j+1], s[j+2] and s[j+3] (mod 4) in turn, and
        // that selection is ShiftRows.
        t[0] = keyState.words[keyIndex++]
          ^ (t0[s[0] >>> 24])
          ^ (t1[(s[1] >>> 16) & 0xff])
          ^ (t2[((s[2]) >>> 8) & 0xff])
          ^ (t3[s[3] & 0xff]);

        t[1] = keyState.words[keyIndex++]
          ^ (t0[s[1] >>> 24])
          ^ (t1[(s[2] >>> 16) & 0xff])
          ^ (t2[((s[3]) >>> 8) & 0xff])
          ^ (t3[s[0] & 0xff]);

        t[2] = keyState.words[keyIndex++]
          ^ (t0[s[2] >>> 24])
          ^ (t1[(s[3] >>> 16) & 0xff])
          ^ (t2[((s[0]) >>> 8) & 0xff])
          ^ (t3[s[1] & 0xff]);

        t[3] = keyState.words[keyIndex++]
          ^ (t0[s[3] >>> 24])
          ^ (t1[(s[0] >>> 16) & 0xff])
          ^ (t2[((s[1]) >>> 8) & 0xff])
          ^ (t3[s[2] & 0xff]);

        // Swapping the references makes this round's output the next round's input without
        // copying.
        final int[] swap = t;
        t = s;
        s = swap;
      }

      // Final round: plain S-box bytes put back in place and the last round key, with no
      // MixColumns.
      t[0] = keyState.words[keyIndex++]
        ^ (sbox[s[0] >>> 24] << 24)
        ^ (sbox[(s[1] >>> 16) & 0xff] << 16)
        ^ (sbox[((s[2]) >>> 8) & 0xff] << 8)
        ^ (sbox[s[3] & 0xff]);

      t[1] = keyState.words[keyIndex++]
        ^ (sbox[s[1] >>> 24] << 24)
        ^ (sbox[(s[2] >>> 16) & 0xff] << 16)
        ^ (sbox[((s[3]) >>> 8) & 0xff] << 8)
        ^ (sbox[s[0] & 0xff]);

      t[2] = keyState.words[keyIndex++]
        ^ (sbox[s[2] >>> 24] << 24)
        ^ (sbox[(s[3] >>> 16) & 0xff] << 16)
        ^ (sbox[((s[0]) >>> 8) & 0xff] << 8)
        ^ (sbox[s[1] & 0xff]);

      t[3] = keyState.words[keyIndex++]
        ^ (sbox[s[3] >>> 24] << 24)
        ^ (sbox[(s[0] >>> 16) & 0xff] << 16)
        ^ (sbox[((s[1]) >>> 8) & 0xff] << 8)
        ^ (sbox[s[2] & 0xff]);

      // Unpacks each word big-endian; the byte cast keeps only the low 8 bits of each shift.
      for (int j = 0; j < 4; j++) {
        cipherText[outOffset++] = (byte) (t[j] >>> 24);
        cipherText[outOffset++] = (byte) (t[j] >>> 16);
        cipherText[outOffset++] = (byte) (t[j] >>> 8);
        cipherText[outOffset++] = (byte) t[j];
      }

      // Resets the key index so that the next block starts again at round key 0.
      keyIndex = 0;
    }

    // The last ciphertext block is still in t; storing it as the iv lets the next call continue
    // the chain.
    if (keyState.mode == 1) {
      cnt = 0;

      for (int j = 0; j < 4; j++) {
        keyState.iv[cnt++] = (byte) (t[j] >>> 24);
        keyState.iv[cnt++] = (byte) (t[j] >>> 16);
        keyState.iv[cnt++] = (byte) (t[j] >>> 8);
        keyState.iv[cnt++] = (byte) t[j];
      }
    }
  }

  /**
   * Mirrors encryptBlocks using keyState.roundKeys, which expandKey stores in reverse round order
   * with InvMixColumns already applied. Because of that, the same structure works with the inverse
   * tables; len is expected to be a multiple of 16.
   */
  public static void decryptBlocks(byte[] cipherText, int offset, int len,
                                   byte[] plainText, int outOffset,
                                   AesKeyState keyState) {
    int cnt = 0, keyIndex = 0;
    int[] s = new int[4], t = new int[4], iv = new int[4];
    {
      int s0, s1, s2, s3;

      // In mode 1, iv holds the previous ciphertext block as words, starting from keyState.iv.
      if (keyState.mode == 1) {
        cnt = 0;

        for (int j = 0; j < 4; j++) {
          iv[j] = (((keyState.iv[cnt++] << 24) & ~(0x000000ff))
            | ((keyState.iv[cnt++] << 16) & 0x00ff0000)
            | ((keyState.iv[cnt++] << 8) & 0x0000ff00)
            | (keyState.iv[cnt++] & 0x000000ff));
        }
      }

      cnt = 0;

      for (; len > 0;) {
        for (int j = 0; j < 4; j++) {
          s0 = cipherText[offset++];
          s1 = cipherText[offset++];
          s2 = cipherText[offset++];
          s3 = cipherText[offset++];
          // The first decryption round key applied here is the last encryption round key.
          s[j] = (((s0 << 24) & ~(0x000000ff))
            | ((s1 << 16) & 0x00ff0000)
            | ((s2 << 8) & 0x0000ff00)
            | (s3 & 0x000000ff)) ^ (keyState.roundKeys[keyIndex++]);
        }

        for ( int round = 1; round < keyState.rounds; round++) {
          // Bytes come from s[j], s[j-1], s[j-2] and s[j-3] (mod 4), the reverse of encryption,
          // and this is InvShiftRows.
          t[0] = keyState.roundKeys[keyIndex++]
            ^ (inverseT0[s[0] >>> 24])
            ^ (inverseT1[(s[3] >>> 16) & 0xff])
            ^ (inverseT2[((s[2]) >>> 8) & 0xff])
            ^ (inverseT3[s[1] & 0xff]);

          t[1] = keyState.roundKeys[keyIndex++]
            ^ (inverseT0[s[1] >>> 24])
            ^ (inverseT1[(s[0] >>> 16) & 0xff])
            ^ (inverseT2[((s[3]) >>> 8) & 0xff])
            ^ (inverseT3[s[2] & 0xff]);

          t[2] = keyState.roundKeys[keyIndex++]
            ^ (inverseT0[s[2] >>> 24])
            ^ (inverseT1[(s[1] >>> 16) & 0xff])
            ^ (inverseT2[((s[0]) >>> 8) & 0xff])
            ^ (inverseT3[s[3] & 0xff]);

          t[3] = keyState.roundKeys[keyIndex++]
            ^ (inverseT0[s[3] >>> 24])
            ^ (inverseT1[(s[2] >>> 16) & 0xff])
            ^ (inverseT2[((s[1]) >>> 8) & 0xff])
            ^ (inverseT3[s[0] & 0xff]);
          final int[] swap = t;
          t = s;
          s = swap;
        }

        // Final inverse round with the plain inverse S-box; the round keys used here are words
        // 0..3, the original key.
        t[0] = keyState.roundKeys[keyIndex++]
          ^ (inverseSbox[s[0] >>> 24] << 24)
          ^ (inverseSbox[(s[3] >>> 16) & 0xff] << 16)
          ^ (inverseSbox[((s[2]) >>> 8) & 0xff] << 8)
          ^ (inverseSbox[s[1] & 0xff]);

        t[1] = keyState.roundKeys[keyIndex++]
          ^ (inverseSbox[s[1] >>> 24] << 24)
          ^ (inverseSbox[(s[0] >>> 16) & 0xff] << 16)
          ^ (inverseSbox[((s[3]) >>> 8) & 0xff] << 8)
          ^ (inverseSbox[s[2] & 0xff]);

        t[2] = keyState.roundKeys[keyIndex++]
          ^ (inverseSbox[s[2] >>> 24] << 24)
          ^ (inverseSbox[(s[1] >>> 16) & 0xff] << 16)
          ^ (inverseSbox[((s[0]) >>> 8) & 0xff] << 8)
          ^ (inverseSbox[s[3] & 0xff]);

        t[3] = keyState.roundKeys[keyIndex++]
          ^ (inverseSbox[s[3] >>> 24] << 24)
          ^ (inverseSbox[(s[2] >>> 16) & 0xff] << 16)
          ^ (inverseSbox[((s[1]) >>> 8) & 0xff] << 8)
          ^ (inverseSbox[s[0] & 0xff]);

        if (keyState.mode == 1) {
          // Rewinds to this block's ciphertext so it can be read again as the next iv, because s
          // already holds it mixed with a round key.
          offset -= 16;
        }

        for (int j = 0; j < 4; j++) {
          if (keyState.mode == 1) {
            t[j] = t[j] ^ iv[j];
            // Each ciphertext word is read into iv before the matching plaintext word is written,
            // so output that shares the input array and offset still yields the right next iv.
            iv[j] = (((cipherText[offset++] << 24) & ~(0x000000ff))
              | ((cipherText[offset++] << 16) & 0x00ff0000)
              | ((cipherText[offset++] << 8) & 0x0000ff00)
              | (cipherText[offset++] & 0x000000ff));
          }

          plainText[outOffset++] = (byte) (t[j] >>> 24);
          plainText[outOffset++] = (byte) (t[j] >>> 16);
          plainText[outOffset++] = (byte) (t[j] >>> 8);
          plainText[outOffset++] = (byte) t[j];
        }

        keyIndex = 0;
        len -= 16;
      }

      // Saves the last ciphertext block as the iv for the next call, which is also what
      // encryptBlocks leaves behind.
      if (keyState.mode == 1) {
        cnt = 0;

        for (int j = 0; j < 4; j++) {
          keyState.iv[cnt++] = (byte) (iv[j] >>> 24);
          keyState.iv[cnt++] = (byte) (iv[j] >>> 16);
          keyState.iv[cnt++] = (byte) (iv[j] >>> 8);
          keyState.iv[cnt++] = (byte) iv[j];
        }
      }
    }
  }
}
