/*
 * Produces an AES counter-mode keystream and XORs it into data in place, so the same calls both
 * encrypt and decrypt. The constructor builds an encrypting engine from the key and sets the
 * counter to 1. nextKeystreamBlock encrypts the current counter and then advances it, so
 * applyKeystream and encryptBlocks draw from one running counter and must receive the data in
 * stream order.
 */
package BraviFen;

import java.io.IOException;

public class AesCtrCipher
{

  public AesCipherSpec aes = null;
  public CipherEngine engine = null;

  public byte[] counter = new byte [16];

  public int blockSize = 16; // AES data block size

  /**
   * In CTR mode the keystream is the AES encryption of the counter, in ECB mode; the zero IV is
   * unused.
   */
  public AesCtrCipher(byte[] encKey) throws Exception
  {
    aes = new AesCipherSpec();
    aes.mode = 2;
    engine = aes.createEncryptor( encKey, new byte[blockSize]);

    // little-endian 128-bit counter starting at 1
    for (int i = 1; i < counter.length; i++) counter[i] = 0;
    counter[0] = 1;
  }

  private void incrementCounter()
  {
    // Adds one with carry from byte 0 upward: a counter of FF 00 … becomes 00 01 …, and the loop
    // stops at the first byte that did not wrap to zero.
    for (int i = 0; i < counter.length; i++)
    {
      counter[i] = (byte) ((counter[i] + 1) & 0xFF);
      if (counter[i] != 0)
        break;
    }
  }

  public byte[] nextKeystreamBlock()
    throws Exception
  {
    byte[] keystream = new byte[ counter.length];
    engine.transformInto( counter, 0, 16, keystream, 0);
    incrementCounter();
    return keystream;
  }

  public void applyKeystream(byte[] block)
    throws IOException
  {
    if (block.length != counter.length) {
      throw new IOException("Wrong data size for AES encryption.");
    }

    byte[] keystream;
    try {
      keystream = nextKeystreamBlock();
    }
    catch (Exception ce) {
      throw new IOException("Unable to get keystream block.");
    }

    for (int i = 0; i < block.length; i++)
      block[i] = (byte) (block[i] ^ keystream[i]);

  }

  public void processAll(byte[] data) throws IOException
  {
    encryptBlocks( data, 0, data.length);
  }

  public void encryptBlocks(byte[] data, int start, int len)
    throws IOException
  {
    // Each block uses one counter value, so len must be a whole number of 16-byte blocks; a len of
    // 20 throws before any byte is changed.
    if (len % blockSize != 0) {
      throw new IOException("EncryptData: Block size mismatch.");
    }

    try {
      while (len > 0)
      {
        byte[] keystream = nextKeystreamBlock();

        for (int i = 0; i < keystream.length; i++)
          data[start + i] = (byte) (data[start + i] ^ keystream[i]);

        start += blockSize;
        len -= blockSize;
      }
    }
    catch (Exception ce) {
      throw new IOException("EncryptData: Unable to encrypt data.");
    }
  }


} /* AesCtrCipher */
