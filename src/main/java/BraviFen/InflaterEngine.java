package BraviFen;

/**
 * Takes a byte array of compressed data and delivers the decompressed data
 * to successive calls of inflate().
 * Bit reading, Huffman decoding and output buffering are done by InputBuffer,
 * HuffmanTree and OutputWindow.
 */
public class InflaterEngine {
  private OutputWindow window;
  private InputBuffer bits;
  
  private DynamicHuffman dynamicBlock;
  private HuffmanTree literalTree;
  private HuffmanTree distanceTree;
  
  // State variables - constant enumerations.
  private static final int STATE_RDY_READ_HEADER = 0;
  private static final int STATE_READ_BLOCK_LEN = 1;
  private static final int STATE_RDY_COPY_UNCOMPRESSED = 3;
  private static final int STATE_RDY_READ_DYNAMIC_TABLES = 6;
  private static final int STATE_DONE = 7;
  private static final int STATE_DECODE_COMPRESSED_BLOCK = 8;
  private static final int STATE_REP_LITERAL_BLOCK = 10;
  private static final int STATE_REP_LITERAL_LEN_EXTRA_BLOCK = 11;
  private static final int STATE_REP_DIST_BLOCK = 12;
  private static final int STATE_REP_DIST_EXTRA_BLOCK = 13;
  
  public int state;
  public int decodeStage;
  
  private boolean lastBlock = false;
  /**
   * This field is reused for both the length and the distance extra-bit counts.
   */
  public int extraBits = 0; // number of extra bits still to read for a length or distance
  public int copyLength = 0; // length of repeated string
  public int copyDistance = 0; // distance back to the repeated string
  public int blockRemaining = 0; // remaining uncompressed length in block type 0
  private int totalInput;
  private int totalOutput;

  // The base tables.  These are used to calculate the extra bits and
  // the offset.
  private static int[] lengthBase = new int[29];
  private static int[] lengthExtra = new int[29];
  private static int[] distBase = new int[30];
  private static int[] distExtra = new int[30];
  
  /**
   * Fills the length and distance base and extra-bit tables.
   */
  private void initTables() {
  	int index = 0 ;
  	lengthBase[index++] = 3;
  	lengthBase[index++] = 4;
  	lengthBase[index++] = 5;
  	lengthBase[index++] = 6;
  	lengthBase[index++] = 7;
  	lengthBase[index++] = 8;
  	lengthBase[index++] = 9;
  	lengthBase[index++] = 10;
  	lengthBase[index++] = 11;
  	lengthBase[index++] = 13;
  	lengthBase[index++] = 15;
  	lengthBase[index++] = 17;
  	lengthBase[index++] = 19;
  	lengthBase[index++] = 23;
  	lengthBase[index++] = 27;
  	lengthBase[index++] = 31;
  	lengthBase[index++] = 35;
  	lengthBase[index++] = 43;
  	lengthBase[index++] = 51;
  	lengthBase[index++] = 59;
  	lengthBase[index++] = 67;
  	lengthBase[index++] = 83;
  	lengthBase[index++] = 99;
  	lengthBase[index++] = 115;
  	lengthBase[index++] = 131;
  	lengthBase[index++] = 163;
  	lengthBase[index++] = 195;
  	lengthBase[index++] = 227;
  	// Symbol 285 gives the maximum length of 258 with no extra bits.
  	lengthBase[index++] = 258;
  	index = 0 ; 
  	lengthExtra[index++] = 0;
  	lengthExtra[index++] = 0;
  	lengthExtra[index++] = 0;
  	lengthExtra[index++] = 0;
  	lengthExtra[index++] = 0;
  	lengthExtra[index++] = 0;
  	lengthExtra[index++] = 0;
  	lengthExtra[index++] = 0;
  	lengthExtra[index++] = 1;
  	lengthExtra[index++] = 1;
  	lengthExtra[index++] = 1;
  	lengthExtra[index++] = 1;
  	lengthExtra[index++] = 2;
  	lengthExtra[index++] = 2;
  	lengthExtra[index++] = 2;
  	lengthExtra[index++] = 2;
  	lengthExtra[index++] = 3;
  	lengthExtra[index++] = 3;
  	lengthExtra[index++] = 3;
  	lengthExtra[index++] = 3;
  	lengthExtra[index++] = 4;
  	lengthExtra[index++] = 4;
  	lengthExtra[index++] = 4;
  	lengthExtra[index++] = 4;
  	lengthExtra[index++] = 5;
  	lengthExtra[index++] = 5;
  	lengthExtra[index++] = 5;
  	lengthExtra[index++] = 5;
  	lengthExtra[index++] = 0;
  	index = 0 ;
  	distBase[index++] = 1;
  	distBase[index++] = 2;
  	distBase[index++] = 3;
  	distBase[index++] = 4;
  	distBase[index++] = 5;
  	distBase[index++] = 7;
  	distBase[index++] = 9;
  	distBase[index++] = 13;
  	distBase[index++] = 17;
  	distBase[index++] = 25;
  	distBase[index++] = 33;
  	distBase[index++] = 49;
  	distBase[index++] = 65;
  	distBase[index++] = 97;
  	distBase[index++] = 129;
  	distBase[index++] = 193;
  	distBase[index++] = 257;
  	distBase[index++] = 385;
  	distBase[index++] = 513;
  	distBase[index++] = 769;
  	distBase[index++] = 1025;
  	distBase[index++] = 1537;
  	distBase[index++] = 2049;
  	distBase[index++] = 3073;
  	distBase[index++] = 4097;
  	distBase[index++] = 6145;
  	distBase[index++] = 8193;
  	distBase[index++] = 12289;
  	distBase[index++] = 16385;
  	distBase[index++] = 24577;
  	index = 0 ;
  	distExtra[index++] = 0;
  	distExtra[index++] = 0;
  	distExtra[index++] = 0;
  	distExtra[index++] = 0;
  	distExtra[index++] = 1;
  	distExtra[index++] = 1;
  	distExtra[index++] = 2;
  	distExtra[index++] = 2;
  	distExtra[index++] = 3;
  	distExtra[index++] = 3;
  	distExtra[index++] = 4;
  	distExtra[index++] = 4;
  	distExtra[index++] = 5;
  	distExtra[index++] = 5;
  	distExtra[index++] = 6;
  	distExtra[index++] = 6;
  	distExtra[index++] = 7;
  	distExtra[index++] = 7;
  	distExtra[index++] = 8;
  	distExtra[index++] = 8;
  	distExtra[index++] = 9;
  	distExtra[index++] = 9;
  	distExtra[index++] = 10;
  	distExtra[index++] = 10;
  	distExtra[index++] = 11;
  	distExtra[index++] = 11;
  	distExtra[index++] = 12;
  	distExtra[index++] = 12;
  	distExtra[index++] = 13;
  	distExtra[index++] = 13;
  }
  		


  /**
   * Creates a new inflater engine.
   */
  public InflaterEngine() {
  	initTables();
    totalInput = 0 ;
    totalOutput = 0 ;
    bits = new InputBuffer();
    window = new OutputWindow();
    state = STATE_RDY_READ_HEADER ; /* Initial State. */
  }

  /**
   * Returns true, if the inflater has finished.  This means, that no
   * input is needed and no output can be produced.
   */
  public boolean isFinished() {
    // The inflater is finished only when decoding is done and the window has been fully drained.
    return state == STATE_DONE && window.available == 0;
  }

  /**
   * Returns true, if the inflater needs an input buffer in order to do
   * further inflating.
   */
  public boolean needsInput() {
    return bits.needsInput();
  }
  
  // Base decompression methods
  
  private boolean decodeCompressed() {
	  int freeSpace = window.getFreeSpace();
	  
    // At least 258 free bytes, the longest possible copy, are kept in the window, so a repeat can
    // never overflow it.
    while (freeSpace >= 258) {
      int symbol;
      switch(decodeStage) {
        case STATE_REP_LITERAL_BLOCK :
          // Symbols 0-255 are literals; the mask test stops at 256 and above, and at -1 when bits
          // run out.
          while (((symbol = literalTree.decodeSymbol(bits)) & ~255) == 0) {
          	window.write(symbol);
          	if (--freeSpace < 258) {
          		return true;
          	}
          }
          if (symbol == -1) {
            return false;
          }
          if (symbol == 256) {
            state = STATE_RDY_READ_HEADER ;
            return true;
          }
          
          // symbol is now a length code above 256
          copyLength = lengthBase[symbol - 257];
          extraBits = lengthExtra[symbol - 257];
          // The cases fall through on purpose. decodeStage records progress, so decoding can
          // resume at the same point when input runs out in the middle of a symbol.
          decodeStage = STATE_REP_LITERAL_LEN_EXTRA_BLOCK ;
        case STATE_REP_LITERAL_LEN_EXTRA_BLOCK :
          if (extraBits > 0) {
            // Bits are peeked first and dropped only after success, so running short of input
            // loses nothing.
            symbol = bits.peekBits(extraBits);
            if (symbol < 0) {
              return false;
            }
            copyLength += symbol;
            bits.dropBits(extraBits);
          }
          decodeStage = STATE_REP_DIST_BLOCK ;
        case STATE_REP_DIST_BLOCK :
          symbol = distanceTree.decodeSymbol(bits);
          if (symbol == -1) {
            return false;
          }
          copyDistance = distBase[symbol];
          extraBits = distExtra[symbol];
          decodeStage = STATE_REP_DIST_EXTRA_BLOCK ;
        case STATE_REP_DIST_EXTRA_BLOCK :
          if (extraBits > 0) {
            symbol = bits.peekBits(extraBits);
            if (symbol < 0) {
              return false;
            }
            copyDistance += symbol;
            bits.dropBits(extraBits);
          }
          
          window.repeat(this.copyLength, this.copyDistance);
          freeSpace -= this.copyLength;
          decodeStage = STATE_REP_LITERAL_BLOCK ;
          break ;
        default:
          continue;
      }
    }
    return true;
  }
  
  /**
   * Returns false, if we need more input or output space.
   */
  private boolean decodeState() throws CorruptDataException, InternalException {
  	try {
    switch (state) {
      case STATE_RDY_READ_HEADER :   //0
        // The last block has already been decoded, so decoding is done.
        if (lastBlock) {
          state = STATE_DONE;
          return false;
        }
        
        int type = bits.getBits(3); 
        // Bit 0 is the final-block flag; the next two bits give the block type.
        lastBlock = (type & 1) == 1;
        type >>= 1;
        
        switch (type) {
        case 0: // Stored Block.
          bits.skipToByteBoundary();
          state = STATE_READ_BLOCK_LEN;
          break;
        case 1: // Static Huffman Block.
          literalTree = HuffmanTree.fixedLiteralTree();
        	distanceTree = HuffmanTree.fixedDistanceTree();
        	decodeStage = STATE_REP_LITERAL_BLOCK ;
        	state = STATE_DECODE_COMPRESSED_BLOCK ;
          break;
        case 2: // Dynamic Huffman Block.
        	state = STATE_RDY_READ_DYNAMIC_TABLES ;
          dynamicBlock = new DynamicHuffman();
          break;
        default:
          throw new CorruptDataException( "Unknown block type.");
        }
        return true ;
        
      case STATE_READ_BLOCK_LEN :
      	blockRemaining = bits.getBits(16);
      	// State 2 has no named constant; it is the step that reads the complement of the length.
      	state = 2 ;
      case 2 :   // STATE_READ_BLOCK_LEN_VERY
        int complement = bits.getBits(16);
        // A stored block's LEN must equal the ones' complement of NLEN. For example, LEN 0x0005
        // needs NLEN 0xFFFA.
        if (complement != (blockRemaining ^ 0xFFFF)) {
          throw new CorruptDataException();
        }
        state = STATE_RDY_COPY_UNCOMPRESSED ;
      	
      case STATE_RDY_COPY_UNCOMPRESSED :  //3
      	int copied = window.copyStored(bits, blockRemaining);
      	blockRemaining -= copied;
      	if (blockRemaining == 0) {
      		state = STATE_RDY_READ_HEADER;
      		return true;
      	}
      	// When the window is full but input remains, this returns true so that output can drain.
      	return !(bits.needsInput());
      

      case STATE_RDY_READ_DYNAMIC_TABLES:  //6
      	dynamicBlock.readHeader(bits);
        	literalTree = dynamicBlock.buildLiteralTree();
        	distanceTree = dynamicBlock.buildDistanceTree() ;
      	// This falls through so decoding of the dynamic block starts right away.
      	state = STATE_DECODE_COMPRESSED_BLOCK ;
      	decodeStage = STATE_REP_LITERAL_BLOCK ;
      	
      case STATE_DECODE_COMPRESSED_BLOCK :  //8
      	return decodeCompressed();
      	
      case STATE_DONE:  //7
        return false;
        
      default:
        throw new InternalException("End of case statement!");
      }
  	} catch (NeedInputException nie) {
  		return false;
  	} catch (Exception e) {
  		// Any other failure, including InternalException, is reported as corrupt data.
  		throw new CorruptDataException("Error decoding compressed data.");
  	}
  }

  /**
   * Sets the compressed input data.
   * @param buffer the input data.
   */
  public void setInput(byte[] buffer) throws InternalException {
  	setInputRange(buffer, 0, buffer.length);
  }
  
  public void setInputRange(byte[] buffer, int off, int len) throws InternalException {
  	bits.setInput(buffer, off, len);
  	totalInput += len ;
  }

  /**
   * Decompresses the data previously supplied by setInput().
   * @param buffer fill the array with uncompressed bytes.
   * @return the number of bytes written to the buffer.
   */
  public int inflate(byte[] buffer, int off, int len) throws CorruptDataException, InternalException {
  	if(len <= 0) {
  		throw new InternalException("Can't inflate <= 0 bytes of input!") ;
  	}
    
  	int remaining = len;
  	int outputOffset = off;
  	int totalCopied = 0;
  	
    do {
    	int bytesCopied = window.copyOutput(buffer, outputOffset, remaining);
    	outputOffset += bytesCopied;
    	totalCopied += bytesCopied;
    	totalOutput += bytesCopied;
    	remaining -= bytesCopied;
    	
      if (remaining == 0) {
      	return totalCopied;
      }
    } while (decodeState() || window.available > 0);
    return totalCopied;
  }

  /**
   * Returns the number of bytes remaining in the input buffer.
   */
  public int getAvailableInput() {
    return bits.getAvailableBytes();
  }

  /**
   * Returns all unused input data left in the input buffer, starting at the
   * next byte boundary.
   */
  public byte[] getUnusedInput() {
    byte[] data = new byte[getAvailableInput()];
    // The size is taken before aligning, so partial-byte bits are dropped and the count is still
    // whole bytes.
    bits.skipToByteBoundary(); // To the byte boundary.
    bits.copyBytes(data, 0, data.length);
    return data;
  }
  
  /**
   * Returns up to size bytes of unused input data, starting at the next
   * byte boundary.
   */
  public byte[] takeUnusedInput(int size) {
    if (size > getAvailableInput()) {
      size = getAvailableInput();
    }
    byte[] data = new byte[size];
    bits.skipToByteBoundary(); // To the byte boundary.
    bits.copyBytes(data, 0, data.length);
    return data;
  }
}
