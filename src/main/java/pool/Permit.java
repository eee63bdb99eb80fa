package pool;

import common.Releasable;

/**
 * A permit held while you process a single request.
 * 
 * <p>
 * This instance may be closed multiple times.
 */
public interface Permit extends Releasable {

    /**
     * Narrowed to throw nothing; repeated calls must be harmless.
     */
    @Override
    void close();

}
