/*
 * IOException raised when building heaps, Huffman trees or their codes fails.
 */
package BraviFen;

import java.io.IOException;

public class InternalException extends IOException {

    public InternalException(String message) {
        super(message);
    }

    public InternalException() {
        super();
    }
}
