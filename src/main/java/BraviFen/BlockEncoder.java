package BraviFen;

/**
 * Collects literals and length/distance pairs for one block, then writes them as a dynamic Huffman
 * block.
 */
public class BlockEncoder {

    /**
     * Once this many symbols are tallied, the tally methods report a full block.
     */
    public static final int MAX_SYMBOLS = 1 << 14;
    public byte[] bitLengthOrder = new byte[19];
    public LengthTree literalTree;
    public LengthTree distanceTree;
    public HuffmanTree2 codeLengthTree;

    public byte[] symbols;
    public short[] distances;
    public int symbolCount;

    /**
     * Creates a new block encoder.
     */
    public BlockEncoder() {
        // Order in which the code-length code lengths are sent in the header, as the deflate
        // format fixes it; zero entries at the end of this order can be left out.
        this.bitLengthOrder[0] = 16;
        this.bitLengthOrder[1] = 17;
        this.bitLengthOrder[2] = 18;
        this.bitLengthOrder[3] = 0;
        this.bitLengthOrder[4] = 8;
        this.bitLengthOrder[5] = 7;
        this.bitLengthOrder[6] = 9;
        this.bitLengthOrder[7] = 6;
        this.bitLengthOrder[8] = 10;
        this.bitLengthOrder[9] = 5;
        this.bitLengthOrder[10] = 11;
        this.bitLengthOrder[11] = 4;
        this.bitLengthOrder[12] = 12;
        this.bitLengthOrder[13] = 3;
        this.bitLengthOrder[14] = 13;
        this.bitLengthOrder[15] = 2;
        this.bitLengthOrder[16] = 14;
        this.bitLengthOrder[17] = 1;
        this.bitLengthOrder[18] = 15;

        // 286 literal/length symbols and 30 distance symbols; the code-length alphabet has 19
        // symbols with codes of at most 7 bits.
        this.literalTree = new LengthTree(286, HuffmanTree.MAX_BITS);
        this.distanceTree = new LengthTree(30, HuffmanTree.MAX_BITS);

        this.codeLengthTree = new HuffmanTree2(19, 7);

        this.symbols = new byte[MAX_SYMBOLS];
        this.distances = new short[MAX_SYMBOLS];
        this.symbolCount = 0;
    }

    /**
     * Resets the encoder state.
     */
    public void reset() {
        this.literalTree = new LengthTree(286, HuffmanTree.MAX_BITS);
        this.distanceTree = new LengthTree(30, HuffmanTree.MAX_BITS);

        this.codeLengthTree = new HuffmanTree2(19, 7);

        for (int i = 0; i < MAX_SYMBOLS; i++) {
            this.symbols[i] = 0;
            this.distances[i] = 0;
        }
        this.symbolCount = 0;
    }

    /**
     * Takes the match length minus 3, i.e. 0 to 255. Example: 10 (match 13) gives 257 + 4 + 5 =
     * 266; 255 (match 258) maps to 285.
     */
    private int lengthCode(int length) {
        if (length == 255) {
            return 285;
        }

        int code = 257;
        while (length >= 8) {
            code += 4;
            length >>= 1;
        }

        return code + length;
    }

    /**
     * Distance is 1-based. Example: distance 100 becomes 99, then 8 + 2 + 3 = code 13.
     */
    private int distanceCode(int distance) {
        distance--;

        int code = 0;
        if (distance > 0x01ff) {
            code += 16;
            distance >>= 8;
        }
        if (distance > 0x001f) {
            code += 8;
            distance >>= 4;
        }
        if (distance > 0x0007) {
            code += 4;
            distance >>= 2;
        }
        if (distance > 0x0003) {
            code += 2;
            distance >>= 1;
        }

        return code + distance;
    }

    /**
     * Tally a symbol.
     *
     * @param symbol The symbol.
     *
     * @return true if the symbol buffer is full.
     */
    public boolean tallyLiteral(int symbol) {
        // A distance of 0 marks the entry as a literal.
        this.symbols[this.symbolCount] = (byte) symbol;
        this.distances[this.symbolCount] = 0;

        this.symbolCount++;
        this.literalTree.frequencies[symbol]++;

        return (this.symbolCount == MAX_SYMBOLS);
    }

    /**
     * Tally a pair of symbol and distance.
     *
     * @param length The length value.
     * @param distance The distance value.
     *
     * @return true if the symbol buffer is full.
     */
    public boolean tallyDistance(int length, int distance) {
        // Length must be 3 to 258 to fit the byte as length - 3. The distance is kept in a short
        // and read back with & 0xffff, so 32768 survives.
        this.symbols[this.symbolCount] = (byte) (length - 3);
        this.distances[this.symbolCount] = (short) distance;

        this.symbolCount++;
        this.literalTree.frequencies[lengthCode(length - 3)]++;
        this.distanceTree.frequencies[distanceCode(distance)]++;

        return (this.symbolCount == MAX_SYMBOLS);
    }

    /**
     * Write buffered data to output bit buffer.
     *
     * @param output The output bit buffer.
     * @param isLastBlock Indicates whether this is the last block.
     *
     * @exception InternalException Huffman tree build error.
     */
    public void writeBlock(BitBuffer output, boolean isLastBlock) throws InternalException {
        // Counts the end-of-block symbol so it always gets a code.
        this.literalTree.frequencies[256]++;

        // Build leaf nodes and generate Huffman codes.
        this.literalTree.build();
        this.distanceTree.build();

        // Run-length encode the code lengths of both trees.
        this.literalTree.encodeLengths();
        this.distanceTree.encodeLengths();

        // Build the code length tree.
        this.literalTree.countFrequencies(this.codeLengthTree);
        this.distanceTree.countFrequencies(this.codeLengthTree);
        this.codeLengthTree.build();

        // At least 4 code-length codes are sent. Example: if the last nonzero entry in
        // transmission order is at index 14, 15 are sent.
        int length = 4;
        for (int i = 18; i >= length; i--) {
            if (this.codeLengthTree.codeLengths[this.bitLengthOrder[i]] != 0) {
                length = i + 1;
                break;
            }
        }

        // Write the block header.
        output.writeBits(isLastBlock ? 1 : 0, 1);
        // Block type 2, dynamic Huffman.
        output.writeBits(2, 2);
        // lastUsedIndex returns a count, so the header fields are count - 257 and count - 1.
        output.writeBits(this.literalTree.lastUsedIndex() - 257, 5);
        output.writeBits(this.distanceTree.lastUsedIndex() - 1, 5);
        output.writeBits(length - 4, 4);

        // Write the code length tree.
        for (int i = 0; i < length; i++) {
            output.writeBits(this.codeLengthTree.codeLengths[this.bitLengthOrder[i]], 3);
        }

        // Write the literal and distance trees.
        this.literalTree.writeTree(output, this.codeLengthTree);
        this.distanceTree.writeTree(output, this.codeLengthTree);

        // Write all symbols.
        this.literalTree.output = output;
        this.distanceTree.output = output;
        for (int i = 0; i < this.symbolCount; i++) {
            // write normal symbols.
            if (this.distances[i] == 0) {
                this.literalTree.writeSymbol(this.symbols[i] & 255);
            } else {
                int symbol = this.symbols[i] & 255;
                int distance = this.distances[i] & 0xffff;
                int lengthCode = lengthCode(symbol);
                int distCode = distanceCode(distance);

                // write length code, extra bits and distance code.
                this.literalTree.writeSymbol(lengthCode);
                // Codes 261 to 284 carry (code - 261) / 4 extra bits. Example: 266 carries 1 bit,
                // the low bit of length - 3.
                if (lengthCode >= 261 && lengthCode <= 284) {
                    int extra = (lengthCode - 261) / 4;
                    output.writeBits(symbol & ((1 << extra) - 1), extra);
                }

                this.distanceTree.writeSymbol(distCode);
                // Codes 4 to 29 carry (code - 2) / 2 extra bits. Example: code 13 carries 5 bits,
                // (100 - 1) & 31 = 3.
                if (distCode >= 4) {
                    int extra = (distCode - 2) / 2;
                    output.writeBits((distance - 1) & ((1 << extra) - 1), extra);
                }
            }
        }
        // Write the end of block symbol.
        this.literalTree.writeSymbol(256);
    }
}
