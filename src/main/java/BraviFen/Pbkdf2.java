package BraviFen;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 with HMAC-SHA1 over the password bytes as they are given.
 */
public class Pbkdf2 {
  private byte[] password;
  private byte[] salt;
  private int iterations;

  public Pbkdf2(byte[] password, byte[] salt, int iterations) {
    this.password = password;
    this.salt = salt;
    this.iterations = iterations;
  }

  /**
   * Returns the first length bytes of the blocks T1, T2, ..., each the XOR of the iterated
   * HMACs.
   */
  public byte[] deriveKey(int length) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(password, "HmacSHA1"));
    int hLen = mac.getMacLength();
    byte[] result = new byte[length];

    // Each block adds hLen bytes, 20 for HMAC-SHA1. A 32-byte key takes blocks 1 and 2 and copies
    // 20 bytes, then 12.
    for (int block = 1, pos = 0; pos < length; block++, pos += hLen) {
      mac.update(salt);
      // U1 is the HMAC of the salt followed by the block index as a 4-byte big-endian integer.
      byte[] u = mac.doFinal(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16),
          (byte) (block >>> 8), (byte) block });
      byte[] t = u.clone();
      for (int i = 1; i < iterations; i++) {
        // doFinal resets the Mac but keeps its key, so each U is the HMAC of the previous U alone.
        u = mac.doFinal(u);
        for (int j = 0; j < hLen; j++)
          t[j] ^= u[j];
      }
      System.arraycopy(t, 0, result, pos, Math.min(hLen, length - pos));
    }
    return result;
  }
}
