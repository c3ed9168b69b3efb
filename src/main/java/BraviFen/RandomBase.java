package BraviFen;

/**
 * The base class for classes implementing random number generators.
 */
public abstract class RandomBase {

  /**
   * Create an instance of the default random number generator.
   */
  public static RandomBase getInstance()
      throws RandomGeneratorException {
    // The default is simply whatever the name "RNG" maps to in the lookup below.
    return getInstance("RNG");

  }

  /**
   * Create an instance of a random number generator.
   */
  public static RandomBase getInstance(String algorithm)
      throws RandomGeneratorException {
    // Only the exact, case-sensitive name "RNG" is recognised; a null algorithm throws
    // NullPointerException here instead of the checked exception.
    if (algorithm.equals("RNG"))
      return new RandomSource();
    throw new RandomGeneratorException(
        "Random number generator " + algorithm + " is not supported.");
  }

  /**
   * Initialize of an array of bytes according to a random source.
   */
  public abstract void nextBytes(byte[] b);

  /**
   * Initialize the seed.
   */
  public abstract void setSeed(byte[] seed);
}
