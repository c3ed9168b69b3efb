package BraviFen;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a ZipArchiveWriter in an OutputStream API.
 */
public class EncryptingOutputStream extends OutputStream implements ZipWriter {
  public ZipArchiveWriter writer;

  /**
   * Leaves writer null. Every other method here dereferences it, so only the three-argument
   * constructor gives a usable stream.
   */
  public EncryptingOutputStream() {
    super();
  }

  /**
   * Creates the archive writer over the given stream, charset and options.
   */
  public EncryptingOutputStream(OutputStream out, String charset,
                                ZipOptions sink) {
    writer = new ZipArchiveWriter(
        new BufferedOutput(out, sink),
        charset
    );
  }

  /**
   * Tell whether or not to use zip64 extensions.
   */
  public void setZip64(boolean zip64) {
    writer.zip64 = zip64;
  }

  /**
   * Sets the compression level of the writer.
   */
  public void setCompressionLevel(int level) {
    writer.setLevel(level);
  }

  /**
   * Tell whether closing the archive also closes the underlying stream.
   */
  public void setCloseStream(boolean closeStream) {
    writer.out.setCloseStream(closeStream);
  }

  /**
   * Sets the writer's cacheKeys flag.
   */
  public void setCacheKeys(boolean cacheKeys) {
    writer.cacheKeys = cacheKeys;
  }

  /**
   * Starts a new entry.
   */
  public void putEntry(ZipFileEntry entry) throws IOException {
    writer.putEntry(entry);
  }

  /**
   * Closes the current entry.
   */
  public void closeEntry() throws IOException {
    writer.closeEntry();
  }

  /**
   * Writes data of the current entry.
   */
  public void write(byte[] bufIn, int offsetIn, int length)
                                throws IOException {
    writer.writeEntryData(bufIn, offsetIn, length);
  }

  /**
   * Writes a single byte of the current entry.
   */
  public void write(int data)
                    throws IOException {
    // A single byte goes through the array path. The cast keeps the low 8 bits, as OutputStream
    // expects.
    byte[] buf = new byte[1];
    buf[0] = (byte)data;
    this.write(buf, 0, 1);
  }

  /**
   * Finishes the archive.
   */
  public void finish() throws IOException {
    writer.finish();
  }

  /**
   * Closes the archive.
   */
  public void close() throws IOException {
    writer.closeArchive();
  }

  /**
   * Sets the password used for the entries.
   */
  public void setPassword(byte[] password) {
    writer.setPassword(password);
  }

  /**
   * Sets the archive comment.
   * @param comment A String representing an archive comment
   */
  public void setComment(String comment) {
    writer.comment = comment;
  }
}
