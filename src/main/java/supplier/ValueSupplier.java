package supplier;

/**
 * Computes or looks up a value each time it is asked for.
 */
public interface ValueSupplier<T> {
    T get();
}
