/*
 * Copies a range into a new array, pads it to whole blocks when needed according to
 * params.paddingMode, and transforms it in place. The transform goes through transformInto, which
 * calls the subclass's processBlocks.
 */
package BraviFen;

/**
 * Block cipher that pads input which is not a multiple of the block size.
 */
public abstract class PaddedBlockCipher extends BlockCipher {

  public PaddedBlockCipher(CipherParameters param) {
    super(param);
  }

  /**
   * Transforms the given range into a new array, padding it first if needed.
   */
  public byte[] transform(byte[] input, int inOffset, int length) throws Exception {
    if (inOffset + length > input.length) {
      throw new Exception("Offset and length combination goes beyond bounds of array.");
    }

    byte[] result = null;

    if (length % this.blockSize != 0) {
      // Mode 1 accepts only exact multiples of the block size.
      if (this.params.paddingMode == 1) {
        throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");
      }

      // With blockSize 16 and length 20, paddingLen is 12 and the result is 32 bytes long. Mode 2
      // fills those bytes with 12, mode 3 fills them with zeros, and other modes leave the zeros
      // from allocation.
      int paddingLen = this.blockSize - (length % this.blockSize);

      result = new byte[length + paddingLen];

      System.arraycopy(input, inOffset, result, 0, length);
      switch (this.params.paddingMode) {
        case 2:
          for (int i = length; i < (length + paddingLen); i++) {
            result[i] = (byte)paddingLen;
          }

          break;
        case 3:
          for (int i = length; i < (length + paddingLen); i++) {
            result[i] = 0;
          }
          break;
        default:
          break;
      }

      this.transformInto(result, 0, (length + paddingLen), result, 0);

    } else {
      // Input that is already a whole number of blocks gets no padding block, even in mode 2.
      result = new byte[length];
      this.transformInto(input, inOffset, length, result, 0);
    }

    return result;
  }

}
