/*
 * Draws a progress ring centred on the shutter button, sized from the shutter dimensions and drawn
 * with a base alpha of 0.3. setBounds places the overlay with FrameLayout margins and records its
 * top. onLayout then works out the centre from the shutter's global visible rect.
 */
package com.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.android.camera.ShutterButton;
import com.hmdglobal.app.camera.R;

public class ShutterProgressOverlay extends ProgressOverlay {

    private ShutterButton shutterButton;
    private int topOffset;

    public ShutterProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProgressRadius(context.getResources().getDimensionPixelSize(R.dimen.shutter_size) / 2);
        setProgressWidth(context.getResources().getDimensionPixelSize(R.dimen.shutter_stroke_width));
        setProgressBaseAlpha(0.3f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only the progress is drawn; the superclass onDraw is not called.
        progressRenderer.drawProgress(canvas, centerX, centerY);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The centre comes from the shutter's on-screen rect, at each layout. The top offset turns
        // screen y into this view's y, so a shutter spanning 1700 to 1900 with an offset of 100
        // gives a centerY of 1700.
        if (shutterButton != null) {
            Rect rect = new Rect();
            shutterButton.getGlobalVisibleRect(rect);
            centerX =  rect.left + (rect.right - rect.left) / 2;
            centerY = rect.top - topOffset + (rect.bottom - rect.top) / 2;
        }
    }

    @Override
    public void setBounds(RectF bounds) {
        // Empty bounds are ignored and the previous placement is kept. The layout params must
        // already be FrameLayout.LayoutParams, as they are cast.
        if (bounds.width() > 0 && bounds.height() > 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.width = (int) bounds.width();
            lp.height = (int) bounds.height();
            lp.setMargins((int) bounds.left, (int) bounds.top, 0, 0);
            setLayoutParams(lp);

            // Only the vertical offset is stored, so centerX is the screen x as it is.
            topOffset = (int) bounds.top;
        }
    }

    public void setShutterButton(ShutterButton shutterButton) {
        // Requests a layout so onLayout recomputes the centre for the new button.
        this.shutterButton = shutterButton;
        requestLayout();
    }
}
