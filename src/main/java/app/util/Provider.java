package app.util;

/**
 * Receives values, for example results or state changes, as they are produced.
 */
public interface Provider<T> {
    void update(T value);
}
