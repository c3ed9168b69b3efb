package BraviFen;

public class KeySchedule extends CipherParameters {
  /**
   * Set of generated DES subkeys.
   */
  public int[] subkeys;

  public KeySchedule() {
    // 32 ints per schedule, the same size as each key array in CipherState.
    subkeys = new int[32];
  }
}
