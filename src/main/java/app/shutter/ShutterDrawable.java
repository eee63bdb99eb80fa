/*
 * Combines several shutter elements into one stateful drawable. Press-state changes, expand and
 * collapse calls, mode changes and requested resets each lead to one element method per element,
 * whose animators are gathered into one AnimatorSet played together. That set becomes the single
 * currentAnimator, and any running one is canceled or ended first. The running and transitioning
 * flags, set by listeners, make press changes wait out mode transitions and press animations.
 * Drawing centers the canvas and draws either every element or only the current overlay subset,
 * with the icon and label effects switched by alternate.
 */
package app.shutter;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.hmdglobal.app.camera.R;

import app.camera3.FeatureFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Combines a collection of shutter elements.
 */
public class ShutterDrawable extends Drawable {

    /**
     * Element order is the drawing order, so the circle is painted beneath the dot, icons and
     * label. overlayElements holds a filtered subset of these same objects.
     */
    private final ArrayList<ShutterElement> elements = new ArrayList<>();
    private final ArrayList<ShutterElement> overlayElements = new ArrayList<>();
    /**
     * At most one animator set is owned here. Every start method replaces it.
     */
    private Animator currentAnimator;
    /**
     * running is true during mode transitions and transitioning during press animations. While
     * either is set, press-state changes are ignored.
     */
    private boolean pressed = false, expanded = false, transitioning = false, running = false;
    /**
     * Atomic so that requestReset and applyPendingReset can set and consume the flag without
     * losing or doubling a request.
     */
    private final AtomicBoolean pendingReset = new AtomicBoolean(false);
    private int mode = 1;
    private final int size;
    /**
     * When true, the timer label is drawn instead of the icon effects. Each finished mode
     * transition clears it.
     */
    private boolean alternate;

    /**
     * These durations are computed once when the class loads. Every one of them becomes 0 when the
     * checked flag is enabled, which makes the animators finish at once.
     */
    public final static long mediumDuration =
            (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION")) ? 300 : 0;
    public final static long shortDuration =
            (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION")) ? 80 : 0;
    public final static long fadeInDuration =
            (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION")) ? 200 : 0;
    public final static long fadeOutDuration =
            (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION")) ? 200 : 0;
    public final static long longDuration =
            (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION")) ? 400 : 0;
    public final static long releaseDuration =
            (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION")) ?200 : 0;

    public ShutterDrawable(Context context) {
        // Each element's notifyChanged triggers invalidateSelf, so any animator update schedules a
        // redraw of this drawable.
        ShutterElement.Callback callback = () -> invalidateSelf();
        this.size = context.getResources().getDimensionPixelSize(R.dimen.shutter_size);
        elements.add(new ShutterCircle(context, callback));
        elements.add(new RecordingDotEffect(context, callback));
        elements.add(new ShutterIconEffect(context, R.drawable.night_mode_night_white, 3, true, callback));
        elements.add(new ShutterIconEffect(context, R.drawable.flash_shot_dark_white, 6, true, callback));
        elements.add(new TimerTextEffect(context, callback));
        this.alternate = false;
    }

    private void startTransition(int oldMode, int newMode) {
        // The new mode is stored before the animators are built, so later press and exit
        // animations use it even if this transition is canceled.
        this.mode = newMode;
        ArrayList<Animator> animators = new ArrayList<Animator>();
        for (ShutterElement element : elements) {
            Animator[] transitionAnimators = element.createTransitionAnimators(oldMode, newMode);
            if (transitionAnimators != null) {
                animators.addAll(Arrays.asList(transitionAnimators));
            }
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // All elements animate in parallel. Sequencing inside an element relies on its own start
        // delays.
        animatorSet.playTogether(animators);
        currentAnimator = animatorSet;
        currentAnimator.addListener(new AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                running = true;
            }

            public void onAnimationRepeat(Animator animation) {
            }

            // A finished transition also leaves alternate mode.
            public void onAnimationEnd(Animator animation) {
                running = false;
                alternate = false;
            }

            public void onAnimationCancel(Animator animation) {
            }
        });
        currentAnimator.start();
    }

    private void startEnterAnimation() {
        ArrayList<Animator> animators = new ArrayList<Animator>();
        for (ShutterElement element : elements) {
            Animator[] enterAnimators = element.createEnterAnimators(mode);
            if (enterAnimators != null) {
                animators.addAll(Arrays.asList(enterAnimators));
            }
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        currentAnimator = animatorSet;
        currentAnimator.start();
    }

    private void startExitAnimation(boolean pressed) {
        ArrayList<Animator> animators = new ArrayList<Animator>();
        for (ShutterElement element : elements) {
            // Passes the current expanded state so the circle can choose the fill target for an
            // unpressed exit.
            Animator[] exitAnimators = element.createExitAnimators(mode, expanded, pressed);
            if (exitAnimators != null) {
                animators.addAll(Arrays.asList(exitAnimators));
            }
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        currentAnimator = animatorSet;
        currentAnimator.start();
    }

    private void startPressAnimation(boolean pressed) {
        ArrayList<Animator> animators = new ArrayList<Animator>();
        for (ShutterElement element : elements) {
            Animator[] pressAnimators = element.createPressAnimators(mode, pressed);
            if (pressAnimators != null) {
                animators.addAll(Arrays.asList(pressAnimators));
            }
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        currentAnimator = animatorSet;
        currentAnimator.addListener(new AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                // Blocks onPressedChanged until the press animation has ended.
                transitioning = true;
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                transitioning = false;
            }

            public void onAnimationCancel(Animator animation) {
            }
        });
        currentAnimator.start();
    }

    private void transitionTo(int newMode) {
        // cancel stops the animators at their current values. The transition then starts from the
        // ring's present scale and fill.
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }
        startTransition(mode, newMode);
    }

    private void resetAnimation() {
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }
        // Replays the enter animation from rest in the current mode.
        startEnterAnimation();
    }

    private void onPressedChanged(boolean pressed) {
        // Press changes arriving during a transition or press animation are dropped, not queued.
        if (!transitioning && !running) {
            if (currentAnimator != null && currentAnimator.isRunning()) {
                // end jumps the running animation to its final values, unlike cancel, before the
                // exit animation starts.
                currentAnimator.end();
            }
            startExitAnimation(pressed);
        }
    }

    private void restartPressAnimation(boolean pressed) {
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }
        startPressAnimation(pressed);
    }

    public void requestReset() {
        // Only marks the reset. It runs on the next applyPendingReset call.
        pendingReset.set(true);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Moves the origin to the drawable's center, which is where every element draws around.
        canvas.translate(size / 2.0f, size / 2.0f);
        // A non-empty overlay list replaces the full element list for drawing.
        ArrayList<ShutterElement> elementsToDraw = overlayElements.size() > 0 ? overlayElements : elements;
        for (ShutterElement element : elementsToDraw) {
            if ((element instanceof TimerTextEffect && !alternate) ||
                    (element instanceof ShutterIconEffect && alternate)) {
                // The label is drawn only in alternate mode, the icons only outside it.
                continue;
            }
            element.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework deliver state changes to onStateChange.
        return true;
    }

    public void applyPendingReset() {
        // getAndSet reads and clears the flag in one step, so one request causes at most one
        // reset.
        if (pendingReset.getAndSet(false)) {
            resetAnimation();
        }
    }

    public boolean updateIcons(Context context, int nightIconId, int lightIconId) {
        boolean invalid = false;
        for (ShutterElement element : elements) {
            if (element instanceof ShutterIconEffect) {
                // The non-short-circuit |= still updates every icon effect, and the result is true
                // if any of them reported a change.
                invalid |= ((ShutterIconEffect) element).setOverlayResource(context, nightIconId, lightIconId);
            }
        }
        return invalid;
    }

    public void setMode(int newMode) {
        // Setting the current mode again does nothing. A real change drops overlays and any
        // pending reset, then starts the transition.
        if (this.mode != newMode) {
            clearOverlays();
            pendingReset.set(false);
            transitionTo(newMode);
        }
    }

    public void setLabel(String text) {
        for (ShutterElement element : elements) {
            if (element instanceof TimerTextEffect) {
                ((TimerTextEffect)element).setText(text);
            }
        }
    }

    public void clearOverlays() {
        overlayElements.clear();
    }

    public void overlayCircles() {
        // Replaces any previous overlay with just the circle elements.
        overlayElements.clear();
        for (ShutterElement element : elements) {
            if (element instanceof ShutterCircle) {
                overlayElements.add(element);
            }
        }
    }

    public void overlayLabels() {
        // Replaces any previous overlay with just the timer label elements.
        overlayElements.clear();
        for (ShutterElement element : elements) {
            if (element instanceof TimerTextEffect) {
                overlayElements.add(element);
            }
        }
    }

    public void setAlternateMode(boolean alternate) {
        // Switches drawing from the icon effects to the label effect.
        this.alternate = alternate;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        // Pressed is true only if state_pressed appears in the state array. An empty array counts
        // as not pressed.
        for (int value : state) {
            if (value == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }
        // Only an actual change of the pressed state starts the exit animation.
        if (this.pressed != pressed) {
            this.pressed = pressed;
            onPressedChanged(pressed);
        }
        return super.onStateChange(state);
    }

    public void collapse() {
        // The guard keeps repeated collapse calls from restarting the press animation.
        if (expanded) {
            expanded = false;
            restartPressAnimation(false);
        }
    }

    public void expand() {
        // The guard keeps repeated expand calls from restarting the press animation.
        if (!expanded) {
            expanded = true;
            restartPressAnimation(true);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Each element decides where the filter applies. The circle sets it on its stroke only.
        for (ShutterElement element : elements) {
            element.setColorFilter(colorFilter);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }
}
