/*
 * Exception that carries a numeric code and a message; when the message is null, getMessage picks
 * text for the known codes and caches it in the field.
 */
package BraviFen;

public class CodecException extends Exception {
  public static final int INVALID_ARGUMENT = 202, TEMP_FILE_ERROR = 285,
      SYSTEM_ERROR_CODE = 700, TIMEOUT = 201, INTERRUPTED = 301, NOT_AVAILABLE = 702;

  public void reset() {
  }

  public CodecException() {
    super();
  }

  public CodecException(String s) {
    this.code = 0;
    this.message = s;
  }

  public CodecException(int code, String msg) {
    this.code = code;
    this.message = msg;
  }

  public CodecException(int code) {
    // Leaves the message null so getMessage chooses text by code; for example, 285 yields the
    // temporary file text.
    this(code, null);
  }

  public CodecException(Throwable t) {
    // Code 700 has no case in getMessage, but the message is set here, so the default branch is
    // not reached.
    this(CodecException.SYSTEM_ERROR_CODE, "System error: " + t.toString());
  }

  /**
   * Starts empty, so an exception from the no-argument constructor returns "" rather than coded
   * text.
   */
  public String message = "";

  public int code;

  public String getMessage() {
    if (message == null) {
      switch (code) {
        case INVALID_ARGUMENT:
          message = "Invalid argument.";
          break;
        case TEMP_FILE_ERROR:
          message = "Could not create a temporary file to decode the data.";
          break;
        case TIMEOUT:
          message = "Timeout.";
          break;
        case INTERRUPTED:
          message = "Interrupted.";
          break;
        case NOT_AVAILABLE:
          message = "This functionality is not available.";
          break;
        default:
          message = "Unknown error (code " + code + ").";
          break;
      }
    }
    return message;
  }

  public static String messageOf(Exception e) {
    return e.getMessage();
  }
}
