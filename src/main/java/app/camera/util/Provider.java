package app.camera.util;

/**
 * A contract for provider for target objects.
 */
public interface Provider<T> {
    /**
     * Provides a target object.
     */
    T get();
}
