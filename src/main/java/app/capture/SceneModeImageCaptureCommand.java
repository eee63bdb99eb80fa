/*
 * Captures with an extended scene mode when the camera supports it, and otherwise as a plain
 * converged capture. The constructor checks once whether the camera config's extended scene mode
 * capabilities include the fixed mode 1. applyCaptureParams switches each request to that mode
 * only when the check passed, and ZSL capture is turned off.
 */
package app.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Capability;
import android.util.SparseArray;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import supplier.ValueSupplier;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import app.surface.PipelineFactory;
import app.util.Provider;
import observable.Setting;

import java.util.List;

@TargetApi(21)
class SceneModeImageCaptureCommand extends ConvergedImageCapture {

  private final ValueSupplier<Integer> isoSupplier;
  private final ValueSupplier<Integer> boostSupplier;
  private final ValueSupplier<Integer> expTimeSupplier;
  private final ValueSupplier<Integer> evSupplier;

  private final int sceneMode;
  private final boolean sceneModeSupported;

  public SceneModeImageCaptureCommand(PipelineFactory pipelineFactory,
                                      CaptureSession session,
                                      CameraConfig cameraConfig,
                                      OneCameraCaptureSetting captureSetting,
                                      CaptureRequestBuilder.ImageReceiver requestBuilderFactory,
                                      int templateType,
                                      int captureTemplateType,
                                      final List<CaptureRequestBuilder.ImageReceiver> builders,
                                      boolean waitAeConvergence,
                                      boolean waitAfConvergence,
                                      boolean screenFlashOn,
                                      Setting<Boolean> useFakeThumbnail,
                                      Setting<Integer> afState,
                                      Setting<Integer> aeState,
                                      ValueSupplier<Integer> isoSupplier,
                                      ValueSupplier<Integer> boostSupplier,
                                      ValueSupplier<Integer> expTimeSupplier,
                                      ValueSupplier<Integer> evSupplier,
                                      Setting<Boolean> lockFocusState,
                                      Provider<CameraControl.SessionState> sessionState) {
    super(cameraConfig, pipelineFactory, session, requestBuilderFactory, templateType, captureTemplateType,
            builders, waitAeConvergence, waitAfConvergence, screenFlashOn,
            useFakeThumbnail, afState, aeState, lockFocusState,
            captureSetting, sessionState);
    this.isoSupplier = isoSupplier;
    this.boostSupplier = boostSupplier;
    this.expTimeSupplier = expTimeSupplier;
    this.evSupplier = evSupplier;

    // This fixed mode value is checked against the capabilities and written to every request.
    sceneMode = 1;
    SparseArray<Capability> capabilities = cameraConfig.getExtendedSceneModeCapabilities();
    // A config that reports no capabilities counts as unsupported. Otherwise, support means the
    // sparse array has an entry keyed by this mode.
    sceneModeSupported = capabilities != null ? capabilities.contains(sceneMode) : false;
  }

  @Override
  protected boolean isZslCaptureEnabled() {

    return false;
  }

  @Override
  protected void applyCaptureParams(CaptureRequestBuilder builder, int index) {
    // The frame index is ignored, so every frame gets the same setting. Without support the
    // builder is untouched; with support, CONTROL_MODE switches to extended scene mode so the
    // camera uses CONTROL_EXTENDED_SCENE_MODE.
    if (sceneModeSupported) {
      builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_EXTENDED_SCENE_MODE);
      builder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, sceneMode);
    }
  }

}
