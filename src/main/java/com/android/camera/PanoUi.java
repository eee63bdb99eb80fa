/*
 * Draws the panorama capture overlay: guide arrows before stitching starts, then a rotated live
 * preview with a moving arrow, along with warning toasts and a blocking error dialog. The calls
 * are expected in order. startPanorama builds the PanoramaGuide and arrow drawable, and
 * showStartHint sets recording and shows the arrows. updatePanoramaPreview processes each stitched
 * bitmap and hands it to the scheduler for showPreview, and stopPanorama clears the state. The
 * rotation matrix and the horizontal or vertical container are chosen on the first frame and kept
 * until stopPanorama nulls the matrix. A blocking warning from the guide halts frame updates and
 * posts a dialog that stops the panorama.
 */
package com.android.camera;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera.panorama.PanoramaGuide;
import app.camera.panorama.PanoramaGuide.Warning;

import app.camera.util.DisplayUtil;

import logging.Log2;

import async.Scheduler;

public class PanoUi extends ModuleBase {
    private static final Log2.LogTag LOG = new Log2.LogTag("PanoUI");
    /**
     * Clear-mode paint: drawing with it turns pixels transparent instead of painting over them.
     */
    private final Paint clearPaint = new Paint();
    private final FrameLayout arrowContainer;
    private final FrameLayout verticalPath;
    private final FrameLayout horizontalPath;
    private final ImageView verticalPanoramaPreview;
    private final ImageView horizontalPanoramaPreview;
    private PanoramaGuide arrowPath;
    private Drawable arrowDrawable;
    /**
     * The last warning from the guide. While it is blocking, updatePanoramaPreview ignores frames
     * until the dialog is dismissed and this is reset to NONE.
     */
    private PanoramaGuide.Warning arrowDirection = PanoramaGuide.Warning.NONE;
    /**
     * Null until the first preview frame picks the horizontal or vertical path, and set back to
     * null by stopPanorama.
     */
    private FrameLayout panoramaContainer;
    private ImageView panoramaPreview;
    private boolean recording = false;
    private int orientation;
    /**
     * Built lazily on the first frame after start; a null value makes the next frame recompute the
     * orientation-dependent layout.
     */
    private Matrix matrix;

    public PanoUi(CameraActivity activity, View view) {
        super(activity, view);
        this.arrowContainer = (FrameLayout) this.rootView.findViewById(R.id.arrow_container);
        this.verticalPath = (FrameLayout) this.rootView.findViewById(R.id.vertical_path);
        this.horizontalPath = (FrameLayout) this.rootView.findViewById(R.id.horizontal_path);
        this.verticalPanoramaPreview = (ImageView) this.rootView.findViewById(R.id.vertical_panorama_preview);
        this.horizontalPanoramaPreview = (ImageView) this.rootView.findViewById(R.id.horizontal_panorama_preview);
        this.clearPaint.setColor(Color.TRANSPARENT);
        this.clearPaint.setStyle(Paint.Style.FILL);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private void showErrorDialog(int msg) {
        // The dialog cannot be cancelled, so only its OK button, through onErrorDialogDismiss,
        // clears the blocking arrowDirection.
        DisplayUtil.resizeDialogWidth(new AlertDialog.Builder(this.rootView.getContext())
                .setMessage(msg)
                .setPositiveButton(R.string.OK, ((dialog, which) -> PanoUi.this.onErrorDialogDismiss(dialog, which)))
                .setCancelable(false)
                .show(), this.rootView.getResources());
        // Recording stops as soon as the dialog appears, not when it is dismissed.
        stopPanorama();
    }

    private void showPreview(Bitmap bitmap) {
        // Frames handed to the scheduler before stopPanorama can arrive after it; this check drops
        // them.
        if (this.recording) {
            this.panoramaPreview.setImageBitmap(bitmap);
            // The first preview frame hides the arrow container and shows the preview
            // path. Later frames only swap the bitmap.
            if (this.panoramaContainer.getVisibility() != View.VISIBLE) {
                this.arrowContainer.setVisibility(View.GONE);
                this.panoramaContainer.setVisibility(View.VISIBLE);
                ToastHelper.showForDuration(R.string.keep_arrow_on_the_top_of_line, ToastHelper.ToastPosition.TOP, -1);
            }
        }
    }

    private void showDialogLater(int msg) {
        // Queued on the view's message loop, so the dialog and stopPanorama run later rather than
        // inside updatePanoramaPreview.
        this.rootView.post(() -> PanoUi.this.showErrorDialog(msg));
    }

    private void updateArrowHorizontalMargins() {
        CameraActivity activity = this.activityRef.get();
        if (activity != null) {
            // An orientation of 0 or 180 counts as portrait; 90 and 270 count as landscape.
            boolean isPortrait = this.orientation % 180 == 0;
            int horizontalMargin = activity.getResources().getDimensionPixelOffset(isPortrait
                    ? R.dimen.pano_arrow_margin_portrait_horizontal
                    : R.dimen.pano_arrow_margin_landscape_horizontal);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.arrowContainer.getLayoutParams();
            lp.leftMargin = horizontalMargin;
            lp.rightMargin = horizontalMargin;
        }
    }

    private void updateArrowVerticalMargins() {
        CameraActivity activity = this.activityRef.get();
        if (activity != null) {
            CaptureLayoutHelper helper = activity.getCameraAppUi().getCaptureLayoutHelper();
            int top = (int) helper.getTopBarRect().bottom;
            int bottom = helper.getOffset();
            int arrowMargin = activity.getResources().getDimensionPixelOffset(R.dimen.pano_arrow_margin_vertical);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.arrowContainer.getLayoutParams();
            // Example: a top bar ending at 120, an offset of 200 and a margin of 40 give arrow
            // margins of 160 and 240, vertical path margins of 120 and 200, and horizontal path
            // margins of 60 and 100.
            lp.topMargin = top + arrowMargin;
            lp.bottomMargin = arrowMargin + bottom;
            lp = (FrameLayout.LayoutParams) this.verticalPath.getLayoutParams();
            lp.topMargin = top;
            lp.bottomMargin = bottom;
            lp = (FrameLayout.LayoutParams) this.horizontalPath.getLayoutParams();
            lp.topMargin = top / 2;
            lp.bottomMargin = bottom / 2;
        }
    }

    private void onArrowDirectionChanged(Warning from, Warning to) {
        // A blocking warning schedules the error dialog and shows the previous warning and the
        // keep-on-line hint through showAt, bypassing the timed toast below.
        if (to.blocking) {
            showDialogLater(to.messageRes);
            ToastHelper.showAt(from.messageRes, ToastHelper.ToastPosition.TOP);
            ToastHelper.showAt(R.string.keep_arrow_on_the_top_of_line, ToastHelper.ToastPosition.TOP);
            return;
        }
        // A non-blocking change replaces the timed toast with the new warning's message, or with
        // the keep-on-line hint when the warning returns to NONE.
        ToastHelper.showForDuration(to != Warning.NONE ? to.messageRes : R.string.keep_arrow_on_the_top_of_line, ToastHelper.ToastPosition.TOP, -1);
    }

    private void onErrorDialogDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.arrowDirection = Warning.NONE;
    }

    public void startPanorama(int orientation) {
        // Uses both the orientation argument and the stored display orientation. An icon id of 0
        // leaves arrowDrawable null, so no arrow is drawn.
        this.arrowPath = new PanoramaGuide(orientation, this.orientation, this.rootView.getResources().getDimensionPixelSize(R.dimen.pano_arrow_gap));
        int arrowRes = this.arrowPath.getArrowIcon();
        this.arrowDrawable = arrowRes != 0 ? this.rootView.getResources().getDrawable(arrowRes, null) : null;
    }

    public void showStartHint() {
        // Must come before updatePanoramaPreview, which ignores frames until recording is true.
        this.recording = true;
        this.arrowContainer.setVisibility(View.VISIBLE);
        ToastHelper.showForDuration(R.string.move_device_in_the_shooting_direction_toast, ToastHelper.ToastPosition.TOP, 3);
    }

    public void stopPanorama() {
        this.recording = false;
        this.matrix = null;
        // Only what is showing gets undone: the arrows if they are still visible, and the preview
        // path only if a frame ever arrived.
        if (this.arrowContainer.getVisibility() == View.VISIBLE) {
            ToastHelper.showForDuration(R.string.move_device_in_the_shooting_direction_toast, ToastHelper.ToastPosition.TOP, 0);
            this.arrowContainer.setVisibility(View.GONE);
        }
        if (this.panoramaContainer != null) {
            this.panoramaContainer.setVisibility(View.GONE);
            this.panoramaPreview.setImageBitmap(null);
            ToastHelper.showForDuration(this.arrowDirection != Warning.NONE ? this.arrowDirection.messageRes : R.string.keep_arrow_on_the_top_of_line, ToastHelper.ToastPosition.TOP, 0);
            this.panoramaContainer = null;
        }
    }

    public void updatePanoramaPreview(Bitmap bitmap, PointF position, Scheduler scheduler) {
        if (this.recording && !this.arrowDirection.blocking) {
            try {
                // Example: orientation 90 with a 400x300 bitmap gives width 300 and height 400, so
                // the vertical path is used; orientation 0 with the same bitmap gives 400x300 and
                // the horizontal path.
                if (this.matrix == null) {
                    int width;
                    int height;
                    boolean isPortrait = this.orientation % 180 == 0;
                    if (isPortrait) {
                        width = bitmap.getWidth();
                    } else {
                        width = bitmap.getHeight();
                    }
                    if (isPortrait) {
                        height = bitmap.getHeight();
                    } else {
                        height = bitmap.getWidth();
                    }
                    this.matrix = new Matrix();
                    // Rotates about the bitmap's centre by the negative orientation, then
                    // recentres it in the swapped width-by-height frame.
                    this.matrix.postTranslate(-bitmap.getWidth() / 2.0F, -bitmap.getHeight() / 2.0F);
                    this.matrix.postRotate(-this.orientation);
                    this.matrix.postTranslate(width / 2.0F, height / 2.0F);
                    boolean isHorizontal = width > height;
                    this.panoramaContainer = isHorizontal ? this.horizontalPath : this.verticalPath;
                    this.panoramaPreview = isHorizontal ? this.horizontalPanoramaPreview : this.verticalPanoramaPreview;
                    // The guide is told the rotated size so that its clip and arrow rects line up
                    // with the preview.
                    this.arrowPath.setViewSize(width, height);
                }
                Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), this.matrix, true);
                Canvas canvas = new Canvas(result);
                canvas.setDensity(this.panoramaPreview.getResources().getConfiguration().densityDpi);
                // Clip and arrow rects use the incoming position before updatePoint feeds that
                // position to the guide for the warning check.
                Rect clipRect = this.arrowPath.getClipRect(position);
                Rect arrowRect = this.arrowDrawable == null ? null : this.arrowPath.getArrowRect(position, this.arrowDrawable.getIntrinsicWidth(), this.arrowDrawable.getIntrinsicHeight());
                this.arrowPath.updatePoint(position);
                Warning direction = this.arrowPath.getWarning();
                if (this.arrowDirection != direction) {
                    onArrowDirectionChanged(this.arrowDirection, direction);
                    this.arrowDirection = direction;
                    // The frame that makes a warning blocking is dropped, and later frames stop at
                    // the outer check.
                    if (direction.blocking) {
                        return;
                    }
                }
                // Erases the guide's clip area on result to transparent before the arrow is drawn
                // over it.
                canvas.drawRect(clipRect, this.clearPaint);
                if (this.arrowDrawable != null) {
                    this.arrowDrawable.setBounds(arrowRect);
                    this.arrowDrawable.draw(canvas);
                }
                // Display happens on the caller's scheduler, and showPreview checks recording
                // again there.
                scheduler.execute(()->showPreview(result));
            } catch (Exception e) {
                // A failure drops only this frame; the next call tries again with the same matrix.
                Log2.error(LOG, "updatePanoramaPreview Failed", e);
            }
        }
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        super.onPreviewRectChanged(previewRect);
        updateArrowVerticalMargins();
        updateArrowHorizontalMargins();
    }

    @Override
    public void onOrientationChanged(int orientation, boolean animate) {
        // A matrix that is already built keeps the old rotation until stopPanorama clears it.
        this.orientation = orientation;
        updateArrowHorizontalMargins();
    }

    public boolean isArrowRightOrLeft() {
        // True while the last warning is blocking.
        return this.arrowDirection.blocking;
    }

    public boolean isPanoramaActive() {
        // False before startPanorama; after that it reports the guide's out-of-bounds state.
        return this.arrowPath != null ? this.arrowPath.isOutOfBounds() : false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.pano_module;
    }
}
