/*
 * Binary tree node: a leaf holds one symbol and its frequency, and an internal node joins two
 * subtrees and carries their summed weight. setLengths walks down from the root and records each
 * leaf's depth as that symbol's code length.
 */
package BraviFen;

/* This class represents a single Huffman tree node. */
public class HuffmanNode {

    public int weight;
    public int symbol;

    public HuffmanNode left;
    public HuffmanNode right;

    public HuffmanNode(int weight, int symbol) {
        this.weight = weight;
        this.symbol = symbol;
        this.left = null;
        this.right = null;
    }

    public HuffmanNode(HuffmanNode left, HuffmanNode right) {
        this.left = left;
        this.right = right;
        this.weight = left.weight + right.weight;
        this.symbol = -1;
    }

    public void setLengths(byte[] lengths, int depth) {
        if (this.left == null) {
            lengths[this.symbol] = (byte) depth;
        } else {
            this.left.setLengths(lengths, depth + 1);
            this.right.setLengths(lengths, depth + 1);
        }
    }
}
