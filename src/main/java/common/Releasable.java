package common;

/**
 * A resource or registration that is given up by close(). Unlike {@link AutoCloseable#close()},
 * close() throws no checked exception.
 */
public interface Releasable extends AutoCloseable {
    @Override
    void close();
}
