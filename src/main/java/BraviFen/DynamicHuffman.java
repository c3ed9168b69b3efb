package BraviFen;

public class DynamicHuffman {

  private static int[] CODE_LENGTH_ORDER = new int[19];
  /**
   * The order in which deflate sends the code-length code lengths.
   */
  public int[] codeLengthOrder() {
    int[] lengths = new int[19];
    lengths[0] = 16;
    lengths[1] = 17;
    lengths[2] = 18;
    lengths[3] = 0;
    lengths[4] = 8;
    lengths[5] = 7;
    lengths[6] = 9;
    lengths[7] = 6;
    lengths[8] = 10;
    lengths[9] = 5;
    lengths[10] = 11;
    lengths[11] = 4;
    lengths[12] = 12;
    lengths[13] = 3;
    lengths[14] = 13;
    lengths[15] = 2;
    lengths[16] = 14;
    lengths[17] = 1;
    lengths[18] = 15;
    return lengths;
  }

  private int hlit;
  private int hdist;

  private byte[] literalLengths;
  private byte[] distanceLengths;

  private byte[] lengthBuf;
  private byte[] codeLengthLengths;

  private HuffmanTree codeLengthTree;

  public int index;
  public int symbol;
  public byte pendingRepeat = 0;

  public int state;
  public int mode;
  public int codeLengthCount;

  public DynamicHuffman() {
    CODE_LENGTH_ORDER = codeLengthOrder();
    state = 0;
  }

  /**
   * Resumable: on running out of input it returns false with index, symbol and mode kept. Mode 6
   * decodes a new symbol; mode 7 retries the extra bits of the symbol already decoded. A repeat at
   * index 0 or past the end throws ArrayIndexOutOfBoundsException.
   */
  public boolean readCodeLengths(InputBuffer input, byte[] lengths, HuffmanTree codeTree) throws ArrayIndexOutOfBoundsException {
    //index to the array where to put the calculated lengths
    while (index < lengths.length) {
      if (mode == 6) {
        // decode the next code length symbol
        symbol = codeTree.decodeSymbol(input);
        if (symbol == -1) return false;
        mode = 7;
      }
      switch (symbol) {
      case 16: //repeat last value
        byte prev = lengths[index - 1];
        // tryBits yields -1 when bits are short, so a repeat of 2 means more input is needed.
        int repeat = 3 + input.tryBits(2);
        if (repeat == 2) return false;
        mode = 6; //read code lengths;
        for (int r = 0; r < repeat; r++) {
          lengths[index++] = prev;
        }
        break;
      case 17: //repeat zero
        repeat = 3 + input.tryBits(3);
        if (repeat == 2) return false;
        mode = 6;
        for (int r = 0; r < repeat; r++) {
          lengths[index++] = 0;
        }
        break;
      case 18: //repeat zero 11-138 times
        // 11 plus 7 bits gives 11 to 138 zeros.
        repeat = 11 + input.tryBits(7);
        if (repeat == 10) return false;
        mode = 6;
        for (int r = 0; r < repeat; r++) {
          lengths[index++] = 0;
        }
        break;
      default: //code value 0-15
        lengths[index++] = (byte)symbol;
        mode = 6;
        break;
      }
    }
    return true;
  }

  /**
  * Reads the code lengths of a dynamic Huffman block header from the LSB-first bit stream.
  **/
  public void readHeader(InputBuffer in) throws NeedInputException, CorruptDataException {
    try {
      //read in 5 bits as hlit
      switch (state) {
      case 0:
        // HLIT gives 257 to 288 literal/length codes.
        hlit = in.needBits(5) + 257; //There are HLIT + 257 literal/length codes.
        state = 1;
      case 1:
        // HDIST gives 1 to 32 distance codes.
        hdist = in.needBits(5) + 1; //There are HDIST + 1 distance codes.
        state = 2;
        // Literal and distance lengths share one array, so a repeat run can cross from one set
        // into the other.
        lengthBuf = new byte[hlit + hdist];
      case 2:
        // HCLEN gives 4 to 19 code-length codes.
        codeLengthCount = in.needBits(4) + 4; //There are HCLEN + 4 code length codes.
        // Entries not sent stay 0, meaning unused.
        codeLengthLengths = new byte[19];
        index = 0;
        state = 3;
      case 3:

        while (index < codeLengthCount) {
          int value = in.tryBits(3); //read in the code lengths
          if (value == -1) throw new NeedInputException(); //input needed
          // Lengths fill in the deflate order, e.g. a count of 4 sets only symbols 16, 17, 18 and
          // 0.
          codeLengthLengths[CODE_LENGTH_ORDER[index]] = (byte)value;
          index++;
        }

        codeLengthTree = new HuffmanTree(codeLengthLengths);
        index = 0;
        state = 4;
        mode = 6;
      case 4:
        if (!readCodeLengths(in, lengthBuf, codeLengthTree)) throw new NeedInputException();

        this.literalLengths = new byte[hlit];
        this.distanceLengths = new byte[hdist];
        System.arraycopy(lengthBuf, 0, this.literalLengths, 0, this.literalLengths.length);
        System.arraycopy(lengthBuf, this.literalLengths.length, this.distanceLengths, 0, this.distanceLengths.length);
      }
    }
    catch (Exception ex) {
      if (ex instanceof NeedInputException) {
        throw (NeedInputException)ex;
      }
      else {
        throw new CorruptDataException("Error in file header");
      }
    }
  }

  /**
  *  Returns a HuffmanTree built from the codes in this object.
  **/
  public HuffmanTree buildLiteralTree() throws CorruptDataException {
    return new HuffmanTree(this.literalLengths);
  }

  public HuffmanTree buildDistanceTree() throws CorruptDataException {
    return new HuffmanTree(this.distanceLengths);
  }

}
