/*
 * Computes HMAC-SHA1 incrementally. padKey fits the key into a 64-byte block, initHmac starts the
 * inner hash over key XOR 0x36, updateMac adds data, and computeMac finishes the inner hash and
 * then hashes key XOR 0x5C followed by that result. initHmac needs a key of at least 64 bytes,
 * since both pad loops index it up to 63.
 */
package BraviFen;

public class HmacSha1
{
  private DigestUtil digests = new DigestUtil();

  public byte[] key = null;

  public byte[] padKey(byte[] key)
  {
    int keySize = key.length;
    int padSize;
    if ( keySize < 64) padSize = keySize;
    else padSize = 64;

    byte[] pad = new byte[64];
    System.arraycopy(key, 0, pad, 0, padSize);
    return pad;
  }

  public void initHmac(byte[] key) throws Exception
  {
    this.key = key;

    // Calculate inner hash first
    byte[] ipad = new byte[64];
    byte pad = (byte) 0x36;
    for (int j = 0; j < ipad.length; j++) {
        ipad[j] = (byte) (key[j] ^ pad);
    }
    digests.initSha1();
    digests.updateSha1(ipad);
  }

  public void updateMac(byte[] data) throws Exception
  {
    digests.updateSha1(data);
  }

  public byte[] computeMac() throws Exception
  {
    byte[] innerHash = digests.finishSha1();

    byte[] opad = new byte[64];
    byte pad = (byte) 0x5C;
    for (int j = 0; j < opad.length; j++) {
        opad[j] = (byte) (key[j] ^ pad);
    }

    digests.initSha1();
    digests.updateSha1(opad);
    digests.updateSha1(innerHash);
    return digests.finishSha1();
  }


} /* HmacSha1 */
