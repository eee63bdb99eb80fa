/*
 * Wraps a platform camera device behind CameraDeviceProxy and forwards each call unchanged, so
 * platform exceptions reach the caller untouched. StateCallbackAdapter turns platform session
 * state callbacks into CaptureSessionStateListener calls carrying app-level CaptureSession
 * wrappers.
 */
package app.frame;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.SessionConfiguration;

/** #wrapper: implementation of {@link CameraDeviceProxy} interface */
public class CameraDeviceImpl implements CameraDeviceProxy {
  private final CameraDevice device;

  public CameraDeviceImpl(CameraDevice device) {
    this.device = device;
  }

  @Override
  public void close() {
    device.close();
  }

  @Override
  public void createCaptureSession(SessionConfiguration config) throws CameraAccessException {
    // The outcome of session creation is reported through the state callback carried in config,
    // not through a return value.
    device.createCaptureSession(config);
  }

  @Override
  public CaptureRequest.Builder createCaptureRequest(int template)
      throws CameraAccessException {
    return device.createCaptureRequest(template);
  }

  @Override
  public String getId() {
    return device.getId();
  }

  /**
   * Each callback wraps the platform session in a new CameraCaptureSessionImpl, so successive
   * callbacks for one session give the listener distinct objects. CameraCaptureSessionImpl does
   * not override equals, so comparing those objects by identity or equals does not match sessions.
   */
  public static class StateCallbackAdapter extends CameraCaptureSession.StateCallback {

    private final CaptureSession.CaptureSessionStateListener listener;

    public StateCallbackAdapter(CaptureSession.CaptureSessionStateListener listener) {
      this.listener = listener;
    }

    @Override
    public void onActive(CameraCaptureSession session) {
      listener.onActive(new CameraCaptureSessionImpl(session));
    }

    @Override
    public void onClosed(CameraCaptureSession session) {
      listener.onClosed(new CameraCaptureSessionImpl(session));
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
      listener.onConfigureFailed(new CameraCaptureSessionImpl(session));
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
      listener.onConfigured(new CameraCaptureSessionImpl(session));
    }

    @Override
    public void onReady(CameraCaptureSession session) {
      listener.onReady(new CameraCaptureSessionImpl(session));
    }
  }
}
