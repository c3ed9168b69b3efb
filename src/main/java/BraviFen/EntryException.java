/*
 * An IOException subtype with an optional message and no further state.
 */
package BraviFen;

import java.io.IOException;

public class EntryException extends IOException {
  public EntryException(String s) {
    super(s);
  }

 public EntryException() {
  }
}
