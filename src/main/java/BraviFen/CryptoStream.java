/*
 * Declares no members of its own and only extends CryptoBase.
 */
package BraviFen;

public interface CryptoStream extends CryptoBase {
}
