package BraviFen;

public class ByteBuilder {

  /**
   * Starts at 256 bytes and grows only when an append needs more room.
   */
  private byte[] buffer = new byte[256];

  private int size;


  /**
  * Wraps 'newBuffer' with this byte builder.  'newSize' controls the number of bytes in
  * 'newBuffer' that count as part of this.
  **/
  public ByteBuilder wrap(byte[] newBuffer, int newSize) {
    // The array is used in place, not copied; appends write after newSize and keep using it until
    // it must grow.
    this.buffer = newBuffer;
    this.size = newSize;
    return this;
  }

  /**
  * Wraps 'newBuffer' with this byte builder.
  **/
  public ByteBuilder wrap(byte[] newBuffer) {
    return this.wrap(newBuffer, newBuffer.length);
  }


  /**
  * Appends the bytes of 'bytes' from 'start' up to 'end' to the internal byte array.
  **/
  public ByteBuilder append(byte[] bytes, int start, int end) {
    if (bytes != null) {
      int newBytesLength = end-start;
      ensureCapacity(newBytesLength);
      System.arraycopy(bytes, start, buffer, size, newBytesLength);
      size += newBytesLength;
    }
    return this;
  }

  // Make sure there's enough capacity in the internal byte buffer.
  private void ensureCapacity(int newBytesLength) {
    int newSize = size+newBytesLength;
    if (buffer.length < newSize) {
      // Grows to 1.25 times the required size, e.g. 256 bytes plus an append of 10 needs 266 and
      // allocates 332.
      byte[] newBuffer = new byte[newSize+newSize/4];
      System.arraycopy(buffer, 0, newBuffer, 0, size);
      buffer = newBuffer;
    }
  }

  /**
  * Finds the first occurrence of 'pattern' in 'source' starting at 'start'
  * and ending before 'end'.  Returns the index of the first occurrence of 'pattern',
  * or -1 if 'pattern' is not found.
  **/
  static public int indexOf(byte[] source, byte[] pattern, int start, int end) {
    // The last index where the pattern can still fit, plus one: end 10 with a 3-byte pattern gives
    // 8, so index 7 covers bytes 7 to 9.
    int sourceEnd = end-pattern.length+1;
    // An empty pattern returns -1, not 'start'.
    if (pattern.length == 0 || sourceEnd < 0) {
      return -1;
    }
    byte firstByte = pattern[0];
    sourceEnd: for (int index = start; index < sourceEnd; ++index) {
      if (source[index] == firstByte) {
        for (int patternIndex = 1; patternIndex < pattern.length; ++patternIndex) {
          if (source[index+patternIndex] != pattern[patternIndex]) {
            continue sourceEnd;
          }
        }
        return index;
      }
    }
    return -1;
  }

  /**
  * Finds the first occurrence of 'pattern' in the internal byte array.  Returns
  * the index at which 'pattern' starts, or -1 if 'pattern' was not found.
  **/
  public int indexOf(byte[] pattern) {
    return ByteBuilder.indexOf(buffer, pattern, 0, size);
  }

  /**
  * Finds the last occurrence of 'pattern' in 'source' that ends at or before index 'end',
  * searching down to just after 'start'.  Returns the index of 'pattern', or -1 if not found.
  **/
  static public int lastIndexOf(byte[] source, byte[] pattern, int end, int start) {
    // First candidate is the last index where the pattern ends at or before 'end', inclusive; e.g.
    // end 9 with a 3-byte pattern starts at 7.
    int sourceEnd = end-(pattern.length-1);
    if (sourceEnd < 0) {
      return -1;
    }
    byte firstByte = pattern[0];
    // 'start' is exclusive, so passing -1 makes index 0 the last checked.
    sourceEnd: for (int index = sourceEnd; index > start; --index) {
      if (source[index] == firstByte) {
        for (int patternIndex = 1; patternIndex < pattern.length; ++patternIndex) {
          if (source[index+patternIndex] != pattern[patternIndex]) {
            continue sourceEnd;
          }
        }
        return index;
      }
    }
    return -1;
  }

  /**
  * Finds the last occurrence of 'pattern' in the internal byte array.  Returns
  * the byte index where 'pattern' occurred, or -1 if 'pattern' was not found.
  **/
  public int lastIndexOf(byte[] pattern) {
    // size - 1 is the last valid byte and -1 lets the search reach index 0.
    return ByteBuilder.lastIndexOf(buffer, pattern, size-1, -1);
  }

  /**
  * Returns the internal byte array as a new byte array of the correct number of bytes.
  **/
  public byte[] toByteArray() {
    // A copy of exactly 'size' bytes, so changes to the result leave this builder unchanged.
    byte[] result = new byte[size];
    System.arraycopy(buffer, 0, result, 0, size);
    return result;
  }

  /**
  * Returns the bytes in the internal buffer as a string.
  **/
  public String toString() {
    // Only the first 'size' bytes are decoded; spare capacity is ignored.
    return Encodings.decodeDefaultRange(buffer, 0, size);
  }

  /**
  * Converts the internal byte buffer to a string using 'charset'.
  **/
  public String toCharsetString() throws CodecException {
    return Encodings.decodeString(buffer, 0, size, charset);
  }

  private String charset;

}
