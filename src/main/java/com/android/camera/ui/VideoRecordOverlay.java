/*
 * Recording overlay that places the zoom control above whatever bottom offset the capture layout
 * helper reports. The base margin is read once from resources in the constructor, the zoom view is
 * found after inflation, and each call to setCaptureLayoutHelper adds the helper's offset to that
 * base margin.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;

public class VideoRecordOverlay extends CameraRecordingLayout{
    private View moduleZoomView;

    private int zoomMarginBottom;
    public VideoRecordOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        zoomMarginBottom = resources.getDimensionPixelOffset(R.dimen.camera_module_zoom_layout_margin_bottom);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        moduleZoomView = findViewById(R.id.module_zoom);
    }

    @Override
    public void setCaptureLayoutHelper(CaptureLayoutHelper calculator) {
        super.setCaptureLayoutHelper(calculator);
        // Offset reported by the capture layout helper, added to the base margin so the zoom
        // control sits above that space.
        int offsetBottom = calculator.getOffset();
        if (moduleZoomView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) moduleZoomView.getLayoutParams();
            // Updated in place; this method does not call setLayoutParams or request a new layout.
            lp.bottomMargin = zoomMarginBottom + offsetBottom;
        }
    }
}
