/*
 * Round-trips a text through Zipstream in gzip format, printing the input size, the packed size
 * and the decoded text. It then writes that text to a file in a new temporary directory and hands
 * the file to one ZipArchive2 set to a zip path in the same directory. A second ZipArchive2 on
 * that path starts an operation and prints, for each of its fileCount entries, the name and the
 * value of getEntryCrc.
 */
import BraviFen.ZipArchive2;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import telrifen.Zipstream;

/** Compresses and decompresses a text with Zipstream, then writes and lists a small zip. */
public class Example {
  public static void main(String[] args) throws Exception {
    Zipstream zipstream = new Zipstream();
    zipstream.setStreamFormat(Zipstream.sfGzip);
    byte[] text = "Hello, Zipstream! Hello, Zipstream! Hello, Zipstream!".getBytes(StandardCharsets.UTF_8);
    byte[] packed = zipstream.compressData(text);
    String back = new String(zipstream.decompressData(packed), StandardCharsets.UTF_8);
    System.out.println(text.length + " bytes -> " + packed.length + " gzip bytes -> " + back);

    File dir = Files.createTempDirectory("example").toFile();
    File source = new File(dir, "hello.txt");
    Files.write(source.toPath(), text);
    File zip = new File(dir, "example.zip");

    ZipArchive2 writer = new ZipArchive2(null, new Object());
    writer.setArchivePath(zip.getPath());
    writer.processFileList(source.getPath());
    writer.dispose();

    ZipArchive2 reader = new ZipArchive2(null, new Object());
    reader.setArchivePath(zip.getPath());
    // fileCount and the entry getters are used only after beginOperation.
    reader.beginOperation();
    for (int i = 0; i < reader.fileCount; i++) {
      System.out.println(reader.getEntryName(i) + "  " + reader.getEntryCrc(i) + " bytes");
    }
  }
}
