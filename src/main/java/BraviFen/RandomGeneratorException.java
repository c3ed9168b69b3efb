package BraviFen;

/**
 * Exception class for random number generators.
 */
public class RandomGeneratorException extends Exception {
  /**
   * Leaves the message null, so getMessage returns null.
   */
  public RandomGeneratorException() {
    super();
  }
  public RandomGeneratorException(String msg) {
    super(msg);
  }
}
