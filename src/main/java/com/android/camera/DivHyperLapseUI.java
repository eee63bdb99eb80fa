/*
 * Runs the hyperlapse screen on top of the video UI. It has a speed arc seek bar opened from a
 * secondary container, 1x and half-speed override buttons shown while recording, and a tutorial
 * dialog. Each speed choice goes into a HyperlapseSpeedModel, and the indicator icon is refreshed
 * from it after every change. The seek bar's visibility and the flags for recording, panel state
 * and active overrides together decide whether the secondary container shows. The zoom UI is
 * locked through a single Releasable that is always closed before a new one is taken. resume
 * attaches the seek bar and preview-touch listeners; pause detaches them and returns any active
 * override to the stored CURRENT_OFFSET level.
 */
package com.android.camera;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.HyperlapseGuideDialog;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.PanelListener2.ViewState;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.ui.hyperlapse.HyperLapseSpeedArcSeekBar;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import common.Releasable;
import common.ValueHolder;

import app.camera.defaults.HyperlapseSpeedModel;

import logging.Log2;

import app.camera.util.HapticFeedbackHelper;

public class DivHyperLapseUI extends VideoModuleUi
        implements PreviewOverlay.PreviewOverlayListener {

    private static final Log2.LogTag LOG = new Log2.LogTag("DivHyperLapseUI");

    /**
     * When true, updateIndicatorMargin uses the relayout button sizes and places the speed buttons
     * relative to the shutter.
     */
    private static boolean relayoutEnabled = true;
    /**
     * Gates the half-speed button: while false, starting a recording never wires or shows it.
     */
    private static boolean halfSpeedVisible = false;
    /**
     * When true, the secondary container may stay visible during recording and is toggled by the
     * speed override buttons.
     */
    private static boolean presetEnabled = false;

    private final RotateImageView tutorialView;
    private final View secondaryContainer;
    private final RotateImageView secondaryButton;
    private final HyperLapseSpeedArcSeekBar speedSeekBar;
    private final RotateImageView speed1xButton;
    private final RotateImageView speedHalfButton;

    private final String toast1x;
    private final String toastHalf;

    /**
     * Set from setRecordingViewsVisibleWithTransition; while true, closing the seek bar does not
     * bring the secondary container back unless presetEnabled is set.
     */
    private boolean recordingViewsVisible = false;
    /**
     * At most one of the two override flags is true, because each click handler clears the other
     * one.
     */
    private boolean speed1xActive = false;
    private boolean speedHalfActive = false;
    /**
     * True when onPanelStateChanged last received state 0; while set, the container is kept hidden
     * and zoom is not unlocked.
     */
    private boolean secondaryHidden = false;

    /**
     * Zoom UI lock held by this class. Closing it unlocks zoom, and holding it means the zoom UI
     * is hidden.
     */
    private Releasable releasable;
    private HyperlapseSpeedModel speedModel;

    /**
     * Bridges the speed seek bar to the model, the indicator and the zoom lock.
     */
    private ArcRulerView.LevelListener levelListener =
            new ArcRulerView.LevelListener() {
        @Override
        public void onLevelChanged(int level) {
            // Each level step vibrates, is stored in the model, and refreshes the indicator icon
            // from the new model state.
            HapticFeedbackHelper.getInstance().vibrate();
            speedModel.setLevel(level);
            indicatorView.setImageResource(speedModel.getIndicatorIcon());
        }

        @Override
        public void onViewStateChanged(ArcRulerView view, ViewState viewState) {
            CameraActivity activity = activityRef.get();
            if (activity == null) {
                Log2.w(LOG, "onViewStateChanged() - Can't find camera activity.");
                return;
            }
            // When the bar closes, the container returns only if not recording or if presetEnabled
            // is set. The zoom lock is released only while the panel is shown.
            if (viewState == ViewState.HIDED) {
                if (!recordingViewsVisible || presetEnabled) {
                    restoreSecondaryContainer();
                }
                if (view instanceof HyperLapseSpeedArcSeekBar) {
                    if (indicatorView != null) {
                        indicatorView.setVisibility(View.VISIBLE);
                    }
                }
                if (!secondaryHidden) {
                    updateZoomUi(ViewState.SHOWED);
                }

            } else if (viewState == ViewState.SHOWED) {
                if (view instanceof HyperLapseSpeedArcSeekBar) {
                    if (indicatorView != null) {
                        indicatorView.setVisibility(View.GONE);
                    }
                }
                updateZoomUi(ViewState.HIDED);
            }
            // The app UI is told about every state change, including the case where neither branch
            // applies.
            activity.getAppUi().onViewStateChanged(view,
                    viewState);
        }
    };

    public DivHyperLapseUI(CameraActivity activity,
                           View rootView,
                           ValueHolder<Boolean> recordingStateHolder,
                           ValueHolder<Void> captureTriggerHolder) {
        super(activity, rootView, recordingStateHolder, captureTriggerHolder);

        // The model reads its stored speed from the settings manager, so both the indicator and
        // the seek bar start at the saved level.
        speedModel = new HyperlapseSpeedModel(activity, activity.getSettingsManager());
        indicatorView.setImageResource(speedModel.getIndicatorIcon());

        speedSeekBar = moduleLayout.findViewById(R.id.hyperlapse_all_speed_seekbar);
        speedSeekBar.setIcons(R.array.div_hyperlapse_speed_icons);
        speedSeekBar.setDescription(R.array.div_hyperlapse_speed_descriptions);
        speedSeekBar.setSceneDescription(R.array.div_hyperlapse_speed_scene_descriptions);
        speedSeekBar.setLevel(speedModel.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET));
        speedSeekBar.setInfoLabelListener(activity.getAppUi());

        tutorialView = moduleLayout.findViewById(R.id.tutorial_view);
        tutorialView.setOnClickListener(this::onTutorialClicked);

        secondaryContainer = moduleLayout.findViewById(R.id.secondary_container);
        secondaryContainer.setVisibility(View.VISIBLE);
        // The secondary button is looked up in rootView rather than moduleLayout; it is only
        // rotated here, while clicks go to the container.
        secondaryButton = rootView.findViewById(R.id.secondary_button);
        secondaryContainer.setOnClickListener(view -> onSecondaryClicked(activity, view));

        speed1xButton = moduleLayout.findViewById(R.id.recording_speed1x_button);
        speedHalfButton = moduleLayout.findViewById(R.id.recording_speedhalf_button);
        // Both override buttons start inactive to match speed1xActive and speedHalfActive being
        // false.
        speed1xButton.setActivated(false);
        speedHalfButton.setActivated(false);

        // The toast texts are read once so that each override click does not look them up again.
        toast1x = activity.getString(R.string.hyperlapse_toast_msg_1x);
        toastHalf = activity.getString(R.string.hyperlapse_toast_msg_half);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.div_hyperlapse_module;
    }

    @Override
    public void resume() {
        super.resume();
        // The listener is set here and cleared in pause, so level changes only reach the model
        // while resumed.
        speedSeekBar.setListener(levelListener);

        CameraActivity activity = activityRef.get();
        if (activity != null) {
            activity.getAppUi().getPreviewOverlay().addOnPreviewTouchedListener(this);
        } else {
            Log2.w(LOG, "resume() - Can't find camera activity.");
        }
        // Brings the container back if something hid it while paused, unless the panel is hidden.
        restoreSecondaryContainer();

        // If the bar was left open, zoom is locked again, since pause released nothing but the
        // listener.
        if (speedSeekBar.isEnabled() && speedSeekBar.getVisibility() == View.VISIBLE) {
            updateZoomUi(ViewState.HIDED);
        }
        showTipsIfNeeded();
    }

    @Override
    public void pause() {
        super.pause();

        // An active override is undone by going back to the stored CURRENT_OFFSET level, so the
        // next resume starts from the saved speed.
        if (speed1xActive) {
            speed1xActive = false;
            int cfgOffset = speedModel.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
            speedModel.setLevel(cfgOffset);
            indicatorView.setImageResource(speedModel.getIndicatorIcon());
            speed1xButton.setActivated(false);
            ToastHelper.hideAll();
        }
        speed1xButton.setOnClickListener(null);
        speed1xButton.setVisibility(View.GONE);

        if (speedHalfActive) {
            speedHalfActive = false;
            int cfgOffset = speedModel.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
            speedModel.setLevel(cfgOffset);
            indicatorView.setImageResource(speedModel.getIndicatorIcon());
            speedHalfButton.setActivated(false);
            ToastHelper.hideAll();
        }
        speedHalfButton.setOnClickListener(null);
        speedHalfButton.setVisibility(View.GONE);

        // Hidden without animation because the UI is going away; this does nothing if the bar is
        // already hidden or disabled.
        hideSeekBar(false);
        speedSeekBar.setListener(null);

        CameraActivity activity = activityRef.get();
        if (activity != null) {
            activity.getAppUi().getPreviewOverlay().removeOnPreviewTouchedListener(this);
        } else {
            Log2.w(LOG, "pause() - Can't find camera activity.");
        }
    }

    @Override
    public boolean isShowing() {
        return (speedSeekBar.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean shouldShowOzoBadge() {
        return false;
    }

    @Override
    public void onPanelStateChanged(int newState) {
        // State 0 counts as the panel being hidden. The container is hidden when the panel is
        // hidden, when recording, or when the bar is open.
        secondaryHidden = (newState == 0);
        boolean seekbarVisible = (speedSeekBar.getVisibility() == View.VISIBLE);
        secondaryContainer.setVisibility((secondaryHidden || recordingViewsVisible || seekbarVisible)
                                ? View.GONE : View.VISIBLE);
        ViewState viewState = null;
        // When the panel hides, the bar is closed and zoom is locked. When the panel shows, zoom
        // is unlocked only if the bar is not open.
        if (secondaryHidden) {
            hideSeekBar(true);
            viewState = ViewState.HIDED;
        } else {
            boolean showZoomUi = !(speedSeekBar.isEnabled()
                            && speedSeekBar.getVisibility() == View.VISIBLE);

            if (showZoomUi) {
                viewState = ViewState.SHOWED;
            }
        }

        // Null means the panel is shown with the bar open; the current zoom lock is then kept
        // unchanged.
        if (viewState == null) {
            return;
        }
        updateZoomUi(viewState);
    }

    private void hideSeekBar(boolean animated) {
        // A disabled bar is left as it is, even when it is visible.
        if (speedSeekBar.isEnabled()
                && speedSeekBar.getVisibility() == View.VISIBLE) {
            speedSeekBar.hide(animated);
        }
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        // The seek bar follows the module's controls; while disabled, every hide check in this
        // class skips it.
        speedSeekBar.setEnabled(enabled);
    }

    private void onTutorialClicked(View view) {
        // A forced call shows the guide even after it has been seen before.
        showTips(true);
    }

    private void onSecondaryClicked(CameraActivity activity, View view) {
        // The bar always opens at the stored offset, not at any active override level.
        int cfgOffset = speedModel.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
        speedSeekBar.setLevel(cfgOffset);
        speedSeekBar.show(true);
        // The previous lock is closed before a new one is taken, so only one lock is ever held.
        if (releasable != null) {
            releasable.close();
            releasable = null;
        }
        releasable = activity.getZoomManager().lockZoomUi();
        secondaryContainer.setVisibility(View.GONE);
    }

    private void onSpeed1xClicked(View view) {
        // Toggles 1x and clears half speed. For example, if half speed was active, one tap
        // switches straight to 1x.
        speed1xActive = !speed1xActive;
        speedHalfActive = false;
        speed1xButton.setActivated(speed1xActive);
        speedHalfButton.setActivated(speedHalfActive);

        // If the bar is open, closing it is enough, because its HIDED callback handles the
        // container; otherwise only presetEnabled toggles the container here.
        if (speedSeekBar.isEnabled()
                && speedSeekBar.getVisibility() == View.VISIBLE) {
            hideSeekBar(true);
        } else if (presetEnabled) {
            secondaryContainer.setVisibility((speed1xActive || speedHalfActive)
                    ? View.GONE : View.VISIBLE);
        }

        // While active, a fixed 1x icon replaces the model icon; switching off restores the stored
        // level and clears toasts.
        if (speed1xActive) {
            speedModel.applySpeed1x();
            indicatorView.setImageResource(R.drawable.timelapse_1x);
            ToastHelper.showTitled(toast1x, null, 3);
        } else {
            int cfgOffset = speedModel.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
            speedModel.setLevel(cfgOffset);
            indicatorView.setImageResource(speedModel.getIndicatorIcon());
            ToastHelper.hideAll();
        }
    }

    /**
     * Mirrors onSpeed1xClicked with the roles of the two buttons swapped.
     */
    private void onSpeedHalfClicked(View view) {
        speed1xActive = false;
        speedHalfActive = !speedHalfActive;
        speed1xButton.setActivated(speed1xActive);
        speedHalfButton.setActivated(speedHalfActive);

        if (speedSeekBar.isEnabled()
                && speedSeekBar.getVisibility() == View.VISIBLE) {
            hideSeekBar(true);
        } else if (presetEnabled) {
            secondaryContainer.setVisibility((speed1xActive || speedHalfActive)
                    ? View.GONE : View.VISIBLE);
        }

        if (speedHalfActive) {
            speedModel.applySpeedHalf();
            indicatorView.setImageResource(R.drawable.timelapse_half);
            ToastHelper.showTitled(toastHalf, null, 3);
        } else {
            int cfgOffset = speedModel.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
            speedModel.setLevel(cfgOffset);
            indicatorView.setImageResource(speedModel.getIndicatorIcon());
            ToastHelper.hideAll();
        }
    }

    private void showTips(boolean forced) {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // Unless forced, the guide appears only while the tips preference is false; the preference
        // is set to true right after it is shown, so the guide shows once.
        if (!forced && activity.getSettingsManager().getBoolean("default_scope",
                "pref_div_hyperlapse_tips_key", false)) {
            return;
        }
        HyperlapseGuideDialog dialog = new HyperlapseGuideDialog(
                activity, activity.getAppUi().getCaptureLayoutHelper());
        dialog.show();
        activity.getSettingsManager().set("default_scope",
                "pref_div_hyperlapse_tips_key", true);
    }

    private void showTipsIfNeeded() {
        showTips(false);
    }

    private void updateZoomUi(ViewState viewState) {
        // The existing lock is released first, so SHOWED only unlocks zoom, while HIDED replaces
        // the lock with a fresh one.
        if (releasable != null) {
            releasable.close();
            releasable = null;
        }

        if (viewState == ViewState.HIDED) {
            CameraActivity activity = activityRef.get();
            // If the activity is gone, zoom is left unlocked.
            if (activity == null) {
                Log2.w(LOG, "showHideZoomUI() - Can't find camera activity.");
                return;
            }
            releasable = activity.getZoomManager().lockZoomUi();
        }
    }

    private void restoreSecondaryContainer() {
        // Only shown again while the panel is visible, so a hidden panel keeps the container
        // hidden.
        if (secondaryContainer.getVisibility() == View.GONE && !secondaryHidden) {
            secondaryContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOverlayVisibilityChanged(boolean visible) {
    }

    @Override
    public void onPreviewTouch(MotionEvent event) {
        // A touch-down on the preview closes the open bar, which unlocks zoom through the HIDED
        // callback.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideSeekBar(true);
        }
    }

    @Override
    public void setRecordingViewsVisibleWithTransition(boolean visible,
            ViewTransitioner viewTransitioner) {
        super.setRecordingViewsVisibleWithTransition(visible, viewTransitioner);
        recordingViewsVisible = visible;

        // On recording start, the bar or the container is hidden and the tutorial is hidden. The
        // 1x button is wired, and the half-speed button is wired only when halfSpeedVisible is
        // true.
        if (visible) {
            // Hide secondary container in recording
            if (speedSeekBar.isEnabled()
                    && speedSeekBar.getVisibility() == View.VISIBLE) {
                hideSeekBar(true);
            } else {
                if (!presetEnabled) {
                    secondaryContainer.setVisibility(View.GONE);
                }
            }
            tutorialView.setVisibility(View.GONE);

            speed1xButton.setOnClickListener(this::onSpeed1xClicked);
            speed1xButton.setVisibility(View.VISIBLE);
            if (halfSpeedVisible) {
                speedHalfButton.setOnClickListener(this::onSpeedHalfClicked);
                speedHalfButton.setVisibility(View.VISIBLE);
            }
        } else {
            // On recording stop, overrides go back to the stored level. Unlike pause, toasts are
            // left alone.
            if (speed1xActive) {
                speed1xActive = false;
                int cfgOffset = speedModel.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
                speedModel.setLevel(cfgOffset);
                indicatorView.setImageResource(speedModel.getIndicatorIcon());
                speed1xButton.setActivated(false);
            }
            speed1xButton.setOnClickListener(null);
            speed1xButton.setVisibility(View.GONE);

            if (speedHalfActive) {
                speedHalfActive = false;
                int cfgOffset = speedModel.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
                speedModel.setLevel(cfgOffset);
                indicatorView.setImageResource(speedModel.getIndicatorIcon());
                speedHalfButton.setActivated(false);
            }
            speedHalfButton.setOnClickListener(null);
            speedHalfButton.setVisibility(View.GONE);

            // Show secondary container again
            if (speedSeekBar.isEnabled()
                    && speedSeekBar.getVisibility() == View.VISIBLE) {
                hideSeekBar(true);
            } else {
                secondaryContainer.setVisibility(View.VISIBLE);
            }
            tutorialView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateIndicatorMargin() {
        super.updateIndicatorMargin();
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // The tutorial sits below the top bar: the top bar's bottom edge plus a fixed margin.
        final int indicatorViewMarginTop = (int) activity.getAppUi().getCaptureLayoutHelper()
                .getTopBarRect().bottom + activity.getResources().getDimensionPixelSize(
                        R.dimen.camera_module_indicator_view_margin_top);
        final FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) tutorialView.getLayoutParams();
        layoutParams.topMargin = indicatorViewMarginTop;

        // The container sits above the bottom bar: the layout offset plus the zoom switcher's
        // bottom margin.
        final int secondaryContainerMargin =
                activity.getAppUi().getCaptureLayoutHelper().getOffset()
                        + activity.getResources().getDimensionPixelSize(
                        R.dimen.zoom_overlay_switcher_margin_bottom);
        final FrameLayout.LayoutParams secondaryContainerLayoutParams =
                (FrameLayout.LayoutParams) secondaryContainer.getLayoutParams();
        secondaryContainerLayoutParams.bottomMargin = secondaryContainerMargin;

        int size = activity.getResources().getDimensionPixelSize(
                R.dimen.camera_module_recording_speed1x_button_size);
        int halfSize = activity.getResources().getDimensionPixelSize(
                R.dimen.camera_module_recording_speedhalf_button_size);

        if (relayoutEnabled) {
            int sizeOverlayBottom = activity.getResources().getDimensionPixelSize(
                    R.dimen.bottom_bar_shutter_button_size);
            size = activity.getResources().getDimensionPixelSize(
                    R.dimen.camera_module_recording_speed1x_button_relayout_size);
            halfSize = activity.getResources().getDimensionPixelSize(
                    R.dimen.camera_module_recording_speedhalf_button_relayout_size);

            int bottomBarWidth = (int) activity.getAppUi().getCaptureLayoutHelper()
                    .getBottomBarRect().width();
            FrameLayout.LayoutParams layoutParamsSpeed1x =
                    (FrameLayout.LayoutParams) speed1xButton.getLayoutParams();
            layoutParamsSpeed1x.width = size;
            layoutParamsSpeed1x.height = size;
            // diffWidth is the free width on each side of the shutter, and each button is centred
            // in it. Example: width 1080, shutter 200 gives diffWidth 440; a 120 button gets a
            // margin of (440-120)/2 = 160.
            int diffWidth = (bottomBarWidth-sizeOverlayBottom)/2;
            layoutParamsSpeed1x.setMarginEnd((diffWidth - size)/2);

            FrameLayout.LayoutParams layoutParamsSpeedHalf =
                    (FrameLayout.LayoutParams) speedHalfButton.getLayoutParams();
            layoutParamsSpeedHalf.width = halfSize;
            layoutParamsSpeedHalf.height = halfSize;
            layoutParamsSpeedHalf.setMarginStart((diffWidth - halfSize)/2);
        }

        final int bottomBarSize = activity.getAppUi().getCaptureLayoutHelper().getOffset();
        // The buttons are centred vertically in the bottom bar. Example: offset 300 and size 120
        // give a bottom margin of 90. With no bottom bar (offset 0 or less), the margins are left
        // as they are.
        if (bottomBarSize > 0) {
            FrameLayout.LayoutParams layoutParamsBottom =
                    (FrameLayout.LayoutParams) speed1xButton.getLayoutParams();
            layoutParamsBottom.bottomMargin = (bottomBarSize - size)/2;

            FrameLayout.LayoutParams layoutParamsBottom2 =
                    (FrameLayout.LayoutParams) speedHalfButton.getLayoutParams();
            layoutParamsBottom2.bottomMargin = (bottomBarSize - halfSize)/2;
        }
    }

    @Override
    public void onOrientationChanged(int orientation, boolean animate) {
        super.onOrientationChanged(orientation, animate);
        if (tutorialView != null) {
            tutorialView.setOrientation(orientation, animate);
        }
        if (secondaryButton != null) {
            secondaryButton.setOrientation(orientation, animate);
        }
        if (speedSeekBar != null) {
            // The seek bar takes rotation through onItemSelected, while the other views use
            // setOrientation.
            speedSeekBar.onItemSelected(orientation, animate);
        }
        if (speed1xButton != null) {
            speed1xButton.setOrientation(orientation, animate);
        }
        if (speedHalfButton != null) {
            speedHalfButton.setOrientation(orientation, animate);
        }
    }
}
