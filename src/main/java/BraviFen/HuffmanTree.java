package BraviFen;

public class HuffmanTree {

  /**
   * Deflate code lengths are at most 15; a larger length would index past blCount.
   */
  public static final int MAX_BITS = 15;

  private short[] table;

  /**
  * Returns a HuffmanTree for the fixed literal/length codes.
  **/
  public static HuffmanTree fixedLiteralTree() {
    try {
      // Fixed deflate lengths: symbols 0-143 get 8 bits, 144-255 get 9, 256-279 get 7, 280-287 get
      // 8.
      byte[] codeLengths = new byte[288];

      for (int i = 0; i < 144; i++) codeLengths[i] = 8;

      for (int i = 144; i < 256; i++) codeLengths[i] = 9;

      for (int i = 256; i < 280; i++) codeLengths[i] = 7;

      for (int i = 280; i < 288; i++) codeLengths[i] = 8;

      return new HuffmanTree(codeLengths);
    }
    catch (CorruptDataException ex) {
      // the fixed code lengths are always valid
    }
    return null;
  }

  /**
  * Returns a HuffmanTree for the fixed distance codes.
  **/
  public static HuffmanTree fixedDistanceTree() {
    try {
      byte[] codeLengths = new byte[32];
      for (int i = 0; i < 32; i++) codeLengths[i] = 5;
      return new HuffmanTree(codeLengths);
    }
    catch (CorruptDataException ex) {
      // the fixed code lengths are always valid
    }
    return null;
  }

  /**
  * Builds a Huffman tree from the given array of code lengths.
  **/
  public HuffmanTree(byte[] codeLengths) throws CorruptDataException {
    build(codeLengths);
  }


  /* Builds the lookup table for the given code lengths. Codes of up to 9 bits are
   * looked up directly; longer codes go through a second-level table.
   */

  private void build(byte[] codeLengths) throws CorruptDataException {
    int[] blCount = new int[MAX_BITS+1];
    for (int bits = 0; bits < MAX_BITS+1; bits++) {
      blCount[bits] = 0;
    }

    int[] code = new int[MAX_BITS+1];
    for (int bits = 0; bits < MAX_BITS+1; bits++) {
      code[bits] = 0;
    }

    for (int i = 0; i < codeLengths.length; i++) {
      if (codeLengths[i] > 0) {
        blCount[codeLengths[i]]++;
      }
    }

    int maxCode = 0;
    int treeSize = 512;
    for (int bits = 1; bits <= MAX_BITS; bits++) {
      // Codes are kept left-aligned in 16 bits; code[bits] is the first code of that length. For
      // the fixed tree 24<<9 + 152<<8 + 112<<7 = 65536.
      code[bits] = maxCode;
      maxCode += blCount[bits] << (16-bits);
      // Each distinct 9-bit prefix of a 10-15 bit code needs a subtable of 1 << (bits - 9) entries
      // beyond the first 512.
      if (bits >= 10) {
        int start = code[bits] & 0x1ff80;
        int end = maxCode & 0x1ff80;
        treeSize += (end-start) >> (16-bits);
      }
    }

    // A complete code sums to 1 << 16, whose low 15 bits are zero; a larger sum is over-subscribed.
    if ((maxCode & 0x7fff) != 0 || maxCode > 1 << 16) {
      throw new CorruptDataException("Code lengths don't add up ");
    }

    // The first 512 entries are indexed directly by the next 9 input bits.
    this.table = new short[treeSize];

    int pointer = 512;
    // Going from the longest length down gives each 9-bit prefix a subtable sized for the longest
    // code that shares it.
    for (int bits = MAX_BITS; bits >= 10; bits--) {
      int end = maxCode & 0x1ff80;
      maxCode -= blCount[bits] << (16-bits);
      int start = maxCode & 0x1ff80;
      for (int i = start; i < end; i += 1 << 7) {
        // Codes are bit-reversed because input is consumed least significant bit first. A negative
        // entry holds the subtable offset, and its low 4 bits the length used to size it.
        this.table[HuffmanTree2.reverseBits(i)] = (short)((-pointer << 4) | bits);
        pointer += 1 << (bits-9);
      }
    }

    for (int i = 0; i < codeLengths.length; i++) {
      int bits = codeLengths[i];
      if (bits == 0) continue;
      int nextCode = code[bits];
      int j = HuffmanTree2.reverseBits(nextCode);
      // A short code is copied into every slot whose low bits match it, e.g. a 7-bit code fills 4
      // of 512.
      if ( bits <= 9 ) {
        do {
          // Symbol in the high bits, code length in the low 4; symbols below 2048 keep the entry
          // non-negative.
          this.table[j] = (short)(i << 4 | bits);
          j += 1 << bits;
        } while (j < 512);
      }
      else {
        // The subtable pointer was stored above under the code's low 9 bits.
        short s = this.table[j & 0x1ff];
        int value = 1 << (s & 15);
        int k = -(s >> 4);
        do {
          this.table[k | (j >> 9)] = (short)((i << 4) | bits);
          j += 1 << bits;
        } while (j < value);
      }
      // Advances to the next code of this length in left-aligned form.
      code[bits] = nextCode + (1 << 16-bits);
    }
  }

  /**
  * Reads and decodes the next symbol from the input buffer.
  **/
  public int decodeSymbol(InputBuffer input) {
    // A negative result means fewer than 9 bits are buffered.
    int bits = input.peekBits(9);
    if (bits >= 0) {
      short s = this.table[bits];
      // A non-negative entry is a complete code of at most 9 bits.
      if (s >= 0) {
        input.skipBits(s&15);
        return s >> 4;
      }
      int j = -(s >> 4);
      bits = input.peekBits(s&15);
      if (bits >= 0) {
        s = this.table[j | bits >> 9];
        input.skipBits(s&15);
        return s >> 4;
      }
      else {
        // Near the end of input, a code is accepted only if its length fits in the bits present.
        // When -1 is returned, no bits have been consumed.
        int availableBits = input.bitCount;
        bits = input.peekBits(availableBits);
        s = this.table[j | bits >> 9];
        if ((s & 15) <= availableBits) {
          input.skipBits(s & 15);
          return s >> 4;
        }
        else return -1;
      }
    }
    else {
      int availableBits = input.bitCount;
      bits = input.peekBits(availableBits);
      short s = this.table[bits];
      if (s >= 0 && (s&15) <= availableBits) {
        input.skipBits(s&15);
        return s >> 4;
      }
      else return -1;
    }
  }

}
