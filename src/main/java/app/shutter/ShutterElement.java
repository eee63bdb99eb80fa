/*
 * Base for the parts of the shutter drawable. Subclasses draw around the origin and return
 * animators, or null when they have nothing to animate. notifyChanged calls the callback, when one
 * was given, so the host can redraw after each animation update.
 */
package app.shutter;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;

public abstract class ShutterElement {

    protected Callback callback;

    public interface Callback {
        void invalidate();
    }

    public abstract void draw(Canvas canvas);
    public abstract void setColorFilter(ColorFilter colorFilter);
    public abstract Animator[] createEnterAnimators(int mode);
    public abstract Animator[] createExitAnimators(int mode, boolean expanded, boolean pressed);
    public abstract Animator[] createPressAnimators(int mode, boolean pressed);
    public abstract Animator[] createTransitionAnimators(int oldMode, int newMode);

    public ShutterElement(Callback callback) {
        this.callback = callback;
    }

    public void notifyChanged() {
        if (callback != null) {
            callback.invalidate();
        }
    }
}
