/*
 * Runs 16-byte blocks with a 16-byte IV through AesEngine.decryptBlocks using its AesKeyState; the
 * inherited transform accepts 32 bytes but rejects 20.
 */
package BraviFen;

public class CtrEncryptStream extends BlockCipherBase {
  private AesKeyState key;

  public CtrEncryptStream(AesKeyState key) {
    super(key);
    chaining = true;
    streaming = true;
    blockSize = 16;
    ivSize = 16;
    this.key = key;
  }

  public void processBlocks(byte[] input, int inOffset, int length, byte[] output, int outOffset)
      throws Exception {
    AesEngine.decryptBlocks(input, inOffset, length, output, outOffset, key);
  }
}
