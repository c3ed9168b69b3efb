/*
 * Sets up an 8-byte-block padded cipher with an 8-byte IV and hands the blocks to
 * DesCipher.encryptBlocks with the KeySchedule's 32 subkeys.
 */
package BraviFen;

public class ShortBlockDecryptor extends PaddedBlockCipher {
  private KeySchedule key;

  public ShortBlockDecryptor(KeySchedule key) {
    super(key);
    chaining = true;
    streaming = true;
    blockSize = 8;
    ivSize = 8;
    this.key = key;
  }

  public void processBlocks(byte[] input, int inOffset, int length, byte[] output, int outOffset)
      throws Exception {
    DesCipher.encryptBlocks(input, inOffset, length, output, outOffset, key);
  }
}
