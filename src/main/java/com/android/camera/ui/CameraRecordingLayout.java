/*
 * Lays out the recording controls. Button sizes are read from resources in the constructor and the
 * child views are found after inflation. Once a capture layout helper supplies a positive offset,
 * the pause and snap buttons get bottom margins that put each button's centre half the offset
 * above the bottom edge.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.CaptureLayoutHelper;

public class CameraRecordingLayout extends FixedRotateLayout {
    private View recordingArea;
    private View recordingPauseButton;
    private View recordingSnapButton;
    private int pauseButtonSize;
    private int snapButtonSize;
    private boolean marginsApplied;
    private int textMarginTop;

    /**
     * Sizes are read once here, in pixels, and used later to centre the buttons.
     */
    public CameraRecordingLayout(final Context context, final AttributeSet set) {
        super(context, set);
        final Resources resources = context.getResources();
        this.textMarginTop = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.camera_module_recording_text_margin_top);
        this.pauseButtonSize = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.camera_module_recording_pause_button_size);
        this.snapButtonSize = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.camera_module_recording_snap_button_size);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Any of these may be null if the layout lacks the id, which is why setCaptureLayoutHelper
        // checks both buttons.
        this.recordingArea = this.findViewById(com.hmdglobal.app.camera.R.id.recording_area);
        this.recordingPauseButton = this.findViewById(com.hmdglobal.app.camera.R.id.recording_pause_button);
        this.recordingSnapButton = this.findViewById(com.hmdglobal.app.camera.R.id.recording_snap_button);
    }

    /**
     * Only the first call with a positive offset has any effect; later calls, and zero or negative
     * offsets, change nothing. Example: an offset of 200 and a 60 px pause button give a
     * bottomMargin of 100 - 30 = 70.
     */
    public void setCaptureLayoutHelper(final CaptureLayoutHelper captureLayoutHelper) {
        final int offset = captureLayoutHelper.getOffset();
        if (offset > 0 && !this.marginsApplied) {
            final int halfOffset = offset / 2;
            if (this.recordingPauseButton != null) {
                ((FrameLayout.LayoutParams) this.recordingPauseButton.getLayoutParams()).bottomMargin = halfOffset - this.pauseButtonSize / 2;
            }
            if (this.recordingSnapButton != null) {
                ((FrameLayout.LayoutParams) this.recordingSnapButton.getLayoutParams()).bottomMargin = halfOffset - this.snapButtonSize / 2;
            }
            this.marginsApplied = true;
        }
    }
}
