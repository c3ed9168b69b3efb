/*
 * Block cipher set up for one direction, transforming either into a caller's array or into a
 * returned new one.
 */
package BraviFen;

public interface CipherEngine
{
  public boolean isEncrypting();
  public boolean isDecrypting();
  public int getBlockSize();
  public int getKeyLength();
  public int transformInto(byte[] in, int inOff, int inLen, byte[] out, int outOff)
  throws Exception;
  public byte[] transform( byte[] in, int off, int len)
  throws Exception;
} /* CipherEngine */
