package telrifen;

import BraviFen.CodecException;

/**
 * Checked exception of the beans: carries the code and the message of the engine's
 * CodecException that it wraps.
 */
public class TelriFenException extends Exception {
  private int code;

  public TelriFenException(CodecException e) {
    super(e.getMessage());
    // The CodecException is not kept as the cause; only its message and code carry over.
    this.code = e.code;
  }

  public int getCode() {
    return code;
  }
}
