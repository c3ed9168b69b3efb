/*
 * Checked exception readHeader throws when its input runs short of bits.
 */
package BraviFen;

public class NeedInputException extends Exception {
  public NeedInputException(String message) {
    super(message);
  }
  public NeedInputException() {
  }
}
