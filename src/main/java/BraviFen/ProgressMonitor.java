package BraviFen;

/**
 * Lets a long copy check for a cancel and let pending events run between blocks.
 */
public interface ProgressMonitor
{
  public boolean isCancelled();
  /**
   * Called between blocks so pending events can run; the limit is given in milliseconds.
   */
  public void report(int timeoutMs)
    throws CodecException;
} /* ProgressMonitor */
