/*
 * Keeps one process-wide BufferManager, reached through getInstance(), whose pool hands out direct
 * ByteBuffers by capacity. acquire() takes an idle buffer of that capacity or allocates a new one,
 * and the handle's close() clears it and queues it for reuse. The map of idle queues is the only
 * shared state and is read and changed under its own lock.
 */
package pipeline;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import cache.KeyedCache;

/**
 * The process-wide holder of the buffers that image processing shares.
 */
public final class PipelineFactory {
    private static final PipelineFactory INSTANCE = new PipelineFactory();

    private final BufferManager bufferManager = new BufferManager();

    private PipelineFactory() {
    }

    public static PipelineFactory getInstance() {
        return INSTANCE;
    }

    public BufferManager getBufferManager() {
        return bufferManager;
    }

    public static final class BufferManager {
        private final ByteBufferPool byteBufferPool = new ByteBufferPool();

        /**
         * Direct buffers by capacity; a buffer given back is reused for the next request of that
         * capacity.
         */
        public KeyedCache<Integer, ByteBuffer> getByteBufferPool() {
            return byteBufferPool;
        }
    }

    private static final class ByteBufferPool implements KeyedCache<Integer, ByteBuffer> {
        /**
         * Idle buffers queued per capacity; a capacity's queue is made the first time one of its
         * buffers comes back.
         */
        private final Map<Integer, ArrayDeque<ByteBuffer>> idle = new HashMap<>();

        @Override
        public Handle<ByteBuffer> acquire(Integer capacity) {
            ByteBuffer buffer;
            synchronized (idle) {
                ArrayDeque<ByteBuffer> free = idle.get(capacity);
                buffer = free == null ? null : free.poll();
            }
            // Allocation happens outside the lock. Example: two acquire(4096) calls with nothing
            // idle allocate two buffers; once both handles are closed the 4096 queue holds two,
            // and the next two acquires reuse them.
            final ByteBuffer value = buffer != null ? buffer : ByteBuffer.allocateDirect(capacity);
            return new Handle<ByteBuffer>() {
                private boolean closed;

                @Override
                public ByteBuffer get() {
                    return value;
                }

                @Override
                public void close() {
                    // A repeated close of the same handle stops here, so its buffer isn't queued a
                    // second time and handed to two users.
                    if (closed) {
                        return;
                    }
                    closed = true;
                    // clear() resets position to 0 and limit to capacity so the next holder starts
                    // fresh; the bytes themselves are not erased.
                    value.clear();
                    synchronized (idle) {
                        ArrayDeque<ByteBuffer> free = idle.get(value.capacity());
                        if (free == null) {
                            free = new ArrayDeque<>();
                            idle.put(value.capacity(), free);
                        }
                        free.add(value);
                    }
                }
            };
        }
    }
}
