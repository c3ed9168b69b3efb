/*
 * An InputStream that pulls compressed bytes from an underlying stream and returns the inflated
 * bytes produced by an InflaterEngine, with an optional Crc32 checksum updated over the output.
 * The read loop asks the engine for output, and when the engine produces none and needs input,
 * fillBuffer reads into the shared buffer and hands that range to the engine. On close, the
 * expected checksum is compared, readTrailer runs if the engine has finished, and the underlying
 * stream is closed only when closeUnderlying is set. readIntLE, skipHeaderByte and readFooter read
 * directly from the underlying stream for header and trailer parsing.
 */
package BraviFen;

import java.io.IOException;
import java.io.InputStream;

public class BaseInflateStream extends InputStream {
	public boolean closed;
	public InflaterEngine inflater;
	/**
	 * Scratch array used by read() to route a single-byte read through the array read.
	 */
	private byte[] singleByte; 	
	public byte[] buffer;
	/**
	 * Count returned by the last underlying read; it is also the length of input handed to the
	 * engine.
	 */
	public int lastRead;
	public int totalRead = 0;
	public Checksum checksum = null;
	/**
	 * Zero means close performs no checksum comparison.
	 */
	public int expectedChecksum = 0;

	/**
	 * Defaults to false, so close leaves the underlying stream open unless a subclass or caller
	 * sets it.
	 */
	public boolean closeUnderlying = false;
	
	public InputStream input;

	public BaseInflateStream(InputStream input) {
		singleByte = new byte[1];
		this.input = input;
		inflater = new InflaterEngine();
		lastRead = 0;
		buffer = new byte[4096];
		closed = false;
	}

	/**
	 * No checksum object is created, so read never updates one and close skips the comparison.
	 */
	public BaseInflateStream(InputStream input, InflaterEngine inflater, int bufferSize) {
		singleByte = new byte[1];
		this.input = input;
		this.inflater = inflater;
		lastRead = 0;
		buffer = new byte[bufferSize];
		expectedChecksum = 0;
		closed = false;
		//No checksumming here.
	}
	
	public BaseInflateStream(InputStream input, InflaterEngine inflater, int bufferSize, int expectedChecksum, boolean useChecksum) {
		singleByte = new byte[1];
		this.input = input;
		this.inflater = inflater;
		lastRead = 0;
		buffer = new byte[bufferSize];
		// Without useChecksum, checksum stays null and expectedChecksum stays 0, which disables
		// the check in close.
		if (useChecksum) {
			checksum = new Crc32();
			this.expectedChecksum = expectedChecksum;
		}
		closed = false;
	}
	
	
	/**
	 * Check whether there's more data to read.
	 */
	public int available() throws IOException {
		if (closed) {
			throw new IOException("Input stream was already closed.");
		}
		// Returns 1 as a more-data flag, not as a byte count.
		return (inflater.isFinished() ? 0 : 1) ;
	}

	public void close() throws IOException {
		if(closed) {
			return;
		}
				
		if (expectedChecksum != 0 && checksum != null && expectedChecksum != checksum.getValue()) {
			throw new ChecksumException("The CRC checksum is incorrect.");
		}
		
		// The trailer is read only once the engine has finished, so closing mid-stream skips it.
		if(inflater.isFinished()) {
			readTrailer();
		}
		
		if(closeUnderlying) {
			input.close();
		}
		
		closed = true;
	}

	public void fillBuffer() throws IOException {
		lastRead = input.read(buffer, 0, buffer.length) ;
		totalRead += lastRead;
	  // End of stream here is an error, because this is called only when the engine still needs
	  // compressed input.
	  if (lastRead < 0) {
	    throw new CorruptDataException("Deflated stream ends early.");
	  }
		inflater.setInputRange(buffer, 0, lastRead) ;
	}

	public int read() throws IOException {
		if(read(singleByte, 0, 1) > 0) {
			// Masking keeps a 0xFF data byte as 255, so it is not confused with the -1 end marker.
			return singleByte[0] & 0xFF ;
		}
		return -1 ;
	}

	/**
	 * Reads inflated data, refilling the inflater from the underlying stream as needed.
	 */
	public int read(byte[] bytes, int initialOffset, int initialLength) throws IOException {
		if(closed) {
			throw new IOException("Input stream was already closed.");
		}
		
		if(initialOffset < 0 || (initialOffset + initialLength) > bytes.length) {
			throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
		}
		// Returned before inflating, because InflaterEngine.inflate throws on a length of zero or
		// less.
		if (initialLength == 0) return 0;

		int length = initialLength;
		int offset = initialOffset;
		int bytesRead = 0;
		
		while(true) {
			int currentBytes = inflater.inflate(bytes, offset, length) ;
			if (checksum != null) checksum.update(bytes, offset, currentBytes) ;
			// Returns as soon as any bytes are produced, so a call may return fewer bytes than
			// requested.
			if(currentBytes > 0) {
				bytesRead += currentBytes;
				return bytesRead;
			}
			else {
				if (inflater.isFinished()) {
					return -1 ;
				}
				else if (inflater.needsInput()) {
					fillBuffer() ;
				}
				else {
					// No output, not finished and no input needed means the engine cannot make
					// progress.
					throw new InternalException("Internal error.") ;
				}
			}
		}
	}
	
	public long skip(long length) throws IOException {
		if (length <= 0) {
			return 0;
		}
		long bytesRead = length;
		// This local array shadows the field buffer, so the engine's pending compressed input in
		// that field is not overwritten.
		byte[] buffer = new byte[1000] ;
		
		while(length > 0) {
			int currentBytes = read(buffer, 0, length > 1000 ? 1000 : ((int) length)) ;
			if(currentBytes <= 0) {
				// Reports how many bytes were actually skipped; for skip(2500) on a stream ending
				// after 1800 bytes, the reads give 1000 and 800 and then end, returning 2500 - 700
				// = 1800.
				return bytesRead - length;
			}
			length -= currentBytes;
		}
		return bytesRead;
	}
	
	// Some useful commonly-reused functions.
	
	/**
	 * Reads a little-endian 32-bit int from the underlying stream.
	 * @throws IOException if an I/O error has occured.
	 */
  public int readIntLE() throws IOException {
  	byte[] aBytes = new byte[4] ;
  	for (int i = 0; i < aBytes.length; i++) {
  		// Reads bypass the engine, so this is only meaningful for bytes the engine has not already
  		// buffered, such as a header.
  		int aInt = input.read() ;
  		if (aInt == -1) {
  			throw new IOException("Could not read from underlying input stream.") ;
  		}
			aBytes[i] = (byte) aInt ;
  	}
  	return littleEndianValue(aBytes, 0, aBytes.length) ;
  }
	
	public int littleEndianValue(byte[] aBytes, int sourceOffset, int length) throws IOException {
		int value = 0 ;
		// Walks from the last byte to the first, so bytes 78 56 34 12 (hex) yield 0x12345678.
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) + (aBytes[sourceOffset + i] & 0xFF) ;
		}
		return value ;
	}
	
	/**
	 * Reads the stream trailer; called on close once the inflater has finished.
	 * Does nothing by default.
	 */	
	public void readTrailer() throws IOException {
  	return ;
  }
	
  /**
   * Skips one header byte, failing if the stream has ended.
   * @throws IOException 
   */
  public void skipHeaderByte() throws IOException {
    if (input.read() == -1) {
      throw new GzipFormatException("The header is invalid.");
    }
  }
  
  /**
   * Returns footerLength trailer bytes, taken first from the inflater's unused
   * input and then from the underlying stream.
   * @throws ChecksumException if the footer is truncated.
   */
  public byte[] readFooter(int footerLength) throws ChecksumException {
    byte[] footer = new byte[footerLength];
    // fillBuffer may already have pulled the trailer into the engine, so leftover input from the
    // next byte boundary is used first; for a footerLength of 8 with 3 bytes left over, 3 are
    // copied and 5 are read from input.
    byte[] unused = inflater.takeUnusedInput(footerLength);
  	System.arraycopy(unused, 0, footer, 0, unused.length) ;
    if (unused.length < footerLength) {
    	try {
        for(int i = unused.length; i < footerLength; i++) {
        	int nextByte = input.read();
        	if (nextByte == -1) {
        		throw new ChecksumException("The footer is truncated or absent.");
        	}
        	footer[i] = (byte)nextByte;
        }
      }
    	catch (IOException ioe) {
    		// Any underlying I/O failure is reported as a missing footer.
    		throw new ChecksumException("The footer is truncated or absent.");
    	}
    }
    return footer;
  }
}
