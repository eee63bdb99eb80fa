/*
 * Decides a two-state fusion flag (0 or 1) from per-frame distance and lux-index readings, using
 * threshold ranges loaded from tuning data for the camera's sensor type. The constructor registers
 * with the tuning controller, whose onTuningReady callback fills both ranges and marks them ready.
 * Until then, and once closing has begun, preview frames are ignored. Each frame reads the current
 * state from the sink, applies hysteresis against the ranges, and writes back only on a change or
 * on the first unchanged frame.
 */
package app.camera.checker;

import android.util.Range;

import logging.Log2;

import app.tuning.TuningController3;
import app.tuning.TuningListener;
import app.tuning.TuningScope;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;

import app.camera3.FeatureFlags;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import common.Releasable;
import observable.Setting;

/**
 * @brief FusionStateChecker
 *
 */
public class FusionStateChecker
        implements  Releasable, CameraControl.PreviewFrameListener, TuningListener {
    /** log tag */
    private final Log2.LogTag TAG = new Log2.LogTag("FusionStateChecker");

    private final String tuning;
    private final BooleanValueProvider<Integer> fusionStateSink;
    private final CompositeDisposable closeables;
    private final Setting<Integer> fusionDistanceSource;
    private final Setting<Float> fusionLuxSource;
    private final CameraConfig cameraConfig;

    /**
     * Checked at the top of each frame, so frames arriving after close has begun do nothing.
     */
    private final AtomicBoolean closing;
    /**
     * True only after the latest tuning load produced both ranges; frame handling depends on it so
     * that it never reads the ranges while they are still null.
     */
    private final AtomicBoolean thresholdsReady;
    /**
     * Stays null until the first successful tuning load; a later failed load keeps the old range
     * but clears thresholdsReady.
     */
    private Range<Integer> fusionDistanceRange = null;
    private Range<Float> fusionLuxRange = null;
    private final boolean debugEnabled;
    /**
     * Cleared only by a frame whose state is unchanged; until then such a frame still writes to
     * the sink, so the sink is written at least once after thresholds become ready.
     */
    private boolean firstCallback = true;

    public FusionStateChecker(String tuning,
                              CameraConfig cameraConfig,
                              BooleanValueProvider<Integer> fusionStateSink,
                              Setting<Integer> fusionDistance,
                              Setting<Float> fusionLux) {
        this.tuning = tuning;
        this.cameraConfig = cameraConfig;
        this.fusionStateSink = fusionStateSink;
        this.fusionDistanceSource = fusionDistance;
        this.fusionLuxSource = fusionLux;
        closeables = new CompositeDisposable();
        closing = new AtomicBoolean(false);
        thresholdsReady = new AtomicBoolean(false);
        debugEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG");

        final TuningController3 controller = TuningController3.getInstance();
        controller.addListener(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, CameraControl.PreviewFrameInfo info) {
        boolean bClosing = false;
        synchronized (closing) {
            bClosing = closing.get();
        }
        if (bClosing) {
            return;
        }

        boolean ready = false;
        synchronized (thresholdsReady) {
            ready = thresholdsReady.get();
        }
        if (!ready) {
            return;
        }

        // State values other than 0 and 1 match neither branch below and pass through unchanged.
        final int fusion_state = fusionStateSink.get();
        final int fusion_distance = fusionDistanceSource.get();
        final float fusion_lux_index = fusionLuxSource.get();

        int new_fusion_state = fusion_state;
        // 根据TUNING阈值判断FusionState是否改变
        if (fusion_state == 0) {
            // Hysteresis: leaving 0 needs distance at or above the upper distance bound and lux at
            // or below the lower lux bound, while returning to 0 needs distance below the lower
            // bound or lux above the upper. With distance [100, 200] and lux [300, 400], state 0
            // at distance 250 and lux 280 becomes 1; state 1 at distance 150 and lux 350 stays 1
            // because neither exit test holds.
            if (fusion_distance >= fusionDistanceRange.getUpper()
                    && fusion_lux_index <= fusionLuxRange.getLower() ) {
                // READY
                new_fusion_state = 1;
            }
        } else if (fusion_state == 1) {
            if (fusion_distance < fusionDistanceRange.getLower()
                    || fusion_lux_index > fusionLuxRange.getUpper()) {
                // NOT_READY
                new_fusion_state = 0;
            }
        }

        if (debugEnabled) {
            Log2.info(TAG, "fusion_state = " + fusion_state +
                    ", new_fusion_state = " + new_fusion_state +
                    ", fusion_distance = " + fusion_distance +
                    ", mFusionDistanceThreshold = " + fusionDistanceRange +
                    ", fusion_lux_index = " + fusion_lux_index +
                    ", mFusionLuxIndexThreshold = " + fusionLuxRange);
        }

        // The final return skips the sink write when nothing changed after the first callback, so
        // steady frames cause no writes.
        if (new_fusion_state != fusion_state) {
            Log2.info(TAG, "new_fusion_state = " + new_fusion_state +
                    ", fusion_distance = " + fusion_distance +
                    ", fusion_lux_index = " + fusion_lux_index);
        } else if (firstCallback) {
            // first callback
            firstCallback = false;
            Log2.info(TAG, "First Callback - fusion_state = " + new_fusion_state +
                    ", fusion_distance = " + fusion_distance +
                    ", fusion_lux_index = " + fusion_lux_index);
        } else {
            return;
        }

        // 更新FusionState
        fusionStateSink.update(new_fusion_state);
    }

    @Override
    public void onTuningReady(TuningScope scope) {
        Log2.info(TAG, "onTuningDataUpdated: " + scope);

        // Both ranges are reloaded each time tuning data becomes ready; ready ends true only if
        // the distance and lux arrays both exist with exactly two entries, so a bad entry for
        // either one pauses frame checks.
        boolean ready = false;
        boolean distanceReady = false;

        // Load Fusion Distance Threshold
        final Integer[] distanceThresholds = TuningController3.getInstance().getIntegerArray(
                tuning, cameraConfig.getSensorType());
        if (distanceThresholds != null) {
            if (distanceThresholds.length == 2) {
                // Element 0 is the lower bound and element 1 the upper; android.util.Range throws
                // IllegalArgumentException if the lower exceeds the upper, and that exception
                // would escape this callback.
                fusionDistanceRange = new Range<Integer>(
                        distanceThresholds[0], distanceThresholds[1]);
                Log2.info(TAG, "mFusionDistanceThreshold: " + fusionDistanceRange);
                distanceReady = true;
            } else {
                Log2.e(TAG, "update mFusionDistanceThreshold fail, "
                        + "length != 2, fusion_distance_threshold = "
                        + Arrays.toString(distanceThresholds));
            }
        } else {
            Log2.e(TAG, "update mFusionDistanceThreshold fail, not exist, "
                    + "please check.");
        }

        // Load Fusion Lux Index Threshold
        final Float[] luxIndexThresholds = TuningController3.getInstance().getFloatArray(
                tuning, cameraConfig.getSensorType());
        if (luxIndexThresholds != null && luxIndexThresholds.length == 2) {
            if (luxIndexThresholds.length == 2) {
                fusionLuxRange = new Range<Float>(
                        luxIndexThresholds[0], luxIndexThresholds[1]);
                Log2.info(TAG, "mFusionLuxIndexThreshold: " + fusionLuxRange);;
                ready = distanceReady;
            } else {
                Log2.e(TAG, "update mFusionLuxIndexThreshold fail, "
                        + "length != 2, fusion_lux_index_threshold = "
                        + Arrays.toString(luxIndexThresholds));
            }
        } else {
            Log2.e(TAG, "update mFusionLuxIndexThreshold fail, not exist, "
                    + "please check.");
        }

        // Written last, so frames see ready only after both ranges are assigned; a failed reload
        // sets it back to false.
        synchronized (thresholdsReady) {
            thresholdsReady.set(ready);
        }
    }

    @Override
    public void close() {
        // The flag is raised before resources are released, so frames arriving meanwhile return
        // early.
        synchronized (closing) {
            closing.set(true);
        }
        closeables.close();
        final TuningController3 controller = TuningController3.getInstance();
        controller.removeListener(this);
    }

    /**
     * Both report false to the frame listener interface, whatever the camera is doing.
     */
    @Override
    public boolean isPreviewing() {
        return false;
    }

    @Override
    public boolean isCapturing() {
        return false;
    }
}
