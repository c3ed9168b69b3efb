/*
 * Builds length-limited canonical Huffman codes from per-symbol frequencies and writes symbols
 * with them. After callers fill frequencies, build merges nodes through MinHeap, takes lengths
 * from leaf depths, pulls lengths above maxCodeLength back to that limit, and assigns codes. Codes
 * are stored bit-reversed because BitBuffer writes the least significant bit first. writeSymbol
 * needs build to have run and output to be set.
 */
package BraviFen;

public class HuffmanTree2 {

    // Maximum code length in bits.
    public byte maxCodeLength = 15;
    /**
     * Filled by callers before build; a symbol with a zero count gets no leaf and keeps length 0.
     */
    public short[] frequencies;
    public short[] codes;
    public byte[] codeLengths;

    public BitBuffer output = null;

    private static byte[] BIT_REVERSE = null;

    /**
     * Reverses 16 bits by reversing each nibble through the table and swapping the nibbles' order,
     * so 0x0001 becomes 0x8000.
     */
    public static short reverseBits(int value) throws RuntimeException {
        return (short) ((BIT_REVERSE[value & 0xf] << 12)
                | (BIT_REVERSE[(value >> 4) & 0xf] << 8)
                | (BIT_REVERSE[(value >> 8) & 0xf] << 4)
                | (BIT_REVERSE[value >> 12]) & 0xf);
    }

    static {
        // Entry i is i with its four bits reversed: entry 5 is entry 1 plus 2, that is 8 + 2 = 10,
        // so 0101 becomes 1010.
        BIT_REVERSE = new byte[16];

        BIT_REVERSE[0] = 0;
        BIT_REVERSE[1] = 8;
        BIT_REVERSE[2] = 4;
        BIT_REVERSE[3] = 12;

        for (int i = 0; i < 4; i++) {
            BIT_REVERSE[4 + i] = (byte) ((BIT_REVERSE[i] + 2) & 0xf);
            BIT_REVERSE[8 + i] = (byte) ((BIT_REVERSE[i] + 1) & 0xf);
            BIT_REVERSE[12 + i] = (byte) ((BIT_REVERSE[i] + 3) & 0xf);
        }
    }

    public HuffmanTree2(int elementCount, int maximumBitLength) {
        this.maxCodeLength = (byte) maximumBitLength;

        this.frequencies = new short[elementCount];
        this.codes = new short[elementCount];
        this.codeLengths = new byte[elementCount];
        for (int i = 0; i < elementCount; i++) {
            this.frequencies[i] = 0;
            this.codes[i] = 0;
            this.codeLengths[i] = 0;
        }
    }

    /**
     * MinHeap refuses fewer than two used symbols, so that case falls back to ensureOneCode.
     */
    public void build() throws InternalException {
        try {
            HuffmanNode root = buildTree(this.frequencies);

            // Take code lengths from the node depths.
            root.setLengths(this.codeLengths, 0);

            // Limit the code lengths and assign the codes.
            short[] blCount = computeLengths(this.codeLengths);
            assignCodes(this.codeLengths, blCount);
        } catch (HeapException e) {
            ensureOneCode();
        }
    }

    public void writeSymbol(int value) {
        this.output.writeBits(this.codes[value], this.codeLengths[value]);
    }

    // Find last used symbol.
    public int lastUsedIndex() {
        // Returns one past the highest symbol with a nonzero length, or 1 if there is none;
        // lengths {0, 3, 0} give 2.
        int last = this.codeLengths.length - 1;

        while ((this.codeLengths[last] == 0) && (last > 0)) {
            last--;
        }

        return last + 1;
    }

    /**
     * Each merge takes two nodes and adds one, so the heap never grows beyond its starting size.
     */
    private HuffmanNode buildTree(short[] weights) throws HeapException, InternalException {
        // Put all used symbols into a min-heap.
        MinHeap heap = new MinHeap(weights, weights.length);

        // Merge the two lightest nodes until one remains.
        while (heap.size > 1) {
            HuffmanNode node1 = heap.extractMin();
            HuffmanNode node2 = heap.extractMin();

            HuffmanNode node = new HuffmanNode(node1, node2);
            heap.insert(node);
        }

        // The remaining node is the root.
        return heap.extractMin();
    }

    /**
     * While overflow stays positive, this moves a code from the longest populated length below
     * maxCodeLength one level deeper at a time, subtracting 1 << (maxCodeLength - length) for each
     * step. A negative remainder is split between the two longest lengths. The lengths are then
     * handed out again, longest first, to symbols drawn rarest first from a new heap.
     */
    private void limitLengths(byte[] bitLengths, short[] blCount, int overflow) throws InternalException {
        int maxLength = this.maxCodeLength;
        while (true) {
            maxLength--;

            // bit length used
            if (blCount[maxLength] == 0) {
                continue;
            }

            do {
                blCount[maxLength]--;
                blCount[maxLength + 1]++;
                overflow -= 1 << (this.maxCodeLength - maxLength);
                maxLength++;
            } while ((overflow > 0) && (maxLength < this.maxCodeLength));

            if (overflow <= 0) {
                break;
            }
        }

        if (overflow < 0) {
            blCount[this.maxCodeLength] += (overflow / 2);
            blCount[this.maxCodeLength - 1] -= (overflow / 2);
        }

        // Reassign the lengths in order of frequency.
        try {
            MinHeap heap = new MinHeap(this.frequencies, this.frequencies.length);
            for (int bits = this.maxCodeLength; bits >= 1; bits--) {
                for (int i = 0; i < blCount[bits]; i++) {
                    bitLengths[heap.extractMin().symbol] = (byte) bits;
                }
            }
        } catch (HeapException e) {
            throw new InternalException("Unexpected trivial heap.");
        }
    }

    /**
     * Walks overflowMap from the deepest level up to maxCodeLength + 1. At each level it halves
     * the carry, which must be even, and adds that level's entries plus the carry. With
     * maxCodeLength 7, two lengths of 9 add 2 at level 9 and then a carry of 1 at level 8, giving
     * 3.
     */
    private int kraftSum(byte[] overflowMap) throws InternalException {
        int overflow = 0;
        int count = 0;

        int i = this.maxCodeLength + 100 - 1;
        while (i >= this.maxCodeLength + 1) {
            if ((count % 2) != 0) {
                throw new InternalException("Uneven overflow.");
            }
            count /= 2;

            overflow += (overflowMap[i] + count);
            count += overflowMap[i];
            i--;
        }

        return overflow;
    }

    /**
     * Clamps lengths above maxCodeLength, noting in overflowMap how many had each original length,
     * and counts symbols per length; index 0 counts the unused symbols.
     */
    private short[] computeLengths(byte[] bitLengths) throws InternalException {
        // Counts of lengths above the maximum.
        byte[] overflowMap = new byte[this.maxCodeLength + 100];
        for (int i = 0; i < this.maxCodeLength + 100; i++) {
            overflowMap[i] = 0;
        }

        boolean overflowed = false;
        int overflow = 0;

        short[] blCount = new short[this.maxCodeLength + 1];
        for (int i = 0; i <= this.maxCodeLength; i++) {
            blCount[i] = 0;
        }
        for (int i = 0; i < bitLengths.length; i++) {
            // sanitise invalid bit lengths
            if (bitLengths[i] > this.maxCodeLength) {
                overflowMap[bitLengths[i]] += 1;
                bitLengths[i] = (byte) this.maxCodeLength;
                overflowed = true;
            }
            blCount[bitLengths[i]] += 1;
        }

        if (overflowed) {
            overflow = kraftSum(overflowMap);
            limitLengths(bitLengths, blCount, overflow);
        }

        return blCount;
    }

    /**
     * Each length's codes start, left-aligned in 16 bits, where the shorter lengths' codes ended,
     * and all of them must fill exactly 1 << 16. For lengths A:1, B:2, C:2 the starts are 0 and
     * 0x8000, so A gets 0, B gets reverse(0x8000) = 1 and C gets reverse(0xC000) = 3.
     */
    private void assignCodes(byte[] bitLengths, short[] blCount) throws InternalException {
        int code = 0;
        blCount[0] = 0;

        int[] next_code = new int[this.maxCodeLength + 1];
        for (int bits = 1; bits <= this.maxCodeLength; bits++) {
            next_code[bits] = code;
            code += blCount[bits] << (16 - bits);
        }

        if (code != (1 << 16)) {
            throw new InternalException("Codes do not add up");
        }

        // now assign the codes.
        for (int i = 0; i < bitLengths.length; i++) {
            int bits = bitLengths[i];

            if (bits != 0) {
                /* Now reverse the bits */
                this.codes[i] = (short) reverseBits(next_code[bits]);
                next_code[bits] += 1 << (16 - bits);
            }
        }
    }

    /**
     * A lone used symbol gets length 1 and its code is not assigned here; with no used symbol,
     * every length stays 0.
     */
    private void ensureOneCode() {
        int i;

        // Find the first used symbol.
        for (i = 0; i < this.frequencies.length; i++) {
            if (this.frequencies[i] != 0) {
                break;
            }
        }

        // At least one code exists.
        if (i != this.frequencies.length) {
            this.codeLengths[i] = 1;
            // all other codes are empty.
        }
    }
}
