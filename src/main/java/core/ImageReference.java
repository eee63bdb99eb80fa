package core;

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
}
