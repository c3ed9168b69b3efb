/*
 * Corrupt-data subtype raised on checksum mismatch or a truncated footer.
 */
package BraviFen;

public class ChecksumException extends CorruptDataException {
  
  public ChecksumException(String aReason) {
    super(aReason);
  }
  
  public ChecksumException() {
    super();
  }
  
}
