package BraviFen;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gzip writer: one RFC 1952 member, with the file name (when one is set) and the modification
 * time in its header, and the CRC-32 and size of the data in its trailer. With streaming on, each
 * output chunk also goes to the sink as a copy starting at 0.
 */
public class ArchiveWriter extends DeflateOutputStream {

  /**
   * The name stored in the header; empty stores none.
   */
  public String outputName = "";

  private String encoding = "";
  private boolean streaming = false;
  private long lastModified = 0;

  private Crc32 crc = new Crc32();
  private int size = 0;

  public ArchiveWriter(OutputStream out) {
    this(out, "", null);
  }

  /**
   * out may be null, when only the sink takes the output.
   */
  public ArchiveWriter(OutputStream out, String encoding, ZipOptions sink) {
    super(out);
    this.encoding = encoding;
    // This replaces the output made by the super constructor. Chunks go to the sink only while
    // streaming is on, and setStreaming can switch it between writes.
    output = new BufferedOutput(out, new ZipOptions() {
      public void writeBytes(byte[] data, int offset, int count) {
        if (streaming && sink != null) {
          byte[] copy = new byte[count];
          System.arraycopy(data, offset, copy, 0, count);
          sink.writeBytes(copy, 0, count);
        }
      }
    });
    // This must come after output is replaced, since it sets the flag on the current output
    // object.
    setCloseUnderlying(true);
  }

  /**
   * The modification time for the header, in milliseconds; 0 stores none.
   */
  public void setLastModified(long ms) {
    lastModified = ms;
  }

  public void setStreaming(boolean streaming) {
    this.streaming = streaming;
  }

  public void write(byte[] buffer, int offset, int length) throws IOException {
    super.write(buffer, offset, length);
    // The CRC and size cover the uncompressed bytes, as the trailer needs. They are updated after
    // super.write, so a write that throws is not counted.
    crc.update(buffer, offset, length);
    // After overflow an int still holds the low 32 bits, which is all the 4-byte trailer field
    // stores.
    size += length;
  }

  public void writeHeader() throws IOException {
    byte[] name = null;
    // An encoding failure can occur only when a name is set.
    if (!outputName.equals("")) {
      try {
        name = Encodings.encodeString(outputName, encoding);
      }
      catch (CodecException ce) {
        throw new IOException("Invalid encoding " + encoding + ".");
      }
    }
    // Milliseconds become whole seconds, so 1500 ms stores 1.
    int seconds = (int) (lastModified / 1000);
    // Magic, method 8 (deflate), flags (8: a name follows), mtime, extra flags, OS 255 (unknown).
    byte[] header = { 31, (byte) 139, 8, (byte) (name == null ? 0 : 8),
        (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24),
        0, (byte) 255 };
    // The time is stored least significant byte first. For example, 0x01020304 seconds is stored
    // as 04 03 02 01.
    output.writeBytes(header, 0, header.length);
    if (name != null) {
      output.writeBytes(name, 0, name.length);
      // A zero byte ends the name, as the name flag requires.
      output.writeByte(0);
    }
  }

  public void writeTrailer() throws IOException {
    // The trailer is the CRC-32 and then the size, each 4 bytes, least significant byte first.
    output.writeBytes(crc.getChecksumBytes(), 0, 4);
    byte[] length = { (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) };
    output.writeBytes(length, 0, 4);
  }
}
