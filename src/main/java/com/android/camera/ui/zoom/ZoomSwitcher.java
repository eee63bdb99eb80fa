/*
 * Shows a row of lens buttons built from a ZoomState and turns touches on that row into either a
 * lens choice or a drag zoom. populateViews rebuilds the buttons and decides whether drag scaling
 * is enabled. In that mode dispatchTouchEvent consumes every event, reports drag begin, step and
 * end to the scale callback, and turns a plain tap into onClick. Otherwise it records where the
 * touch went down and how far it travelled and passes the event on. onClick picks a button by
 * position and calls the matching ZoomState listener. setZoom keeps the selected button in step
 * with the current value.
 */
package com.android.camera.ui.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.android.camera.ZoomManager;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.SelectionListener;
import com.android.camera.ui.zoom.ZoomState.ZoomType;
import com.hmdglobal.app.camera.R;

import drawable.StatefulCircleTextDrawable;
import app.camera3.FeatureFlags;

public class ZoomSwitcher extends LinearLayout implements View.OnClickListener, SelectionListener {
    private int orientation;
    private ZoomManager.ZoomGestureCallback scaleListener;
    private ZoomState zoomState;
    private boolean scaleEnabled = false;
    private boolean scaling = false;
    /**
     * In drag mode this is the x of the previous event; in tap mode it is the point farthest from
     * downX so far.
     */
    private float lastX;
    private float downX;
    /**
     * Starts drag scaling when the finger is held still for the long-press timeout.
     */
    private final Runnable longPressRunnable = () -> beginScaling();
    private final int iconSize;

    /**
     * Tag on each button; DEFAULT with value 2.0 marks the 2x button, which is how onClick tells
     * it apart from the 1x button.
     */
    private static class ZoomTag {
        public float zoomValue;
        public ZoomType zoomType;

        public ZoomTag(ZoomType zoomType, float zoomValue) {
            this.zoomType = zoomType;
            this.zoomValue = zoomValue;
        }
    }

    public ZoomSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.metaballs_size);
        // Lets performClick from dispatchTouchEvent reach onClick on this view.
        setOnClickListener(this);
    }

    // Maps a horizontal drag distance to a zoom scale factor around 1.0
    private float computeScaleStep(float dx) {
        // Square root damps fast drags: dx of 25 gives 1 + 5 * 0.012 = 1.06, -25 gives 0.94 and 0
        // gives exactly 1.0.
        return (float) (Math.sqrt(Math.abs(dx)) * 0.012 * (dx >= 0.0f ? 1 : -1)) + 1.0f;
    }

    private void beginScaling() {
        // Guarded so a long press after a drag has already started does not report a second begin.
        if (!scaling) {
            scaling = true;
            if (this.scaleListener != null) {
                this.scaleListener.onGestureBegin();
            }
        }
    }

    public void populateViews(ZoomState zoomState, float currentZoom) {
        // A state that is neither supported nor unavailable leaves the old buttons and state
        // untouched.
        if (zoomState.supported || !zoomState.available) {
            this.zoomState = zoomState;
            removeAllViews();
            LayoutParams lp = new LayoutParams(this.iconSize, this.iconSize);
            float outlineSize = getResources().getDimension(R.dimen.zoom_switcher_outline_size) / 2.0f;
            // The scale callback must be set through setScaleGestureListener before this call, or
            // drag scaling stays off for this setup.
            this.scaleEnabled = !zoomState.locked && zoomState.zoomType != ZoomType.MACRO && zoomState.longClickListener != null && this.scaleListener != null;
            if (zoomState.wideClickListener != null) {
                RotateImageView wideIcon = new RotateImageView(getContext());
                // Wide, 1x, macro, 2x and dual buttons are added in that order, which is the
                // left-to-right order onClick hit-tests against.
                wideIcon.setTag(new ZoomTag(ZoomType.WIDE, 1.0f));
                wideIcon.setSelected(zoomState.zoomType == ZoomType.WIDE);
                StatefulCircleTextDrawable wideIconDrawable = new StatefulCircleTextDrawable(getResources().getColorStateList(R.color.zoom_switcher_text_color, null), getResources().getColorStateList(R.color.zoom_switcher_background_color, null), getResources().getDimensionPixelSize(R.dimen.zoom_switcher_text_size), outlineSize);
                wideIconDrawable.setText(".6x");
                wideIcon.setImageDrawable(wideIconDrawable);
                wideIcon.onItemSelected(this.orientation, false);
                wideIcon.setContentDescription(getContext().getString(R.string.wide_angle_lens));
                addView(wideIcon, lp);
            }
            RotateImageView normalIcon = new RotateImageView(getContext());
            normalIcon.setTag(new ZoomTag(ZoomType.DEFAULT, 1.0f));
            normalIcon.setSelected(zoomState.zoomType == ZoomType.DEFAULT);
            StatefulCircleTextDrawable normalIconDrawable = new StatefulCircleTextDrawable(getResources().getColorStateList(R.color.zoom_switcher_text_color, null), getResources().getColorStateList(R.color.zoom_switcher_background_color, null), getResources().getDimensionPixelSize(R.dimen.zoom_switcher_text_size), outlineSize);
            normalIconDrawable.setText(ZoomState.formatZoom(1.0f));
            normalIcon.setImageDrawable(normalIconDrawable);
            normalIcon.onItemSelected(this.orientation, false);
            normalIcon.setContentDescription(getContext().getString(R.string.normal_lens));
            addView(normalIcon, lp);
            if (zoomState.macroClickListener != null) {
                RotateImageView macroIcon = new RotateImageView(getContext());
                macroIcon.setTag(new ZoomTag(ZoomType.MACRO, 1.0f));
                macroIcon.setSelected(zoomState.zoomType == ZoomType.MACRO);
                macroIcon.setImageResource(R.drawable.ic_cam_macro);
                macroIcon.onItemSelected(this.orientation, false);
                macroIcon.setContentDescription(getContext().getString(R.string.macro_lens));
                addView(macroIcon, lp);
            }
            if (zoomState.superResClickListener != null) {
                RotateImageView superResIcon = new RotateImageView(getContext());
                // Selected only when the default lens is active at exactly 2.0.
                superResIcon.setTag(new ZoomTag(ZoomType.DEFAULT, 2.0f));
                superResIcon.setSelected(zoomState.zoomType == ZoomType.DEFAULT && currentZoom == 2.0f);
                StatefulCircleTextDrawable superResIconDrawable = new StatefulCircleTextDrawable(getResources().getColorStateList(R.color.zoom_switcher_text_color, null), getResources().getColorStateList(R.color.zoom_switcher_background_color, null), getResources().getDimensionPixelSize(R.dimen.zoom_switcher_text_size), outlineSize);
                superResIconDrawable.setText(ZoomState.formatZoom(2.0f));
                superResIcon.setImageDrawable(superResIconDrawable);
                superResIcon.onItemSelected(this.orientation, false);
                superResIcon.setContentDescription(getContext().getString(R.string.super_resolution_lens));
                addView(superResIcon, lp);
            }
            if (FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.DUALSIGHT_MODE_SUPPORTED") && zoomState.dualClickListener != null) {
                RotateImageView dualIcon = new RotateImageView(getContext());
                // The dual button's value is the zoom at build time, so setZoom only selects it
                // again at that same value.
                dualIcon.setTag(new ZoomTag(ZoomType.DUAL, currentZoom));
                dualIcon.setSelected(zoomState.zoomType == ZoomType.DUAL);
                dualIcon.setImageResource(R.drawable.ic_cam_dual);
                dualIcon.onItemSelected(this.orientation, false);
                dualIcon.setContentDescription(getContext().getString(R.string.macro_lens));
                addView(dualIcon, lp);
            }
            // Re-applies the selection rule of setZoom, e.g. DEFAULT at 2.0 deselects the 1x
            // button and selects the 2x one.
            setZoom(currentZoom);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled row, as set by ZoomOverlay.setCameraReady(false), neither consumes nor
            // forwards touches.
            return false;
        }
        int action;
        if (this.scaleEnabled) {
            // Any action other than down, up and move is consumed without touching lastX. In this
            // mode children never receive events, and a tap reaches onClick through performClick.
            action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // More than 4 pixels of horizontal travel from the down point starts
                        // scaling at once and cancels the pending long press.
                        if (!this.scaling && Math.abs(event.getX() - this.downX) > 4.0f) {
                            removeCallbacks(this.longPressRunnable);
                            this.scaling = true;
                            if (this.scaleListener != null) {
                                this.scaleListener.onGestureBegin();
                            }
                        } else if (this.scaling) {
                            removeCallbacks(this.longPressRunnable);
                            if (this.scaleListener != null) {
                                // Each step uses the distance since the previous event, not since
                                // the down point, so the callback gets a chain of small factors.
                                this.scaleListener.onGestureStep(computeScaleStep(event.getX() - this.lastX));
                            }
                        }
                    } else {
                        if (action == MotionEvent.ACTION_CANCEL) {
                            removeCallbacks(this.longPressRunnable);
                            if (this.scaling) {
                                if (this.scaleListener != null) {
                                    this.scaleListener.onGestureEnd();
                                }
                                this.scaling = false;
                            }
                        }
                        return true;
                    }
                } else {
                    // A release ends a drag; with no drag it counts as a tap and goes through
                    // performClick to onClick.
                    removeCallbacks(this.longPressRunnable);
                    if (this.scaling) {
                        if (this.scaleListener != null) {
                            this.scaleListener.onGestureEnd();
                        }
                        this.scaling = false;
                    } else {
                        performClick();
                    }
                    return true;
                }
            } else {
                // The long-press timer runs from the down event and is removed on any move past
                // the threshold, release or cancel.
                postDelayed(this.longPressRunnable, (long) ViewConfiguration.getLongPressTimeout());
                this.downX = event.getX();
            }
        } else if (this.zoomState.available) {
            action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_MOVE) {
                    float x = event.getX();
                    // lastX only moves outward, so onClick sees the farthest point reached and
                    // ignores a touch that wandered onto another button and came back.
                    if (Math.abs(x - this.downX) > Math.abs(this.lastX - this.downX)) {
                        this.lastX = x;
                    }
                }
            } else {
                this.downX = event.getX();
                this.lastX = this.downX;
            }
            return super.dispatchTouchEvent(event);
        } else {
            // When neither scaling nor taps are allowed, every event is consumed and dropped.
            return true;
        }
        // Down and move events in drag mode end here, so the next move measures its step from this
        // position.
        this.lastX = event.getX();
        return true;
    }

    public ZoomType getSelectedZoomType() {
        // Returns the first selected button's type, or null when none is selected; ZoomOverlay
        // then falls back to a numeric label.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isSelected()) {
                ZoomTag tag = (ZoomTag) child.getTag();
                return tag != null ? tag.zoomType : null;
            }
        }
        return null;
    }

    @Override
    public boolean isSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).isSelected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemSelected(int orientation, boolean animation) {
        // The orientation is kept so buttons created later by populateViews start with it.
        this.orientation = orientation;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof SelectionListener) {
                ((SelectionListener) v).onItemSelected(this.orientation, animation);
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Range<Integer> range = new Range(Integer.valueOf(child.getLeft()), Integer.valueOf(child.getRight()));
            // Only react when both the touch-down and the last touch position fall on the same child
            if (range.contains(Integer.valueOf((int) this.downX)) && range.contains(Integer.valueOf((int) this.lastX))) {
                Object tag = child.getTag();
                if (tag instanceof ZoomTag) {
                    OnClickListener listener = null;
                    switch (((ZoomTag) tag).zoomType) {
                        case DEFAULT:
                            // A DEFAULT tag with any value other than 1.0 belongs to the 2x
                            // button, so it routes to superResClickListener.
                            if (((ZoomTag) tag).zoomValue == 1.0f) {
                                listener = this.zoomState.defaultClickListener;
                                break;
                            } else {
                                listener = this.zoomState.superResClickListener;
                                break;
                            }
                        case WIDE:
                            listener = this.zoomState.wideClickListener;
                            break;
                        case MACRO:
                            listener = this.zoomState.macroClickListener;
                            break;
                        case DUAL:
                            listener = this.zoomState.dualClickListener;
                            break;
                        default:
                            return;
                    }
                    listener.onClick(child);
                    return;
                }
                return;
            }
        }
    }

    public void setScaleGestureListener(ZoomManager.ZoomGestureCallback listener) {
        this.scaleListener = listener;
    }

    public void setZoom(float value) {
        if (this.zoomState != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ZoomTag tag = (ZoomTag) child.getTag();
                // Only buttons of the currently selected lens type change selection, and each is
                // selected only on an exact value match; buttons of other types keep their state.
                if (tag.zoomType == this.zoomState.zoomType) {
                    child.setSelected(value == tag.zoomValue);
                }
            }
        }
    }
}
