package BraviFen;

public class CipherFactory extends DesAlgorithm {
  public CipherFactory() {
    // keySize starts at 128.
    keySizeRanges = new CipherKeySpec[] { new CipherKeySpec(128, 192, 64) };
    keySize = 128;
  }

  /**
   * Creates an engine for the given key and IV.
   *
   */
  public CipherEngine createEncryptor(byte[] key, byte[] IV)
      throws Exception {
    CipherState state = new CipherState();
    // mode and paddingMode are copied when the engine is made; mode 1 selects CBC in CipherCore,
    // and later changes to the factory do not reach an existing engine.
    state.cipherMode = mode;
    state.paddingMode = paddingMode;
    // The IV is cloned, so the chaining updates written back to state.data never reach the
    // caller's array.
    state.data = IV.clone();
    CipherCore.expandKey(key, 0, state);
    return new BlockDecryptor(state);
  }

  /**
   * Creates an engine for the given key and IV.
   *
   */
  public CipherEngine createDecryptor(byte[] key, byte[] IV)
      throws Exception {
    CipherState state = new CipherState();
    state.cipherMode = mode;
    state.paddingMode = paddingMode;
    state.data = IV.clone();
    CipherCore.expandKey(key, 0, state);
    return new BlockEncryptor(state);
  }

  /**
   * Sets the key and adjusts each of its 8-byte parts.
   */
  public void setKey(byte[] key) throws Exception {
    super.setKey(key);
    DesAlgorithm.adjustParity(this.key, 0);
    DesAlgorithm.adjustParity(this.key, 8);
    // A 16-byte key has only two 8-byte parts to adjust; a 24-byte key has three.
    if (this.key.length == 24)
      DesAlgorithm.adjustParity(this.key, 16);
  }
}
