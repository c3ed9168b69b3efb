package BraviFen;

/**
 * A symmetric algorithm with a cipher mode: 1 is CBC, the default, and 2 is ECB.
 */
public abstract class CipherSpec extends AesCipherBase {
  public int mode = 1;
}
