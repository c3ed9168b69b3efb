package BraviFen;

/**
 * Byte output buffer with a bit accumulator. Bits are packed least significant first, and bytes
 * leave in write order through readBytes.
 */
public class BitBuffer {

    public static final int BUF_SIZE = 32768 + 300;
    public byte[] buffer = new byte[BUF_SIZE];
    public int readPos;
    public int writePos;

    public int bitBuf;
    public int bitCount;

    /**
     * Growth starts once writePos passes this mark, which leaves room for the bytes still to be
     * appended.
     */
    public int flushThreshold = BUF_SIZE - 20;

    public void reset() {
        this.readPos = 0;
        this.writePos = 0;
        this.bitBuf = 0;
        this.bitCount = 0;
    }

    /**
     * Doubles the capacity and keeps readPos and writePos unchanged. The threshold is then set to
     * keep 20 bytes of headroom.
     */
    public void grow() {
        byte[] nbuffer = new byte[this.buffer.length * 2];
        System.arraycopy(this.buffer, 0, nbuffer, 0, this.buffer.length);

        this.buffer = nbuffer;
        this.flushThreshold = this.buffer.length - 8 - 10 - 2;
    }

    /**
     * Writes out the remaining bits, padded to whole bytes, and clears the bit buffer.
     */
    public void flushBits() {
        if (this.writePos == this.buffer.length) {
            grow();
        }

        if (this.bitCount > 0) {
            this.buffer[this.writePos++] = (byte) this.bitBuf;
        }
        // writeBits drains at 16, so up to 15 bits can remain here; a second byte covers counts 9
        // to 15.
        if (this.bitCount > 8) {
            this.buffer[this.writePos++] = (byte) (this.bitBuf >> 8);
        }

        this.bitBuf = 0;
        this.bitCount = 0;
    }

    /**
     * Writes an N-bit number to the buffer, least significant bit first.
     *
     * @param value The value.
     * @param bits The value bit size.
     */
    public void writeBits(int value, int bits) {
        // value must fit in the given number of bits, or its higher bits corrupt later output.
        // bitCount is below 16 on entry, so up to 16 new bits still fit in the int.
        this.bitBuf |= (value << this.bitCount);
        this.bitCount += bits;

        if (this.bitCount >= 16) {
            if (this.writePos > this.flushThreshold) {
                grow();
            }

            this.buffer[this.writePos++] = (byte) this.bitBuf;
            this.buffer[this.writePos++] = (byte) (this.bitBuf >> 8);

            // Drop the 16 bits written.
            this.bitBuf >>>= 16;
            this.bitCount -= 16;
        }
    }

    /**
     * Checks if buffer is empty.
     *
     * @return true if buffer is empty.
     */
    public boolean isEmpty() {
        return this.writePos == 0;
    }

    /**
     * Reads data from buffer to a byte array.
     *
     * @param buffer Byte array to fill.
     * @param offset The offset.
     * @param length Bytes count.
     *
     * @return the number of bytes copied.
     */
    public int readBytes(byte[] buffer, int offset, int length) {
        // Insert remaining bits if exists.
        if (this.bitCount >= 8) {
            this.buffer[this.writePos++] = (byte) this.bitBuf;
            this.bitBuf >>>= 8;
            this.bitCount -= 8;
        }

        // Read all remaining data.
        if (length > this.writePos - this.readPos) {
            length = this.writePos - this.readPos;
            System.arraycopy(this.buffer, this.readPos, buffer, offset, length);

            this.readPos = 0;
            this.writePos = 0;
        } else {
            System.arraycopy(this.buffer, this.readPos, buffer, offset, length);
            this.readPos += length;
        }

        return length;
    }
}
