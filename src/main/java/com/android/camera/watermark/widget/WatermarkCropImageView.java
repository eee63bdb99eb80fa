/*
 * Displays an image scaled uniformly from the top-left corner so that it covers the whole view,
 * cropping any overflow at the right or bottom. The matrix is recomputed when the frame size
 * changes and whenever a new image is set. laidOut holds off all computation until the first frame
 * has been assigned.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WatermarkCropImageView extends ImageView {
    private boolean laidOut;
    private Matrix imageMatrix;

    public WatermarkCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        laidOut = false;
        imageMatrix = new Matrix();
    }

    /**
     * The scale is the larger of the two view-to-image ratios, so the image covers both
     * dimensions. For example, a 1080x1920 view with a 1000x1000 image gives max(1.92, 1.08) =
     * 1.92, which makes the image 1920x1920 and crops 840 px on the right.
     */
    private void updateImageMatrix(int width, int height) {
        if (!laidOut) return;

        Drawable drawable = getDrawable();
        if (drawable == null) return;
        Matrix matrix = imageMatrix;
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();

        float minScale = Math.max(height / ((float) dh), width / ((float) dw));

        // setTranslate resets the reused matrix before scaling. Both offsets are zero, so the
        // image stays anchored at the top-left.
        matrix.setTranslate(0, 0);
        matrix.postScale(minScale, minScale, 0, 0);
        float dx = 0;
        float dy = 0;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The matrix is recomputed only when the frame actually changed, using the new width and
        // height.
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            laidOut = true;
            updateImageMatrix(r - l, b - t);
        }
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Before the first layout the view size is zero, but the laidOut check skips the
        // calculation in that case.
        updateImageMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateImageMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateImageMatrix(getWidth(), getHeight());
    }
}
