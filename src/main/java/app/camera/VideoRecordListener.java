/*
 * Callbacks that report recording errors, progress, duration changes and the recording stop.
 */
package app.camera;

public interface VideoRecordListener{
    void onError(int error);

    void onProgress(long duration,float speed);

    void onDurationChanged(long duration);

    void onStop();
}
