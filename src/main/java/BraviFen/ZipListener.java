package BraviFen;

/**
 * The ZipListener interface is used to provide notifications to the user of the class.
 */
public interface ZipListener extends CryptoBase {

}
