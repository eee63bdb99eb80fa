/*
 * Implements PhotoModeUi by passing setup, enabling, shutter and preview-area calls on to
 * CameraAppUI, and by adding one ImageView to the root view to show the review picture. showBitmap
 * places that view over the preview area and puts the app UI into intent review mode. clear and
 * hide undo this later on the main thread through the view's queue, while showBitmap changes the
 * views at once on the caller's thread.
 */
package app.camera.video;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.camera.ButtonManager;

import app.camera.defaults.SettingsStore;
import app.camera.util.ImageSize;
import app.camera3.CameraAppUI;

/**
 * The image capture intent's UI over the app UI: intent mode while capturing, intent review mode
 * with the taken picture over the preview while reviewing.
 */
public class DefaultModeUi implements PhotoModeUi {
    protected final CameraAppUI appUi;
    protected final ButtonManager buttonManager;
    protected final ModeUi.Listener listener;
    private final ImageView reviewImage;

    /**
     * rootView is cast to ViewGroup, so it must be one; the review image is added as its last
     * child, so it draws above the views already there.
     */
    public DefaultModeUi(CameraAppUI appUi, View rootView, ButtonManager buttonManager, ModeUi.Listener listener) {
        this.appUi = appUi;
        this.buttonManager = buttonManager;
        this.listener = listener;
        reviewImage = new ImageView(rootView.getContext());
        reviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Stays hidden until showBitmap makes it visible.
        reviewImage.setVisibility(View.GONE);
        ((ViewGroup) rootView).addView(reviewImage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setup(SettingsStore settings, float zoom) {
        appUi.enterIntentMode();
    }

    @Override
    public void setEnabled(boolean enabled) {
        appUi.setDisableAllUserInteractions(!enabled);
    }

    @Override
    public void setShutterEnabled(boolean enabled) {
        appUi.setShutterButtonEnabled(enabled);
    }

    @Override
    public RectF getPreviewArea() {
        return appUi.getPreviewArea();
    }

    @Override
    public ImageSize getPreviewSize() {
        RectF area = appUi.getPreviewArea();
        // The float sides are truncated, so a 1079.6 x 1439.9 area gives 1079 x 1439.
        return new ImageSize((int) area.width(), (int) area.height());
    }

    /** The states call this from the camera's thread too: the views change on the main thread. */
    @Override
    public void clear() {
        // The body runs later, so a showBitmap made on the main thread right after clear runs
        // first, and the queued clear then hides its picture.
        reviewImage.post(() -> {
            reviewImage.setImageBitmap(null);
            reviewImage.setVisibility(View.GONE);
            appUi.enterIntentMode();
        });
    }

    @Override
    public void hide() {
        reviewImage.post(() -> {
            reviewImage.setVisibility(View.GONE);
            appUi.hideModeOptions();
        });
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        // Over the preview, where the picture was framed.
        RectF area = appUi.getPreviewArea();
        // FrameLayout params size the view to the preview area, and the margins move it to the
        // area's top-left: an area from (0, 200) to (1080, 1640) gives 1080 x 1440 with a top
        // margin of 200.
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams((int) area.width(), (int) area.height());
        place.setMargins((int) area.left, (int) area.top, 0, 0);
        reviewImage.setLayoutParams(place);
        reviewImage.setImageBitmap(bitmap);
        reviewImage.setVisibility(View.VISIBLE);
        appUi.enterIntentReviewMode();
    }
}
