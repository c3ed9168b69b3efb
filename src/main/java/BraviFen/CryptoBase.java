package BraviFen;

/**
 * Callbacks for progress, overwrite, errors, and the start and end of each file, given by index.
 */
public interface CryptoBase {
  public abstract void fireProgress(byte[] T, String Path, long Bytes, int p);

  public abstract void fireOverwrite(String[] p, boolean[] O);

  public abstract void fireError(String S, int E, int SS, String Destination, boolean[] V);

  public abstract void fireBeginFile(int fileIndex);

  public abstract void fireEndFile(int fileIndex);
}
