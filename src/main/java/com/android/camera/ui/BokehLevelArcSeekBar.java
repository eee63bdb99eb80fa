package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The bokeh strength ruler of the portrait mode (portrait_level_seekbar). It also takes the labels
 * of the bokeh effect ruler and hands them on to its own label listener, so both rulers show
 * their titles in the same place.
 */
public class BokehLevelArcSeekBar extends ArcRulerView implements ArcRulerView.InfoLabelListener {
    public BokehLevelArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BokehLevelArcSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInfoChanged(String title, String subTitle) {
        if (infoLabelListener != null) {
            infoLabelListener.onInfoChanged(title, subTitle);
        }
    }
}
