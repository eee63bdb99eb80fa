/*
 * Forwards both acquire calls unchanged to the wrapped source, so its blocking, its timeout and
 * its closed exceptions reach callers as they are.
 */
package flow;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.common.BufferQueue;
import core.ImageReference;

/**
 * Reads from the given reference. Subclasses decide what closing means.
 */
public abstract class FrameSinkBase<T> implements ImageReference<T> {
    /**
     * Fixed at construction; every read goes here.
     */
    private final ImageReference<T> source;

    protected FrameSinkBase(ImageReference<T> source) {
        this.source = source;
    }

    @Override
    public T acquire() throws InterruptedException, BufferQueue.BufferQueueClosedException {
        return source.acquire();
    }

    @Override
    public T acquireWithin(long timeout, TimeUnit unit)
            throws InterruptedException, BufferQueue.BufferQueueClosedException, TimeoutException {
        return source.acquireWithin(timeout, unit);
    }
}
