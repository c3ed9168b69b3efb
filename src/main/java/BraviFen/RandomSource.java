package BraviFen;

import java.security.SecureRandom;

/**
 * The default random number generator, over SecureRandom.
 */
public class RandomSource extends RandomBase {
  private SecureRandom random = new SecureRandom();

  /**
   * Fills all of b; an empty array is left as it is.
   */
  public void nextBytes(byte[] b) {
    random.nextBytes(b);
  }

  /**
   * Adds to the seed; it does not replace the system's own.
   */
  public void setSeed(byte[] seed) {
    random.setSeed(seed);
  }
}
