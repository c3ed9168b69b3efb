package BraviFen;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class GzipInputStream extends BaseInflateStream {

	/**
	 * Length in bytes of the trailer: the CRC-32 and the uncompressed size.
	 */
	private static int TRAILER_LENGTH = 8;
	
	public String fileName = "";
	private int modifiedSeconds = 0;
	/**
	 * The uncompressed size (modulo 2^32) from the trailer of the member last read by readTrailer.
	 */
	public long memberSize = 0;
	private long counter = 0;

	/**
	 * Returns the last modification time of the member.
	 * @return the last modification time, in milliseconds since the epoch.
	 */
	public long getModifiedMillis() {
		return (long) modifiedSeconds * 1000;
	}

  private static PushbackInputStream wrapPushback(InputStream input, int blockSize) {
    return (input instanceof PushbackInputStream) ? (PushbackInputStream)input
        : new PushbackInputStream(input, blockSize);
  }
  
	/**
	 * Creates a new input stream with a default buffer size.
	 * @param input the input stream.
	 * @throws IOException if an I/O error has occured.
	 */
  public GzipInputStream(InputStream input) throws IOException {
    // The stream is wrapped in a pushback stream so that input the inflater did not consume can be
    // unread by pushBackBuffered.
    super(wrapPushback(input, 4096), new InflaterEngine(), 4096);
		closeUnderlying = true;
	}

  /**
   * Reads a zero-terminated header string of at most 500 bytes.
   * @throws IOException 
   */
  private String readNullTerminated() throws IOException {
  	String name = "";
  	int i = 0;
  	int c;
  	// Stops at a NUL byte, at end of stream, or after 500 characters.
  	while ((c = input.read()) > 0 && i++ < 500) { // 500 byte limit for safety.
      name += (char) c;
    }
    // End of stream before the NUL, or reaching the length cap, is reported as a format error.
    if (c == -1 || i > 500) {
    	throw new GzipFormatException("File name unreadable.");
    }
    return name;
  }
	
	public boolean hasMoreData() {
		try {
		  return input.available() > 0;
		} catch (IOException e) {
			return false;
		}
	}

  /**
   * Reads the gzip trailer and verifies the CRC-32 checksum.
   * @throws IOException
   */
  public void readTrailer() throws IOException {
    // The 8-byte trailer: CRC-32 and uncompressed size.
  	byte[] endBuffer = readFooter(TRAILER_LENGTH) ;
    // Little endian into longs.
  	long gzipCrc = littleEndianValue(endBuffer, 0, 4) & 0xFFFFFFFF;
    // The uncompressed size is kept for the caller but not compared.
    memberSize = littleEndianValue(endBuffer, 4, 4) & 0xFFFFFFFFL;
    if (gzipCrc != checksum.getValue()) {
    	throw new ChecksumException("The CRC-32 checksum is incorrect.");
    }
  }
  
  public void readHeader() throws IOException {
    // Magic number and compression method (deflate).
    if (input.read() != 31) {
    	throw new GzipFormatException("The GZIP header is invalid.");
    }
    if (input.read() != 139) {
    	throw new GzipFormatException("The GZIP header is invalid.");
    }
    if (input.read() != 8) {
    	throw new GzipFormatException("The GZIP header is invalid.");
    }
    int flags = input.read();
    // The mask 0xe0 rejects headers that set the reserved flag bits.
    if ((flags & 0xe0) != 0) {
    	throw new GzipFormatException("The GZIP header is invalid.");
    }
    // All ints are little-endian.
    modifiedSeconds = readIntLE();
    skipHeaderByte(); // extra flags
    skipHeaderByte(); // operating system
    
    // Optional fields.
    if ((flags & 4) != 0) {
    	int xlen = input.read();
    	if (xlen == -1) {
    		throw new GzipFormatException("The GZIP header is invalid.");
    	}
    	byte l = (byte)(0xFF & xlen);
    	xlen = input.read();
    	if (xlen == -1) {
    		throw new GzipFormatException("The GZIP header is invalid.");
    	}
    	byte h = (byte)(0xFF & xlen);
    	// XLEN is a little-endian 16-bit value. For example, l=0x10 and h=0x01 give 272 bytes to
    	// skip.
    	int xbytes = ((h & 0xFF) << 8) + (l & 0xFF);
    	byte[] extra = new byte[xbytes];
    	for (int i = 0; i < extra.length; i++) {
    		skipHeaderByte();
    	}
    }
    fileName = "";
    if ((flags & 8) != 0) {
    	fileName = readNullTerminated();
    }
    if ((flags & 0x10) != 0) {
    	readNullTerminated();
    }
    if ((flags & 2) != 0) { // Header CRC, ignored.
    	skipHeaderByte();
    	skipHeaderByte();
    }
    // The checksum is reset here, so the CRC covers only the data of this member.
    checksum = new Crc32();
  }
  
  // Used internally by read().
  
  public void pushBackBuffered() throws IOException {
  	// Unused input is handed back to the pushback stream so that the next header or trailer is
  	// read from it, and the inflater is then replaced with a fresh one.
  	byte[] rem = inflater.getUnusedInput();
  	((PushbackInputStream) input).unread(rem, 0, rem.length) ;
    inflater = new InflaterEngine();
  }


	/**
	 * Closes this input stream and releases any system resources associated
	 * with the stream. This method should be called when you are done
	 * using the input stream.
	 * @exception IOException if an I/O error occurs.
	 */
	public void close() throws IOException {
		if(closed) {
			return;
		}
		
		// An expectedChecksum of 0 turns the check off.
		if (expectedChecksum != 0 && checksum != null && expectedChecksum != checksum.getValue()) {
			throw new ChecksumException("The CRC checksum is incorrect.");
		}
		
		try {
			// As in the base close: the trailer follows the deflate data, so it is checked only once
			// the inflater has finished. The input is closed even when the check fails.
			if(inflater.isFinished()) {
				readTrailer();
			}
		} finally {
			if(closeUnderlying) {
				input.close();
			}
			closed = true;
		}
	}
  
  
}
