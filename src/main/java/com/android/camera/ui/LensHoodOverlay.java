/*
 * A View that paints one filled circle from UI tuning values. When a debug flag in those values is
 * set, it also adds a panel of three seek bars to its parent so the circle's position and radius
 * can be changed live. Construction defers setup to the tuning controller. Once the data is
 * loaded, initOverlay shows or hides the view, copies color, center and radius into fields, and
 * raises the ready flag that gates drawing. The first ready draw builds the panel; after that,
 * onProgressChanged writes slider values into x, y or radius, redraws and refreshes the result
 * text.
 */
package com.android.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import app.tuning.UITuningController;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class LensHoodOverlay extends View implements SeekBar.OnSeekBarChangeListener {
    public LensHoodOverlay(Context context, AttributeSet attr) {
        super(context, attr);
        // Setup waits until the tuning controller runs the callback, so paint and tuningParams
        // stay null until initOverlay runs; onDraw checks the ready flag rather than those fields.
        UITuningController.getInstance()
                .runWhenReady(context, () -> this.initOverlay(context));
    }

    private WeakReference<Context> contextRef;
    /**
     * Radius the circle is reset to when the debug panel is built.
     */
    private static int DEFAULT_RADIUS = 50;
    private int x;
    private int y;
    private int radius;
    private Paint paint;
    /**
     * Set on the first ready draw so the debug panel is inflated and added at most once.
     */
    private boolean layoutDone;

    /**
     * Written in initOverlay and read in onDraw, each time under a lock on this same object; while
     * it is false nothing is drawn.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    private UITuningParams tuningParams;

    /**
     * The range is 0 to maxValue, and the listener is attached only after the initial progress is
     * set.
     */
    private void setupSeekBar(SeekBar seekBar, int defaultValue, int maxValue) {
        seekBar.setMax(maxValue);
        seekBar.setMin(0);
        seekBar.setProgress(defaultValue);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Real display height minus usable height, taken as the navigation bar height; for example
     * 2400 real and 2280 usable give 120. Returns 0 when the context is unset or cleared, or when
     * the usable height is not smaller.
     */
    private int getNavigationBarHeight() {
        int displayHeight = 0;
        int screenHeight = 0;
        if (contextRef != null && contextRef.get() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            contextRef.get().getDisplay().getMetrics(dm);
            displayHeight = dm.heightPixels;

            contextRef.get().getDisplay().getRealMetrics(dm);
            screenHeight = dm.heightPixels;
        }
        return screenHeight > displayHeight ? screenHeight - displayHeight : 0;
    }

    /**
     * Usable width in pixels, or 0 when the context reference is unset or cleared.
     */
    private int getScreenWidth() {
        int widthPixels = 0;
        if (contextRef != null && contextRef.get() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            contextRef.get().getDisplay().getMetrics(dm);
            widthPixels = dm.widthPixels;
        }
        return widthPixels;
    }

    /**
     * Looks up the platform dimension by name; returns 0 when no such resource exists (id 0) or
     * the context is gone.
     */
    private int getStatusBarHeight() {
        if (contextRef != null && contextRef.get() != null) {
            int resourceId = contextRef.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return contextRef.get().getResources().getDimensionPixelSize(resourceId);
            }
        }

        return 0;
    }

    private boolean isTuningEnabled() {
        return UITuningController.getInstance().getUiTuning().lensHoodEnable;
    }

    private void hideView() {
        setVisibility(GONE);
    }

    private void postHideView() {
        post(this::hideView);
    }

    private void showView() {
        setVisibility(VISIBLE);
    }

    private void postShowView() {
        post(this::showView);
    }

    /**
     * If the controller still reports not ready, this logs and leaves ready false, so onDraw draws
     * nothing.
     */
    private void initOverlay(Context context) {
        if (!UITuningController.getInstance().isReady()) {
            Log2.error(LOG, "Load UI Tuning Data error, please check.");
            synchronized (ready) {
                ready.set(false);
            }
            return;
        }

        tuningParams = UITuningController.getInstance().getUiTuning();

        Log2.info(LOG, "isEnableView: " + isTuningEnabled());
        // The cast requires the constructing context to be an Activity.
        Activity activity = (Activity) context;
        if (activity != null) {
            // In multi-window mode, or with the feature off, the view is hidden and the method
            // returns before contextRef, paint and ready are set, so onDraw keeps returning early.
            if (activity.isInMultiWindowMode() || !isTuningEnabled()) {
                activity.runOnUiThread(this::postHideView);
                return;
            }
            activity.runOnUiThread(this::postShowView);
        }
        contextRef = new WeakReference<>(context);
        loadParams();
        synchronized (ready) {
            ready.set(true);
        }
    }

    /**
     * Needs tuningParams set first; later slider edits change only these fields, never the tuning
     * data.
     */
    private void loadParams() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(tuningParams.lensHoodColor);
        x = tuningParams.lensHoodPositionX;
        y = tuningParams.lensHoodPositionY;
        radius = tuningParams.lensHoodRadius;
        Log2.info(LOG, "params: " + tuningParams);
    }

    /**
     * Renders the fields as, for example, "X:540, Y:60, Radius:50"; it does nothing until
     * setTextView supplies a view.
     */
    private void updateResultText() {
        if (resultView != null) {
            resultView.setText(String.format("X:%d, Y:%d, Radius:%d", x, y, radius));
        }
    }

    private SeekBar xSeekbar;
    private SeekBar ySeekbar;
    private SeekBar radiusSeekbar;

    private TextView resultView;

    /**
     * X runs from 0 to the screen width, so the center can sit anywhere across the view.
     */
    private void setXSeekbar(SeekBar seekbar) {
        xSeekbar = seekbar;
        setupSeekBar(xSeekbar, x, getScreenWidth());
        updateResultText();
    }

    private void setYSeekbar(SeekBar seekbar) {
        ySeekbar = seekbar;
        // Y runs from 0 to the navigation bar height and radius up to half of it; with no
        // navigation bar both ranges are 0.
        setupSeekBar(ySeekbar, y, getNavigationBarHeight());
        updateResultText();
    }

    private void setRadiusSeekbar(SeekBar seekbar) {
        radiusSeekbar = seekbar;
        setupSeekBar(radiusSeekbar, radius, getNavigationBarHeight() / 2);
        updateResultText();
    }

    private void setTextView(TextView resultView) {
        this.resultView = resultView;
        updateResultText();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (ready) {
            if (!ready.get()) {
                return;
            }
        }
        canvas.drawCircle(x, y, radius, paint);

        // In debug mode the view is shrunk to the status bar height and the circle is reset to the
        // middle of that strip. For example, width 1080 and status bar 120 give center (540, 60)
        // and radius 50. The sliders are set up after this reset, so they start at these values.
        if (!layoutDone) {
            layoutDone = true;
            if (tuningParams.lensHoodDebugViewEnable) {
                if (contextRef != null && contextRef.get() != null) {
                    int statusBarHeight = getStatusBarHeight();
                    int screenWidth = getScreenWidth();
                    Log2.info(LOG, String.format("statusBarHeight: %d, screenWidth:%d", statusBarHeight, screenWidth));
                    getLayoutParams().height = statusBarHeight;
                    x = screenWidth / 2;
                    y = statusBarHeight / 2;
                    radius = DEFAULT_RADIUS;

                    ViewGroup viewGroup = (ViewGroup) getParent();
                    LayoutInflater inflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The panel is inflated without a parent, given 30-pixel side margins and a
                    // 400-pixel top margin, and then appended to this view's parent.
                    LinearLayout tuningLayout = (LinearLayout) inflater.inflate(R.layout.lens_hood_turning_layout, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(30, 400, 30, 0);
                    tuningLayout.setLayoutParams(layoutParams);

                    setXSeekbar(tuningLayout.findViewById(R.id.xSeekbar));
                    setYSeekbar(tuningLayout.findViewById(R.id.ySeekbar));
                    setRadiusSeekbar(tuningLayout.findViewById(R.id.radius_seekbar));
                    setTextView(tuningLayout.findViewById(R.id.resultTv));

                    viewGroup.addView(tuningLayout);
                }
            }
        }
        updateResultText();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        boolean isTouchedSB = true;
        if (seekBar == xSeekbar) {
            x = progress;
        } else if (seekBar == ySeekbar) {
            y = progress;
        } else if (seekBar == radiusSeekbar) {
            radius = progress;
        } else {
            isTouchedSB = false;
        }

        if (isTouchedSB) {
            invalidate();
            updateResultText();
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // ignored
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // ignored
    }
    private static final Log2.LogTag LOG =
            new Log2.LogTag("LensHoodOverlay");
}
