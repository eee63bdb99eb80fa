/*
 * Pro-mode arc seek bar with an optional secondary ring. subRingEnabled switches between two
 * looks: the track with a centred caption, or the points with a vertical shift driven by dragging.
 * changeable turns touch on or off and dims the text and dot paints. The caption shows infoText2,
 * with subRingLabel below it in the accent colour when set. The label is cleared on deactivation
 * and can be set from an item's extra or directly.
 */
package com.android.camera.ui.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.android.camera.ui.prosettings.ProArcSeekBar;
import com.android.camera.ui.prosettings.ProControlItem;

import app.camera.util.ProOptionUtils;

public class ProStackArcSeekBar extends ProArcSeekBar {

    /** 子圆环 label 文本 */
    private String subRingLabel;

    /** 主圆环是否响应触摸 */
    private boolean changeable = true;

    /** 是否占据一根轨道 */
    private boolean subRingEnabled = true;

    /**
     * Paint alpha used when the bar is not changeable, taken from a float dimension, so 0.4 gives
     * (int) 102.0 = 102.
     */
    private final int disabledAlpha;

    public ProStackArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProStackArcSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(com.hmdglobal.app.camera.R.dimen.common_ui_alpha_when_disabled, typedValue, true);
        disabledAlpha = (int) (typedValue.getFloat() * 255);
    }

    @Override
    protected boolean showTrack() {
        return subRingEnabled;
    }

    @Override
    protected boolean showPoints() {
        return !subRingEnabled;
    }

    @Override
    protected boolean shouldShiftDraw() {
        return !subRingEnabled;
    }

    @Override
    protected boolean isTouchEnabled() {
        return changeable;
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        if (!subRingEnabled) {
            return;
        }

        if (TextUtils.isEmpty(infoText2)) {
            return;
        }

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float x = getWidth() / 2f;
        // Baseline that centres one text line on the top of the arc bounds. With a label, the two
        // lines sit half a line height above and below it.
        float y = arcBounds.top - (fontMetrics.bottom + fontMetrics.top) / 2f;

        boolean rotate = rotationDegrees != 0;
        if (rotate) {
            canvas.save();
            // Text is counter-rotated about the arc's top centre so it stays upright on a rotated
            // device, and save and restore bracket only this case.
            canvas.rotate(-rotationDegrees, x, arcBounds.top);
        }

        if (TextUtils.isEmpty(subRingLabel)) {
            canvas.drawText(infoText2, x, y, textPaint);
        } else {
            float offset = (fontMetrics.bottom - fontMetrics.top) / 2f;
            canvas.drawText(infoText2, x, y - offset, textPaint);
            int alpha = textPaint.getAlpha();
            // setColor also replaces the alpha, so the saved alpha is reapplied after each colour
            // change to keep any disabled dimming.
            textPaint.setColor(accentColor);
            textPaint.setAlpha(alpha);
            canvas.drawText(subRingLabel, x, y + offset, textPaint);
            textPaint.setColor(textColor);
            textPaint.setAlpha(alpha);
        }
        if (rotate) {
            canvas.restore();
        }
    }

    @Override
    protected void onActivatedChanged(boolean activated) {
        if (!activated) {
            subRingLabel = null;
        }
    }

    public void setSubRingEnabled(boolean enabled) {
        subRingEnabled = enabled;
        // Sends the title and subtitle at the current level to infoLabelListener, which must
        // already be assigned.
        infoLabelListener.onInfoChanged(getTitleAt(getLevel()), getSubtitleAt(getLevel()));
    }

    @Override
    protected int getDefaultTopMargin() {
        return strokeWidth * 2 + 15;
    }

    @Override
    protected float getDrawShiftY() {
        // Clamps the drag offset to between 0 and extraSteps-1 stroke widths. With strokeWidth 6
        // and extraSteps 3 the cap is 12, so a drag of 20 shifts 12 and a negative drag shifts 0.
        float maxDragShift = strokeWidth * (extraSteps - 1);
        return Math.max(Math.min(dragDeltaY, maxDragShift), 0);
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
        int alpha = changeable ? 255 : disabledAlpha;
        textPaint.setAlpha(alpha);
        dotPaint.setAlpha(alpha);
        dotStrokePaint.setAlpha(alpha);
        invalidate();
    }

    public void setSubRingLabelMessage(String name) {
        // An empty name, or a key with no matching item, clears the label instead of keeping the
        // old one.
        ProControlItem item = TextUtils.isEmpty(name) ? null : ProOptionUtils.findByKey(items, name);
        subRingLabel = item != null ? item.extra : null;
        invalidate();
    }

    public void setSubRingLabelString(String label) {
        subRingLabel = label;
        invalidate();
    }
}
