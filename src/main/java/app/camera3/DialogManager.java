package app.camera3;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Surface;

import logging.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the device orientation, rounded to a multiple of 90 degrees, for the activity's dialogs
 * and modules, and can lock the screen orientation while a recording runs. The sensor is read only
 * between resume() and pause(); listeners are called on the given handler.
 */
public class DialogManager {
    private static final Log2.LogTag TAG = new Log2.LogTag("DialogManager");

    /** How far past the middle between two steps the device must turn before the step changes. */
    private static final int HYSTERESIS_DEGREES = 10;

    /** The device orientation in clockwise steps of 90 degrees. */
    public enum DialogState {
        CLOCKWISE_0(0),
        CLOCKWISE_90(90),
        CLOCKWISE_180(180),
        CLOCKWISE_270(270);

        private final int degrees;

        DialogState(int degrees) {
            this.degrees = degrees;
        }

        public int getDegrees() {
            return degrees;
        }

        public int getOrientation() {
            return degrees;
        }

        public int getRotation() {
            return degrees;
        }

        public Integer getValue() {
            return degrees;
        }

        /** The step nearest to the given degrees, any value (negative or past 360) allowed. */
        public static DialogState of(int degrees) {
            int normalized = ((degrees % 360) + 360) % 360;
            return values()[((normalized + 45) / 90) % 4];
        }

        public static DialogState fromDegrees(int degrees) {
            return of(degrees);
        }

        /** 0 to 3 give the steps in clockwise order; other values wrap around. */
        public static DialogState fromIndex(int index) {
            return values()[((index % 4) + 4) % 4];
        }
    }

    /** How the device is held when its display is not rotated. */
    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    public interface DialogListener {
        void onOrientationChanged(DialogManager manager, DialogState state);
    }

    private final Activity activity;
    private final Handler handler;
    private final OrientationEventListener orientationListener;
    private final List<DialogListener> listeners = new ArrayList<>();
    private DialogState state = DialogState.CLOCKWISE_0;
    private boolean orientationLocked = false;
    private int requestedOrientationBeforeLock;

    public DialogManager(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.orientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                updateState(orientation);
            }
        };
    }

    public void resume() {
        orientationListener.enable();
    }

    public void pause() {
        orientationListener.disable();
    }

    private void updateState(int orientation) {
        final DialogState newState;
        synchronized (this) {
            // The current step is kept until the reading is HYSTERESIS_DEGREES past the halfway
            // point to the next one, so a device held near 45 degrees does not flicker.
            int distance = Math.abs(orientation - state.getDegrees());
            distance = Math.min(distance, 360 - distance);
            if (distance < 45 + HYSTERESIS_DEGREES) {
                return;
            }
            newState = DialogState.of(orientation);
            if (newState == state) {
                return;
            }
            state = newState;
        }
        Log2.debug(TAG, "device orientation: " + newState);
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<DialogListener> copy;
                synchronized (DialogManager.this) {
                    copy = new ArrayList<>(listeners);
                }
                for (DialogListener listener : copy) {
                    listener.onOrientationChanged(DialogManager.this, newState);
                }
            }
        });
    }

    public synchronized void addListener(DialogListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(DialogListener listener) {
        listeners.remove(listener);
    }

    /** The last device orientation read from the sensor. */
    public synchronized DialogState getState() {
        return state;
    }

    /** The display rotation as a clockwise step. */
    public DialogState getRotation() {
        return DialogState.of(displayRotationDegrees());
    }

    public Orientation getNaturalOrientation() {
        int rotation = displayRotationDegrees();
        boolean landscapeNow = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // A rotation of 90 or 270 swaps the natural orientation with the present one.
        boolean turned = rotation == 90 || rotation == 270;
        return landscapeNow != turned ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /** True when the display is now in portrait, whichever way the device is built. */
    public boolean isRotated() {
        boolean turned = getRotation() == DialogState.CLOCKWISE_90
                || getRotation() == DialogState.CLOCKWISE_270;
        return (getNaturalOrientation() == Orientation.PORTRAIT) != turned;
    }

    public void lockOrientation() {
        if (orientationLocked) {
            return;
        }
        orientationLocked = true;
        requestedOrientationBeforeLock = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Log2.debug(TAG, "orientation locked");
    }

    public void unlockOrientation() {
        if (!orientationLocked) {
            return;
        }
        orientationLocked = false;
        activity.setRequestedOrientation(requestedOrientationBeforeLock);
        Log2.debug(TAG, "orientation unlocked");
    }

    private int displayRotationDegrees() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
