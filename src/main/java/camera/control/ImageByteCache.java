/*
 * Buffers byte arrays by long key up to a clamped capacity, evicting on put, handing entries out
 * through take and takeFirst, and sparing locked keys from eviction. Every method is synchronized,
 * and once close has run put stores nothing and both take methods return null.
 */
package camera.control;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import common.Releasable;

public class ImageByteCache implements Releasable {
    /**
     * LongSparseArray keeps keys in ascending order, so index 0 always holds the smallest key.
     */
    private final LongSparseArray<byte[]> buffers = new LongSparseArray();
    private final AtomicBoolean closed;
    private final List<Long> lockedKeys = new ArrayList();
    private final int maxSize;

    public ImageByteCache(int maxSize) {
        // Capacity is clamped to 3..20: a request of 1 gives 3, and 50 gives 20.
        this.maxSize = Math.max(Math.min(20, maxSize), 3);
        this.closed = new AtomicBoolean(false);
    }

    public synchronized void put(long fcn, byte[] data) {
        int i = 0;
        if (!this.closed.get()) {
            this.buffers.put(fcn, data);
            if (this.buffers.size() > this.maxSize) {
                if (this.lockedKeys.size() > 0) {
                    // Evict the oldest entry that is not locked; keep everything if all are locked
                    while (i < this.buffers.size()) {
                        if (this.lockedKeys.indexOf(Long.valueOf(this.buffers.keyAt(i))) < 0) {
                            break;
                        }
                        i++;
                    }
                    if (i >= this.buffers.size()) {
                        return;
                    }
                }
                // With no locked keys i is still 0, so the smallest key goes, even if it was the
                // one just put.
                this.buffers.removeAt(i);
            }
        }
    }

    @Override
    public synchronized void close() {
        if (!this.closed.getAndSet(true)) {
            this.buffers.clear();
            this.lockedKeys.clear();
        }
    }

    public synchronized byte[] takeFirst() {
        if (this.closed.get()) {
            return null;
        }
        if (this.buffers.size() == 0) {
            return null;
        }
        return take(this.buffers.keyAt(0));
    }

    /**
     * An absent key returns null and leaves the buffers unchanged; taking a key also drops one
     * lock on it.
     */
    public synchronized byte[] take(long fcn) {
        byte[] data;
        data = null;
        if (!this.closed.get() && this.buffers.size() != 0) {
            data = this.buffers.get(fcn);
            this.buffers.remove(fcn);
            unlockKey(fcn);
        }
        return data;
    }

    public synchronized void lockKey(long fcn) {
        // Duplicates are kept, so a key locked twice stays locked after one unlockKey.
        this.lockedKeys.add(Long.valueOf(fcn));
    }

    public synchronized void unlockKey(long fcn) {
        this.lockedKeys.remove(Long.valueOf(fcn));
    }
}
