/*
 * Runs a zero-shutter-lag flash burst. Once auto-exposure converges, onConverged reads the metered
 * ISO, the ISO percentage and the EV, takes the burst count and spacing from UI tuning, and
 * replaces the builder list with that many copies of its first builder. onStart then gives the
 * image processor a parameter map built from the image size, the stride alignment, those metered
 * values and the burst count. Because onStart reads what onConverged wrote, onConverged must run
 * first; otherwise the map carries the field defaults. The other overrides return fixed choices or
 * the tuned delay.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.os.Build.VERSION_CODES;

import app.util.Provider;
import observable.Setting;
import app.bokeh.ImageProcessor;
import app.camera.util.AlignmentUtil;
import app.camera.util.ImageSize;
import app.camera.vendor.CaptureSettingsApplier;
import app.camera2.CameraControl.SessionState;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import logging.Log2;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import scene.SceneData;
import app.surface.PipelineFactory;
import app.tuning.UITuningController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(VERSION_CODES.LOLLIPOP)
class FlashBurstCaptureCommand extends ConvergedImageCapture {
  private final Log2.LogTag tag = new Log2.LogTag("FlashBurstCaptureCommand");

  private final ImageSize imageSize;
  private final String tuningKey;

  private final Setting<Integer> isoSetting;
  private final Setting<Integer> isoPercentSetting;
  private final Setting<Long> exposureTimeSetting;
  private final Setting<Float> evSetting;
  private final Setting<Face[]> facesSetting;
  private final supplier.ValueSupplier<Rect> cropRegionSupplier;
  private final supplier.ValueSupplier<Float> zoomSupplier;

  private int numImgEv = 0; // the number of images with different EV value
  /**
   * ISO read from isoSetting in onConverged. A value of -1 there means the metadata is missing and
   * aborts the capture.
   */
  private int meteredIso = 0;
  /**
   * Percentage applied to meteredIso. The default of 100 is replaced in onConverged.
   */
  private int targetIso = 100;
  /**
   * meteredIso scaled by targetIso percent and sent to the processor in onStart.
   */
  private int targetExposureComp = 0;
  private long exposureTime = 0;
  private float ev = 0;
  private SceneData settings = SceneData.createDefault();
  /**
   * Number of images in the burst. It stays 1 until onConverged reads tuning, and it is never
   * below 1 after that.
   */
  private int burstCount = 1;
  /**
   * Spacing between burst images in milliseconds. It is 0 until onConverged runs and is never
   * negative after that.
   */
  private long burstDelayMillis = 0;

  public FlashBurstCaptureCommand(
      CameraConfig deviceInfo,
      PipelineFactory pipelineFactory,
      ImageSize imageSize,
      CaptureSession captureSession,
      String tuningKey,
      ImageReceiver imageReceiver,
      int imageReaderTemplateType,
      int captureTemplateType,
      List<ImageReceiver> pictureCaptureBuilders,
      boolean waitAeConvergence,
      boolean waitAfConvergence,
      boolean screenFlashOn,
      Setting<Boolean> useFakeThumbnail,
      Setting<Integer> afState,
      Setting<Integer> aeState,
      Setting<Integer> isoSetting,
      Setting<Integer> isoPercentSetting,
      Setting<Long> exposureTimeSetting,
      Setting<Float> evSetting,
      Setting<Face[]> facesSetting,
      supplier.ValueSupplier<Rect> cropRegionSupplier,
      supplier.ValueSupplier<Float> zoomSupplier,
      Setting<Boolean> lockFocusState,
      OneCameraCaptureSetting captureSetting,
      Provider<SessionState> cameraState,
      CaptureSettingsApplier captureSettingsApplier) {
    super(
        deviceInfo,
        pipelineFactory,
        captureSession,
        imageReceiver,
        imageReaderTemplateType,
        captureTemplateType,
        pictureCaptureBuilders,
        waitAeConvergence,
        waitAfConvergence,
        screenFlashOn,
        useFakeThumbnail,
        afState,
        aeState,
        lockFocusState,
        captureSetting,
        cameraState
    );

    this.imageSize = imageSize;

    this.tuningKey = tuningKey;

    this.isoSetting = isoSetting;
    this.isoPercentSetting = isoPercentSetting;
    this.exposureTimeSetting = exposureTimeSetting;
    this.evSetting = evSetting;
    this.facesSetting = facesSetting;
    this.cropRegionSupplier = cropRegionSupplier;
    this.zoomSupplier = zoomSupplier;
  }

  @Override
  protected boolean isZslCaptureEnabled() {
    // always force to use zsl capture during FLASHBURSTSHOT.
    return true;
  }

  /**
   * Reports the tuned spacing between burst frames, or 0 if onConverged has not run yet.
   */
  @Override
  protected long getDelayedBurstDuration() {
    return burstDelayMillis;
  }

  /**
   * Builds the processor's session parameters from the current fields. burstCount,
   * targetExposureComp and ev only hold real values if onConverged ran first.
   */
  @Override
  protected void onStart(ImageProcessor requestBuilder) {

    // number of images with different EV values
    numImgEv = 1;
    Log2.info(tag, "mNumImgEv = " + numImgEv);

    // session parameters for the image processor, keyed by parameter id
    HashMap<Short, Object> paramMap = new HashMap<>();
    // Sends a fixed 1 under this key, whatever number of builders onConverged created.
    paramMap.put((short) -255, 1);
    paramMap.put((short) -254, imageSize.getWidth());
    paramMap.put((short) -253, imageSize.getHeight());
    paramMap.put((short) -252,
        AlignmentUtil.alignUp(imageSize.getWidth(), deviceInfo.getYStride()));
    paramMap.put((short) -251, ImageFormat.NV21);
    paramMap.put((short) -250, numImgEv);
    paramMap.put((short) -249, 0);
    paramMap.put((short) -248, 8);
    paramMap.put((short) -247, targetExposureComp);
    paramMap.put((short) -237, ev);
    paramMap.put((short) -246, settings.customParam.getValue());
    paramMap.put((short) -244, facesSetting.get());
    paramMap.put((short) -243, cropRegionSupplier.get());
    paramMap.put((short) -242, tuningKey);
    paramMap.put((short) -241, deviceInfo);
    // A single EV offset of 0 for the one flash exposure level, consistent with numImgEv = 1.
    List<Float> extraEvsFlashShot = new ArrayList<>();
    extraEvsFlashShot.add(0f);
    paramMap.put((short) -245, extraEvsFlashShot);
    paramMap.put((short) -240, zoomSupplier.get());
    paramMap.put((short) -236, settings);
    // The burst size from tuning, or the default 1 if onConverged has not run.
    paramMap.put((short) -1279, burstCount);

    // apply settings to the image processor
    requestBuilder.startSession(paramMap);
  }

  @Override
  protected boolean needsImageQueue() {
    return true;
  }

  @Override
  protected void onConverged() {
    Log2.info(tag, "onAEConverged");

    // parameters used on post-processing
    meteredIso = isoSetting.get();
    // The ISO setting reports -1 when metadata is not ready. PictureTakerImpl's runnable matches a
    // RuntimeException with exactly this message and cancels the session.
    if (meteredIso == -1) {
      throw new RuntimeException("Metadata not ready");
    }

    targetIso = isoPercentSetting.get();

    // The integer product is computed first and then scaled. ISO 400 at 150 percent gives 600.0
    // and so 600; ISO 333 at 50 percent gives 166.5, which is truncated to 166.
    targetExposureComp = (int)(meteredIso * targetIso / 100.0f);

    exposureTime = exposureTimeSetting.get();

    ev = evSetting.get();

    // get burst count setting from tuning
    burstCount = Math.max(1, UITuningController.getInstance().getUiTuning().quickThumbThresholdCount);
    Log2.info(tag, "mBurstCount = " + burstCount);

    // get burst delay setting from tuning
    burstDelayMillis = Math.max(0, UITuningController.getInstance().getUiTuning().quickThumbIntervalMs);
    Log2.info(tag, "mBurstDelayMillis = " + burstDelayMillis);

    // repeat the first capture builder once per burst image
    ImageReceiver captureBuilder = builders.get(0);
    builders = new ArrayList<>();
    for (int i=0; i<burstCount; i++) {
      builders.add(captureBuilder);
    }
  }

  @Override
  protected boolean useDelayedBurst() {
    // Both conditions must hold. Count 3 with delay 0, or count 1 with delay 200, both give false.
    return burstCount > 1 && burstDelayMillis > 0;
  }

  /**
   * Returns true here without reading the useFakeThumbnail setting that was passed to the
   * constructor.
   */
  @Override
  protected boolean useFakeThumbnail() {
    return true;
  }
}
