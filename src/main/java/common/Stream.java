package common;

/**
 * A sink of items that ends either by close() or by abort().
 */
public interface Stream<T> extends Releasable {
    void write(T item);

    void close();

    /**
     * Ends the stream, dropping what has not been handled yet.
     */
    void abort();

    boolean isClosed();
}
