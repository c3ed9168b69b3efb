package BraviFen;

/**
 * A symmetric algorithm with a cipher mode: 1 is CBC, the default, and 2 is ECB.
 */
public abstract class CipherSpec extends AesCipherBase {
  public int mode = 1;

  public void generateIV() throws Exception {
    // Sizes are in bits, so a 128-bit block gives a 16-byte IV.
    iv = new byte[blockSize / 8];
    RandomBase.getInstance().nextBytes(iv);
  }

  public void generateKey() throws Exception {
    // For example, a 192-bit key makes 24 bytes.
    key = new byte[keySize / 8];
    RandomBase.getInstance().nextBytes(key);
  }
}
