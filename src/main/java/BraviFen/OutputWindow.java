package BraviFen;

/**
 * The inflater's 32 KB sliding window: decoded bytes wait here until copyOutput takes them, and
 * stay as history for back references afterwards.
 */
public class OutputWindow {
  private static final int WINDOW_SIZE = 1 << 15;
  /**
   * The size is a power of two, so & WINDOW_MASK wraps an index; for example, 32768 & 32767 is 0.
   */
  private static final int WINDOW_MASK = WINDOW_SIZE - 1;

  private byte[] window = new byte[WINDOW_SIZE];
  private int end = 0;

  /**
   * Bytes decoded and not yet copied out.
   */
  public int available = 0;

  public int getFreeSpace() {
    // write and repeat do not check free space. Callers keep available at most WINDOW_SIZE, or
    // unread bytes are overwritten.
    return WINDOW_SIZE - available;
  }

  public void write(int b) {
    window[end] = (byte) b;
    end = (end + 1) & WINDOW_MASK;
    available++;
  }

  /**
   * Copies length bytes from distance back; byte by byte, so a copy may overlap its own output.
   */
  public void repeat(int length, int distance) {
    // The mask wraps a distance past the start back to the top of the window. For example, end 10
    // and distance 20 start at 32758.
    int from = (end - distance) & WINDOW_MASK;
    for (int i = 0; i < length; i++) {
      // With distance 1 and length 4, one byte is written four times, since each copied byte is
      // read again.
      window[end] = window[from];
      end = (end + 1) & WINDOW_MASK;
      from = (from + 1) & WINDOW_MASK;
    }
    available += length;
  }

  /**
   * Copies up to length bytes of a stored block from the input, as far as input and free space
   * allow. Returns the number copied.
   */
  public int copyStored(InputBuffer input, int length) {
    length = Math.min(length, Math.min(getFreeSpace(), input.getAvailableBytes()));
    int first = Math.min(length, WINDOW_SIZE - end);
    int copied = input.copyBytes(window, end, first);
    // The second copy runs only when the first filled its part, so the wrapped data stays
    // contiguous.
    if (copied == first && length > first) {
      copied += input.copyBytes(window, 0, length - first);
    }
    end = (end + copied) & WINDOW_MASK;
    available += copied;
    return copied;
  }

  /**
   * Moves up to length decoded bytes to output. Returns the number moved.
   */
  public int copyOutput(byte[] output, int offset, int length) {
    length = Math.min(length, available);
    // The unread bytes end at end, so they start available bytes before it. For example, end 100
    // and available 200 start at 32668.
    int start = (end - available) & WINDOW_MASK;
    int first = Math.min(length, WINDOW_SIZE - start);
    System.arraycopy(window, start, output, offset, first);
    // This copies the wrapped part from index 0, and copies nothing when there is no wrap.
    System.arraycopy(window, 0, output, offset + first, length - first);
    available -= length;
    return length;
  }
}
