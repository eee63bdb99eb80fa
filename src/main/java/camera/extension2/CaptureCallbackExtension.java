package camera.extension2;

import android.hardware.camera2.CaptureRequest;

import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.session.CaptureRequestBuilder;
import app.session.ImageData;
import app.camera.vendor.CaptureSettingsApplier;

/**
 * {@link CaptureSettingsApplier} that applies no settings.
 */
public class CaptureCallbackExtension extends CaptureSettingsApplier {

  /**
   * Callback to apply mode settings.
   *
   * @param mode                  Current Mode.
   * @param deviceBuilder         Builder to be filled with mode related info.
   * @param addRawYuvSurface      True when mode requires raw yuv surface.
   * @param addPreviewSurfaceOnly True when mode requires preview only information.
   */
  @Override
  public void applyModeSettings(String mode, CaptureRequestBuilder deviceBuilder,
                                boolean addRawYuvSurface, boolean addPreviewSurfaceOnly) {

  }

  /**
   * Callback to apply preview settings.
   *
   * @param device         Specific camera.
   * @param deviceBuilder  Builder to be filled.
   * @param captureSetting Capture setting.
   */
  @Override
  public void applyPreviewSettings(CameraConfig device, CaptureRequestBuilder deviceBuilder,
                                   OneCameraCaptureSetting captureSetting) {

  }

  /**
   * Callback to apply photo settings.
   *
   * @param device         Specific camera.
   * @param deviceBuilder  Data to be filled.
   * @param captureSetting Capture setting.
   */
  @Override
  public void applyPhotoSettings(CameraConfig device, ImageData deviceBuilder,
                                 OneCameraCaptureSetting captureSetting) {

  }

  /**
   * Callback to apply common settings into a capture request builder.
   *
   * @param device         Specific camera.
   * @param deviceBuilder  Builder to be filled.
   * @param captureSetting Capture setting.
   */
  @Override
  public void applyRequestBuilder(CameraConfig device, CaptureRequest.Builder deviceBuilder,
                                  OneCameraCaptureSetting captureSetting) {

  }
}
