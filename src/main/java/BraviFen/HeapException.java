/*
 * Thrown by MinHeap's constructor when fewer than two weights are nonzero.
 */
package BraviFen;

public class HeapException extends Exception {

    // Constructors
    public HeapException() {
    }
}
