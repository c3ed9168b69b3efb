package BraviFen;

/**
 * Marker interface for archive callbacks.
 */
public interface ArchiveInput extends CryptoBase {
}
