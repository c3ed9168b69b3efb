/*
 * Offers one-shot static MD5, MD2 and SHA-1 helpers, plus instance SHA-1 and MD5 digests fed piece
 * by piece. The matching init method must run before update or finish. MessageDigest.digest resets
 * the digest, so after finish the object can take new data.
 */
package BraviFen;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil
{

  public MessageDigest sha1 = null;
  public MessageDigest md5 = null;

  static public byte[] md5Of(byte[] data)
  {
    MessageDigest md = null;
    byte[] hash = null;
    try
    {
      md = MessageDigest.getInstance("MD5");
      hash = md.digest(data);
    }
    catch (NoSuchAlgorithmException e)
    {
      // Gives an empty array rather than null when the runtime lacks the algorithm, so callers
      // must check the length.
      hash = new byte[0];
    }
    return hash;
  }

  static public byte[] md2Of(byte[] data)
  {
    MessageDigest md = null;
    byte[] hash = null;
    try
    {
      md = MessageDigest.getInstance("MD2");
      hash = md.digest(data);
    }
    catch (NoSuchAlgorithmException e)
    {
      hash = new byte[0];
    }
    return hash;
  }

  static public byte[] sha1Of(byte[] data)
  {
    MessageDigest md = null;
    byte[] hash = null;
    try
    {
      md = MessageDigest.getInstance("SHA1");
      hash = md.digest(data);
    }
    catch (NoSuchAlgorithmException e)
    {
      hash = new byte[0];
    }
    return hash;
  }

  public void initSha1() throws Exception
  {
    sha1 = MessageDigest.getInstance("SHA1");
  }
  public void initMd5() throws Exception
  {
    md5 = MessageDigest.getInstance("MD5");
  }


  public void updateSha1(byte[] data)
  {
    sha1.update(data);
  }

  public void updateMd5(byte[] data)
  {
    md5.update(data);
  }


  public byte[] finishSha1()
  {
    return sha1.digest();
  }

  public byte[] finishMd5()
  {
    return md5.digest();
  }



} /* DigestUtil */
