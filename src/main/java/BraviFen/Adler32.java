/*
 * Computes an Adler-32 sum incrementally: update folds bytes into s1 and s2 modulo 65521, and
 * getValue packs s2 above s1.
 */
package BraviFen;

public class Adler32 implements Checksum {
  public int modulus = 65521;
  public int s1 = 1;
  public int s2 = 0;


  public void update(byte[] input, int offset, int length) {
    for (int i = offset; i < offset+length; i++) {
      int b = input[i] & 0xff;
      s1 = (s1+b)%modulus;
      s2 = (s2+s1)%modulus;
    }
  }

  public long getValue() {
    return (((long)s2) << 16) + s1;
  }

  public byte[] getChecksumBytes() {
    long v = getValue();
    byte[] b = new byte[4];
    for (int i = 0; i < 4; i++) {
      // Most significant byte first: index 0 holds bits 31 to 24.
      b[i] = (byte)((v >> (24-8*i)) & 0xff);
    }
    return b;
  }


}
