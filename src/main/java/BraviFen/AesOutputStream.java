/*
 * Encrypts an entry's bytes with AES-CTR and authenticates them with HMAC-SHA1 while passing them
 * to a wrapped ArchiveOutput. The constructor derives keys through AesKeyInfo and at once writes
 * the salt and the two-byte password verifier. writeBytes encrypts whole 16-byte blocks, MACs the
 * ciphertext and holds any tail in blockBuffer. finishEncryption, reached through flush or
 * finishAndGetStream, writes out the held tail and the first 10 MAC bytes and sets finished, after
 * which writes throw. Marks are not supported.
 */
package BraviFen;

import java.io.IOException;

public class AesOutputStream implements ArchiveOutput
{
  static public final int BLOCK_SIZE = 16;

  public ArchiveOutput out = null;
  public byte[] encKey = null;
  public byte[] authKey = null;
  public byte[] salt = null;
  public byte[] passwordVerifier = null;
  public AesCtrCipher cipher = null;
  public HmacSha1 mac = new HmacSha1();

  /**
   * Counts only the salt, verifier and 10 MAC bytes; encrypted data bytes are never added here.
   */
  public int bytesWritten = 0;

  public boolean finished = false;

  public byte[] blockBuffer = new byte[BLOCK_SIZE];
  /**
   * Between calls this stays in 0..15, because a full block is encrypted and written as soon as it
   * fills.
   */
  public int bufferedLength = 0;

  private void initKeys(int keySize, byte[] password, AesKeyInfo keyInfo) throws Exception
  {
    AesStrength ks = new AesStrength( keySize);
    // sets salt, encKey, authKey
    keyInfo.generateKeys( password, ks);
    this.salt = keyInfo.salt;
    this.encKey = keyInfo.encKey;
    this.authKey = keyInfo.authKey;
    this.passwordVerifier = keyInfo.passwordVerifier;
    try {
      cipher = new AesCtrCipher( encKey);
      mac = new HmacSha1();

      byte[] padAuthKey = mac.padKey( authKey);
      mac.initHmac( padAuthKey);
    }
    catch (Exception ce) {
      throw new IOException( CodecException.messageOf( ce));
    }

  }

  public AesOutputStream(ArchiveOutput o, int strength, byte[] password, AesKeyInfo keyInfo)
    throws IOException
  {
    this.out = o;
    try {
      initKeys( strength, password, keyInfo);
    }
    catch (Exception ce) {
      throw new IOException( CodecException.messageOf(ce));
    }

    out.writeBytes( salt, 0, salt.length);
    out.writeBytes( passwordVerifier, 0, passwordVerifier.length);

    bytesWritten += salt.length + passwordVerifier.length;
  }

  public void setCloseStream( boolean b) { }

  public void writeBytes(byte[] src, int start, int len) throws IOException
  {
    if (finished)
      throw new IOException("Zip AES output was already finished.");

    try
    {
      if (bufferedLength > 0)
      {
        int newBytes = 0;

        // Tops up a partial block first. With 10 bytes held and len 20, 6 bytes fill and flush the
        // block, then the remaining 14 reach the whole-block step below, which writes none of them
        // and buffers all 14.
        newBytes = BLOCK_SIZE - bufferedLength;
        if (len < newBytes)
          newBytes = len;

        System.arraycopy(src, start, blockBuffer, bufferedLength, newBytes);
        bufferedLength += newBytes;

        if (bufferedLength == BLOCK_SIZE)
        {
          cipher.processAll(blockBuffer);

          // The MAC is taken over the ciphertext, since it is updated after processAll.
          mac.updateMac(blockBuffer);

          out.writeBytes(blockBuffer, 0, BLOCK_SIZE);

          bufferedLength = 0;
        }

        start += newBytes;
        len -= newBytes;
      }

      if (len > 0)
      {
        int outBytes = len - (len % BLOCK_SIZE);

        if (outBytes > 0)
        {

          // Encrypts a copy because processAll XORs in place; this leaves the caller's src
          // unchanged.
          byte[] copyBlock = Encodings.copyRange( src, start, outBytes);

          cipher.processAll( copyBlock);
          mac.updateMac(copyBlock);

          out.writeBytes(copyBlock, 0, copyBlock.length);
        }
        System.arraycopy(src, start + outBytes, blockBuffer, 0, len % BLOCK_SIZE);
        bufferedLength = len % BLOCK_SIZE;
      }
    }
    catch (Exception ce)
    {
      throw new IOException( CodecException.messageOf(ce));
    }
  }


  public void writeByte(int b) throws IOException
  {
    byte[] tmp = new byte[1];
    tmp[0] = (byte) b;
    writeBytes(tmp, 0, 1);
  }

  public ArchiveOutput finishAndGetStream() throws IOException
  {
    // Returns the wrapped output so the caller can go on writing unencrypted bytes after the
    // entry.
    if (!finished)
      finishEncryption();

    return out;
  }

  private void finishEncryption() throws IOException
  {
    try
    {
      if (bufferedLength > 0)
      {
        // The whole buffer is XORed, but only the first bufferedLength bytes are MACed and
        // written; the rest are leftovers from earlier blocks.
        cipher.processAll( blockBuffer);
        byte[] hashBuffer = Encodings.copyRange(blockBuffer, 0, bufferedLength);
        mac.updateMac(hashBuffer);

        out.writeBytes(blockBuffer, 0, bufferedLength);
      }

      byte[] hashBytes = mac.computeMac();
      // Append only first 10 bytes of mac to output stream, discard final 10
      // bytes.
      out.writeBytes(hashBytes, 0, 10);
      bytesWritten += 10;

      finished = true;
    }
    catch (Exception ce)
    {
      throw new IOException( CodecException.messageOf(ce));
    }

  }

  public void flush() throws IOException
  {
    // flush ends the encryption rather than pushing pending data, so a second flush throws.
    if (!finished)
      finishEncryption();
    else
      throw new IOException("Zip AES output was already finished.");
  }

  public void closeOutput() throws IOException
  {
    this.out.closeOutput();
  }


  public void setMark(String name) throws IOException
  {
    throw new IOException("Not supported.");
  }

  public boolean seekToMark(String name) throws IOException
  {
    throw new IOException("Not supported.");
  }

  /**
   * Restore back to previous mark.
   */
  public void resetToMark() throws IOException
  {
    throw new IOException("Not supported.");
  }


  public boolean isStreaming()
  {
    return false;
  }

} /* AesOutputStream */
