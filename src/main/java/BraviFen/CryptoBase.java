/*
 * Declares callbacks for progress, overwrite prompts, errors, and the start and end of each file;
 * the array parameters let a listener pass answers back to the caller.
 */
package BraviFen;

public interface CryptoBase {
  public abstract void fireProgress(byte[] data, String fileName, long bytesDone, int percent);

  public abstract void fireOverwrite(String[] pathHolder, boolean[] overwrite);

  public abstract void fireError(String message, int code, int fileIndex, String fileName, boolean[] continueFlag);

  public abstract void fireBeginFile(int fileIndex);

  public abstract void fireEndFile(int fileIndex);
}
