package app.frame;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import app.session.CaptureRequestBuilder;

/** Creates a CaptureRequestBuilder from the camera device. */
public class CaptureSessionFactory implements CaptureRequestBuilder.ImageReceiver {
  final private CameraDeviceProxy device;
  public CaptureSessionFactory(CameraDeviceProxy device) { this.device = device; }
  /**
   * template is passed to createCaptureRequest, so it must be a CameraDevice
   * template constant. Each call returns a new builder.
   */
  @Override
  public CaptureRequestBuilder createBuilder(int template) throws CameraAccessException
  {
    CaptureRequest.Builder builder = device.createCaptureRequest(template); // e.g. TEMPLATE_PREVIEW
    CaptureRequestBuilderProxy proxy = new CaptureRequestBuilderProxy(builder);
    return new CaptureRequestBuilder(proxy);
  }
}
