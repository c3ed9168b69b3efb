/*
 * Callback for a range of bytes; ZipArchiver reports each call as progress.
 */
package BraviFen;

public interface ZipOptions {
    void writeBytes(byte[] data, int offset, int count);
}
