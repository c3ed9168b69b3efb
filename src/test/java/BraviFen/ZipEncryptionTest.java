/*
 * Checks ZipArchive2's password-protected entries, covering traditional ZIP encryption and AES in
 * three strengths. Each case round-trips data through the archiver and also decodes the raw bytes
 * independently. write and extract build and read a one-entry archive in fresh temporary folders,
 * and tests inspect the first local file header at fixed ZIP offsets. decryptAesWithJdk repeats
 * key derivation, authentication and counter-mode decryption with javax.crypto only, so a format
 * mistake shared by ZipArchive2's writer and reader still fails. Failure cases expect
 * CodecException and compare its message or code.
 */
package BraviFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipEncryptionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final byte[] TEXT =
      "Password-protected entries are written and read back. ".repeat(40).getBytes(StandardCharsets.US_ASCII);

  /** Writes data.txt with password "pw" through ZipArchive2; method is the setAesStrength value. */
  private File write(int method, int level, boolean streaming, boolean streamingEncryption) throws Exception {
    File dir = tmp.newFolder();
    File src = new File(dir, "data.txt");
    Files.write(src.toPath(), TEXT);
    File zip = new File(dir, "out.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    z.setCompressionLevel(level);
    z.setStreaming(streaming);
    z.applySettingString("enablestreamingencryption=" + streamingEncryption);
    z.processFileList(src.getPath());
    z.setPassword("pw");
    z.setAesStrength(method);
    z.dispose();
    return zip;
  }

  /**
   * extractArchive("*") extracts every entry below the base path; the trailing separator makes
   * data.txt land directly in out.
   */
  private byte[] extract(File zip, String password) throws Exception {
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    z.setPassword(password);
    File out = tmp.newFolder();
    z.setBasePath(out.getPath() + File.separator);
    z.extractArchive("*");
    return Files.readAllBytes(new File(out, "data.txt").toPath());
  }

  /** A null message accepts any archive error. */
  private void assertRefused(File zip, String password, String message) throws Exception {
    try {
      extract(zip, password);
      fail("extracted with password '" + password + "'");
    }
    catch (CodecException e) {
      if (message != null) assertEquals(message, e.getMessage());
    }
  }

  /**
   * Reads a little-endian unsigned 16-bit value, the byte order of ZIP header fields; 32-bit
   * fields are built from two such reads.
   */
  private static int u16(byte[] b, int at) {
    return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
  }

  /** The last byte of the first entry's decrypted 12-byte ZipCrypto header. */
  private static byte headerCheckByte(byte[] b) {
    ZipKeyStream keys = new ZipKeyStream("pw".getBytes(StandardCharsets.US_ASCII));
    byte check = 0;
    // The encryption header starts after the 30-byte fixed header, the name (length at 26) and the
    // extra field (length at 28). Each decrypted byte feeds updateKey before the next keystream
    // byte is drawn, so the 12 bytes must be processed in order.
    for (int i = 30 + u16(b, 26) + u16(b, 28), n = i + 12; i < n; i++) {
      check = (byte) (b[i] ^ keys.nextKeyByte());
      keys.updateKey(check);
    }
    return check;
  }

  /**
   * Decrypts the first entry with javax.crypto alone: PBKDF2-HMAC-SHA1 keys and verifier, the
   * HMAC-SHA1 tag over the ciphertext, AES of a little-endian counter from 1, then inflate.
   */
  private static byte[] decryptAesWithJdk(byte[] b, int strength) throws Exception {
    int nameLength = u16(b, 26), data = 30 + nameLength + u16(b, 28);
    // Method 99 at offset 8 and extra-field id 0x9901 right after the name identify an AES entry
    // in the ZIP AES format; the strength byte sits 8 bytes into that extra field.
    assertEquals(99, u16(b, 8));
    assertEquals(0x9901, u16(b, 30 + nameLength));
    assertEquals(strength, b[30 + nameLength + 8]);
    // Strengths 1, 2 and 3 give salts of 8, 12 and 16 bytes and keys of 16, 24 and 32 bytes. For
    // AES-128, PBKDF2 yields 2*16+2 = 34 bytes: the encryption key, the HMAC key, then the
    // two-byte verifier stored after the salt.
    int saltLength = 4 + 4 * strength, keyLength = 2 * saltLength;
    byte[] salt = Arrays.copyOfRange(b, data, data + saltLength);
    byte[] keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
        new PBEKeySpec("pw".toCharArray(), salt, 1000, (2 * keyLength + 2) * 8)).getEncoded();
    assertArrayEquals(Arrays.copyOfRange(keys, 2 * keyLength, 2 * keyLength + 2),
                      Arrays.copyOfRange(b, data + saltLength, data + saltLength + 2));
    // The ciphertext runs from after the verifier to the end of the compressed size (offsets 18
    // and 20), less the 10-byte authentication code at its end.
    int start = data + saltLength + 2, end = data + (u16(b, 18) | u16(b, 20) << 16) - 10;
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(keys, keyLength, keyLength, "HmacSHA1"));
    mac.update(b, start, end - start);
    // The stored code is the first 10 bytes of HMAC-SHA1 under the second key, computed over the
    // ciphertext only.
    assertArrayEquals(Arrays.copyOf(mac.doFinal(), 10), Arrays.copyOfRange(b, end, end + 10));
    Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, keyLength, "AES"));
    byte[] plain = new byte[end - start], counter = new byte[16];
    for (int i = 0; i < plain.length; i += 16) {
      // Increments the counter as a little-endian integer with carry before each block, so the
      // first block uses 1. ECB encryption of the counter gives the CTR keystream, and the last
      // block may be partial.
      for (int j = 0; ++counter[j] == 0; j++) { }
      byte[] keystream = aes.doFinal(counter);
      for (int j = 0; j < 16 && i + j < plain.length; j++)
        plain[i + j] = (byte) (b[start + i + j] ^ keystream[j]);
    }
    // The last two bytes of the extra field hold the real compression method; 0 means stored, as
    // level 0 produces. Otherwise the data is raw deflate without a zlib wrapper, sized by the
    // uncompressed size at offset 22.
    if (u16(b, data - 2) == 0) return plain;
    Inflater inflater = new Inflater(true);
    inflater.setInput(plain);
    byte[] out = new byte[u16(b, 22) | u16(b, 24) << 16];
    inflater.inflate(out);
    assertTrue(inflater.finished());
    return out;
  }

  private void checkAes(int strength, int level) throws Exception {
    File zip = write(strength, level, false, false);
    assertArrayEquals(TEXT, extract(zip, "pw"));
    assertArrayEquals(TEXT, decryptAesWithJdk(Files.readAllBytes(zip.toPath()), strength));
  }

  @Test
  public void zipCryptoRoundTrip() throws Exception {
    File zip = write(0, 4, false, false);
    assertArrayEquals(TEXT, extract(zip, "pw"));
    byte[] b = Files.readAllBytes(zip.toPath());
    CRC32 crc = new CRC32();
    crc.update(TEXT);
    // The CRC of the plain text is stored at offset 14 even though the data is encrypted.
    assertEquals((int) crc.getValue(), u16(b, 14) | u16(b, 16) << 16);
    // Without a data descriptor, the last decrypted header byte must equal the CRC's high byte,
    // which lets a reader test the password before decrypting the data.
    assertEquals((byte) (crc.getValue() >> 24), headerCheckByte(b));
  }

  @Test
  public void aes128RoundTrip() throws Exception {
    // Level 0 stores the data uncompressed, covering the path in decryptAesWithJdk that skips
    // inflate.
    checkAes(1, 0);
  }

  @Test
  public void aes192RoundTrip() throws Exception {
    checkAes(2, 4);
  }

  @Test
  public void aes256RoundTrip() throws Exception {
    checkAes(3, 4);
  }

  @Test
  public void eachAesEntryGetsItsOwnSalt() throws Exception {
    File dir = tmp.newFolder();
    File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
    Files.write(a.toPath(), TEXT);
    Files.write(b.toPath(), TEXT);
    File zip = new File(dir, "two.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    z.processFileList(a.getPath() + "|" + b.getPath());
    z.setPassword("pw");
    z.setAesStrength(1); // AES-128, which clears aesgenerateuniquekeys
    z.dispose();
    byte[] d = Files.readAllBytes(zip.toPath());
    // next is the second local header: the first entry's data start plus its compressed size,
    // which holds because non-streaming entries carry their sizes in the header.
    int first = 30 + u16(d, 26) + u16(d, 28), next = first + (u16(d, 18) | u16(d, 20) << 16);
    int second = next + 30 + u16(d, next + 26) + u16(d, next + 28);
    // the same salt would give the same key and keystream for both entries
    assertFalse(Arrays.equals(Arrays.copyOfRange(d, first, first + 8), Arrays.copyOfRange(d, second, second + 8)));
  }

  @Test
  public void wrongOrMissingPasswordIsRefused() throws Exception {
    File aes = write(3, 4, false, false);
    // With AES, a wrong password is caught by the two-byte verifier before any decryption, and an
    // empty password is reported as missing rather than wrong.
    assertRefused(aes, "px", "The password supplied is incorrect.");
    assertRefused(aes, "", "A password is required, but was not supplied.");
    // a wrong ZipCrypto password passes the one check byte 2 times in 256, then fails the CRC
    assertRefused(write(0, 4, false, false), "px", null);
  }

  @Test
  public void changedAesByteFailsAuthentication() throws Exception {
    File zip = write(1, 0, false, false);
    byte[] b = Files.readAllBytes(zip.toPath());
    // The offset skips the header, the 8-byte AES-128 salt and the 2-byte verifier, then goes 5
    // bytes into the ciphertext; the verifier still matches, so only the HMAC can catch the
    // change.
    b[30 + u16(b, 26) + u16(b, 28) + 8 + 2 + 5] ^= 1; // a ciphertext byte after salt and verifier
    Files.write(zip.toPath(), b);
    assertRefused(zip, "pw", "The checksum is incorrect: The AES authentication code is incorrect.");
  }

  @Test
  public void streamingEncryptionNeedsTheSetting() throws Exception {
    try {
      // Streaming with a password while enablestreamingencryption is false must be refused during
      // writing.
      write(1, 4, true, false);
      fail("streamed with a password");
    }
    catch (CodecException e) {
      // The refusal is identified by its numeric code rather than by its message.
      assertEquals(106, e.code);
    }
  }

  @Test
  public void streamedZipCryptoHeaderChecksTheDosTime() throws Exception {
    // Streaming at level 0 puts the sizes and CRC after the data, and extraction must still
    // succeed.
    File zip = write(0, 0, true, true);
    assertArrayEquals(TEXT, extract(zip, "pw"));
    byte[] b = Files.readAllBytes(zip.toPath());
    assertEquals(8, u16(b, 6) & 8); // the sizes follow the data
    // then readers compare the check byte with the high byte of the DOS time, not of the CRC
    assertEquals(b[11], headerCheckByte(b));
  }
}
