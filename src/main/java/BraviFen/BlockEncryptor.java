package BraviFen;

public class BlockEncryptor extends BlockCipherBase {
  private CipherState state;

  /**
   * The state is shared with processBlocks, whose calls rewrite state.data as the running IV.
   */
  public BlockEncryptor(CipherState state) {
    super(state);
    chaining = true;
    streaming = true;
    blockSize = 8;
    ivSize = 8;
    this.state = state;
  }

  public void processBlocks(byte[] a, int aPos, int aCount, byte[] b, int bPos)
      throws Exception {
    CipherCore.decryptBlocks(a, aPos, aCount, b, bPos, state);
  }
}
