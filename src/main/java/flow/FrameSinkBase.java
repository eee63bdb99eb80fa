package flow;

import app.common.BufferQueue;
import core.ImageReference;

/**
 * Reads from the given reference. Subclasses decide what closing means.
 */
public abstract class FrameSinkBase<T> implements ImageReference<T> {
    private final ImageReference<T> source;

    protected FrameSinkBase(ImageReference<T> source) {
        this.source = source;
    }

    @Override
    public T acquire() throws InterruptedException, BufferQueue.BufferQueueClosedException {
        return source.acquire();
    }
}
