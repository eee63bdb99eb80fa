/*
 * Drives the on-screen controls of a dual-camera video screen on top of VideoModuleUi: a pause
 * button, a tutorial button, a recording-time label, a hint message and two DualCameraSwitch
 * pickers placed around a hotspot. The constructor finds the views, shows the guide dialog if it
 * has never been shown, and inflates the switch layout; initViews must run before any switch
 * method is used. Switch and hint visibility depend on three pieces of shared state:
 * switchesShown, uiHidden and hideState, with hideState guarded by lock. Orientation updates are
 * stored in deviceOrientation and then used to rotate the recording label and the audio badge.
 */
package com.android.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.ui.DualCameraSwitch;
import com.android.camera.ui.DualSightGuideDialog;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.VideoRecordOverlay;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.widget.AnimatedRecordingTextView;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraAppUI;

import common.ValueHolder;

public class DualSightModule extends VideoModuleUi {
    /**
     * 0 hides the hint; 1 places it at a fixed top margin; 2 places it at the hotspot's y (see
     * layoutHintMessage).
     */
    private int hintMode = 0;
    private FrameLayout lensLayout;
    private TextView hintMessage;
    private int topMode = 0;
    private int bottomMode = 0;
    /**
     * Guards hideState so that setTransitionState and the restore path of
     * setRecordingViewsVisibleWithTransition do not interleave.
     */
    private final Object lock = new Object();
    private final ImageView pauseButton2;
    /**
     * Holds a View visibility constant: updateHintVisibility passes it straight to setVisibility,
     * so 0 means VISIBLE.
     */
    private int hideState = 0;
    private int deviceOrientation = 0;
    private DualCameraSwitch bottomSwitch;
    private DualCameraSwitch topSwitch;
    private final VideoRecordOverlay recordOverlay;
    private final AnimatedRecordingTextView recordingText;
    private final RotateImageView tutorialView;
    /**
     * Stays false until layoutSwitch has positioned a switch, which keeps the switches from being
     * made visible before they have margins.
     */
    private boolean switchesShown = false;
    /**
     * Cached so that an audio badge created later by showOzoAudioBadge starts with the current
     * indicator visibility.
     */
    private boolean indicatorVisible;
    /**
     * Set to the visible flag of setRecordingViewsVisibleWithTransition, so it is true while the
     * recording views are shown.
     */
    private boolean uiHidden = false;

    public DualSightModule(CameraActivity activity, View parent, ValueHolder<Boolean> pauseHolder) {
        super(activity, parent, pauseHolder, null);
        recordOverlay = (VideoRecordOverlay) rootView.findViewById(R.id.video_overlay);
        recordOverlay.setCaptureLayoutHelper(activity.getCameraAppUi().getCaptureLayoutHelper());
        recordingText = (AnimatedRecordingTextView) rootView.findViewById(R.id.recording_area);
        pauseButton2 = (ImageView) recordOverlay.findViewById(R.id.recording_pause_button);

        // The lambda captures only the holder, and toggling it is the whole pause action.
        pauseButton2.setOnClickListener(v -> onPauseClick(pauseHolder, v));

        tutorialView = (RotateImageView) rootView.findViewById(R.id.tutorial_view);
        tutorialView.setOnClickListener(this::onTutorialClicked);

        // Shows the guide dialog only if the stored preference says it has not been shown yet.
        showTipsOnce();
        initViews();
        // Called after initViews because the switches do not exist before it runs; this raises
        // them above their siblings in the parent's drawing order.
        topSwitch.bringToFront();
        bottomSwitch.bringToFront();
    }

    @Override
    protected void updateIndicatorMargin() {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // The top margin is the dimension plus the preview rect's bottom edge, so the indicator
        // sits that far below the preview's bottom.
        int indicatorMarginTop = activity.getResources()
                .getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top);
        int extraMarginTop = (int) activity.getCameraAppUi()
                .getCaptureLayoutHelper().getPreviewRect().bottom;

        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
        lp.topMargin = indicatorMarginTop + extraMarginTop;
    }

    private void updateRecordingAreaRotation() {
        CameraActivity activity = activityRef.get();
        if (recordingText == null || activity == null) {
            return;
        }
        Resources resources = activity.getResources();
        CameraAppUI appUi = activity.getCameraAppUi();
        if (resources == null
                || appUi == null
                || appUi.getCaptureLayoutHelper() == null
                || appUi.getCaptureLayoutHelper().getPreviewRect() == null
                || appUi.getPreviewArea() == null) {
            return;
        }

        // The label is placed from the preview geometry. For example, a preview bottom of 1500 and
        // a minimum height of 100 give eMarginTop (1500 - 100) / 2 = 700 when the device is
        // upright.
        final float recordingAreaMinHeight = resources
                .getDimension(R.dimen.recording_area_min_height);
        float recordingAreaHorizontalMargin = recordingAreaMinHeight / 2f
                + resources.getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top);
        float bottomSpace = appUi.getCaptureLayoutHelper().getPreviewRect().bottom;
        int eMarginTop = ((int) bottomSpace - (int) recordingAreaMinHeight) / 2;
        ObjectAnimator animX = null;
        ObjectAnimator animY = null;
        float rightSpace = appUi.getPreviewArea().right;
        float verticalCenter = (appUi.getPreviewArea().bottom
                - recordingAreaMinHeight) / 2f;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) recordingText
                .getLayoutParams();
        // Any orientation other than 0, 90, 180 or 270 leaves animX and animY null, so the method
        // returns after setting the margins and runs no animation.
        switch (deviceOrientation) {
            case 0:
                // fall-through

            case 180:
                lp.setMargins(0, eMarginTop, 0, 0);
                animX = ObjectAnimator.ofFloat(recordingText,
                        View.TRANSLATION_X,
                        0);
                animY = ObjectAnimator.ofFloat(recordingText,
                        View.TRANSLATION_Y,
                        0);
                break;
            case 90:
                // At 90 and 270 the label is shifted half the preview width left or right and
                // moved to the preview's vertical center, with a side margin of half its minimum
                // height plus the indicator top margin.
                lp.setMargins((int) recordingAreaHorizontalMargin, 0, 0, 0);
                animX = ObjectAnimator.ofFloat(recordingText,
                        View.TRANSLATION_X,
                        -rightSpace / 2);
                animY = ObjectAnimator.ofFloat(recordingText,
                        View.TRANSLATION_Y,
                        verticalCenter);
                break;
            case 270:
                lp.setMargins(0, 0, (int) recordingAreaHorizontalMargin, 0);
                animX = ObjectAnimator.ofFloat(recordingText,
                        View.TRANSLATION_X,
                        rightSpace / 2);
                animY = ObjectAnimator.ofFloat(recordingText,
                        View.TRANSLATION_Y,
                        verticalCenter);
                break;
        }
        // Rotates from the label's current orientation to the negative device angle, which
        // counter-rotates the text so it stays upright.
        ObjectAnimator anim = ObjectAnimator.ofFloat(recordingText,
                View.ROTATION,
                recordingText.getOrientation(),
                -deviceOrientation);
        AnimatorSet animset = new AnimatorSet();
        if (animX == null || animY == null) {
            return;
        }
        animset.playTogether(anim, animX, animY);
        // A zero duration applies all three properties at once instead of animating them.
        animset.setDuration(0);
        animset.start();
    }

    private void onTutorialClicked(View view) {
        showTutorial();
    }

    /**
     * Wired as the top switch's expand listener in setSwitchCallback, so expanding the top switch
     * collapses the bottom one.
     */
    private void expandBottomSwitch() {
        bottomSwitch.collapse();
    }

    /**
     * The mirror of expandBottomSwitch: expanding the bottom switch collapses the top one.
     */
    private void expandTopSwitch() {
        topSwitch.collapse();
    }

    /**
     * Sets a switch's margins from the hotspot and marks the switches as shown. If the activity
     * has been collected, nothing changes.
     */
    private void layoutSwitch(DualCameraSwitch cameraSwitch,
            PointF hotSpot, boolean isTop, boolean bottomProfile) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cameraSwitch.getLayoutParams();
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (bottomProfile) {
            if (isTop) {
                lp.rightMargin = 0;
                lp.topMargin = 0;
                lp.bottomMargin = activityRef.get().getResources()
                        .getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom)
                        + activity.getCameraAppUi().getCaptureLayoutHelper().getOffset();
            } else {
                int sWidth = activityRef.get().getResources()
                        .getDimensionPixelSize(R.dimen.dual_switcher_width);
                lp.rightMargin = activity.getCameraAppUi().getSurfaceWidth()
                        - (int) hotSpot.x;
                // Bottom-profile lower switch: its right edge is measured from the hotspot x, and
                // it is raised 1.5 switch widths above the hotspot. With a width of 60 and a y of
                // 1000, topMargin is 910.
                lp.topMargin = (int) hotSpot.y - (int) (sWidth * 1.5);
                lp.bottomMargin = 0;
            }
        } else {
            // Other profile: the two switches are set half the margin dimension away from the
            // hotspot on each side. With a surface height of 2000, a y of 1200 and a dimension of
            // 40, the top switch gets bottomMargin 820 and the bottom switch gets topMargin 1220.
            int margins = activityRef.get().getResources()
                    .getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom)
                    / 2;
            lp.rightMargin = 0;
            if (isTop) {
                lp.topMargin = 0;
                lp.bottomMargin = activity.getCameraAppUi().getSurfaceHeight()
                        - (int) hotSpot.y + margins;
            } else {
                lp.bottomMargin = 0;
                lp.topMargin = (int) hotSpot.y + margins;
            }
        }
        cameraSwitch.setLayoutParams(lp);
        cameraSwitch.requestLayout();
        switchesShown = true;
        setSwitchesVisibility(View.VISIBLE);
    }

    private void setSwitchesVisibility(int visibility) {
        // Hiding always wins: while uiHidden is set or hideState is GONE, any request becomes
        // GONE.
        if (uiHidden || hideState == View.GONE) {
            visibility = View.GONE;
        }

        // A request to show the switches is ignored until they have been laid out, but GONE always
        // applies.
        if (switchesShown || visibility == View.GONE) {
            topSwitch.setVisibility(visibility);
            bottomSwitch.setVisibility(visibility);
        }
    }

    private void showTutorial() {
        showTipsDialog(true);
    }

    private void showTipsDialog(boolean forced) {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // Unless forced by the tutorial button, the dialog appears only while the preference is
        // still false. Showing it sets the preference to true, so automatic display happens at
        // most once per stored setting.
        if (!forced && activity.getSettingsManager().getBoolean("default_scope", "pref_dualsight_tips_key", false)) {
            return;
        }

        final DualSightGuideDialog dualSightDiglog = new DualSightGuideDialog(activity, activity.getCameraAppUi().getCaptureLayoutHelper());
        dualSightDiglog.show();
        activity.getSettingsManager().set("default_scope", "pref_dualsight_tips_key", true);
    }

    private void showTipsOnce() {
        showTipsDialog(false);
    }

    private static void onPauseClick(ValueHolder<Boolean> pauseHolder, View v) {
        boolean pause = pauseHolder.get();
        pauseHolder.update(!pause);
    }

    /**
     * Lays out the top switch first and then the bottom switch, each with the same profile.
     */
    public void layoutSwitches(PointF hotspot, boolean bottomProfile) {
        PointF switch2HotSpot = hotspot;
        int sWidth = activityRef.get().getResources()
                .getDimensionPixelSize(R.dimen.dual_relativeLayout_width);
        if (!bottomProfile) {
            CameraActivity activity = activityRef.get();
            if (activity != null) {
                switch2HotSpot.x = activity.getCameraAppUi().getSurfaceWidth() - sWidth;
            }
        }
        layoutSwitch(topSwitch, hotspot, true, bottomProfile);
        layoutSwitch(bottomSwitch, switch2HotSpot, false, bottomProfile);
    }

    @Override
    public void showOzoAudioBadge() {
        // Records whether a badge existed before super ran, so the margins and state below are
        // applied only to a badge created by this call.
        boolean newImage = ozoImageView == null;
        super.showOzoAudioBadge();
        if (newImage && ozoImageView != null) {
            Resources r = activityRef.get().getAndroidContext().getResources();
            int marginTop = r.getDimensionPixelSize(R.dimen.dualcam_tutorial_margin_top);
            int marginRight = r.getDimensionPixelSize(
                R.dimen.camera_module_indicator_view_margin_end);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                    ozoImageView.getLayoutParams();
            lp.topMargin = marginTop;
            lp.rightMargin = marginRight;
            // A newly created badge takes the last known orientation and cached indicator
            // visibility, since earlier updates could not reach it.
            ozoImageView.setOrientation(deviceOrientation);
            ozoImageView.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        indicatorVisible = visible;
        super.setIndicatorVisible(visible);
    }

    @Override
    public void setPauseButtonVisible(boolean visible) {
        // Overrides the base class so that the pause button inside this module's overlay is the
        // one that changes.
        pauseButton2.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setRecordingViewsVisibleWithTransition(boolean visible, ViewTransitioner transitioner) {
        uiHidden = visible;
        super.setRecordingViewsVisibleWithTransition(visible, transitioner);
        // When the recording views appear, the tutorial button and switches are hidden and the
        // label is re-placed for the current orientation.
        if (visible) {
            if (transitioner != null) {
                transitioner.fadeOutAll(new View[] { tutorialView, topSwitch, bottomSwitch },
                    null);
            } else {
                tutorialView.setVisibility(View.GONE);
                topSwitch.setVisibility(View.GONE);
                bottomSwitch.setVisibility(View.GONE);
            }
            updateRecordingAreaRotation();
        } else {
            synchronized (lock) {
                // Restores the controls only when no transition is hiding them (hideState 0). With
                // a transitioner all three views fade in; without one, the switches return only
                // after they have been laid out.
                if (hideState == 0) {
                    if (transitioner != null) {
                        transitioner.fadeInAll(new View[] { tutorialView, topSwitch,
                                        bottomSwitch },
                                null);
                    } else {
                        tutorialView.setVisibility(View.VISIBLE);
                        if (switchesShown) {
                            topSwitch
                                    .setVisibility(View.VISIBLE);
                            bottomSwitch
                                    .setVisibility(
                                            View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Left empty because this module has no zoom view; getZoomView likewise returns null.
     */
    @Override
    public void setZoomViewVisible(boolean visible) {
    }

    @Override
    public void setRecordingState(boolean paused) {
        // While paused, the button shows the record image, used to resume; otherwise it shows the
        // pause image.
        pauseButton2.setImageResource(paused ? R.drawable.camera_btn_record
                : R.drawable.camera_btn_pause);
        if (recordingText != null) {
            recordingText.setPaused(paused);
        }
    }

    @Override
    public void setRecordingText(String text) {
        recordingText.setText(text);
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        // Only the indicator margin depends on the preview rect here; the label is re-placed on
        // orientation or recording-visibility changes.
        updateIndicatorMargin();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dualsight_module;
    }

    @Override
    public ZoomManager.ZoomUi getZoomView() {
        return null;
    }

    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) activityRef.get()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the attach flag has no effect, and then added to the lens
        // container by hand.
        lensLayout = (FrameLayout) inflater.inflate(
                R.layout.dualsight_switch, null, true);
        ViewGroup lensView = (ViewGroup) rootView.findViewById(R.id.dual_sight_lens_layout);
        lensView.addView(lensLayout);
        // Looked up from rootView after addView, so views from the inflated switch layout can be
        // found there. Only the top switch is marked as top.
        topSwitch = (DualCameraSwitch) rootView
                .findViewById(R.id.dual_top_switch);
        topSwitch.markAsTop();
        bottomSwitch = (DualCameraSwitch) rootView
                .findViewById(R.id.dual_bottom_switch);
        hintMessage = (TextView) rootView
                .findViewById(R.id.marco_hint_message);
    }

    public void enableSwitches(boolean enable) {
        topSwitch.setEnabled(enable);
        bottomSwitch.setEnabled(enable);
    }

    public void removeLensLayout() {
        // Runs on the UI thread because it changes the view tree. Clearing the field makes a
        // repeat call do nothing.
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lensLayout != null) {
                    ViewGroup parent = (ViewGroup) lensLayout
                            .getParent();
                    parent.removeView(lensLayout);
                    lensLayout = null;
                }
            }
        });
    }

    /**
     * Both switches report to the same callback, while the expand listeners are cross-wired so
     * each switch collapses the other.
     */
    public void setSwitchCallback(DualCameraSwitch.Callback l) {
        topSwitch.setCallback(l);
        bottomSwitch.setCallback(l);

        topSwitch.setSwitchExpandListener(this::expandBottomSwitch);
        bottomSwitch.setSwitchExpandListener(this::expandTopSwitch);
    }

    public void setSwitchesEnabled(boolean enabled) {
        topSwitch.setEnabled(enabled);
        bottomSwitch.setEnabled(enabled);
    }

    @Override
    public void onOrientationChanged(int orientation, boolean animation) {
        recordOverlay.setOrientation(orientation, animation);
        bottomSwitch.onItemSelected(orientation, animation);
        topSwitch.onItemSelected(orientation, animation);
        tutorialView.setOrientation(orientation, animation);
        // Must be stored before updateRecordingAreaRotation, which reads it to choose the label's
        // placement and rotation.
        deviceOrientation = orientation;
        if (ozoImageView != null) {
            ozoImageView.setOrientation(orientation);
        }
        updateRecordingAreaRotation();
    }

    public void setTransitionState(int state) {
        // Holding the lock keeps hideState and the fade direction consistent with
        // setRecordingViewsVisibleWithTransition. The hint is updated before the activity check,
        // so it follows the new state even if the activity is gone.
        synchronized (lock) {
            hideState = state;
            updateHintVisibility();
            CameraActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ViewTransitioner transitioner = activity.getCameraAppUi().getCaptureOverlayState();
            // Controls fade in and the app UI switches mode only for state 0 while the recording
            // views are not shown; every other case fades them out and enters record mode.
            if (state == 0 && !uiHidden) {
                transitioner.fadeInAll(new View[] { tutorialView, topSwitch,
                                bottomSwitch },
                        null);
                activity.getCameraAppUi().switchMode(true, true);
            } else {
                transitioner.fadeOutAll(new View[] { tutorialView, topSwitch,
                                bottomSwitch },
                        null);
                activity.getCameraAppUi().enterRecordMode();
            }
        }
    }

    public void setSwitchModes(int topMode, int bottomMode) {
        this.topMode = topMode;
        this.bottomMode = bottomMode;
        // Each switch gets its own mode first and the other switch's mode second.
        topSwitch.refreshItems(topMode, bottomMode);
        bottomSwitch.refreshItems(bottomMode, topMode);
        updateHintVisibility();
    }

    public void layoutHintMessage(PointF hotSpot, boolean hasHintMessage) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hintMessage
                .getLayoutParams();
        // Mode 3 on either switch shows the hint. For example, top 1, bottom 3 and no existing
        // hint message select hintMode 2 at the hotspot's y; top 3 selects hintMode 1 at the fixed
        // tutorial margin.
        if (topMode == 3 || bottomMode == 3) {
            if ((topMode != 3) && !hasHintMessage) {
                hintMode = 2;
                lp.topMargin = (int) hotSpot.y;
            } else {
                hintMode = 1;
                lp.topMargin = activityRef.get().getResources()
                        .getDimensionPixelSize(R.dimen.dualcam_tutorial_margin_top);
            }
        } else {
            hintMode = 0;
        }

        hintMessage.setLayoutParams(lp);
        hintMessage.requestLayout();
        updateHintVisibility();
    }

    public void updateHintVisibility() {
        // A shown hint takes hideState as its visibility, so transitions hide it together with the
        // switches.
        hintMessage.setVisibility(hintMode == 0 ? View.GONE : hideState);
    }
}
