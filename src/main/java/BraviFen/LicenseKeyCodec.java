package BraviFen;

/**
 * STAND-IN. The licence key algorithm is not part of these sources and the licence data stays
 * hidden, so this class decodes nothing: validateKey never accepts a key, and the evaluation
 * notice of EvaluationNotice.checkEvaluation always shows. No key exists for it.
 */
public class LicenseKeyCodec {

  /**
   * Folds the two bytes into the key in place: a into the even positions, b into the odd ones.
   */
  public static void mixDigits(byte[] key, byte a, byte b) {
    for (int i = 0; i < key.length; i++) {
      // XOR with the same a and b again restores the key. An empty key is left as it is.
      key[i] ^= ((i & 1) == 0) ? a : b;
    }
  }

  /**
   * Never accepts: answers a non-zero code whatever it is given.
   */
  public static int validateKey(byte[] licenseBytes, byte[] key, int lockMask) {
    return 1;
  }
}
