package BraviFen;

/**
 * AsyncBase implements this by pumping events, with target as the timeout.
 */
public interface Waitable {
    void awaitStatus(int target) throws CodecException;
}
