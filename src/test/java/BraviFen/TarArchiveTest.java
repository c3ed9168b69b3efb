/*
 * Exercises TarArchive on plain and gzip-wrapped tar files: writing from a file list or per-entry
 * setters, listing with beginOperation, extracting, testing, deleting, appending, and streaming
 * the archive to a listener instead of a file. Foreign archives are built byte by byte in ustar
 * layout, so the reading side does not rest only on the class's own writer. Each TarArchive gets
 * setArchivePath and setGzipped first. Writing happens in dispose, listing needs beginOperation,
 * and extraction needs setBasePath.
 */
package BraviFen;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TarArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File src;

    /** The caller's listener: keeps streamed bytes and counts the entries begun. */
    static class Events implements CryptoStream {
        /**
         * Collects every non-null chunk that fireProgress hands over; in streaming mode these
         * chunks are the archive itself.
         */
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Counts fireBeginFile calls, which should be one per entry processed.
         */
        int begun;
        public void fireProgress(byte[] d, String path, long bytes, int pct) {
            if (d != null) data.write(d, 0, d.length);
        }
        public void fireOverwrite(String[] p, boolean[] o) {}
        public void fireError(String s, int code, int i, String f, boolean[] cont) {}
        public void fireBeginFile(int i) { begun++; }
        public void fireEndFile(int i) {}
    }

    @Before
    public void files() throws Exception {
        // Each test starts from src holding a.txt (10 bytes), the folder dir and dir/b.log (9
        // bytes).
        src = tmp.newFolder("src");
        write(new File(src, "a.txt"), "hello tar\n");
        new File(src, "dir").mkdir();
        write(new File(src, "dir/b.log"), "log line\n");
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.US_ASCII));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * Sets only the path and the gzip choice; the caller then decides whether to list, extract,
     * delete or write.
     */
    private static TarArchive open(File archive, boolean gz) throws Exception {
        TarArchive tar = new TarArchive(null, new Object());
        tar.setArchivePath(archive.getPath());
        tar.setGzipped(gz);
        return tar;
    }

    /** A header block and data as GNU tar writes them in ustar format. */
    private static byte[] ustar(String name, char type, String mode, String link, String data) {
        byte[] d = data.getBytes(StandardCharsets.US_ASCII);
        // One header block plus the data rounded up to whole 512-byte blocks. For example, "abc"
        // gives 512 + 512 = 1024 bytes, and an empty entry gives just 512.
        byte[] b = new byte[512 + (d.length + 511) / 512 * 512];
        field(b, 0, name);
        // The numeric fields are octal text. The "0000" prefix plus a 3-digit mode makes 7 digits,
        // size and mtime use 11, and each is followed by a zero byte already in the array.
        field(b, 100, "0000" + mode);
        field(b, 124, String.format("%011o", d.length));
        // The mtime field holds 1700000000 seconds; extraction must turn it into 1700000000000 ms.
        field(b, 136, String.format("%011o", 1700000000L));
        b[156] = (byte) type;
        field(b, 157, link);
        // "ustar" followed by version "00" marks the ustar format.
        field(b, 257, "ustar");
        field(b, 263, "00");
        // The checksum is the byte sum of the header, taken while its own eight bytes are spaces.
        Arrays.fill(b, 148, 156, (byte) ' ');
        int sum = 0;
        for (int i = 0; i < 512; i++) sum += b[i] & 0xff;
        // The checksum is written as six octal digits, then a zero byte at 154, with the space
        // left standing at 155.
        field(b, 148, String.format("%06o", sum));
        b[154] = 0;
        System.arraycopy(d, 0, b, 512, d.length);
        return b;
    }

    private static void field(byte[] b, int off, String s) {
        // Names are written as UTF-8 bytes, which readsANonAsciiName relies on.
        byte[] v = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(v, 0, b, off, v.length);
    }

    /** Entries followed by zero blocks up to a 10240-byte record, as GNU tar ends an archive. */
    private File foreign(String name, boolean gz, byte[]... entries) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] e : entries) all.write(e);
        // Pads to the next multiple of 10240. For example, entries of 512 + 1024 + 1024 + 512 =
        // 3072 bytes get 7168 zero bytes, and a total already on a multiple gets a whole extra
        // record.
        all.write(new byte[10240 - all.size() % 10240]);
        File f = new File(tmp.getRoot(), name);
        try (OutputStream out = gz ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
            all.writeTo(out);
        }
        return f;
    }

    private File create(String name, boolean gz) throws Exception {
        File archive = new File(tmp.getRoot(), name);
        TarArchive tar = open(archive, gz);
        // The list gives a.txt, dir and dir/b.log as entries 0 to 2. setFileCount(4) then adds
        // slot 3, which gets only a name and a link target, and checkList reads it back as a link.
        tar.processFileList(src + "/a.txt|" + src + "/dir");
        // Permissions are octal digit strings. Entry 0 is stored as 600, while dir keeps the 755
        // that checkList expects.
        tar.setPermissions(0, "600");
        tar.setFileCount(4);
        tar.setEntryName(3, "lnk");
        tar.setLinkName(3, "a.txt");
        tar.dispose();
        return archive;
    }

    private void checkList(TarArchive tar) throws Exception {
        tar.beginOperation();
        assertEquals(4, tar.fileCount);
        assertEquals("a.txt", tar.getEntryName(0));
        assertEquals(10, tar.getEntrySize(0));
        assertEquals("600", tar.getPermissions(0));
        // Tar keeps whole seconds, so the file time comes back truncated: 1234567 ms would be
        // expected as 1234000.
        assertEquals(new File(src, "a.txt").lastModified() / 1000 * 1000, tar.getEntryModifiedTime(0));
        assertEquals("dir", tar.getEntryName(1));
        assertEquals("755", tar.getPermissions(1));
        assertEquals("dir/b.log", tar.getEntryName(2));
        assertEquals(9, tar.getEntrySize(2));
        assertEquals("a.txt", tar.getLinkName(3));
    }

    @Test
    public void createAndList() throws Exception {
        checkList(open(create("p.tar", false), false));
        File gz = create("p.tar.gz", true);
        checkList(open(gz, true));
        // The JDK reads the gzip wrapper, and the tar inside lists the same.
        File inner = new File(tmp.getRoot(), "inner.tar");
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
            Files.copy(in, inner.toPath());
        }
        checkList(open(inner, false));
    }

    @Test
    public void streamingSendsTheArchiveToTheListener() throws Exception {
        Events plain = new Events(), gz = new Events();
        for (Events ev : new Events[] {plain, gz}) {
            TarArchive tar = new TarArchive(ev, new Object());
            tar.setGzipped(ev == gz);
            // With streaming on and no archive path, dispose hands the archive bytes to the
            // listener through fireProgress.
            tar.setStreaming(true);
            tar.processFileList(src + "/a.txt|" + src + "/dir");
            tar.dispose();
        }
        File f = new File(tmp.getRoot(), "s.tar");
        Files.write(f.toPath(), plain.data.toByteArray());
        TarArchive tar = open(f, false);
        tar.beginOperation();
        // The streamed tar lists the three entries the file list gives.
        assertEquals(3, tar.fileCount);
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz.data.toByteArray()));
        // The gzip stream must unwrap to exactly the bytes of the plain stream.
        assertArrayEquals(plain.data.toByteArray(), in.readAllBytes());
    }

    @Test
    public void extractsForeignArchive() throws Exception {
        for (boolean gz : new boolean[] {false, true}) {
            // A folder, two files, and a symbolic link (type 2) that points at d/a.txt.
            File archive = foreign(gz ? "g.tgz" : "g.tar", gz,
                ustar("d/", '5', "755", "", ""), ustar("d/a.txt", '0', "644", "", "abc"),
                ustar("d/b.log", '0', "644", "", "xyz"), ustar("l", '2', "777", "d/a.txt", ""));
            File out = new File(tmp.getRoot(), "out" + gz);
            TarArchive tar = open(archive, gz);
            tar.beginOperation();
            assertEquals("d/a.txt", tar.getLinkName(3));
            tar.setBasePath(out.getPath());
            tar.extractArchive("d/*.txt|d/");
            assertEquals("abc", read(new File(out, "d/a.txt")));
            // The header's 1700000000 seconds come back as milliseconds.
            assertEquals(1700000000000L, new File(out, "d/a.txt").lastModified());
            assertFalse(new File(out, "d/b.log").exists());
        }
    }

    @Test
    public void testArchiveReadsEveryEntry() throws Exception {
        for (boolean gz : new boolean[] {false, true}) {
            Events ev = new Events();
            TarArchive tar = new TarArchive(ev, new Object());
            tar.setArchivePath(create(gz ? "t.tgz" : "t.tar", gz).getPath());
            tar.setGzipped(gz);
            tar.setBasePath(tmp.newFolder("t" + gz).getPath());
            tar.testArchive();
            // testArchive must begin each of the four entries that create writes.
            assertEquals(4, ev.begun);
        }
    }

    @Test
    public void deleteRemovesMatchingEntries() throws Exception {
        File archive = create("d.tar", false);
        // "*.log" removes dir/b.log and "lnk" removes the link, leaving a.txt and dir.
        open(archive, false).deleteEntries("*.log|lnk");
        TarArchive tar = open(archive, false);
        tar.beginOperation();
        assertEquals(2, tar.fileCount);
        assertEquals("dir", tar.getEntryName(1));
    }

    @Test
    public void deleteKeepsAnArchiveOnAnotherFileSystem() throws Exception {
        File shm = new File("/dev/shm");
        // Runs only where /dev/shm is a folder on a different file store from the test's temporary
        // folder, so deletion works on an archive stored apart from it.
        assumeTrue(shm.isDirectory() && !Files.getFileStore(shm.toPath())
            .equals(Files.getFileStore(tmp.getRoot().toPath())));
        File archive = File.createTempFile("del", ".tar", shm);
        try {
            Files.copy(create("o.tar", false).toPath(), archive.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            open(archive, false).deleteEntries("*.log");
            TarArchive tar = open(archive, false);
            tar.beginOperation();
            // Of the four entries only dir/b.log matches, so three remain.
            assertEquals(3, tar.fileCount);
        } finally {
            archive.delete();
        }
    }

    @Test
    public void appendGoesBeforeTheEndBlocks() throws Exception {
        // The foreign archive holds x.txt followed by zero bytes up to 10240. The appended entry
        // must still be found when the archive is extracted afterwards.
        File archive = foreign("ap.tar", false, ustar("x.txt", '0', "644", "", "x"));
        // The second argument is the entry name to store, so the file goes under new/ in the
        // archive.
        open(archive, false).appendFile(new File(src, "a.txt").getPath(), "new/a.txt");
        TarArchive tar = open(archive, false);
        tar.setBasePath(tmp.newFolder("ap").getPath());
        tar.extractArchive("*");
        assertEquals("hello tar\n", read(new File(tmp.getRoot(), "ap/new/a.txt")));
    }

    @Test
    public void appendDirectoryWritesADirectoryEntry() throws Exception {
        File archive = create("ad.tar", false);
        TarArchive tar = open(archive, false);
        tar.beginOperation();
        // Appending after beginOperation adds to the listed entries, so fileCount grows from 4 to
        // 5. A folder source must become a folder entry.
        tar.appendFile(new File(src, "dir").getPath(), "newdir");
        assertEquals(5, tar.fileCount);
        tar.setBasePath(tmp.newFolder("ad").getPath());
        tar.extractArchive("newdir");
        assertTrue(new File(tmp.getRoot(), "ad/newdir").isDirectory());
    }

    @Test
    public void readsAHundredByteName() throws Exception {
        // 96 characters plus ".txt" make exactly 100 bytes, filling the name field with no zero
        // byte after it.
        String name = String.join("", java.util.Collections.nCopies(96, "n")) + ".txt";
        TarArchive tar = open(foreign("n.tar", false, ustar(name, '0', "644", "", "n")), false);
        tar.beginOperation();
        assertEquals(name, tar.getEntryName(0));
    }

    @Test
    public void refusesANameOverAHundredBytes() throws Exception {
        // 97 + 4 = 101 bytes, one more than the name field holds, so dispose must fail with code
        // 103.
        File f = new File(src, String.join("", java.util.Collections.nCopies(97, "n")) + ".txt");
        write(f, "n");
        TarArchive tar = open(new File(tmp.getRoot(), "l.tar"), false);
        tar.processFileList(f.getPath());
        try {
            tar.dispose(); // the name would run into the mode and size fields
            fail();
        } catch (CodecException e) {
            assertEquals(103, e.code);
        }
    }

    @Test
    public void readsANonAsciiName() throws Exception {
        // Runs only under a UTF-8 default charset, since the header holds the name's UTF-8 bytes.
        assumeTrue(java.nio.charset.Charset.defaultCharset().equals(StandardCharsets.UTF_8));
        File archive = foreign("u.tar", false, ustar("caf\u00e9.txt", '0', "644", "", "c"));
        TarArchive tar = open(archive, false);
        tar.beginOperation();
        assertEquals("caf\u00e9.txt", tar.getEntryName(0));
    }

    @Test
    public void refusesAPathOutsideTheBaseFolder() throws Exception {
        // "../evil.txt" would resolve to the parent of the base folder.
        TarArchive tar = open(foreign("e.tar", false, ustar("../evil.txt", '0', "644", "", "e")), false);
        tar.setBasePath(tmp.newFolder("base").getPath());
        try {
            tar.extractArchive("*");
            fail();
        } catch (CodecException e) {
            // The expected code is 113, and no file may have been written outside the base folder.
            assertEquals(113, e.code);
        }
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void busyComponentRefusesChanges() throws Exception {
        final TarArchive[] tar = new TarArchive[1];
        final int[] code = new int[1];
        // The listener tries to change the archive path while dispose is writing. fireBeginFile
        // declares no checked exception, so the refusal's code is kept for the assertion instead
        // of being thrown.
        tar[0] = new TarArchive(new Events() {
            public void fireBeginFile(int i) {
                try {
                    tar[0].setArchivePath("other.tar");
                } catch (CodecException e) {
                    code[0] = e.code;
                }
            }
        }, new Object());
        tar[0].setArchivePath(new File(tmp.getRoot(), "b.tar").getPath());
        tar[0].processFileList(src + "/a.txt");
        tar[0].dispose();
        assertEquals(125, code[0]);
    }

    @Test
    public void exclusionPatternsAndAttributes() throws Exception {
        // A name starting with '.' is what the H attribute filter is expected to catch here.
        write(new File(src, ".hidden"), "h");
        File archive = new File(tmp.getRoot(), "x.tar");
        TarArchive tar = open(archive, false);
        // "name=value" changes a setting, and the bare name returns its current value as text.
        tar.applySettingString("excludedattributes=H");
        assertEquals("H", tar.applySettingString("excludedattributes"));
        tar.setExcludePatterns("*.log");
        // Only a.txt and the folder, named dir/ here, must remain: *.log drops dir/b.log and the H
        // filter drops .hidden.
        tar.processFileList(src + "/*");
        tar.dispose();
        tar = open(archive, false);
        tar.beginOperation();
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < tar.fileCount; i++) names.add(tar.getEntryName(i));
        assertEquals(new java.util.HashSet<>(Arrays.asList("a.txt", "dir/")), names);
    }

    @Test
    public void extraNullBytesAreWrittenAndReadBack() throws Exception {
        File archive = new File(tmp.getRoot(), "z.tar");
        TarArchive tar = open(archive, false);
        tar.applySettingString("extranullbytes=512");
        assertEquals("512", tar.applySettingString("extranullbytes"));
        tar.processFileList(src + "/a.txt");
        tar.dispose();
        // a.txt's header and its one data block make 1024 bytes, and the 512 extra zero bytes
        // bring the file to 1536.
        assertEquals(1536, archive.length());
        tar = open(archive, false);
        tar.beginOperation();
        // The extra zero bytes add no entries when the archive is listed.
        assertEquals(1, tar.fileCount);
        try {
            tar.applySettingString("extranullbytes=many");
            fail();
        } catch (CodecException e) {
            // A value that is not a number is refused with code 202.
            assertEquals(202, e.code);
        }
    }

    @Test
    public void permissions() throws Exception {
        TarArchive tar = open(new File(tmp.getRoot(), "m.tar"), false);
        tar.setFileCount(2);
        tar.setEntryPath(0, new File(src, "a.txt").getPath());
        // Entry 1 has a link name but no path, and it still reports 644.
        tar.setLinkName(1, "a.txt");
        assertEquals("644", tar.getPermissions(0));
        assertEquals("644", tar.getPermissions(1));

        tar = open(foreign("m2.tar", false, ustar("p.txt", '0', "600", "", "p")), false);
        // With setfilepermissions on, extraction applies the header's 600, which POSIX shows as
        // rw-------.
        tar.applySettingString("setfilepermissions=true");
        assertEquals("true", tar.applySettingString("setfilepermissions"));
        tar.setBasePath(tmp.newFolder("m").getPath());
        tar.extractArchive("*");
        assertEquals("rw-------", PosixFilePermissions.toString(
            Files.getPosixFilePermissions(new File(tmp.getRoot(), "m/p.txt").toPath())));
    }
}
