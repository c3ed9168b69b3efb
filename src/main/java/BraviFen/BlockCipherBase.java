package BraviFen;

abstract public class BlockCipherBase extends BlockCipher {
  public BlockCipherBase(CipherParameters key) {
    super(key);
  }

  /**
   * Returns a new array of aLen bytes; aLen must be a whole number of blocks, e.g. 24 passes with
   * blockSize 8 but 20 throws.
   */
  public byte[] transform(byte[] a, int aOff, int aLen) throws Exception {
    if (aOff + aLen > a.length)
      throw new Exception("Offset and length combination goes beyond bounds of array.");
    if ((aLen % blockSize) != 0)
      throw new Exception("Length must be a multiple of InputBlockSize.");
    final byte[] b = new byte[aLen];
    transformInto(a, aOff, aLen, b, 0);
    return b;
  }
}
