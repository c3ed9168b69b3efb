package BraviFen;

public class CipherCore extends CipherFactory {
  /**
   * This method will generate an expanded key from a regular key.
   *
   */
  public static void expandKey(byte[] key, int offset, CipherState state) throws Exception {
    // Subkeys come from bytes offset..offset+7 and offset+8..offset+15, so at least 16 bytes must
    // follow offset.
    DesCipher.generateSubkeys(key, offset, state.encryptKeys);
    DesCipher.generateSubkeys(key, offset + 8, state.decryptKeys);
    // The test is on the whole array length, not on the bytes after offset.
    if (key.length == 24) {
      state.key = new int[32];
      // The third 8 bytes get their own subkeys, so the three stages use three distinct key parts.
      DesCipher.generateSubkeys(key, offset + 16, state.key);
    } else {
      //if only 16 bytes of an 24-byte key is provided, 3DES defines the last 8 bytes as == first 8 bytes. 
      state.key = state.encryptKeys;
    }
  }

  /**
   * This method will encrypt an array of data with DES3.
   *
   * @param input The array of data to encrypt.
   * @param inOffset The offset in the input array.
   * @param inLength The number of bytes to encrypt.  Must be a multiple of 8 bytes.
   * @param output The output array.
   * @param outOffset The offset in the output array.
   *
   */
  public static void encryptBlocks(byte[] input, int inOffset, int inLength,
      byte[] output,
      int outOffset, CipherState state) {
    int[] previous = new int[2];
    int[] current = new int[2];
    int pos = 0;

    // if in CBC mode (mode 1) copy IV information
    if (state.cipherMode == 1) {
      for (int i = 0; i < 2; i++) {
        // Each int is built little-endian: bytes 01 02 03 04 give 0x04030201. The masks are needed
        // because bytes are sign-extended, e.g. byte 0x80 shifted by 8 would otherwise be
        // 0xFFFF8000.
        previous[i] = state.data[pos++] & 0x000000ff
            | state.data[pos++] << 8 & 0x0000ff00
            | state.data[pos++] << 16 & 0x00ff0000
            | state.data[pos++] << 24 & 0xff000000;
      }
    }
    // inLength must be a multiple of 8. With inLength 0 no block is processed, but in CBC mode the
    // IV is still written back unchanged.
    for (pos = 0; inLength > 0; inLength -= 8) {
      // 1) read 8 bytes (from array of bytes to arrays of ints)
      for (int i = 0; i < 2; i++) {
        current[i] = input[inOffset++] & 0x000000ff
            | input[inOffset++] << 8 & 0x0000ff00
            | input[inOffset++] << 16 & 0x00ff0000
            | input[inOffset++] << 24 & 0xff000000;
        // 2) if in CBC mode, xor with previous block (initialy with IV)
        if (state.cipherMode == 1)
          current[i] ^= previous[i];
      }
      // 3) process
      DesCipher.encryptBlock(current, state.encryptKeys); // encrypt
      // Stages run encrypt, decrypt, encrypt with the first, second and third key parts;
      // decryptBlocks undoes them in reverse order.
      DesCipher.decryptBlock(current, state.decryptKeys); // decrypt
      DesCipher.encryptBlock(current, state.key); // encrypt
      for (int i = 0; i < 2; i++) {
        // 3.5) if in CBC mode, copy output block (ints) to be next previous block
        if (state.cipherMode == 1)
          previous[i] = current[i];
        // 4) copy to output array (bytes), cast is OK as below 0xff are desired
        output[outOffset++] = (byte) current[i];
        // Bytes go out in the same little-endian order they were read in.
        output[outOffset++] = (byte) (current[i] >>> 8);
        output[outOffset++] = (byte) (current[i] >>> 16);
        output[outOffset++] = (byte) (current[i] >>> 24);
      }
    }
    // if in CBC mode, copy next block (previous block now) ints to data[] as bytes:
    if (state.cipherMode == 1) {
      // The last ciphertext block is stored in state.data as the IV for the next call, so chaining
      // continues across calls.
      for (int i = 0, j = 0; j < 2; j++) {
        state.data[i++] = (byte) previous[j];
        state.data[i++] = (byte) (previous[j] >>> 8);
        state.data[i++] = (byte) (previous[j] >>> 16);
        state.data[i++] = (byte) (previous[j] >>> 24);
      }
    }
  }

  /**
   * This method will decrypt an array of data with DES3.
   *
   * @param input The array of data to decrypt.
   * @param inOffset The offset in the input array.
   * @param inLength The number of bytes to decrypt.  Must be a multiple of 8 bytes.
   * @param output The output array.
   * @param outOffset The offset in the output array.
   *
   */
  public static void decryptBlocks(byte[] input, int inOffset, int inLength, byte[] output,
      int outOffset, CipherState state) {
    int[] current = new int[2];
    int[] previous = new int[2];
    int pos = 0;

    if (state.cipherMode == 1) {
      for (int i = 0; i < 2; i++) {
        // The IV is read little-endian, exactly as in encryptBlocks.
        previous[i] = state.data[pos++] & 0x000000ff
            | state.data[pos++] << 8 & 0x0000ff00
            | state.data[pos++] << 16 & 0x00ff0000
            | state.data[pos++] << 24 & 0xff000000;
      }
    }
    for (pos = 0; inLength > 0; inLength -= 8) {
      for (int i = 0; i < 2; i++) {
        // 1) read 8 bytes (from array of bytes to arrays of ints)
        current[i] = input[inOffset++] & 0x000000ff
            | input[inOffset++] << 8 & 0x0000ff00
            | input[inOffset++] << 16 & 0x00ff0000
            | input[inOffset++] << 24 & 0xff000000;
      }
      // 2) process
      DesCipher.decryptBlock(current, state.key); // decrypt
      // Reverse of encryptBlocks: decrypt with the third part, encrypt with the second, decrypt
      // with the first.
      DesCipher.encryptBlock(current, state.decryptKeys); // encrypt
      DesCipher.decryptBlock(current, state.encryptKeys); // decrypt
      if (state.cipherMode == 1)
        inOffset -= 8; // back up read pointer (we read with lookahead to keep new IV))
      for (int i = 0; i < 2; i++) {
        if (state.cipherMode == 1) {
          // 2.5) if in CBC mode, xor with previous block (initialy from IV)
          current[i] ^= previous[i];
          // 3)   if in CBC mode, store current input block to be the next previous block
          previous[i] = input[inOffset++] & 0x000000ff
              | input[inOffset++] << 8 & 0x0000ff00
              | input[inOffset++] << 16 & 0x00ff0000
              | input[inOffset++] << 24 & 0xff000000;
        }
        // 4) copy to output array (bytes), cast is OK as below 0xff are desired
        output[outOffset++] = (byte) current[i];
        output[outOffset++] = (byte) (current[i] >>> 8);
        output[outOffset++] = (byte) (current[i] >>> 16);
        output[outOffset++] = (byte) (current[i] >>> 24);
      }
    }
    // The last ciphertext block read becomes the IV for the next call.
    if (state.cipherMode == 1) {
      for (int i = 0, j = 0; j < 2; j++) {
        state.data[i++] = (byte) previous[j];
        state.data[i++] = (byte) (previous[j] >>> 8);
        state.data[i++] = (byte) (previous[j] >>> 16);
        state.data[i++] = (byte) (previous[j] >>> 24);
      }
    }
  }
}
