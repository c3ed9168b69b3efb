package BraviFen;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a zip AES entry: salt and password verifier, then data decrypted in AES-CTR, then a
 * 10-byte HMAC-SHA1 tag of the encrypted data, checked once the data is read.
 */
public class AesInputStream extends InputStream
{
  public InputStream input = null;
  public AesCtrCipher cipher = null;
  public HmacSha1 mac = new HmacSha1();

  /**
   * Encrypted bytes not yet read from the input.
   */
  public long remaining = 0;
  public boolean macChecked = false;

  // decrypted bytes from start to count are still to be returned; its size is whole blocks
  public byte[] buffer = new byte[4096];
  public int start = 0;
  public int count = 0;

  public AesInputStream(InputStream source, byte[] password, int strength, long compressedSize,
                        AesKeyInfo keyInfo)
    throws IOException
  {
    this.input = source;
    // Strengths 1, 2 and 3 give salts of 8, 12 and 16 bytes.
    AesStrength ks = new AesStrength( strength);
    byte[] salt = new byte[ks.saltLength];
    byte[] verifier = new byte[2];
    readFully( salt, salt.length);
    readFully( verifier, verifier.length);

    try {
      keyInfo.deriveKeys( password, salt, ks);
      cipher = new AesCtrCipher( keyInfo.encKey);
      mac.initHmac( mac.padKey( keyInfo.authKey));
    }
    catch (Exception ce) {
      throw new IOException( CodecException.messageOf( ce));
    }

    // The verifier is compared only after deriveKeys. A mismatch stops before any entry data is
    // read.
    if (!Encodings.arraysEqual( verifier, keyInfo.passwordVerifier))
      throw new EntryException("The password supplied is incorrect.");

    // compressedSize also counts the salt, the verifier and the 10-byte tag. For example, 1000 at
    // strength 3 leaves 1000 - 16 - 2 - 10 = 972 data bytes.
    remaining = compressedSize - salt.length - verifier.length - 10;
  }

  private void readFully(byte[] b, int len) throws IOException
  {
    // read may return fewer bytes than asked, so this loops. A short stream throws EOFException
    // rather than giving partial data.
    for (int n = 0; n < len; ) {
      int read = input.read( b, n, len - n);
      if (read < 0)
        throw new EOFException("Unexpected end of AES data.");
      n += read;
    }
  }

  /**
   * Reads, hashes and decrypts the next part of the data; the tag is checked after the last.
   */
  private void fill() throws IOException
  {
    // A part is never more than what is left, so the tag that follows the data is not read into
    // the buffer.
    count = (int) Math.min( buffer.length, remaining);
    start = 0;
    readFully( buffer, count);
    remaining -= count;
    try {
      // The MAC covers the encrypted bytes, so it is updated before the buffer is decrypted in
      // place.
      mac.updateMac( Encodings.copyRange( buffer, 0, count));
      // a partial last block is decrypted whole; only its first bytes are returned
      cipher.encryptBlocks( buffer, 0, (count + 15) / 16 * 16);
    }
    catch (Exception ce) {
      throw new IOException( CodecException.messageOf( ce));
    }
    // The tag follows the data directly, so it is checked as soon as the last part is read.
    if (remaining <= 0)
      checkMac();
  }

  private void checkMac() throws IOException
  {
    // fill, read and close can all reach this, so the flag makes the tag read and checked once.
    if (macChecked)
      return;
    macChecked = true;
    byte[] tag = new byte[10];
    readFully( tag, tag.length);
    byte[] hashBytes;
    try {
      hashBytes = mac.computeMac();
    }
    catch (Exception ce) {
      throw new IOException( CodecException.messageOf( ce));
    }
    if (!Encodings.arraysEqual( tag, Encodings.copyRange( hashBytes, 0, 10)))
      throw new ChecksumException("The AES authentication code is incorrect.");
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
      return 0;
    if (start == count) {
      if (remaining <= 0) {
        checkMac();
        return -1;
      }
      fill();
    }
    int n = Math.min( len, count - start);
    System.arraycopy( buffer, start, b, off, n);
    start += n;
    return n;
  }

  public int read() throws IOException
  {
    byte[] one = new byte[1];
    // The mask gives 0 to 255, so a byte of 0xff is not taken for -1.
    return (read( one, 0, 1) < 0) ? -1 : (one[0] & 0xff);
  }

  /**
   * Reads what is left of the data, so that the tag is checked, and closes the input.
   */
  public void close() throws IOException
  {
    while (remaining > 0)
      fill();
    checkMac();
    input.close();
  }
} /* AesInputStream */
