/*
 * Zoom control panel: a drag slider plus zoom-out and zoom-in buttons. Each control only requests
 * a new level through the ZoomEventListener. zoomLevel, the button alphas and the slider label
 * change only when setZoom is called. A short tap steps by ±0.02. A long press starts a handler
 * loop that steps by ±0.1 every 200 ms until the finger lifts or the view is hidden.
 * onFinishInflate must run before setZoom or onItemSelected, since they use the child views it
 * looks up.
 */
package com.android.camera.ui.zoom;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.ZoomManager;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.SelectionListener;
import com.hmdglobal.app.camera.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ModuleZoomUI extends FrameLayout
        implements ZoomManager.ZoomUi, ModuleZoomSeekBar.ZoomSeekBarListener, SelectionListener {

    private final float disabledAlpha;
    private final float enabledAlpha;
    private final Handler handler;
    /**
     * Shared by the long-click and touch listeners. It tells the touch handler that a long press
     * already took over, so the single tap step is skipped.
     */
    private final AtomicBoolean longPressFlag = new AtomicBoolean(false);
    private ModuleZoomSeekBar seekBar;
    private RotateImageView zoomOutButton;
    private RotateImageView zoomInButton;
    private float maxZoom;
    private float minZoom;
    private float zoomLevel;
    private ZoomManager.ZoomEventListener zoomListener;
    private final View.OnTouchListener touchListener = new OnTouchListener() {
        // Set on each ACTION_DOWN from the button's id and reused when that gesture ends.
        private int direction = 1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    direction = v.getId() == R.id.module_zoom_in ? 1 : -1;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    synchronized (longPressFlag) {
                        // getAndSet both checks and clears the flag, so each gesture gets exactly
                        // one of a tap step or a long-press loop.
                        if (!longPressFlag.getAndSet(false)) {
                            applyZoomStep(direction * 0.02f);
                        }
                        // 1 and 2 are MSG_ZOOM_IN and MSG_ZOOM_OUT; removing them ends any
                        // repeating loop.
                        handler.removeMessages(1);
                        handler.removeMessages(2);
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own long-click detection
            // still runs.
            return false;
        }
    };

    private final OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            synchronized (longPressFlag) {
                longPressFlag.set(true);
                handler.sendEmptyMessageDelayed(v.getId() != R.id.module_zoom_in ? MSG_ZOOM_OUT : MSG_ZOOM_IN, 200);
                return false;
            }
        }
    };

    public ModuleZoomUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        TypedValue value = new TypedValue();
        res.getValue(R.dimen.common_ui_alpha_when_disabled, value, true);
        disabledAlpha = value.getFloat();
        res.getValue(R.dimen.common_ui_alpha_when_enabled, value, true);
        enabledAlpha = value.getFloat();
        // Created with no Looper argument, so it is bound to the constructing thread's looper.
        handler = new ZoomRepeatHandler();
    }

    @Override
    public void setupZoomUi(ZoomState zoomState, float maxZoom, float minZoom, float overallZoom) {
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        // The bounds are stored first so setZoom compares alpha against the new limits.
        setZoom(overallZoom);
    }

    @Override
    public void onItemSelected(int degree, boolean animation) {
        seekBar.onItemSelected(degree, animation);
        zoomOutButton.onItemSelected(degree, animation);
        zoomInButton.onItemSelected(degree, animation);
    }

    private class ZoomRepeatHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Reads zoomLevel as last passed to setZoom. At 2.5 zooming in, the step is +0.1; at
            // 3.0 or above it doubles to +0.2.
            float step = (msg.what == MSG_ZOOM_IN ? 1 : -1) * 0.1f;
            float adjustment = (zoomLevel >= 3 ? 2 * step : step);
            applyZoomStep(adjustment);
            // Reschedules itself, so the loop runs until its messages are removed.
            sendEmptyMessageDelayed(msg.what, 200);
        }
    }

    private void applyZoomStep(float step) {
        // Round to the nearest hundredth.
        float newZoom = Math.round((zoomLevel + step) * 100) / 100.0f;
        newZoom = ZoomState.normalizeZoom(newZoom);
        // If rounding and normalizing leave the level unchanged, the request is nudged by ±0.06 so
        // it still moves. At level 1.0 with a result of 1.0, the request becomes 1.06, and this
        // nudged value is not normalized again.
        if (zoomLevel == newZoom) {
            newZoom += (step > 0 ? 0.6f : -0.6f) / 10f;
        }
        if (zoomListener != null) {
            zoomListener.onZoomChanged(newZoom);
        }
    }

    private static final int MSG_ZOOM_IN = 1;
    private static final int MSG_ZOOM_OUT = 2;

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        seekBar = findViewById(R.id.module_zoom_seekbar);
        seekBar.setVideoZoomSeekBarEventListener(this);
        zoomOutButton = findViewById(R.id.module_zoom_out);
        zoomOutButton.setOnTouchListener(touchListener);
        zoomOutButton.setOnLongClickListener(longClickListener);
        zoomInButton = findViewById(R.id.module_zoom_in);
        zoomInButton.setOnTouchListener(touchListener);
        zoomInButton.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onZoomDrag(float progress) {
        // progress is in [-1, 1], so the factor ranges from 0.99 to 1.01; progress 0.5 gives
        // 1.005. The slider calls this every frame while dragged.
        float newZoom = ZoomManager.computeZoom(zoomLevel, 1 + progress * 0.01f);
        if (zoomListener != null) {
            zoomListener.onZoomChanged(newZoom);
        }
    }

    @Override
    public void onZoomReleased() {
        // On release, a request is sent only if the normalized level differs from the current one.
        float newZoom = ZoomState.normalizeZoom(zoomLevel);
        if (newZoom != zoomLevel) {
            if (zoomListener != null) {
                zoomListener.onZoomChanged(newZoom);
            }
        }
    }

    @Override
    public void reset() {
        // With the listener cleared, later taps, long presses and drags send nothing.
        zoomListener = null;
    }

    @Override
    public void setOnZoomEventListener(ZoomManager.ZoomEventListener listener) {
        this.zoomListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the panel also stops any long-press repeat loop.
        if (visibility != View.VISIBLE) {
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
    }

    @Override
    public void setZoom(float zoom) {
        zoomLevel = zoom;
        // The comparisons use exact equality, so a button dims only when the level equals that
        // bound.
        zoomOutButton.setAlpha(zoom == minZoom ? disabledAlpha : enabledAlpha);
        zoomInButton.setAlpha(zoom == maxZoom ? disabledAlpha : enabledAlpha);
        seekBar.setZoom(zoom);
    }

}
