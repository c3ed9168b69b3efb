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

    public void setLengths(byte[] arrayValues, int arrayPosition) {
        if (this.left == null) {
            arrayValues[this.symbol] = (byte) arrayPosition;
        } else {
            this.left.setLengths(arrayValues, arrayPosition + 1);
            this.right.setLengths(arrayValues, arrayPosition + 1);
        }
    }
}
