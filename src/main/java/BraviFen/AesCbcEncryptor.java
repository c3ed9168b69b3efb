/*
 * Encrypts whole 16-byte blocks with AES by passing them to AesEngine.encryptBlocks, using the key
 * state given at construction, which also becomes the cipher parameters.
 */
package BraviFen;

/**
 * AES encryption over the given key state, with 16 byte blocks.
 */
public class AesCbcEncryptor extends PaddedBlockCipher {

  private AesKeyState keyState = null;

  public AesCbcEncryptor(AesKeyState spec) {
    super(spec);
    super.chaining = true;
    super.streaming = true;
    super.blockSize = 16;
    super.ivSize = 16;
    keyState = spec;
  }

  public void processBlocks(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
    AesEngine.encryptBlocks(input, inOffset, length, output, outOffset, keyState);
  }

}
