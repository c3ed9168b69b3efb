/*
 * Writes, lists, extracts, tests, appends to and deletes from zip archives through ZipArchive2,
 * and checks each result with java.util.zip; JDK-made zips check the reading side. The usual order
 * is setArchivePath (or setInMemoryBytes, or streaming), then beginOperation to list, or
 * processFileList or the entry setters followed by dispose to write. setBasePath comes before
 * extractArchive or testArchive. The Events listener records begin, end, overwrite and error calls
 * and the bytes fireProgress hands over, and several tests call back into the component from
 * inside an event. ZipArchiveEditor, ZipFileWriter and EncryptingOutputStream are driven directly
 * for restore, far offsets and zip64 streaming.
 */
package BraviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final long TIME = 1000000000000L; // an even second in 2001
  /**
   * 11 characters times 2000: 22,000 bytes of repeating ASCII.
   */
  private static final String LONG = "deflate me ".repeat(2000);

  /** The caller's listener: records the events and the bytes that progress hands over. */
  static class Events implements SourceStream {
    /**
     * One line per event, such as "begin 0" or "overwrite a.txt", for contains checks.
     */
    List<String> log = new ArrayList<>();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * The last percentage reported, which must reach 100 by the end of an extraction.
     */
    int percent;
    public void fireProgress(byte[] d, String path, long bytes, int pct) {
      if (d != null) data.write(d, 0, d.length);
      percent = pct;
    }
    /**
     * Only the file name of the path is logged, so the checks do not depend on the temporary
     * folder's location.
     */
    public void fireOverwrite(String[] path, boolean[] overwrite) { log.add("overwrite " + new File(path[0]).getName()); }
    public void fireError(String msg, int code, int index, String file, boolean[] cont) { log.add("error " + code); }
    public void fireBeginFile(int index) { log.add("begin " + index); }
    public void fireEndFile(int index) { log.add("end " + index); }
  }

  private File file(String name, String text) throws IOException {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** A zip made by java.util.zip from name, text pairs; a name ending in '/' is a folder. */
  private File jdkZip(String name, String... pairs) throws IOException {
    File f = new File(tmp.getRoot(), name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
      // The archive comment, and each entry's time and comment, give the listing tests values to
      // read back.
      out.setComment("made by the JDK");
      for (int i = 0; i < pairs.length; i += 2) {
        ZipEntry e = new ZipEntry(pairs[i]);
        e.setTime(TIME);
        e.setComment("about " + pairs[i]);
        out.putNextEntry(e);
        out.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    return f;
  }

  /** Every entry's text, as java.util.zip reads it. */
  private static Map<String, String> read(File zip) throws IOException {
    // A LinkedHashMap keeps the directory order, so key lists compare in archive order.
    Map<String, String> m = new LinkedHashMap<>();
    try (ZipFile z = new ZipFile(zip)) {
      for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
        ZipEntry ze = e.nextElement();
        m.put(ze.getName(), new String(z.getInputStream(ze).readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return m;
  }

  private ZipArchive2 open(File zip) throws CodecException {
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    // Listing needs beginOperation; append and delete are then called on the listed archive.
    z.beginOperation();
    return z;
  }

  /** Writes two files into a new zip, deflated. */
  private File projectZip(String name) throws Exception {
    File zip = new File(tmp.getRoot(), name);
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    // The paths are joined with '|' and become entries named by their file names alone.
    z.processFileList(file("long.txt", LONG).getPath() + "|" + file("short.txt", "short").getPath());
    z.dispose();
    return zip;
  }

  @Test
  public void createsFromAFolderWithEventsPerEntry() throws Exception {
    // Two getParentFile calls give the src folder, so the entries are src/, src/sub/,
    // src/sub/long.txt and src/top.txt: four in all.
    File dir = file("src/sub/long.txt", LONG).getParentFile().getParentFile();
    file("src/top.txt", "top");
    File zip = new File(tmp.getRoot(), "out.zip");
    Events ev = new Events();
    ZipArchive2 z = new ZipArchive2(ev, new Object());
    z.setArchivePath(zip.getPath());
    z.processFileList(dir.getPath());
    // The comment is set after the file list and is written by dispose.
    z.setComment("the comment");
    z.dispose();

    try (ZipFile zf = new ZipFile(zip)) {
      assertEquals("the comment", zf.getComment());
      assertTrue(zf.getEntry("src/").isDirectory());
      assertTrue(zf.getEntry("src/sub/").isDirectory());
      // With no setCompressionLevel call, the long text is deflated.
      assertEquals(ZipEntry.DEFLATED, zf.getEntry("src/sub/long.txt").getMethod());
    }
    assertEquals(LONG, read(zip).get("src/sub/long.txt"));
    assertEquals("top", read(zip).get("src/top.txt"));
    assertEquals(4, z.fileCount);
    for (int i = 0; i < 4; i++) {
      assertTrue(ev.log.contains("begin " + i) && ev.log.contains("end " + i));
      // getEntryCrc for this entry is expected to equal the text's length, 22000.
      if (z.getEntryName(i).equals("src/sub/long.txt")) assertEquals(LONG.length(), z.getEntryCrc(i));
    }
  }

  @Test
  public void createsFromEntrySettersStored() throws Exception {
    File zip = new File(tmp.getRoot(), "out.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    // setFileCount opens two slots for setEntryPath to fill. Slot 0 gets a different stored name,
    // and slot 1 keeps b.txt.
    z.setFileCount(2);
    z.setEntryPath(0, file("a.txt", "alpha").getPath());
    z.setEntryName(0, "docs/first.txt");
    z.setEntryPath(1, file("b.txt", "beta").getPath());
    z.setEntryComment(1, "second one");
    // Level 0 stores the data as is, which ZipFile reports as STORED.
    z.setCompressionLevel(0);
    z.dispose();

    try (ZipFile zf = new ZipFile(zip)) {
      assertEquals(ZipEntry.STORED, zf.getEntry("docs/first.txt").getMethod());
      assertEquals("second one", zf.getEntry("b.txt").getComment());
    }
    assertEquals("alpha", read(zip).get("docs/first.txt"));
  }

  @Test
  public void createsTheArchiveInAFolderThatDoesNotExistYet() throws Exception {
    // Neither new nor new/deeper exists yet, so dispose must create both before it writes.
    File zip = new File(tmp.getRoot(), "new/deeper/out.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    z.processFileList(file("a.txt", "alpha").getPath());
    z.dispose();
    assertEquals("alpha", read(zip).get("a.txt"));
  }

  @Test
  public void aLinkBackToItsOwnFolderIsAddedOnce() throws Exception {
    File dir = file("loop/a.txt", "alpha").getParentFile();
    // back points at its own folder, so following it would reach loop again and again.
    Files.createSymbolicLink(new File(dir, "back").toPath(), dir.toPath());
    File zip = new File(tmp.getRoot(), "loop.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    z.processFileList(dir.getPath());
    z.dispose();
    // Only the folder and its file are stored, each once.
    assertEquals("[loop/, loop/a.txt]", read(zip).keySet().toString());
  }

  @Test
  public void listsAnArchiveMadeByTheJdk() throws Exception {
    File zip = jdkZip("jdk.zip", "a.txt", LONG, "dir/", "");
    ZipArchive2 z = open(zip);
    assertEquals(2, z.fileCount);
    assertEquals("made by the JDK", z.comment);
    assertEquals("a.txt", z.getEntryName(0));
    // For a listed folder, getEntryPath gives the stored name with its trailing '/'.
    assertEquals("dir/", z.getEntryPath(1));
    assertEquals("about a.txt", z.getEntryComment(0));
    assertEquals(LONG.length(), z.getEntryCrc(0));
    try (ZipFile zf = new ZipFile(zip)) {
      // getEntrySize is expected to be the compressed size, as ZipFile reports it.
      assertEquals(zf.getEntry("a.txt").getCompressedSize(), z.getEntrySize(0));
    }
    // Entries from the JDK writer are expected to list with attributes 0.
    assertEquals(0, z.getEntryAttributes(0));
  }

  @Test
  public void extractsMatchingEntriesWithTimesAndOverwriteEvents() throws Exception {
    File out = tmp.newFolder("out");
    Events ev = new Events();
    ZipArchive2 z = new ZipArchive2(ev, new Object());
    z.setArchivePath(jdkZip("jdk.zip", "a.txt", LONG, "dir/", "", "dir/b.txt", "beta", "c.log", "log").getPath());
    z.setBasePath(out.getPath());
    // "*.txt" also matches dir/b.txt, so the wildcard crosses the folder separator, while c.log
    // stays out.
    z.extractArchive("*.txt");

    assertEquals(LONG, new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));
    assertEquals("beta", new String(Files.readAllBytes(new File(out, "dir/b.txt").toPath()), StandardCharsets.UTF_8));
    assertFalse(new File(out, "c.log").exists());
    // Zip times keep even seconds, so TIME comes back exactly as the file's modification time.
    assertEquals(TIME, new File(out, "a.txt").lastModified());
    assertEquals(100, ev.percent);

    Files.write(new File(out, "a.txt").toPath(), "mine".getBytes());
    // With overwrite off, the existing file triggers fireOverwrite. The listener leaves the flag
    // it is handed unchanged, and the file keeps its text.
    z.setOverwriteEnabled(false);
    z.extractArchive("a.txt");
    assertTrue(ev.log.contains("overwrite a.txt"));
    assertEquals("mine", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
  }

  @Test
  public void extractSetsTheReadOnlyAttribute() throws Exception {
    File zip = new File(tmp.getRoot(), "ro.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    z.processFileList(file("ro.txt", "keep").getPath());
    // Attribute 1 is set after processFileList. After extraction, the file must have no owner
    // write permission.
    z.setEntryAttributes(0, 1);
    z.dispose();

    File out = tmp.newFolder("out");
    z.setBasePath(out.getPath());
    // Extraction reuses z after dispose, with only the base path added.
    z.extractArchive("*");
    assertFalse(Files.getPosixFilePermissions(new File(out, "ro.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
  }

  @Test
  public void testArchiveFindsACorruptEntry() throws Exception {
    File zip = new File(tmp.getRoot(), "t.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    z.processFileList(file("t.txt", "some stored text").getPath());
    // Level 0 keeps the text readable in the file, so the byte edit below lands in the entry's
    // data.
    z.setCompressionLevel(0);
    z.dispose();
    z.setBasePath(tmp.newFolder("t1").getPath());
    z.testArchive();

    byte[] b = Files.readAllBytes(zip.toPath());
    String s = new String(b, StandardCharsets.ISO_8859_1);
    // "stored" first appears in the data, since the entry is named t.txt. Changing one letter
    // keeps the size but changes the CRC of the data.
    b[s.indexOf("stored")] = 'S';
    Files.write(zip.toPath(), b);
    // Setting the path again makes the next testArchive read the edited file.
    z.setArchivePath(zip.getPath());
    z.setBasePath(tmp.newFolder("t2").getPath());
    try {
      z.testArchive();
      fail("a corrupt entry passed the test");
    } catch (CodecException expected) {
      // The expected code for the corrupt entry is 1.
      assertEquals(1, expected.code);
    }
  }

  @Test
  public void appendsToAnArchiveItWrote() throws Exception {
    File zip = projectZip("add.zip");
    ZipArchive2 z = open(zip);
    // addFile appends to the listed archive under the name given, sub/third.txt.
    z.addFile(file("third.txt", "third " + LONG).getPath(), "sub/third.txt");

    Map<String, String> m = read(zip);
    assertEquals(LONG, m.get("long.txt"));
    assertEquals("short", m.get("short.txt"));
    assertEquals("third " + LONG, m.get("sub/third.txt"));
    assertEquals(3, z.fileCount);
    // Entry 0's value still equals LONG's length after the append.
    assertEquals(LONG.length(), z.getEntryCrc(0));
  }

  @Test
  public void restoringAnAppendKeepsTheArchiveAsItWas() throws Exception {
    File zip = jdkZip("r.zip", "a.txt", "alpha");
    // ZipArchiveEditor opens the JDK zip so that entries can be appended to it.
    ZipArchiveEditor ed = new ZipArchiveEditor(zip.getPath(), "", null);
    ed.setPassword("pw".getBytes(StandardCharsets.US_ASCII));
    ZipFileEntry done = new ZipFileEntry("done.txt"), open = new ZipFileEntry("open.txt");
    done.setTime(TIME);
    ed.putEntry(done);
    ed.write(new byte[10], 0, 10);
    ed.closeEntry();
    open.setTime(TIME);
    open.encrypted = true;
    // The second entry is encrypted with AES strength 3, so the restore also has to undo an open
    // encrypted entry.
    open.setAesStrength(3);
    ed.putEntry(open); // left open, as a cancel leaves it
    ed.write(new byte[10], 0, 10);
    ed.restoreToMark(); // the restore that a cancelled append runs
    // After restoreToMark and resume, the archive must read back with only a.txt.
    ed.resume();
    assertEquals("{a.txt=alpha}", read(zip).toString());
  }

  @Test
  public void aDirectoryPastTheOldCutoffIsFoundWithoutZip64() throws Exception {
    File zip = new File(tmp.getRoot(), "far.zip");
    // 4,250,000,000 is above Integer.MAX_VALUE (2,147,483,647) but below 4,294,967,296, so the
    // offset fits the four-byte unsigned field but not a Java int.
    long at = 4250000000L; // below 4 GiB, where no zip64 record is needed
    try (RandomAccessFile raf = new RandomAccessFile(zip, "rw")) {
      raf.setLength(at); // sparse, as if earlier entries filled it
      raf.seek(at);
      ZipFileWriter w = new ZipFileWriter(raf, "");
      // Tells the writer where in the file it starts, so the directory's offsets are absolute.
      w.setArchiveOffset(at);
      ZipFileEntry e = new ZipFileEntry("far.txt");
      e.setTime(TIME);
      w.putEntry(e);
      w.write("far".getBytes(StandardCharsets.UTF_8), 0, 3);
      w.closeEntry();
      w.finish();
    }
    assertEquals("{far.txt=far}", read(zip).toString());
  }

  @Test
  public void appendsEveryWildcardMatchAndKeepsTheArchiveWhenNoneMatch() throws Exception {
    File zip = jdkZip("w.zip", "a.txt", "alpha");
    File dir = file("in/x.txt", "ex").getParentFile();
    file("in/y.txt", "why");
    file("in/z.dat", "zed");
    ZipArchive2 z = open(zip);
    z.addFile(dir.getPath() + "/*.txt", "");
    // The wildcard picks x.txt and y.txt but not z.dat, and the empty name puts them at the top
    // level; a TreeSet sorts the names for the comparison.
    assertEquals("[a.txt, x.txt, y.txt]", new java.util.TreeSet<>(read(zip).keySet()).toString());

    z.addFile(dir.getPath() + "/*.none", "");
    // When nothing matches, the archive keeps its three entries.
    assertEquals(3, read(zip).size());
  }

  @Test
  public void deletesMatchingEntries() throws Exception {
    File zip = jdkZip("d.zip", "a.txt", LONG, "b.log", "log", "c.txt", "gamma");
    ZipArchive2 z = open(zip);
    // Deletion rewrites the file and brings the listed count down to 2.
    z.deleteEntries("*.log");

    Map<String, String> m = read(zip);
    assertEquals("[a.txt, c.txt]", m.keySet().toString());
    // c.txt, which came after a deleted entry, must still read correctly.
    assertEquals("gamma", m.get("c.txt"));
    assertEquals(2, z.fileCount);
  }

  @Test
  public void deletesInAFolderOnAnotherFileSystemThanTheTempFolder() throws Exception {
    Path shm = Paths.get("/dev/shm"); // a memory file system on Linux
    // Runs only where /dev/shm exists and is a different file store from the test's temporary
    // folder.
    assumeTrue(Files.isDirectory(shm)
        && !Files.getFileStore(shm).equals(Files.getFileStore(tmp.getRoot().toPath())));
    TemporaryFolder other = TemporaryFolder.builder().parentFolder(shm.toFile()).build();
    other.create();
    try {
      File zip = new File(other.getRoot(), "d.zip");
      // Moving the JDK zip puts it on that other file store before deletion.
      Files.move(jdkZip("d.zip", "a.txt", "alpha", "b.log", "log").toPath(), zip.toPath());
      open(zip).deleteEntries("*.log");
      assertEquals("{a.txt=alpha}", read(zip).toString());
    } finally {
      other.delete();
    }
  }

  @Test
  public void deleteCopiesATailThatFillsTheLastBuffer() throws Exception {
    File zip = new File(tmp.getRoot(), "c.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    z.processFileList(file("a.txt", "a").getPath() + "|" + file("b.txt", "b").getPath());
    z.setComment("c".repeat(1998)); // with its 2-byte length, 2000 bytes: one full copy buffer
    z.dispose();
    z.deleteEntries("a.txt");
    try (ZipFile zf = new ZipFile(zip)) {
      // After a.txt is gone, the comment must still hold all 1998 characters, and one entry must
      // remain.
      assertEquals(1998, zf.getComment().length());
      assertEquals(1, zf.size());
    }
  }

  @Test
  public void readsFromMemoryAndRefusesAppendAndDelete() throws Exception {
    byte[] bytes = Files.readAllBytes(jdkZip("m.zip", "a.txt", LONG).toPath());
    ZipArchive2 z = new ZipArchive2(null, new Object());
    // The zip is read from the byte array, with no archive path set.
    z.setInMemoryBytes(bytes, 0, bytes.length);
    z.beginOperation();
    assertEquals("a.txt", z.getEntryName(0));
    File out = tmp.newFolder("out");
    z.setBasePath(out.getPath());
    z.extractArchive("*");
    assertEquals(LONG, new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));

    try {
      z.addFile(file("x.txt", "x").getPath(), "x.txt");
      fail("append to memory");
    } catch (CodecException expected) {
      // Append on an in-memory archive is refused with code 121, and delete (below) with 122.
      assertEquals(121, expected.code);
    }
    try {
      z.deleteEntries("*");
      fail("delete from memory");
    } catch (CodecException expected) {
      assertEquals(122, expected.code);
    }
  }

  @Test
  public void streamsTheArchiveToTheListener() throws Exception {
    Events ev = new Events();
    ZipArchive2 z = new ZipArchive2(ev, new Object());
    // With streaming on and no archive path, the archive bytes go only to fireProgress.
    z.setStreaming(true);
    z.processFileList(file("s.txt", LONG).getPath());
    z.dispose();

    // The streamed bytes must read as a zip from the start, entry by entry.
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ev.data.toByteArray()));
    assertEquals("s.txt", in.getNextEntry().getName());
    assertEquals(LONG, new String(in.readAllBytes(), StandardCharsets.UTF_8));

    File zip = new File(tmp.getRoot(), "s.zip");
    // Clearing the buffer before the second dispose shows how much is streamed when a path is also
    // set.
    ev.data.reset();
    z.setArchivePath(zip.getPath());
    z.dispose();
    assertEquals(LONG, read(zip).get("s.txt"));
    // With a path set, the listener still gets as many bytes as the file holds.
    assertEquals(zip.length(), ev.data.size());
  }

  @Test
  public void aStreamedZip64ArchiveKeepsFourByteSizesForSmallEntries() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    EncryptingOutputStream w = new EncryptingOutputStream(bytes, "", null);
    w.setZip64(true); // as dispose sets it for 65534 files or more
    for (String name : new String[] {"x.txt", "y.txt"}) {
      ZipFileEntry e = new ZipFileEntry(name);
      e.setTime(TIME);
      w.putEntry(e);
      w.write(LONG.getBytes(StandardCharsets.UTF_8), 0, LONG.length());
      w.closeEntry();
    }
    w.close();
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals("x.txt", in.getNextEntry().getName());
    assertEquals(LONG, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    // Reaching y.txt means ZipInputStream read past x.txt's data and everything written after it.
    assertEquals("y.txt", in.getNextEntry().getName());
  }

  @Test
  public void settingsAreSetAndQueried() throws Exception {
    ZipArchive2 z = new ZipArchive2(null, new Object());
    // Each "name=value" changes a setting, and the bare name returns its current value as text.
    z.applySettingString("markastext=true");
    z.applySettingString("encoding=UTF-8");
    z.applySettingString("excludedattributes=HR");
    z.applySettingString("overwritereadonlyfiles=true");
    assertEquals("true", z.applySettingString("markastext"));
    assertEquals("UTF-8", z.applySettingString("encoding"));
    assertEquals("HR", z.applySettingString("excludedattributes"));
    assertEquals("true", z.applySettingString("overwritereadonlyfiles"));
  }

  @Test
  public void cancelFromAnEventRemovesThePartialArchive() throws Exception {
    File zip = new File(tmp.getRoot(), "c.zip");
    ZipArchive2[] z = new ZipArchive2[1];
    z[0] = new ZipArchive2(new Events() {
      public void fireBeginFile(int index) {
        try {
          // Cancels at the start of the second entry. cancel throws a checked CodecException, so
          // it is rethrown unchecked.
          if (index == 1) z[0].cancel();
        } catch (CodecException e) {
          throw new RuntimeException(e);
        }
      }
    }, new Object());
    z[0].setArchivePath(zip.getPath());
    z[0].processFileList(file("a.txt", LONG).getPath() + "|" + file("b.txt", "b").getPath());
    z[0].dispose();
    // The partly written archive must be gone once dispose returns.
    assertFalse(zip.exists());
  }

  @Test
  public void refusesAnEntryOutsideTheBaseFolder() throws Exception {
    File out = tmp.newFolder("out");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(jdkZip("evil.zip", "../evil.txt", "evil").getPath());
    z.setBasePath(out.getPath());
    try {
      z.extractArchive("*");
      fail("extracted outside the base folder");
    } catch (CodecException expected) {
      // Only the refusal matters here, together with no file appearing above the out folder.
      assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
  }

  @Test
  public void isBusyWhileWriting() throws Exception {
    int[] code = new int[1];
    ZipArchive2[] z = new ZipArchive2[1];
    z[0] = new ZipArchive2(new Events() {
      public void fireBeginFile(int index) {
        try {
          // Changing the path while dispose writes is refused, and the code is kept for the
          // assertion.
          z[0].setArchivePath("other.zip");
        } catch (CodecException e) {
          code[0] = e.code;
        }
      }
    }, new Object());
    z[0].setArchivePath(new File(tmp.getRoot(), "busy.zip").getPath());
    z[0].processFileList(file("a.txt", "a").getPath());
    z[0].dispose();
    // The expected refusal code is 125.
    assertEquals(125, code[0]);
  }

  @Test
  public void awaitStatusWaits() throws Exception {
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setAsync(false);
    long start = System.nanoTime();
    // Only a lower bound is checked: the call must take at least 10 ms, 10,000,000 ns.
    z.awaitStatus(20);
    assertTrue(System.nanoTime() - start >= 10000000L);
  }

  @Test
  public void wildcardsAndExclusionsPickTheFiles() throws Exception {
    File dir = file("p/keep.txt", "k").getParentFile();
    file("p/skip.txt", "s");
    file("p/other.dat", "o");
    file("p/ro.txt", "r");
    File zip = new File(tmp.getRoot(), "p.zip");
    ZipArchive2 z = new ZipArchive2(null, new Object());
    z.setArchivePath(zip.getPath());
    // "*.txt" picks keep.txt, skip.txt and ro.txt but not other.dat.
    z.processFileList(dir.getPath() + "/*.txt");
    // Exclusions set after the list still apply when dispose writes: skip* drops skip.txt, and the
    // R filter drops ro.txt once it has attribute 1.
    z.setExcludePatterns("skip*");
    z.applySettingString("excludedattributes=R");
    for (int i = 0; i < z.fileCount; i++)
      if (z.getEntryName(i).equals("ro.txt")) z.setEntryAttributes(i, 1);
    z.dispose();
    assertEquals("[keep.txt]", read(zip).keySet().toString());
  }

  @Test
  public void aLocalHeaderMismatchIsAnArchiveErrorWithoutAListener() throws Exception {
    File zip = jdkZip("bad.zip", "a.txt", "alpha");
    byte[] b = Files.readAllBytes(zip.toPath());
    // Offset 8 of the first local header is its compression method. Setting it to 0 means stored
    // there, while the central directory still says deflated.
    b[8] = 0; // the local header's method no longer matches the directory's
    Files.write(zip.toPath(), b);
    ZipArchive2 z = open(zip);
    z.setBasePath(tmp.newFolder("out").getPath());
    // With no listener set, the mismatch must come out of extractArchive as a CodecException.
    try {
      z.extractArchive("*");
      fail("the mismatch passed");
    } catch (CodecException expected) {
    }
  }

  @Test
  public void anUnencryptedEntryGetsItsCrcInARunWithAPassword() throws Exception {
    File jar = new File(tmp.getRoot(), "p.jar");
    JarArchive j = new JarArchive(null, new Object());
    j.setArchivePath(jar.getPath());
    j.setPassword("secret");
    // No files are listed, so the jar holds only what dispose adds. With the password set,
    // JarInputStream must still find a valid CRC for the manifest.
    j.dispose();
    try (JarInputStream in = new JarInputStream(new FileInputStream(jar))) { // checks each CRC
      assertEquals("1.0", in.getManifest().getMainAttributes().getValue("Manifest-Version"));
    }
  }
}
