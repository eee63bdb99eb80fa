package app.cyvitor;

import android.util.SparseArray;

import callback.ErrorCallback;
import callback.ProgressListener;

/**
 * A video recording engine that retimes the frames of an input surface for a playback speed.
 */
public interface DirectorEngine {
    void start();

    void pause();

    /** Resumes after pause(). */
    void resume();

    void stop();

    /** Releases the encoders and the muxer. */
    void finish();

    void setSpeed(float speed);

    /** Speeds keyed by recorded duration, for automatic speed. */
    void setSpeedCurve(SparseArray<Float> speedCurve);

    /** Duration of the transition between two speeds. */
    void setTransitionDuration(long duration);

    void setMaxDuration(int maxDurationMs);

    /** File size limit in bytes. */
    void setMaxFileSize(long maxSize);

    /** Orientation hint of the output video. */
    void setOrientationHint(int orientation);

    /** Location stored in the output video. */
    void setLocation(float latitude, float longitude);

    void setListener(ProgressListener listener);

    void setCallback(ErrorCallback callback);
}
