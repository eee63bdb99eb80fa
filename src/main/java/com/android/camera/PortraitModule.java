/*
 * Drives the portrait capture screen's overlay controls. These are three arc seek bars for bokeh
 * level, effect choice and beauty level, a secondary button and two tab icons that open them,
 * indicator and tutorial badges, a countdown, a face-detection overlay and a rotating "processing"
 * image shown during a held shutter. Seek bar listeners write each change into the portrait,
 * beauty and AI-portrait settings objects. resume attaches those listeners and a preview-touch
 * listener. pause detaches them, collapses the controls, cancels the shutter animation and takes
 * down the top hint. The major-top hint id in majorTopLevel is shared by setMajorTopHint,
 * onMoreSettingsVisibilityChanged and pause, each of which reads and changes it under a lock on
 * that object.
 */
package com.android.camera;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.BokehLevelArcSeekBar;
import com.android.camera.ui.BokehTipsDialog;
import com.android.camera.ui.CountDownView;
import com.android.camera.ui.DectectionView;
import com.android.camera.ui.PanelListener2;
import com.android.camera.ui.PortraitRingView;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.ProgressOverlay;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.portrait.EffectArcSeekBar;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.bokeh2.BokehTypes;
import app.camera.defaults.BeautySetting;
import app.camera.defaults.PortraitLevelSetting;
import app.camera.defaults.SuperPortraitSettings;
import app.camera.face.FaceData;
import app.camera.util.HapticFeedbackHelper;
import app.camera2.CameraControl;
import app.camera3.FeatureFlags;
import logging.Log2;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("WeakerAccess")
public class PortraitModule extends ModuleBase implements
        PreviewOverlay.PreviewOverlayListener {

    private final static Log2.LogTag TAG = new Log2.LogTag("PortraitUI");

    // Whether the AI super portrait feature is available
    private final boolean aiSuperPortraitSupported;

    private final DectectionView detectionView;
    private final CountDownView countDownView;
    private final ProgressOverlay progressOverlay;
    private final ImageView shutterView;

    /**
     * Effect list indexed by the setting's effect index: the effect seek bar's level, the
     * indicator badge and getModeTitle all use the same index into this list.
     */
    private final List<BokehTypes.BokehType> effects;
    private final RotateImageView indicatorView;
    private final RotateImageView indicator2View;
    private final RotateImageView tutorialView;

    /**
     * Row holding the effect and beautify tabs; onSecondaryClick shows it and
     * collapseControlsAnimated hides it again.
     */
    private final LinearLayout portraitIcons;
    private final RotateImageView effectIcon;
    private final RotateImageView beautifyIcon;
    private final BokehLevelArcSeekBar bokehSeekBar;
    private final EffectArcSeekBar effectSeekBar;
    private final PortraitRingView beautySeekBar;

    private final MultiToggleImageButton flashToggle;
    private final MultiToggleImageButton hdrToggle;
    private final RotateImageView secondaryButton;
    private final View secondaryContainer;

    /**
     * Optional; null-checked before it is told the holding-shutter animation ended.
     */
    private PortraitListener listener;
    private PortraitLevelSetting portraitLevelSetting;
    private BeautySetting beautySetting;
    /**
     * Stays null when SuperPortraitSettings.isSupported() is false, so every use below is
     * null-checked.
     */
    private SuperPortraitSettings aiPortraitSetting;
    /**
     * Id of the hint currently shown at the major-top position, with values of zero or less
     * meaning none. Each read-then-toast sequence runs inside synchronized on this object, so a
     * stored id and the toast calls for it stay paired.
     */
    private final AtomicInteger majorTopLevel = new AtomicInteger(0);

    /**
     * Last value passed to setIndicator2Visible; onMoreSettingsVisibilityChanged only brings
     * indicator2View back when this is true.
     */
    private boolean indicatorVisible;
    /**
     * True while the more-settings visibility value is 0; it hides the tab row and keeps new hints
     * from being shown.
     */
    private boolean modeDisabled = false;
    private boolean shouldShowNightTips;

    private final Animator holdingShutterAnimator;

    public interface PortraitListener {
        // Called when the holding-shutter animation ends
        void onHoldingShutterEnd();
    }

    /**
     * Looks up every view, builds the settings objects for the given facing and loads the stored
     * levels into the seek bars. Seek bar listeners are not attached here; resume does that.
     */
    public PortraitModule(CameraActivity activity, View parent, CameraControl.CameraFacing facing) {
        super(activity, parent);

        detectionView = (DectectionView) rootView.findViewById(R.id.detection_view);

        shutterView = (ImageView) rootView.findViewById(R.id.shutter_processing);
        // Default processing image; setFrontFlashProcessing swaps it for the front-torch variant.
        shutterView.setImageResource(R.drawable.portrait_processing);
        progressOverlay = (ProgressOverlay) moduleLayout
                .findViewById(R.id.progress_overlay);
        countDownView = (CountDownView) moduleLayout.findViewById(R.id.count_down_view);

        portraitLevelSetting = new PortraitLevelSetting(activity, activity.getSettingsStore());
        beautySetting = new BeautySetting(activity.getSettingsStore());
        if (SuperPortraitSettings.isSupported()) {
            aiPortraitSetting = new SuperPortraitSettings(activity.getSettingsStore());
            aiPortraitSetting.setFrontCamera(facing);
        }
        // Beauty setting is enabled and given the facing before any of its levels are read further
        // down.
        beautySetting.setEnabled(true);
        beautySetting.setFacing(facing);
        effects = BokehTypes.getTypes();

        indicatorView = (RotateImageView) moduleLayout
                .findViewById(R.id.indicator_view);
        // The stored effect index must be a valid position in effects, or get throws
        // IndexOutOfBoundsException.
        indicatorView.setImageResource(effects.get(portraitLevelSetting.getEffectIndex()).badgeRes);
        indicator2View = (RotateImageView) moduleLayout
                .findViewById(R.id.indicator_2_view);
        tutorialView = (RotateImageView) moduleLayout
                .findViewById(R.id.tutorial_view);
        tutorialView.setOnClickListener(this::onTutorialClick);
        portraitIcons = (LinearLayout) moduleLayout.findViewById(R.id.portrait_icons);
        effectIcon = (RotateImageView) portraitIcons.findViewById(R.id.portrait_effect_icon);
        // Effect tab handler: it always clears the beautify tab. It opens bars only when the
        // effect tab was not already selected, so tapping it again does nothing more. The beauty
        // ring is hidden without animation, and the effect and bokeh bars are shown animated.
        effectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beautifyIcon.setSelected(false);
                if (!effectIcon.isSelected()) {
                    effectIcon.setSelected(true);
                    beautySeekBar.hide(false);
                    effectSeekBar.show(true);
                    bokehSeekBar.show(true);
                }
            }
        });
        beautifyIcon = (RotateImageView) portraitIcons.findViewById(R.id.portrait_beautify_icon);
        // Mirror of the effect tab: it hides the effect and bokeh bars at once and shows the
        // beauty ring animated, only on the first tap.
        beautifyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectIcon.setSelected(false);
                if (!beautifyIcon.isSelected()) {
                    beautifyIcon.setSelected(true);
                    effectSeekBar.hide(false);
                    bokehSeekBar.hide(false);
                    beautySeekBar.show(true);
                }
            }
        });
        bokehSeekBar = (BokehLevelArcSeekBar) moduleLayout
                .findViewById(R.id.portrait_level_seekbar);
        // Bar range and start position come from the stored MIN, MAX and CURRENT bokeh levels.
        bokehSeekBar.setRange(portraitLevelSetting.getLevel(PortraitLevelSetting.LevelType.MIN),
                portraitLevelSetting.getLevel(PortraitLevelSetting.LevelType.MAX),
                portraitLevelSetting.getLevel(PortraitLevelSetting.LevelType.CURRENT));
        bokehSeekBar.setInfoLabelListener(activity.getCameraAppUI());
        effectSeekBar = (EffectArcSeekBar) moduleLayout
                .findViewById(R.id.portrait_effect_seekbar);
        effectSeekBar.setEffects(effects);
        effectSeekBar.setLevel(portraitLevelSetting.getEffectIndex());
        // The effect bar reports its info label through the bokeh bar rather than straight to the
        // app UI.
        effectSeekBar.setInfoLabelListener(bokehSeekBar);
        beautySeekBar = (PortraitRingView) moduleLayout
                .findViewById(R.id.beauty_level_seekbar);
        // Also used below for the secondary button's initial tint.
        final int defaultBeautyLevel = beautySetting.getLevel(BeautySetting.LevelType.CURRENT);
        int beautyLevelMin = beautySetting.getLevel(BeautySetting.LevelType.MIN);
        if (SuperPortraitSettings.isSupported()) {
            // Level -1 stands for the AI portrait option
            beautySeekBar.cacheIcon(-1, R.drawable.ai_portrait_off);
            // Extends the lower bound so the ring gets one stop below the lowest beauty level. For
            // example, MIN 0 and MAX 5 become a range of -1 to 5.
            beautyLevelMin = -1;
        }
        beautySeekBar.setRange(beautyLevelMin,
                beautySetting.getLevel(BeautySetting.LevelType.MAX), defaultBeautyLevel);
        beautySeekBar.setInfoLabelListener(activity.getCameraAppUI());
        flashToggle = (MultiToggleImageButton) rootView.findViewById(R.id.flash_toggle_button);
        hdrToggle = (MultiToggleImageButton) rootView.findViewById(R.id.hdr_toggle_button);

        secondaryButton = (RotateImageView) rootView.findViewById(R.id.secondary_button);
        secondaryContainer = moduleLayout.findViewById(R.id.secondary_container);
        // The secondary container is the entry point that opens the tab row, so it starts visible.
        secondaryContainer.setVisibility(View.VISIBLE);
        secondaryContainer.setOnClickListener(this::onSecondaryClick);
        // The ball tint is active only when the feature flag does not disable beauty and the
        // stored level counts as on.
        ColorBallHelper.applyImageTint(secondaryButton, R.color.switch_ball_activated_color, !isBeautyDisabled() && BeautySetting.isBeautyOn(defaultBeautyLevel));

        // Rotation animation on the processing image. It shows the image at start, then hides it
        // and notifies the listener at end.
        holdingShutterAnimator = AnimatorInflater.loadAnimator(activity, R.animator.rotate);
        holdingShutterAnimator.setTarget(shutterView);
        holdingShutterAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log2.info(TAG, "mHoldingShutterAnimator - onAnimationStart");
                shutterView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log2.info(TAG, "mHoldingShutterAnimator - onAnimationEnd");
                // Animator also delivers onAnimationEnd after cancel(), so a cancel from pause
                // hides the image and notifies the listener too.
                shutterView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onHoldingShutterEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        aiSuperPortraitSupported = FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.AI_SUPER_PORTRAIT_SUPPORTED");
        // Read once here and not refreshed later.
        shouldShowNightTips = shouldShowNightTips();
    }

    /**
     * Falls back to true when there is no activity reference or the activity is gone. Otherwise it
     * returns the stored flag, which defaults to false when unset.
     */
    private boolean shouldShowNightTips() {
        boolean result = true;
        if (activityRef != null) {
            CameraActivity cameraActivity = (CameraActivity) activityRef.get();
            if (cameraActivity == null) {
                return result;
            }

            result = cameraActivity.getSettingsStore().getBoolean("default_scope", "pref_night_ai_portrait_tips_key", false);
        }
        return result;
    }

    private void collapseControls() {
        collapseControlsAnimated(true);
    }

    /**
     * The tabs stop taking clicks until onSecondaryClick turns them back on. Each visible bar is
     * hidden with or without animation. The secondary container is restored here only when no bar
     * was visible. When a bar was visible, the effect and beauty listeners restore it from the
     * HIDED state via refreshIcons; the bokeh listener ignores view states.
     */
    private void collapseControlsAnimated(boolean hideAnim) {
        effectIcon.setClickable(false);
        beautifyIcon.setClickable(false);
        boolean hasVisibleControls = false;
        if (bokehSeekBar.getVisibility() == View.VISIBLE) {
            bokehSeekBar.hide(hideAnim);
            hasVisibleControls = true;
        }
        if (effectSeekBar.getVisibility() == View.VISIBLE) {
            effectSeekBar.hide(hideAnim);
            hasVisibleControls = true;
        }
        if (beautySeekBar.getVisibility() == View.VISIBLE) {
            beautySeekBar.hide(hideAnim);
            hasVisibleControls = true;
        }
        portraitIcons.setVisibility(View.GONE);
        if (!hasVisibleControls) {
            // While the mode is disabled the container is kept hidden rather than shown.
            secondaryContainer.setVisibility(modeDisabled ? View.GONE : View.VISIBLE);
        }
    }

    private void onTutorialClick(View view) {
        showBokehTips();
    }

    /**
     * Opens the tabs. Clearing the effect tab's selection before callOnClick makes its handler
     * take the selection branch, so the effect and bokeh bars always open here. If beauty is
     * disabled the tab row stays gone, but those bars still open.
     */
    private void onSecondaryClick(View view) {
        portraitIcons.setVisibility(isBeautyDisabled() ? View.GONE : View.VISIBLE);
        effectIcon.setClickable(true);
        beautifyIcon.setClickable(true);
        effectIcon.setSelected(false);
        effectIcon.callOnClick();
        secondaryContainer.setVisibility(View.GONE);
    }

    private void showBokehTips() {
        showBokehTipsDialog(true);
    }

    /**
     * With force true the stored "already shown" flag is ignored. The flag is set after each
     * display, so the non-forced path shows the dialog at most once per stored flag.
     */
    private void showBokehTipsDialog(boolean force) {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (!force && activity.getSettingsStore().getBoolean("default_scope", "pref_bokeh_tips_key", false)) {
            return;
        }
        BokehTipsDialog dialog = new BokehTipsDialog(activity, activity.getCameraAppUI().getCaptureLayoutHelper());
        dialog.show();
        activity.getSettingsStore().set("default_scope", "pref_bokeh_tips_key", true);
    }

    private void showBokehTipsIfFirstTime() {
        showBokehTipsDialog(false);
    }

    /**
     * When disabled the tab row is hidden. Otherwise, if the row is already gone, the secondary
     * container is brought back so the controls can be reopened.
     */
    private void refreshIcons() {
        if (modeDisabled) {
            portraitIcons.setVisibility(View.GONE);
        } else if (portraitIcons.getVisibility() == View.GONE) {
            secondaryContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A positive id is stored and shown with duration -1 unless the mode is disabled; the id is
     * stored either way, so onMoreSettingsVisibilityChanged can show it later. An id of zero or
     * less clears the slot and re-issues a positive old id with duration 0. For example, 7 then 0
     * shows 7 with -1, then shows 7 with 0.
     */
    public void setMajorTopHint(int messageId) {
        synchronized (majorTopLevel) {
            int old = majorTopLevel.getAndSet(messageId);
            if (messageId > 0) {
                if (!modeDisabled) {
                    ToastHelper.showForDuration(messageId, ToastHelper.ToastPosition.MAJOR_TOP, -1);
                }
            } else {
                if (old > 0) {
                    ToastHelper.showForDuration(old, ToastHelper.ToastPosition.MAJOR_TOP, 0);
                }
            }
        }
    }

    /**
     * Only ACTION_DOWN collapses the controls. With beauty disabled the tab row never shows, so
     * any touch-down collapses whichever bars are open.
     */
    @Override
    public void onPreviewTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (portraitIcons.getVisibility() == View.VISIBLE || isBeautyDisabled()) {
                collapseControls();
            }
        }
    }

    /**
     * Bokeh bar changes are persisted straight away with a haptic tick; view-state changes are
     * ignored.
     */
    private ArcRulerView.LevelListener bokehLevelListener = new ArcRulerView.LevelListener() {
        @Override
        public void onLevelChanged(int currentLevel) {
            HapticFeedbackHelper.getInstance().vibrate();
            portraitLevelSetting.setLevel(currentLevel);
        }

        @Override
        public void onViewStateChanged(ArcRulerView uiView, PanelListener2.ViewState viewState) {

        }
    };

    /**
     * After storing the new effect index, CURRENT is read again so the bokeh bar shows whatever
     * level the setting now reports. The bar is re-shown and the badge switches to the chosen
     * effect.
     */
    private ArcRulerView.LevelListener effectListener = new ArcRulerView.LevelListener() {
        @Override
        public void onLevelChanged(int currentLevel) {
            HapticFeedbackHelper.getInstance().vibrate();
            portraitLevelSetting.setEffectIndex(currentLevel);
            bokehSeekBar.setLevel(portraitLevelSetting.getLevel(PortraitLevelSetting.LevelType.CURRENT));
            bokehSeekBar.show(true);
            indicatorView.setImageResource(effects.get(currentLevel).badgeRes);
        }

        @Override
        public void onViewStateChanged(ArcRulerView uiView, PanelListener2.ViewState viewState) {
            CameraActivity cameraActivity = activityRef.get();
            if (cameraActivity == null) {
                Log2.warn(TAG, "onViewStateChanged() - Can't find camera activity.");
                return;
            }

            // HIDED lets refreshIcons restore the secondary container. SHOWING and HIDING keep it
            // hidden while a bar is on screen. The state is always forwarded to the app UI
            // afterward.
            if (viewState == PanelListener2.ViewState.HIDED) {
                refreshIcons();
            } else if (viewState == PanelListener2.ViewState.SHOWING
                    || viewState == PanelListener2.ViewState.HIDING) {
                secondaryContainer.setVisibility(View.GONE);
            }

            cameraActivity.getCameraAppUI().onViewStateChanged(uiView, viewState);
        }
    };

    private ArcRulerView.LevelListener beautyLevelListener = new ArcRulerView.LevelListener() {

        // The same level, possibly -1, goes to both the beauty setting and the AI-portrait
        // setting. The secondary button's tint follows whether the new level counts as on.
        @Override
        public void onLevelChanged(int currentLevel) {
            CameraActivity cameraActivity = activityRef.get();
            if (cameraActivity == null) {
                Log2.warn(TAG, "onProgressChanged() - Can't find camera activity.");
                return;
            }
            HapticFeedbackHelper.getInstance().vibrate();
            if (beautySetting != null) {
                beautySetting.setLevel(currentLevel);
                ColorBallHelper.applyImageTint(secondaryButton, R.color.switch_ball_activated_color, !isBeautyDisabled() && BeautySetting.isBeautyOn(currentLevel));
            }
            if (aiPortraitSetting != null) {
                aiPortraitSetting.saveSuperPortrait(currentLevel);
            }
        }

        @Override
        public void onViewStateChanged(ArcRulerView uiView, PanelListener2.ViewState viewState) {
            CameraActivity cameraActivity = activityRef.get();
            if (cameraActivity == null) {
                Log2.warn(TAG, "onViewStateChanged() - Can't find camera activity.");
                return;
            }
            if (viewState == PanelListener2.ViewState.HIDED) {
                refreshIcons();
            } else if (viewState == PanelListener2.ViewState.SHOWING
                    || viewState == PanelListener2.ViewState.HIDING) {
                secondaryContainer.setVisibility(View.GONE);
            }
            cameraActivity.getCameraAppUI().onViewStateChanged(uiView, viewState);
        }
    };

    public void onLevelChanged(int currentLevel) {
        // Do nothing.
    }

    /**
     * Brings back the secondary container and tutorial view that onCaptureStart hid.
     */
    public void resetCountDown() {
        countDownView.cancelCountDown();
        showSecondaryViews();
    }

    /**
     * Clearing the target means the animator no longer holds the processing view after the module
     * is destroyed.
     */
    @Override
    public void destroy() {
        super.destroy();
        Log2.info(TAG, "mHoldingShutterAnimator - clear target");
        holdingShutterAnimator.setTarget(null);
    }

    public void hideDetection() {
        detectionView.clearResults();
    }

    public void showSecondaryViews() {
        secondaryContainer.setVisibility(View.VISIBLE);
        tutorialView.setVisibility(View.VISIBLE);
    }

    public boolean isFaceDetected() {
        return detectionView.hasFaces();
    }

    /**
     * Title is the string resource of the currently stored effect in effects.
     */
    public String getModeTitle() {
        int portraitType = portraitLevelSetting.getEffectIndex();
        return rootView.getResources().getString(effects.get(portraitType).firebaseNameRes);
    }

    /**
     * Countdown and progress overlay follow the new preview bounds, then the icon margins are
     * recomputed from the preview rect.
     */
    @Override
    public void onPreviewRectChanged(RectF previewBounds) {
        super.onPreviewRectChanged(previewBounds);
        countDownView.onPreviewAreaChanged(previewBounds);
        progressOverlay.setBounds(previewBounds);
        refreshIconLayout();
    }

    public boolean isCountDownActive() {
        return countDownView.isCountingDown();
    }

    /**
     * Reads the feature flag on each call rather than caching it.
     */
    public boolean isBeautyDisabled() {
        return FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_PORTRAIT_BEAUTY");
    }

    public boolean isHoldingShutterAnimating() {
        return holdingShutterAnimator.isRunning();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.portrait_module;
    }

    /**
     * True while any of the three bars is visible.
     */
    @Override
    public boolean isShowing() {
        return bokehSeekBar.getVisibility() == View.VISIBLE
                || effectSeekBar.getVisibility() == View.VISIBLE
                || beautySeekBar.getVisibility() == View.VISIBLE;
    }

    public void setFlashSelected(boolean enabled) {
        flashToggle.setSelected(enabled);
    }

    /**
     * A value of 0 disables the mode. Badges and the tutorial follow that state, with indicator2
     * only restored if it was last set visible. Controls are always collapsed. A stored hint is
     * then re-shown with showAt while disabled, or with duration -1 when enabled.
     */
    @Override
    public void onMoreSettingsVisibilityChanged(int value) {
        modeDisabled = value == 0;

        int visibility = modeDisabled ? View.GONE : View.VISIBLE;
        if (indicator2View != null && indicatorVisible) {
            indicator2View.setVisibility(visibility);
        }
        if (indicatorView != null) {
            indicatorView.setVisibility(visibility);
        }
        if (tutorialView != null) {
            tutorialView.setVisibility(visibility);
        }
        collapseControls();

        synchronized (majorTopLevel) {
            int messageId = majorTopLevel.get();
            if (messageId > 0) {
                if (modeDisabled) {
                    ToastHelper.showAt(messageId, ToastHelper.ToastPosition.MAJOR_TOP);
                } else {
                    ToastHelper.showForDuration(messageId, ToastHelper.ToastPosition.MAJOR_TOP, -1);
                }
            }
        }
    }

    public void setHdrSelected(boolean selected) {
        hdrToggle.setSelected(selected);
    }

    /**
     * Programmatic beauty change: it vibrates only when the ring is on screen. It updates the
     * setting, the tint and the ring, but unlike the ring's listener it does not write the
     * AI-portrait setting.
     */
    public void setBeautyLevel(int level) {
        CameraActivity cameraActivity = activityRef.get();
        if (cameraActivity == null) {
            Log2.warn(TAG, "onProgressChanged() - Can't find camera activity.");
            return;
        }
        if (beautySeekBar.getVisibility() == View.VISIBLE) {
            HapticFeedbackHelper.getInstance().vibrate();
        }
        if (beautySetting != null) {
            beautySetting.setLevel(level);
            ColorBallHelper.applyImageTint(secondaryButton, R.color.switch_ball_activated_color, !isBeautyDisabled() && BeautySetting.isBeautyOn(level));
        }
        if (beautySeekBar != null) {
            beautySeekBar.setLevel(level);
        }
    }

    @Override
    public void setControlsEnabled(boolean enable) {
        bokehSeekBar.setEnabled(enable);
        effectSeekBar.setEnabled(enable);
        beautySeekBar.setEnabled(enable);
    }

    /**
     * Switches both settings to the new facing, then picks a level. A stored level that counts as
     * on is kept. Otherwise the level becomes -1 when AI portrait is enabled, or 0 when it is not;
     * for example, stored 0 with AI portrait on gives -1.
     */
    public void setCameraFacing(CameraControl.CameraFacing newCameraFacing) {
        boolean isAiPortraitOn = false;
        if (aiPortraitSetting != null) {
            aiPortraitSetting.setFrontCamera(newCameraFacing);
            isAiPortraitOn = aiPortraitSetting.isSuperPortraitEnabled();
        }
        if (beautySetting != null) {
            beautySetting.setFacing(newCameraFacing);
            final int level = beautySetting.readLevel(
                    BeautySetting.LevelType.CURRENT, true);

            int definedBeautyLevel = BeautySetting.isBeautyOn(level) ? level :
                    (isAiPortraitOn ? -1 : 0);
            setBeautyLevel(definedBeautyLevel);
        }
    }

    public void setCountDownListener(CountDownView.CountDownListener countDownListener) {
        countDownView.setCountDownStatusListener(countDownListener);
    }

    public void setFaces(List<FaceData> faces) {
        detectionView.setFaces(faces);
    }

    /**
     * Clears and takes down any stored hint, stops detection and cancels the shutter animation,
     * which fires its end callback. Controls are collapsed before the seek bar listeners and the
     * preview-touch listener are detached; resume reattaches them.
     */
    @Override
    public void pause() {
        super.pause();
        synchronized (majorTopLevel) {
            int messageId = majorTopLevel.getAndSet(0);
            if (messageId > 0) {
                ToastHelper.showForDuration(messageId, ToastHelper.ToastPosition.MAJOR_TOP, 0);
            }
        }
        detectionView.pause();
        if (holdingShutterAnimator.isRunning()) {
            holdingShutterAnimator.cancel();
        }
        collapseControls();
        bokehSeekBar.setListener(null);
        effectSeekBar.setListener(null);
        beautySeekBar.setListener(null);

        CameraActivity cameraActivity = activityRef.get();
        if (cameraActivity != null) {
            cameraActivity.getCameraAppUI().getPreviewOverlay().removeOnPreviewTouchedListener(this);
        } else {
            Log2.warn(TAG, "pause() - Can't find camera activity.");
        }
    }

    public void setIndicator2Visible(boolean visible) {
        if (indicator2View != null) {
            indicator2View.setVisibility(visible ? View.VISIBLE : View.GONE);
            indicatorVisible = visible;
        }
    }

    /**
     * Attaches the seek bar and preview-touch listeners that pause removed, restores the secondary
     * container if needed, and shows the bokeh tips on first use.
     */
    @Override
    public void resume() {
        super.resume();
        detectionView.resume();
        bokehSeekBar.setListener(bokehLevelListener);
        effectSeekBar.setListener(effectListener);
        beautySeekBar.setListener(beautyLevelListener);

        CameraActivity cameraActivity = activityRef.get();
        if (cameraActivity != null) {
            cameraActivity.getCameraAppUI().getPreviewOverlay().addOnPreviewTouchedListener(this);
        } else {
            Log2.warn(TAG, "resume() - Can't find camera activity.");
        }
        refreshIcons();
        showBokehTipsIfFirstTime();
    }

    public void setFrontFlashProcessing(boolean flag) {
        shutterView.setImageResource(flag ? R.drawable.portrait_processing_fronttorch : R.drawable.portrait_processing);
    }

    /**
     * The countdown starts and the controls collapse without animation. Secondary and tutorial
     * views stay hidden until resetCountDown or showSecondaryViews.
     */
    public void onCaptureStart(int seconds) {
        countDownView.startCountDown(seconds);
        collapseControlsAnimated(false);
        secondaryContainer.setVisibility(View.GONE);
        tutorialView.setVisibility(View.GONE);
    }

    public void setListener(PortraitListener listener) {
        this.listener = listener;
    }

    /**
     * Icons rotate through setOrientation, while the seek bars take the same angle through
     * onItemSelected.
     */
    @Override
    public void onOrientationChanged(int degree, boolean animation) {
        if (indicatorView != null) {
            indicatorView.setOrientation(degree, animation);
        }
        if (indicator2View != null) {
            indicator2View.setOrientation(degree, animation);
        }
        if (tutorialView != null) {
            tutorialView.setOrientation(degree, animation);
        }
        if (secondaryButton != null) {
            secondaryButton.setOrientation(degree, animation);
        }
        if (effectIcon != null) {
            effectIcon.setOrientation(degree, animation);
        }
        if (beautifyIcon != null) {
            beautifyIcon.setOrientation(degree, animation);
        }
        if (bokehSeekBar != null) {
            bokehSeekBar.onItemSelected(degree, animation);
        }
        if (beautySeekBar != null) {
            beautySeekBar.onItemSelected(degree, animation);
        }
        if (effectSeekBar != null) {
            effectSeekBar.onItemSelected(degree, animation);
        }
        if (countDownView != null) {
            countDownView.setOrientation(degree, animation);
        }
    }

    /**
     * Does nothing if the activity is gone. Top margins are measured from the preview's bottom
     * edge; for example, a 40 px dimen with the preview bottom at 1200 gives 1240. The indicator
     * and tutorial share that margin, and indicator2 uses its own dimen. The tab row and the
     * secondary container get bottom margins from the layout helper offset plus their own dimens,
     * reusing the topMargin variable.
     */
    private void refreshIconLayout() {
        CameraActivity cameraActivity = activityRef.get();
        if (cameraActivity != null) {
            Resources resources = cameraActivity.getResources();
            int indicatorTopMargin = resources.getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top)
                    + (int) cameraActivity.getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().bottom;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
            layoutParams.topMargin = indicatorTopMargin;
            int topMargin = resources.getDimensionPixelSize(R.dimen.camera_module_indicator2_view_margin_top);
            layoutParams = (FrameLayout.LayoutParams) indicator2View.getLayoutParams();
            topMargin += (int) cameraActivity.getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().bottom;
            layoutParams.topMargin = topMargin;

            // The tutorial view shares the indicator's top margin
            layoutParams = (FrameLayout.LayoutParams) tutorialView.getLayoutParams();
            layoutParams.topMargin = indicatorTopMargin;

            layoutParams = (FrameLayout.LayoutParams) portraitIcons.getLayoutParams();
            topMargin = resources.getDimensionPixelSize(R.dimen.portrait_module_portrait_icons_margin_bottom);
            topMargin += cameraActivity.getCameraAppUI().getCaptureLayoutHelper().getOffset();
            layoutParams.bottomMargin = topMargin;

            if (secondaryContainer != null) {
                layoutParams = (FrameLayout.LayoutParams) secondaryContainer.getLayoutParams();
                topMargin = cameraActivity.getCameraAppUI().getCaptureLayoutHelper().getOffset();
                topMargin += cameraActivity.getResources().getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom);
                layoutParams.bottomMargin = topMargin;
            }
        }
    }
}
