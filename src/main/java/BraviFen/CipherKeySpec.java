package BraviFen;

/**
 * A range of legal sizes in bits: from start to end, in steps of step.
 */
public class CipherKeySpec {
  /**
   * A single size has start equal to end, as the DES block range (64, 64, 64) does.
   */
  public int start;
  public int end;
  public int step;

  public CipherKeySpec(int start, int end, int step) {
    this.start = start;
    this.end = end;
    this.step = step;
  }
}
