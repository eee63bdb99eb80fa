/*
 * Lays out a list of pro-setting options as marks along an arc ruler and turns the ruler's level
 * into the selected option key. setOptions divides the level range 0..arcSweep into one segment
 * per item and stores each ArcMark in a TreeMap keyed by its segment start, so a floor lookup maps
 * any level to the option under it. Level changes from the ruler arrive in onLevelChanged, which
 * reports new keys to the ProEventListener and remembers the mark's snap level; when the view
 * reports TOUCHED, the ruler is moved to that snap level. Icons are rasterised once per resource
 * id into a shared cache that ArcMark fills and drawLabelText reads.
 */
package com.android.camera.ui.prosettings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.PanelListener2;
import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.camera.util.ProOptionUtils;

/**
 * An arc-shaped seek bar for choosing one of a list of pro setting values.
 */
public class ProArcSeekBar extends ArcRulerView implements ArcRulerView.LevelListener {
    /**
     * Keyed by each option's segment start level; the mark's own level is where the ruler snaps to
     * for that option.
     */
    private final TreeMap<Integer, ArcMark> marks = new TreeMap<>();
    /**
     * Scaled icon bitmaps shared by every mark with the same resource id; filled by the ArcMark
     * constructor, read when labels are drawn.
     */
    private final HashMap<Integer, Bitmap> iconCache = new HashMap<>();
    private final Paint iconPaint;
    private final int arcSweep;
    private final int stepGap;
    private final float scaleRatio;

    /**
     * Snap level of the mark last reached while dragging, or -1 when none is pending; consumed and
     * reset by onViewStateChanged.
     */
    private int pendingLevel = -1;
    private String settingKey;
    private String currentValue;
    private String description;
    private ProEventListener eventListener;
    protected List<ProControlItem> items;
    protected int accentColor;
    protected int textColor;
    protected int labelPadding;
    protected int labelSize;
    protected Paint textPaint;
    protected String infoText2;                  // optional info for the item
    protected final int extraSteps;

    public ProArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProArcSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcRulerView, defStyle, 0);
        int iconColor = a.getColor(5, 0);
        a.recycle();
        iconPaint = new Paint();
        iconPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setFilterBitmap(true);
        iconPaint.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        a = context.obtainStyledAttributes(attrs, R.styleable.ProArcSeekBar, defStyle, 0);
        arcSweep = a.getColor(7, 100);
        stepGap = a.getColor(0, 10);    // default step gap is 10
        extraSteps = a.getInteger(5, 0);
        textColor = a.getColor(2, 0);
        accentColor = a.getColor(6, 0);
        labelSize = a.getDimensionPixelSize(4, 0);
        labelPadding = a.getDimensionPixelSize(1, labelSize);
        int shadowColor = a.getColor(3, 0);
        textPaint = new Paint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(labelSize);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(1, 0, 0, shadowColor);
        a.recycle();
        // Extra steps raise the superclass layer count above its base value; zero or a negative
        // count leaves it as the superclass set it.
        if (extraSteps > 0) {
            layer = baseLayer + extraSteps;
        }
        // scaleRatio comes from a float dimen resource and sets how large the cached icon bitmaps
        // are relative to their drawables' intrinsic size.
        TypedValue typeValue = new TypedValue();
        context.getResources().getValue(R.dimen.cinema_module_pro_seek_bar_scale_ratio, typeValue, true);
        scaleRatio = typeValue.getFloat();
    }

    /**
     * Scans marks in ascending level order and returns the snap level of the first whose key
     * equals value; an unknown value gives 0, the start of the arc.
     */
    private int levelOf(TreeMap<Integer, ArcMark> marks, String value) {
        for (Map.Entry<Integer, ArcMark> entry : marks.entrySet()) {
            ArcMark mark = entry.getValue();
            if (mark.key.equals(value)) {
                return mark.level;
            }
        }
        return 0;
    }

    /**
     * Returns the mark whose segment contains level, the entry with the greatest start at or below
     * it; a level below the lowest start gives null. For starts 0, 20 and 40, level 27 yields the
     * mark at 20.
     */
    private ArcMark findMark(TreeMap<Integer, ArcMark> marks, Integer level) {
        Map.Entry<Integer, ArcMark> entry = marks.floorEntry(level);
        if (entry != null && entry.getValue() == null) {
            entry = marks.lowerEntry(level);
        }
        return entry == null ? null : entry.getValue();
    }

    /**
     * Does nothing for a key not in items; otherwise shows the item's extra as info text and lets
     * subclasses react to whether it is the special item.
     */
    private void selectItem(String value) {
        ProControlItem item = ProOptionUtils.findByKey(items, value);
        if (item != null) {
            infoText2 = item.extra;
            onActivatedChanged(item.isSpecial);
        }
    }

    /**
     * Y on the upper half of a circle of radius minus half the stroke width, centred at (viewWidth
     * / 2, centerY), so scale points sit on the middle of the stroke.
     */
    private float arcY(float x) {
        float halfStroke = strokeWidth / 2f;
        return (float) (centerY - Math.sqrt(
                Math.pow(radius - halfStroke, 2) - Math.pow(Math.abs(x - viewWidth / 2f), 2)));
    }

    /**
     * Hook drawn after every scale point; does nothing here.
     */
    protected void drawOverlay(Canvas canvas) {
    }

    /**
     * Each ordinary item gets a segment start, used as the map key, and a snap level: the first
     * snaps to its start, the last to arcSweep, the rest to the middle of their segment. With
     * arcSweep 100 and five ordinary items, step is 20, starts are 0, 20, 40, 60, 80 and snap
     * levels 0, 30, 50, 70, 100.
     */
    public void setOptions(String key, List<ProControlItem> items, String value) {
        settingKey = key;
        this.items = items;
        currentValue = value;
        marks.clear();
        List<Integer> skipList = new ArrayList<>();
        List<Integer> labelList = new ArrayList<>();
        float step = arcSweep / (float) items.size();
        int lastSpecial = 0;
        for (int i = 0; i < items.size(); i++) {
            ProControlItem item = items.get(i);
            // A special item is fixed at level 0 and the others then begin at stepGap, with the
            // rest of the arc split among items.size() - 1 items. With a special item first, five
            // items, arcSweep 100 and stepGap 10, step is 22.75, starts are 0, 10, 33, 56, 78 and
            // snap levels 0, 10, 44, 67, 100.
            if (item.isSpecial) {
                step = (arcSweep - stepGap + 1) / (float) (items.size() - 1);
                ArcMark mark = new ArcMark(getContext(), item.key, item.iconRes,
                        item.displayType, item.icon, 0);
                labelList.add(0);
                skipList.add(0);
                marks.put(0, mark);
                lastSpecial = 1;
                continue;
            }
            // lastSpecial is 1 after a special item, so the first ordinary item is then the one at
            // index 1 instead of 0.
            boolean isFirst = i == lastSpecial;
            boolean isLast = i == items.size() - 1;
            int level;
            int labelLevel = stepGap * lastSpecial + Math.round(step * (i - lastSpecial));
            if (isFirst) {
                level = labelLevel;
                labelList.add(level);
            } else if (isLast) {
                level = arcSweep;
                labelList.add(level);
            } else {
                level = stepGap * lastSpecial + Math.round(step * (i - lastSpecial + 0.5f));
            }
            ArcMark mark = new ArcMark(getContext(), item.key, item.iconRes,
                    item.displayType, item.icon, level);
            marks.put(labelLevel, mark);
        }
        // Labels are drawn at the special level, the first ordinary item and arcSweep; only the
        // special level goes into the skip list.
        setSkipLineList(skipList);
        setLabelList(labelList);
        int level = levelOf(marks, value);
        // The range always spans 0..arcSweep; the starting level is the snap level of value.
        setRange(0, arcSweep, level);
        selectItem(value);
    }

    /**
     * Hook called with the selected item's isSpecial flag; does nothing here.
     */
    protected void onActivatedChanged(boolean activated) {
    }

    @Override
    public void onLevelChanged(int level) {
        ArcMark mark = findMark(marks, level);
        if (mark == null) {
            return;
        }
        pendingLevel = mark.level;
        String value = mark.key;
        if (!value.equals(currentValue)) {
            if (eventListener != null) {
                eventListener.onValueChanged(settingKey, value, currentValue);
            }
            currentValue = value;
            selectItem(value);
        }
    }

    @Override
    protected boolean isInsideRing(float touchX, float touchY) {
        // Compares squared distances from (viewWidth / 2, centerY + infoOffset), so no square root
        // is needed; a touch counts only when strictly between radius - strokeWidth and radius +
        // strokeWidth / 2.
        double length = Math.pow(touchX - viewWidth / 2f, 2)
                + Math.pow(centerY + infoOffset - touchY, 2);
        return length > Math.pow(radius - strokeWidth, 2)
                && length < Math.pow(radius + strokeWidth / 2f, 2);
    }

    @Override
    protected void drawPoint(Canvas canvas, ScalePoint point, boolean currentSection) {
        // Draws a copy of the point moved onto the arc by arcY, leaving the caller's point
        // unchanged, then calls the overlay hook.
        ScalePoint scalePoint = new ScalePoint(point.posX, arcY(point.posX), point.level, point.angle);
        super.drawPoint(canvas, scalePoint, currentSection);
        drawOverlay(canvas);
    }

    @Override
    protected void drawLabelText(Canvas canvas, ScalePoint point, boolean isLabel, boolean currentSection) {
        ArcMark mark = findMark(marks, point.level);
        if (mark == null) {
            return;
        }
        // When the view rotation is a multiple of 180 and the point is outside the current
        // section, labels also turn by minus the point's angle; otherwise they only undo the view
        // rotation.
        float textAngle = rotationDegrees % 180 == 0 && !currentSection ? -rotationDegrees - point.angle : -rotationDegrees;
        // The current section and every non-text mark draw the cached icon; nothing is drawn if it
        // is missing or recycled.
        if (currentSection || mark.displayType != ProControlItem.DisplayType.TEXT) {
            Bitmap icon = iconCache.get(mark.iconRes);
            if (icon == null || icon.isRecycled()) {
                return;
            }
            Matrix matrix = new Matrix();
            // Moves the icon's centre to the origin, rotates about it, then moves it onto the
            // point.
            matrix.postTranslate(-icon.getWidth() / 2f, -icon.getHeight() / 2f);
            matrix.postRotate(textAngle);
            matrix.postTranslate(point.posX, point.posY);
            canvas.drawBitmap(icon, matrix, iconPaint);
        } else {
            Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
            // Half of top plus bottom is the glyphs' vertical centre relative to the baseline, so
            // subtracting it centres the text on posY.
            float offset = (fontMetrics.top + fontMetrics.bottom) / 2f;
            canvas.save();
            canvas.rotate(textAngle, point.posX, point.posY);
            canvas.drawText(formatLabel(point.level), point.posX, point.posY - offset, labelPaint);
            canvas.restore();
        }
    }

    @Override
    protected String formatLabel(int level) {
        ArcMark mark = findMark(marks, level);
        if (mark == null) {
            return String.valueOf(level);
        }
        return (String) mark.icon;
    }

    @Override
    protected float labelAngleAt(int level) {
        ArcMark mark = findMark(marks, level);
        if (mark != null && mark.displayType == ProControlItem.DisplayType.TEXT) {
            String text = formatLabel(level);
            if (text != null && text.length() > 4) {
                // widen the spacing for long text labels
                return labelAngle * 1.4f;
            }
        }
        return labelAngle;
    }

    @Override
    protected String getTitle(int level) {
        // The same description is returned at every level.
        return description;
    }

    public void setDescription(String text) {
        description = text;
    }

    public void setOnProEventListener(ProEventListener listener) {
        eventListener = listener;
        // The superclass receives this object as its listener only while a listener is set;
        // passing null detaches it.
        super.setListener(eventListener == null ? null : this);
    }

    public void setValue(String value) {
        // currentValue is set before the level moves, so onLevelChanged, if it runs, finds the key
        // unchanged and reports nothing.
        currentValue = value;
        setLevel(levelOf(marks, value));
        selectItem(value);
    }

    @Override
    public void onViewStateChanged(ArcRulerView view, PanelListener2.ViewState state) {
        // TOUCHED snaps the ruler to the pending mark level, if one is set, and is not forwarded;
        // every other state goes to the listener.
        if (state == PanelListener2.ViewState.TOUCHED) {
            if (pendingLevel != getLevel() && pendingLevel >= 0) {
                setLevel(pendingLevel);
            }
            pendingLevel = -1;
        } else if (eventListener != null) {
            eventListener.onViewStateChanged(view, state);
        }
    }

    @Override
    protected String getTitleAt(int level) {
        // Shows the selected item's extra only while points are shown.
        return showPoints() ? infoText2 : null;
    }

    // Listener for listening the events.
    public interface ProEventListener extends PanelListener2 {
        // Called each time the selected value changes.
        void onValueChanged(String key, String newValue, String oldValue);
    }

    /**
     * Inner class, so each mark reaches the seek bar's icon cache and scaleRatio.
     */
    public class ArcMark {
        public final String key;
        public final int iconRes;
        public final ProControlItem.DisplayType displayType;
        public final Object icon;
        public final int level;

        public ArcMark(Context context, String key, int iconRes,
                       ProControlItem.DisplayType displayType, Object icon, int level) {
            this.key = key;
            this.iconRes = iconRes;
            this.displayType = displayType;
            this.icon = icon;
            this.level = level;
            // A cached bitmap for this resource id that is not recycled is reused as is.
            Bitmap bitmap = iconCache.get(iconRes);
            if (bitmap != null && !bitmap.isRecycled()) {
                return;
            }
            Drawable image = context.getDrawable(iconRes);
            bitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            // The bitmap is scaled uniformly by the ratio of the even width to the intrinsic
            // width; with an intrinsic width of 50 and scaleRatio 0.75, 37.5 truncates to 37 and
            // then rounds down to 36.
            int width = (int) (bitmap.getWidth() * scaleRatio);
            // round down to an even width
            width = width / 2 * 2;
            matrix.postScale(width / (float) bitmap.getWidth(), width / (float) bitmap.getWidth());
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The drawable is painted directly at the scaled size; the blank unscaled bitmap only
            // supplied the dimensions and is recycled.
            Canvas canvas = new Canvas(scaled);
            image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            image.draw(canvas);
            bitmap.recycle();
            iconCache.put(iconRes, scaled);
        }
    }
}
