/*
 * Declares a single camera operation that can fail with access, interrupt, burst or capture
 * errors.
 */
package camera.capture2;

import android.hardware.camera2.CameraAccessException;

import app.frame.CameraBurstException;

import app.session.CaptureException;

public interface Command {

    void run() throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException;
}
