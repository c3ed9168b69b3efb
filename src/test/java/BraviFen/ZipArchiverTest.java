/*
 * Exercises ZipArchiver's gzip writing and reading against the JDK's GZIPInputStream and
 * GZIPOutputStream, which act as an independent reference for the byte layout. Each test builds
 * its inputs in a per-test temporary folder and configures an archiver through setters. It then
 * calls compress, extractAll, or the hasMoreEntries, readEntryInfo, extractNext sequence.
 * Multi-member archives are made by appending a JDK-written member to one that ZipArchiver wrote,
 * so both a named and an unnamed member are present. Header checks read raw bytes at fixed offsets
 * of the gzip format.
 */
package BraviFen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiverTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  // 70000 bytes whose CRC-32, 0x971401ff, has the top bit set.
  private static final byte[] SECOND = "second member\n".repeat(5000).getBytes();

  /**
   * Writes data into a file under the temporary folder, replacing any earlier file of that name,
   * and returns it so it can serve as a compression source or an archive.
   */
  private File file(String name, byte[] data) throws Exception {
    File f = new File(folder.getRoot(), name);
    Files.write(f.toPath(), data);
    return f;
  }

  /**
   * The try-with-resources close writes the gzip trailer, so toByteArray is only called after it;
   * before that the CRC and size would be missing.
   */
  private static byte[] jdkGzip(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream z = new GZIPOutputStream(out)) {
      z.write(data);
    }
    return out.toByteArray();
  }

  private static byte[] read(File f) throws Exception {
    return Files.readAllBytes(f.toPath());
  }

  /**
   * Builds an archiver with no listener, aimed at the given archive; setArchivePath is the setting
   * every file-based test shares.
   */
  private static ZipArchiver archiver(File archive) throws Exception {
    ZipArchiver zip = new ZipArchiver(null, new Object());
    zip.setArchivePath(archive.getPath());
    return zip;
  }

  /** A member named by ZipArchiver, then one without a name from GZIPOutputStream. */
  private File twoMembers(String archiveName, byte[] first) throws Exception {
    File gz = new File(folder.getRoot(), archiveName);
    ZipArchiver zip = archiver(gz);
    zip.setTargetFile(file("first.txt", first).getPath());
    zip.compress();
    // Append mode keeps the first member intact, and gzip readers treat concatenated members as
    // one multi-member archive.
    try (FileOutputStream out = new FileOutputStream(gz, true)) {
      out.write(jdkGzip(SECOND));
    }
    return gz;
  }

  @Test
  public void compressStoresDataNameAndTime() throws Exception {
    byte[] data = "some text to compress, some text to compress\n".repeat(2000).getBytes();
    File source = file("data.txt", data);
    // The time is given in milliseconds but stored in the gzip MTIME field as whole seconds,
    // 1589000000, which the assertion below reads back little-endian from bytes 4 to 7.
    source.setLastModified(1589000000000L);
    File gz = new File(folder.getRoot(), "data.txt.gz");
    ZipArchiver zip = archiver(gz);
    zip.setTargetFile(source.getPath());
    zip.setCompressionLevel(6);
    zip.compress();

    assertArrayEquals(data, new GZIPInputStream(new FileInputStream(gz)).readAllBytes());
    byte[] packed = read(gz);
    // Byte 3 is the gzip flag byte; 8 is the FNAME bit, set because the source file name is
    // stored.
    assertEquals(8, packed[3]);
    assertEquals(1589000000, (packed[4] & 0xff) | (packed[5] & 0xff) << 8 | (packed[6] & 0xff) << 16 | (packed[7] & 0xff) << 24);
    // With no extra field the name starts at offset 10, and nine bytes cover "data.txt" plus its
    // zero terminator.
    assertEquals("data.txt\0", new String(packed, 10, 9, "US-ASCII"));
  }

  @Test
  public void streamingSendsTheGzipBytesToTheListener() throws Exception {
    final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    // Collects every non-null chunk passed to fireProgress; with streaming on and no archive path,
    // these chunks alone must form a complete gzip stream.
    ZipListener listener = new ProgressAdapter(null) {
      public void fireProgress(byte[] data, String status, long total, int percent) {
        if (data != null) streamed.write(data, 0, data.length);
      }
    };
    ZipArchiver zip = new ZipArchiver(listener, new Object());
    zip.setStreaming(true);
    zip.setTargetFile(file("s.txt", SECOND).getPath());
    zip.setEntryName("stored.txt");
    zip.compress();
    assertArrayEquals(SECOND, new GZIPInputStream(new ByteArrayInputStream(streamed.toByteArray())).readAllBytes());
  }

  @Test
  public void extractAllWritesEveryMember() throws Exception {
    File gz = twoMembers("m.gz", "first member\n".getBytes());
    File out = folder.newFolder("out");
    ZipArchiver zip = archiver(gz);
    zip.setExtractDir(out.getPath());
    zip.extractAll();
    assertArrayEquals("first member\n".getBytes(), read(new File(out, "first.txt")));
    // The second member has no stored name, so it is named from the archive name m.gz without its
    // ending, plus the member index 1.
    assertArrayEquals(SECOND, read(new File(out, "m.1")));
  }

  @Test
  public void extractNextTakesOneMemberAtATime() throws Exception {
    File gz = twoMembers("pair.gz", "one\n".getBytes());
    ZipArchiver zip = archiver(gz);
    assertTrue(zip.hasMoreEntries());
    // readEntryInfo fills entryName from the next member's header before extractNext writes it, so
    // setting targetFile between the two calls redirects the output.
    zip.readEntryInfo();
    assertEquals("first.txt", zip.entryName);
    File chosen = new File(folder.getRoot(), "chosen.txt");
    zip.setTargetFile(chosen.getPath());
    zip.extractNext();
    assertArrayEquals("one\n".getBytes(), read(chosen));
    // After extractNext, uncompressedSize holds the 4 bytes of "one\n".
    assertEquals(4, zip.uncompressedSize);
    assertTrue(zip.hasMoreEntries());
    zip.readEntryInfo();
    assertEquals("", zip.entryName);
    // For an unnamed member, readEntryInfo also sets targetFile to the default name, which is
    // relative and carries no folder.
    assertEquals("pair.1", zip.targetFile);
  }

  @Test
  public void settingsAreSetAndQueried() throws Exception {
    ZipArchiver zip = new ZipArchiver(null, new Object());
    // A "key=value" string changes a setting, while a bare key returns that setting's current
    // value as a string.
    zip.applySettingString("encoding=ISO-8859-1");
    zip.applySettingString("overwritereadonlyfiles=true");
    assertEquals("ISO-8859-1", zip.applySettingString("encoding"));
    assertEquals("true", zip.applySettingString("overwritereadonlyfiles"));

    File gz = new File(folder.getRoot(), "e.gz");
    zip.setArchivePath(gz.getPath());
    zip.setTargetFile(file("e.txt", "x".getBytes()).getPath());
    // A name outside ASCII checks that the chosen encoding is used both when the name is written
    // and when readEntryInfo reads it back.
    zip.setEntryName("caf\u00e9");
    zip.compress();
    zip.readEntryInfo();
    assertEquals("caf\u00e9", zip.entryName);
  }

  @Test
  public void compressingAFileToItselfIsRefusedAndLeavesIt() throws Exception {
    File source = file("self.txt", SECOND);
    // The archive path and the source are the same file, so writing the archive would truncate the
    // very input being read.
    ZipArchiver zip = archiver(source);
    zip.setTargetFile(source.getPath());
    try {
      zip.compress();
      fail("compressed a file onto itself");
    }
    catch (ArchiveException expected) {
    }
    // After the refusal, the source must still hold all 70000 of its bytes.
    assertArrayEquals(SECOND, read(source));
  }

  @Test
  public void damagedCrcIsReported() throws Exception {
    byte[] packed = jdkGzip(SECOND);
    // packed.length - 8 is the first byte of the trailer's CRC-32; flipping one bit leaves the
    // deflate data valid, so only the CRC comparison can fail.
    packed[packed.length - 8] ^= 1;
    ZipArchiver zip = archiver(file("bad.gz", packed));
    zip.setExtractDir(folder.newFolder("bad").getPath());
    try {
      zip.extractAll();
      fail("a damaged CRC passed");
    }
    catch (ArchiveException expected) {
      assertTrue(expected.getMessage().contains("CRC"));
    }
  }

  @Test
  public void defaultNamesWhenNoNameIsStored() throws Exception {
    File out = folder.newFolder("plain");
    ZipArchiver zip = archiver(file("noname.bin", jdkGzip(SECOND)));
    zip.setExtractDir(out.getPath());
    zip.extractAll();
    // Unlike m.gz, an archive name without the .gz ending is kept whole, and the default name adds
    // the member index 0 and .unzipped.
    assertArrayEquals(SECOND, read(new File(out, "noname.bin.0.unzipped")));
  }
}
