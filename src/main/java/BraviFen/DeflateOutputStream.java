package BraviFen;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that deflates what is written to it through ZipWriterImpl, as raw deflate data.
 * Subclasses add their framing in writeHeader, called before the first compressed byte, and
 * writeTrailer, called on close after the last block.
 */
public class DeflateOutputStream extends OutputStream {

  /**
   * Where the header, the compressed data and the trailer go.
   */
  public ArchiveOutput output;

  private ZipWriterImpl deflater = null;
  private int level = 4;
  private boolean closed = false;
  private byte[] singleByte = new byte[1];

  public DeflateOutputStream(OutputStream out) {
    this(out, null);
  }

  /**
   * Output also goes to sink when it is not null.
   */
  public DeflateOutputStream(OutputStream out, ZipOptions sink) {
    output = new BufferedOutput(out, sink);
  }

  public void setLevel(int level) {
    this.level = level;
    // A level set before the first write is applied when start makes the deflater.
    if (deflater != null) deflater.setLevel(level);
  }

  /**
   * Whether close also closes the stream given to the constructor.
   */
  public void setCloseUnderlying(boolean closeUnderlying) {
    output.setCloseStream(closeUnderlying);
  }

  public void writeHeader() throws IOException {
  }

  public void writeTrailer() throws IOException {
  }

  /**
   * The deflater starts, and the header is written, at the first write or at close.
   */
  private void start() throws IOException {
    // start runs only once, so the header is written once.
    if (deflater != null) return;
    deflater = new ZipWriterImpl(output);
    deflater.setLevel(level);
    writeHeader();
  }

  public void write(int b) throws IOException {
    singleByte[0] = (byte) b;
    write(singleByte, 0, 1);
  }

  public void write(byte[] buffer, int offset, int length) throws IOException {
    // A write after close throws, but close itself may be repeated.
    if (closed) throw new IOException("Output stream was already closed.");
    start();
    deflater.write(buffer, offset, length);
  }

  public void close() throws IOException {
    if (closed) return;
    // Closing with nothing written still starts the deflater, so the header and trailer are still
    // written.
    start();
    // closed is set before finishing, so if finish or the trailer fails, a second close does
    // nothing.
    closed = true;
    deflater.finish();
    writeTrailer();
    output.closeOutput();
  }
}
