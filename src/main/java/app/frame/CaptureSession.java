/*
 * Defines the app's capture session: building burst request lists, submitting or stopping bursts,
 * and two listener interfaces, one for per-request events and one for session-state events. The
 * burst calls take a Handler, which the platform-backed implementation passes along for callback
 * delivery.
 */
package app.frame;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import java.util.List;

import common.Releasable;

public interface CaptureSession extends Releasable {
  /**
   * The result is meant for setRepeatingBurst or captureBurst. For a high-speed session it can
   * hold more than one request.
   */
  List<CaptureRequest>createBurstRequests(CaptureRequest request) throws CameraAccessException;
  boolean isHighSpeed();
  @Override
  void close();
  /**
   * Both burst calls return a sequence id that matches the ids later given to onSequenceCompleted
   * and onSequenceAborted. CameraCaptureSessionImpl wraps state errors from them in
   * CameraBurstException.
   */
  int setRepeatingBurst(
      List<CaptureRequest> requests, CaptureSessionCaptureListener listener, Handler handler)
      throws CameraAccessException, CameraBurstException;
  int captureBurst(
      List<CaptureRequest> requests, CaptureSessionCaptureListener listener, Handler handler)
      throws CameraAccessException, CameraBurstException;

  /**
   * Each callback receives the app-level session wrapper, not the platform session.
   */
  interface CaptureSessionCaptureListener {
    void onCaptureProgressed(CaptureSession session, CaptureRequest request, CaptureResult result);

    void onCaptureStarted(CaptureSession session, CaptureRequest request, long timestamp, long frameNumber);

    void onCaptureCompleted(CaptureSession session, CaptureRequest request,
        TotalCaptureResult result);

    void onCaptureFailed(CaptureSession session, CaptureRequest request, CaptureFailure result);

    void onSequenceCompleted(CaptureSession session, int sequenceId, long frameNumber);

    void onSequenceAborted(CaptureSession session, int sequenceId);
  }

  void stopRepeating() throws CameraAccessException, CameraBurstException;

  /**
   * CameraDeviceImpl.StateCallbackAdapter creates a new wrapper for every one of these callbacks.
   */
  interface CaptureSessionStateListener {
    void onActive(CaptureSession src);

    void onReady(CaptureSession src);

    void onConfigured(CaptureSession src);

    void onConfigureFailed(CaptureSession src);

    void onClosed(CaptureSession src);
  }
}
