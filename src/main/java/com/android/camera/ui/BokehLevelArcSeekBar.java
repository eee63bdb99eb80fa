package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The bokeh strength ruler of the portrait mode (portrait_level_seekbar).
 */
public class BokehLevelArcSeekBar extends ArcRulerView {
    public BokehLevelArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BokehLevelArcSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
