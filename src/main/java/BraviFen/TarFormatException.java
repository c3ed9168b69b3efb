/*
 * An IOException subtype with an optional message and no further state.
 */
package BraviFen;

import java.io.IOException;

public class TarFormatException extends IOException {
  public TarFormatException(String s) {
    super(s);
  }
  public TarFormatException() {
  }
}
