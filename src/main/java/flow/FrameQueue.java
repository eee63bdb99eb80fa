/*
 * Holds frames from one writer in first-in first-out order and hands them to readers, who block
 * with or without a deadline; the queue's own monitor guards all state, and writes and closing
 * wake every waiting reader. abort ends the queue but keeps its items, so readers drain them
 * before they get the closed exception. close also empties the queue and passes each leftover item
 * to the drop provider outside the lock.
 */
package flow;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.common.BufferQueue;
import app.util.Provider;
import common.Stream;
import core.ImageReference;

/**
 * A blocking queue between one producer (Stream) and readers (ImageReference). Items offered
 * after close, and items still queued at close, go to the drop handler when there is one.
 */
public class FrameQueue<T> implements ImageReference<T>, Stream<T> {
    /**
     * ArrayDeque rejects null, so writing a null frame throws NullPointerException.
     */
    private final ArrayDeque<T> items = new ArrayDeque<>();
    private final Provider<T> dropped;
    /**
     * Set by abort or close and never cleared.
     */
    private boolean closed;

    public FrameQueue() {
        this(null);
    }

    public FrameQueue(Provider<T> dropped) {
        this.dropped = dropped;
    }

    @Override
    public void write(T frame) {
        synchronized (this) {
            if (!closed) {
                items.add(frame);
                notifyAll();
                return;
            }
        }
        // Runs outside the lock so the drop handler never holds the queue's monitor.
        drop(frame);
    }

    @Override
    public synchronized T acquire() throws InterruptedException, BufferQueue.BufferQueueClosedException {
        // Rechecked after every wake-up; queued items are still returned after closing, and the
        // exception comes only once the queue is empty.
        while (items.isEmpty()) {
            if (closed) {
                throw new BufferQueue.BufferQueueClosedException();
            }
            wait();
        }
        return items.poll();
    }

    @Override
    public synchronized T acquireWithin(long timeout, TimeUnit unit)
            throws InterruptedException, BufferQueue.BufferQueueClosedException, TimeoutException {
        // The deadline is fixed once: with a 100 ms timeout, a wake-up at 60 ms waits only the 40
        // ms left.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (items.isEmpty()) {
            if (closed) {
                throw new BufferQueue.BufferQueueClosedException();
            }
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return items.poll();
    }

    /**
     * True when item is queued now. Used to match frames against request timestamps.
     */
    public synchronized boolean contains(T item) {
        return items.contains(item);
    }

    @Override
    public synchronized void abort() {
        closed = true;
        notifyAll();
    }

    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        ArrayDeque<T> left;
        synchronized (this) {
            closed = true;
            // Copying and clearing under the lock keeps readers from taking the items about to be
            // dropped.
            left = new ArrayDeque<>(items);
            items.clear();
            notifyAll();
        }
        for (T item : left) {
            drop(item);
        }
    }

    private void drop(T item) {
        if (dropped != null) {
            dropped.update(item);
        }
    }
}
