/*
 * IOException signalling malformed compressed input, such as a stream ending early.
 */
package BraviFen;

import java.io.IOException;

public class CorruptDataException extends IOException {
  
  public CorruptDataException(String aReason) {
    super(aReason);
  }
  
  public CorruptDataException() {
    super();
  }
  
}
