/*
 * Creates jars with JarArchive and reads them back with java.util.jar, and reads JDK-made jars
 * with JarArchive. A writer is set up with setArchivePath, then processFileList or the entry
 * setters, an optional manifest and an optional password, and dispose writes the file. A reader
 * needs beginOperation before manifestPath is known, and setBasePath before extractArchive.
 */
package BraviFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;
import java.util.zip.ZipEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarArchiveTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * 21 characters times 500: 10,500 bytes of ASCII used as entry content.
   */
  private static final String CODE = "not really byte code ".repeat(500);

  private File file(String name, String text) throws IOException {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String text(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * A null manifest leaves the default manifest in place. The files are joined with '|', the
   * separator processFileList splits on.
   */
  private File newJar(String manifest, String... files) throws Exception {
    File jar = new File(tmp.getRoot(), "out.jar");
    JarArchive j = new JarArchive(null, new Object());
    if (manifest != null) j.setManifestPath(manifest);
    j.setArchivePath(jar.getPath());
    j.processFileList(String.join("|", files));
    j.dispose();
    return jar;
  }

  private static String mainAttribute(File jar, String name) throws IOException {
    try (JarFile jf = new JarFile(jar)) {
      return jf.getManifest().getMainAttributes().getValue(name);
    }
  }

  @Test
  public void createsAJarWithTheDefaultManifestFirst() throws Exception {
    // Two getParentFile calls give the classes folder, so the entry name keeps its classes/
    // prefix.
    File dir = file("classes/p/A.class", CODE).getParentFile().getParentFile();
    File jar = new File(tmp.getRoot(), "out.jar");
    JarArchive j = new JarArchive(null, new Object());
    j.setArchivePath(jar.getPath());
    j.processFileList(dir.getPath() + "|" + file("r.txt", "res").getPath());
    // fileCount - 1 is the last entry, r.txt, which is renamed to a non-ASCII name that JarFile
    // must still find.
    j.setEntryName(j.fileCount - 1, "caf\u00e9.txt");
    j.dispose();

    try (JarFile jf = new JarFile(jar)) {
      List<JarEntry> all = Collections.list(jf.entries());
      // The jar must start with META-INF/, carrying exactly the four-byte extra field below.
      // META-INF/MANIFEST.MF must come next, holding the default manifest with version 1.0.
      assertEquals("META-INF/", all.get(0).getName());
      assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xCA, 0, 0}, all.get(0).getExtra());
      assertEquals("META-INF/MANIFEST.MF", all.get(1).getName());
      assertEquals("1.0", jf.getManifest().getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION));
      assertEquals(CODE, new String(jf.getInputStream(jf.getEntry("classes/p/A.class")).readAllBytes(), StandardCharsets.UTF_8));
      assertEquals("res", new String(jf.getInputStream(jf.getEntry("caf\u00e9.txt")).readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void readsAJarMadeByTheJdkAndExtractsItsManifest() throws Exception {
    File jar = new File(tmp.getRoot(), "jdk.jar");
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "p.Main");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
      out.putNextEntry(new JarEntry("p/data.txt"));
      out.write(CODE.getBytes(StandardCharsets.UTF_8));
    }
    File outDir = tmp.newFolder("out");
    JarArchive j = new JarArchive(null, new Object());
    j.setArchivePath(jar.getPath());
    j.beginOperation();
    // beginOperation finds the manifest and records its entry name in manifestPath.
    assertEquals("META-INF/MANIFEST.MF", j.manifestPath);

    j.setBasePath(outDir.getPath());
    // Setting manifestPath before extraction names the file the manifest is written to, here
    // out/copy.mf.
    j.setManifestPath("copy.mf");
    j.extractArchive("META-INF/MANIFEST.MF");
    assertEquals("p.Main", new Manifest(Files.newInputStream(new File(outDir, "copy.mf").toPath()))
        .getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
    // "*.txt" matches p/data.txt across the folder separator, and the file is written under its
    // full entry path.
    j.extractArchive("*.txt");
    assertEquals(CODE, text(new File(outDir, "p/data.txt")));
  }

  @Test
  public void roundTripsWithAPassword() throws Exception {
    File jar = new File(tmp.getRoot(), "pw.jar");
    JarArchive j = new JarArchive(null, new Object());
    j.setArchivePath(jar.getPath());
    j.processFileList(file("A.class", CODE).getPath());
    // The password is set after the file list and before dispose, which is when the entries are
    // written.
    j.setPassword("secret");
    j.dispose();

    File outDir = tmp.newFolder("out");
    JarArchive r = new JarArchive(null, new Object());
    r.setArchivePath(jar.getPath());
    // The reader needs the same password before beginOperation to get the text back unchanged.
    r.setPassword("secret");
    r.beginOperation();
    r.setBasePath(outDir.getPath());
    r.extractArchive("*.class");
    assertEquals(CODE, text(new File(outDir, "A.class")));
  }

  @Test
  public void anArchiveWithoutAManifestIsRefused() throws Exception {
    File zip = new File(tmp.getRoot(), "plain.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("a.txt"));
    }
    JarArchive j = new JarArchive(null, new Object());
    j.setArchivePath(zip.getPath());
    try {
      j.beginOperation();
      fail("no manifest passed");
    } catch (CodecException expected) {
      // A zip with no manifest entry is refused with code 120.
      assertEquals(120, expected.code);
    }
  }

  @Test
  public void aGivenManifestReplacesTheDefault() throws Exception {
    // The blank line ends the manifest's main section.
    File mf = file("my.mf", "Manifest-Version: 1.0\nMain-Class: p.A\n\n");
    File jar = newJar(mf.getPath(), file("A.class", CODE).getPath());
    assertEquals("p.A", mainAttribute(jar, "Main-Class"));
  }

  @Test
  public void anExistingManifestEntryIsKept() throws Exception {
    File jar = new File(tmp.getRoot(), "kept.jar");
    JarArchive j = new JarArchive(null, new Object());
    j.setArchivePath(jar.getPath());
    // The two entries are made with the setters. Entry 1 takes the manifest's entry name, so no
    // default manifest is added and its X-Mine attribute survives.
    j.setFileCount(2);
    j.setEntryPath(0, file("A.class", CODE).getPath());
    j.setEntryPath(1, file("mine.mf", "Manifest-Version: 1.0\nX-Mine: yes\n\n").getPath());
    j.setEntryName(1, "META-INF/MANIFEST.MF");
    j.dispose();

    assertEquals("yes", mainAttribute(jar, "X-Mine"));
    List<String> names = new ArrayList<>();
    try (JarFile jf = new JarFile(jar)) {
      for (JarEntry e : Collections.list(jf.entries())) names.add(e.getName());
    }
    // META-INF/ still comes first, but the given manifest keeps its place after A.class instead of
    // being moved to second.
    assertEquals("[META-INF/, A.class, META-INF/MANIFEST.MF]", names.toString());
  }
}
