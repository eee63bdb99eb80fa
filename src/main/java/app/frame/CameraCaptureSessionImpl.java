/*
 * Adapts a platform camera capture session to the app's CaptureSession interface. Burst
 * submissions wrap the caller's listener in a CaptureCallbackAdapter. The adapter forwards each
 * platform callback with this wrapper as the session argument. It logs per-request events only for
 * still-capture or video-snapshot requests. IllegalStateException from submitting or stopping is
 * rethrown as the checked CameraBurstException, while CameraAccessException passes through
 * unchanged. Burst lists are meant to come from createBurstRequests, because a high-speed session
 * builds its list with the platform's high-speed helper.
 */
package app.frame;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import java.util.Arrays;
import java.util.List;

import logging.Log2;

/** #wrapper: implementation of {@link CaptureSession} interface */
public class CameraCaptureSessionImpl implements CaptureSession {
  final private static Log2.LogTag TAG = new Log2.LogTag("AndroidCaptureCallback");

  private final CameraCaptureSession session;

  public CameraCaptureSessionImpl(CameraCaptureSession session) {
    this.session = session;
  }

  @Override
  public boolean isHighSpeed() {
    // High-speed mode depends only on the runtime type of the wrapped session, so it stays fixed
    // for the wrapper's lifetime.
    return session instanceof CameraConstrainedHighSpeedCaptureSession;
  }

  @Override
  public List<CaptureRequest> createBurstRequests(CaptureRequest request) throws CameraAccessException {
    // Example: a regular session given one request returns a fixed-size one-element list. A
    // constrained high-speed session expands the same request into the platform's high-speed
    // request list.
    if (!isHighSpeed()) {
      return Arrays.asList(request);
    } else {
      return ((CameraConstrainedHighSpeedCaptureSession) session).createHighSpeedRequestList(request);
    }
  }

  @Override
  public void close() {
    session.close();
  }

  @Override
  public int setRepeatingBurst(
      List<CaptureRequest> requests, CaptureSessionCaptureListener listener, Handler handler)
      throws CameraAccessException, CameraBurstException {
    // Only IllegalStateException is converted. The returned int is the platform's capture sequence
    // id, which later comes back through onSequenceCompleted or onSequenceAborted.
    try {
      return session.setRepeatingBurst(requests, new CaptureCallbackAdapter(listener), handler);
    } catch (IllegalStateException e) {
      throw new CameraBurstException(e);
    }
  }

  @Override
  public int captureBurst(
      List<CaptureRequest> requests, CaptureSessionCaptureListener listener, Handler handler)
      throws CameraAccessException, CameraBurstException {
    // Same conversion as setRepeatingBurst. Each call builds a fresh adapter, so each burst
    // carries its own listener binding.
    try {
      return session.captureBurst(requests, new CaptureCallbackAdapter(listener), handler);
    } catch (IllegalStateException e) {
      throw new CameraBurstException(e);
    }
  }

  @Override
  public void stopRepeating() throws CameraAccessException, CameraBurstException {
    // Stopping follows the same rule: the platform's IllegalStateException becomes
    // CameraBurstException.
    try {
      session.stopRepeating();
    } catch (IllegalStateException e) {
      throw new CameraBurstException(e);
    }
  }

  /**
   * An inner class, so callbacks can report the outer wrapper instead of the raw platform session;
   * the session parameter of each callback is ignored.
   */
  private class CaptureCallbackAdapter extends CameraCaptureSession.CaptureCallback {
    private final CaptureSessionCaptureListener listener;

    private CaptureCallbackAdapter(CaptureSessionCaptureListener listener) {
      this.listener = listener;
    }

    /**
     * True when the request's capture intent is still capture or video snapshot. These are the
     * only requests whose per-request callbacks are logged.
     */
    private boolean isStillCapture(CaptureRequest request) {
      Integer controlCaptureIntent = request.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
      return controlCaptureIntent == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE ||
          controlCaptureIntent == CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
        TotalCaptureResult result) {
      if (isStillCapture(request)) {
        Log2.log(TAG, "onCaptureCompleted: frameNumber = " + result.getFrameNumber());
      }

      // The listener is called after logging, whatever the intent, so the logging check never
      // filters events.
      listener.onCaptureCompleted(CameraCaptureSessionImpl.this, request, result);
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
        CaptureFailure failure) {
      if (isStillCapture(request)) {
        Log2.log(TAG, "onCaptureFailed: request = " + request.getTag() + ", frameNumber = " + failure.getFrameNumber()
            + ", reason = " + failure.getReason());
      }

      listener.onCaptureFailed(CameraCaptureSessionImpl.this, request, failure);
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
        CaptureResult partialResult) {
      if (isStillCapture(request)) {
        Log2.log(TAG, "onCaptureProgressed: request = " + request.getTag() + ", frameNumber = " + partialResult.getFrameNumber());
      }

      listener.onCaptureProgressed(CameraCaptureSessionImpl.this, request, partialResult);
    }

    /**
     * Sequence-level callbacks are forwarded without logging, since they carry no request whose
     * intent could be checked.
     */
    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
      listener.onSequenceAborted(CameraCaptureSessionImpl.this, sequenceId);
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
        long frameNumber) {
      listener.onSequenceCompleted(CameraCaptureSessionImpl.this, sequenceId, frameNumber);
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
        long timestamp, long frameNumber) {
      if (isStillCapture(request)) {
        Log2.log(TAG, "onCaptureStarted: timestamp = " + timestamp + ", frameNumber = " + frameNumber
            + ", request = " + request.getTag());
      }

      listener.onCaptureStarted(CameraCaptureSessionImpl.this, request, timestamp, frameNumber);
    }
  }
}
