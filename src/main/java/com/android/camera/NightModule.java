/*
 * Drives the overlay for night capture mode: the countdown, the face detection view, the tutorial
 * button, the mode indicator and the night guide dialog. updateSceneModes sets darkVision and
 * tripod from the scene list, and from them showTutorial. The tutorial visibility calls and the
 * tips calls read showTutorial. The guide dialog opens automatically through maybeShowTips when
 * controls are enabled, and a flag in the settings store then records that it was shown. A
 * tutorial click opens the guide again without storing that flag. While the more-settings panel is
 * visible, the tutorial is hidden and a zoom UI lock is held.
 */
package com.android.camera;

import android.content.res.Resources;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.ui.CountDownView;
import com.android.camera.ui.DectectionView;
import com.android.camera.ui.NightGuideDialog;
import com.android.camera.ui.RotateImageView;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraAppUI;
import app.camera.face.FaceData;
import app.camera2.CameraControl.PhotoRequest.NightScene;
import logging.Log2;
import app.camera.defaults.SettingsStore;
import common.Releasable;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NightModule extends CaptureModeBase {

    private static final Log2.LogTag LOGGER = new Log2.LogTag("NightUI");

    /**
     * Zoom UI lock held while the more-settings panel is visible. Each visibility change that
     * finds the activity closes any previous lock before taking a new one, so at most one lock is
     * held.
     */
    private Releasable moreSettingsHandle;

    /**
     * Field initialisers run after the super constructor returns, so moduleLayout is already set
     * when these lookups happen.
     */
    private final RotateImageView indicatorView = moduleLayout.findViewById(R.id.indicator_view);
    private final RotateImageView tutorialView = moduleLayout.findViewById(R.id.tutorial_view);
    protected final CountDownView countDownView;
    private final DectectionView detectionView;
    private final MultiToggleImageButton flashToggle;
    private final AutoStateToggleImageButton nightModeButton;
    /**
     * While this is true, isEnabledOnAllModules reports the module as disabled.
     */
    private final AtomicBoolean suspended;
    /**
     * Both scene flags are set from the latest scene list and passed to the night guide dialog.
     */
    private boolean darkVision;
    private boolean tripod;
    /**
     * True when either scene flag is set. It gates the tutorial visibility and the guide dialog.
     */
    private boolean showTutorial;

    public NightModule(final CameraActivity cameraActivity, View view) {
        super(cameraActivity, view);
        // A tutorial click reopens the guide with saveTips false, so the stored flag that says the
        // guide was shown is left as it is.
        tutorialView.setOnClickListener(this::onTutorialClick);
        // The countdown is looked up in the module layout, while the detection view and the
        // buttons below are looked up in the root view.
        countDownView = moduleLayout.findViewById(R.id.count_down_view);

        detectionView = rootView.findViewById(R.id.detection_view);
        flashToggle = rootView.findViewById(R.id.flash_toggle_button);
        nightModeButton = rootView.findViewById(R.id.night_mode_button);
        suspended = new AtomicBoolean(false);
        darkVision = false;
        tripod = false;
        showTutorial = false;
        // Registers three mode values with 1 as the initial selection; updateNightMode later picks
        // among them through setMapObject.
        nightModeButton.initMapObjects(new Integer[]{1,
                        3,
                        2},
                1);
    }

    private void onTutorialClick(View view) {
        showNightTips(false);
    }

    /**
     * Places the tutorial and indicator views below the top bar: the top margin is the dimension
     * resource plus the bar's bottom edge, so a 16 px resource and a bar ending at 120 px give
     * 136. onPreviewRectChanged calls this, so the margins follow layout changes.
     */
    private void updateTopMargin() {
        final CameraActivity cameraActivity = activityRef.get();
        // When activityRef no longer yields the activity, the margins stay unchanged.
        if (cameraActivity == null) {
            return;
        }
        Resources resources = cameraActivity.getResources();
        final int topMargin
                = resources.getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top) +
                (int) cameraActivity.getCameraAppUI().getCaptureLayoutHelper().getTopBarRect().bottom;
        ((FrameLayout.LayoutParams) tutorialView.getLayoutParams()).topMargin = topMargin;
        if (indicatorView != null) {
            ((FrameLayout.LayoutParams) indicatorView.getLayoutParams()).topMargin = topMargin;
        }
    }

    @Override
    public boolean isEnabledOnAllModules() {
        boolean notSuspended;
        // The module counts as enabled only when the base class agrees and the suspended flag is
        // false.
        synchronized (suspended) {
            notSuspended = !suspended.get();
        }
        return super.isEnabledOnAllModules() && notSuspended;
    }

    public void onCountDownFinished() {
        // Cancels the countdown and shows again the tutorial that onCountDown hid.
        countDownView.cancelCountDown();
        showTutorialIfNeeded();
    }

    /** Redraws the night views after the night selfie engine reports progress. */
    public void refreshTick() {
        moduleLayout.invalidate();
    }

    public void startDetection() {
        // Clears the previous detection results before a new detection run.
        detectionView.clearResults();
    }

    public void showTutorialIfNeeded() {
        // The tutorial is shown only when a dark vision or tripod scene is active.
        if (showTutorial && tutorialView != null) {
            tutorialView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isCountDownRunning() {
        return countDownView.isCountingDown();
    }

    public void setFlashSelected(boolean selected) {
        flashToggle.setSelected(selected);
    }

    public void setCountDownListener(CountDownView.CountDownListener countDownListener) {
        countDownView.setCountDownStatusListener(countDownListener);
    }

    @Override
    public void onPreviewRectChanged(RectF rectF) {
        // The base class handles the new preview rect first; then the countdown and the top
        // margins are laid out again to match it.
        super.onPreviewRectChanged(rectF);
        countDownView.onPreviewAreaChanged(rectF);
        updateTopMargin();
    }

    public void setFaces(List<FaceData> faces) {
        detectionView.setFaces(faces);
    }

    public void updateSceneModes(List<NightScene> sceneModes) {
        // A null or empty list clears both flags. For example, [TRIPOD] gives darkVision false,
        // tripod true and showTutorial true.
        if (sceneModes != null && !sceneModes.isEmpty()) {
            darkVision = sceneModes.contains(NightScene.DARK_VISION);
            tripod = sceneModes.contains(NightScene.TRIPOD);
        } else {
            darkVision = false;
            tripod = false;
        }
        showTutorial = darkVision || tripod;
    }

    /**
     * Applies a night mode value in three places: the top bar drawable, the indicator view and the
     * mode button.
     */
    public void updateNightMode(int nightMode) {
        final CameraActivity cameraActivity = activityRef.get();
        if (cameraActivity != null) {
            SettingsStore settingsManager = cameraActivity.getSettingsManager();
            String nightSetting = null;
            if (settingsManager != null) {
                // The stored preference stays null when there is no settings store, and null never
                // equals the DARK_VISION value.
                nightSetting = settingsManager.getString("default_scope", "pref_camera_night_mode_key");
            }
            // Mode 3, or a stored preference equal to the DARK_VISION value, selects the
            // dark-white bar drawable; every other case passes 0.
            cameraActivity.getCameraAppUI().setBarSize((nightMode == 3 || NightScene.DARK_VISION.getValue().equals(nightSetting)) ? R.drawable.night_mode_dark_white : 0, 3);
        }
        if (indicatorView != null) {
            // The indicator is visible only for mode value 4.
            indicatorView.setVisibility(nightMode == 4 ? View.VISIBLE : View.GONE);
        }
        nightModeButton.setMapObject(nightMode);
    }

    /**
     * No dialog is shown when the activity, the settings store or the app UI is missing, or when
     * no scene needs the tutorial.
     */
    public void showNightTips(boolean saveTips) {
        final CameraActivity cameraActivity = activityRef.get();
        if (cameraActivity == null) {
            return;
        }
        final SettingsStore settingsManager = cameraActivity.getSettingsManager();
        final CameraAppUI cameraAppUI = cameraActivity.getCameraAppUI();
        if (settingsManager == null || cameraAppUI == null || !showTutorial) {
            return;
        }

        // The current scene flags are passed to the dialog.
        NightGuideDialog nightGuideDialog = new NightGuideDialog(
                cameraActivity, cameraActivity.getCameraAppUI().getCaptureLayoutHelper(),
                false, darkVision, tripod);
        nightGuideDialog.show();
        // Only maybeShowTips passes true, so the stored flag is set once the automatic guide has
        // been shown.
        if (saveTips) {
            settingsManager.set("default_scope", "pref_night_tips_key", true);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.night_module;
    }

    public void maybeShowTips() {
        final CameraActivity cameraActivity = activityRef.get();
        if (cameraActivity == null) {
            return;
        }
        final SettingsStore settingsManager = cameraActivity.getSettingsManager();
        if (settingsManager == null) {
            return;
        }
        // The guide opens automatically only while the stored flag is unset (it defaults to false)
        // and a scene needs the tutorial. showNightTips(true) then sets the flag, so this happens
        // only once.
        if (!settingsManager.getBoolean("default_scope", "pref_night_tips_key", false) && showTutorial) {
            showNightTips(true);
        }
    }

    public void onCountDown(int secondsLeft) {
        // The tutorial is hidden while the countdown runs, and onCountDownFinished shows it again.
        countDownView.startCountDown(secondsLeft);
        if (showTutorial && tutorialView != null) {
            tutorialView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMoreSettingsVisibilityChanged(int visibility) {
        boolean visible = false;
        if (visibility == View.VISIBLE) {
            visible = true;
        }
        Log2.info(LOGGER, "onMoreSettingsVisibilityChanged() = " + visible);

        if (activityRef != null) {
            final CameraActivity cameraActivity = activityRef.get();
            if (cameraActivity == null) {
                Log2.warn(LOGGER, "onMoreSettingsVisibilityChanged() - Can't find camera activity.");
                return;
            }

            // Closing the previous lock first keeps repeated VISIBLE calls from stacking locks,
            // because the zoom UI returns only after every lock is closed.
            if (moreSettingsHandle != null) {
                moreSettingsHandle.close();
                moreSettingsHandle = null;
            }
            if (visible) {
                // lockZoomUi returns null when no zoom overlay is bound; the null check above then
                // skips the close on the next change.
                moreSettingsHandle = cameraActivity.getZoomManager().lockZoomUi();
            }
        }

        // close tutorial when more setting view is open.
        if (tutorialView != null && showTutorial) {
            // When the panel closes, the tutorial is shown again, but only if a scene needs it.
            tutorialView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setControlsEnabled(boolean visible) {
        super.setControlsEnabled(visible);
        if (tutorialView != null) {
            // Disabling the controls hides the tutorial and skips the tips check.
            if (!visible) {
                tutorialView.setVisibility(View.GONE);
                return;
            }
            tutorialView.setVisibility(showTutorial ? View.VISIBLE : View.GONE);
            // Enabling the controls again is the point that can trigger the one-time guide dialog.
            maybeShowTips();
        }
    }

    @Override
    public void resume() {
        super.resume();
        detectionView.resume();
        // Capture is disabled on each resume, after the base class and the detection view have
        // resumed.
        setCaptureEnabled(false);
    }

    @Override
    public void pause() {
        super.pause();
        detectionView.pause();
    }

    @Override
    public void onOrientationChanged(int orientation, boolean orientationCompensationChanged) {
        // After the base class, rotates the tutorial, the countdown and the indicator to the new
        // orientation.
        super.onOrientationChanged(orientation, orientationCompensationChanged);
        if (tutorialView != null) {
            tutorialView.setOrientation(orientation, orientationCompensationChanged);
        }
        if (countDownView != null) {
            countDownView.setOrientation(orientation, orientationCompensationChanged);
        }
        if (indicatorView != null) {
            indicatorView.setOrientation(orientation, orientationCompensationChanged);
        }
    }
}
