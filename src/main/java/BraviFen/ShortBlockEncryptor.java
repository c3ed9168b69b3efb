/*
 * Sets up an 8-byte-block cipher with an 8-byte IV and hands the blocks to DesCipher.decryptBlocks
 * with the KeySchedule's 32 subkeys.
 */
package BraviFen;

public class ShortBlockEncryptor extends BlockCipherBase {
  private KeySchedule key;

  public ShortBlockEncryptor(KeySchedule key) {
    super(key);
    chaining = true;
    streaming = true;
    blockSize = 8;
    ivSize = 8;
    this.key = key;
  }

  public void processBlocks(byte[] input, int inOffset, int length, byte[] output, int outOffset)
      throws Exception {
    DesCipher.decryptBlocks(input, inOffset, length, output, outOffset, key);
  }
}
