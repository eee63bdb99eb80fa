/*
 * A vertical slider view that maps touch positions to integer steps in a range and draws a track
 * with a thumb that can be rotated to follow device orientation. Layout fills viewBounds and
 * trackBounds, setRangeAndProgress supplies the range, and thumb geometry is computed once both
 * are known, in whichever order they arrive. Touch events turn y positions into progress through
 * progressForY, move the thumb with setProgress and report each change to the listener.
 * onItemSelected animates currentRotation, which onDraw applies only to the thumb. A progress of
 * -1 means no thumb is drawn.
 */
package com.android.camera.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.concurrent.atomic.AtomicBoolean;
import com.hmdglobal.app.camera.R;


public class VerticalSeekBar extends View implements SelectionListener {

    public interface ProgressChangeListener {
        public void onProgressChanged(int newProgress);
    }

    /**
     * Notified only by touch handling and only when the value changes; setProgress alone does not
     * call it.
     */
    protected ProgressChangeListener progressChangeListener = null;

    protected int defaultProgress = -1;
    /**
     * -1 is the "no value" marker: the thumb is not drawn and its bounds are cleared.
     */
    protected int progress = -1;
    /**
     * Pixels of thumb travel per progress step, derived from the view height and range span.
     */
    protected float pixelsPerStep = 0f;
    protected Range<Integer> range = null;
    /**
     * Last selected index, used directly as a rotation angle in degrees.
     */
    protected int orientation = 0;
    /**
     * Thumb angle in degrees; may go outside 0..359 while animating and is wrapped back when the
     * animation ends.
     */
    protected int currentRotation = 0;
    /**
     * Cached from onVisibilityChanged so touch handling can ignore input while the view is not
     * VISIBLE.
     */
    protected int lastVisibility = 0;

    protected final Context context;

    private VectorDrawable trackDrawable;
    private Rect trackBounds = new Rect();

    private VectorDrawable thumbDrawable;
    private Rect thumbBounds = new Rect();
    private Rect viewBounds = new Rect();
    private final int thumbSize;
    private final AtomicBoolean rangeInitialized;
    private final AtomicBoolean isTracking;
    private boolean isReverse = false;

    private ValueAnimator rotationAnimator;

    public VerticalSeekBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBar(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Styled attribute indices 0, 1 and 2 supply the thumb drawable, thumb size and track
        // drawable, as the assignments below show.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar, defStyle, 0);
        trackDrawable = (VectorDrawable) context.getDrawable(typedArray.getResourceId(2, 0));
        thumbDrawable = (VectorDrawable) context.getDrawable(typedArray.getResourceId(0, 0));
        thumbSize = typedArray.getDimensionPixelSize(1, 0);
        typedArray.recycle();
        rangeInitialized = new AtomicBoolean(false);
        isTracking = new AtomicBoolean(false);
    }

    // Maps a touch y coordinate to a progress value clamped to the range.
    private int progressForY(final float yVal) {
        int returnVal;
        if (!isReverse) {
            if (yVal <= viewBounds.top) {
                returnVal = range.getLower();
            } else if (yVal >= viewBounds.bottom) {
                returnVal = range.getUpper();
            } else {
                // The division truncates, so a step is only reached once the full pixel distance
                // for it has been covered.
                int steps = (int)(yVal / pixelsPerStep);
                returnVal = range.getLower() + steps;
                if (returnVal > range.getUpper()) {
                    returnVal = range.getUpper();
                }
            }
        } else {
            if (yVal <= viewBounds.top) {
                returnVal = range.getUpper();
            } else if (yVal >= viewBounds.bottom) {
                returnVal = range.getLower();
            } else {
                int steps = (int)(yVal / pixelsPerStep);
                returnVal = range.getUpper() - steps;
                if (returnVal < range.getLower()) {
                    returnVal = range.getLower();
                }
            }
        }

        return returnVal;
    }

    private void clearThumbBounds() {
        thumbBounds.set(0, 0, 0, 0);
    }

    private void updatePixelsPerStep() {
        // The thumb's own height is excluded so it stays inside the view at both ends: height 500,
        // thumb 60 and range 0..10 give 44 pixels per step.
        pixelsPerStep = (float)(viewBounds.height() - thumbSize) / (range.getUpper() - range.getLower());
    }

    private void updateThumbBounds() {
        // Skipped until a measure pass has sized the view; onMeasure recomputes the bounds then.
        if (viewBounds.width() == 0 || viewBounds.height() == 0) {
            return;
        }
        int l = (viewBounds.width() - thumbSize) / 2;
        int t;
        if (!isReverse) {
            t = Math.round((progress - range.getLower()) * pixelsPerStep);
        } else {
            // Reverse mode measures from the bottom: progress 2 with 44 pixels per step gives top
            // 88 normally and 500 - 60 - 88 = 352 when reversed.
            t = Math.round(viewBounds.height() - thumbSize - (progress - range.getLower()) * pixelsPerStep);
        }
        thumbBounds.set(l, t, l + thumbSize, t + thumbSize);
    }

    public void setRangeAndProgress(final Range<Integer> range, final int progress) {
        // Keeps its own Range built from the given bounds, and also records the value as the
        // default.
        this.range = new Range<Integer>(range.getLower(), range.getUpper());
        defaultProgress = progress;
        this.progress = progress;
        // Drawing and measuring skip thumb work until this flag is set.
        synchronized (rangeInitialized) {
            rangeInitialized.set(true);
        }
        // Before the first measure pass only the values are stored; onMeasure later derives the
        // step size and thumb bounds from them.
        if (viewBounds.width() == 0 || viewBounds.height() == 0) {
            return;
        }
        updatePixelsPerStep();
        if (this.progress == -1) {
            clearThumbBounds();
        } else {
            updateThumbBounds();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        trackDrawable = null;
        thumbDrawable = null;
        if (rotationAnimator != null) {
            if (rotationAnimator.isRunning()) {
                rotationAnimator.cancel();
            }
            rotationAnimator = null;
        }
    }

    public void setProgress(final int progress) {
        this.progress = progress;
        // Moves the thumb without notifying the listener, so callers that set progress in code do
        // not get a callback.
        updateThumbBounds();
        invalidate();
    }

    @Override
    public void onItemSelected(final int index, final boolean needAnimation) {
        if (orientation == index) {
            return;
        }

        orientation = index;
        if (rotationAnimator != null) {
            if (rotationAnimator.isRunning()) {
                rotationAnimator.cancel();
            }
            rotationAnimator = null;
        }
        // The selected index is taken as the target angle in degrees.
        final int direction = orientation;
        if (needAnimation) {
            // Rotate along the shorter way round.
            int dregree = direction - currentRotation;
            if (dregree > 180) {
                dregree = dregree - 360;
            } else if (dregree < -180) {
                dregree = 360 + dregree;
            }
            // The speed is a fixed 270 degrees per second: 90 degrees takes 333 ms.
            final int duration = Math.abs(dregree) * 1000 / 270;

            rotationAnimator = ValueAnimator.ofInt(currentRotation, currentRotation + dregree);
            rotationAnimator.setDuration(duration);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentRotation = (int)animation.getAnimatedValue();
                    invalidate();
                }

            });
            rotationAnimator.addListener(new ValueAnimator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rotationAnimator = null;
                    // Adding 360 before the modulo wraps angles such as 360 or -90 back into
                    // 0..359 for the next animation.
                    currentRotation = (currentRotation + 360) % 360;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }

            });
            rotationAnimator.start();
        } else {
            currentRotation = direction;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean staVar;
        synchronized (rangeInitialized) {
            staVar = rangeInitialized.get();
        }
        if (!staVar) {
            return;
        }
        if (trackDrawable != null) {
            trackDrawable.setBounds(trackBounds);
            trackDrawable.draw(canvas);
        }
        if (progress != -1) {
            // The rotation is saved and restored around the thumb alone, so the track stays
            // unrotated.
            int saveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);
            // The negative angle turns the thumb against currentRotation about its own centre, so
            // it spins in place without moving along the track.
            canvas.rotate(currentRotation * -1, thumbBounds.centerX(), thumbBounds.centerY());
            thumbDrawable.setBounds(thumbBounds);
            thumbDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes come straight from the measure specs, so the step size follows the space
        // offered by the parent.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        viewBounds.set(0, 0, width, height);
        // The track keeps its intrinsic width, is centred horizontally and spans the full height.
        int l = (width - trackDrawable.getIntrinsicWidth()) / 2;
        trackBounds.set(l, 0, l + trackDrawable.getIntrinsicWidth(), height);
        boolean staVar;
        synchronized (rangeInitialized) {
            staVar = rangeInitialized.get();
        }
        if (!staVar) {
            return;
        }
        updatePixelsPerStep();
        if (progress == -1) {
            clearThumbBounds();
        } else {
            updateThumbBounds();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Every branch returns true, so the view consumes touches even when it ignores them.
        if (!isEnabled()) {
            return true;
        }

        if (lastVisibility != VISIBLE) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Without a range no progress can be computed, and tracking is not started, so the
                // following moves are ignored too.
                if (range == null) {
                    return true;
                }
                // Only a press on this view starts tracking; moves without a prior down are
                // ignored.
                synchronized (isTracking) {
                    isTracking.set(true);
                }
                final int newProgress = progressForY(event.getY());
                if (newProgress == progress) {
                    return true;
                }

                setProgress(newProgress);
                // Read into a local so the null check and the call see the same listener.
                final ProgressChangeListener listener = progressChangeListener;
                if (listener == null) {
                    return true;
                }

                listener.onProgressChanged(newProgress);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                boolean staVar;
                synchronized (isTracking) {
                    staVar = isTracking.get();
                }
                if (!staVar) {
                    return true;
                }

                final int newProgress = progressForY(event.getY());
                if (newProgress == progress) {
                    return true;
                }

                setProgress(newProgress);
                final ProgressChangeListener listener = progressChangeListener;
                if (listener == null) {
                    return true;
                }

                listener.onProgressChanged(newProgress);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends tracking so later moves are ignored until the next press.
                synchronized (isTracking) {
                    isTracking.set(false);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        lastVisibility = visibility;
        // Hiding the view mid-drag stops tracking so no further moves change progress.
        if (lastVisibility != VISIBLE) {
            synchronized (isTracking) {
                isTracking.set(false);
            }
        }
    }

    public void setIsReverse(final boolean isReverse) {
        // Takes effect at the next thumb bounds update or touch; the current thumb position is not
        // recomputed here.
        this.isReverse = isReverse;
    }

    public void setProgressChangeListener(final ProgressChangeListener listener) {
        progressChangeListener = listener;
    }
}
