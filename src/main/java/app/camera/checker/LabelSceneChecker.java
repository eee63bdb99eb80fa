/*
 * Turns image labels found in preview frames into one current scene suggestion, published through
 * currentScene and sceneEvents. Frames enter onPreviewFrame, are throttled to about one per second
 * and handed to the ImageLabelDetector, which answers through onResult or onError. While
 * ProcessorRegistry holds any processor, onResult is called directly with an empty label list
 * instead. onResult matches labels against per-camera tuning entries, strips suggestions this lens
 * and capture mode disallow and, when the tuning workaround is on, applies night, face and
 * focus-distance rules. All callbacks share the closed and active flags and the lock around the
 * detector.
 */
package app.camera.checker;

import android.hardware.camera2.params.Face;

import com.android.camera.StateListener;
import com.android.camera.ToastManager;

import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.MoreExecutors;

import logging.Log2;

import camera.util.CameraId;

import app.detect.ImageDetector;
import app.detect.ImageLabelDetector;

import app.portrait.ProcessorRegistry;

import com.google.mlkit.vision.label.ImageLabel;

import app.tuning.TuningController;
import app.tuning.TuningListener;
import app.tuning.TuningScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import scene.CameraStatus;
import scene.SceneData;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraException;
import app.camera2.CameraProvider;
import app.camera2.OneCameraCaptureSetting;

import app.camera.util.ImageSize;

import supplier.ValueSupplier;

import app.camera3.FeatureFlags;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import app.util.Provider;
import common.Releasable;
import observable.Setting;
import observable.Settings2;

public class LabelSceneChecker
implements Releasable,
CameraControl.PreviewFrameListener,
ImageDetector.DetectorCallback,
TuningListener,
StateListener {
    private final Log2.LogTag logger = new Log2.LogTag("ImageLabelChecker");
    private final String cameraId;
    /**
     * Sensor type from CameraConfig, paired with cameraId as the key for every TuningController
     * lookup in this class.
     */
    private final String cameraKey;
    private final CameraConfig settings;
    private final Setting<Float> luxIndex;
    private final Setting<Face[]> faces;
    private final Setting<CameraControl.FocusState> focalState;
    private final Setting<CameraStatus> sceneResult;
    /**
     * Holds the scene last published. onResult compares its new choice against it and writes only
     * when they differ, and onStarted and onStopped reset it to SceneData.EMPTY.
     */
    private final BooleanValueProvider<SceneData> currentScene;
    /**
     * Receives the customParam of each newly published scene, and PARAM_0 on start and stop.
     */
    private final Provider<CameraControl.PhotoRequest.CustomParam> sceneEvents;
    private final ValueSupplier<Integer> sensorIndex;
    /**
     * Becomes true only after onTuningReady has found tuning data loaded. Until then onResult
     * returns right after its optional label logging.
     */
    private final AtomicBoolean asdReady;
    private final AtomicBoolean asdDebugEnabled;
    /**
     * Set from TuningController.isEnabled(). It enables the night, face and focus-distance
     * fallback rules in onResult and the extra lines in the debug text.
     */
    private final AtomicBoolean useWorkaround;
    private final AtomicBoolean infoCardVisible;
    /**
     * Both thresholds start at their type's maximum and are replaced from tuning only when the
     * workaround is enabled. onResult compares the ISO and the lens distance against them.
     */
    private final AtomicInteger waNightIso;
    private final AtomicDouble waMacroFocusDistance;
    /**
     * True when auto night is both enabled and supported, or when night-in-app is enabled. In that
     * case night is taken from nightModeState rather than from the ISO threshold.
     */
    private final boolean nightDetectByAecLux;
    private final Setting<Integer> nightModeState;
    private final Setting<Boolean> autoNightEnabled;
    /**
     * Legacy id of the macro lens, or -99 when none was found or the lookup threw.
     */
    private final int macroCameraId;
    private final boolean needPortraitScene;
    private final boolean needNightSuggestion;
    private final boolean needMacroScene;
    private final boolean needHdrPlusSuggestion;
    private final Setting<Integer> isoState;
    private final boolean debugEnabled;
    private final CompositeDisposable taskQueue;
    /**
     * Guards every read and write of detector, so close can release it and set it to null while
     * frames, errors and switch changes are still arriving.
     */
    private final Object lock;
    /**
     * close sets closed once, and later callbacks then return early. active follows onStarted and
     * onStopped, and the code reads it as whether the detector is running.
     */
    private final AtomicBoolean closed;
    private final AtomicBoolean active;
    private final Setting<Boolean> autoNightSignal;
    private ImageDetector detector;
    /**
     * Timestamp of the last frame passed on, in the units of info.timestamp. -1 means no frame has
     * been seen since construction or the last onStarted.
     */
    private long lastFrameTimeNs = -1;

    /**
     * Reads the lens layout and capture mode once to fix which suggestions may be shown. It then
     * creates the detector, starting it at once if scene detection is already on, and subscribes
     * to the scene detection switch and to tuning updates.
     */
    public LabelSceneChecker(String cameraId, CameraConfig settings, Setting<Integer> isoState, Setting<Float> luxIndex, Setting<Face[]> faces, Setting<CameraControl.FocusState> focalState, Setting<CameraStatus> sceneResult, BooleanValueProvider<SceneData> currentScene, Provider<CameraControl.PhotoRequest.CustomParam> sceneEvents, ValueSupplier<Integer> sensorIndex, OneCameraCaptureSetting captureSettings, ImageSize previewSize, int sensorOrientation) {
        boolean nightSupported;
        this.cameraId = cameraId;
        this.cameraKey = settings.getSensorType();
        this.settings = settings;
        this.isoState = isoState;
        this.luxIndex = luxIndex;
        this.faces = faces;
        this.focalState = focalState;
        this.sceneResult = sceneResult;
        this.currentScene = currentScene;
        this.sceneEvents = sceneEvents;
        this.sensorIndex = sensorIndex;
        this.asdReady = new AtomicBoolean(false);
        this.asdDebugEnabled = new AtomicBoolean(false);
        this.useWorkaround = new AtomicBoolean(false);
        this.infoCardVisible = new AtomicBoolean(false);
        this.waNightIso = new AtomicInteger(Integer.MAX_VALUE);
        this.waMacroFocusDistance = new AtomicDouble(Double.MAX_VALUE);
        // Example: auto night enabled but unsupported, with night-in-app on, gives useAutoNight
        // false but nightDetectByAecLux true. nightModeState is then the raw HDR setting while
        // autoNightEnabled is a constant false.
        boolean useAutoNight = captureSettings.isAutoNightEnabled() && settings.supportsAutoNight();
        this.nightDetectByAecLux = useAutoNight || captureSettings.isNightInAppEnabled();
        // The constant 0 is never one of the night values 1, 2, 3 or 5 that onResult checks.
        this.nightModeState = this.nightDetectByAecLux ? captureSettings.getRawHdrSetting() : Settings2.of(0);
        this.autoNightEnabled = useAutoNight ? captureSettings.getAutoNightSwitch() : Settings2.of(false);
        CameraId macroCamera = null;
        try {
            macroCamera = CameraProvider.getInstance().findCameraByLensType(CameraControl.LensType.MACRO);
        }
        catch (CameraException e) {
            Log2.error(this.logger, "read Macro Camera Id error: " + e);
        }
        this.macroCameraId = macroCamera != null ? macroCamera.getLegacyId() : -99;
        CameraControl.LensType lensType = CameraControl.LensType.fromId(settings.getCameraLayout());
        // Wide and multiple layouts never get portrait or macro suggestions. They get night only
        // in PHOTO or LOGICAL_CAM_UW_FUSION_IN_APP mode with both feature flags present, and any
        // other mode on these layouts leaves night off.
        switch (lensType) {
            case WIDE: 
            case MULTIPLE: {
                this.needPortraitScene = false;
                this.needMacroScene = false;
                nightSupported = false;
                switch (captureSettings.getCaptureMode()) {
                    case PHOTO: 
                    case LOGICAL_CAM_UW_FUSION_IN_APP: {
                        nightSupported = FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL") && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.SUPER_NIGHT_UW_LENS_SUPPORTED");
                        break;
                    }
                }
                this.needNightSuggestion = nightSupported;
                break;
            }
            default: {
                // Other layouts in UW fusion mode follow the same flag rule, with portrait and
                // macro off. In any other mode portrait and night are on, and macro is on only
                // when a macro camera was found.
                switch (captureSettings.getCaptureMode()) {
                    case LOGICAL_CAM_UW_FUSION_IN_APP: {
                        this.needPortraitScene = false;
                        this.needMacroScene = false;
                        nightSupported = false;
                        if (FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL") && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.SUPER_NIGHT_UW_LENS_SUPPORTED")) {
                            nightSupported = true;
                        }
                        this.needNightSuggestion = nightSupported;
                        break;
                    }
                    default: {
                        this.needPortraitScene = true;
                        this.needMacroScene = this.macroCameraId != -99;
                        this.needNightSuggestion = true;
                    }
                }
            }
        }
        // HDR setting suggestions are kept only when the secondary setting is enabled.
        this.needHdrPlusSuggestion = captureSettings.isSecondaryEnabled();
        Log2.info(this.logger, "mCameraId = " + this.cameraId + ", CaptureMode = " + captureSettings.getCaptureMode() + ", lensType = " + lensType + ", mMacroCameraId = " + this.macroCameraId + ", isAutoNightSupported = " + useAutoNight + ", mIsNightDetectByAecLuxInNeed = " + this.nightDetectByAecLux + ", mNeedPortraitScene = " + this.needPortraitScene + ", mNeedNightSuggestion = " + this.needNightSuggestion + ", mNeedMacroScene = " + this.needMacroScene + ", mNeedHDRPlusSuggestion = " + this.needHdrPlusSuggestion);
        this.debugEnabled = FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_IQ_DEBUG");
        this.taskQueue = new CompositeDisposable();
        this.lock = new Object();
        this.closed = new AtomicBoolean(false);
        this.active = new AtomicBoolean(false);
        // The detector gets a new, empty map as its processor table.
        HashMap<Short, Object> processors = new HashMap<Short, Object>();
        this.detector = new ImageLabelDetector(this, processors);
        this.autoNightSignal = captureSettings.getSceneDetectionSwitch();
        // Starting here does not set active, so frames are still dropped until onStarted.
        if (this.autoNightSignal.get().booleanValue()) {
            this.detector.start();
        }
        // Runs on the thread that changes the switch, through the direct executor. It starts the
        // detector when detection turns on while active is false, and stops it when detection
        // turns off while active is true. After close it does nothing, and the null check under
        // the lock covers a detector already released by close.
        this.taskQueue.add(this.autoNightSignal.addListener(new Runnable(){

            @Override
            public void run() {
                boolean bl;
                AtomicBoolean atomicBoolean = LabelSceneChecker.this.closed;
                synchronized (atomicBoolean) {
                    bl = LabelSceneChecker.this.closed.get();
                }
                if (!bl) {
                    atomicBoolean = LabelSceneChecker.this.active;
                    synchronized (atomicBoolean) {
                        bl = LabelSceneChecker.this.active.get();
                    }
                    boolean sceneDetectionOn = LabelSceneChecker.this.autoNightSignal.get();
                    synchronized (LabelSceneChecker.this.lock) {
                        if (LabelSceneChecker.this.detector != null) {
                            if (sceneDetectionOn) {
                                if (!bl) {
                                    LabelSceneChecker.this.detector.start();
                                }
                            } else if (bl) {
                                LabelSceneChecker.this.detector.stop();
                            }
                        }
                    }
                }
            }
        }, MoreExecutors.directExecutor()));
        // Registers for tuning callbacks and hands this object to ToastManager. close removes the
        // tuning listener and calls updateToast with this object.
        TuningController.getInstance().addListener(this);
        ToastManager.getInstance().showToast(this);
    }

    /**
     * Drops frames after close or while inactive, then throttles with a gap of 1 000 000 000 in
     * timestamp units. Example: frames at 0, 0.4 s and 1.2 s make the first only the reference,
     * skip the second, and send the third, which becomes the new reference.
     */
    @Override
    public void onPreviewFrame(byte[] data, CameraControl.PreviewFrameInfo info) {
        boolean bl;
        AtomicBoolean atomicBoolean = this.closed;
        synchronized (atomicBoolean) {
            bl = this.closed.get();
        }
        if (bl) {
            return;
        }
        atomicBoolean = this.active;
        synchronized (atomicBoolean) {
            bl = this.active.get();
        }
        if (!bl) {
            return;
        }
        // The first frame only sets the reference time; afterwards at most one frame per second is processed.
        if (this.lastFrameTimeNs == -1) {
            this.lastFrameTimeNs = info.timestamp;
        }
        if (info.timestamp < this.lastFrameTimeNs + 1000000000L) {
            return;
        }
        this.lastFrameTimeNs = info.timestamp;
        // Stamps the frame with the current sensor index before it reaches the detector or
        // onResult.
        info.sensorId = this.sensorIndex.get();
        Set<Object> processors = ProcessorRegistry.processors;
        int size = 0;
        synchronized (processors) {
            size = ProcessorRegistry.processors.size();
        }
        // With no registered processors the frame goes to the detector under the lock, so a
        // concurrent close cannot release it mid-call.
        if (size == 0) {
            synchronized (this.lock) {
                if (this.detector != null) {
                    this.detector.onFrame(data, info);
                }
                return;
            }
        }
        Log2.info(this.logger, "ignore frame due to active_processing_count = " + size);
        // Otherwise a result map is built by hand with an empty label list. onResult then still
        // runs the workaround rules and the debug output for this frame, without any labels.
        HashMap<Short, Object> results = new HashMap<Short, Object>();
        ArrayList list = new ArrayList();
        results.put((short) -255, list);
        results.put((short) -254, info);
        this.onResult(results);
    }

    /**
     * Only the STEROPE scope is handled. When tuning is loaded, it stores the debug and workaround
     * flags, loads the night ISO and macro focus-distance thresholds when the workaround is on,
     * and sets asdReady last. Because asdReady is an atomic written after the others, onResult
     * sees the stored values once it sees asdReady true. A load failure only logs and leaves
     * asdReady as it was.
     */
    @Override
    public void onTuningReady(TuningScope scope) {
        Log2.info(this.logger, "onTuningDataUpdated: " + scope);
        switch (scope) {
            case STEROPE: {
                if (TuningController.getInstance().isLoaded()) {
                    AtomicBoolean atomicBoolean = this.closed;
                    synchronized (atomicBoolean) {
                        boolean bl = this.closed.get();
                        if (bl) {
                            return;
                        }
                    }
                    boolean asdDebugEnabledTemp = TuningController.getInstance().isValid();
                    Log2.info(this.logger, "isAsdDebugEnabled: " + asdDebugEnabledTemp);
                    atomicBoolean = this.asdDebugEnabled;
                    synchronized (atomicBoolean) {
                        this.asdDebugEnabled.set(asdDebugEnabledTemp);
                    }
                    boolean workAroundTemp = TuningController.getInstance().isEnabled();
                    Log2.info(this.logger, "useWorkaround: " + workAroundTemp);
                    atomicBoolean = this.useWorkaround;
                    synchronized (atomicBoolean) {
                        this.useWorkaround.set(workAroundTemp);
                    }
                    // Without the workaround the thresholds keep their previous values, which is
                    // the maximum if they were never loaded.
                    if (workAroundTemp) {
                        synchronized (this.waNightIso) {
                            this.waNightIso.set(TuningController.getInstance().lookupInt(this.cameraId, this.cameraKey));
                            Log2.info(this.logger, "mWaNightSceneIso: " + this.waNightIso.get());
                        }
                        synchronized (this.waMacroFocusDistance) {
                            this.waMacroFocusDistance.set(TuningController.getInstance().lookupDouble(this.cameraId, this.cameraKey));
                            Log2.info(this.logger, "mWaMacroSceneFocusDistance: " + this.waMacroFocusDistance.get());
                        }
                    }
                    atomicBoolean = this.asdReady;
                    synchronized (atomicBoolean) {
                        this.asdReady.set(true);
                    }
                    return;
                }
                Log2.error(this.logger, "mASDDataLoaded Load fail. please check.");
            }
        }
    }

    /**
     * Marks the session inactive so frames are dropped, then resets the published scene to EMPTY
     * and the event to PARAM_0.
     */
    @Override
    public void onStopped() {
        AtomicBoolean atomicBoolean = this.active;
        synchronized (atomicBoolean) {
            this.active.set(false);
        }
        this.currentScene.update(SceneData.EMPTY);
        this.sceneEvents.update(CameraControl.PhotoRequest.CustomParam.PARAM_0);
    }

    @Override
    public boolean isPreviewing() {
        return false;
    }

    @Override
    public boolean isCapturing() {
        return false;
    }

    /**
     * Sets closed first so that callbacks arriving from now on return early. It then drops the
     * switch subscription and the tuning listener before touching the detector.
     */
    @Override
    public void close() {
        boolean isRunning;
        AtomicBoolean atomicBoolean = this.closed;
        synchronized (atomicBoolean) {
            this.closed.set(true);
        }
        this.taskQueue.close();
        TuningController.getInstance().removeListener(this);
        ToastManager.getInstance().updateToast(this);
        // The detector is stopped only when active is true, the same flag the switch listener uses
        // to decide whether it runs. It is then released and set to null under the lock that the
        // frame and error callbacks also take.
        atomicBoolean = this.active;
        synchronized (atomicBoolean) {
            isRunning = this.active.get();
        }
        synchronized (this.lock) {
            if (this.detector != null) {
                if (isRunning) {
                    this.detector.stop();
                }
                this.detector.release();
                this.detector = null;
            }
            return;
        }
    }

    /**
     * Resetting lastFrameTimeNs makes the first frame of the new session a fresh throttle
     * reference, instead of comparing it against the previous session's timestamps.
     */
    @Override
    public void onStarted() {
        AtomicBoolean atomicBoolean = this.active;
        synchronized (atomicBoolean) {
            this.active.set(true);
        }
        this.currentScene.update(SceneData.EMPTY);
        this.sceneEvents.update(CameraControl.PhotoRequest.CustomParam.PARAM_0);
        this.lastFrameTimeNs = -1;
    }

    /**
     * While the info card is shown, onResult skips label matching and the workaround rules, so
     * only EMPTY or the debug default can be published.
     */
    @Override
    public void onStateChanged(boolean show) {
        Log2.info(this.logger, "onInfoCardVisibilityChanged = " + show);
        AtomicBoolean atomicBoolean = this.infoCardVisible;
        synchronized (atomicBoolean) {
            this.infoCardVisible.set(show);
        }
    }

    /**
     * After a detector error, the detector is stopped if it was started.
     */
    @Override
    public void onError(int code) {
        boolean bl;
        Log2.error(this.logger, "onDectectError: " + code);
        AtomicBoolean atomicBoolean = this.active;
        synchronized (atomicBoolean) {
            bl = this.active.get();
        }
        if (bl) {
            synchronized (this.lock) {
                if (this.detector != null) {
                    this.detector.stop();
                }
            }
        }
    }

    /**
     * Chooses one scene per result in a fixed order: label matching, removal of disallowed
     * suggestions, workaround fallbacks, then debug text. The choice is published only when it
     * differs from currentScene. Results arrive from the detector callback, or directly from
     * onPreviewFrame.
     */
    @Override
    public void onResult(HashMap<Short, Object> result) {
        SceneData detected;
        AtomicBoolean atomicBoolean;
        boolean asdDebugEnabledFinal;
        boolean asdReadyFinal;
        boolean useWorkaroundFinal;
        boolean infoCardVisibleFinal;
        Integer nightModeValue;
        Face[] faceData;
        CameraControl.FocusState currentFocalData;
        if (result == null) {
            return;
        }
        // Key -254 holds the frame info, key -255 the list of detected labels.
        CameraControl.PreviewFrameInfo frameInfo = (CameraControl.PreviewFrameInfo)result.get((short) -254);
        List list = (List)result.get((short) -255);
        // Debug logging lists every label, even before tuning is ready.
        if (this.debugEnabled) {
            Log2.info(this.logger, String.format("### %d LABEL START ###", frameInfo.timestamp));
            for (ImageLabel sceneLabel : (List<ImageLabel>) list) {
                String label = sceneLabel.getText();
                float score = sceneLabel.getConfidence();
                int index = sceneLabel.getIndex();
                Log2.info(this.logger, "label = " + label + ", confidence = " + score + ", index = " + index);
            }
            Log2.info(this.logger, String.format("### %d LABEL END ###", frameInfo.timestamp));
        }
        atomicBoolean = this.asdReady;
        synchronized (atomicBoolean) {
            asdReadyFinal = this.asdReady.get();
        }
        if (!asdReadyFinal) {
            return;
        }
        atomicBoolean = this.useWorkaround;
        synchronized (atomicBoolean) {
            useWorkaroundFinal = this.useWorkaround.get();
        }
        SceneData detected2 = SceneData.EMPTY;
        SceneData current = this.currentScene.get();
        atomicBoolean = this.infoCardVisible;
        synchronized (atomicBoolean) {
            infoCardVisibleFinal = this.infoCardVisible.get();
        }
        CameraStatus sceneRes = this.sceneResult.get();
        // Matching and the workaround rules run only while the info card is hidden and sceneResult
        // holds no detections. Otherwise the scene stays EMPTY, and EMPTY is published if the
        // current scene differs.
        if (!(infoCardVisibleFinal || sceneRes != null && sceneRes.detections != null && sceneRes.detections.size() != 0)) {
            for (ImageLabel sceneLabel : (List<ImageLabel>) list) {
                // Only the first label is used whose tuning entry exists, has an id other than
                // EMPTY's, and has a threshold the label's confidence reaches. Every path through
                // the body after a match ends in break. Example: with threshold 0.6, a confidence
                // of 0.55 is skipped and 0.6 matches.
                if (sceneLabel.getIndex() == detected2.id || (detected = TuningController.getInstance().lookupEntry(this.cameraId, this.cameraKey, sceneLabel.getIndex())) == null || detected.id == detected2.id || !(sceneLabel.getConfidence() >= detected.threshold)) continue;
                detected2 = detected;
                if (this.debugEnabled) {
                    Log2.info(this.logger, "sceneData matched = " + detected2.toString());
                }
                if (detected2.relatedIds == null) break;
                // A related scene with a higher qualifying score replaces the matched one.
                SceneData replacement = SceneData.EMPTY;
                float scoreTemp = 0.0f;
                // Each related id other than the matched label's own index is looked up. Labels
                // with that index compete on confidence, and the highest one that reaches its
                // entry's threshold becomes the replacement.
                for (int trickyId : detected2.relatedIds) {
                    if (trickyId == sceneLabel.getIndex()) continue;
                    SceneData tickyData = TuningController.getInstance().lookupEntry(this.cameraId, this.cameraKey, trickyId);
                    if (tickyData == null || tickyData.id == SceneData.EMPTY.id) continue;
                    for (ImageLabel trickyLabel : (List<ImageLabel>) list) {
                        float trickyScore = trickyLabel.getConfidence();
                        // The scan stops at the first label whose confidence is not above the best
                        // so far. Example: related id 7 with threshold 0.5 and labels 0.8 (id 3)
                        // then 0.6 (id 7). The first label is skipped for its index, and the
                        // second sets the best to 0.6 and picks id 7's entry.
                        if (trickyScore <= scoreTemp) break;
                        if (trickyLabel.getIndex() != trickyId || !(trickyScore >= tickyData.threshold) || !(trickyScore > scoreTemp)) continue;
                        scoreTemp = trickyScore;
                        replacement = tickyData;
                    }
                }
                // With no qualifying related label, the original match stands.
                if (replacement.id == SceneData.EMPTY.id) break;
                if (this.debugEnabled) {
                    Log2.info(this.logger, "replaceSceneData matched = " + replacement.toString());
                }
                detected2 = replacement;
                break;
            }
            // Each check below strips a suggestion this checker may not offer by setting its
            // target, tips or, for HDR, its setting key and value to the "-1" marker. The scene
            // itself stays selected.
            if (detected2.id != SceneData.EMPTY.id) {
                if (!this.needPortraitScene && "camera_mode_portrait".equals(detected2.targetMode)) {
                    detected2.targetMode = "-1";
                    detected2.targetCameraId = -1;
                    detected2.tipsLabelName = "-1";
                    detected2.tipsIconName = "-1";
                }
                if (!this.needNightSuggestion && "camera_mode_night".equals(detected2.targetMode)) {
                    detected2.targetMode = "-1";
                    detected2.targetCameraId = -1;
                    detected2.tipsLabelName = "-1";
                    detected2.tipsIconName = "-1";
                }
                // Macro is stripped when macro is disallowed, matched either by mode name or by a
                // target camera equal to the macro camera id.
                if (!this.needMacroScene && ("camera_mode_macro".equals(detected2.targetMode) || detected2.targetCameraId == this.macroCameraId)) {
                    detected2.targetMode = "-1";
                    detected2.targetCameraId = -1;
                    detected2.tipsLabelName = "-1";
                    detected2.tipsIconName = "-1";
                }
                // A suggestion to switch to the camera already in use is stripped. Example:
                // targetCameraId 2 on camera "2" is reset to -1.
                if (detected2.targetCameraId != -1 && this.cameraId.equals(String.valueOf(detected2.targetCameraId))) {
                    detected2.targetMode = "-1";
                    detected2.targetCameraId = -1;
                    detected2.tipsLabelName = "-1";
                    detected2.tipsIconName = "-1";
                }
                if (!this.needHdrPlusSuggestion && "pref_camera_hdr_key".equals(detected2.settingKey)) {
                    detected2.settingKey = "-1";
                    detected2.settingValue = "-1";
                    detected2.tipsLabelName = "-1";
                    detected2.tipsIconName = "-1";
                }
            }
            // Fallbacks are applied only with the workaround on, in this order: night from
            // nightModeState, then faces, then focus state for macro or ISO night. The night-state
            // rule overrides even a label match, while the face and focus rules run only while the
            // scene is still EMPTY.
            if (useWorkaroundFinal) {
                if (this.nightDetectByAecLux && (nightModeValue = this.nightModeState.get()) != null) {
                    if (this.debugEnabled) {
                        Log2.info(this.logger, "nightModeState = " + nightModeValue);
                    }
                    // Example: nightModeState 3 with the auto-night switch off selects tuning
                    // entry 10002. A state of 4, or any value with the switch on, leaves the scene
                    // as it was.
                    if ((nightModeValue == 1 || nightModeValue == 2 || nightModeValue == 3 || nightModeValue == 5) && !this.autoNightEnabled.get().booleanValue()) {
                        // Keeping the current object when it already has this id means the final
                        // comparison sees no change, so nothing is republished.
                        if (current.id == 10002) {
                            detected2 = current;
                        } else {
                            detected2 = TuningController.getInstance().lookupEntry(this.cameraId, this.cameraKey, 10002);
                            if (!this.needNightSuggestion) {
                                detected2.targetMode = "-1";
                                detected2.targetCameraId = -1;
                                detected2.tipsLabelName = "-1";
                                detected2.tipsIconName = "-1";
                            }
                        }
                    }
                }
                // With a non-empty face list, entry 10001 is chosen, and its targets are stripped
                // if portrait suggestions are off.
                if (detected2.id == SceneData.EMPTY.id) {
                    faceData = this.faces.get();
                    if (this.debugEnabled) {
                        Log2.info(this.logger, "faceData length = " + (faceData != null ? faceData.length : 0));
                    }
                    if (faceData != null && faceData.length > 0 && detected2.id != 421) {
                        if (current.id == 10001) {
                            detected2 = current;
                        } else {
                            detected2 = TuningController.getInstance().lookupEntry(this.cameraId, this.cameraKey, 10001);
                            if (!this.needPortraitScene) {
                                detected2.targetMode = "-1";
                                detected2.targetCameraId = -1;
                                detected2.tipsLabelName = "-1";
                                detected2.tipsIconName = "-1";
                            }
                            Log2.info(this.logger, "Entering WA_PORTRAIT, current face num = " + faceData.length);
                        }
                    }
                }
                // The focus rule needs a settled focus state, not active and focused. A lens
                // distance at or above the macro threshold selects 10003 when a macro camera
                // exists. Otherwise, only when night is not taken from nightModeState, an ISO at
                // or above the tuned night ISO selects 10002.
                if (detected2.id == SceneData.EMPTY.id) {
                    currentFocalData = this.focalState.get();
                    if (this.debugEnabled) {
                        Log2.info(this.logger, "focalState = " + currentFocalData);
                        Log2.info(this.logger, "mFinalIsoState = " + this.isoState.get());
                    }
                    if (currentFocalData != null && !currentFocalData.isActive && currentFocalData.isFocus) {
                        if (this.macroCameraId != -99 && currentFocalData.lensDistance >= this.waMacroFocusDistance.get()) {
                            if (current.id != 10003) {
                                detected2 = TuningController.getInstance().lookupEntry(this.cameraId, this.cameraKey, 10003);
                                if (!this.needMacroScene) {
                                    detected2.targetMode = "-1";
                                    detected2.targetCameraId = -1;
                                    detected2.tipsLabelName = "-1";
                                    detected2.tipsIconName = "-1";
                                }
                                Log2.info(this.logger, "Entering WA_MACRO, current lensDistance = " + currentFocalData.lensDistance);
                            } else {
                                detected2 = current;
                            }
                        } else if (!this.nightDetectByAecLux && this.isoState.get().intValue() >= this.waNightIso.get()) {
                            if (current.id != 10002) {
                                detected2 = TuningController.getInstance().lookupEntry(this.cameraId, this.cameraKey, 10002);
                                if (!this.needNightSuggestion) {
                                    detected2.targetMode = "-1";
                                    detected2.targetCameraId = -1;
                                    detected2.tipsLabelName = "-1";
                                    detected2.tipsIconName = "-1";
                                }
                                Log2.info(this.logger, "Entering WA_NIGHT, current iso = " + this.isoState.get());
                            } else {
                                detected2 = current;
                            }
                        }
                    }
                }
            }
        }
        atomicBoolean = this.asdDebugEnabled;
        synchronized (atomicBoolean) {
            asdDebugEnabledFinal = this.asdDebugEnabled.get();
        }
        // In debug mode, EMPTY is replaced by a default entry that carries the debug text. Only
        // labels whose tuning entry is sceneVisible are listed.
        if (asdDebugEnabledFinal) {
            if (detected2.id == SceneData.EMPTY.id) {
                detected2 = SceneData.createDefault();
            }
            detected2.debugMode = true;
            StringBuilder sb = new StringBuilder();
            sb.append("Current Scene: ");
            sb.append(detected2.name);
            sb.append(", Threshold: ");
            sb.append(detected2.threshold);
            sb.append("\n\n");
            sb.append("mIsNightDetectByAecLuxInNeed: ");
            sb.append(this.nightDetectByAecLux);
            sb.append("\n");
            sb.append("useWorkaround: ");
            sb.append(useWorkaroundFinal);
            sb.append("\n");
            if (useWorkaroundFinal) {
                sb.append("NightModeState: ");
                sb.append(this.nightModeState.get());
                sb.append("\n");
                sb.append("Lux Index: ");
                sb.append(this.luxIndex.get());
                sb.append("\n");
                faceData = this.faces.get();
                sb.append("Face Num: ");
                sb.append(faceData != null ? faceData.length : 0);
                sb.append("\n");
                sb.append("FocalState: ");
                sb.append(this.focalState.get());
                sb.append("\n");
                sb.append("WaMacroSceneFocusDistance: ");
                sb.append(this.waMacroFocusDistance.get());
                sb.append("\n");
                sb.append("FinalIsoState: ");
                sb.append(this.isoState.get());
                sb.append("\n");
                sb.append("WaNightSceneIso: ");
                sb.append(this.waNightIso.get());
                sb.append("\n");
            }
            sb.append("\n");
            for (ImageLabel scene : (List<ImageLabel>) list) {
                SceneData scannedData = TuningController.getInstance().lookupEntry(this.cameraId, this.cameraKey, scene.getIndex());
                if (scannedData == null || !scannedData.sceneVisible) continue;
                sb.append("ID: ");
                sb.append(scene.getIndex());
                sb.append(", LABEL: ");
                sb.append(scene.getText());
                sb.append(", SCORE: ");
                sb.append(scene.getConfidence());
                sb.append("\n");
            }
            detected2.debugInfo = sb.toString();
        }
        // Publishing only on change avoids repeated scene and event updates for identical results,
        // and the log records each published scene.
        if (!detected2.equals(current)) {
            this.currentScene.update(detected2);
            this.sceneEvents.update(detected2.customParam);
            Log2.info(this.logger, "currentSceneData = " + detected2.toString());
        }
    }
}
