/*
 * Runs a single-exposure flash capture whose mode depends on srInUsed. With it off, the capture
 * uses ZSL; with it on, ZSL is off and each capture request gets super-resolution settings for the
 * current zoom. onConverged stores the metered ISO, the ISO percentage and the EV. onStart then
 * packs those values with the image geometry and the builder count into the processor's session
 * map, so onConverged must run first for the values to be real. The builder list is kept as passed
 * in, and the processor gets one 0 EV offset per builder.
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
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;
import app.camera.vendor.CaptureSettingsApplier;
import app.camera2.CameraControl.SessionState;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import logging.Log2;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import scene.SceneData;
import app.surface.PipelineFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(VERSION_CODES.LOLLIPOP)
class FlashShotCaptureCommand extends ConvergedImageCapture {
  private final Log2.LogTag tag = new Log2.LogTag("FlashShotCaptureCommand");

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
   * Holds the ISO read in onConverged. A value of -1 there aborts with "Metadata not ready".
   */
  private int metaReady = 0;
  private int targetIso = 100;
  private int targetExposureComp = 0;
  private long exposureTime = 0;
  private float ev = 0;
  private SceneData settings = SceneData.createDefault();
  /**
   * Fixed at construction. It chooses between ZSL capture and super-resolution capture.
   */
  private final boolean srInUsed;

  public FlashShotCaptureCommand(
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
      boolean srInUsed,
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
    this.srInUsed = srInUsed;
    Log2.info(tag, "mSRInUsed = " + srInUsed);
  }

  @Override
  protected boolean isZslCaptureEnabled() {
    // SR on --> don't use zsl
    // SR off --> force to use zsl capture during FLASHSHOT.
    return !srInUsed;
  }

  /**
   * Called for each capture builder. When srInUsed is false it changes nothing and the request
   * stays as built.
   */
  @Override
  protected void applyCaptureParams(CaptureRequestBuilder captureBuilder, int index) {

    if (srInUsed) {
      HighResUtil.applySuperResolution(zoomSupplier.get(), deviceInfo, captureBuilder);
    }
  }

  /**
   * Reads builders.size() at call time, so the image count and the length of the EV list follow
   * whatever builder list is held at that moment.
   */
  @Override
  protected void onStart(ImageProcessor requestBuilder) {

    // number of images with different EV values
    numImgEv = 1;
    Log2.info(tag, "mNumImgEv = " + numImgEv);

    // session parameters for the image processor, keyed by parameter id
    HashMap<Short, Object> paramMap = new HashMap<>();
    // The image count equals the number of builders given to the constructor, because this command
    // never resizes the list.
    paramMap.put((short) -255, builders.size());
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
    List<Float> extraEvsFlashShot = new ArrayList<>();
    // One 0 EV offset per builder; for example, three builders give [0.0, 0.0, 0.0]. The single
    // distinct value is consistent with numImgEv = 1.
    for (int i=0; i<builders.size(); i++) {
      extraEvsFlashShot.add(0f);
    }
    paramMap.put((short) -245, extraEvsFlashShot);
    paramMap.put((short) -240, zoomSupplier.get());
    paramMap.put((short) -236, settings);

    // apply settings to the image processor
    requestBuilder.startSession(paramMap);
  }

  @Override
  protected void onConverged() {
    Log2.info(tag, "onAEConverged");

    // parameters used on post-processing
    metaReady = isoSetting.get();
    // An ISO of -1 means the metadata is missing. PictureTakerImpl's runnable cancels the session
    // when it sees this exact message.
    if (metaReady == -1) {
      throw new RuntimeException("Metadata not ready");
    }

    targetIso = isoPercentSetting.get();

    // ISO times percentage is computed as an integer, then divided by 100 and truncated. 800 at
    // 125 gives 1000; 250 at 33 gives 82.5 and so 82.
    targetExposureComp = (int)(metaReady * targetIso / 100.0f);

    exposureTime = exposureTimeSetting.get();

    ev = evSetting.get();
  }

  /**
   * Reports true whatever the constructor's useFakeThumbnail setting holds.
   */
  @Override
  protected boolean useFakeThumbnail() {
    return true;
  }
}
