/*
 * Starts false and registers with TuningController2 in its constructor. When the ALCYONE tuning
 * scope becomes ready, it reads the AiPortraitParam for this camera and sensor, marks the data
 * ready and works out the state. After that, every lux index change seen through a listener added
 * here works out the state again. Tuning registration is reference counted by the handles
 * addListener returns: closing the last one unregisters, and the next addListener registers again.
 */
package app.camera2;

import com.arcsoft.common.AiPortraitParam;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import app.tuning.TuningController2;
import app.tuning.TuningListener;
import app.tuning.TuningScope;
import common.Releasable;
import common.ValueHolder;
import logging.Log2;
import observable.Setting;

/**
 * Whether AI super portrait applies, from the lux index and the ai_portrait_threshold tuning
 * window: it turns on at the window's upper bound and stays on down to its lower bound. It stays
 * false until the tuning data is loaded.
 */
public class AispStateSetting extends ValueHolder<Boolean> implements TuningListener {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("AISPState");

    private final String cameraId;
    private final String sensorType;
    private final Setting<Float> luxIndex;
    /**
     * Set only after param is assigned, so updateState reads param only once it is loaded.
     */
    private final AtomicBoolean tuningDataReady = new AtomicBoolean(false);
    private AiPortraitParam param;
    private final Object tuningLock = new Object();
    private int listenerCount;
    /**
     * Starts true because the constructor has already registered.
     */
    private boolean tuningRegistered = true;

    public AispStateSetting(String cameraId, String sensorType, Setting<Float> luxIndex) {
        super(false);
        this.cameraId = cameraId;
        this.sensorType = sensorType;
        this.luxIndex = luxIndex;
        TuningController2.getInstance().addListener(this);
    }

    private void updateState() {
        synchronized (tuningDataReady) {
            if (!tuningDataReady.get()) {
                return;
            }
        }
        Float index = luxIndex.get();
        boolean active = Boolean.TRUE.equals(get());
        // With min 100 and max 200: while off, 150 stays off and 200 turns it on; while on, 150
        // stays on and 99 turns it off. A null index always gives false.
        boolean next = index != null
                && index >= (active ? param.minLuxIndex : param.maxLuxIndex);
        // Listeners hear only real transitions, not every lux change.
        if (next != active) {
            Log2.i(LOG_TAG, "Update state to " + next + ". LuxIndex: " + index + ", threshold: " + param);
            update(next);
        }
    }

    @Override
    public void onTuningReady(TuningScope scope) {
        // Other scopes leave the state as it is.
        if (scope == TuningScope.ALCYONE) {
            param = TuningController2.getInstance().getAiPortraitParam(cameraId, sensorType);
            synchronized (tuningDataReady) {
                tuningDataReady.set(true);
            }
            updateState();
        }
    }

    @Override
    public Releasable addListener(Runnable listener, Executor executor) {
        // Each added listener adds its own lux listener, so with two handles a lux change runs
        // updateState twice; the second run finds no change.
        Releasable luxHandle = luxIndex.addListener(this::updateState, executor);
        Releasable superHandle = super.addListener(listener, executor);
        synchronized (tuningLock) {
            listenerCount++;
            if (!tuningRegistered) {
                TuningController2.getInstance().addListener(this);
                tuningRegistered = true;
            }
        }
        return () -> {
            luxHandle.close();
            superHandle.close();
            synchronized (tuningLock) {
                // The tuning registration lasts only while at least one handle is open.
                if (--listenerCount == 0) {
                    TuningController2.getInstance().removeListener(this);
                    tuningRegistered = false;
                }
            }
        };
    }
}
