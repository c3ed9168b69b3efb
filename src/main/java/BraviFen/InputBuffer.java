package BraviFen;

/**
 * Bit reader for the inflater. Input bytes are taken least significant bit first, as deflate
 * packs them, and are moved into the bit buffer only as a request needs them.
 */
public class InputBuffer {
  private byte[] input;
  private int inputPos = 0;
  private int inputEnd = 0;

  private int bitBuffer = 0;

  /**
   * Bits held in the bit buffer and not yet consumed.
   */
  public int bitCount = 0;

  public void setInput(byte[] buffer, int offset, int length) {
    input = buffer;
    inputPos = offset;
    inputEnd = offset + length;
  }

  /**
   * True when every input byte has been moved into the bit buffer.
   */
  public boolean needsInput() {
    // This can be true while bits are still buffered; getAvailableBytes counts those.
    return inputPos == inputEnd;
  }

  /**
   * Whole bytes left, counting those still in the bit buffer.
   */
  public int getAvailableBytes() {
    // Only whole bytes count, so 13 buffered bits count as 1.
    return inputEnd - inputPos + (bitCount >> 3);
  }

  /**
   * Returns the next n bits (n at most 16) without consuming them, or -1 when fewer are there.
   */
  public int peekBits(int n) {
    // bitCount is below n, which is at most 16, before 8 are added, so at most 23 bits are held
    // and they fit in the int.
    while (bitCount < n) {
      if (inputPos == inputEnd) return -1;
      // New bytes go above the bits already held, so the oldest bits stay at the bottom.
      bitBuffer |= (input[inputPos++] & 0xff) << bitCount;
      bitCount += 8;
    }
    // For example, n = 3 masks with 0b111.
    return bitBuffer & ((1 << n) - 1);
  }

  public void dropBits(int n) {
    bitBuffer >>>= n;
    bitCount -= n;
  }

  public void skipBits(int n) {
    dropBits(n);
  }

  /**
   * Reads n bits, or returns -1 and consumes nothing when fewer are there.
   */
  public int tryBits(int n) {
    int value = peekBits(n);
    if (value >= 0) dropBits(n);
    return value;
  }

  /**
   * Reads n bits, or throws NeedInputException and consumes nothing when fewer are there.
   */
  public int needBits(int n) throws NeedInputException {
    int value = tryBits(n);
    // The bits stay buffered, so the same request can be retried after setInput supplies more
    // data.
    if (value < 0) throw new NeedInputException();
    return value;
  }

  public int getBits(int n) throws NeedInputException {
    return needBits(n);
  }

  /**
   * Drops the bits left of a partly read byte.
   */
  public void skipToByteBoundary() {
    // For example, with 13 bits held this drops 5, leaving one whole byte.
    dropBits(bitCount & 7);
  }

  /**
   * Copies up to length whole bytes, first from the bit buffer and then from the input; call it
   * only at a byte boundary. Returns the number copied.
   */
  public int copyBytes(byte[] output, int offset, int length) {
    int copied = 0;
    while (bitCount >= 8 && copied < length) {
      // Bytes still in the bit buffer come out first, keeping stream order.
      output[offset + copied++] = (byte) bitBuffer;
      dropBits(8);
    }
    // The input part is clamped to what is left, so the result may be less than length.
    int count = Math.min(length - copied, inputEnd - inputPos);
    if (count > 0) {
      System.arraycopy(input, inputPos, output, offset + copied, count);
      inputPos += count;
    }
    return copied + count;
  }
}
