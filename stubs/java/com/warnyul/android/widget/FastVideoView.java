package com.warnyul.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Stands in for the FastVideoView widget library (com.warnyul.android.widget), which no registry
 * serves. The guide dialogs use it only as a video view: URI, prepared and completion listeners,
 * start and stopPlayback, all of which VideoView has.
 */
public class FastVideoView extends VideoView {

    public FastVideoView(Context context) {
        super(context);
    }

    public FastVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
