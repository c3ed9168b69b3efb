package BraviFen;

public class ShortBlockEncryptor extends BlockCipherBase {
  private KeySchedule key;

  /**
   * Fixes 8-byte blocks and an 8-byte IV; the schedule is kept for processBlocks.
   */
  public ShortBlockEncryptor(KeySchedule key) {
    super(key);
    chaining = true;
    streaming = true;
    blockSize = 8;
    ivSize = 8;
    this.key = key;
  }

  public void processBlocks(byte[] a, int aPos, int aCount, byte[] b, int bPos)
      throws Exception {
    DesCipher.decryptBlocks(a, aPos, aCount, b, bPos, key);
  }
}
