package com.android.camera.ui.zoom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.camera.ZoomManager;
import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.PanelListener2;
import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drawable.CircleTextDrawable;
import app.camera2.CameraControl;

/**
 * A zoom seek bar drawn in an arc shape
 */
public class ZoomArcSeekBar extends ArcRulerView implements ArcRulerView.LevelListener {

    /**
     * A mapping from display zoom (decimal format) to level number of the view.
     */
    private final Map<String, Integer> zoomLevelByLabel = new HashMap<>();
    private ZoomManager.ZoomEventListener zoomListener;
    private PanelListener2 viewStateListener;
    private final Paint paint;

    /**
     * Level of the last selected tick, applied again when the view is touched.
     */
    private int pendingLevel = -1;

    /**
     * Step size (in UI levels) between adjacent zoom ticks.
     */
    private int step = 1;

    /**
     * UI level of the first zoom tick.
     */
    private int offset = 0;

    /**
     * Map from UI level to zoom tick marking information.
     */
    private final Map<Integer, ZoomTick> ticks = new HashMap<>();

    /**
     * Held in a field so removeCallbacks matches the same instance that was posted.
     */
    private final Runnable hideRunnable = this::hideAfterDelay;

    private boolean cameraReady = true;

    private enum TickType {
        /** A zoom level tick. */
        ZOOM,

        /** A camera change tick. */
        CAMERA_CHANGE,

        /** A tick that snaps back to its own level when not dragged. */
        RESET,

        /** A zoom level tick on the restricted range. */
        RESTRICT,
    }

    private class ZoomTick {
        /** Type of the tick to determine how it should be interpreted. */
        public TickType type;

        /** Zoom ratio of the tick. */
        public float zoom;

        /**
         * Extra parameter to associate with the tick. This field is generic so its meaning
         * changes depending on the tick type. For CAMERA_CHANGE, this specifies the lens to focus.
         * For RESET, this specifies the level to snap to.
         */
        public Object extra;

        /** The UI level number at which the tick should be drawn. */
        public int level;

        /** Generated bitmap to replace the default tick. */
        public Bitmap bitmap;

        /**
         * Constructs a zoom tick.
         *
         * @param type actions associated with the tick on interaction
         * @param zoom zoom level associated with the tick
         * @param extra meaning depends on the tick type
         * @param level UI level number at which this tick is drawn
         */
        public ZoomTick(TickType type, float zoom, Object extra, int level) {
            this.type = type;
            this.zoom = zoom;
            this.extra = extra;
            this.level = level;
        }

        /**
         * Gets the label displayed when a tick is being dragged, typically the
         * display zoom.
         */
        public String getLabel() {
            return ZoomState.formatZoom(zoom);
        }

        /**
         * Draws the complex label into a bitmap before drawing it into the canvas. This is
         * more expensive than {@link #getLabel()} used by default and should be used for only
         * important ticks on the UI.
         */
        public void renderLabel(Context context, String label) {
            // The bitmap is square at the cursor size and replaces the text label when drawn.
            CircleTextDrawable drawable = new CircleTextDrawable(
                    getResources().getColor(R.color.lens_indicator_color),
                    getResources().getDimensionPixelSize(R.dimen.lens_indicator_text_size),
                    0);
            drawable.setText(label);

            int size = getResources().getDimensionPixelSize(R.dimen.zoom_overlay_cursor_size);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
    }

    /**
     * Interface for computing and setting zoom labels (.6) for ZoomArcSeekBar
     */
    private interface ZoomLayout {

        void setup(ZoomState info, float minZoom, float maxZoom);
    }

    /**
     * Computes the zoom labels for a default ZoomArcSeekBar
     */
    public class DefaultZoomLayout implements ZoomLayout {

        // Number of UI steps per 1x of zoom.
        private static final int DIMENSION = 10;

        private Context context;

        public DefaultZoomLayout(Context context) {
            this.context = context;
        }

        @Override
        public void setup(ZoomState info, float minZoom, float maxZoom) {
            float fullRange = maxZoom - minZoom;
            float visibleRange = 10.0f;

            step = computeStep(fullRange, visibleRange);
            offset = (info.wideClickListener != null) ? computeLevel(fullRange, visibleRange, step) : 0;
            int midTick = 0;
            int midZoom = 0;
            if (info.superResClickListener != null) {
                // 2x expressed in 0.1x units from minZoom; minZoom 1 gives 10, so midTick = 10 *
                // step + offset.
                midZoom = (int) (DIMENSION * (2.0f - minZoom));
                midTick = midZoom * step + offset;
            }
            int maxTick = (int) (DIMENSION * fullRange) * step + offset;

            List<Integer> validLevel = new ArrayList<>();
            // Level 0 always carries a label, even when offset is 0 and level 0 is the first zoom
            // tick.
            validLevel.add(0);
            if (offset != 0) {
                validLevel.add(offset);
            }
            if (midTick != 0) {
                validLevel.add(midTick);
            }
            validLevel.add(maxTick);
            setLabelList(validLevel);

            ZoomArcSeekBar.this.ticks.clear();
            // Only the default layout fills this map; after a wide layout setZoom finds no level
            // and leaves the bar where it is.
            zoomLevelByLabel.clear();
            // Only levels 0 and 1 get ticks here. The RESET tick is stored under key 1 but its
            // level field and extra are offset, so selecting it moves the bar to the first zoom
            // tick.
            for (int i = 0; i < offset; i++) {
                // Below the offset: a wide lens switch at 0, then a tick resetting to the offset.
                if (i == 0) {
                    ZoomTick tick = new ZoomTick(TickType.CAMERA_CHANGE, 0.6f, CameraControl.LensType.WIDE, 0);
                    tick.renderLabel(context, ".6x");
                    ZoomArcSeekBar.this.ticks.put(i, tick);
                } else {
                    ZoomTick tick = new ZoomTick(TickType.RESET, 1.0f, offset, offset);
                    tick.renderLabel(context, ZoomState.formatZoom(1.0f));
                    ZoomArcSeekBar.this.ticks.put(i, tick);
                    break;
                }
            }

            for (int i = offset; i <= maxTick; i += step) {
                // Each step is 0.1x. Example: offset 10, step 1, minZoom 1: level 25 gives 1.5x.
                // maxTick uses the truncated (int) (10 * fullRange), so its zoom can fall just
                // under maxZoom.
                float currentZoom = (i - offset) / (float) DIMENSION / step + minZoom;
                ZoomTick tick = new ZoomTick(TickType.ZOOM, currentZoom, null, i);
                if (i == offset || i == midTick || i == maxTick) {
                    tick.renderLabel(context, ZoomState.formatZoom(currentZoom));
                }
                ZoomArcSeekBar.this.ticks.put(i, tick);
                // Keys are formatted labels so setZoom matches a float that formats the same. If
                // two ticks share a label, the higher level wins because it is put last.
                zoomLevelByLabel.put(ZoomState.decimalFormat.format(currentZoom), i);
            }

            // Order matters: an active drag wins, then a pending level is used once and cleared,
            // else the first zoom tick.
            int level = offset;
            if (isDragging()) {
                // Keep the current level while the user is dragging.
                level = getLevel();
            } else if (pendingLevel >= 0) {
                // Otherwise restore the pending level once.
                level = pendingLevel;
                pendingLevel = -1;
            }
            setRange(0, maxTick, level);
        }
    }

    /**
     *  Computes the zoom labels for a wide ZoomArcSeekBar
     */
    public class WideZoomLayout implements ZoomLayout {

        // Number of UI steps per 1x of zoom.
        private static final int DIMENSION = 10;

        private Context context;

        public WideZoomLayout(Context context) {
            this.context = context;
        }

        @Override
        public void setup(ZoomState info, float minZoom, float maxZoom) {
            float fullRange = maxZoom - minZoom;
            float visibleRange = 10.0f;

            step = computeStep(fullRange, visibleRange);
            offset = computeLevel(fullRange, visibleRange, step);
            int midTick = 0;
            int midZoom = 0;
            if (info.superResClickListener != null) {
                midZoom = (int) (DIMENSION * (2.0f - minZoom));
                midTick = midZoom * step + offset;
            }
            int maxTick = (int) (DIMENSION * fullRange) * step + offset;

            List<Integer> validLevel = new ArrayList<>();
            validLevel.add(0);
            validLevel.add(offset);
            if (midTick != 0) {
                validLevel.add(midTick);
            }
            validLevel.add(maxTick);
            setLabelList(validLevel);

            ZoomArcSeekBar.this.ticks.clear();
            zoomLevelByLabel.clear();
            // With a very small range offset can be 0, and the CAMERA_CHANGE tick then occupies
            // level 0.
            if (offset > 0) {
                ZoomTick tick = new ZoomTick(TickType.RESET, 0.6f, 0, 0);
                tick.renderLabel(context, ".6x");
                ZoomArcSeekBar.this.ticks.put(0, tick);
            }

            for (int i = offset; i <= maxTick; i += step) {
                float currentZoom = (i - offset) / (float) DIMENSION / step + minZoom;
                ZoomTick tick;
                if (i == offset) {
                    tick = new ZoomTick(TickType.CAMERA_CHANGE, currentZoom, CameraControl.LensType.DEFAULT, i);
                } else if (i == midTick || i == maxTick) {
                    tick = new ZoomTick(TickType.RESTRICT, currentZoom, offset, i);
                } else {
                    ZoomArcSeekBar.this.ticks.put(i, new ZoomTick(TickType.RESTRICT, currentZoom, offset, i));
                    continue;
                }
                tick.renderLabel(context, ZoomState.formatZoom(currentZoom));
                ZoomArcSeekBar.this.ticks.put(i, tick);
            }
            // The wide layout always starts at level 0, ignoring pendingLevel and any drag in
            // progress.
            setRange(0, maxTick, 0);
        }
    }

    public ZoomArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomArcSeekBar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ArcRulerView,
                defStyle, 0);
        // Missing attribute gives 0, a fully transparent color; SRC_IN would then hide every tick
        // bitmap.
        int indicatorColor = ta.getColor(5, 0);
        ta.recycle();

        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        // SRC_IN keeps each bitmap's alpha and replaces its color with the indicator color.
        paint.setColorFilter(new PorterDuffColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void setLevel(int level) {
        // Labels are positioned during layout, so a level change must request one.
        super.setLevel(level);
        // Make sure relayout triggers when positioning labels.
        requestLayout();
    }

    /**
     * Scales so about 100 UI levels cover the range, never fewer than 1 per 0.1x. Example:
     * fullRange 7 gives (int) 1.43 = 1; fullRange 1.5 gives (int) 6.67 = 6.
     */
    private int computeStep(float fullRange, float visibleRange) {
        return Math.max((int) (100.0f / visibleRange / fullRange), 1);
    }

    /**
     * Levels reserved below the first zoom tick. Example: fullRange 7, step 1 gives (int) (70 / 7)
     * = 10; fullRange 1.5, step 6 gives (int) 12.86 = 12.
     */
    private int computeLevel(float fullRange, float visibleRange, int step) {
        return (int) (fullRange * visibleRange * step / 7.0f);
    }

    /**
     * Set zoom labels (.6x, 1x, 2x...) to ZoomArcSeekBar
     *
     * @param supportedModes The zoom modes ZoomArcSeekBar supports
     * @param minZoom mininum zoom
     * @param maxZoom maximum zoom
     * @param currentZoom Current zoom label
     */
    public void setZoomLabels(ZoomState supportedModes, float minZoom, float maxZoom, float currentZoom) {
        // Unsupported modes, or a zoom type other than DEFAULT and WIDE, leave the ticks and range
        // unchanged.
        if (!supportedModes.supported) {
            return;
        }
        ZoomLayout layout = null;
        switch (supportedModes.zoomType) {
            case DEFAULT: {
                layout = new DefaultZoomLayout(getContext());
                break;
            }
            case WIDE: {
                layout = new WideZoomLayout(getContext());
                break;
            }
        }
        if (layout != null) {
            layout.setup(supportedModes, minZoom, maxZoom);
            // Skipped while dragging, and has no effect unless currentZoom formats to a known tick
            // label.
            setZoom(currentZoom);
        }
    }

    /**
     * Moves to the level of the given zoom, unless the user is dragging.
     */
    public void setZoom(float zoom) {
        if (isDragging()) {
            return;
        }
        String label = ZoomState.decimalFormat.format(zoom);
        Integer level = zoomLevelByLabel.get(label);
        if (level != null) {
            setLevel(level);
        }
    }

    @Override
    protected void drawLabelText(Canvas canvas, ArcRulerView.ScalePoint point, boolean drawOnText,
            boolean isCurrent) {
        final ZoomTick curTick = findTick(point.level);
        if (curTick == null) {
            return;
        }

        if (curTick.bitmap == null) {
            drawRotatedLabel(canvas, point, curTick.getLabel(), labelPaint);
        } else {
            // Centers the bitmap on the origin before rotating so it turns about its own middle,
            // then moves it to the point. Reordering these steps would rotate it about the corner.
            Matrix matrix = new Matrix();
            matrix.postTranslate(-curTick.bitmap.getWidth() / 2,
                    -curTick.bitmap.getHeight() / 2);
            // Counter-rotates by the view rotation and the point angle.
            matrix.postRotate(-rotationDegrees - point.angle);
            matrix.postTranslate(point.posX, point.posY);
            canvas.drawBitmap(curTick.bitmap, matrix, paint);
        }
    }

    /**
     * Draws the label string in the provided point, rotated to the point's angle.
     * Parts split at decimal points are laid out separately.
     */
    private void drawRotatedLabel(Canvas canvas, ArcRulerView.ScalePoint point, String text,
            Paint paint) {
        // Vertically center the text on the point
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Shifting by half of top plus bottom centers the glyphs vertically on posY.
        float baseline = point.posY - (metrics.top + metrics.bottom) / 2.0f;
        // save and restore keep the rotation from leaking into later drawing.
        canvas.save();
        canvas.rotate(-rotationDegrees - point.angle, point.posX, point.posY);
        ArrayList<Point> list = splitLabelBounds(text, ".", paint);
        if (list != null) {
            // Re-layout the parts with padding between them
            float dotSize = getResources().getDimension(R.dimen.zoom_indicator_text_shrink_padding);
            // The first entry holds the summed part widths; padding is added between the remaining
            // parts only.
            float allTextSize = list.remove(0).y + dotSize * (list.size() - 1);
            float startX = point.posX - (allTextSize / 2);
            int startPos = 0;
            for (Point p : list) {
                // startX advances half a part before drawing and half plus padding after, so each
                // part is drawn at its own midpoint.
                startX += p.y / 2.0f;
                canvas.drawText(text.substring(startPos, p.x), startX, baseline, paint);
                startPos = p.x;
                startX += p.y / 2.0f + dotSize;
            }
        } else {
            canvas.drawText(text, point.posX, baseline, paint);
        }
        canvas.restore();
    }

    /** Finds a zoom tick at a level. If not found, try to find one that's close. */
    private ZoomTick findTick(int level) {
        ZoomTick tick = ticks.get(level);
        if (tick != null) {
            return tick;
        }

        if (level < offset) {
            // Below the first zoom tick, levels in the gap snap to the RESET tick at key 1 when
            // one exists, otherwise to the tick at 0.
            int newLevel = ticks.get(1) != null ? 1 : 0;
            return ticks.get(newLevel);
        }

        // Snap to the closest valid level.
        int factor = Math.round((float) (level - offset) / step);
        int newLevel = offset + factor * step;
        return ticks.get(newLevel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only lifting the finger starts the 3 s hide countdown; any other action cancels it so
        // the bar stays while touched.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            scheduleHide();
        } else {
            removeCallbacks(hideRunnable);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onLevelChanged(int level) {
        // First, find the closest tick.
        ZoomTick curTick = findTick(level);
        if (curTick == null) {
            return;
        }

        // Remembered before the type checks, so a selection skipped while the camera is not ready
        // is applied again on the next touch.
        pendingLevel = curTick.level;

        switch (curTick.type) {
            case CAMERA_CHANGE:
                if (!cameraReady) {
                    return;
                }
                if (zoomListener != null) {
                    zoomListener.onZoomModeSelected((CameraControl.LensType) curTick.extra);
                }
                break;
            case RESET:
                // Reset to the designated level if the user is not dragging.
                if (!isDragging()) {
                    setLevel(curTick.level);
                }
                break;
            case ZOOM:
                if (!cameraReady) {
                    return;
                }
                if (zoomListener != null) {
                    zoomListener.onZoomChanged(curTick.zoom);
                }
                break;
            // Unlike ZOOM and CAMERA_CHANGE, this is sent even when the camera is not ready.
            case RESTRICT:
                if (zoomListener != null) {
                    zoomListener.onZoomTargetSelected(CameraControl.LensType.DEFAULT, curTick.zoom);
                }
                break;
        }
    }

    /**
     * setLevel calls requestLayout, so the view must be changed on the main thread; other threads
     * post the change.
     */
    private void applyLevel(int level) {
        if (Looper.getMainLooper().isCurrentThread()) {
            applyLevelNow(level);
        } else {
            post(() -> {
                applyLevelNow(level);
            });
        }
    }

    private void applyLevelNow(int level) {
        setLevel(level);
        onLevelChanged(level);
    }

    @Override
    protected boolean needsRelayout() {
        return true;
    }

    @Override
    protected boolean supportsInfoAnimation() {
        return false;
    }

    public void setOnZoomEventListener(ZoomManager.ZoomEventListener callback) {
        zoomListener = callback;
        // This view registers as the level listener only while a zoom listener is set.
        super.setListener(zoomListener == null ? null : this);
    }

    public void setViewStateListener(PanelListener2 listener) {
        viewStateListener = listener;
    }

    /**
     * Becoming ready re-sends the current level, delivering a change that onLevelChanged skipped
     * meanwhile.
     */
    public void setCameraReady(boolean ready) {
        cameraReady = ready;
        if (ready) {
            applyLevel(getLevel());
        }
    }

    @Override
    public void onViewStateChanged(ArcRulerView view, PanelListener2.ViewState state) {
        // TOUCHED is handled here and not forwarded to viewStateListener; every other state is
        // forwarded.
        if (state == PanelListener2.ViewState.TOUCHED) {
            // On touch, apply the pending level if any.
            // Otherwise keep the state unchanged.
            if (cameraReady) {
                if (pendingLevel >= 0) {
                    applyLevel(pendingLevel);
                    pendingLevel = -1;
                }
            }
        } else if (viewStateListener != null) {
            viewStateListener.onViewStateChanged(view, state);
        }
    }

    private void hideAfterDelay() {
        hide(true);
    }

    @Override
    public void show(boolean imme) {
        removeCallbacks(hideRunnable);
        super.show(imme);
    }

    @Override
    public void hide(boolean anim) {
        removeCallbacks(hideRunnable);
        super.hide(anim);
    }

    /**
     * Schedules the hiding action to be executed after 3 sec.
     */
    public void scheduleHide() {
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 3000);
    }

    @Override
    protected String formatLabel(int level) {
        ZoomTick curTick = findTick(level);
        if (curTick == null) {
            // Falls back to the raw level number when no tick can be found.
            return String.valueOf(level);
        }
        return curTick.getLabel();
    }

    /**
     * Split and calculate text size to display the focus point in the zoom indicator.
     * @param text the input string waiting for split and size calculate
     * @param after the target char that split the string
     * @param paint default string paint information
     * @return the text bounds of each part and the size of original string in first line,
     *         or {@code null} when the input parameters are invalid.
     */
    private ArrayList<Point> splitLabelBounds(String text, String after, Paint paint) {
        // A null result makes the caller draw the text unsplit.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(after)) {
            return null;
        }

        ArrayList<Point> list = new ArrayList<>();
        Rect bounds = new Rect();
        int startOffset = 0;
        int totalLength = 0;
        // Example "1.5": adds (1, width of "1"), (2, width of "."), then (3, width of "5") after
        // the loop. Text with no separator yields one part covering the whole string.
        while (startOffset < text.length() && text.substring(startOffset).contains(after)) {
            int index = text.substring(startOffset).indexOf(after);
            paint.getTextBounds(text, startOffset, index, bounds);
            list.add(new Point(index, bounds.width()));
            totalLength += bounds.width();
            startOffset = index + 1;
            paint.getTextBounds(text, index, startOffset, bounds);
            list.add(new Point(startOffset, bounds.width()));
            totalLength += bounds.width();
        }

        paint.getTextBounds(text, startOffset, text.length(), bounds);
        list.add(new Point(text.length(), bounds.width()));
        totalLength += bounds.width();
        // Prepended with x = -1 so the caller can remove it and read the total width.
        list.add(0, new Point(-1, totalLength));
        return list;
    }
}
