package app.common;

/**
 * A queue of image buffers that can be closed while a reader waits on it.
 */
public interface BufferQueue<T> {
    /**
     * Thrown to a reader of a queue that was closed before the next buffer came.
     */
    class BufferQueueClosedException extends Exception {
        public BufferQueueClosedException() {
            super("The buffer queue is closed");
        }
    }
}
