/*
 * Run-length encodes a tree's code lengths into the DEFLATE code-length symbols used in dynamic
 * block headers. Symbols 0-15 send a length, 16 repeats the previous length 3-6 times, and 17 and
 * 18 send 3-10 and 11-138 zeros, with 2, 3 and 7 extra bits. After build, encodeLengths fills the
 * symbol list and countFrequencies feeds it into a code-length tree. Once that tree is built,
 * writeTree emits the list.
 */
package BraviFen;

/* Huffman tree that also run-length encodes its code lengths
 * for the header of a dynamic block.
 */
public class LengthTree extends HuffmanTree2 {

    public byte[] codeLengthSymbols;
    public int[] extraValues;
    public int[] extraBits;
    public int count = 0;

    public LengthTree(int elementCount, int maximumBitLength) {
        super(elementCount, maximumBitLength);

        this.count = 0;
    }

    /**
     * Counts entries equal to value from offset onward, stopping at a different entry, at the
     * array end or at maximum.
     */
    private int countRun(int value, int offset, int maximum) {
        int count = 0;

        while (offset < this.codeLengths.length) {
            if (count < maximum && this.codeLengths[offset++] == value) {
                count++;
            } else {
                break;
            }
        }

        return count;
    }

    /**
     * Run-length encodes the code lengths for transmission.
     */
    public void encodeLengths() {
        this.codeLengthSymbols = new byte[this.codeLengths.length];
        this.extraValues = new int[this.codeLengths.length];
        this.extraBits = new int[this.codeLengths.length];

        for (int i = 0; i < this.codeLengths.length;) {
            if (this.codeLengths[i] == 0) {
                // The run includes position i, so it holds at most 138 zeros; a run of 12 becomes
                // symbol 18 with extra value 1.
                int count = countRun(0, i + 1, 137) + 1;
                // Trailing zeros are not sent, because the header count stops at the last used
                // symbol; an all-zero tree still sends one 0.
                if (i + count == this.codeLengths.length) {
                    if (this.count == 0) {
                        codeLengthSymbols[this.count++] = 0;
                    }

                    return;
                } else if (count >= 11) {
                    extraBits[this.count] = 7;
                    extraValues[this.count] = count - 11;
                    this.codeLengthSymbols[this.count++] = 18;
                    i += count;
                } else if (count >= 3) {
                    extraBits[this.count] = 3;
                    extraValues[this.count] = count - 3;
                    this.codeLengthSymbols[this.count++] = 17;
                    i += count;
                } else {
                    // A single zero length.
                    this.codeLengthSymbols[this.count++] = 0;
                    i++;
                }
            } else {
                // The first length goes out literally, and 3-6 further copies become a 16, so five
                // 5s give 5 followed by 16 with extra value 1.
                int count = 1 + countRun(this.codeLengths[i], i + 1, 6);
                this.codeLengthSymbols[this.count++] = this.codeLengths[i];
                i++;

                if (count >= 4) {
                    extraValues[this.count] = count - 4;
                    extraBits[this.count] = 2;
                    this.codeLengthSymbols[this.count++] = 16;
                    i += (count - 1);
                }
            }
        }
    }

    public void writeTree(BitBuffer output, HuffmanTree2 codeLengthTree) {
        codeLengthTree.output = output;

        for (int i = 0; i < this.count; i++) {
            codeLengthTree.writeSymbol(this.codeLengthSymbols[i]);

            if (this.codeLengthSymbols[i] > 15) {
                output.writeBits(this.extraValues[i], this.extraBits[i]);
            }
        }
    }

    public void countFrequencies(HuffmanTree2 codeLengthTree) {
        for (int i = 0; i < this.count; i++) {
            codeLengthTree.frequencies[this.codeLengthSymbols[i]]++;
        }
    }
}
