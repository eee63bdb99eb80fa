package pool;

/**
 * The non-blocking part of a pool; PermitPool adds blocking acquire.
 */
public interface PermitSource {
    
    /**
     * Returns immediately, if a permit is available, or null if not.
     */
    Permit tryAcquire();   // or null
}
