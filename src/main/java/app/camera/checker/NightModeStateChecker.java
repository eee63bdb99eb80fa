/*
 * Connects night-mode inputs to capture settings. A NightModeController's value is copied into the
 * raw HDR setting, held as isoSource, whenever the session is STOPPED. A LuxIndexSetting's value
 * is copied into the auto-night index. When tripod state is needed, a StaticSensorController is
 * active only while the tripod setting is AUTO, and its state reaches the controller through a
 * shared holder. Every addListener subscription uses a direct executor, and close ends each one.
 */
package app.camera.checker;

import com.google.common.util.concurrent.MoreExecutors;

import logging.Log2;

import app.sensor.StaticSensorController;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import camera.LuxIndexSetting;
import app.camera2.NightModeController;
import app.camera2.OneCameraCaptureSetting;

import observable.BooleanValueProvider;
import common.Releasable;
import observable.Setting;
import common.ValueHolder;

public class NightModeStateChecker
implements Releasable,
StaticSensorController.StateListener {
    private static final Log2.LogTag LOGGER = new Log2.LogTag("NightModeStateChecker");
    private final NightModeController nightModeChecker;
    private final StaticSensorController tripodSensor;
    private final Setting<CameraControl.PhotoRequest.ToggleOption> nightModeMode;
    private final Releasable checkerFuture;
    private final Releasable modeFuture;
    private final Releasable offFuture;
    /**
     * isoSource is the raw HDR setting and isoTarget is the auto-night index. Both are written
     * only when they are BooleanValueProvider instances.
     */
    private final Setting<Integer> isoSource;
    private final Setting<Integer> isoTarget;
    private final Setting<Integer> luxIndex;
    private final Releasable luxFuture;
    /**
     * The same holder the controller receives as its action request. It starts false and then
     * follows the tripod sensor's state.
     */
    private final ValueHolder<Boolean> offStateRequest;

    public NightModeStateChecker(String cameraId, CameraConfig settings, Setting<Integer> isoInput, Setting<Boolean> noizeReductionMode, Setting<Float> exposureCompensation, Setting<Long> exposureTime, Setting<Float> luxIndex, BooleanValueProvider<CameraControl.SessionState> sessionState, Setting<Boolean> darkvision, Setting<Boolean> rawHDRSetting, boolean needOffstate, boolean needTripodstate, boolean needDarkVisionState, boolean needRawHDRState, OneCameraCaptureSetting captureSettings) {
        Log2.info(LOGGER, "NightModeStateChecker init: needOffState = " + needOffstate + ", needTripodState = " + needTripodstate + ", needDarkVisionState = " + needDarkVisionState + ", needRawHDRState = " + needRawHDRState);
        this.nightModeMode = captureSettings.getTripodSetting();
        this.isoSource = captureSettings.getRawHdrSetting();
        this.isoTarget = captureSettings.getAutoNightIndex();
        ValueHolder<Boolean> actionRequest = new ValueHolder<Boolean>();
        this.offStateRequest = actionRequest;
        Setting<CameraControl.PhotoRequest.ToggleOption> actions = this.nightModeMode;
        this.offStateRequest.update(false);
        this.nightModeChecker = new NightModeController(cameraId, settings, needOffstate, needTripodstate, needDarkVisionState, needRawHDRState, actionRequest, isoInput, noizeReductionMode, exposureCompensation, captureSettings.getFlashModeSetting(), captureSettings.getHdrModeSetting(), captureSettings.getMotionEnabled(), darkvision, rawHDRSetting, captureSettings);
        // Computes the lux index from the raw HDR setting, exposure time, lux input and the
        // auto-night switch.
        this.luxIndex = new LuxIndexSetting(cameraId, settings.getSensorType(), this.isoSource, exposureTime, luxIndex, needOffstate, captureSettings.getAutoNightSwitch());
        // The tripod sensor and its mode subscription exist only when tripod state is needed and
        // the tripod setting exists. The immediate updateNightModeState call applies the current
        // mode without waiting for a change.
        if (needTripodstate && actions != null) {
            this.tripodSensor = new StaticSensorController(sessionState);
            this.tripodSensor.setListener(this);
            this.modeFuture = actions.addListener(() -> this.updateNightModeState(), MoreExecutors.directExecutor());
            this.updateNightModeState();
        } else {
            this.tripodSensor = null;
            this.modeFuture = null;
        }
        // Controller changes are written only while the session is STOPPED. Session changes
        // reapply the controller value on reaching STOPPED, writing only if it differs.
        this.checkerFuture = this.nightModeChecker.addListener(() -> this.applyStoppedIso(sessionState), MoreExecutors.directExecutor());
        this.offFuture = sessionState.addListener(() -> this.applyStoppedFrameIso(sessionState), MoreExecutors.directExecutor());
        this.luxFuture = this.luxIndex.addListener(() -> this.updateLuxIndex(), MoreExecutors.directExecutor());
    }

    /**
     * AUTO activates the tripod sensor and any other mode deactivates it. This runs only when
     * tripodSensor was created, since both the listener and the direct call are made in that
     * branch.
     */
    private void updateNightModeState() {
        if (this.nightModeMode == null) {
            return;
        }
        if (CameraControl.PhotoRequest.ToggleOption.AUTO == this.nightModeMode.get()) {
            this.tripodSensor.activate();
        } else {
            this.tripodSensor.deactivate();
        }
    }

    private void applyStoppedIso(BooleanValueProvider<CameraControl.SessionState> sessionState) {
        if (sessionState.get() != CameraControl.SessionState.STOPPED) {
            Log2.info(LOGGER, "Skip update by capture state " + sessionState.get());
            return;
        }
        if (this.isoSource instanceof BooleanValueProvider) {
            ((BooleanValueProvider)this.isoSource).update(this.nightModeChecker.get());
        }
    }

    /**
     * Unlike applyStoppedIso, this writes only when the stored value is null or differs from the
     * controller's value, so repeated STOPPED notifications do not rewrite an unchanged value.
     */
    private void applyStoppedFrameIso(BooleanValueProvider<CameraControl.SessionState> sessionState) {
        if (sessionState.get() != CameraControl.SessionState.STOPPED) {
            return;
        }
        if (this.isoSource instanceof BooleanValueProvider && (this.isoSource.get() == null || !this.isoSource.get().equals(this.nightModeChecker.get()))) {
            ((BooleanValueProvider)this.isoSource).update(this.nightModeChecker.get());
        }
    }

    private void updateLuxIndex() {
        if (this.isoTarget instanceof BooleanValueProvider) {
            ((BooleanValueProvider)this.isoTarget).update(this.luxIndex.get());
        }
    }

    /**
     * Passes the tripod sensor's state into the holder the controller reads.
     */
    @Override
    public void onStateChanged(boolean active) {
        this.offStateRequest.update(active);
    }

    /**
     * Optional parts are closed only if they were created, and the controller subscription is
     * closed before the controller itself.
     */
    @Override
    public void close() {
        if (this.tripodSensor != null) {
            this.tripodSensor.close();
        }
        if (this.modeFuture != null) {
            this.modeFuture.close();
        }
        if (this.offFuture != null) {
            this.offFuture.close();
        }
        if (this.luxFuture != null) {
            this.luxFuture.close();
        }
        this.checkerFuture.close();
        this.nightModeChecker.close();
    }

}
