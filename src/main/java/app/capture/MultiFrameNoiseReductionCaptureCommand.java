/*
 * Drives a multi-frame noise reduction burst in which each frame gets its own exposure offset.
 * Once exposure has converged, onConverged reads the current ISO, boost, exposure time, lux index
 * and faces. It asks the tuning controller for an EV list, keyed by lux or by effective ISO
 * according to a feature flag, appends any scene extra EVs, clamps and trims the list, and resizes
 * the builder list to match it. onStart then sends a metadata map describing the burst to the
 * image processor and caches the device ranges. For each frame, applyCaptureParams sets either an
 * exposure compensation index or a manual ISO, boost and exposure time derived from that frame's
 * offset, and applyResetParams writes the converged manual values back.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.util.Range;

import app.bokeh.ImageProcessor;
import app.camera.util.AlignmentUtil;
import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import supplier.ValueSupplier;
import logging.Log2;
import logging.Log2.LogTag;
import scene.SceneData;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import app.surface.PipelineFactory;
import app.tuning.MorphoTuningController;
import app.util.Provider;
import observable.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@TargetApi(21)
class MultiFrameNoiseReductionCaptureCommand extends ConvergedImageCapture {

  /**
   * Per-frame EV offsets relative to the converged exposure, indexed by frame number. It is null
   * until onConverged fills it and holds at least one entry after that.
   */
  private List<Float> captureEvList;

  private final LogTag tag = new LogTag("MFNRImageCaptureCommand");
  private final Setting<Integer> isoSupplier;
  private final Setting<Integer> sensitivityBoostSupplier;
  private final Setting<Long> exposureTimeSupplier;
  private final Setting<Float> luxIndexSupplier;
  private final Setting<Face[]> facesSupplier;
  private final ValueSupplier<Rect> cropRegionSupplier;
  private final ValueSupplier<Float> zoomRatio;
  private Range<Long> exposureTimeRange = null;
  private Range<Integer> isoRange = null;
  private Range<Integer> sensitivityBoostRange = null;
  /**
   * Converged sensor state, captured in onConverged. The boost defaults to 100, which Camera2
   * treats as no post-RAW boost.
   */
  private int currentIso = 0;
  private int currentPostRawIsoBoost = 100;
  private int currentEffectiveIso = 0;
  private long currentExposureTime = 0;
  private Face[] currentFaces = null;
  /**
   * Number of distinct values in captureEvList. onStart sets it and needResetEv reads it.
   */
  private int evCount = 0;
  private final Setting<SceneData> sceneInfoSupplier;
  private final Setting<PhotoRequest.CustomParam> customParamSetting;
  private final String sensorId;
  private final ImageSize burstInfo;
  /**
   * These tuning limits stay at -1 until onConverged loads them, and they feed the manual EV
   * computation.
   */
  private long maxExposureTimeLimit = -1;
  private int maxPostRawSensitivityBoost = -1;
  private float currentLuxIndex = 0.0f;
  /**
   * Starts as SceneData.EMPTY and is replaced by the scene read in onConverged. onStart sends it
   * to the processor.
   */
  private SceneData lastSceneInfo = SceneData.EMPTY;
  private int currentExposureCompensation = 0;
  private float currentEv = 0.0f;
  private final boolean iqTuningByLuxSupported;
  private final boolean lowEndDeviceWa;

  public MultiFrameNoiseReductionCaptureCommand(PipelineFactory pipelineFactory,
                                                ImageSize burstInfo,
                                                CaptureSession session,
                                                String sensorId,
                                                CameraConfig cameraConfig,
                                                OneCameraCaptureSetting captureSetting,
                                                CaptureRequestBuilder.ImageReceiver requestBuilderFactory,
                                                int templateType,
                                                int captureTemplateType,
                                                final List<CaptureRequestBuilder.ImageReceiver> builders,
                                                boolean waitAeConvergence,
                                                boolean waitAfConvergence,
                                                final boolean screenFlashOn,
                                                Setting<Boolean> useFakeThumbnail,
                                                Setting<Integer> afState,
                                                Setting<Integer> aeState,
                                                Setting<Integer> isoSupplier,
                                                Setting<Integer> sensitivityBoostSupplier,
                                                Setting<Long> exposureTimeSupplier,
                                                Setting<Float> luxIndexSupplier,
                                                Setting<Face[]> facesSupplier,
                                                ValueSupplier<Rect> cropRegionSupplier,
                                                ValueSupplier<Float> zoomRatio,
                                                Setting<Boolean> lockFocusState,
                                                Provider<CameraControl.SessionState> sessionState,
                                                Setting<Object> caSceneSetting,
                                                Setting<Object> caCaptureModeSetting,
                                                Setting<SceneData> sceneInfoSupplier,
                                                Setting<PhotoRequest.CustomParam> customParamSetting) {
    super(cameraConfig, pipelineFactory, session, requestBuilderFactory, templateType, captureTemplateType,
            builders, waitAeConvergence, waitAfConvergence, screenFlashOn,
            useFakeThumbnail, afState, aeState, lockFocusState,
            captureSetting, sessionState);
    this.burstInfo = burstInfo;
    this.sensorId = sensorId;
    this.isoSupplier = isoSupplier;
    this.sensitivityBoostSupplier = sensitivityBoostSupplier;
    this.exposureTimeSupplier = exposureTimeSupplier;
    this.luxIndexSupplier = luxIndexSupplier;
    this.facesSupplier = facesSupplier;
    this.cropRegionSupplier = cropRegionSupplier;
    this.zoomRatio = zoomRatio;
    this.sceneInfoSupplier = sceneInfoSupplier;
    this.customParamSetting = customParamSetting;

    // Read once per command. When set, the EV tables and the exposure limit are looked up by lux
    // index; otherwise they are looked up by effective ISO.
    iqTuningByLuxSupported = FeatureFlags.getInstance().isEnabled
            ("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
    Log2.info(tag, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLuxSupported);

    // When set, onConverged cuts the EV list, and with it the burst length, to six frames.
    lowEndDeviceWa = FeatureFlags.getInstance().isEnabled
            ("com.hmdglobal.feature.camera.ENABLE_LOW_END_DEVICE_WA");
    Log2.info(tag, "ENABLE_LOW_END_DEVICE_WA = " + lowEndDeviceWa);

  }

  @Override
  protected boolean isZslCaptureEnabled() {

    // Returning false keeps ZSL capture off, so each burst frame gets its own parameters from
    // applyCaptureParams.
    return false;
  }

  @Override
  protected void applyCaptureParams(CaptureRequestBuilder builder, int index) {
    // The zoom ratio is read afresh for every frame and passed to the super-resolution helper
    // together with the device config.
    HighResUtil.applySuperResolution(zoomRatio.get(), deviceInfo, builder);

    float ev_adjust = 0.0f;
    // An index past the end of the EV list is logged and the frame keeps an offset of 0, so a
    // burst longer than the list does not throw.
    if (index >= captureEvList.size()) {
      Log2.error(tag, "index overflow: " + index + ", mMFNRCaptureEVList.size(): " + captureEvList.size());
    } else {
      ev_adjust = captureEvList.get(index);
    }

    // With auto EV, the offset becomes a compensation index added on top of the converged one.
    // onConverged has already clamped the list with the same rounding, so the result stays within
    // the device range.
    if (autoEvSupported) {
      float ev_adjust_final = currentEv + ev_adjust;
      // This rounds to the nearest step, halves upward. For example, with current EV 0, an
      // adjustment of +0.5 and a step of 1/3, the result is 2 steps.
      int exposure_compensation_final = Math.round(ev_adjust_final / exposureCompensationStep);
      Log2.info(tag, "addExtraParamsForCapture { index = " + index + ", " +
              "mCurrentExposureCompensation = " + currentExposureCompensation + ", " +
              "mCurrentEV = " + currentEv + ", " +
              "ev_adjust = " + ev_adjust + ", " +
              "ev_adjust_final = " + ev_adjust_final + ", " +
              "exposure_compensation_final = " + exposure_compensation_final + " }");

      builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation_final);
    } else {
      Log2.info(tag, "addExtraParamsForCapture { mCurrentISO = " + currentIso + ", " +
              "mCurrentPostRawISOBoost = " + currentPostRawIsoBoost + ", " +
              "mCurrentExpTime = " + currentExposureTime + ", index = " + index + ", ev_adjust = " + ev_adjust + " }");
      // The manual path starts from the converged ISO, boost and exposure time. EVInfoUtils
      // derives the frame's values from the offset, bounded by the device ranges cached in onStart
      // and the tuning limits loaded in onConverged.
      EVInfo evInfo = new EVInfo(currentIso, currentPostRawIsoBoost, currentExposureTime);
      evInfo = EVInfoUtils.configureManualEVForCapture(ev_adjust,
              evInfo,
              isoRange,
              sensitivityBoostRange,
              maxPostRawSensitivityBoost,
              exposureTimeRange,
              maxExposureTimeLimit);
      Log2.info(tag, "capture " + index + "th image with EVInfo { " + evInfo.toString() + " }");
      // Camera2 uses SENSOR_SENSITIVITY and SENSOR_EXPOSURE_TIME only when AE is off. Flash is
      // also forced off for these manual frames.
      builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_OFF_KEEP_STATE);
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
      builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
      builder.set(CaptureRequest.SENSOR_SENSITIVITY, evInfo.iso);
      builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, evInfo.postRawSensitivityBoost);
      builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, evInfo.exposureTime);
    }

    builder.commit();
    builder.commit();
  }

  @Override
  protected void applyResetParams(CaptureRequestBuilder builder, int index) {
    // Only the manual path writes anything here: it restores the converged ISO, boost and exposure
    // time with AE still off, which undoes any per-frame offset. In auto EV mode the builder is
    // left untouched.
    if (!autoEvSupported) {
      builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_OFF_KEEP_STATE);
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
      builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
      builder.set(CaptureRequest.SENSOR_SENSITIVITY, currentIso);
      builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, currentPostRawIsoBoost);
      builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
      Log2.info(tag, "addParamsForResetEV { mCurrentISO = " + currentIso + ", " +
              "mCurrentPostRawISOBoost = " + currentPostRawIsoBoost + ", " +
              "mCurrentExpTime = " + currentExposureTime + ", index = " + index + " }");
    }
  }

  @Override
  protected void onStart(ImageProcessor processor) {
    // Counts distinct offsets; for example, [0, 0, -2] gives 2, and a burst of identical offsets
    // counts as 1. onConverged must have filled captureEvList before this runs.
    evCount = new HashSet(captureEvList).size();
    Log2.info(tag, "mNumImgEv = " + evCount);

    // Snapshot of the state from the last onConverged, passed to the processor before any frame.
    // The builder count equals the EV list size because onConverged rebuilds builders.
    final HashMap<Short, Object> metadata = new HashMap<>();
    // Keys are fixed negative shorts read by the processor. The values mix burst geometry,
    // converged exposure state, faces, crop, zoom and the EV list itself.
    metadata.put((short) -255, builders.size());
    metadata.put((short) -254, burstInfo.getWidth());
    metadata.put((short) -253, burstInfo.getHeight());
    metadata.put((short) -252, AlignmentUtil.alignUp(burstInfo.getWidth(), deviceInfo.getYStride()));
    metadata.put((short) -251, ImageFormat.NV21);
    metadata.put((short) -250, evCount);
    metadata.put((short) -249, 0);
    metadata.put((short) -248, 8);
    metadata.put((short) -247, currentEffectiveIso);
    metadata.put((short) -237, currentLuxIndex);
    // The setting's get() result is dereferenced directly, so it must hold a value at this point.
    metadata.put((short) -246, customParamSetting.get().getValue());
    metadata.put((short) -244, facesSupplier.get());
    metadata.put((short) -243, cropRegionSupplier.get());
    metadata.put((short) -242, sensorId);
    metadata.put((short) -241, deviceInfo);
    metadata.put((short) -245, captureEvList);
    metadata.put((short) -240, zoomRatio.get());
    metadata.put((short) -236, lastSceneInfo);
    processor.startSession(metadata);

    // The ranges are cached only after the session has started. The manual path in
    // applyCaptureParams depends on them, so onStart must run before it.
    exposureTimeRange = deviceInfo.getExposureTimeRangeNs();
    isoRange = deviceInfo.getSensitivityRange();
    sensitivityBoostRange = deviceInfo.getPostRawSensitivityBoostRange();
  }

  @Override
  protected boolean needResetEv() {
    if (autoEvSupported) {
      return false;
    }
    // Manual mode needs a reset unless every frame is at offset 0. For example, [0, 0] gives
    // evCount 1 with a first entry of 0, so false, while [0, -2] gives true.
    return evCount > 1 || captureEvList.get(0) != 0.0f;
  }

  @Override
  protected void onConverged() {
    Log2.info(tag, "onAEConverged");
    currentFaces = facesSupplier.get();
    currentIso = isoSupplier.get();
    // An ISO of -1 is treated as metadata not yet available and aborts the command with a
    // RuntimeException.
    if (currentIso == -1) {
      throw new RuntimeException("Metadata not ready");
    }
    currentPostRawIsoBoost = sensitivityBoostSupplier.get();
    // Effective ISO scales the sensor ISO by the boost in hundredths; for example, ISO 400 with
    // boost 200 gives 800.
    currentEffectiveIso = (int) (currentIso * currentPostRawIsoBoost / 100.0f);
    currentExposureTime = exposureTimeSupplier.get();
    currentLuxIndex = luxIndexSupplier.get();

    // A null or empty face array counts as no face. This flag selects the face-specific tuning
    // tables and scene EVs.
    boolean faceDetected = (currentFaces != null && currentFaces.length > 0);

    // get MFNR ev list
    List<PhotoRequest.ExposureCompensation> ev_table_from_config;
    if (iqTuningByLuxSupported) {
      // Scene extra EVs are appended to this same returned list further down, so the list must be
      // modifiable.
      ev_table_from_config = MorphoTuningController.getInstance().getSettingsByLux(sensorId,
              deviceInfo.getSensorType(), currentLuxIndex, faceDetected);
    } else {
      ev_table_from_config  = MorphoTuningController.getInstance().getSettingsByIso(sensorId,
              deviceInfo.getSensorType(), currentEffectiveIso, faceDetected);
    }
    Log2.info(tag, "ev_table = " + ev_table_from_config.toString());

    // get EV list from scene info
    SceneData sceneData = sceneInfoSupplier.get();
    if (lastSceneInfo != null) {
      String[] extra_evs_from_scene;
      // The scene data keeps separate extra EV strings for scenes with and without faces. Each
      // string is parsed into an exposure compensation entry and appended after the tuned ones.
      if (faceDetected) {
        extra_evs_from_scene = sceneData.faceExtraEvs;
      } else {
        extra_evs_from_scene = sceneData.noFaceExtraEvs;
      }
      if (extra_evs_from_scene != null) {
        Log2.info(tag, "extra_ev_from_scene = " + Arrays.toString(extra_evs_from_scene)
                + ", hasFace = " + faceDetected);
        for (int i = 0; i < extra_evs_from_scene.length; i++) {
          ev_table_from_config.add(PhotoRequest.ExposureCompensation.parse(
                  extra_evs_from_scene[i]));
        }
        Log2.info(tag, "ev_table after append extra ev from scene = "
                + ev_table_from_config.toString());
      }
      // The scene read is kept so that onStart can pass it to the processor.
      lastSceneInfo = sceneData;
    }

    if (iqTuningByLuxSupported) {
      // The tuning controller turns the combined table into float offsets, again keyed by lux or
      // by effective ISO.
      captureEvList = MorphoTuningController.getInstance().getFloatTuningByLux(
              sensorId,
              deviceInfo.getSensorType(),
              currentLuxIndex,
              faceDetected,
              ev_table_from_config,
              false);
    } else {
      captureEvList = MorphoTuningController.getInstance().getFloatTuningByIso(
              sensorId,
              deviceInfo.getSensorType(),
              currentEffectiveIso,
              faceDetected,
              ev_table_from_config,
              false);
    }
    // A null or empty result falls back to a single frame at offset 0, so needResetEv and the
    // builder rebuild can rely on at least one entry.
    if (captureEvList == null) {
      Log2.error(tag, "getCaptureEVList fail, use fallback list.");
      captureEvList = new ArrayList<>();
      captureEvList.add(0.0f);
    }
    if (captureEvList.size() == 0) {
      Log2.error(tag, "CaptureEVList should not be empty, add fallback: 0f");
      captureEvList.add(0.0f);
    }

    Log2.info(tag, "mMFNRCaptureEVList = " + captureEvList.toString());

    // Any entry whose total compensation steps fall outside the device range is replaced by the
    // EV offset from the current EV that reaches that limit. For example, with step 1/3, max 12
    // and current EV 0, an entry of +5 (15 steps) becomes 4.0.
    if (autoEvSupported) {
      // The converged compensation index becomes an EV value; for example, index 3 with a step of
      // 1/3 gives 1.0.
      currentExposureCompensation =  exposureCompensation.get();
      currentEv = currentExposureCompensation * exposureCompensationStep;
      Log2.info(tag, "mCurrentExposureCompensation = " + currentExposureCompensation +
              ", mCurrentEV = " + currentEv);
      for (int i = 0; i < captureEvList.size(); i++) {
        final float ev_adjust_extra = captureEvList.get(i);
        final float ev_adjust_final = currentEv + ev_adjust_extra;
        final int exposure_compensation_final = Math.round(ev_adjust_final / exposureCompensationStep);
        if (exposure_compensation_final > maxExposureCompensation) {
          Log2.warn(tag, "adjust mMFNRCaptureEVList: MAX_EXPOSURE_COMPENSATION reach, { index = "
                  + i + ", " + "ev_adjust_extra = " + ev_adjust_extra + ", " +
                  "mCurrentEV = " + currentEv + ", " +
                  "exposure_compensation_final = " + exposure_compensation_final + ", " +
                  "MAX_EXPOSURE_COMPENSATION = " + maxExposureCompensation + " }");
          captureEvList.set(i, maxExposureCompensation * exposureCompensationStep - currentEv);
        } else if (exposure_compensation_final < minExposureCompensation) {
          Log2.warn(tag, "adjust mMFNRCaptureEVList: MIN_EXPOSURE_COMPENSATION reach, { index = "
                  + i + ", " + "ev_adjust_extra = " + ev_adjust_extra + ", " +
                  "mCurrentEV = " + currentEv + ", " +
                  "exposure_compensation_final = " + exposure_compensation_final + ", " +
                  "MIN_EXPOSURE_COMPENSATION = " + minExposureCompensation + " }");
          captureEvList.set(i, minExposureCompensation * exposureCompensationStep - currentEv);
        }
      }
      Log2.info(tag, "mMFNRCaptureEVList after adjust = " + captureEvList.toString());
    }

    // on low-end devices keep at most 6 frames
    if (lowEndDeviceWa) {
      // Only the first six entries survive, in their original order; for example, an eight-entry
      // list loses its last two.
      if (captureEvList.size() > 6) {
        List trim_ev_list = new ArrayList();
        for (int i = 0; i < 6; i++) {
          trim_ev_list.add(captureEvList.get(i));
        }
        captureEvList.clear();
        captureEvList.addAll(trim_ev_list);
        Log2.error(tag, "trim mMFNRCaptureEVList on Low-End-Device  = " + captureEvList.toString());
      }
    }

    // get exposure limit for ev adjust
    if (iqTuningByLuxSupported) {
      // This caps exposure time on the manual EV path and is looked up the same way as the EV
      // table.
      maxExposureTimeLimit = MorphoTuningController.getInstance().getLongTuningByLux(sensorId,
              deviceInfo.getSensorType(),
              currentLuxIndex,
              faceDetected);
    } else {
      maxExposureTimeLimit = MorphoTuningController.getInstance().getLongTuningByIso(sensorId,
              deviceInfo.getSensorType(),
              currentEffectiveIso,
              faceDetected);
    }
    Log2.info(tag, "mMaxExposureTimeLimit = " + maxExposureTimeLimit);

    // The boost cap depends only on the sensor id and sensor type, not on lux, ISO or faces.
    maxPostRawSensitivityBoost = MorphoTuningController.getInstance().getIntTuning(sensorId,
            deviceInfo.getSensorType());
    Log2.info(tag, "mMaxPostRawSensitivityBoost = " + maxPostRawSensitivityBoost);

    // Rebuilt so that there is one builder per EV entry, all the same first receiver. This
    // requires builders to be non-empty on entry, and it makes the burst length follow the
    // EV list.
    ImageReceiver builder = builders.get(0);
    builders = new ArrayList<>();
    for (int i = 0; i < captureEvList.size(); i++) {
      builders.add(builder);
    }
  }

}
