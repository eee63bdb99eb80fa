/*
 * Draws a curved ruler: an arc of evenly spaced levels from minLevel to maxLevel, a dot on the
 * current level, numeric labels with divider arcs between them, and an optional title and subtitle
 * above the arc. onMeasure derives the circle geometry, sweep angles, gradient shaders and point
 * positions from the measured width, and onDraw renders them inside a canvas turned by the
 * animated rotation field. Touch events clamp the finger's x to the arc, map it to a level, report
 * changes through applyLevel, and snap the position back onto a point on release. When an
 * InfoLabelListener is set, title and subtitle go to it instead of being drawn here. show and hide
 * swing the whole ruler in or out around the circle centre and report each stage to the
 * LevelListener.
 */
package com.android.camera.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import app.camera.util.AnimationHelper;
import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.List;

public class ArcRulerView extends View implements SelectionListener {
    /**
     * Read once from the styled attributes and defaults to the initial layer; only subclasses or
     * other code can use it, since nothing here reads it after the constructor.
     */
    protected final float baseLayer;
    protected final int infoPadding;
    private final int mainColor;
    private final int secondaryColor;
    private final int edgeColor;
    private final Scroller scroller;
    private final Paint arcPaint;
    private final Paint dividerPaint;
    private final Paint trackPaint;
    private final Paint infoPaint;
    private final int shadowColor;
    private final ValueAnimator alphaAnimator;
    private final ValueAnimator showAnimator;
    private final ValueAnimator hideAnimator;
    /**
     * Ruler positions in drawing order, one per level from minLevel to maxLevel; index i holds
     * level minLevel + i, which getCurrentDrawLevel relies on.
     */
    private final List<ScalePoint> points = new ArrayList<>();
    /**
     * Levels that should carry a label, as given by setLabelList; buildPoints turns them into
     * positions in points, stored in labelIndices.
     */
    private final List<Integer> labelLevels = new ArrayList<>();
    /**
     * Levels after whose label no divider arc is drawn.
     */
    private final List<Integer> skipLevels = new ArrayList<>();
    private final List<Integer> labelIndices = new ArrayList<>();
    /**
     * Bounds of the full circle whose upper part is the visible arc; set in updateShaders and
     * shared by the arc, the dividers and both gradient centres.
     */
    protected RectF arcBounds = new RectF();
    private final RectF innerArcBounds = new RectF();
    private final Rect textBounds = new Rect();
    private final Rect infoMoreBounds = new Rect();
    protected int viewWidth;
    protected int centerY;
    protected float radius;
    protected float outerRadius;
    protected int infoOffset;
    protected int strokeWidth;
    protected float layer;
    protected float dotSize;
    protected Paint dotPaint;
    protected Paint activeDotPaint;
    protected Paint dotStrokePaint;
    protected Paint labelPaint;
    protected float labelAngle;
    /**
     * True only while an ACTION_MOVE is in progress; chooses the active dot paint and is cleared
     * on release and when the view is disabled.
     */
    private boolean dragging = false;
    private String infoText;
    private String infoMoreText;
    /**
     * Opacity of the info text, driven by alphaAnimator; the info block is drawn only while it is
     * above zero.
     */
    private int alpha = 255;
    /**
     * Degrees the whole ruler is turned about the circle centre: -90 to 0 while showing, 0 to 90
     * while hiding, and 0 when fully shown.
     */
    private float rotation;
    private float startAngle;
    private float sweepAngle;
    private float totalAngle;
    private float touchDownX;
    private float touchDownY;
    private int minLevel;
    private int maxLevel;
    private int level;
    private int lastLevel;
    private float scrollableRatio;
    private final boolean dividersEnabled;
    /**
     * Show-animation callbacks: enabling and full opacity come at the start, the info fade and the
     * listener notifications come only once the swing has finished.
     */
    private final Animator.AnimatorListener showLevelListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animated) {

        }

        @Override
        public void onAnimationEnd(Animator animated) {
            setInfoAnimation(true);
            if (levelListener != null) {
                levelListener.onViewStateChanged(ArcRulerView.this, PanelListener2.ViewState.SHOWED);
            }
            if (infoLabelListener != null) {
                infoLabelListener.onInfoChanged(getTitleAt(level), getSubtitleAt(level));
            }
            setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animated) {

        }

        @Override
        public void onAnimationStart(Animator animated) {
            setEnabled(true);
            alpha = 255;
            if (levelListener != null) {
                levelListener.onViewStateChanged(ArcRulerView.this, PanelListener2.ViewState.SHOWING);
            }
        }
    };
    private final Animator.AnimatorListener hideLevelListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animated) {

        }

        // Only at the end is the view set GONE, so the swing-out stays visible for its whole
        // duration.
        @Override
        public void onAnimationEnd(Animator animated) {
            if (levelListener != null) {
                levelListener.onViewStateChanged(ArcRulerView.this, PanelListener2.ViewState.HIDED);
            }
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animator animated) {

        }

        // Disables touch before the swing starts, so a drag cannot change the level while the
        // ruler is moving away; the label listener is cleared with nulls.
        @Override
        public void onAnimationStart(Animator animated) {
            setInfoAnimation(false);
            if (levelListener != null) {
                levelListener.onViewStateChanged(ArcRulerView.this, PanelListener2.ViewState.HIDING);
            }
            if (infoLabelListener != null) {
                infoLabelListener.onInfoChanged(null, null);
            }
            setEnabled(false);
        }
    };
    private final ValueAnimator.AnimatorUpdateListener showLevelUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator anim) {
            rotation = (float) anim.getAnimatedValue();
            invalidate();
        }
    };
    private final ValueAnimator.AnimatorUpdateListener hideLevelUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator anim) {
            rotation = (float) anim.getAnimatedValue();
            invalidate();
        }
    };
    private MovementListener movementListener;
    /**
     * Horizontal position of the indicator along the arc, clamped by dragTo and animated by the
     * scroller in computeScroll.
     */
    protected float scrollPosition;
    /**
     * Vertical distance of the finger from the touch-down point, recorded by dragTo for
     * subclasses; nothing here reads it.
     */
    protected float dragDeltaY;
    /**
     * Device orientation in degrees, reduced modulo 360; it decides whether the info text is
     * measured and drawn upright, upside down or sideways.
     */
    protected int rotationDegrees = 0;
    private LevelListener levelListener;
    protected InfoLabelListener infoLabelListener;
    /**
     * alphaAnimator produces int values, so the cast to int matches that animator's value type.
     */
    private final ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator anim) {
            alpha = (int) anim.getAnimatedValue();
            invalidate();
        }
    };

    public ArcRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads paints, colours, sizes and the level range by index from the ArcRulerView styleable,
     * each with its own default, then builds the scroller and the three animators. Geometry is
     * left unset until onMeasure.
     */
    public ArcRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcRulerView, defStyle, 0);
        layer = a.getFloat(9, 2.0f);
        baseLayer = a.getFloat(1, layer);
        strokeWidth = a.getDimensionPixelSize(0, 0);
        infoPadding = a.getDimensionPixelSize(22, 0);
        arcPaint = new Paint();
        arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        mainColor = a.getColor(13, 0);
        secondaryColor = a.getColor(17, 0);
        edgeColor = a.getColor(16, 0);
        dividerPaint = new Paint();
        dividerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(a.getDimensionPixelSize(18, 0));
        trackPaint = new Paint();
        trackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(a.getColor(14, 0));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(a.getDimensionPixelSize(15, 1));
        dotSize = a.getDimensionPixelSize(4, 0);
        dotPaint = new Paint();
        dotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(a.getColor(2, 0));
        activeDotPaint = new Paint();
        activeDotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        activeDotPaint.setStyle(Paint.Style.FILL);
        activeDotPaint.setColor(a.getColor(3, 0));
        dotStrokePaint = new Paint();
        dotStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setStrokeWidth(a.getDimensionPixelSize(6, 0));
        dotStrokePaint.setColor(a.getColor(5, 0));
        labelPaint = new Paint();
        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(a.getDimensionPixelSize(8, 0));
        labelPaint.setColor(a.getColor(7, 0));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        shadowColor = a.getColor(19, 0);
        infoPaint = new Paint();
        infoPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setTextSize(a.getDimensionPixelSize(23, 0));
        infoPaint.setColor(a.getColor(21, 0));
        infoPaint.setShadowLayer(a.getInteger(20, 0), 0, 0, shadowColor);
        infoPaint.setStyle(Paint.Style.FILL);
        infoPaint.setTextAlign(Paint.Align.CENTER);
        minLevel = a.getInteger(11, 0);
        maxLevel = a.getInteger(10, 0);
        // Starts at the bottom of the range until setLevel or setRange is called.
        level = minLevel;
        scrollableRatio = a.getFloat(12, 1.0f);
        dividersEnabled = a.getBoolean(24, true);
        a.recycle();

        scroller = new Scroller(context);
        alphaAnimator = AnimationHelper.createFadeOutAnimator();
        alphaAnimator.addUpdateListener(alphaUpdateListener);

        // Show and hide use mirrored ranges of 90 degrees: the ruler enters from -90 with
        // deceleration and leaves toward 90 with acceleration, each over 500 ms.
        showAnimator = ValueAnimator.ofFloat(-90, 0);
        showAnimator.setDuration(500);
        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.addUpdateListener(showLevelUpdateListener);
        showAnimator.addListener(showLevelListener);
        hideAnimator = ValueAnimator.ofFloat(0, 90);
        hideAnimator.setDuration(500);
        hideAnimator.setInterpolator(new AccelerateInterpolator());
        hideAnimator.addUpdateListener(hideLevelUpdateListener);
        hideAnimator.addListener(hideLevelListener);
    }

    /**
     * Maps an x position to the level of the first point at or to the right of it. With points at
     * x 235, 265 and 300, position 250 lies in (235, 265] and gives the level at 265; a position
     * at or left of the first point falls through to minLevel.
     */
    private int levelAt(float position) {
        int level = minLevel;
        for (int i = 0; i < points.size() - 1; i++) {
            if (position > points.get(i).posX && position <= points.get(i + 1).posX) {
                return points.get(i + 1).level;
            }
        }
        return level;
    }

    private void drawLabel(Canvas canvas, ScalePoint point, boolean label) {
        drawLabelText(canvas, point, label, false);
    }

    /**
     * Solves the circle equation for the upper half. With viewWidth 1000, centerY 540 and radius
     * 530, x = 500 gives 540 - 530 = 10, the top of the arc.
     */
    private float arcY(float x) {
        return (float) (centerY - Math.sqrt(Math.pow(radius, 2) - Math.pow(Math.abs(x - viewWidth / 2), 2)));
    }

    protected boolean isDragging() {
        return dragging;
    }

    /**
     * Places one point per level on the circle, spreading totalAngle evenly. It does nothing until
     * onMeasure has stored a non-zero size, and it moves scrollPosition back to the first point.
     */
    private void buildPoints() {
        if (viewWidth == 0 || centerY == 0) {
            return;
        }
        // Example: totalAngle 60 with levels 0 to 6 gives a step of 10 degrees; level 0 sits at
        // +30 and level 6 at -30.
        float step = totalAngle / (maxLevel - minLevel);
        points.clear();
        labelIndices.clear();
        for (int i = minLevel; i <= maxLevel; i++) {
            float angle = totalAngle / 2.0F - (i - minLevel) * step;
            // A positive angle lies left of centre, so x grows with the level. With viewWidth 1000
            // and radius 530, +30 degrees gives 500 - 0.5 * 530 = 235 and -30 gives 765.
            float x = (float) (((double) (viewWidth / 2)) - (Math.sin(Math.toRadians((double) angle)) * ((double) radius)));
            float y = arcY(x);
            ScalePoint point = new ScalePoint(x, y, i, angle);
            points.add(point);
            if (labelLevels.contains(i)) {
                labelIndices.add(points.size() - 1);
            }
        }
        scrollPosition = points.get(0).posX;
    }

    /**
     * Called from onMeasure so the points exist once a size is known; buildPoints runs whenever
     * the label index count differs from the number of levels.
     */
    private void ensurePoints() {
        if (labelIndices.size() != maxLevel - minLevel + 1) {
            buildPoints();
        }
    }

    private void updateShaders() {
        // Both rectangles describe circles centred at (viewWidth / 2, centerY): the outer one has
        // radius radius, the mid-line of the stroke, and the inner one is shrunk by half a stroke
        // so the track follows the inner edge.
        arcBounds.set(-(radius - ((float) viewWidth / 2)), (float) centerY - radius, ((float) viewWidth / 2) + radius, ((float) centerY) + radius);
        innerArcBounds.set(-((radius - ((float) viewWidth / 2)) - (((float) strokeWidth) / 2.0F)), ((float) centerY) - radius + (((float) strokeWidth) / 2.0F), (((float) viewWidth) / 2.0F) + radius - (((float) strokeWidth) / 2.0F), ((float) centerY) + radius - (((float) strokeWidth) / 2.0F));

        // Gradient stops as fractions of a full turn, centred on the top of the arc (0.75)
        float edgeStop = (float) (Math.asin(viewWidth / 4.0F / outerRadius) / Math.PI / 2.0F);
        float centerStop = sweepAngle / 360.0F / 2.0F;
        // SweepGradient measures fractions clockwise from three o'clock, so 0.75 is straight up.
        // With sweepAngle 148.1 the arc ends take edgeColor at about 0.544 and 0.956, and with
        // edgeStop near 0.080 the main colour is flat between about 0.670 and 0.830.
        SweepGradient gradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(),
                new int[]{edgeColor, mainColor, mainColor, edgeColor},
                new float[]{0.75F - centerStop, 0.75F - edgeStop, 0.75F + edgeStop, 0.75F + centerStop});
        arcPaint.setShader(gradient);
        // Uses the same stops as the arc, so dividers fade toward the ends in step with the arc
        // itself.
        SweepGradient dividerGradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(),
                new int[]{edgeColor, secondaryColor, secondaryColor, edgeColor},
                new float[]{0.75F - centerStop, 0.75F - edgeStop, 0.75F + edgeStop, 0.75F + centerStop});
        dividerPaint.setShader(dividerGradient);

    }

    protected int getDefaultTopMargin() {
        return 0;
    }

    /**
     * Computes the arc angles from the view width, the radius and the dot size.
     */
    private void computeAngles() {
        // chordAngle is the half-angle at which the outer radius meets the view's side edges. With
        // viewWidth 1000 and outerRadius 520 it is about 74.06, giving startAngle about 15.94 and
        // sweepAngle about 148.1. With layer at least 1, outerRadius is at least half the width,
        // which keeps the asin argument within 1.
        double chordAngle = (Math.asin(viewWidth / 2.0F / outerRadius)) * 180 / Math.PI;
        startAngle = (float) (90 - chordAngle);
        sweepAngle = (float) (2 * chordAngle);
        // scrollableRatio narrows the span used by the levels: a ratio of 0.5 with the numbers
        // above gives asin(250 / 520), about 28.74 degrees per side, so totalAngle is about 57.5.
        totalAngle = 2 * (float) (Math.asin(viewWidth / 2.0F * scrollableRatio / outerRadius) * 180 / Math.PI);
        // Half the angle the dot covers on the outer circle; dividers start and stop this far from
        // each labelled point. A dot of 20 px on radius 520 gives about 1.10 degrees.
        labelAngle = (float) (90 - (Math.acos(dotSize / 2 / outerRadius) * 180 / Math.PI));
    }

    /**
     * Sets infoOffset, the height reserved above the arc for the title and subtitle. It depends on
     * rotationDegrees, so any orientation change needs a new measure pass.
     */
    private void measureInfo() {
        if (!TextUtils.isEmpty(infoText)) {
            infoPaint.getTextBounds(infoText, 0, infoText.length(), textBounds);
            // Upright or upside-down text uses its height; at 90 or 270 degrees the text runs
            // vertically, so its width is what takes vertical space.
            if (rotationDegrees % 180 == 0) {
                infoOffset = infoPadding + textBounds.height();
            } else {
                infoOffset = infoPadding + textBounds.width();
            }
            if (TextUtils.isEmpty(infoMoreText)) {
                return;
            }
            Paint infoMorePaint = getInfoMorePaint();
            if (infoMorePaint == null) {
                return;
            }
            infoMorePaint.getTextBounds(infoMoreText, 0, infoMoreText.length(), infoMoreBounds);
            if (rotationDegrees % 180 == 0) {
                infoOffset += infoMoreBounds.height() + getInfoMoreDividerWidth();
            } else {
                // When turned sideways the two lines stand side by side, so only the wider of the
                // two counts.
                infoOffset = infoPadding + Math.max(textBounds.width(), infoMoreBounds.width());
            }
        } else {
            // With no title the bounds are zeroed so onDraw skips the info block, and the space
            // falls back to getDefaultTopMargin.
            textBounds.set(0, 0, 0, 0);
            infoOffset = getDefaultTopMargin();
        }
    }

    /**
     * Acts only when the level differs from lastLevel, so repeated move events over the same point
     * do not notify again. With a label listener the text goes to it; otherwise the view stores
     * its own title and subtitle and fades them in.
     */
    private void applyLevel() {
        if (level != lastLevel) {
            if (levelListener != null) {
                levelListener.onLevelChanged(level);
                // lastLevel moves only when a LevelListener exists.
                lastLevel = level;
            }
            if (infoLabelListener != null) {
                infoLabelListener.onInfoChanged(getTitleAt(level), getSubtitleAt(level));
            } else {
                String title = getTitle(level);
                if (!TextUtils.isEmpty(title)) {
                    infoText = title;
                    infoMoreText = getSubtitle(level);
                    setInfoAnimation(true);
                }
                // Subclasses whose text changes size can ask for a new measure pass, since
                // infoOffset is only recomputed in onMeasure.
                if (needsRelayout()) {
                    requestLayout();
                }
            }
        }
    }

    protected boolean needsRelayout() {
        return false;
    }

    protected String getSubtitle(int level) {
        return null;
    }

    /**
     * Advances the snap animation started on ACTION_UP, one frame per invalidate, until the
     * scroller reports it is finished.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollPosition = scroller.getCurrX();
            invalidate();
        }
    }

    protected float getDrawShiftY() {
        return 0;
    }

    protected Paint getInfoMorePaint() {
        return null;
    }

    /**
     * Appearing restarts the fade animator from full opacity; disappearing, or having no title,
     * sets alpha to zero at once and cancels it.
     */
    private void setInfoAnimation(boolean appear) {
        if (!supportsInfoAnimation()) {
            return;
        }
        if (!appear || TextUtils.isEmpty(infoText)) {
            alpha = 0;
            alphaAnimator.cancel();
        } else {
            alpha = 255;
            alphaAnimator.start();
        }
    }

    protected boolean supportsInfoAnimation() {
        return true;
    }

    protected int getInfoMoreDividerWidth() {
        return 0;
    }

    protected int getInfoMoreShadowColor() {
        return 0;
    }

    protected boolean shouldShiftDraw() {
        return false;
    }

    /**
     * Text drawn for a labelled point; the level number by default.
     */
    protected String formatLabel(int level) {
        return String.valueOf(level);
    }

    /**
     * The filled dot switches to the active paint while dragging, and the outline is drawn over it
     * with the same radius.
     */
    protected void drawPoint(Canvas canvas, ScalePoint point, boolean label) {
        canvas.drawCircle(point.posX, point.posY, dotSize / 2.0f, dragging ? activeDotPaint : dotPaint);
        canvas.drawCircle(point.posX, point.posY, dotSize / 2.0f, dotStrokePaint);
        drawLabelText(canvas, point, label, true);
    }

    /**
     * Draws the level text centred on the point. The canvas is turned by minus the point's angle
     * so the text leans with the arc, and by minus rotationDegrees to make up for device
     * orientation.
     */
    protected void drawLabelText(Canvas canvas, ScalePoint point, boolean label, boolean active) {
        Paint.FontMetrics fm;
        fm = labelPaint.getFontMetrics();
        // Half of top plus bottom is the middle of the glyph box relative to the baseline, so
        // subtracting it centres the text vertically on the point.
        float LabelOffset = (fm.top + fm.bottom) / 2.0f;
        canvas.save();
        canvas.rotate((float) (-rotationDegrees) - point.angle, point.posX, point.posY);
        canvas.drawText(formatLabel(point.level), point.posX, point.posY - LabelOffset, labelPaint);
        canvas.restore();
    }

    protected boolean showTrack() {
        return true;
    }

    protected boolean showPoints() {
        return true;
    }

    /**
     * Index into points for the current level, valid while level stays within minLevel and
     * maxLevel.
     */
    public int getCurrentDrawLevel() {
        return level - minLevel;
    }

    /**
     * Fully visible means shown and not part-way through a swing.
     */
    protected boolean isFullyVisible() {
        return getVisibility() == VISIBLE && rotation == 0;
    }

    /**
     * Without a label listener the current title and subtitle are refreshed first, so they are
     * ready when the show animation finishes and fades them in.
     */
    public void show(boolean animate) {
        if (infoLabelListener == null) {
            infoText = getTitle(level);
            infoMoreText = getSubtitle(level);
        }
        if (animate) {
            hideAnimator.cancel();
            showAnimator.start();
        } else {
            // The instant path sets rotation to 0 and sends SHOWING and SHOWED back to back,
            // matching the order the animated path reports.
            hideAnimator.cancel();
            rotation = 0;
            if (levelListener != null) {
                levelListener.onViewStateChanged(this, PanelListener2.ViewState.SHOWING);
                levelListener.onViewStateChanged(ArcRulerView.this, PanelListener2.ViewState.SHOWED);
            }
            if (infoLabelListener != null) {
                infoLabelListener.onInfoChanged(getTitleAt(level), getSubtitleAt(level));
            }
        }
        setEnabled(true);
        setVisibility(VISIBLE);
    }

    /**
     * Animated hiding starts the swing-out unless it is already under way; the instant path
     * cancels both animators and reports HIDING then HIDED before going GONE.
     */
    public void hide(boolean animate) {
        if (animate) {
            // Already hiding
            if (rotation > 0 && rotation <= 90) {
                return;
            }
            showAnimator.cancel();
            hideAnimator.start();
        } else {
            showAnimator.cancel();
            hideAnimator.cancel();
            if (levelListener != null) {
                levelListener.onViewStateChanged(this, PanelListener2.ViewState.HIDING);
                levelListener.onViewStateChanged(ArcRulerView.this, PanelListener2.ViewState.HIDED);
            }
            if (infoLabelListener != null) {
                infoLabelListener.onInfoChanged(null, null);
            }
            setVisibility(GONE);
        }
    }

    public int getLevel() {
        return level;
    }

    @Override
    public void onItemSelected(int orientation, boolean animate) {
        int degrees = orientation % 360;
        if (rotationDegrees == degrees) {
            return;
        }
        rotationDegrees = degrees;
        requestLayout();
    }

    protected float labelAngleAt(int level) {
        return labelAngle;
    }

    /**
     * setLevel clamps against the new bounds before buildPoints creates one point per level in the
     * new range.
     */
    public void setRange(int min, int max, int level) {
        minLevel = min;
        maxLevel = max;
        setLevel(level);
        buildPoints();
    }

    /**
     * Checks whether a touch falls on the stroke band. The circle centre is shifted down by
     * infoOffset because touch coordinates include the info area above the arc.
     */
    protected boolean isInsideRing(float drawX, float drawY) {
        double distance = Math.pow(drawX - (float) (viewWidth / 2), 2.0D) + Math.pow(centerY + infoOffset - drawY, 2.0D);
        return (distance > Math.pow((radius - (float) (strokeWidth / 2)), 2.0D)
                && distance < Math.pow((radius + (float) (strokeWidth / 2)), 2.0D));
    }

    protected boolean isTouchEnabled() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX;
        float touchY;
        // Accepting ACTION_DOWN only inside the ring means later events of the gesture arrive only
        // when the press began on the arc.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            return isInsideRing(touchDownX, touchDownY);
        } else if (!isEnabled()) {
            return true;
        } else {
            ScalePoint first = points.get(0);
            ScalePoint last = points.get(points.size() - 1);
            float pointX;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!isTouchEnabled()) {
                        return true;
                    }
                    // A release with no move in between is a tap: the level jumps to the point
                    // nearest the touch-down spot.
                    if (!dragging && event.getAction() == MotionEvent.ACTION_UP) {
                        dragTo(touchDownX, touchDownY);
                    }
                    dragging = false;
                    // At either end the position is set directly; in between the scroller slides
                    // it from where the finger left it onto the chosen point over 200 ms.
                    if (level == minLevel) {
                        scrollPosition = first.posX;
                    } else if (level == maxLevel) {
                        scrollPosition = last.posX;
                    } else {
                        int startX = (int) scrollPosition;
                        int startY = (int) arcY(scrollPosition);
                        pointX = points.get(level - minLevel).posX;
                        float pointY = points.get(level - minLevel).posY;
                        int dx = (int) pointX - startX;
                        int dy = (int) pointY - startY;
                        scroller.startScroll(startX, startY, dx, dy, 200);
                    }
                    // Notifies listeners after the final level is known, then reports the touch
                    // and the end of movement.
                    applyLevel();
                    if (levelListener != null) {
                        levelListener.onViewStateChanged(this, PanelListener2.ViewState.TOUCHED);
                    }
                    if (movementListener != null) {
                        movementListener.onMovement(this, false);
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!isTouchEnabled() || getVisibility() != VISIBLE) {
                        return true;
                    }
                    // Each move recomputes the level from the finger's x and notifies at once, so
                    // listeners follow the drag live.
                    dragging = true;
                    touchX = event.getX();
                    touchY = event.getY();
                    dragTo(touchX, touchY);
                    applyLevel();
                    if (movementListener != null) {
                        movementListener.onMovement(this, true);
                    }
                    invalidate();
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Clamps x to the span between the first and last points. With points from 235 to 765, x = 100
     * becomes 235 and x = 900 becomes 765; only the horizontal coordinate picks the level.
     */
    private void dragTo(float x, float y) {
        ScalePoint first = points.get(0);
        ScalePoint last = points.get(points.size() - 1);
        float position = first.posX;
        if (x > position) {
            position = Math.min(x, last.posX);
        }
        scrollPosition = position;
        dragDeltaY = y - touchDownY;
        level = levelAt(position);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            dragging = false;
        }
        super.setEnabled(enabled);
    }

    protected void onInfoChanged() {

    }

    /**
     * Setting a listener clears the self-drawn text, since the title and subtitle then go to the
     * listener instead.
     */
    public void setInfoLabelListener(InfoLabelListener listener) {
        infoLabelListener = listener;
        if (listener != null) {
            infoText = null;
            infoMoreText = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * The height spec is read into centerY only to detect a zero size; it is then replaced by the
     * arc's own height. With width 1000, strokeWidth 20 and layer 2, centerY becomes 540, and with
     * infoOffset 50 the measured height is 590, so the circle's centre sits on the view's bottom
     * edge.
     */
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        super.onMeasure(wMeasureSpec, hMeasureSpec);
        viewWidth = MeasureSpec.getSize(wMeasureSpec);
        centerY = MeasureSpec.getSize(hMeasureSpec);
        if (viewWidth == 0 || centerY == 0) {
            return;
        }
        measureInfo();
        setMeasuredDimension(viewWidth, infoOffset + (centerY = (int) (((float) (viewWidth / 2)) + (strokeWidth * layer))));
        // radius is the mid-line of the stroke, and outerRadius lies a further half stroke inside
        // it; for the example above they are 530 and 520.
        radius = centerY - (((float) strokeWidth) / 2.0F);
        outerRadius = ((float) centerY) - ((float) strokeWidth);
        computeAngles();
        updateShaders();
        ensurePoints();
    }

    /**
     * Draws the info text, then the arc, the labels and dividers, the track and finally the dot,
     * all inside one canvas turned by the show or hide rotation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // The pivot is the circle centre in view coordinates, so the ruler swings about the
        // bottom-centre of the view.
        canvas.rotate(rotation, viewWidth / 2.0F, centerY + infoOffset);
        if (rotation == 0 && shouldShiftDraw()) {
            canvas.translate(0, getDrawShiftY());
        }

        if (alpha > 0) {
            // The title is drawn only when the ruler is not turning and its bounds were measured
            // with non-zero size.
            if (rotation == 0f) {
                canvas.save();
                if (textBounds.width() != 0 && textBounds.height() != 0) {
                    if (!TextUtils.isEmpty(infoText)) {
                        AnimationHelper.setShadowAlpha(infoPaint, shadowColor, alpha);
                        // For 0 and 180 degrees the canvas is turned about its origin; at 180 the
                        // x is negated to land back inside the view, and y is moved by the text's
                        // bottom, plus the subtitle block when one is shown.
                        if (rotationDegrees % 180 == 0) {
                            float xFlip = rotationDegrees % 360 == 0 ? 1 : -1;
                            float yFlip = rotationDegrees % 360 == 0 ? 1 : 0;
                            float y = rotationDegrees % 360 == 0 ? 0 : -1 * textBounds.bottom;
                            if (rotationDegrees % 360 != 0 && infoMoreBounds.width() != 0 && infoMoreBounds.height() != 0 && !TextUtils.isEmpty(infoMoreText)) {
                                y -= infoMoreBounds.height() + getInfoMoreDividerWidth() + infoMoreBounds.bottom;
                            }
                            canvas.rotate(rotationDegrees);
                            canvas.drawText(infoText, (viewWidth / 2f) * xFlip, textBounds.height() * yFlip + y, infoPaint);
                        } else {
                            // For sideways orientations flipper is 1 at 90 degrees and -1 at 270;
                            // the text is placed at half the view width along the turned axis,
                            // offset by half the wider of the two lines.
                            float flipper = (rotationDegrees - 90) % 360 == 0 ? 1 : -1;
                            canvas.rotate(-rotationDegrees);
                            int infoHeight = textBounds.width();
                            if (!TextUtils.isEmpty(infoMoreText)) {
                                infoHeight = Math.max(textBounds.width(), infoMoreBounds.width());
                            }
                            canvas.drawText(infoText, flipper * -infoHeight / 2f, (viewWidth * flipper - textBounds.top) / 2.0F, infoPaint);
                        }
                    }
                }
                canvas.restore();
            }
            // The subtitle needs a paint from getInfoMorePaint and is placed below the title by
            // the title height plus the divider width.
            if (infoMoreBounds.width() != 0 && infoMoreBounds.height() != 0 && !TextUtils.isEmpty(infoMoreText)) {
                Paint paint = getInfoMorePaint();
                if (paint != null) {
                    canvas.save();
                    AnimationHelper.setShadowAlpha(paint, getInfoMoreShadowColor(), alpha);
                    if (rotationDegrees % 180 == 0) {
                        float xFlip = rotationDegrees % 360 == 0 ? 1 : -1;
                        float yFlip = rotationDegrees % 360 == 0 ? 1 : 0;
                        float y = rotationDegrees % 360 == 0 ? textBounds.height() + getInfoMoreDividerWidth() : -1 * infoMoreBounds.bottom;
                        canvas.rotate(rotationDegrees);
                        canvas.drawText(infoMoreText, (viewWidth / 2f) * xFlip, infoMoreBounds.height() * yFlip + y, paint);
                    } else {
                        float flipper = (rotationDegrees - 90) % 360 == 0 ? 1 : -1;
                        canvas.rotate(-rotationDegrees);
                        int infoHeight = Math.max(textBounds.width(), infoMoreBounds.width());
                        canvas.drawText(infoMoreText, flipper * -infoHeight / 2f, textBounds.height() + getInfoMoreDividerWidth() + (viewWidth * flipper - infoMoreBounds.top) / 2.0F, paint);
                    }
                    canvas.restore();
                }
            }
        }
        // Arc geometry was computed without the info area, so the canvas is moved down by
        // infoOffset before drawing it.
        canvas.translate(0, infoOffset);
        // Adding 180 turns the right-hand start angle into Android's clockwise frame, so the arc
        // runs from about 195.9 to 344.1 degrees, centred on 270 at the top.
        canvas.drawArc(arcBounds, startAngle + (float) 180, sweepAngle, false, arcPaint);

        if (points.size() <= 0) {
            return;
        }
        ScalePoint point;
        if (showPoints()) {
            // Each labelled point gets its text, and, unless its level is skipped or it is the
            // last label, a divider arc running to the next labelled point.
            for (int index = 0; index < labelIndices.size(); index++) {
                point = points.get(labelIndices.get(index));
                drawLabel(canvas, point, false);
                if (dividersEnabled
                        && !skipLevels.contains(points.get(labelIndices.get(index)).level)
                        && index < labelIndices.size() - 1) {
                    ScalePoint nextLabel = points.get(labelIndices.get(index + 1));
                    float currentLabelAngle = labelAngleAt(point.level);
                    float nextLabelAngle = labelAngleAt(nextLabel.level);
                    // A point at angle a sits at 270 - a in Android's frame. With a = 30, the next
                    // label at 20 and a label angle of 1.1, the divider starts at 241.1 and sweeps
                    // 7.8 degrees, leaving a gap for the dot at each end.
                    canvas.drawArc(arcBounds, 90 - point.angle + 180.0F + currentLabelAngle,
                            point.angle - nextLabel.angle - currentLabelAngle - nextLabelAngle,
                            false, dividerPaint);
                }
            }
        }
        // A track stroke width of zero turns the track off even when showTrack allows it.
        if (showTrack() && trackPaint.getStrokeWidth() > 0) {
            canvas.drawArc(innerArcBounds, startAngle + 180, sweepAngle, false, trackPaint);
        }
        // The dot is drawn last so it sits over the labels, dividers and track; its position comes
        // from the level, not from scrollPosition.
        drawPoint(canvas, points.get(getCurrentDrawLevel()), dragging);
        canvas.restore();
    }

    /**
     * Title text for a level; null by default, which leaves no title to draw or fade in.
     */
    protected String getTitle(int level) {
        return null;
    }

    public void setListener(LevelListener listener) {
        levelListener = listener;
    }

    /**
     * Only stores the value and redraws; layer enters the geometry during the next onMeasure.
     */
    public void setLayer(float newLayer) {
        if (layer != newLayer) {
            layer = newLayer;
            invalidate();
        }
    }

    /**
     * Like setLayer, the new ratio changes totalAngle only when computeAngles runs again in
     * onMeasure.
     */
    public void setScrollableRatio(float ratio) {
        if (scrollableRatio != ratio) {
            scrollableRatio = ratio;
            invalidate();
        }
    }

    /**
     * Rebuilds the points so labelIndices matches the new label set.
     */
    public void setLabelList(List<Integer> list) {
        labelLevels.clear();
        labelLevels.addAll(list);
        buildPoints();
    }

    /**
     * Skip levels are read only in onDraw, so no rebuild is needed.
     */
    public void setSkipLineList(List<Integer> list) {
        skipLevels.clear();
        skipLevels.addAll(list);
    }

    /**
     * Clamps the value into the range, e.g. 12 with a range of 0 to 10 becomes 10. Setting
     * lastLevel here means a level set in code does not reach onLevelChanged through applyLevel.
     */
    public void setLevel(int value) {
        if (value < minLevel) {
            level = minLevel;
        } else if (value > maxLevel) {
            level = maxLevel;
        } else {
            level = value;
        }
        lastLevel = level;
        // Without a label listener the view's own text is refreshed; with one, the onInfoChanged
        // hook runs instead.
        if (infoLabelListener == null) {
            infoText = getTitle(level);
            infoMoreText = getSubtitle(level);
        } else {
            onInfoChanged();
        }
        invalidate();
    }

    public void setMovementListener(MovementListener movementListener) {
        this.movementListener = movementListener;
    }

    protected String getTitleAt(int level) {
        return getTitle(level);
    }

    protected String getSubtitleAt(int level) {
        return getSubtitle(level);
    }

    /**
     * Receives level changes from touch and the view-state stages of show, hide and touch.
     */
    public interface LevelListener extends PanelListener2 {
        void onLevelChanged(int level);
    }

    /**
     * Set through setInfoLabelListener; it is given nulls when the ruler hides.
     */
    public interface InfoLabelListener {
        void onInfoChanged(String title, String subTitle);
    }

    /**
     * Told true on each drag step and false when the finger lifts or the gesture is cancelled.
     */
    public interface MovementListener {
        void onMovement(ArcRulerView view, boolean moving);
    }

    /**
     * One ruler position in arc coordinates, before the infoOffset shift; angle is in degrees from
     * straight up, positive on the left half.
     */
    public class ScalePoint {
        public float posX;
        public float posY;
        public int level;
        public float angle;

        public ScalePoint(float x, float y, int l, float a) {
            posX = x;
            posY = y;
            level = l;
            angle = a;
        }
    }
}
