package BraviFen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressionCodec extends AsyncBase {

  /**
  * Raw compressed bytes, without a zlib or gzip header and trailer.
  **/
  public static int RAW = 0;

  /**
  * Compressed bytes in the zlib format.
  **/
  public static int ZLIB = 1;

  /**
  * Compressed bytes in the gzip format.
  **/
  public static int GZIP = 2;


  /**
   * One of RAW, ZLIB or GZIP; any other value makes both create methods return null.
   */
  public int mode = RAW;


  /**
   * Applied through setLevel to every output stream createOutputStream returns.
   */
  public int level = 4;


  /**
   * Copied onto every stream the create methods return.
   */
  public boolean closeUnderlying = false;


  /**
   * The listener argument is not stored; only sync reaches AsyncBase.
   */
  public CompressionCodec(Object listener, Object sync) {
    super(sync);
  }

  public void open() throws CodecException {
  }

  public void close() throws CodecException {
  }

  /**
  * Creates an input stream that decompresses the data read from 'input'.
  **/
  public InputStream createInputStream(InputStream input) throws CodecException {
    try {

      BaseInflateStream stream = null;
      if (mode == GZIP) {
        GzipInputStream gzipStream = new GzipInputStream(input);
        stream = gzipStream;
        // The gzip header is read here, so a failure reading it surfaces from this method as
        // ArchiveException.
        gzipStream.readHeader();
      }
      else if (mode == ZLIB) {
        stream = new ZlibInputStream(input);
      }
      else if (mode == RAW) {
        stream = new BaseInflateStream(input);
      }
      if (stream != null) {
        stream.closeUnderlying = this.closeUnderlying;
      }

      return stream;
    }
    catch (IOException ioexception) {
      throw new ArchiveException(ioexception);
    }
  }

  /**
  * Creates an output stream that will compress the data written through the output stream.
  **/
  public OutputStream createOutputStream(OutputStream output) throws CodecException {
    DeflateOutputStream stream = null;
    if (mode == GZIP) {
      // The gzip writer is an ArchiveWriter, which is a DeflateOutputStream so it shares the
      // settings applied below.
      stream = new ArchiveWriter(output);
    }
    else if (mode == ZLIB) {
      stream = new ZlibOutputStream(output);
    }
    else if (mode == RAW) {
      stream = new DeflateOutputStream(output);
    }

    if (stream != null) {
      stream.setCloseUnderlying(closeUnderlying);
      stream.setLevel(level);
    }

    return stream;
  }

  /**
  * Compresses the byte array 'bytes'.
  **/
  public byte[] compress(byte[] bytes) throws CodecException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream output = createOutputStream(baos);
      output.write(bytes, 0, bytes.length);
      // toByteArray runs after close so that anything written during close is included.
      output.close();
      // Closing a ByteArrayOutputStream has no effect, and toByteArray still works afterwards.
      if (!closeUnderlying) baos.close();
      return baos.toByteArray();
    }
    catch (IOException ioexception) {
      throw new ArchiveException(ioexception);
    }
  }

  /**
  * Decompresses the byte array 'bytes'.
  **/
  public byte[] decompress(byte[] bytes) throws CodecException {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      InputStream input = createInputStream(bais);

      // Output is gathered in 2000-byte chunks; a read of 0 appends nothing, and only -1 ends the
      // loop.
      byte[] buffer = new byte[2000];
      ByteBuilder builder = new ByteBuilder();

      int read = 0;
      while ((read = input.read(buffer, 0, buffer.length)) != -1) {
        if (read > 0) {
            builder.append(buffer, 0, read);
        }
      }

      input.close();
      if (!closeUnderlying) bais.close();

      return builder.toByteArray();
    }
    catch (IOException ioexception) {
      throw new ArchiveException(ioexception);
    }
  }

}
