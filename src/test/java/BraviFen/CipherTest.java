/*
 * Checks the block ciphers that AesCipherBase.createByName builds against javax.crypto with the
 * same key, IV and data in both chaining modes. It also checks the refusals for a partial block,
 * an unknown name and a wrong key size. Every input comes from a seeded Random, so each run uses
 * the same bytes.
 */
package BraviFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CipherTest {

  private static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  /**
   * Runs one javax.crypto transformation as the reference. The key algorithm is the text before
   * the first '/', so "DESede/CBC/NoPadding" gives "DESede", and only CBC is given the IV.
   */
  private static byte[] jce(String transformation, int mode, byte[] key, byte[] iv, byte[] data)
      throws Exception {
    Cipher c = Cipher.getInstance(transformation);
    SecretKeySpec k = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
    if (transformation.contains("/CBC/"))
      c.init(mode, k, new IvParameterSpec(iv));
    else
      c.init(mode, k);
    return c.doFinal(data);
  }

  /**
   * Encrypts in two transform calls, compares with javax.crypto over the whole run and decrypts
   * back, in CBC and ECB.
   */
  private static void checkAlgorithm(String name, String jceName, byte[] key, byte[] jceKey,
      int blockBytes) throws Exception {
    byte[] iv = bytes(blockBytes, 2);
    byte[] data = bytes(blockBytes * 4, 3);
    // When it builds the reference name, the test pairs mode 1 with CBC and mode 2 with ECB.
    for (int mode = 1; mode <= 2; mode++) {
      AesCipherBase alg = AesCipherBase.createByName(name);
      ((CipherSpec) alg).mode = mode;
      alg.setKey(key);
      alg.setIV(iv);
      CipherEngine enc = alg.encrypt();
      byte[] ours = new byte[data.length];
      // The run is split into the first block and the rest, so the engine must carry its chaining
      // state from one transformInto call to the next.
      enc.transformInto(data, 0, blockBytes, ours, 0);
      enc.transformInto(data, blockBytes, data.length - blockBytes, ours, blockBytes);
      String t = jceName + (mode == 1 ? "/CBC" : "/ECB") + "/NoPadding";
      assertArrayEquals(t, jce(t, Cipher.ENCRYPT_MODE, jceKey, iv, data), ours);
      // A fresh engine from decrypt() must turn the whole ciphertext back into the data in one
      // call.
      assertArrayEquals(t, data, alg.decrypt().transform(ours, 0, ours.length));
    }
  }

  @Test
  public void aesMatchesJce() throws Exception {
    // Covers the three AES key lengths: 16, 24 and 32 bytes.
    for (int len = 16; len <= 32; len += 8) {
      byte[] key = bytes(len, len);
      checkAlgorithm("AES", "AES", key, key, 16);
    }
  }

  @Test
  public void desMatchesJce() throws Exception {
    byte[] key = bytes(8, 1);
    checkAlgorithm("DES", "DES", key, key, 8);
  }

  @Test
  public void tripleDesMatchesJce() throws Exception {
    byte[] key = bytes(24, 1);
    checkAlgorithm("3DES", "DESede", key, key, 8);
    // a 16-byte key uses its first 8 bytes again as the third part
    byte[] key16 = Arrays.copyOf(key, 16);
    // The reference key is k1 k2 k1: the 16 bytes of key16 followed by its first 8 bytes again.
    byte[] jceKey = Arrays.copyOf(key, 24);
    System.arraycopy(key, 0, jceKey, 16, 8);
    checkAlgorithm("TripleDES", "DESede", key16, jceKey, 8);
  }

  @Test
  public void partialBlockWithoutPaddingIsRefused() throws Exception {
    AesCipherBase alg = AesCipherBase.createDefault();
    alg.paddingMode = 1;
    try {
      // 20 bytes are one 16-byte block plus 4, so with paddingMode 1 the call must fail with the
      // exact message below.
      alg.encrypt().transform(new byte[20], 0, 20);
      fail();
    } catch (Exception e) {
      assertEquals("Length is not a multiple of InputBlockSize and Padding is set to None.",
          e.getMessage());
    }
  }

  @Test
  public void paddingModesFillTheLastBlock() throws Exception {
    byte[] key = bytes(16, 4);
    byte[] data = bytes(13, 5);
    for (int padding = 2; padding <= 3; padding++) {
      AesCipherBase alg = AesCipherBase.createByName("Rijndael");
      ((CipherSpec) alg).mode = 2;
      alg.paddingMode = padding;
      alg.setKey(key);
      byte[] padded = Arrays.copyOf(data, 16);
      // The 13 data bytes leave 3 free in the block. Mode 2 fills them with the count 3 and mode 3
      // with zeros, and the ECB encryption of that block is the expected output.
      Arrays.fill(padded, 13, 16, (byte) (padding == 2 ? 3 : 0));
      assertArrayEquals(jce("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, padded),
          alg.encrypt().transform(data, 0, data.length));
    }
  }

  @Test
  public void unknownAlgorithmIsRefused() {
    try {
      AesCipherBase.createByName("RC2");
      fail();
    } catch (Exception e) {
      assertEquals("Cryptographic algorithm RC2 is not supported.", e.getMessage());
    }
  }

  @Test(expected = Exception.class)
  public void wrongKeySizeIsRefused() throws Exception {
    AesCipherBase.createByName("DES").setKey(new byte[16]);
  }
}
