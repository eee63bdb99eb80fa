/*
 * Builds and drives the on-screen controls shown while a video is recorded: the overlay with its
 * pause, snap and zoom controls, the recording-time text area, and an indicator that is either the
 * rotating indicator view or an inflated Ozo audio badge. The constructor wires the pause and snap
 * buttons to the two ValueHolders, so taps are reported by updating those holders rather than by
 * calling back into a module. Orientation is kept in a single field written by
 * onOrientationChanged and read when the recording area is rotated and when landscape is checked.
 * Once the badge exists, it replaces the indicator view for visibility, margin and orientation
 * updates.
 */
package com.android.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.camera.ui.OzoImageView;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.VideoRecordOverlay;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.widget.AnimatedRecordingTextView;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraAppUI;

import logging.Log2;

import common.Releasable;
import common.ValueHolder;

public class VideoModuleUi extends ModuleBase {

    protected static final Log2.LogTag logTag = new Log2.LogTag("VideoUI");

    protected RotateImageView indicatorView;
    protected FrameLayout indicatorLayout;
    protected View ozoBadgeView;
    protected OzoImageView ozoImageView;
    private VideoRecordOverlay overlay;
    private ImageView pauseButton;
    private ImageView snapButton;
    private ZoomManager.ZoomUi zoomView;
    private Releasable resourceHandle;
    private int orientation = 0;
    private AnimatedRecordingTextView recordingArea;

    /**
     * Every view is looked up in moduleLayout or the overlay at construction, so the layout from
     * getLayoutRes must contain all of these ids; the button listeners only forward to the
     * holders.
     */
    public VideoModuleUi(CameraActivity activity, View rootView,
                         final ValueHolder<Boolean> pauseHolder,
                         final ValueHolder<Void> snapHolder) {
        super(activity, rootView);
        overlay = (VideoRecordOverlay) moduleLayout.findViewById(R.id.video_overlay);
        overlay.setCaptureLayoutHelper(activity.getAppUi().getCaptureLayoutHelper());
        indicatorView = (RotateImageView) moduleLayout.findViewById(R.id.indicator_view);
        indicatorLayout = (FrameLayout) moduleLayout.findViewById(R.id.indicator_layout);

        recordingArea = (AnimatedRecordingTextView)
                moduleLayout.findViewById(R.id.recording_area);

        pauseButton = (ImageView) overlay.findViewById(R.id.recording_pause_button);
        pauseButton.setOnClickListener(view -> onPauseClick(pauseHolder, view));

        snapButton = (ImageView) overlay.findViewById(R.id.recording_snap_button);
        snapButton.setOnClickListener(view -> onSnapClick(snapHolder, view));

        zoomView = (ZoomManager.ZoomUi) overlay.findViewById(R.id.module_zoom);
    }

    /**
     * Publishes a null value, so observers of the holder react to the update itself rather than to
     * its content.
     */
    private static void onSnapClick(ValueHolder<Void> holder, View v) {
        holder.update(null);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.video_module;
    }

    /**
     * Empty here; subclasses override it to react to overlay visibility.
     */
    public void onOverlayVisibilityChanged(boolean visible) {
        // NOOP. Override.
    }

    public void setRecordingViewsVisible(boolean visible) {
        setRecordingViewsVisibleWithTransition(visible, null);
    }

    /**
     * When shown, the overlay gets the capture layout helper again before it appears, and the
     * recording area is repositioned for the current orientation. When hidden, the text is cleared
     * either right away or only after the fade-out finishes, so old time text never shows while
     * the area fades.
     */
    public void setRecordingViewsVisibleWithTransition(boolean visible,
                                                       ViewTransitioner transitioner) {
        if (visible) {
            CameraActivity activity = activityRef.get();
            if (activity != null) {
                overlay.setCaptureLayoutHelper(activity.getAppUi()
                        .getCaptureLayoutHelper());
            }
            if (transitioner != null) {
                transitioner.fadeInAll(new View[]{overlay, recordingArea}, null);
            } else {
                overlay.setVisibility(View.VISIBLE);
                recordingArea.setVisibility(View.VISIBLE);
            }
            // The toast is only shown for landscape orientations, with -1 passed as the duration.
            if (isLandscape()) {
                ToastHelper.showForDuration(R.string.empty_toast,
                        ToastHelper.ToastPosition.EMPTY, -1);
            }
            updateRecordingAreaRotation();
        } else {
            if (transitioner != null) {
                transitioner.fadeOutAll(new View[]{overlay, recordingArea}, () -> clearRecordingText());
            } else {
                overlay.setVisibility(View.GONE);
                recordingArea.setVisibility(View.GONE);
                recordingArea.setText("");
            }
            // The hide path always shows this toast, whatever the orientation.
            ToastHelper.showAt(R.string.empty_toast, ToastHelper.ToastPosition.EMPTY);
        }
    }

    public void setPauseButtonVisible(boolean visible) {
        pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSnapButtonVisible(boolean visible) {
        snapButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setZoomViewVisible(boolean visible) {
        ((View) zoomView).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ZoomManager.ZoomUi getZoomView() {
        return zoomView;
    }

    /**
     * The badge is created on the first call because shouldShowOzoBadge returns true here. After
     * that the badge takes the requested visibility and the plain indicator view is forced to
     * GONE, so only one indicator is ever on screen.
     */
    public void setIndicatorVisible(boolean visible) {
        if (shouldShowOzoBadge()) {
            showOzoAudioBadge();
        }
        if (ozoImageView != null) {
            ozoImageView.setVisibility(visible ? View.VISIBLE : View.GONE);

            indicatorView.setVisibility(View.GONE);
        } else {

            indicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true in this class; it is public and non-final, so a subclass can override it.
     */
    public boolean shouldShowOzoBadge() {

        return true;
    }

    public void onAudioLevelChanged(int level) {
        // NOOP. Override.
    }

    public void onRecordingTimeChanged(long recordingTimeMs) {
        //NOOP. Override.
    }

    /**
     * Treats any orientation that is not a multiple of 180 as landscape: 90 and 270 give true, 0
     * and 180 give false.
     */
    protected boolean isLandscape() {
        return (orientation % 180) != 0;
    }

    /**
     * Runs only while ozoImageView is null, so the badge is inflated and added once until destroy
     * clears it. The badge top margin is the indicator margin plus the preview bottom, e.g. a 16
     * px margin and a preview bottom of 1440.6 give 16 + 1440 = 1456 after the cast truncates.
     */
    public void showOzoAudioBadge() {
        if (ozoImageView == null) {
            LayoutInflater inflator = (LayoutInflater) activityRef.get()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ozoBadgeView = inflator.inflate(R.layout.ozo_audio_badge, null);

            indicatorLayout.addView(ozoBadgeView);
            indicatorLayout.invalidate();
            // The badge image is looked up through moduleLayout, which only finds it after addView
            // has attached the badge under indicatorLayout.
            ozoImageView = (OzoImageView) moduleLayout.findViewById(R.id.ozo_audio_image);
            Resources resources = activityRef.get().getAndroidContext().getResources();
            int ozoImageHeight = resources
                    .getDimensionPixelSize(R.dimen.ozo_logo_height);
            int ozoImageWidth = resources
                    .getDimensionPixelSize(R.dimen.ozo_logo_width);
            ozoImageView.setSize(ozoImageWidth, ozoImageHeight);
            int margin = resources
                    .getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top);
            int marginTop = margin
                    + (int) activityRef.get().getAppUi()
                    .getCaptureLayoutHelper().getPreviewRect().bottom;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ozoImageView.getLayoutParams();
            lp.topMargin = marginTop;
            // Starts the new badge at the current orientation, since onOrientationChanged only
            // reaches it for later changes.
            ozoImageView.setOrientation(orientation);
        }

    }

    /**
     * Recomputes the same top margin used when the badge is created and applies it to whichever
     * indicator is active; it does nothing once the activity is gone.
     */
    protected void updateIndicatorMargin() {
        CameraActivity cameraActivity = activityRef.get();
        if (cameraActivity == null) {
            return;
        }
        Resources resources = cameraActivity.getResources();
        int margin = resources
                .getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top);
        int marginTop = margin
                + (int) cameraActivity.getAppUi().getCaptureLayoutHelper()
                .getPreviewRect().bottom;

        if (ozoImageView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ozoImageView.getLayoutParams();
            lp.topMargin = marginTop;
        } else {
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
            lp.topMargin = marginTop;
        }
    }

    /**
     * Sets the recording's paused state and updates the pause button image.
     *
     * @param paused whether the recording is paused
     */

    public void setRecordingState(boolean paused) {
        // While paused the button shows the record image, which is the resume action, and while
        // recording it shows the pause image.
        pauseButton.setImageResource(paused
                ? R.drawable.camera_btn_record
                : R.drawable.camera_btn_pause);
        if (recordingArea != null) {
            recordingArea.setPaused(paused);
        }
    }

    public void setRecordingText(String text) {
        recordingArea.setText(text);
    }

    private void clearRecordingText() {
        recordingArea.setText("");
    }

    /**
     * Places and rotates the recording text for the stored orientation; with zero duration the
     * animators only jump the view to its end values. Example with height 48, indicator margin 16
     * and a preview rect of top 0, right 1080, bottom 1440: yInset = 24 + 16 = 40, xMarginPortrait
     * = (1440 - 48) / 2 = 696, xMarginLandscape = (0 + 1440 - 48) / 2 = 696.
     */
    private void updateRecordingAreaRotation() {
        CameraActivity activity = activityRef.get();

        if (recordingArea == null || activity == null) {
            return;
        }

        Resources res = activity.getResources();
        CameraAppUI appUi = activity.getAppUi();
        if (res == null || appUi == null || appUi.getCaptureLayoutHelper() == null
                || appUi.getCaptureLayoutHelper().getPreviewRect() == null
                || appUi.getCaptureLayoutHelper().getPreviewRect() == null) {
            return;
        }

        float height = res.getDimension(R.dimen.recording_area_min_height);
        float halfHeight = height / 2;
        float yInset = halfHeight + res.getDimensionPixelSize(
                R.dimen.camera_module_indicator_view_margin_top);
        int xMarginPortrait = ((int) appUi.getCaptureLayoutHelper()
                .getPreviewRect().bottom - (int) height) / 2;
        float captureWidth = appUi.getCaptureLayoutHelper().getPreviewRect().right;
        float captureHeight = appUi.getCaptureLayoutHelper().getPreviewRect().top
                + appUi.getCaptureLayoutHelper().getPreviewRect().bottom;
        float xMarginLandscape = (captureHeight - height) / 2;

        ObjectAnimator transformX = null;
        ObjectAnimator transformY = null;
        // Rotate the recording area against the device orientation and move it into place.
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) recordingArea.getLayoutParams();
        // At 0 or 180 the view sits 696 px down with no translation; at 90 it gets a 40 px left
        // margin and moves by (-540, 696); at 270 it gets a 40 px right margin and moves by (+540,
        // 696).
        switch (orientation) {
            case 0:
            case 180:
                lp.setMargins(0, xMarginPortrait, 0, 0);
                transformX = ObjectAnimator.ofFloat(recordingArea,
                        View.TRANSLATION_X, 0);
                transformY = ObjectAnimator.ofFloat(recordingArea,
                        View.TRANSLATION_Y, 0);
                break;
            case 90:
                lp.setMargins((int) yInset, 0, 0, 0);
                transformX = ObjectAnimator.ofFloat(recordingArea,
                        View.TRANSLATION_X, -captureWidth / 2);
                transformY = ObjectAnimator.ofFloat(recordingArea,
                        View.TRANSLATION_Y, xMarginLandscape);
                break;
            case 270:
                lp.setMargins(0, 0, (int) yInset, 0);
                transformX = ObjectAnimator.ofFloat(recordingArea,
                        View.TRANSLATION_X, captureWidth / 2);
                transformY = ObjectAnimator.ofFloat(recordingArea,
                        View.TRANSLATION_Y, xMarginLandscape);
                break;
            // Any other orientation leaves both translations null, so the method returns below
            // without rotating the view.
            default:
                break;
        }

        // The rotation is the negative of the device orientation, which keeps the text upright as
        // the device turns.
        ObjectAnimator orientationAnimator = ObjectAnimator.ofFloat(recordingArea,
                View.ROTATION, recordingArea.getOrientation(), -orientation);
        AnimatorSet animatorSet = new AnimatorSet();

        if (transformX == null || transformY == null) {
            return;
        }
        animatorSet.playTogether(orientationAnimator, transformX, transformY);
        animatorSet.setDuration(0).start();
    }

    @Override
    public void pause() {
        super.pause();
        setRecordingViewsVisible(false);
        setZoomViewVisible(false);
    }

    /**
     * Flips the boolean held by the pause holder; the holder must hold a non-null value, because
     * unboxing null throws.
     */
    private static void onPauseClick(ValueHolder<Boolean> holder, View v) {
        Boolean myVal = holder.get();
        holder.update(!myVal);
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        updateIndicatorMargin();
    }

    @Override
    public void onOrientationChanged(int orientation, boolean animation) {
        this.orientation = orientation;
        overlay.setOrientation(orientation, animation);

        if (ozoImageView != null) {
            ozoImageView.setOrientation(orientation);
        } else {

            indicatorView.setOrientation(orientation, animation);
        }
        updateRecordingAreaRotation();
    }

    @Override
    public void onMoreSettingsVisibilityChanged(int visibility) {
        boolean moreVisible = (visibility == View.VISIBLE);
        Log2.debug(logTag, "onMoreSettingsVisibilityChanged() = " + moreVisible);

        if (activityRef != null) {
            CameraActivity activity = activityRef.get();
            if (activity == null) {
                Log2.warn(logTag, "onMoreSettingsVisibilityChanged() - Can't find camera activity.");
                return;
            }
            if (null != resourceHandle) {
                resourceHandle.close();
                resourceHandle = null;
            }
            if (moreVisible) {
                resourceHandle = activity.getZoomManager().lockZoomUi();
            }
        }

        if (null != indicatorLayout) {
            indicatorLayout.setVisibility(moreVisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        if (ozoImageView != null) {
            indicatorLayout.removeView(ozoBadgeView);
            ozoBadgeView = null;
            ozoImageView = null;
        }
    }
}
