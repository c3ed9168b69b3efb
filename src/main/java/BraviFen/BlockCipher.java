package BraviFen;

/**
 * BlockCiphers are for cipher objects with a fixed block size.
 */
public abstract class BlockCipher implements CipherEngine {

  public boolean chaining = false;
  public boolean streaming = false;
  public int blockSize = 0;
  public int ivSize = 0;
  public CipherParameters params = null;

  /**
   * BlockCipher is created with its cipher parameters.
   */
  public BlockCipher(CipherParameters params) {
    this.params = params;
  }

  public boolean isEncrypting() {
    return this.chaining;
  }

  public boolean isDecrypting() {
    return this.streaming;
  }

  public int getBlockSize() {
    return this.blockSize;
  }

  public int getKeyLength() {
    return this.ivSize;
  }

  /**
   * Transforms a range into a new array; derived types may add padding.
   */
  public abstract byte[] transform(byte[] input, int inOffset, int length)
    throws Exception;

  /**
   * Transform whole blocks into another array and return the number of bytes written.
   */
  public int transformInto(byte[] input, int inOffset, int length,
                            byte[] output, int outOffset) throws Exception {
    if (inOffset + length > input.length) {
      throw new Exception("Input offset and length combination goes beyond bounds of array.");
    }

    if (outOffset + length > output.length) {
      throw new Exception("Output offset and length combination goes beyond bounds of array.");
    }

    // Only whole blocks are processed: with blockSize 16 and length 40, 32 bytes go through and 32
    // is returned. blockSize must be nonzero. The bounds above were checked against the unrounded
    // length.
    length = (length / this.blockSize) * this.blockSize;
    this.processBlocks(input, inOffset, length, output, outOffset);
    return length;
  }

  /**
   * The abstract routine to process blocks. Needs to be implemented.
   */
  public abstract void processBlocks(byte[] input, int inOffset,
                                        int length, byte[] output,
                                        int outOffset) throws Exception;
}
