package app.session;

import android.hardware.camera2.CameraAccessException;

import java.util.List;

import app.frame.CameraBurstException;
import common.Releasable;

/**
 * The camera's capture session as the commands see it. A command opens an exclusive session,
 * submits its requests through it and closes it; only one session is open at a time.
 */
public interface CaptureSession {

    enum RepeatMode {
        REPEATING,
        NON_REPEATING
    }

    /**
     * Waits until no other session is open.
     */
    Session openSession() throws InterruptedException;

    interface Session extends Releasable {
        /**
         * REPEATING makes the (last) request the new repeating request; NON_REPEATING sends the
         * requests once, as a burst.
         */
        void submitRequests(List<CaptureRequestHolder> requests, RepeatMode mode)
                throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException;

        void stopRepeating() throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException;

        @Override
        void close();
    }
}
