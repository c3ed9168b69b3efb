/*
 * Empty interface that adds nothing to CryptoBase beyond a new type name.
 */
package BraviFen;

public interface SourceStream extends CryptoBase {
}
