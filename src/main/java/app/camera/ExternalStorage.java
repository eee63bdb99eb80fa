package app.camera;

/**
 * The app-specific external directories that session media is cached in.
 */
public interface ExternalStorage {
}
