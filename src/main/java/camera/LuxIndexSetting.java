/*
 * Derives an auto-night index from the night state, the lux index and the auto-night switch, and
 * republishes it as its own value. The index is recomputed only from listeners that addListener
 * registers on the night state, exposure time and switch. Listeners of this holder therefore hear
 * a change only while at least one of them is registered.
 */
package camera;

import java.util.concurrent.Executor;

import common.Releasable;
import common.ValueHolder;
import logging.Log2;
import observable.Setting;

/**
 * The auto-night index: the lux index, rounded, while the night state is not 0, else 0. With
 * needOffState, an auto-night switch turned off also gives 0. The value is recomputed on each new
 * exposure time (every frame), night state or switch change.
 */
public class LuxIndexSetting extends ValueHolder<Integer> {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("LuxIndexSetting");

    private final String cameraId;
    private final Setting<Integer> nightState;
    private final Setting<Long> exposureTime;
    private final Setting<Float> luxIndex;
    private final boolean needOffState;
    private final Setting<Boolean> autoNightSwitch;

    public LuxIndexSetting(String cameraId, String sensorType, Setting<Integer> nightState,
            Setting<Long> exposureTime, Setting<Float> luxIndex, boolean needOffState,
            Setting<Boolean> autoNightSwitch) {
        // The value stays 0 until a registered source changes and triggers the first recompute.
        super(0);
        Log2.i(LOG_TAG, "init: cameraId = " + cameraId + ", sensorType = " + sensorType
                + ", needOffState = " + needOffState);
        this.cameraId = cameraId;
        this.nightState = nightState;
        this.exposureTime = exposureTime;
        this.luxIndex = luxIndex;
        this.needOffState = needOffState;
        this.autoNightSwitch = autoNightSwitch;
    }

    /**
     * Example: state 2 and lux 37.6 give 38. With needOffState and a switch that is null or false,
     * the result is 0 whatever the lux is.
     */
    private void updateIndex() {
        Integer state = nightState.get();
        Float lux = luxIndex.get();
        int next;
        if (state == null || state == 0 || lux == null
                || (needOffState && !Boolean.TRUE.equals(autoNightSwitch.get()))) {
            next = 0;
        } else {
            next = Math.round(lux);
        }
        // Equal values are not republished, so listeners run only when the rounded index actually
        // moves.
        if (!Integer.valueOf(next).equals(get())) {
            Log2.d(LOG_TAG, "[" + cameraId + "] auto night index " + get() + " -> " + next);
            update(next);
        }
    }

    /**
     * Each call registers updateIndex again on all three sources, so every added listener makes
     * the index recompute once more per change. The lux index is not listened to: a new lux value
     * takes effect only on the next exposure time, state or switch change.
     */
    @Override
    public Releasable addListener(Runnable listener, Executor executor) {
        Releasable stateHandle = nightState.addListener(this::updateIndex, executor);
        Releasable frameHandle = exposureTime.addListener(this::updateIndex, executor);
        Releasable switchHandle = autoNightSwitch.addListener(this::updateIndex, executor);
        Releasable superHandle = super.addListener(listener, executor);
        // Closing the returned handle removes all four registrations made by this call.
        return () -> {
            stateHandle.close();
            frameHandle.close();
            switchHandle.close();
            superHandle.close();
        };
    }
}
