package BraviFen;

public class CipherState extends CipherParameters {
  // subkeys from the first and the second 8 key bytes
  public int[] encryptKeys, decryptKeys;

  // subkeys from the third 8 key bytes, or the first ones for a shorter key
  public int[] key;

  /**
   * key stays null until CipherCore.expandKey assigns it.
   */
  public CipherState() {
    encryptKeys = new int[32];
    decryptKeys = new int[32];
  }
}
