package BraviFen;

/**
 * AsyncBase implements this by pumping events, with timeoutMs passed on as the timeout.
 */
public interface Waitable {
    void awaitStatus(int timeoutMs) throws CodecException;
}
