/*
 * Tracks the battery charge and a two-value low/normal power state, and pushes changes to
 * registered listeners. startMonitoring registers a receiver for battery-changed broadcasts. Each
 * broadcast passes through onBatteryChanged, which turns the extras into a percent, drops a repeat
 * of the last percent, compares the percent with the resource threshold, and then calls every
 * listener. stopMonitoring unregisters the receiver and resets the cached percent. addListener
 * replays the cached values to a new listener once a non-zero percent is known.
 */
package com.android.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage the power state of the device: tracks whether the battery is low.
 */
public class PowerStateManager {

    private final Log2.LogTag logger = new Log2.LogTag("PowerStateManager");

    private final List<PowerStateListener> listeners = new ArrayList<>();
    /**
     * Held weakly so the manager does not keep the activity alive; once it is cleared, broadcasts
     * are ignored and computeBatteryPercent returns 100.
     */
    private final WeakReference<CameraActivity> activityRef;

    private BatteryReceiver receiver = null;
    /**
     * Last percent passed to listeners; 0 means no reading since construction or the last
     * stopMonitoring, which addListener treats as nothing to replay.
     */
    private int batteryLevel;
    private PowerState powerState = PowerState.POWER_STATE_NORMAL;

    public final int lowBatteryLevel;

    public enum PowerState { POWER_STATE_LOW, POWER_STATE_NORMAL }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the activity is gone or while it is shutting down are
            // dropped, so listeners are not called during teardown.
            CameraActivity activity = activityRef.get();
            if (activity != null && !activity.isShuttingDown()) {
                PowerStateManager.this.onBatteryChanged(intent.getExtras());
            }
        }
    }

    public PowerStateManager(CameraActivity activity) {
        activityRef = new WeakReference<>(activity);
        lowBatteryLevel = activity.getResources().getInteger(R.integer.warning_low_bettery_level);
    }

    private int readBatteryPercent(Activity activity) {
        if (activity != null) {
            BatteryManager manager = (BatteryManager) activity.getSystemService(
                    Context.BATTERY_SERVICE);
            return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            return 0;
        }
    }

    /**
     * Prefers the broadcast's level and scale, scaled to 0..100 with integer division: level 150
     * on scale 200 gives 75, and level 1 on scale 3 gives 33. A null bundle, a level below 0 or a
     * scale of 0 or below falls back to querying BatteryManager. With no activity the result is
     * 100, which reads as normal power.
     */
    private int computeBatteryPercent(Bundle bundle) {
        CameraActivity activity = activityRef.get();
        if (activity != null) {
            if (bundle != null) {
                int level = bundle.getInt(BatteryManager.EXTRA_LEVEL, -1);
                int scale = bundle.getInt(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    return level * 100 / scale;
                }
            }
            return readBatteryPercent(activity);
        }
        return 100;
    }

    /**
     * Readings outside 0..100 always give normal, and the threshold is inclusive: with a threshold
     * of 15, readings from 0 to 15 give low and 16 gives normal.
     */
    private PowerState computePowerState(int level) {
        PowerState newState = PowerState.POWER_STATE_NORMAL;
        if (level >= 0 && level <= 100) {
            if (level <= lowBatteryLevel) {
                newState = PowerState.POWER_STATE_LOW;
            }
        }
        return newState;
    }

    private void onBatteryChanged(Bundle batteryInfo) {
        int level = computeBatteryPercent(batteryInfo);
        // A repeat of the same percent ends here, so listeners hear nothing, not even a state
        // change.
        if (batteryLevel == level) {
            Log2.info(logger, "Skip the same battery level: " + batteryLevel);
            return;
        }

        batteryLevel = level;
        PowerState newState = computePowerState(level);
        Log2.info(logger, "battery level: " + level
                + ", new state: " + newState
                + ", old state: " + powerState);

        boolean enteringLowPower = false;
        boolean stateChanged = newState != powerState;
        if (stateChanged) {
            synchronized (powerState) {
                powerState = newState;
            }
            // onEnterLowPower and onLowPowerChanged fire only on a transition, not on every
            // reading; onEnterLowPower first, while the settings are still the user's.
            enteringLowPower = (newState == PowerState.POWER_STATE_LOW);
        }

        // For each listener the calls go level, then enter-low (only on a normal-to-low switch),
        // then the low flag (on any switch). Leaving low power reaches listeners only through
        // onLowPowerChanged(false).
        for (PowerStateListener listener : listeners) {
            listener.onBatteryLevelChanged(level);
            if (enteringLowPower) {
                listener.onEnterLowPower();
            }
            if (stateChanged) {
                listener.onLowPowerChanged(isPowerStateLow());
            }
        }
    }

    public void addListener(PowerStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // The replay gives a new listener the current state without waiting for the next
            // broadcast. It is skipped until a non-zero reading has arrived, so a listener added
            // earlier hears only later changes.
            if (batteryLevel > 0) {
                listener.onBatteryLevelChanged(batteryLevel);
                listener.onLowPowerChanged(isPowerStateLow());
            }
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isPowerStateLow() {
        return powerState == PowerState.POWER_STATE_LOW;
    }

    /**
     * Stop monitoring power state. {@link #startMonitoring()} could be
     * called again.
     */
    public synchronized void stopMonitoring() {
        Context context = activityRef.get();
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        // Resetting the level keeps the first broadcast after a restart from being skipped as
        // unchanged. The state stays, so that one that changed meanwhile reaches the listeners.
        batteryLevel = 0;
    }

    /**
     * Remove all listeners.
     */
    public void removeAllListeners() {
        listeners.clear();
    }

    /**
     * Start monitoring power state.
     */
    public synchronized void startMonitoring() {
        if (receiver != null) return; // already monitoring power state

        // If the activity is already gone, receiver stays null, so a later call can still
        // register.
        Context context = activityRef.get();
        if (context != null) {
            receiver = new BatteryReceiver();
            // From API 31 the receiver is registered as not exported. Battery-changed is a sticky
            // broadcast, so the current value is normally delivered right after registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.registerReceiver(
                        receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(
                        receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
    }

    public interface PowerStateListener {
        void onBatteryLevelChanged(int level);
        void onLowPowerChanged(boolean isLowPower);
        void onEnterLowPower();
    }
}
