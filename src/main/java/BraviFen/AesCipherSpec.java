package BraviFen;

/**
 * AES with 128, 192 or 256-bit keys and 128-bit blocks.
 */
public class AesCipherSpec extends CipherSpec {

  public AesCipherSpec() {
    // Keys run from 128 to 256 bits in steps of 64, so 128, 192 or 256.
    keySizeRanges = new CipherKeySpec[] { new CipherKeySpec(128, 256, 64) };
    keySize = 128;
    // The block size range holds the single value 128.
    blockSizeRanges = new CipherKeySpec[] { new CipherKeySpec(128, 128, 64) };
    blockSize = 128;
  }

  /**
   * The mode, padding and a copy of the IV are taken when the engine is made.
   */
  private AesKeyState createKeyState(byte[] key, byte[] IV) throws Exception {
    AesKeyState state = new AesKeyState();
    state.mode = mode;
    state.paddingMode = paddingMode;
    // A null IV throws here, before the key is set.
    state.iv = IV.clone();
    AesEngine.setKey(key, state);
    return state;
  }

  public CipherEngine createEncryptor(byte[] key, byte[] IV) throws Exception {
    return new AesCbcEncryptor(createKeyState(key, IV));
  }

  public CipherEngine createDecryptor(byte[] key, byte[] IV) throws Exception {
    return new CtrEncryptStream(createKeyState(key, IV));
  }
}
