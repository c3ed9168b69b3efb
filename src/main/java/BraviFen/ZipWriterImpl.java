package BraviFen;

import java.io.IOException;

/**
 * Writes deflate output to ArchiveOutput, optionally encrypted, and has little-endian helpers for
 * headers.
 */
public class ZipWriterImpl {

    public byte[] password = new byte[0];
    private byte[] buffer;

    public ZipKeyStream zipCrypto = null;

    public ArchiveOutput out;
    public LzWindow deflater;

    public ZipWriterImpl(ArchiveOutput out) {
        this.out = out;
        buffer = new byte[4096];
        deflater = new LzWindow();
    }

    /**
     * Sets the compression level for the stream.
     *
     * @param level The compression level
     */
    public void setLevel(int level) {
        this.deflater.setLevel(level);
    }

    private int deflateChunk() throws IOException {
        int count = this.deflater.deflate(buffer, 0, buffer.length);
        if (zipCrypto != null) {
            for (int i = 0; i < count; i++) {
                // The key byte must be taken before updating with the plaintext byte; the other
                // order yields a different stream.
                byte output = (byte) (buffer[i] ^ zipCrypto.nextKeyByte());
                zipCrypto.updateKey(buffer[i]);
                buffer[i] = output;
            }
        }
        if (count > 0) {
            this.out.writeBytes(buffer, 0, count);
        }
        return count;
    }

    /**
     * Writes a buffer to the stream.
     *
     * @param buf a <code>byte[]</code> buffer that contains the data to write to the stream.
     * @param offset the start offset for data from the buffer.
     * @param numBytes the number of bytes to write.
     * @throws IOException if a low-level I/O error has occured.
     */
    public void write(byte[] buf, int offset, int numBytes) throws IOException {
        while (numBytes > 0) {
            // Input goes to the deflater in chunks of at most 1000 bytes.
            int length = (numBytes < LzWindow.INPUT_CHUNK_SIZE) ? numBytes : LzWindow.INPUT_CHUNK_SIZE;
            this.deflater.setInputRange(buf, offset, length);
            while (!this.deflater.needsInput()) {
                // A call that produces nothing while input remains makes no progress, so this
                // throws instead of spinning.
                if (deflateChunk() <= 0 && !this.deflater.needsInput()) {
                    throw new IOException("Failed to deflate input.");
                }
            }
            offset += length;
            numBytes -= length;
        }
    }

    /**
     * Finishes the compressed stream and flushes the output.
     */
    public void finish() throws IOException {
        this.deflater.setFinishing();
        // Ends once the final block is written and drained.
        while (!this.deflater.isFinished()) {
            deflateChunk();
        }
        this.out.flush();
    }

    /**
     * Compresses all pending input without ending the stream and flushes the output.
     */
    public void flush() throws IOException {
        this.deflater.setFlushing();
        // Ends in state 0 with all input compressed; partial bits stay in the bit buffer.
        while (!this.deflater.isIdle()) {
            if (deflateChunk() <= 0 && !this.deflater.isIdle()) {
                throw new InternalException("Unable to deflate all input.");
            }
        }
        this.out.flush();
    }

    /**
     * Closes the underlying output.
     *
     * @exception IOException if a low-level I/O error has occured.
     */
    public void closeOutput() throws IOException {
        this.out.closeOutput();
    }

    /**
     * Writes a two-byte integer to the stream.
     *
     * @param value an <code>int</code> data type to write.
     *
     * @exception IOException if a low-level I/O error has occured.
     */
    public void writeShort(int value) throws IOException {
        // Little-endian, low byte first.
        this.out.writeByte((byte) value);
        this.out.writeByte((byte) (value >> 8));
    }

    /**
     * Writes a four-byte integer to the stream.
     *
     * @param value an <code>int</code> data type to write.
     *
     * @exception IOException if a low-level I/O error has occured.
     */
    public void writeInt(int value) throws IOException {
        this.writeShort(value);
        this.writeShort(value >> 16);
    }

    /**
     * Writes an eight-byte integer to the stream.
     *
     * @param value a <code>long</code> data type to write.
     *
     * @exception IOException if a low-level I/O error has occured.
     */
    public void writeLong(long value) throws IOException {
        this.writeInt((int) value);
        this.writeInt((int) (value >> 32));
    }
}
