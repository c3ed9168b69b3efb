package BraviFen;

/**
 * The key and salt lengths in bytes of a zip AES strength: 1 for 128, 2 for 192 and 3 for
 * 256-bit keys.
 */
public class AesStrength {
  public int keyLength;
  public int saltLength;

  public AesStrength(int strength) {
    // Strengths 1, 2 and 3 give 16, 24 and 32-byte keys, and half that for the salt.
    keyLength = 8 + 8 * strength;
    saltLength = keyLength / 2;
  }
}
