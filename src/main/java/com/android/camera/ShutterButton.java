/*
 * Touch events arrive through onTouchEvent: a down first reports where the touch landed, then
 * ImageView's own handling drives setPressed, performClick and the long-click listener, and an up
 * or cancel reports a release. Listeners are held in two lists that skip duplicates, and every
 * callback loop walks a copy, so a listener may add or remove listeners from inside a callback.
 * Long presses reach listeners only after setLongPressSupported(true), and clicks are diverted to
 * the ignored-state callback while setClickEnabled(false) holds.
 */
package com.android.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The shutter. It tells its listeners of presses, clicks, releases, long presses and where a touch
 * landed; a click while clicks are disabled goes to the ignored-state callback instead.
 */
public class ShutterButton extends ImageView {

    public interface ShutterListener {
        void onShutterButtonPressed(boolean pressed);

        void onShutterButtonClick();

        void onShutterButtonReleased();

        void onShutterCoordinate(TouchCoordinate coordinate);
    }

    public interface ShutterLongPressListener {
        /** Returns true when the long press was used. */
        boolean onShutterButtonLongPressed();
    }

    public interface OnShutterIgnoredStateCallback {
        void onShutterIgnored();
    }

    /** Tells a module whether a shutter action from outside the button is to be ignored. */
    public interface ShutterIgnoredCallback {
        boolean isCaptureIgnored(String action);
    }

    /** Where a touch landed on the button, with the button's size. */
    public static class TouchCoordinate {
        public final float x;
        public final float y;
        public final float maxX;
        public final float maxY;

        public TouchCoordinate(float x, float y, float maxX, float maxY) {
            this.x = x;
            this.y = y;
            this.maxX = maxX;
            this.maxY = maxY;
        }
    }

    private final List<ShutterListener> listeners = new ArrayList<>();
    private final List<ShutterLongPressListener> longPressListeners = new ArrayList<>();
    private OnShutterIgnoredStateCallback ignoredCallback;
    /**
     * Starts true, and only gates what performClick delivers; presses, releases and coordinates
     * still reach listeners while it is false.
     */
    private boolean clickEnabled = true;
    private boolean touchEnabled = true;
    /**
     * Starts false, so a long press falls through and the release is handled as an ordinary click
     * until a module turns it on.
     */
    private boolean longPressSupported;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // Returning true here means a listener used the long press, so the release that follows is
        // not also delivered as a click.
        setOnLongClickListener(v -> onLongPress());
    }

    public void addListener(ShutterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ShutterListener listener) {
        listeners.remove(listener);
    }

    public void addLongPressListener(ShutterLongPressListener listener) {
        if (!longPressListeners.contains(listener)) {
            longPressListeners.add(listener);
        }
    }

    public void removeLongPressListener(ShutterLongPressListener listener) {
        longPressListeners.remove(listener);
    }

    public void setOnShutterIgnoredStateCallback(OnShutterIgnoredStateCallback callback) {
        ignoredCallback = callback;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setLongPressSupported(boolean supported) {
        longPressSupported = supported;
    }

    private boolean onLongPress() {
        if (!longPressSupported) {
            return false;
        }
        // Every listener is asked even after one returns true, because |= does not short-circuit;
        // for example, answers false and true give true.
        boolean used = false;
        for (ShutterLongPressListener listener : new ArrayList<>(longPressListeners)) {
            used |= listener.onShutterButtonLongPressed();
        }
        return used;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are swallowed, not passed to views below, while touch is disabled.
        if (!touchEnabled) {
            return true;
        }
        // Sent before super.onTouchEvent, so listeners know the touch position before the press
        // and click callbacks for this touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            TouchCoordinate coordinate =
                    new TouchCoordinate(event.getX(), event.getY(), getWidth(), getHeight());
            for (ShutterListener listener : new ArrayList<>(listeners)) {
                listener.onShutterCoordinate(coordinate);
            }
        }
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        // Cancel counts as a release too, so a listener that started work on a long press always
        // hears that the touch ended.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            for (ShutterListener listener : new ArrayList<>(listeners)) {
                listener.onShutterButtonReleased();
            }
        }
        return handled;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Listeners hear only real changes; a repeated setPressed(true) while already pressed
        // sends nothing.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed) {
            for (ShutterListener listener : new ArrayList<>(listeners)) {
                listener.onShutterButtonPressed(pressed);
            }
        }
    }

    @Override
    public boolean performClick() {
        // The superclass click handling runs first, even while clicks are disabled.
        boolean handled = super.performClick();
        if (!clickEnabled) {
            // With no ignored callback set, a disabled click is dropped without notice.
            if (ignoredCallback != null) {
                ignoredCallback.onShutterIgnored();
            }
            return handled;
        }
        for (ShutterListener listener : new ArrayList<>(listeners)) {
            listener.onShutterButtonClick();
        }
        return true;
    }
}
