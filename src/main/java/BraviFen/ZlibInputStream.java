/*
 * Inflates a zlib stream. The two-byte header is checked before inflating, either in the
 * constructor or on the first read. Each block of inflated output feeds an Adler-32 sum, and
 * readTrailer compares that sum with the four trailer bytes.
 */
package BraviFen;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends BaseInflateStream {

  static private int CHECKSUM_LENGTH = 4;

  private boolean headerRead = false;

  private String label = "";

  private Adler32 checksum = new Adler32();


  /**
  * Creates a ZLIB input stream and reads its header.
  */
  public ZlibInputStream(InputStream input) throws IOException {
    this(input, true);
  }

  public ZlibInputStream(InputStream in, boolean readHeader) throws IOException {
    super(in, new InflaterEngine(), 4096);
    if (readHeader) readZlibHeader();
  }

  private void readZlibHeader() throws IOException {
    int cmf = input.read();
    if (cmf == -1) throw new IOException("The ZLIB header is invalid.");

    int flg = input.read();
    if (flg == -1) throw new IOException("The ZLIB header is invalid.");

    // The CMF low nibble must be 8, its high nibble at most 7, and the FDICT flag clear; 0x78 0x9C
    // passes, as 30876 is 996 times 31.
    if ((cmf & 15) != 8) throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
    if (cmf > 127) throw new IOException("Unsupported LZ77 window size.");
    if (((flg >> 5) & 1) == 1) throw new IOException("Dictionaries are not supported.");
    int sum = (cmf << 8) + flg;
    if (sum%31 != 0) throw new IOException("FCHECK value is incorrect.");

    headerRead = true;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (!headerRead) {
       readZlibHeader();
    }
    int outputBytesRead = super.read(buffer, offset, length);
    // At end of data super returns -1, so update loops zero times and the sum stands.
    checksum.update(buffer, offset, outputBytesRead);
    return outputBytesRead;
  }

  public void readTrailer() throws IOException {
    // Call after all data is read, so the sum covers every inflated byte.
    byte[] checksumBytes = readFooter(CHECKSUM_LENGTH);
    byte[] calculatedChecksum = checksum.getChecksumBytes();
    for (int i = 0; i < checksumBytes.length; i++) {
      if (checksumBytes[i] != calculatedChecksum[i]) {
        throw new ChecksumException("The Adler-32 checksum is incorrect.");
      }
    }
  }




}
