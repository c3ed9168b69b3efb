package BraviFen;

public class ProgressAdapter  implements ZipListener {
  public ProgressListener listener;

  public ProgressAdapter(ProgressListener listener) {
    this.listener = listener;
  }

  public void fireBeginFile(int fileId) {
  }
  public void fireEndFile(int fileId) {
  }
  public void fireOverwrite(String[] fileNames, boolean[] overwrite) {
  }
  public void fireError(String message, int code, int fileIndex, String fileName, boolean[] continueFlag) {
  }
  /**
   * Only progress is forwarded, as the byte total and percentage; the data and file name arguments
   * are ignored, and a null listener is skipped.
   */
  public void fireProgress(byte[] data, String fileName, long totalBytesProcessed, int percentProcessed) {
    if (listener != null) {
      listener.onProgress(totalBytesProcessed, percentProcessed);
    }
  }
}
