package app.camera.util;

import android.os.Handler;
import android.view.View;

/**
 * A debounced updater to debounce two consequent values in given time interval.
 */
public abstract class DebouncedUpdater<T> {
    private T value;
    private View view;
    private Object token;
    private long delayMillis;

    public DebouncedUpdater(View view, long delayMillis) {
        this.view = view;
        this.delayMillis = delayMillis;
        token = new Object();
    }

    /**
     * A value that is the same reference as the current one is dropped. A new value cancels any
     * pending dispatch, and is delivered at once when the view has no handler or shouldPost is
     * false.
     */
    public void setValue(T value) {
        if (value == this.value) return;
        this.value = value;
        cancelPending();
        Handler handler = view.getHandler();
        if (handler != null && shouldPost()) {
            // The token ties the callback to this instance, so cancelPending removes only its own
            // posts.
            handler.postDelayed(this::dispatchValue, token, delayMillis);
        } else {
            onValueReady(this.value);
        }
    }

    /**
     * Called when the value is confirmed.
     *
     * @param value the new value.
     */
    public abstract void onValueReady(T value);

    /**
     * Called to check if current value should be sent to the consumer for later processing.
     *
     * @return true if the current value should be sent to the consumer, false if current value
     * should be sent to the consumer immediately.
     */
    public abstract boolean shouldPost();

    public void cancelPending() {
        Handler handler = view.getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(token);
        }
    }

    /**
     * Reads the field when it runs, so the latest value is the one delivered.
     */
    private void dispatchValue() {
        onValueReady(value);
    }
}
