package BraviFen;

abstract public class BlockCipherBase extends BlockCipher {
  public BlockCipherBase(CipherParameters key) {
    super(key);
  }

  /**
   * Returns a new array of length bytes; length must be a whole number of blocks, e.g. 24 passes with
   * blockSize 8 but 20 throws.
   */
  public byte[] transform(byte[] input, int inOffset, int length) throws Exception {
    if (inOffset + length > input.length)
      throw new Exception("Offset and length combination goes beyond bounds of array.");
    if ((length % blockSize) != 0)
      throw new Exception("Length must be a multiple of InputBlockSize.");
    final byte[] result = new byte[length];
    transformInto(input, inOffset, length, result, 0);
    return result;
  }
}
