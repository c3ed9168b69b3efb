/*
 * Signals malformed gzip data as an IOException, with or without a message.
 */
package BraviFen;

public class GzipFormatException extends java.io.IOException {
  public GzipFormatException(String message) {
    super(message);
  }

  public GzipFormatException() {
    super();
  }
}
