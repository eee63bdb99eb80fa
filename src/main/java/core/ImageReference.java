package core;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.common.BufferQueue;
import common.Releasable;

/**
 * A held reference to an image or its data (for example a timestamp) that is given back by
 * close().
 */
public interface ImageReference<T> extends Releasable {
    /**
     * Waits for the next item. Throws once the reference is closed and holds no more items.
     */
    T acquire() throws InterruptedException, BufferQueue.BufferQueueClosedException;

    /**
     * As acquire(), but gives up with TimeoutException when no item comes within the timeout.
     */
    T acquireWithin(long timeout, TimeUnit unit)
            throws InterruptedException, BufferQueue.BufferQueueClosedException, TimeoutException;
}
