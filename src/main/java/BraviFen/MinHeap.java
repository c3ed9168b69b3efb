/*
 * Array-based binary min-heap of HuffmanNode keyed on weight, in which node i has children 2i+1
 * and 2i+2. The constructor makes one leaf per nonzero weight, using its index as the symbol, and
 * heapifies bottom-up. extractMin and insert then serve the tree merges, and capacity stays fixed
 * at heapSize.
 */
package BraviFen;

public class MinHeap {

    public HuffmanNode[] nodes;
    public int size = 0;
    /**
     * Weight given to an absent child, so the comparison in siftDown only picks a present child
     * that is lighter than it.
     */
    public static int MAX_WEIGHT = 50000000;

    public MinHeap(short[] weights, int heapSize) throws HeapException {
        nodes = new HuffmanNode[heapSize];
        size = 0;

        for (int i = 0; i < weights.length; i++) {
            if (weights[i] != 0) {
                this.nodes[size++] = new HuffmanNode(weights[i], i);
            }
        }
        // Fewer than two leaves cannot be merged, so callers handle this case separately.
        if (this.size < 2) {
            throw new HeapException();
        }

        for (int heapIndex = (this.size / 2) - 1; heapIndex >= 0; heapIndex--) {
            siftDown(heapIndex);
        }
    }

    private void siftDown(int heapIndex) {
        int leftValue, rightValue;

        // Calculate values of subtrees.
        if (2 * heapIndex + 1 < this.size) {
            leftValue = this.nodes[2 * heapIndex + 1].weight;
        } else {
            leftValue = MAX_WEIGHT;
        }

        if (2 * heapIndex + 2 < this.size) {
            rightValue = this.nodes[2 * heapIndex + 2].weight;
        } else {
            rightValue = MAX_WEIGHT;
        }

        int lesserIndex = heapIndex;
        // Comparisons are strict, so a node is not swapped with a child of equal weight.
        if (leftValue < this.nodes[heapIndex].weight) {
            lesserIndex = 2 * heapIndex + 1;
        }

        if (rightValue < this.nodes[lesserIndex].weight) {
            lesserIndex = 2 * heapIndex + 2;
        }

        if (lesserIndex != heapIndex) {
            HuffmanNode t = this.nodes[heapIndex];
            this.nodes[heapIndex] = this.nodes[lesserIndex];
            this.nodes[lesserIndex] = t;

            siftDown(lesserIndex);
        }
    }

    public HuffmanNode extractMin() throws InternalException {
        if (this.size < 1) {
            throw new InternalException("extract attempted of empty heap");
        }

        HuffmanNode least = this.nodes[0];
        // The last node fills the root and then sinks to its place.
        this.nodes[0] = this.nodes[this.size - 1];
        this.size--;

        siftDown(0);

        return least;
    }

    public void insert(HuffmanNode node) throws InternalException {
        if (this.size == this.nodes.length) {
            throw new InternalException("heap too large");
        }

        this.size++;
        int i = this.size - 1;
        // Moves parents down until one is no heavier than node, then places node there.
        while ((i > 0) && (this.nodes[(i - 1) / 2].weight > node.weight)) {
            this.nodes[i] = this.nodes[(i - 1) / 2];
            i = (i - 1) / 2;
        }

        this.nodes[i] = node;
    }
}
