/*
 * Sets up an 8-byte-block cipher with an 8-byte IV over a CipherState and runs the blocks through
 * CipherCore.decryptBlocks, which applies the three subkey sets in reverse order.
 */
package BraviFen;

public class BlockEncryptor extends BlockCipherBase {
  private CipherState state;

  public BlockEncryptor(CipherState state) {
    super(state);
    chaining = true;
    streaming = true;
    blockSize = 8;
    ivSize = 8;
    this.state = state;
  }

  public void processBlocks(byte[] input, int inOffset, int length, byte[] output, int outOffset)
      throws Exception {
    CipherCore.decryptBlocks(input, inOffset, length, output, outOffset, state);
  }
}
