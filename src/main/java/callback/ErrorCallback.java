package callback;

/**
 * Told the code of an error that ended a recording engine's work.
 */
public interface ErrorCallback {
    void onError(int what);
}
