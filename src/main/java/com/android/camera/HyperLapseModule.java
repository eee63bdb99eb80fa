/*
 * Drives the on-screen controls of a landscape hyperlapse video module built on VideoModuleUi: two
 * arc speed bars, 1x and half-speed override buttons shown while recording, a tutorial button and
 * two info text fields. The secondary container opens one of the two bars: one before recording,
 * the other while recording views are active. Speed changes from the bars or buttons go into
 * HyperlapseSpeedModel, and the model's indicator icon is then copied to indicatorView. Bar show
 * and hide events come back through the two LevelListener fields, which restore the secondary
 * container and take or release the single zoom-UI lock kept in releasable. resume attaches those
 * listeners and the preview-touch listener and pause detaches them, so these callbacks only arrive
 * between the two.
 */
package com.android.camera;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.HyperlapseGuideDialog2;
import com.android.camera.ui.PanelListener2;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.ui.hyperlapse.HyperLapseSpeedArcSeekBar;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera.util.HapticFeedbackHelper;
import app.camera.defaults.HyperlapseSpeedModel;

import logging.Log2;

import common.Releasable;
import common.ValueHolder;

public class HyperLapseModule extends VideoModuleUi implements PreviewOverlay.PreviewOverlayListener {
    private static final Log2.LogTag LOGGER = new Log2.LogTag("HyperLapseUI");
    /**
     * Static, so one value is shared by every instance; both bar listeners, the speed-button
     * handlers and the recording-state change read it to decide whether the secondary container
     * stays hidden during recording.
     */
    private static boolean sRecording = false;
    /**
     * Read only in setRecordingViewsVisibleWithTransition; the half-speed button gets its click
     * listener and becomes visible only when this is true.
     */
    private static boolean sHalfSpeedEnabled = false;
    /**
     * When true, updateIndicatorMargin resizes both speed buttons to the relayout dimensions and
     * centres each one in the gap beside the shutter button.
     */
    private static boolean sRelayoutEnabled = true;
    /**
     * Bar opened from the secondary container when recording views are off; its enabled state
     * follows setControlsEnabled.
     */
    private final HyperLapseSpeedArcSeekBar mAllSpeedSeekBar;
    /**
     * Bar opened from the secondary container while mActive is true; resetSeekBars disables it on
     * close and onSecondaryClicked enables it again.
     */
    private final HyperLapseSpeedArcSeekBar mRecordingSpeedSeekBar;
    private final RotateImageView mTutorialView;
    /**
     * Container whose click opens one of the two bars; it is hidden while a bar is open and comes
     * back through restoreSecondaryVisibility or the recording-state changes.
     */
    private final View mSecondaryContainer;
    private final RotateImageView mSecondaryButton;
    private final RotateImageView mSpeed1xButton;
    private final RotateImageView mSpeedHalfButton;
    private final View mDeviceInfoArea;
    private final TextView mBatteryText;
    private final TextView mStorageText;
    /**
     * The one zoom-UI lock this module holds, or null when none; each path that stores a new
     * handle closes the old one first, so at most one is outstanding.
     */
    private Releasable releasable;
    private HyperlapseSpeedModel mSpeedController;
    /**
     * Mirrors the recording flag last passed to setRecordingViewsVisibleWithTransition and decides
     * which bar onSecondaryClicked opens.
     */
    private boolean mActive = false;
    /**
     * At most one of this and mSpeedHalfActive is true, because each speed handler clears the
     * other flag before toggling its own.
     */
    private boolean mSpeed1xActive = false;
    private boolean mSpeedHalfActive = false;
    /**
     * True only from a recording start whose speed is not auto until the next stop or pause.
     */
    private boolean mSpeedControlsAvailable = false;
    /**
     * Makes the first setControlsEnabled call click the secondary container once, opening a bar
     * without user input.
     */
    private boolean mAutoClickPending = true;
    /**
     * Set while the view reported to onMoreSettingsVisibilityChanged is VISIBLE; it keeps the
     * secondary container hidden and stops the all-speed bar listener from releasing the zoom
     * lock.
     */
    private boolean mPanelHidden = false;
    private final String mToast1xMessage;
    private final String mToastHalfMessage;
    /**
     * Listener for mAllSpeedSeekBar: level changes vibrate and update the speed model, and show or
     * hide events manage the indicator, the secondary container and the zoom lock before
     * forwarding to the app UI.
     */
    private ArcRulerView.LevelListener mAllSpeedListener = new ArcRulerView.LevelListener() {
        @Override
        public void onLevelChanged(int level) {
            HapticFeedbackHelper.getInstance().vibrate();
            // The icon is read back from the model after setLevel, so it reflects the model's
            // state for that level rather than the raw bar value.
            HyperLapseModule.this.mSpeedController.setLevel(level);
            HyperLapseModule.this.indicatorView.setImageResource(HyperLapseModule.this.mSpeedController.getIndicatorIcon());
        }

        @Override
        public void onViewStateChanged(ArcRulerView panel, PanelListener2.ViewState state) {
            CameraActivity activity = HyperLapseModule.this.activityRef.get();
            if (activity == null) {
                Log2.error(HyperLapseModule.LOGGER, "onViewStateChanged() - Can't find camera activity.");
                return;
            }
            if (state == PanelListener2.ViewState.HIDED) {
                // The container returns when recording views are off, or during recording when
                // speed controls are available and sRecording is set; during an auto-speed
                // recording it stays hidden.
                if (!HyperLapseModule.this.mActive || (HyperLapseModule.this.mSpeedControlsAvailable && HyperLapseModule.sRecording)) {
                    HyperLapseModule.this.restoreSecondaryVisibility();
                }
                if (panel instanceof HyperLapseSpeedArcSeekBar) {
                    if (HyperLapseModule.this.indicatorView != null) {
                        HyperLapseModule.this.indicatorView.setVisibility(View.VISIBLE);
                    }
                }
                // This releases the screen lock taken while the panel was open. While mPanelHidden
                // is set, the lock taken in onMoreSettingsVisibilityChanged is kept instead.
                if (!HyperLapseModule.this.mPanelHidden) {
                    HyperLapseModule.this.updateZoomUi(PanelListener2.ViewState.SHOWED);
                }
            } else if (state == PanelListener2.ViewState.SHOWED) {
                if (panel instanceof HyperLapseSpeedArcSeekBar) {
                    if (HyperLapseModule.this.indicatorView != null) {
                        HyperLapseModule.this.indicatorView.setVisibility(View.GONE);
                    }
                }
                // Opening the bar takes the zoom-UI lock; updateZoomUi closes any earlier lock
                // first, and the HIDED branch above releases this one.
                HyperLapseModule.this.updateZoomUi(PanelListener2.ViewState.HIDED);
            }
            // Forwarding comes after the local updates and is skipped entirely when the activity
            // is gone, because of the early return.
            activity.getCameraAppUI().onViewStateChanged(panel, state);
        }
    };
    /**
     * Listener for mRecordingSpeedSeekBar; unlike mAllSpeedListener it gives no haptic feedback
     * and leaves the indicator visibility and the zoom lock untouched.
     */
    private ArcRulerView.LevelListener mRecordingSpeedListener = new ArcRulerView.LevelListener() {
        @Override
        public void onLevelChanged(int level) {
            HyperLapseModule.this.mSpeedController.setLevel(level);
            HyperLapseModule.this.indicatorView.setImageResource(HyperLapseModule.this.mSpeedController.getIndicatorIcon());
        }

        @Override
        public void onViewStateChanged(ArcRulerView panel, PanelListener2.ViewState state) {
            CameraActivity activity = HyperLapseModule.this.activityRef.get();
            if (activity == null) {
                Log2.error(HyperLapseModule.LOGGER, "onViewStateChanged() - Can't find camera activity.");
                return;
            }
            // During recording the container returns only if no 1x or half-speed override is on,
            // since an active override keeps it hidden (see onSpeed1xClicked).
            if (state == PanelListener2.ViewState.HIDED && (!HyperLapseModule.this.mActive || (HyperLapseModule.this.mSpeedControlsAvailable && HyperLapseModule.sRecording && !HyperLapseModule.this.mSpeed1xActive && !HyperLapseModule.this.mSpeedHalfActive))) {
                HyperLapseModule.this.restoreSecondaryVisibility();
            }
            activity.getCameraAppUI().onViewStateChanged(panel, state);
        }
    };

    /**
     * Builds the speed model from the activity's settings and wires views from the inflated
     * layout; super must run first because rootView, moduleLayout and indicatorView are read right
     * after it. The all-speed bar starts at the model's CURRENT_OFFSET, while the recording bar
     * gets its level only when it is opened.
     */
    public HyperLapseModule(final CameraActivity context, View dialog, ValueHolder<Boolean> isRecording, ValueHolder<Void> isPowerShutter) {
        super(context, dialog, isRecording, isPowerShutter);
        this.mSpeedController = new HyperlapseSpeedModel(context, context.getSettingsManager());
        this.indicatorView.setImageResource(this.mSpeedController.getIndicatorIcon());
        this.mAllSpeedSeekBar = (HyperLapseSpeedArcSeekBar) this.rootView.findViewById(R.id.hyperlapse_all_speed_seekbar);
        this.mAllSpeedSeekBar.setIcons(R.array.hyperlapse_speed_icons);
        this.mAllSpeedSeekBar.setDescription(R.array.hyperlapse_speed_descriptions);
        this.mAllSpeedSeekBar.setSceneDescription(R.array.hyperlapse_speed_scene_descriptions);
        this.mAllSpeedSeekBar.setLevel(this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET));
        this.mAllSpeedSeekBar.setInfoLabelListener(context.getCameraAppUI());
        this.mRecordingSpeedSeekBar = (HyperLapseSpeedArcSeekBar) this.rootView.findViewById(R.id.hyperlapse_recording_speed_seekbar);
        this.mRecordingSpeedSeekBar.setIcons(R.array.hyperlapse_speed_recording_icons);
        this.mRecordingSpeedSeekBar.setDescription(R.array.hyperlapse_speed_recording_descriptions);
        this.mRecordingSpeedSeekBar.setSceneDescription(R.array.hyperlapse_speed_recording_scene_descriptions);
        this.mRecordingSpeedSeekBar.setInfoLabelListener(context.getCameraAppUI());
        this.mTutorialView = (RotateImageView) this.rootView.findViewById(R.id.tutorial_view);
        this.mTutorialView.setOnClickListener(view -> onTutorialClicked(view));
        this.mSecondaryContainer = this.rootView.findViewById(R.id.secondary_container);
        this.mSecondaryContainer.setVisibility(View.VISIBLE);
        // This is looked up in moduleLayout, not rootView. Clicks are handled on the whole
        // container, not on this button.
        this.mSecondaryButton = (RotateImageView) this.moduleLayout.findViewById(R.id.secondary_button);
        // The activity is captured so the click can take the zoom lock from its ZoomManager.
        this.mSecondaryContainer.setOnClickListener(view -> onSecondaryClicked(context, view));
        this.mSpeed1xButton = (RotateImageView) this.rootView.findViewById(R.id.recording_speed1x_button);
        this.mSpeedHalfButton = (RotateImageView) this.rootView.findViewById(R.id.recording_speedhalf_button);
        // Both speed buttons start deactivated; their click listeners are attached only when a
        // recording with speed controls begins.
        this.mSpeed1xButton.setActivated(false);
        this.mDeviceInfoArea = this.rootView.findViewById(R.id.recording_device_info_area);
        this.mSpeedHalfButton.setActivated(false);
        this.mBatteryText = (TextView) this.rootView.findViewById(R.id.recording_battery_text);
        this.mStorageText = (TextView) this.rootView.findViewById(R.id.recording_storage_text);
        this.mToast1xMessage = context.getString(R.string.hyperlapse_toast_msg_1x);
        this.mToastHalfMessage = context.getString(R.string.hyperlapse_toast_msg_half);
    }

    /**
     * Collapses any open bar; a bar that is disabled or not VISIBLE is left alone. Only the
     * recording bar is disabled afterwards, so it stays closed until onSecondaryClicked enables
     * it, while the all-speed bar keeps the state set by setControlsEnabled.
     */
    private void resetSeekBars(boolean animated) {
        if (this.mAllSpeedSeekBar.isEnabled() && this.mAllSpeedSeekBar.getVisibility() == View.VISIBLE) {
            this.mAllSpeedSeekBar.hide(animated);
        }
        if (this.mRecordingSpeedSeekBar.isEnabled() && this.mRecordingSpeedSeekBar.getVisibility() == View.VISIBLE) {
            this.mRecordingSpeedSeekBar.hide(animated);
            this.mRecordingSpeedSeekBar.setEnabled(false);
        }
    }

    private void onTutorialClicked(View view) {
        showTips(true);
    }

    /**
     * Opens the bar that matches the current state, primed with the model's CURRENT_OFFSET, and
     * hides the container until that bar's HIDED event restores it.
     */
    private void onSecondaryClicked(CameraActivity context, View view) {
        if (this.mActive) {
            this.mRecordingSpeedSeekBar.setLevel(this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET));
            this.mRecordingSpeedSeekBar.setEnabled(true);
            this.mRecordingSpeedSeekBar.show(true);
        } else {
            this.mAllSpeedSeekBar.setLevel(this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET));
            this.mAllSpeedSeekBar.show(true);
            // The earlier lock is closed first so that replacing it does not leave a second lock
            // outstanding.
            if (this.releasable != null) {
                this.releasable.close();
                this.releasable = null;
            }
            this.releasable = context.getZoomManager().lockZoomUi();
        }
        this.mSecondaryContainer.setVisibility(View.GONE);
    }

    /**
     * Toggles the 1x override and clears half speed, so pressing 1x while half speed is on
     * switches straight to 1x, and pressing it again returns to the bar's level.
     */
    private void onSpeed1xClicked(View view) {
        this.mSpeed1xActive = !this.mSpeed1xActive;
        this.mSpeedHalfActive = false;
        this.mSpeed1xButton.setActivated(this.mSpeed1xActive);
        this.mSpeedHalfButton.setActivated(this.mSpeedHalfActive);
        // An open recording bar is collapsed and its HIDED callback then settles the container;
        // otherwise, during recording, the container is hidden while either override is on.
        if (this.mRecordingSpeedSeekBar.isEnabled() && this.mRecordingSpeedSeekBar.getVisibility() == View.VISIBLE) {
            resetSeekBars(true);
        } else if (sRecording) {
            this.mSecondaryContainer.setVisibility((this.mSpeed1xActive || this.mSpeedHalfActive) ? View.GONE : View.VISIBLE);
        }
        // With 1x on, the model applies it and the indicator shows a fixed 1x icon instead of the
        // model's icon.
        if (this.mSpeed1xActive) {
            this.mSpeedController.applySpeed1x();
            this.indicatorView.setImageResource(R.drawable.timelapse_1x);
            ToastHelper.showTitled(this.mToast1xMessage, null, 3);
            return;
        }
        // Turning 1x off reapplies the level stored as CURRENT_OFFSET, so the speed goes back to
        // what the bar last set, and any toast is hidden.
        int letfOffset = this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
        this.mSpeedController.setLevel(letfOffset);
        this.indicatorView.setImageResource(this.mSpeedController.getIndicatorIcon());
        ToastHelper.hideAll();
    }

    /**
     * Same flow as onSpeed1xClicked for half speed; it is reachable only when sHalfSpeedEnabled
     * let its listener be attached.
     */
    private void onSpeedHalfClicked(View view) {
        this.mSpeed1xActive = false;
        this.mSpeedHalfActive = !this.mSpeedHalfActive;
        this.mSpeed1xButton.setActivated(this.mSpeed1xActive);
        this.mSpeedHalfButton.setActivated(this.mSpeedHalfActive);
        if (this.mRecordingSpeedSeekBar.isEnabled() && this.mRecordingSpeedSeekBar.getVisibility() == View.VISIBLE) {
            resetSeekBars(true);
        } else if (sRecording) {
            this.mSecondaryContainer.setVisibility((this.mSpeed1xActive || this.mSpeedHalfActive) ? View.GONE : View.VISIBLE);
        }
        if (this.mSpeedHalfActive) {
            this.mSpeedController.applySpeedHalf();
            this.indicatorView.setImageResource(R.drawable.timelapse_half);
            ToastHelper.showTitled(this.mToastHalfMessage, null, 3);
            return;
        }
        int letfOffset = this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
        this.mSpeedController.setLevel(letfOffset);
        this.indicatorView.setImageResource(this.mSpeedController.getIndicatorIcon());
        ToastHelper.hideAll();
    }

    /**
     * Always drops the current zoom lock and takes a new one only for HIDED, so HIDED means lock
     * and SHOWED means unlock. If the activity is gone the lock stays released and an error is
     * logged.
     */
    private void updateZoomUi(PanelListener2.ViewState state) {
        if (this.releasable != null) {
            this.releasable.close();
            this.releasable = null;
        }
        if (state == PanelListener2.ViewState.HIDED) {
            CameraActivity activity = this.activityRef.get();
            if (activity == null) {
                Log2.error(LOGGER, "showHideZoomUI() - Can't find camera activity.");
            } else {
                this.releasable = activity.getZoomManager().lockZoomUi();
            }
        }
    }

    private void maybeShowTips() {
        showTips(false);
    }

    /**
     * manual is true from the tutorial button and false from resume. The automatic path shows the
     * dialog only while the tips preference is false (false when unset); showing it stores true,
     * so the automatic dialog appears once per settings store, while the button can always reopen
     * it.
     */
    private void showTips(boolean manual) {
        CameraActivity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        if (manual || !activity.getSettingsManager().getBoolean("default_scope", "pref_hyperlapse_tips_key", false)) {
            HyperlapseGuideDialog2 dialog = new HyperlapseGuideDialog2(activity, activity.getCameraAppUI().getCaptureLayoutHelper());
            dialog.show();
            activity.getSettingsManager().set("default_scope", "pref_hyperlapse_tips_key", true);
        }
    }

    /**
     * Only a GONE container is restored, and never while mPanelHidden is set; an INVISIBLE
     * container is left as it is.
     */
    private void restoreSecondaryVisibility() {
        if (this.mSecondaryContainer.getVisibility() == View.GONE && !this.mPanelHidden) {
            this.mSecondaryContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the given value followed by a percent sign into mBatteryText, so 87 becomes "87%".
     */
    @Override
    public void onAudioLevelChanged(int voicedecibels) {
        if (this.mBatteryText != null) {
            String txt = voicedecibels + "%";
            this.mBatteryText.setText(txt);
        }
    }

    /**
     * Scales by powers of 1024 with one decimal: 1572864 exceeds 1024^2 (1048576) but not 1024^3,
     * so it shows as "1.5M". The comparisons are strict, so exactly 1073741824 shows as "1024.0M"
     * and exactly 1048576 as "1024.0K". String.format uses the default locale, so the decimal
     * separator can differ.
     */
    @Override
    public void onRecordingTimeChanged(long recordingsize) {
        if (this.mStorageText != null) {
            StringBuilder sb = new StringBuilder();
            String sizeText = "";
            if (recordingsize > Math.pow(1024.0d, 3.0d)) {
                sb.append(String.format("%.1f", Double.valueOf(recordingsize / Math.pow(1024.0d, 3.0d))));
                sizeText = "G";
            } else if (recordingsize > Math.pow(1024.0d, 2.0d)) {
                sb.append(String.format("%.1f", Double.valueOf(recordingsize / Math.pow(1024.0d, 2.0d))));
                sizeText = "M";
            } else {
                sb.append(String.format("%.1f", Double.valueOf(recordingsize / Math.pow(1024.0d, 1.0d))));
                sizeText = "K";
            }
            sb.append(sizeText);
            this.mStorageText.setText(sb.toString());
        }
    }

    @Override
    public void onPreviewTouch(MotionEvent ev) {
        // Open bars collapse when a touch starts, not on move or up.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            resetSeekBars(true);
        }
    }

    /**
     * Reports landscape whatever the device orientation is.
     */
    @Override
    protected boolean isLandscape() {
        return true;
    }

    /**
     * Does nothing, so in this class indicatorView visibility changes only through
     * mAllSpeedListener.
     */
    @Override
    public void setIndicatorVisible(boolean visible) {
    }

    /**
     * Entering recording chooses between the speed override buttons and the device info area;
     * leaving recording undoes any override and returns the idle layout.
     */
    @Override
    public void setRecordingViewsVisibleWithTransition(boolean recording, ViewTransitioner viewTransitioner) {
        super.setRecordingViewsVisibleWithTransition(recording, viewTransitioner);
        this.mActive = recording;
        if (recording) {
            // Speed controls are offered only when the model's current speed is not auto.
            this.mSpeedControlsAvailable = !this.mSpeedController.getSpeed().isAuto();
            // An open all-speed bar is collapsed and its HIDED callback then settles the
            // container; otherwise the container is hidden unless speed controls are available and
            // sRecording is set.
            if (this.mAllSpeedSeekBar.isEnabled() && this.mAllSpeedSeekBar.getVisibility() == View.VISIBLE) {
                resetSeekBars(true);
            } else if (!this.mSpeedControlsAvailable || !sRecording) {
                this.mSecondaryContainer.setVisibility(View.GONE);
            }
            this.mTutorialView.setVisibility(View.GONE);
            // With speed controls the method returns before the info area line, so this branch
            // never shows the buttons and mDeviceInfoArea together.
            if (this.mSpeedControlsAvailable) {
                this.mSpeed1xButton.setOnClickListener(view -> onSpeed1xClicked(view));
                this.mSpeed1xButton.setVisibility(View.VISIBLE);
                if (!sHalfSpeedEnabled) {
                    return;
                }
                this.mSpeedHalfButton.setOnClickListener(view -> onSpeedHalfClicked(view));
                this.mSpeedHalfButton.setVisibility(View.VISIBLE);
                return;
            }
            this.mDeviceInfoArea.setVisibility(View.VISIBLE);
            return;
        }
        // Stopping clears any override by restoring the stored level and the model's icon, then
        // removes the button listeners so a tap on a hidden button does nothing.
        this.mSpeedControlsAvailable = false;
        if (this.mSpeed1xActive) {
            this.mSpeed1xActive = false;
            int letfOffset = this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
            this.mSpeedController.setLevel(letfOffset);
            this.indicatorView.setImageResource(this.mSpeedController.getIndicatorIcon());
            this.mSpeed1xButton.setActivated(false);
        }
        this.mSpeed1xButton.setOnClickListener(null);
        this.mSpeed1xButton.setVisibility(View.GONE);
        if (this.mSpeedHalfActive) {
            this.mSpeedHalfActive = false;
            int letfOffset2 = this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
            this.mSpeedController.setLevel(letfOffset2);
            this.indicatorView.setImageResource(this.mSpeedController.getIndicatorIcon());
            this.mSpeedHalfButton.setActivated(false);
        }
        this.mSpeedHalfButton.setOnClickListener(null);
        this.mSpeedHalfButton.setVisibility(View.GONE);
        // If the recording bar is open it is collapsed and, with mActive now false, its HIDED
        // callback restores the container; otherwise the container is shown directly.
        if (this.mRecordingSpeedSeekBar.isEnabled() && this.mRecordingSpeedSeekBar.getVisibility() == View.VISIBLE) {
            resetSeekBars(true);
        } else {
            this.mSecondaryContainer.setVisibility(View.VISIBLE);
        }
        this.mTutorialView.setVisibility(View.VISIBLE);
        this.mDeviceInfoArea.setVisibility(View.GONE);
        // Clears the text written by onAudioLevelChanged and onRecordingTimeChanged so the next
        // recording does not start with stale values.
        this.mBatteryText.setText("");
        this.mStorageText.setText("");
    }

    /**
     * Places overlay views against the capture layout: top margins add a dimension to the top
     * bar's bottom edge, and the container's bottom margin adds a dimension to the layout helper's
     * offset. The layout params are modified in place.
     */
    @Override
    protected void updateIndicatorMargin() {
        super.updateIndicatorMargin();
        CameraActivity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        Resources resources = activity.getResources();
        int indicatorTopMargin = resources.getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top) + ((int) activity.getCameraAppUI().getCaptureLayoutHelper().getTopBarRect().bottom);
        FrameLayout.LayoutParams topBarParams = (FrameLayout.LayoutParams) this.mTutorialView.getLayoutParams();
        topBarParams.topMargin = indicatorTopMargin;
        int deviceInfoTopMargin = resources.getDimensionPixelSize(R.dimen.camera_module_recording_device_info_text_margin_top) + ((int) activity.getCameraAppUI().getCaptureLayoutHelper().getTopBarRect().bottom);
        FrameLayout.LayoutParams topBarParams2 = (FrameLayout.LayoutParams) this.mDeviceInfoArea.getLayoutParams();
        topBarParams2.topMargin = deviceInfoTopMargin;
        int speedBarBottomMargin = activity.getCameraAppUI().getCaptureLayoutHelper().getOffset() + activity.getResources().getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom);
        FrameLayout.LayoutParams bottomBarParams = (FrameLayout.LayoutParams) this.mSecondaryContainer.getLayoutParams();
        bottomBarParams.bottomMargin = speedBarBottomMargin;
        int spdDot1xSize = activity.getResources().getDimensionPixelSize(R.dimen.camera_module_recording_speed1x_button_size);
        int spdDotHalfSize = activity.getResources().getDimensionPixelSize(R.dimen.camera_module_recording_speedhalf_button_size);
        if (sRelayoutEnabled) {
            int shutterbtnSize = activity.getResources().getDimensionPixelSize(R.dimen.bottom_bar_shutter_button_size);
            spdDot1xSize = activity.getResources().getDimensionPixelSize(R.dimen.camera_module_recording_speed1x_button_relayout_size);
            spdDotHalfSize = activity.getResources().getDimensionPixelSize(R.dimen.camera_module_recording_speedhalf_button_relayout_size);
            int bottomBarWidth = (int) activity.getCameraAppUI().getCaptureLayoutHelper().getBottomBarRect().width();
            FrameLayout.LayoutParams spdDot1xParams3 = (FrameLayout.LayoutParams) this.mSpeed1xButton.getLayoutParams();
            spdDot1xParams3.width = spdDot1xSize;
            spdDot1xParams3.height = spdDot1xSize;
            // halfSlotW is the width on each side of the shutter, and each button is centred in
            // its side: with a 1080 px bottom bar, a 200 px shutter and a 120 px button, halfSlotW
            // is 440 and the margin is (440 - 120) / 2 = 160.
            int halfSlotW = (bottomBarWidth - shutterbtnSize) / 2;
            spdDot1xParams3.setMarginEnd((halfSlotW - spdDot1xSize) / 2);
            FrameLayout.LayoutParams spdDotHalfParams = (FrameLayout.LayoutParams) this.mSpeedHalfButton.getLayoutParams();
            spdDotHalfParams.width = spdDotHalfSize;
            spdDotHalfParams.height = spdDotHalfSize;
            spdDotHalfParams.setMarginStart((halfSlotW - spdDotHalfSize) / 2);
        }
        // When the offset is positive, each button is centred vertically in that band: an offset
        // of 168 with a 120 px button gives a bottom margin of 24, and a button taller than the
        // offset gets a negative margin. With relayout off, these sizes come from the plain
        // dimensions, which are not applied to width or height.
        int deviceNavBarHeight = activity.getCameraAppUI().getCaptureLayoutHelper().getOffset();
        if (deviceNavBarHeight > 0) {
            FrameLayout.LayoutParams spdDot1xParams = (FrameLayout.LayoutParams) this.mSpeed1xButton.getLayoutParams();
            spdDot1xParams.bottomMargin = (deviceNavBarHeight - spdDot1xSize) / 2;
            FrameLayout.LayoutParams spdDot1xParams2 = (FrameLayout.LayoutParams) this.mSpeedHalfButton.getLayoutParams();
            spdDot1xParams2.bottomMargin = (deviceNavBarHeight - spdDotHalfSize) / 2;
        }
    }

    /**
     * Passes the new orientation to each rotatable child; the two bars receive it through
     * onItemSelected rather than setOrientation.
     */
    @Override
    public void onOrientationChanged(int orientation, boolean animated) {
        super.onOrientationChanged(orientation, animated);
        if (this.mTutorialView != null) {
            this.mTutorialView.setOrientation(orientation, animated);
        }
        if (this.mSecondaryButton != null) {
            this.mSecondaryButton.setOrientation(orientation, animated);
        }
        if (this.mAllSpeedSeekBar != null) {
            this.mAllSpeedSeekBar.onItemSelected(orientation, animated);
        }
        if (this.mRecordingSpeedSeekBar != null) {
            this.mRecordingSpeedSeekBar.onItemSelected(orientation, animated);
        }
        if (this.mSpeed1xButton != null) {
            this.mSpeed1xButton.setOrientation(orientation, animated);
        }
        if (this.mSpeedHalfButton != null) {
            this.mSpeedHalfButton.setOrientation(orientation, animated);
        }
    }

    @Override
    public boolean shouldShowOzoBadge() {
        return false;
    }

    /**
     * A bar counts as showing whenever it is VISIBLE, even if it is disabled.
     */
    @Override
    public boolean isShowing() {
        return this.mAllSpeedSeekBar.getVisibility() == View.VISIBLE || this.mRecordingSpeedSeekBar.getVisibility() == View.VISIBLE;
    }

    /**
     * mPanelHidden becomes true when the reported visibility is VISIBLE. The container is shown
     * only when that view is not visible, recording views are off and the all-speed bar is closed.
     */
    @Override
    public void onMoreSettingsVisibilityChanged(int visibility) {
        this.mPanelHidden = visibility == View.VISIBLE;
        boolean speedBarVisible = this.mAllSpeedSeekBar.getVisibility() == View.VISIBLE;
        this.mSecondaryContainer.setVisibility((!this.mPanelHidden && !this.mActive && !speedBarVisible) ? View.VISIBLE : View.GONE);
        // With the view up, open bars collapse and the zoom lock is taken; because mPanelHidden is
        // already set, the collapsed bar's HIDED callback does not release that lock.
        if (this.mPanelHidden) {
            resetSeekBars(true);
            updateZoomUi(PanelListener2.ViewState.HIDED);
            return;
        }
        // If the view goes away while the all-speed bar is still open, the lock is kept and that
        // bar's own HIDED event releases it later; otherwise it is released now.
        if (this.mAllSpeedSeekBar.isEnabled() && this.mAllSpeedSeekBar.getVisibility() == View.VISIBLE) {
            return;
        }
        updateZoomUi(PanelListener2.ViewState.SHOWED);
    }

    /**
     * The all-speed bar's enabled state follows the controls; the recording bar is enabled only by
     * onSecondaryClicked.
     */
    @Override
    public void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        this.mAllSpeedSeekBar.setEnabled(enabled);
        // Fires on the first call only, whatever enabled is; callOnClick runs the container's
        // click handler, which opens the bar for the current recording state.
        if (this.mAutoClickPending) {
            this.mAutoClickPending = false;
            this.mSecondaryContainer.callOnClick();
        }
    }

    /**
     * Returns the module to its idle state: overrides are cleared and toasts hidden, the buttons
     * lose their listeners, bars collapse, info texts clear, and the bar and preview-touch
     * listeners are detached until resume.
     */
    @Override
    public void pause() {
        super.pause();
        this.mSpeedControlsAvailable = false;
        if (this.mSpeed1xActive) {
            this.mSpeed1xActive = false;
            int letfOffset = this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
            this.mSpeedController.setLevel(letfOffset);
            this.indicatorView.setImageResource(this.mSpeedController.getIndicatorIcon());
            this.mSpeed1xButton.setActivated(false);
            ToastHelper.hideAll();
        }
        this.mSpeed1xButton.setOnClickListener(null);
        this.mSpeed1xButton.setVisibility(View.GONE);
        if (this.mSpeedHalfActive) {
            this.mSpeedHalfActive = false;
            int letfOffset2 = this.mSpeedController.getValue(HyperlapseSpeedModel.Key.CURRENT_OFFSET);
            this.mSpeedController.setLevel(letfOffset2);
            this.indicatorView.setImageResource(this.mSpeedController.getIndicatorIcon());
            this.mSpeedHalfButton.setActivated(false);
            ToastHelper.hideAll();
        }
        this.mSpeedHalfButton.setOnClickListener(null);
        this.mSpeedHalfButton.setVisibility(View.GONE);
        // false collapses the bars without animation.
        resetSeekBars(false);
        this.mDeviceInfoArea.setVisibility(View.GONE);
        this.mBatteryText.setText("");
        this.mStorageText.setText("");
        // Listeners are detached so panel callbacks do not reach a paused module. resume
        // attaches them again.
        this.mAllSpeedSeekBar.setListener(null);
        this.mRecordingSpeedSeekBar.setListener(null);
        CameraActivity activity = this.activityRef.get();
        if (activity != null) {
            activity.getCameraAppUI().getPreviewOverlay().removeOnPreviewTouchedListener(this);
        } else {
            Log2.error(LOGGER, "pause() - Can't find camera activity.");
        }
    }

    /**
     * Reattaches what pause detached, restores the container and, if the all-speed bar is still
     * open and enabled, takes the zoom lock again to match its open state.
     */
    @Override
    public void resume() {
        super.resume();
        this.mAllSpeedSeekBar.setListener(this.mAllSpeedListener);
        this.mRecordingSpeedSeekBar.setListener(this.mRecordingSpeedListener);
        CameraActivity activity = this.activityRef.get();
        if (activity != null) {
            activity.getCameraAppUI().getPreviewOverlay().addOnPreviewTouchedListener(this);
        } else {
            Log2.error(LOGGER, "resume() - Can't find camera activity.");
        }
        restoreSecondaryVisibility();
        if (this.mAllSpeedSeekBar.isEnabled() && this.mAllSpeedSeekBar.getVisibility() == View.VISIBLE) {
            updateZoomUi(PanelListener2.ViewState.HIDED);
        }
        // Runs on every resume, but the dialog opens automatically only until the tips preference
        // becomes true.
        maybeShowTips();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.hyperlapse_module;
    }
}
