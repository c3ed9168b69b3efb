/*
 * Declares one progress callback that receives a byte count and a completion percentage.
 */
package BraviFen;

public interface ProgressListener {
    public void onProgress(long totalBytes, int percentDone);
}
