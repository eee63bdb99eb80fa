/*
 * Works out an integer night-capture state for one camera and holds it as the value of a
 * ValueHolder. updateState recomputes it when isStatic, luxIndex or, if auto night is allowed, the
 * auto-night switch fires. Other settings are only read at those moments. The state stays 0 until
 * the ALCYONE tuning callback loads the lux range and dark-vision thresholds. Auto mode picks 0,
 * 1, 2, 3 or 5 from capture conditions and lux hysteresis, while the other mode picks 1 to 4 from
 * tripod and dark-vision settings.
 */
package app.camera2;

import android.util.Range;

import app.camera3.FeatureFlags;
import logging.Log2;
import common.Releasable;
import observable.Setting;
import common.ValueHolder;
import app.tuning.TuningController2;
import app.tuning.TuningListener;
import app.tuning.TuningScope;

import com.arcsoft.common.NightDarkVisionParam;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class NightModeController extends ValueHolder<Integer> implements Releasable, TuningListener {
    private static final Log2.LogTag LOG_TAG
            = new Log2.LogTag("NightModeState");

    private final Setting<Integer> captureMode;
    private final Setting<Boolean> isStatic;
    private final Setting<CameraControl.PhotoRequest.ToggleOption> tripodSetting;
    private final Setting<CameraControl.PhotoRequest.ToggleSetting> darkVisionSetting;
    private final Setting<Boolean> isFlashOn;
    private final Setting<Float> luxIndex;
    private final Setting<CameraControl.PhotoRequest.FlashMode> hdrSetting;
    private final Setting<CameraControl.PhotoRequest.HdrPlusMode> hdrPlusSetting;
    private final Setting<Boolean> isMotionPhotoOn;
    private final Setting<Boolean> isRecording;
    private final Setting<Boolean> isBurst;
    private final Setting<Boolean> isForced;
    private final Setting<Boolean> autoNightSwitch;


    /**
     * These are fixed when the controller is built. Only autoNightSwitchEnabled changes later,
     * through the switch listener registered in addListener.
     */
    private final boolean isAutoMode;
    private final boolean needTripod;
    private final boolean needDarkVision;
    private final boolean needRawHdr;
    private final boolean isFrontCamera;
    private final boolean autoNightAllowed;
    private final boolean lhdrSupported;
    private final boolean rawNightLiteEnabled;
    private boolean autoNightSwitchEnabled;
    private final String tuningKey;
    /**
     * Gate for updateState. It is false until onTuningReady has loaded luxRange and
     * darkVisionParam, so no state is derived from placeholder thresholds.
     */
    private final AtomicBoolean tuningDataReady;

    private final String cameraId;
    /**
     * When true, the next auto-mode evaluation publishes even an unchanged state. updateState sets
     * it right after the first publication and clears it on the one after that.
     */
    private boolean forceUpdate = false;

    /**
     * The lower bound applies while the current state is 1 or 5, and the upper bound applies
     * otherwise. This gives hysteresis whenever lower is below upper.
     */
    private Range<Integer> luxRange;
    private NightDarkVisionParam darkVisionParam;

    public NightModeController(String cameraId,
                               CameraConfig config,
                               boolean isAutoMode,
                               boolean needTripod,
                               boolean needDarkVision,
                               boolean needRawHdr,
                               Setting<Boolean> isStatic,
                               Setting<Integer> captureMode,
                               Setting<Boolean> isFlashOn,
                               Setting<Float> luxIndex,
                               Setting<CameraControl.PhotoRequest.FlashMode> hdrSetting,
                               Setting<CameraControl.PhotoRequest.HdrPlusMode> hdrPlusSetting,
                               Setting<Boolean> isMotionPhotoOn,
                               Setting<Boolean> isRecording,
                               Setting<Boolean> isBurst,
                               OneCameraCaptureSetting setting) {
        Log2.i(LOG_TAG, "init E");
        this.cameraId = cameraId;
        tuningKey = config.getSensorType();
        isFrontCamera = config.getFacing() == CameraControl.CameraFacing.FRONT;
        this.isStatic = isStatic;
        this.isAutoMode = isAutoMode;
        this.needTripod = needTripod;
        this.needDarkVision = needDarkVision;
        this.needRawHdr = needRawHdr;
        // Auto night is allowed only if both the capture setting and the camera config permit it.
        // This also decides whether addListener watches the switch at all.
        autoNightAllowed = setting.isAutoNightEnabled() && config.supportsAutoNight();
        autoNightSwitch = setting.getAutoNightSwitch();
        // Snapshot of the switch value at construction. After that it is refreshed only by the
        // switch listener added in addListener.
        autoNightSwitchEnabled = autoNightSwitch.get();
        lhdrSupported = setting.isSecondaryEnabled();
        rawNightLiteEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_AUTO_NIGHT_LITE");

        Log2.i(LOG_TAG, "CaptureMode = " + setting.getCaptureMode() +
                ", mNeedTripodState = " + needTripod +
                ", mNeedTripodState = " + needTripod +
                ", mNeedDarkVisionState = " + needDarkVision +
                ", mNeedRawHDRState = " + needRawHdr +
                ", mIsAutoNightInHalSupported = " + autoNightAllowed +
                ", mAutoNightSwitchEnabled = " + autoNightSwitchEnabled +
                ", LHDR_SUPPORTED = " + lhdrSupported +
                ", RAW_NIGHT_LITE_ENABLED = " + rawNightLiteEnabled);

        this.captureMode = captureMode;
        this.isFlashOn = isFlashOn;
        this.luxIndex = luxIndex;
        tripodSetting = setting.getTripodSetting();
        darkVisionSetting = setting.getDarkVisionSetting();
        this.hdrSetting = hdrSetting;
        this.hdrPlusSetting = hdrPlusSetting;
        this.isMotionPhotoOn = isMotionPhotoOn;
        this.isRecording = isRecording;
        this.isBurst = isBurst;
        isForced = setting.getRawHdrSwitch();
        tuningDataReady = new AtomicBoolean(false);
        // Placeholder bounds that onTuningReady replaces for auto or raw-HDR controllers. In any
        // other mode the MIN bounds stay, so isAboveLuxRange is true for every non-null index.
        luxRange = (isAutoMode || needRawHdr)
                ? new Range<>(Integer.MAX_VALUE, Integer.MAX_VALUE)
                : new Range<>(Integer.MIN_VALUE, Integer.MIN_VALUE);
        darkVisionParam = needDarkVision ? null : new NightDarkVisionParam();


        // Registration comes last, so a tuning callback that arrives during registration finds
        // every field it reads already assigned.
        TuningController2.getInstance().addListener(this);
        Log2.i(LOG_TAG, "init X");
    }

    /**
     * capMode is the current state, not a capture mode. While already in 3 the minLuxIndex
     * threshold applies, and otherwise maxLuxIndex. Example with min 300 and max 400: index 350
     * does not enter 3 from another state, but it keeps 3 once there. A null index gives false.
     */
    private boolean isAboveDarkVisionLux(Integer capMode, Float index) {
        if (index == null) return false;
        if (capMode != null &&
                capMode == 3) {
            return index >= darkVisionParam.minLuxIndex;
        } else {
            return index >= darkVisionParam.maxLuxIndex;
        }
    }

    /**
     * On the front camera, flash is required if the flash setting is on or hdrSetting, which holds
     * a FlashMode, is ON. On the rear camera only capture mode 4 counts, and a null mode gives
     * false.
     */
    private boolean isFlashRequired() {
        if (isFrontCamera) {
            return isFlashOn.get() || CameraControl.PhotoRequest.FlashMode.ON.equals(hdrSetting.get());
        } else {
            return Integer.valueOf(4).equals(captureMode.get());
        }
    }

    /**
     * Example with range [200, 250]: from state 0, index 220 is below 250 and gives false; from
     * state 1 or 5, 220 is at least 200 and gives true, so the state holds. A null index gives
     * false.
     */
    private boolean isAboveLuxRange(Integer capMode, Float index) {
        if (index == null) return false;
        if (capMode != null &&
                (capMode == 1 ||
                        capMode == 5)) {
            return index >= luxRange.getLower();
        } else {
            return index >= luxRange.getUpper();
        }
    }

    /**
     * Load current state according setting and state of HDR+.
     */
    private void updateState() {
        boolean ready;
        synchronized (tuningDataReady) {
            ready = tuningDataReady.get();
        }
        // Before tuning is ready, only the first call publishes 0 so that listeners see a defined
        // value. Later calls leave the held value alone.
        if (!ready) {
            // if tuning data is not ready, ignore any setting updates
            // update state only tuning data is ready
            if (get() == null) {
                update(0);
            }
            return;
        }

        Integer state = get();
        Integer newState;

        if (isAutoMode) {
            boolean isFlashRequired = isFlashRequired();
            boolean isRecording = this.isRecording.get();
            boolean isBurst = this.isBurst.get();
            // Either ON or HDR_PLUS counts as always-on HDR, which blocks every non-zero auto
            // state below.
            boolean isHDRAlwaysOn = (CameraControl.PhotoRequest.HdrPlusMode.ON.equals(hdrPlusSetting.get()) ||
                    CameraControl.PhotoRequest.HdrPlusMode.HDR_PLUS.equals(hdrPlusSetting.get()));
            boolean isMotionPhotoOn = this.isMotionPhotoOn.get();
            boolean isEnableRawNightLite = rawNightLiteEnabled;

            // With LHDR support, if HDR is always on or auto night is disallowed or switched off,
            // raw night lite is forced on. The HDR and motion-photo flags are then cleared, so
            // they no longer force 0.
            if (lhdrSupported) {
                if (isHDRAlwaysOn || !autoNightAllowed || !autoNightSwitchEnabled) {
                    isEnableRawNightLite = true;
                    isHDRAlwaysOn = false;
                    isMotionPhotoOn = false;
                }
            }

            int nextState;
            // Recording, burst, required flash, always-on HDR or motion photo each force state 0.
            if (!isRecording && !isBurst && !isFlashRequired && !isHDRAlwaysOn && !isMotionPhotoOn) {
                // State 2 needs tripod support, a static device and raw night lite off.
                if (!isEnableRawNightLite && needTripod && Boolean.TRUE.equals(isStatic.get())) {
                    nextState = 2;
                } else if (isEnableRawNightLite || !needDarkVision || !isAboveDarkVisionLux(state, luxIndex.get())) {
                    nextState = isAboveLuxRange(state, luxIndex.get())
                            ? (isEnableRawNightLite ? 5 : 1)
                            : 0;
                } else {
                    nextState = 3;
                }
            } else {
                nextState = 0;
            }

            // A state is published on the first evaluation, when forceUpdate is pending, or when
            // it changes. Setting forceUpdate to (state == null) makes the evaluation after the
            // first one publish too, after which the flag resets.
            if (state == null
                    || forceUpdate
                    || nextState != state) {
                Log2.i(LOG_TAG, "Update state from " + state + " to " + nextState +
                        ". LuxIndex: " + luxIndex.get() +
                        ", IsStatic: " + isStatic.get() +
                        ", isFlashRequired: " + isFlashRequired +
                        ", isHDRAlwaysOn: " + isHDRAlwaysOn +
                        ", isMotionPhotoOn: " + isMotionPhotoOn +
                        ", isRecording: " + isRecording +
                        ", isBurst: " + isBurst +
                        ", mForceUpdate: " + forceUpdate);
                forceUpdate = (state == null);
                newState = nextState;
            } else {
                return;
            }
        } else {
            // Each setting is read only when the camera needs it and the setting exists. Otherwise
            // it is null, which fails every equals check below.
            CameraControl.PhotoRequest.ToggleOption tripodMode = needTripod && tripodSetting != null ? tripodSetting.get() : null;
            CameraControl.PhotoRequest.ToggleSetting darkVisionMode = needDarkVision && darkVisionSetting != null ? darkVisionSetting.get() : null;
            int nextState;
            // Priority: tripod ON, then dark vision ON, then tripod AUTO while static, then
            // lux-based.
            if (CameraControl.PhotoRequest.ToggleOption.ON.equals(tripodMode)) {
                nextState = 2;
            } else if (CameraControl.PhotoRequest.ToggleSetting.ON.equals(darkVisionMode)) {
                nextState = 3;
            } else if (CameraControl.PhotoRequest.ToggleOption.AUTO.equals(tripodMode) && Boolean.TRUE.equals(isStatic.get())) {
                nextState = 2;
            } else if (!CameraControl.PhotoRequest.ToggleSetting.AUTO.equals(darkVisionMode) || !isAboveDarkVisionLux(state, luxIndex.get())) {
                nextState = (needRawHdr && !isAboveLuxRange(state, luxIndex.get()))
                        ? 4 : 1;
            } else {
                nextState = 3;
            }
            // When raw HDR is needed and its switch is on, the state is 4 no matter which branch
            // above was taken.
            if (needRawHdr && isForced.get()) {
                Log2.w(LOG_TAG, "Force state to " + nextState);
                newState = 4;
            } else {
                newState = nextState;
            }
            // A null current state never equals newState, so the first evaluation in this mode
            // always publishes.
            if (newState.equals(state)) return;
            Log2.i(LOG_TAG, "Update state from " + get() + " to " + newState +
                    ". LuxIndex: " + luxIndex.get() +
                    ", IsStatic: " + isStatic.get());
        }

        update(newState);
    }

    @Override
    public void onTuningReady(TuningScope scope) {
        Log2.i(LOG_TAG, "onTuningDataUpdated: " + scope);
        // Only the ALCYONE scope is handled. Other scopes leave the thresholds and the readiness
        // flag unchanged.
        switch (scope) {
            case ALCYONE:
                // The lux range is replaced only for auto or raw-HDR controllers, the only
                // configurations whose state depends on it.
                if (isAutoMode || needRawHdr) {
                    luxRange = TuningController2.getInstance().getRange(cameraId, tuningKey);
                    Log2.i(LOG_TAG, "mAutoNightLuxIndexRange = " + luxRange.toString());
                }
                darkVisionParam = TuningController2.getInstance().getNightDarkVisionParam(cameraId, tuningKey);
                Log2.i(LOG_TAG, "mDarkVisionParam = " + darkVisionParam.toString());
                // The flag is set under the same lock that updateState reads it with, after both
                // values are assigned, so a reader that sees it set also sees the new thresholds.
                // Setting it does not recompute the state; that waits for the next listener event.
                synchronized (tuningDataReady) {
                    tuningDataReady.set(true);
                }
                break;
        }
    }

    @Override
    public Releasable addListener(Runnable listener, Executor executor) {
        // Each registration runs updateState on the caller's executor. The HDR, flash, recording,
        // burst and motion-photo settings are not subscribed, so their changes take effect at the
        // next static, lux or switch event.
        Releasable staticHandle = isStatic.addListener(this::updateState, executor);
        Releasable luxHandle = luxIndex.addListener(this::updateState, executor);
        // The switch is watched only when auto night is allowed. Its listener refreshes the cached
        // flag before recomputing, so updateState reads the new value.
        Releasable autoNightTask = !autoNightAllowed ? null
                : autoNightSwitch.addListener(new Runnable() {
            @Override
            public void run() {
                autoNightSwitchEnabled = autoNightSwitch.get();
                Log2.i(LOG_TAG, "mAutoNightSwitchEnabled changed: " + autoNightSwitchEnabled);
                updateState();
            }
        }, executor);

        Releasable superHandle = super.addListener(listener, executor);
        return new Releasable() {
            @Override
            public void close() {
                // Closes every registration made by this call. The null check on autoNightTask
                // covers the case where auto night is not allowed and no switch listener was
                // added.
                staticHandle.close();
                if (luxHandle != null) {
                    luxHandle.close();
                }
                if (autoNightTask != null) {
                    autoNightTask.close();
                }
                superHandle.close();
            }
        };
    }

    @Override
    public void close() {
        Log2.i(LOG_TAG, "close E");
        // Only unregisters from tuning; subscriptions are released through the handle returned by
        // addListener.
        TuningController2.getInstance().removeListener(this);
        Log2.i(LOG_TAG, "close X");
    }
}
