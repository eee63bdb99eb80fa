/*
 * Builds and drives the overlay controls of the photo capture screen: status indicators, the
 * beauty level ruler, the auto-night toggle and hint, manual saturation and colour-temperature
 * adjusters, recording and burst overlays, the countdown and detection results. Settings are
 * observed through listeners run on the given executor, and each listener's Releasable handle is
 * kept and closed before it is replaced. The listeners write fields such as nightModeState,
 * hdrAlwaysOn and autoNightEnabled, which updateManualAdjUi, updateAutoNightContainer and
 * updateDarkVisionToast read back, gated by the panel viewState. onCaptureSettingChanged has to
 * run before initManualAdj, because it sets manualAdjEnabled. resume and pause attach and detach
 * the beauty listeners, and releaseSettingObservers closes the setting handles.
 */
package com.android.camera;

import app.camera.defaults.CameraDefaults;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.BeautyLevelBar;
import com.android.camera.ui.CameraRecordingLayout;
import com.android.camera.ui.CountDownView;
import com.android.camera.ui.DectectionView;
import com.android.camera.ui.ManualAdjustControlOverlay;
import com.android.camera.ui.NightGuideDialog;
import com.android.camera.ui.OzoImageView;
import com.android.camera.ui.PanelListener2;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.SuperNightSelfieSwitch;
import com.android.camera.ui.VerticalSeekBar;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.widget.AnimatedRecordingTextView;
import com.android.camera.widget.ExpandableSwitch;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraAppUI;
import app.camera3.CameraContext;

import barcode.BarCode;
import flash.ScreenFlashController;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import logging.Log2;

import app.camera.defaults.BeautySetting;
import app.camera.defaults.PreferenceValue;
import app.camera.defaults.SettingsStore;
import app.camera.defaults.SuperPortraitSettings;

import app.camera.face.FaceData;

import supplier.ValueSupplier;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import common.Releasable;
import async.Scheduler;
import observable.Setting;
import observable.Settings2;
import common.ValueHolder;

import app.camera.util.ColorUtil;
import app.camera.util.HapticFeedbackHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the beauty ruler's level listener, the preview overlay's touch listener and the screen
 * flash colour listener, so one instance is registered with all three sources.
 */
public class PhotoUI extends CaptureModeBase implements ArcRulerView.LevelListener, PreviewOverlay.PreviewOverlayListener,
        ScreenFlashController.ColorListener {
    protected static final Log2.LogTag TAG = new Log2.LogTag("PhotoUI");
    // Gradient used to tint the colour temperature capsule.
    private static final int[] CCT_GRADIENT_COLORS = {0xFF008AFF, 0xFFFFFFFF, 0xFFFF843D};
    /**
     * Stops for CCT_GRADIENT_COLORS, matched by index from 0 to 1. The colour temperature updater
     * in initManualAdj passes ColorUtil.getColorFromGradient a fraction in this span, so a
     * fraction of 0.5 lands on the middle entry.
     */
    private static final float[] CCT_GRADIENT_POSITIONS = {0.0F, 0.5F, 1.0F};

    /**
     * State indices of autoNightButton. The constructor applies STATE_ON when the stored switch is
     * true, and the button listener writes the preference only for these two indices, ignoring any
     * other state.
     */
    private final int STATE_OFF = 0;
    private final int STATE_ON = 1;
    /**
     * Auto-hide delay for the manual control overlay. Each interaction with the reset button, a
     * seek bar, the status overlay or exposure availability removes the pending hide and posts it
     * again, so the 5000 ms restart from the last touch.
     */
    private final long MANUAL_ADJ_HIDE_DELAY_MS = 5000L;

    protected OzoImageView ozoImage;
    protected View ozoBadgeView;
    /**
     * Requested badge visibility, kept because setOzoVisible only touches a badge that already
     * exists; showOzoBadge applies it when it inflates the badge later.
     */
    protected boolean ozoVisible;
    /**
     * Last value given to setIndicatorVisible. setOzoVisible reads it so that hiding the badge
     * brings the indicator back only if it had been shown.
     */
    protected boolean indicatorShown;
    /**
     * Set by setHdIndicator and read by showRecordingUi, so the HD view reappears after recording
     * only if it was showing before.
     */
    protected boolean hdShown;
    protected FrameLayout indicatorLayout;
    protected final CountDownView countDownView;

    /**
     * Kept so the HDR mode listener can re-apply the current night mode state once hdrAlwaysOn
     * changes.
     */
    private Setting<Integer> nightModeStateSetting;
    /**
     * Zoom UI lock held while the beauty ruler is showing or more settings are visible. It is
     * always closed before a new lock is taken, so locks never stack.
     */
    private Releasable bottomBarHandle;
    private Setting<CameraControl.PhotoRequest.HdrPlusMode> hdrModeSetting;
    /**
     * Non-null while the panel or more settings keeps the night selfie switch hidden. While it is
     * set, setNightSelfieSwitchEnabled only records the flag, and closing the handle applies it.
     */
    private Releasable nightSelfieSwitchHandle;
    /**
     * Read by setControlsEnabled so that re-enabling controls during recording keeps the tutorial
     * button hidden.
     */
    private boolean recordingUiShown;
    /**
     * True only on the front camera when super portrait is supported. It gates every tutorial
     * button change and the night portrait tips.
     */
    private boolean tutorialAvailable;
    private BeautyLevelBar.BeautifyListener beautifyListener;
    /**
     * Outstanding handles from hideBeautyControls. A handle restores its control only when its
     * removal leaves this list empty. pause and resume empty the list.
     */
    private List<Releasable> activeHandles = new ArrayList<>();
    private boolean recordLockShown = false;
    /**
     * Requested visibility of the night selfie switch, remembered while a handle hides the switch
     * so the handle's close can restore it. Guarded by its own monitor as well as being atomic.
     */
    private final AtomicBoolean selfieSwitchEnabled = new AtomicBoolean(false);
    /**
     * Last device orientation in degrees. updateRecordingTextLayout only places the label for 0,
     * 90, 180 and 270.
     */
    private int orientation = 0;
    /**
     * Set while an auto-night capture blocks controls. While it is set, setControlsEnabled leaves
     * the beauty ruler's enabled state alone.
     */
    private final AtomicBoolean autoNightBlocked = new AtomicBoolean(false);
    /**
     * Main-looper handler, used only to post and cancel hideManualControlRunnable.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Releasable nightModeStateHandle = null;
    private Releasable processDurationHandle = null;
    /**
     * Latest night mode state. It is 0 by default, after pause, when no setting is bound and while
     * HDR is always on. The manual adjust, auto-night container and dark vision toast logic all
     * read it.
     */
    private int nightModeState = 0;
    /**
     * Latest process duration, -1 when no setting is bound. Storing it triggers an auto-night
     * container refresh.
     */
    private int processDuration = -1;
    private boolean autoNightEnabled = true;
    private Releasable autoNightSettingHandle = null;
    /**
     * Panel state coming from the beauty ruler or markPanelShown. Night mode and manual adjust UI
     * only come forward while it is HIDED; any other state hides them.
     */
    private PanelListener2.ViewState viewState = PanelListener2.ViewState.HIDED;
    private Releasable hdrHandle = null;
    private boolean manualControlShown = false;
    private BooleanValueProvider<Integer> saturationSetting = null;
    private BooleanValueProvider<Integer> colorTempSetting = null;
    /**
     * Both defaults stay -1 until initManualAdj reads them, and resetManualAdj writes these values
     * back into the settings.
     */
    private int saturationDefault = -1;
    private int colorTempDefault = -1;
    private Range<Integer> saturationRange = null;
    private Range<Integer> colorTempRange = null;
    /**
     * True while the colour temperature differs from its default. updateAutoColorTemperature then
     * leaves the capsule and seek bar alone, so the auto value never overwrites a manual choice.
     */
    private boolean colorTempChanged = false;
    /**
     * initManualAdj binds this to whether both manual values equal their defaults. It starts TRUE,
     * so before initialisation the reset, hide and burst logic treat the values as default.
     */
    private BooleanValueProvider<Boolean> manualDefault = new BooleanValueProvider<>(Boolean.TRUE);
    /**
     * Mirrors the more-settings panel. While true, the auto-night container and manual adjust UI
     * stay hidden and the beauty container is not restored.
     */
    private boolean moreSettingsVisible = false;
    private boolean manualStatusShown = false;
    private final Scheduler executor;
    private final DectectionView detectionView;
    private final RotateImageView indicatorView;
    private final RotateImageView hdView;
    private final BeautyLevelBar beautyLevelSeekBar;
    private final RotateImageView secondaryButton;
    private final View secondaryContainer;
    private final RotateImageView tutorialView;
    private BeautySetting beautySetting;
    private SuperPortraitSettings superPortraitSettings;
    private ValueHolder<Boolean> beautifyToggle;
    private final boolean superPortraitSupported;
    private boolean motionSettingEnabled;
    /**
     * Starts from the capture mode features and is re-evaluated in onCaptureSettingChanged. The
     * auto-night views are looked up only when it was true at construction, so later code
     * null-checks autoNightContainer and autoNightButton.
     */
    private boolean autoNightSupported;
    private final View autoNightContainer;
    private final MultiToggleImageButton autoNightButton;
    private Setting<Boolean> autoNightSwitch;
    private boolean lhdrSupported;
    /**
     * True when the HDR mode is ON or HDR_PLUS. setNightModeState then forces the state to 0.
     */
    private boolean hdrAlwaysOn;
    /**
     * manualAdjSupported decides whether the manual adjust views were looked up. manualAdjEnabled
     * comes from the current capture settings and gates all manual adjust behaviour.
     */
    private boolean manualAdjSupported;
    private boolean manualAdjEnabled;
    /**
     * Holds the listener and binding handles made in initManualAdj. releaseSettingObservers closes
     * it and sets it to null.
     */
    private CompositeDisposable manualAdjHandles;
    private final ManualAdjustControlOverlay manualStatusOverlay;
    private final ManualAdjustControlOverlay manualControlOverlay;
    private final RotateImageView manualResetButton;
    /**
     * Null when manual adjust is unsupported. Calls to hasCallbacks and removeCallbacks with it
     * occur only on paths gated by manualAdjEnabled, manualControlShown or manualStatusShown.
     */
    private final Runnable hideManualControlRunnable;
    private final VerticalSeekBar saturationSeekBar;
    private final VerticalSeekBar cctSeekBar;
    private final TextView capsuleSaturationText;
    private final ImageView capsuleCctBg;
    private final ImageView capsuleCctImage;
    private final MultiToggleImageButton flashToggle;
    private final MultiToggleImageButton hdrToggle;
    private final CameraRecordingLayout recordOverlay;
    private final AnimatedRecordingTextView recordingText;
    private final ImageView recordPauseButton;
    private final ImageView recordSnapButton;
    private final ImageView recordLock;
    private final TextView burstText;
    private final ZoomManager.ZoomUi zoomView;
    private final SuperNightSelfieSwitch superNightSelfieSwitch;
    private final ImageView shutterProcessing;
    /**
     * Not final because destroy clears it. Readers copy it to a local first and return when it is
     * null.
     */
    private Animator holdingShutterAnimator;

    /**
     * Looks up every view, wires click and state listeners, and seeds the beauty and auto-night
     * controls from stored settings. Views for auto night and manual adjust are looked up only
     * when the capture mode supports them and are null otherwise. The record buttons and zoom view
     * are null when the layout has no record overlay.
     */
    public PhotoUI(CameraActivity activity, View container,
                   ValueHolder<Boolean> onCaptureToggled,
                   ValueHolder<Void> onCaptureClicked,
                   ValueHolder<Boolean> beautifyToggle,
                   BeautySetting beautySetting,
                   SuperPortraitSettings superPortraitSettings,
                   OneCameraCaptureSetting.CaptureMode features,
                   Scheduler executor) {
        super(activity, container);

        this.executor = executor;
        detectionView = (DectectionView) rootView.findViewById(R.id.detection_view);
        indicatorView = (RotateImageView) moduleLayout.findViewById(R.id.indicator_view);
        hdView = (RotateImageView) moduleLayout.findViewById(R.id.hd_view);
        indicatorLayout = (FrameLayout) rootView.findViewById(R.id.indicator_layout);
        countDownView = (CountDownView) moduleLayout.findViewById(R.id.count_down_view);
        beautyLevelSeekBar = (BeautyLevelBar) moduleLayout.findViewById(R.id.beauty_level_seekbar);
        secondaryButton = (RotateImageView) moduleLayout.findViewById(R.id.secondary_button);
        secondaryContainer = moduleLayout.findViewById(R.id.secondary_container);
        tutorialView = (RotateImageView) moduleLayout.findViewById(R.id.tutorial_view);
        if (tutorialView != null) {
            tutorialView.setOnClickListener(this::onTutorialClicked);
        }
        this.beautySetting = beautySetting;
        this.superPortraitSettings = superPortraitSettings;
        // beautySetting has to be assigned first, because isBeautySupported tests that field.
        // beautifyToggle stays null when beauty is unsupported.
        if (isBeautySupported()) {
            this.beautifyToggle = beautifyToggle;
            int currentLevel = beautySetting.getLevel(BeautySetting.LevelType.CURRENT);
            int minLevel = beautySetting.getLevel(BeautySetting.LevelType.MIN);
            // With super portrait, the ruler gains an extra step at -1 with its own icon, so the
            // minimum drops to -1. For example, MIN 0 and MAX 10 give a ruler range of -1 to 10.
            if (SuperPortraitSettings.isSupported()) {
                beautyLevelSeekBar.setLevelIcon(-1, R.drawable.ai_portrait_off);
                minLevel = -1;
            }
            beautyLevelSeekBar.setRange(minLevel, beautySetting.getLevel(BeautySetting.LevelType.MAX), currentLevel);
            secondaryContainer.setVisibility(View.VISIBLE);
            secondaryContainer.setOnClickListener(this::onSecondaryContainerClicked);
            // The round button is tinted with the activated colour only when the current level
            // counts as beauty on, and it is re-tinted whenever the level changes.
            ColorBallHelper.applyImageTint(secondaryButton, R.color.switch_ball_activated_color,
                    BeautySetting.isBeautyOn(currentLevel));
            beautyLevelSeekBar.setInfoLabelListener(activity.getCameraAppUI());
        }
        superPortraitSupported = SuperPortraitSettings.isSupported();
        motionSettingEnabled = CameraDefaults.isMotionEnabled(activity.getSettingsManager());
        Log2.i(TAG, "mIsMotionSettingEnabled: " + motionSettingEnabled);
        autoNightSupported = features.supportsAutoNightInHal();
        Log2.i(TAG, "mIsAutoNightInHalSupported: " + autoNightSupported);
        if (autoNightSupported) {
            autoNightContainer = moduleLayout.findViewById(R.id.auto_night_container);
            autoNightButton = (MultiToggleImageButton) moduleLayout.findViewById(R.id.auto_night_button);
            autoNightSwitch = PreferenceValue.ofBoolean(activity.getSettingsManager(), "default_scope",
                    "pref_auto_night_switch_key");
            // The button starts from the stored preference. Later changes to autoNightEnabled come
            // from the preference listener set in onCaptureSettingChanged, not from this button.
            autoNightEnabled = autoNightSwitch.get().booleanValue();
            Log2.i(TAG, "init - mAutoNightSwitchEnabled: " + autoNightEnabled);
            autoNightButton.applyState(autoNightEnabled ? STATE_ON : STATE_OFF, false, false);
            // The button only writes the preference, and the preference listener updates
            // autoNightEnabled and the toast. Without that listener being registered, toggling the
            // button changes storage but not this UI's state.
            autoNightButton.setOnStateChangeListener(new MultiToggleImageButton.OnStateChangeListener() {
                @Override
                public void onStateChanged(View view, int state) {
                    Log2.i(TAG, "mAutoNightbutton stateChanged: " + state);
                    if (state == STATE_OFF) {
                        activity.getSettingsManager().set("default_scope", "pref_auto_night_switch_key", false);
                    } else if (state == STATE_ON) {
                        activity.getSettingsManager().set("default_scope", "pref_auto_night_switch_key", true);
                    }
                }
            });
        } else {
            autoNightContainer = null;
            autoNightButton = null;
        }
        // Both start false. onCaptureSettingChanged sets them from the capture settings and the
        // HDR mode setting.
        lhdrSupported = false;
        hdrAlwaysOn = false;
        manualAdjSupported = features.supportsManualAdjust();
        manualAdjEnabled = false;
        Log2.i(TAG, "mIsManualAdjSupported: " + manualAdjSupported);
        if (manualAdjSupported) {
            manualAdjHandles = new CompositeDisposable();
            manualStatusShown = false;
            manualControlShown = false;
            manualStatusOverlay = (ManualAdjustControlOverlay) moduleLayout.findViewById(R.id.manunal_adj_status_container);
            manualControlOverlay = (ManualAdjustControlOverlay) moduleLayout.findViewById(R.id.manunal_adj_control_container);
            manualResetButton = (RotateImageView) moduleLayout.findViewById(R.id.manual_adj_reset_button);
            // Resets only when the values differ from their defaults, and then hides itself. The
            // auto-hide timer is always cancelled and is reposted only while the control overlay
            // is open.
            manualResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log2.i(TAG, "MANUAL_ADJ: reset click");
                    boolean isDefault = manualDefault.get();
                    Log2.i(TAG, "MANUAL_ADJ: isDefault = " + isDefault);
                    if (!isDefault) {
                        resetManualAdj();
                        manualResetButton.setVisibility(View.GONE);
                    }
                    if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                        mainHandler.removeCallbacks(hideManualControlRunnable);
                    }
                    if (manualControlShown) {
                        mainHandler.postDelayed(hideManualControlRunnable, MANUAL_ADJ_HIDE_DELAY_MS);
                    }
                }
            });
            // Collapses the control overlay. The status overlay is hidden as well only when both
            // values are at their defaults, so a non-default adjustment stays visible as status.
            hideManualControlRunnable = new Runnable() {
                @Override
                public void run() {
                    Log2.i(TAG, "MANUAL_ADJ: mHideManualControlRunnable run");
                    boolean isDefault = manualDefault.get();
                    Log2.i(TAG, "MANUAL_ADJ: mHideManualControlRunnable isDefault = " + isDefault);
                    if (isDefault) {
                        manualStatusShown = false;
                        if (manualStatusOverlay != null) {
                            manualStatusOverlay.hide(true);
                        }
                    }
                    manualControlShown = false;
                    manualControlOverlay.hide(true);
                }
            };
            manualStatusOverlay.setOnClickListener(this::onManualStatusClicked);
            saturationSeekBar = (VerticalSeekBar) moduleLayout.findViewById(R.id.manual_adj_saturation_seekbar);
            cctSeekBar = (VerticalSeekBar) moduleLayout.findViewById(R.id.manual_adj_cct_seekbar);
            // Both vertical bars run reversed. The progress values they report are still passed
            // straight to the settings by the listeners in initManualAdj.
            saturationSeekBar.setIsReverse(true);
            cctSeekBar.setIsReverse(true);
            capsuleSaturationText = (TextView) moduleLayout.findViewById(R.id.capsule_saturation_text);
            capsuleCctBg = (ImageView) moduleLayout.findViewById(R.id.capsule_cct_image_bg);
            capsuleCctImage = (ImageView) moduleLayout.findViewById(R.id.capsule_cct_image);
        } else {
            manualStatusOverlay = null;
            manualControlOverlay = null;
            hideManualControlRunnable = null;
            manualResetButton = null;
            saturationSeekBar = null;
            cctSeekBar = null;
            capsuleSaturationText = null;
            capsuleCctBg = null;
            capsuleCctImage = null;
        }
        flashToggle = (MultiToggleImageButton) rootView.findViewById(R.id.flash_toggle_button);
        hdrToggle = (MultiToggleImageButton) rootView.findViewById(R.id.hdr_toggle_button);
        recordOverlay = (CameraRecordingLayout) rootView.findViewById(R.id.record_overlay);
        recordingText = (AnimatedRecordingTextView) rootView.findViewById(R.id.recording_area);
        // Null when the layout has no record overlay. Its click flips the onCaptureToggled holder,
        // and it stays hidden until setRecordButtonsVisible(true).
        recordPauseButton = recordOverlay == null ? null
                : (ImageView) recordOverlay.findViewById(R.id.recording_pause_button);
        if (recordPauseButton != null) {
            recordPauseButton.setOnClickListener(view -> togglePause(onCaptureToggled, view));
            recordPauseButton.setVisibility(View.GONE);
        }
        // Its click publishes an event on onCaptureClicked, and like the pause button it starts
        // hidden.
        recordSnapButton = recordOverlay == null ? null
                : (ImageView) recordOverlay.findViewById(R.id.recording_snap_button);
        if (recordSnapButton != null) {
            recordSnapButton.setOnClickListener(view -> requestSnapshot(onCaptureClicked, view));
            recordSnapButton.setVisibility(View.GONE);
        }
        recordLock = (ImageView) rootView.findViewById(R.id.record_lock);
        burstText = (TextView) rootView.findViewById(R.id.burst_view);
        // The zoom control inside the record overlay is cast to View for visibility changes and
        // starts hidden.
        zoomView = recordOverlay != null ? (ZoomManager.ZoomUi) recordOverlay.findViewById(R.id.module_zoom) : null;
        if (zoomView != null) {
            ((View) zoomView).setVisibility(View.GONE);
        }
        superNightSelfieSwitch = (SuperNightSelfieSwitch) moduleLayout.findViewById(R.id.super_night_selfie_switch);
        if (superNightSelfieSwitch != null) {
            // Stores the selected item's label as the night selfie preference string, and does
            // nothing when activityRef yields no activity.
            superNightSelfieSwitch.setOnSelectionChangeListener(new ExpandableSwitch.OnSelectionChangeListener() {
                @Override
                public void onItemSelected(ExpandableSwitch.SwitchItem item) {
                    CameraActivity currentActivity = activityRef.get();
                    if (currentActivity == null) {
                        return;
                    }
                    String value = item.getLabel();
                    currentActivity.getSettingsManager().set("default_scope", "pref_camera_night_selfie_key", value);
                }
            });
        }
        shutterProcessing = (ImageView) rootView.findViewById(R.id.shutter_processing);
        // The rotate animation drives the shutterProcessing view, which is visible only between
        // start and end. Animator.cancel also delivers onAnimationEnd, so cancelling hides the
        // view too.
        holdingShutterAnimator = AnimatorInflater.loadAnimator(activity, R.animator.rotate);
        holdingShutterAnimator.setTarget(shutterProcessing);
        holdingShutterAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log2.i(TAG, "mHoldingShutterAnimator - onAnimationEnd");
                shutterProcessing.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                Log2.i(TAG, "mHoldingShutterAnimator - onAnimationStart");
                shutterProcessing.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Flips the shared boolean, so false becomes true and true becomes false. Whoever observes the
     * holder reacts to the new value.
     */
    private static void togglePause(ValueHolder<Boolean> toggle, View view) {
        toggle.update(!toggle.get());
    }

    /**
     * Publishes a null update, which serves purely as a click signal to the holder's observers.
     */
    private static void requestSnapshot(ValueHolder<Void> snapshot, View view) {
        snapshot.update(null);
    }

    /**
     * Used as the fade-in end callback, so the final visibility follows recordLockShown even if it
     * changed while the fade was running.
     */
    private void updateRecordLockVisibility() {
        recordLock.setVisibility(recordLockShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Posted by setNightModeState. It returns while the inherited active flag is set. Otherwise it
     * refreshes the manual adjust UI, the auto-night container and the dark vision toast, all from
     * the stored nightModeState.
     */
    private void applyNightModeUi() {
        if (active.get()) {
            return;
        }
        updateManualAdjUi();
        updateAutoNightContainer();
        updateDarkVisionToast();
    }

    /**
     * Posted by setProcessDuration and skipped while the active flag is set. Only the auto-night
     * container depends on this refresh.
     */
    private void applyProcessDurationUi() {
        if (active.get()) {
            return;
        }
        updateAutoNightContainer();
    }

    private void clearRecordingText() {
        recordingText.setText("");
    }

    /**
     * No-op unless manual adjust is enabled. Writing the defaults back moves manualDefault to TRUE
     * through the binding made in initManualAdj, and the saturation bar is moved to match.
     */
    private void resetManualAdj() {
        if (!manualAdjEnabled) {
            return;
        }
        saturationSetting.update(saturationDefault);
        colorTempSetting.update(colorTempDefault);
        saturationSeekBar.setProgress(saturationDefault);
    }

    /**
     * Also called from setting listeners running on executor. Posting to rootView moves the UI
     * update onto the view's thread. While the panel is not HIDED the state is only stored, and
     * markPanelShown's close or onViewStateChanged refreshes the UI later.
     */
    private void setNightModeState(int state) {
        if (!autoNightSupported) {
            return;
        }
        Log2.i(TAG, "setNightModeState = " + state + ", mAutoNightSwitchEnabled = " + autoNightEnabled
                + ", mIsHDRAlwaysOn = " + hdrAlwaysOn);
        if (hdrAlwaysOn) {
            Log2.i(TAG, "replace NightModeState to OFF due to HDR always on, setNightModeState = " + 0);
            state = 0;
        }
        nightModeState = state;
        if (viewState != PanelListener2.ViewState.HIDED) {
            return;
        }
        rootView.post(this::applyNightModeUi);
    }

    /**
     * Stores the duration and posts a container refresh only while the panel is hidden, mirroring
     * setNightModeState. Ignored when auto night is unsupported.
     */
    private void setProcessDuration(int duration) {
        if (!autoNightSupported) {
            return;
        }
        Log2.i(TAG, "setProcessDuration = " + duration + ", mAutoNightSwitchEnabled = " + autoNightEnabled);
        processDuration = duration;
        if (viewState != PanelListener2.ViewState.HIDED) {
            return;
        }
        rootView.post(this::applyProcessDurationUi);
    }

    /**
     * Has three outcomes. While a panel is up, both overlays are hidden without animation and the
     * timer is cancelled. For night states 1, 2, 3 and 5 with more settings open or motion off,
     * the same happens and values are reset. Otherwise the status overlay is shown only for
     * non-default values.
     */
    private void updateManualAdjUi() {
        if (!manualAdjEnabled) {
            return;
        }
        if (viewState != PanelListener2.ViewState.HIDED) {
            if (manualStatusShown) {
                manualStatusShown = false;
                if (manualStatusOverlay != null) {
                    manualStatusOverlay.hide(false);
                }
            }
            if (manualControlShown) {
                manualControlShown = false;
                if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                    mainHandler.removeCallbacks(hideManualControlRunnable);
                }
                if (manualControlOverlay != null) {
                    manualControlOverlay.hide(false);
                }
            }
            return;
        }
        int state = nightModeState;
        // Night mode states 1, 2, 3 and 5 hide the manual adjustment unless motion is enabled
        if ((state == 1 || state == 2 || state == 3 || state == 5) && (moreSettingsVisible || !motionSettingEnabled)) {
            if (manualStatusShown) {
                manualStatusShown = false;
                if (manualStatusOverlay != null) {
                    manualStatusOverlay.hide(false);
                }
            }
            if (manualControlShown) {
                manualControlShown = false;
                if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                    mainHandler.removeCallbacks(hideManualControlRunnable);
                }
                if (manualControlOverlay != null) {
                    manualControlOverlay.hide(false);
                }
            }
            // In these night states, a non-default saturation or colour temperature is also reset
            // to its default, not just hidden.
            boolean isDefault = manualDefault.get();
            Log2.i(TAG, "MANUAL_ADJ: isDefault = " + isDefault);
            if (!isDefault) {
                resetManualAdj();
            }
            return;
        }
        // The control overlay is never opened from here. Only a tap on the status overlay or
        // exposure availability opens it.
        boolean isDefault = manualDefault.get();
        Log2.i(TAG, "MANUAL_ADJ: applyCurrentManualAdjUI isDefault = " + isDefault);
        if (isDefault) {
            return;
        }
        manualStatusShown = true;
        if (manualStatusOverlay == null) {
            return;
        }
        manualStatusOverlay.show(true);
    }

    /**
     * A panel that is up, a state other than 3 or the switch off all lead to a call with duration
     * 0. Only with the panel HIDED, state 3 and the switch on is the duration 2 with more settings
     * open, or -1 otherwise.
     */
    private void updateDarkVisionToast() {
        if (!autoNightSupported) {
            return;
        }
        if (viewState != PanelListener2.ViewState.HIDED || nightModeState != 3 || !autoNightEnabled) {
            ToastHelper.showForDuration(R.string.night_mode_dark_vision, ToastHelper.ToastPosition.MAJOR_TOP_HIGHLIGHT, 0);
        } else {
            ToastHelper.showForDuration(R.string.night_mode_dark_vision, ToastHelper.ToastPosition.MAJOR_TOP_HIGHLIGHT,
                    moreSettingsVisible ? 2 : -1);
        }
    }

    /**
     * Visible only when the panel is HIDED, the state is 1, 2, 3 or 5, more settings is closed and
     * motion is off; otherwise GONE. For example, state 2 with the panel hidden and motion off
     * shows it, while state 4 hides it.
     */
    private void updateAutoNightContainer() {
        if (!autoNightSupported) {
            return;
        }
        if (viewState == PanelListener2.ViewState.HIDED) {
            int state = nightModeState;
            if (state == 1 || state == 2 || state == 3 || state == 5) {
                if (autoNightContainer != null) {
                    autoNightContainer.setVisibility(
                            !moreSettingsVisible && !motionSettingEnabled ? View.VISIBLE : View.GONE);
                }
                return;
            }
        }
        if (autoNightContainer == null) {
            return;
        }
        autoNightContainer.setVisibility(View.GONE);
    }

    /**
     * Places and rotates the recording time label for the current orientation using zero-length
     * animators, so the change applies at once. It is skipped when any layout source is missing.
     * For orientations other than 0, 90, 180 and 270 no animator set runs.
     */
    private void updateRecordingTextLayout() {
        CameraActivity activity = activityRef.get();
        if (recordingText != null && activity != null) {
            Resources resources = activity.getResources();
            CameraAppUI appUI = activity.getCameraAppUI();
            if (resources != null && appUI != null && appUI.getCaptureLayoutHelper() != null
                    && appUI.getCaptureLayoutHelper().getTopBarRect() != null && appUI.getPreviewArea() != null) {
                float minWidth = resources.getDimension(R.dimen.recording_area_min_width);
                float minHeight = resources.getDimension(R.dimen.recording_area_min_height);
                float sideMargin = minHeight / 2.0F
                        + resources.getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top);
                // Centres the label vertically inside the top bar. With a bar bottom of 120 px and
                // a minimum height of 40 px, the margin is (120 - 40) / 2 = 40 px, using integer
                // division.
                int topMargin = ((int) appUI.getCaptureLayoutHelper().getTopBarRect().bottom - (int) minHeight) / 2;
                float previewRight = appUI.getPreviewArea().right;
                // For sideways orientations the label is shifted down to mid-preview. With a
                // preview bottom of 1000, a minimum width of 200 and a time margin of 40,
                // translationY is (1000 - 200 - 40) / 2 = 380.
                float translationY = (appUI.getPreviewArea().bottom - minWidth
                        - resources.getDimensionPixelSize(R.dimen.recording_area_time_margin)) / 2.0F;
                ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) recordingText.getLayoutParams();
                ObjectAnimator translationXAnimator;
                ObjectAnimator translationYAnimator;
                if (orientation == 0 || orientation == 180) {
                    layoutParams.setMargins(0, topMargin, 0, 0);
                    translationXAnimator = ObjectAnimator.ofFloat(recordingText, View.TRANSLATION_X, 0.0F);
                    translationYAnimator = ObjectAnimator.ofFloat(recordingText, View.TRANSLATION_Y, 0.0F);
                } else if (orientation == 270) {
                    layoutParams.setMargins(0, 0, (int) sideMargin, 0);
                    translationXAnimator = ObjectAnimator.ofFloat(recordingText, View.TRANSLATION_X, previewRight / 2.0F);
                    translationYAnimator = ObjectAnimator.ofFloat(recordingText, View.TRANSLATION_Y, translationY);
                } else if (orientation == 90) {
                    layoutParams.setMargins((int) sideMargin, 0, 0, 0);
                    translationXAnimator = ObjectAnimator.ofFloat(recordingText, View.TRANSLATION_X, -previewRight / 2.0F);
                    translationYAnimator = ObjectAnimator.ofFloat(recordingText, View.TRANSLATION_Y, translationY);
                } else {
                    translationXAnimator = null;
                    translationYAnimator = null;
                }
                // Animates from the label's current orientation to minus the device orientation,
                // so at 90 degrees the label is turned to -90 to counter the device rotation.
                ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(recordingText, View.ROTATION,
                        recordingText.getOrientation(), -orientation);
                AnimatorSet set = new AnimatorSet();
                if (translationXAnimator != null && translationYAnimator != null) {
                    set.playTogether(rotationAnimator, translationXAnimator, translationYAnimator);
                    set.setDuration(0L).start();
                }
            }
        }
    }

    /**
     * Indicators sit below the top bar unless that would put them above the preview. With a margin
     * of 16, a bar bottom of 100 and a preview top of 200, 116 is under 200, so the margin becomes
     * 16 + 200 = 216. It does nothing without an activity.
     */
    private void updateIndicatorMargins() {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        int topMargin = activity.getResources().getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top)
                + (int) activity.getCameraAppUI().getCaptureLayoutHelper().getTopBarRect().bottom;
        // The tutorial margin is set before the preview clamp, so it always uses the top-bar
        // value, even when the indicators move down.
        if (tutorialView != null) {
            ((FrameLayout.LayoutParams) tutorialView.getLayoutParams()).topMargin = topMargin;
        }
        if (topMargin < activity.getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().top) {
            topMargin = activity.getResources().getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top)
                    + (int) activity.getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().top;
        }
        if (indicatorView != null) {
            ((FrameLayout.LayoutParams) indicatorView.getLayoutParams()).topMargin = topMargin;
        }
        if (hdView != null) {
            ((FrameLayout.LayoutParams) hdView.getLayoutParams()).topMargin = topMargin;
        }
        // The bottom controls are offset by the capture layout offset. The beauty and auto-night
        // containers add the zoom switcher margin so they sit above the zoom control.
        if (superNightSelfieSwitch != null) {
            ((FrameLayout.LayoutParams) superNightSelfieSwitch.getLayoutParams()).bottomMargin =
                    activity.getCameraAppUI().getCaptureLayoutHelper().getOffset();
        }
        if (secondaryContainer != null) {
            ((FrameLayout.LayoutParams) secondaryContainer.getLayoutParams()).bottomMargin =
                    activity.getCameraAppUI().getCaptureLayoutHelper().getOffset()
                    + activity.getResources().getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom);
        }
        if (autoNightSupported) {
            if (autoNightContainer != null) {
                ((FrameLayout.LayoutParams) autoNightContainer.getLayoutParams()).bottomMargin =
                        activity.getCameraAppUI().getCaptureLayoutHelper().getOffset()
                        + activity.getResources().getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom);
            }
        }
        // The manual adjust reset button and both seek bars are positioned from the preview top,
        // not from the top bar, each with its own dimension.
        if (manualAdjSupported) {
            if (manualResetButton != null) {
                ((FrameLayout.LayoutParams) manualResetButton.getLayoutParams()).topMargin =
                        (int) activity.getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().top
                        + activity.getResources().getDimensionPixelSize(R.dimen.manual_adj_reset_margin_top);
            }
        }
        if (manualAdjSupported) {
            if (cctSeekBar != null) {
                ((FrameLayout.LayoutParams) cctSeekBar.getLayoutParams()).topMargin =
                        (int) activity.getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().top
                        + activity.getResources().getDimensionPixelSize(R.dimen.manual_adj_seekbar_cct_margin_top);
            }
        }
        if (manualAdjSupported) {
            if (saturationSeekBar != null) {
                ((FrameLayout.LayoutParams) saturationSeekBar.getLayoutParams()).topMargin =
                        (int) activity.getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().top
                        + activity.getResources().getDimensionPixelSize(R.dimen.manual_adj_seekbar_saturation_margin_top);
            }
        }
        if (ozoImage != null) {
            ((FrameLayout.LayoutParams) ozoImage.getLayoutParams()).topMargin = topMargin;
        }
    }

    /**
     * Opens the night portrait guide without recording it as shown, so the automatic first-time
     * tip can still appear.
     */
    private void onTutorialClicked(View view) {
        showNightPortraitTips(false);
    }

    /**
     * Wired only when beauty is supported. It opens the ruler with animation and publishes TRUE on
     * the beautify toggle.
     */
    private void onSecondaryContainerClicked(View view) {
        beautyLevelSeekBar.show(true);
        beautifyToggle.update(Boolean.TRUE);
    }

    /**
     * Ignored if the control overlay is already open. Otherwise it makes sure the status overlay
     * is shown, opens the controls and starts a fresh auto-hide timer.
     */
    private void onManualStatusClicked(View view) {
        Log2.i(TAG, "MANUAL_ADJ: mManualAdjustStatusOverlay onClick: mIsManualAdjControlShowed = " + manualControlShown);
        if (manualControlShown) {
            return;
        }
        manualControlShown = true;
        if (!manualStatusShown) {
            manualStatusShown = true;
            manualStatusOverlay.show(true);
        }
        manualControlOverlay.show(true);
        if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
            mainHandler.removeCallbacks(hideManualControlRunnable);
        }
        mainHandler.postDelayed(hideManualControlRunnable, MANUAL_ADJ_HIDE_DELAY_MS);
    }

    /**
     * While the colour temperature is still at its default, the capsule shows the auto icon
     * without tint and the cct bar follows the reported value. Once the user has chosen a value,
     * these reports are ignored.
     */
    public void updateAutoColorTemperature(int value) {
        if (manualAdjEnabled && !colorTempChanged) {
            capsuleCctBg.setImageResource(0);
            capsuleCctImage.setImageResource(R.drawable.manual_adj_capsule_cct_auto);
            ColorBallHelper.applyColorFilter(capsuleCctImage, 0, false);
            cctSeekBar.setProgress(value);
        }
    }

    /**
     * Ignored entirely when auto night is unsupported, including the super call. Any previous
     * listener is closed first, and the current value is applied immediately so the UI doesn't
     * wait for a change. A null setting resets the state to 0.
     */
    @Override
    public void setSecondaryCallback(Setting<Integer> setting) {
        if (!autoNightSupported) {
            return;
        }
        super.setSecondaryCallback(setting);
        nightModeStateSetting = setting;
        if (nightModeStateHandle != null) {
            nightModeStateHandle.close();
            nightModeStateHandle = null;
        }
        if (setting != null) {
            setNightModeState(setting.get().intValue());
            nightModeStateHandle = setting.addListener(new Runnable() {
                @Override
                public void run() {
                    setNightModeState(setting.get());
                }
            }, executor);
        } else {
            setNightModeState(0);
        }
    }

    /**
     * Sets manualAdjEnabled, which initManualAdj checks, so this has to run first. It re-evaluates
     * auto-night support and replaces both the auto-night switch listener and the HDR listener,
     * closing the old handles so callbacks never duplicate.
     */
    public void onCaptureSettingChanged(OneCameraCaptureSetting settings, CameraConfig config) {
        manualAdjEnabled = settings.isManualAdjustEnabled();
        Log2.i(TAG, "onCaptureSettingChanged - mIsManualAdjEnabled: " + manualAdjEnabled);
        boolean supported = settings.isAutoNightEnabled() && config.supportsAutoNight();
        if (autoNightSupported != supported) {
            Log2.i(TAG, "onCaptureSettingChanged - mIsAutoNightInHalSupported changed from: " + autoNightSupported
                    + " to: " + supported);
            autoNightSupported = supported;
        } else {
            Log2.i(TAG, "onCaptureSettingChanged - mIsAutoNightInHalSupported: " + autoNightSupported);
        }
        if (autoNightSupported && autoNightSwitch != null) {
            autoNightEnabled = autoNightSwitch.get().booleanValue();
            Log2.i(TAG, "onCaptureSettingChanged - mAutoNightSwitchEnabled: " + autoNightEnabled);
            if (autoNightSettingHandle != null) {
                autoNightSettingHandle.close();
                autoNightSettingHandle = null;
            }
            // Keeps autoNightEnabled in step with the preference that autoNightButton writes, and
            // refreshes the toast on each change.
            autoNightSettingHandle = autoNightSwitch.addListener(new Runnable() {
                @Override
                public void run() {
                    autoNightEnabled = autoNightSwitch.get();
                    Log2.i(TAG, "AutoNightSwitchSetting change: " + autoNightEnabled);
                    updateDarkVisionToast();
                }
            }, executor);
        }
        lhdrSupported = settings.isSecondaryEnabled();
        Log2.i(TAG, "onCaptureSettingChanged - mIsLHDRSupported: " + lhdrSupported);
        if (lhdrSupported) {
            hdrModeSetting = settings.getHdrModeSetting();
            // HDR always on means the mode is ON or HDR_PLUS. Any other mode, including null,
            // leaves it false.
            hdrAlwaysOn = CameraControl.PhotoRequest.HdrPlusMode.ON.equals(hdrModeSetting.get())
                    || CameraControl.PhotoRequest.HdrPlusMode.HDR_PLUS.equals(hdrModeSetting.get());
            Log2.i(TAG, "onCaptureSettingChanged - mIsHDRAlwaysOn: " + hdrAlwaysOn);
            if (hdrHandle != null) {
                hdrHandle.close();
                hdrHandle = null;
            }
            // Re-reads the raw night state from nightModeStateSetting, so when HDR turns off, the
            // state that was forced to 0 comes back with its real value.
            hdrHandle = hdrModeSetting.addListener(new Runnable() {
                @Override
                public void run() {
                    hdrAlwaysOn = CameraControl.PhotoRequest.HdrPlusMode.ON.equals(hdrModeSetting.get())
                            || CameraControl.PhotoRequest.HdrPlusMode.HDR_PLUS.equals(hdrModeSetting.get());
                    Log2.i(TAG, "mIsHDRAlwaysOn change: " + hdrAlwaysOn);
                    if (nightModeStateSetting != null) {
                        setNightModeState(nightModeStateSetting.get());
                    }
                }
            }, executor);
        }
    }

    /**
     * A touch-down on the preview closes the beauty ruler when it is visible and enabled. Other
     * actions and the invisible ruler are ignored.
     */
    @Override
    public void onPreviewTouch(MotionEvent event) {
        if (!isBeautySupported()) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (beautyLevelSeekBar.getVisibility() != View.VISIBLE) {
                return;
            }
            if (beautyLevelSeekBar.isEnabled()) {
                beautyLevelSeekBar.hide(true);
            }
        }
    }

    /**
     * Closes every setting listener handle. The manual overlays are hidden, the timer is cancelled
     * and the manual adjust handles are closed only when manual adjust is enabled.
     */
    public void releaseSettingObservers() {
        if (manualAdjEnabled) {
            if (manualStatusShown) {
                manualStatusShown = false;
                manualStatusOverlay.hide(false);
            }
            if (manualControlShown) {
                manualControlShown = false;
                manualControlOverlay.hide(false);
            }
            if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                mainHandler.removeCallbacks(hideManualControlRunnable);
            }
            if (manualAdjHandles != null) {
                manualAdjHandles.close();
                manualAdjHandles = null;
            }
        }
        if (nightModeStateHandle != null) {
            nightModeStateHandle.close();
            nightModeStateHandle = null;
        }
        if (processDurationHandle != null) {
            processDurationHandle.close();
            processDurationHandle = null;
        }
        if (autoNightSettingHandle != null) {
            autoNightSettingHandle.close();
            autoNightSettingHandle = null;
        }
        if (hdrHandle != null) {
            hdrHandle.close();
            hdrHandle = null;
        }
    }

    public void setFlashSelected(boolean selected) {
        flashToggle.setSelected(selected);
    }

    public void setHdrSelected(boolean selected) {
        hdrToggle.setSelected(selected);
    }

    public void setBarCodeConvertData(List<BarCode> list) {
        detectionView.setBarCodeConvertData(list);
    }

    public void setBeautifyListener(BeautyLevelBar.BeautifyListener listener) {
        this.beautifyListener = listener;
    }

    /**
     * Applies a level set by code: it vibrates only when the beautify toggle is on, then stores
     * the level, re-tints the button and moves the ruler. Unlike onLevelChanged, it neither saves
     * super portrait nor notifies beautifyListener.
     */
    public void setBeautyLevel(int level) {
        if (!isBeautySupported()) {
            return;
        }
        if (activityRef.get() == null) {
            Log2.w(TAG, "onProgressChanged() - Can't find camera activity.");
            return;
        }
        if (beautifyToggle.get().booleanValue()) {
            HapticFeedbackHelper.getInstance().vibrate();
        }
        if (beautySetting != null) {
            beautySetting.setLevel(level);
            ColorBallHelper.applyImageTint(secondaryButton, R.color.switch_ball_activated_color,
                    BeautySetting.isBeautyOn(level));
        }
        ArcRulerView ruler = beautyLevelSeekBar;
        if (ruler != null) {
            ruler.setLevel(level);
        }
    }

    /**
     * Reads the stored level for the new facing. An off level with super portrait disabled becomes
     * 0; with super portrait enabled it becomes -1, the extra ruler step. A level that is on is
     * applied as is.
     */
    public void onCameraFacingChanged(CameraControl.CameraFacing facing) {
        tutorialAvailable = superPortraitSupported && facing == CameraControl.CameraFacing.FRONT;
        boolean superPortraitEnabled;
        if (superPortraitSettings != null) {
            superPortraitSettings.setFrontCamera(facing);
            superPortraitEnabled = superPortraitSettings.isEnabled();
        } else {
            superPortraitEnabled = false;
        }
        if (beautySetting != null) {
            beautySetting.setFacing(facing);
            int level = beautySetting.readLevel(BeautySetting.LevelType.CURRENT, true);
            if (!BeautySetting.isBeautyOn(level)) {
                if (!superPortraitEnabled) {
                    setBeautyLevel(0);
                    return;
                }
                level = -1;
            }
            setBeautyLevel(level);
        }
    }

    public void setCountDownStatusListener(CountDownView.CountDownListener listener) {
        countDownView.setCountDownStatusListener(listener);
    }

    public void setFaces(List<FaceData> list) {
        detectionView.setFaces(list);
    }

    /**
     * A resId of -1 hides the view just like show == false. hdShown records the result for
     * showRecordingUi.
     */
    public void setHdIndicator(boolean show, int resId) {
        if (hdView != null) {
            if (show && resId != -1) {
                hdView.setVisibility(View.VISIBLE);
                hdView.setImageResource(resId);
                hdShown = true;
            } else {
                hdView.setVisibility(View.GONE);
                hdShown = false;
            }
        }
    }

    /**
     * Detaches the animator from its view before the base class tears down, and the null field
     * then turns later animator calls into no-ops.
     */
    @Override
    public void destroy() {
        if (holdingShutterAnimator != null) {
            Log2.i(TAG, "mHoldingShutterAnimator - clear target");
            holdingShutterAnimator.setTarget(null);
            holdingShutterAnimator = null;
        }
        super.destroy();
    }

    /**
     * A start request is ignored while the active flag is set and doesn't restart a running
     * animation. A stop request cancels only a running animation, which also hides the processing
     * view through onAnimationEnd.
     */
    public void setHoldingShutterAnimating(boolean start) {
        Animator animator = holdingShutterAnimator;
        if (animator == null) {
            return;
        }
        if (start) {
            boolean isPaused;
            synchronized (active) {
                isPaused = active.get();
            }
            if (isPaused) {
                Log2.i(TAG, "ignore - start mHoldingShutterAnimator, already paused");
            } else if (!holdingShutterAnimator.isRunning()) {
                Log2.i(TAG, "start mHoldingShutterAnimator");
                holdingShutterAnimator.start();
            }
        } else if (animator.isRunning()) {
            Log2.i(TAG, "cancel mHoldingShutterAnimator");
            holdingShutterAnimator.cancel();
        }
    }

    public void setIndicatorImage(int resId) {
        if (indicatorView != null) {
            indicatorView.setImageResource(resId);
        }
    }

    public void setIndicatorVisible(boolean visible) {
        if (indicatorView != null) {
            indicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
            indicatorShown = visible;
        }
    }

    /**
     * With a transitioner, the lock fades in only if it is not already visible, and a hide runs
     * only if it is not already gone. Without one, visibility is set directly. Ignored without a
     * record overlay.
     */
    public void setRecordLockVisible(boolean show, ViewTransitioner transitioner) {
        if (!isRecordingUiSupported()) {
            return;
        }
        recordLockShown = show;
        if (transitioner != null) {
            if (show && recordLock.getVisibility() != View.VISIBLE) {
                transitioner.fadeIn(recordLock, this::updateRecordLockVisibility);
            } else if (!show && recordLock.getVisibility() != View.GONE) {
                transitioner.hide(recordLock, null);
            }
        } else {
            recordLock.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setNightSelfieSwitchActivated(boolean activated) {
        if (superNightSelfieSwitch == null) {
            return;
        }
        superNightSelfieSwitch.setActivated(activated);
    }

    /**
     * Always records the flag. While a hide handle is outstanding, the visible change is left to
     * that handle's close.
     */
    public void setNightSelfieSwitchEnabled(boolean enabled) {
        if (superNightSelfieSwitch == null) {
            return;
        }
        synchronized (selfieSwitchEnabled) {
            selfieSwitchEnabled.set(enabled);
        }
        if (nightSelfieSwitchHandle != null) {
            return;
        }
        superNightSelfieSwitch.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Each preview resize repositions the countdown and all margin-based controls, then asks the
     * indicator layout to lay out again.
     */
    @Override
    public void onPreviewRectChanged(RectF previewArea) {
        super.onPreviewRectChanged(previewArea);
        countDownView.onPreviewAreaChanged(previewArea);
        updateIndicatorMargins();
        if (indicatorLayout != null) {
            indicatorLayout.requestLayout();
        }
    }

    /**
     * Called when the user moves the ruler. It always vibrates, then stores the level, re-tints,
     * saves the super portrait choice and notifies beautifyListener.
     */
    @Override
    public void onLevelChanged(int level) {
        if (!isBeautySupported()) {
            return;
        }
        if (activityRef.get() == null) {
            Log2.w(TAG, "onProgressChanged() - Can't find camera activity.");
            return;
        }
        HapticFeedbackHelper.getInstance().vibrate();
        if (beautySetting != null) {
            beautySetting.setLevel(level);
            ColorBallHelper.applyImageTint(secondaryButton, R.color.switch_ball_activated_color,
                    BeautySetting.isBeautyOn(level));
        }
        if (superPortraitSettings != null) {
            superPortraitSettings.saveSuperPortrait(level);
        }
        if (beautifyListener != null) {
            beautifyListener.onLevelChanged(level);
        }
    }

    /**
     * Mirrors setSecondaryCallback for the process duration through super.setValueCallback. The
     * old listener is closed, the current value is applied, and a null setting gives -1.
     */
    public void bindProcessDuration(Setting<Integer> setting) {
        if (!autoNightSupported) {
            return;
        }
        super.setValueCallback(setting);
        if (processDurationHandle != null) {
            processDurationHandle.close();
            processDurationHandle = null;
        }
        if (setting != null) {
            setProcessDuration(setting.get().intValue());
            processDurationHandle = setting.addListener(new Runnable() {
                @Override
                public void run() {
                    setProcessDuration(setting.get());
                }
            }, executor);
        } else {
            setProcessDuration(-1);
        }
    }

    /**
     * Tints the snapshot and lock buttons black; clearRecordButtonsTint undoes it.
     */
    public void applyRecordButtonsTint() {
        ColorBallHelper.applyColorFilter(recordSnapButton, 0xFF000000, true);
        ColorBallHelper.applyColorFilter(recordLock, 0xFF000000, true);
    }

    /**
     * Applies the screen flash colour to the indicator and tutorial buttons.
     */
    @Override
    public void onColorChanged(int color, boolean enabled) {
        ColorBallHelper.applyColorFilter(indicatorView, color, enabled);
        ColorBallHelper.applyColorFilter(tutorialView, color, enabled);
    }

    /**
     * Resets activation before setup, so the switch starts from the stored label in an inactive
     * state.
     */
    public void setupNightSelfieSwitch(CameraContext context) {
        if (superNightSelfieSwitch == null) {
            return;
        }
        String value = context.getSettingsManager().getString("default_scope", "pref_camera_night_selfie_key");
        superNightSelfieSwitch.setActivated(false);
        superNightSelfieSwitch.setup(value);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.capture_module;
    }

    /**
     * Inflates the badge only once: a non-null ozoImage is the guard, and pause clears it so the
     * next recording inflates it again. Its top margin follows the same rule as
     * updateIndicatorMargins, and visibility comes from the earlier setOzoVisible.
     */
    public void showOzoBadge() {
        if (ozoImage == null) {
            ozoBadgeView = ((LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.ozo_audio_badge, null);
            indicatorLayout.addView(ozoBadgeView);
            indicatorLayout.invalidate();
            ozoImage = (OzoImageView) rootView.findViewById(R.id.ozo_audio_image);
            Resources resources = activityRef.get().getAndroidContext().getResources();
            int logoHeight = resources.getDimensionPixelSize(R.dimen.ozo_logo_height);
            int logoWidth = resources.getDimensionPixelSize(R.dimen.ozo_logo_width);
            ozoImage.setSize(logoWidth, logoHeight);
            int topMargin = resources.getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top)
                    + (int) activityRef.get().getCameraAppUI().getCaptureLayoutHelper().getTopBarRect().bottom;
            ((FrameLayout.LayoutParams) ozoImage.getLayoutParams()).topMargin =
                    topMargin < activityRef.get().getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().top
                    ? activityRef.get().getResources()
                            .getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top)
                            + (int) activityRef.get().getCameraAppUI().getCaptureLayoutHelper().getPreviewRect().top
                    : topMargin;
            ozoImage.setOrientation(orientation);
            ozoImage.setVisibility(ozoVisible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isFaceDetected() {
        return detectionView.hasFaces();
    }

    /**
     * Reports whether the beauty ruler is visible, and false when there is no ruler.
     */
    @Override
    public boolean isShowing() {
        View view = beautyLevelSeekBar;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Blocks or unblocks the auto-night button, the beauty container and the ruler together.
     * Ignored when auto night is unsupported, and setControlsEnabled honours the flag afterwards.
     */
    public void blockControlForAutoNightCapture(boolean block) {
        if (!autoNightSupported) {
            return;
        }
        Log2.i(TAG, "blockControlForAutoNightCaptrue = " + block);
        synchronized (autoNightBlocked) {
            autoNightBlocked.set(block);
        }
        if (autoNightButton != null) {
            autoNightButton.setClickEnabled(!block);
        }
        if (isBeautySupported()) {
            secondaryContainer.setEnabled(!block);
            beautyLevelSeekBar.setEnabled(!block);
        }
    }

    /**
     * On show, the counter restarts at 0, a default-valued status overlay and any open controls
     * are hidden, and the auto-night container goes away. A non-default status stays visible. On
     * hide, the manual and auto-night UI are re-evaluated.
     */
    public void showBurstUi(boolean show) {
        if (!isRecordingUiSupported()) {
            return;
        }
        if (show) {
            CameraActivity activity = activityRef.get();
            if (activity != null) {
                recordOverlay.setCaptureLayoutHelper(activity.getCameraAppUI().getCaptureLayoutHelper());
            }
            setBurstCount(0);
            burstText.setVisibility(View.VISIBLE);
            if (manualStatusShown) {
                boolean isDefault = manualDefault.get();
                Log2.i(TAG, "MANUAL_ADJ: showBurstUI isDefault = " + isDefault);
                if (isDefault) {
                    manualStatusShown = false;
                    if (manualStatusOverlay != null) {
                        manualStatusOverlay.hide(false);
                    }
                }
            }
            if (manualControlShown) {
                manualControlShown = false;
                if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                    mainHandler.removeCallbacks(hideManualControlRunnable);
                }
                if (manualControlOverlay != null) {
                    manualControlOverlay.hide(false);
                }
            }
            if (autoNightContainer != null) {
                autoNightContainer.setVisibility(View.GONE);
            }
        } else {
            burstText.setVisibility(View.GONE);
            if (manualAdjEnabled) {
                updateManualAdjUi();
            }
            if (autoNightSupported) {
                updateAutoNightContainer();
            }
        }
    }

    /**
     * Opens both manual overlays when manual adjust is enabled, exposure control is available and
     * the night state is 0, and restarts the auto-hide timer. Any other combination leaves the
     * overlays unchanged.
     */
    @Override
    public void setExposureControlAvailable(boolean available) {
        Log2.i(TAG, "onExposureControlAvailableChanged : " + available);
        if (manualAdjEnabled && available && nightModeState == 0) {
            if (!manualStatusShown) {
                manualStatusShown = true;
                manualStatusOverlay.show(true);
            }
            if (!manualControlShown) {
                manualControlShown = true;
                manualControlOverlay.show(true);
            }
            if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                mainHandler.removeCallbacks(hideManualControlRunnable);
            }
            if (manualControlShown) {
                mainHandler.postDelayed(hideManualControlRunnable, MANUAL_ADJ_HIDE_DELAY_MS);
            }
        }
    }

    /**
     * Brings the tutorial button back that startCountDown hid.
     */
    public void cancelCountDown() {
        countDownView.cancelCountDown();
        if (tutorialAvailable) {
            if (tutorialView != null) {
                tutorialView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the night portrait guide. When markShown is true, it also stores the flag that stops
     * showNightPortraitTipsIfNeeded from showing it again.
     */
    public void showNightPortraitTips(boolean markShown) {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        SettingsStore settings = activity.getSettingsManager();
        CameraAppUI appUI = activity.getCameraAppUI();
        if (settings != null && appUI != null) {
            new NightGuideDialog(activity, activity.getCameraAppUI().getCaptureLayoutHelper(), true, false, false).show();
            if (markShown) {
                settings.set("default_scope", "pref_night_ai_portrait_tips_key", true);
            }
        }
    }

    public void clearDetection() {
        detectionView.clearResults();
    }

    /**
     * Shows the tips only on the first occasion, as tracked by the stored flag, and only when the
     * tutorial is available.
     */
    public void showNightPortraitTipsIfNeeded() {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        SettingsStore settings = activity.getSettingsManager();
        if (settings != null && !settings.getBoolean("default_scope", "pref_night_ai_portrait_tips_key", false)
                && tutorialAvailable) {
            showNightPortraitTips(true);
        }
    }

    /**
     * Opening more settings shows the dark vision toast and hides the tutorial button. Closing it
     * shows the toast again only in night state 3 with the switch on. With beauty supported, the
     * beauty controls are hidden for good, the zoom lock and the selfie switch hide follow the
     * panel, and the night UI is re-applied.
     */
    @Override
    public void onMoreSettingsVisibilityChanged(int visibility) {
        moreSettingsVisible = visibility == View.VISIBLE;
        Log2.i(TAG, "onMoreSettingsVisibilityChanged() = " + moreSettingsVisible);
        if (moreSettingsVisible) {
            ToastHelper.hideAll();
            ToastHelper.showAt(R.string.night_mode_dark_vision, ToastHelper.ToastPosition.MAJOR_TOP_HIGHLIGHT);
        } else if (autoNightEnabled && nightModeState == 3) {
            ToastHelper.showForDuration(R.string.night_mode_dark_vision, ToastHelper.ToastPosition.MAJOR_TOP_HIGHLIGHT, -1);
        }
        if (tutorialView != null && tutorialAvailable) {
            tutorialView.setVisibility(moreSettingsVisible ? View.GONE : View.VISIBLE);
        }
        if (secondaryContainer != null && beautyLevelSeekBar != null && isBeautySupported()) {
            if (activityRef != null) {
                CameraActivity activity = activityRef.get();
                if (activity == null) {
                    Log2.w(TAG, "onMoreSettingsVisibilityChanged() - Can't find camera activity.");
                    // This early return also skips the night state refresh below.
                    return;
                }
                hideBeautyControls(true);
                if (moreSettingsVisible) {
                    if (bottomBarHandle != null) {
                        bottomBarHandle.close();
                        bottomBarHandle = null;
                    }
                    bottomBarHandle = activity.getZoomManager().lockZoomUi();
                    if (nightSelfieSwitchHandle != null) {
                        nightSelfieSwitchHandle.close();
                        nightSelfieSwitchHandle = null;
                    }
                    nightSelfieSwitchHandle = hideNightSelfieSwitch(true);
                } else {
                    if (bottomBarHandle != null) {
                        bottomBarHandle.close();
                        bottomBarHandle = null;
                    }
                    if (nightSelfieSwitchHandle != null) {
                        nightSelfieSwitchHandle.close();
                        nightSelfieSwitchHandle = null;
                    }
                }
                // Re-applies the stored state so the container and manual adjust UI reflect the
                // new moreSettingsVisible value.
                setNightModeState(nightModeState);
            }
        }
    }

    public void clearRecordButtonsTint() {
        ColorBallHelper.applyColorFilter(recordSnapButton, 0, false);
        ColorBallHelper.applyColorFilter(recordLock, 0, false);
    }

    /**
     * While the badge is visible the indicator is hidden. When the badge hides, the indicator
     * returns only if it had been shown. Without a badge, only the request is stored.
     */
    public void setOzoVisible(boolean visible) {
        ozoVisible = visible;
        if (ozoImage != null) {
            ozoImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            indicatorView.setVisibility(visible || !indicatorShown ? View.GONE : View.VISIBLE);
        }
    }

    public boolean isBarCodeDetected() {
        return detectionView.hasBarCodes();
    }

    /**
     * Uses both buttons without a null check, so it needs a layout that has the record overlay.
     */
    public void setRecordButtonsVisible(boolean visible) {
        recordPauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        recordSnapButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves the beauty ruler alone while an auto-night capture blocks it. On enable, the tutorial
     * button returns only outside recording, and the first-time tips may appear.
     */
    @Override
    public void setControlsEnabled(boolean enabled) {
        if (autoNightSupported) {
            boolean blocked;
            synchronized (autoNightBlocked) {
                blocked = autoNightBlocked.get();
            }
            if (!blocked && isBeautySupported()) {
                beautyLevelSeekBar.setEnabled(enabled);
            }
        } else if (isBeautySupported()) {
            beautyLevelSeekBar.setEnabled(enabled);
        }
        if (tutorialView != null) {
            if (!enabled) {
                tutorialView.setVisibility(View.GONE);
            } else {
                tutorialView.setVisibility(!recordingUiShown && tutorialAvailable ? View.VISIBLE : View.GONE);
                showNightPortraitTipsIfNeeded();
            }
        }
    }

    public BarCode getBarCodeAt(Point point) {
        return detectionView.findBarCodeAt(point);
    }

    /**
     * Records the flag and switches the recording UI without transition.
     */
    public void setRecordingUiShown(boolean shown) {
        recordingUiShown = shown;
        showRecordingUi(shown, null);
    }

    public ZoomManager.ZoomUi getZoomView() {
        return zoomView;
    }

    /**
     * Showing hides the HD view, may show the audio badge, reveals the time label, hides the
     * record buttons, the default-valued manual status, the controls and the auto-night container,
     * and lays out the label. Hiding reverses this and re-evaluates the manual and night UI.
     * Ignored without a record overlay.
     */
    public void showRecordingUi(boolean show, ViewTransitioner transitioner) {
        if (!isRecordingUiSupported()) {
            return;
        }
        recordingUiShown = show;
        if (hdView != null) {
            hdView.setVisibility(hdShown && !show ? View.VISIBLE : View.GONE);
        }
        if (show) {
            if (isOzoAudioEnabled()) {
                showOzoBadge();
            }
            CameraActivity activity = activityRef.get();
            if (activity != null) {
                recordOverlay.setCaptureLayoutHelper(activity.getCameraAppUI().getCaptureLayoutHelper());
            }
            if (transitioner != null) {
                transitioner.fadeIn(recordingText, null);
            } else {
                recordingText.setVisibility(View.VISIBLE);
            }
            setRecordButtonsVisible(false);
            if (manualStatusShown) {
                boolean isDefault = manualDefault.get();
                Log2.i(TAG, "MANUAL_ADJ: showRecordingUI isDefault = " + isDefault);
                if (isDefault) {
                    manualStatusShown = false;
                    if (manualStatusOverlay != null) {
                        manualStatusOverlay.hide(false);
                    }
                }
            }
            if (manualControlShown) {
                manualControlShown = false;
                if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                    mainHandler.removeCallbacks(hideManualControlRunnable);
                }
                if (manualControlOverlay != null) {
                    manualControlOverlay.hide(false);
                }
            }
            if (autoNightContainer != null) {
                autoNightContainer.setVisibility(View.GONE);
            }
            // Only 90 and 270 degrees give a non-zero remainder, so the empty toast is shown only
            // for the sideways orientations.
            if (orientation % 180 != 0) {
                ToastHelper.showForDuration(R.string.empty_toast, ToastHelper.ToastPosition.EMPTY, -1);
            }
            updateRecordingTextLayout();
            if (tutorialView != null && tutorialAvailable) {
                tutorialView.setVisibility(View.GONE);
            }
        } else {
            if (transitioner != null) {
                // The label text is cleared only after the hide transition ends. The record
                // buttons fade only if the pause button is visible, and the zoom view is hidden
                // only if shown.
                transitioner.hide(recordingText, this::clearRecordingText);
                if (recordPauseButton.getVisibility() == View.VISIBLE) {
                    transitioner.fadeOutAll(new View[]{recordPauseButton, recordSnapButton}, null);
                }
                if (((View) zoomView).getVisibility() == View.VISIBLE) {
                    transitioner.hide((View) zoomView, null);
                }
            } else {
                ((View) zoomView).setVisibility(View.GONE);
                recordingText.setVisibility(View.GONE);
                recordingText.setText("");
                setRecordButtonsVisible(false);
            }
            if (manualAdjEnabled) {
                updateManualAdjUi();
            }
            if (autoNightSupported) {
                updateAutoNightContainer();
            }
            // The empty toast is reset on every hide.
            ToastHelper.showAt(R.string.empty_toast, ToastHelper.ToastPosition.EMPTY);
            if (tutorialView != null && tutorialAvailable) {
                tutorialView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the beauty controls. Unless hidden for good, the returned handle restores them once it and
     * all other outstanding handles are closed.
     */
    public Releasable hideBeautyControls(boolean permanently) {
        if (!isBeautySupported()) {
            return null;
        }
        secondaryContainer.setVisibility(View.GONE);
        if (permanently) {
            beautyLevelSeekBar.hide(false);
            return null;
        }
        // A visible, enabled ruler gets its own handle, which on close shows the ruler again. The
        // container is not restored by this handle.
        if (beautyLevelSeekBar.isEnabled() && beautyLevelSeekBar.getVisibility() == View.VISIBLE) {
            Releasable seekBarHandle = new Releasable() {
                @Override
                public void close() {
                    // Handles closed while the active flag is set are ignored and stay in the
                    // list.
                    synchronized (active) {
                        if (active.get()) {
                            return;
                        }
                    }
                    activeHandles.remove(this);
                    if (activeHandles.size() == 0) {
                        beautyLevelSeekBar.show(false);
                    }
                }
            };
            activeHandles.add(seekBarHandle);
            beautyLevelSeekBar.hide(false);
            return seekBarHandle;
        }
        Releasable containerHandle = new Releasable() {
            @Override
            public void close() {
                synchronized (active) {
                    if (active.get()) {
                        return;
                    }
                }
                activeHandles.remove(this);
                // The container returns only when the last handle closes and more settings is
                // closed.
                if (activeHandles.size() == 0 && !moreSettingsVisible) {
                    secondaryContainer.setVisibility(View.VISIBLE);
                }
            }
        };
        activeHandles.add(containerHandle);
        return containerHandle;
    }

    /**
     * Ignored when the layout has no zoom view.
     */
    public void setZoomViewVisible(boolean visible) {
        if (zoomView != null) {
            ((View) zoomView).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cancels the shutter animation. It hides the beauty controls for good, empties the handles
     * and detaches the ruler and preview listeners, removes the audio badge, resets the night
     * state and unblocks controls, and closes the manual overlays. The seek bar listeners are
     * detached so no progress writes reach the settings while paused.
     */
    @Override
    public void pause() {
        super.pause();
        detectionView.pause();
        Animator animator = holdingShutterAnimator;
        if (animator != null && animator.isRunning()) {
            holdingShutterAnimator.cancel();
        }
        if (isBeautySupported()) {
            hideBeautyControls(true);
            // Emptied after the permanent hide, so the permanent hide itself doesn't depend on any
            // outstanding handle.
            activeHandles.clear();
            beautyLevelSeekBar.setListener(null);
            CameraActivity activity = activityRef.get();
            if (activity != null) {
                activity.getCameraAppUI().getPreviewOverlay().removeOnPreviewTouchedListener(this);
            } else {
                Log2.w(TAG, "pause() - Can't find camera activity.");
            }
        }
        if (ozoImage != null) {
            indicatorLayout.removeView(ozoBadgeView);
            ozoBadgeView = null;
            ozoImage = null;
        }
        if (autoNightSupported) {
            setNightModeState(0);
            blockControlForAutoNightCapture(false);
        }
        if (manualAdjEnabled) {
            if (manualStatusShown) {
                manualStatusShown = false;
                manualStatusOverlay.hide(false);
            }
            // The control overlay is closed here only if its hide timer was still pending.
            if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                mainHandler.removeCallbacks(hideManualControlRunnable);
                manualControlShown = false;
                manualControlOverlay.hide(false);
            }
            saturationSeekBar.setProgressChangeListener(null);
            cctSeekBar.setProgressChangeListener(null);
        }
    }

    /**
     * Marks a panel as shown and refreshes the manual adjust and night UI. The returned handle
     * sets the state back to HIDED and refreshes them again, so every call needs a matching close.
     */
    public Releasable markPanelShown() {
        viewState = PanelListener2.ViewState.SHOWED;
        if (manualAdjEnabled) {
            updateManualAdjUi();
        }
        if (autoNightSupported) {
            updateAutoNightContainer();
            updateDarkVisionToast();
        }
        return new Releasable() {
            @Override
            public void close() {
                viewState = PanelListener2.ViewState.HIDED;
                if (manualAdjEnabled) {
                    updateManualAdjUi();
                }
                if (autoNightSupported) {
                    updateAutoNightContainer();
                    updateDarkVisionToast();
                }
            }
        };
    }

    /**
     * Hides the tutorial button for the countdown; cancelCountDown shows it again.
     */
    public void startCountDown(int seconds) {
        countDownView.startCountDown(seconds);
        if (tutorialAvailable) {
            if (tutorialView != null) {
                tutorialView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the recording UI without transition. With beauty supported, it hides the ruler, shows
     * the container, registers the ruler and preview touch listeners and empties the handles,
     * undoing pause.
     */
    @Override
    public void resume() {
        super.resume();
        detectionView.resume();
        setRecordingUiShown(false);
        if (isBeautySupported()) {
            hideBeautyControls(true);
            secondaryContainer.setVisibility(View.VISIBLE);
            beautyLevelSeekBar.setListener(this);
            activeHandles.clear();
            CameraActivity activity = activityRef.get();
            if (activity != null) {
                activity.getCameraAppUI().getPreviewOverlay().addOnPreviewTouchedListener(this);
            } else {
                Log2.w(TAG, "resume() - Can't find camera activity.");
            }
        }
    }

    /**
     * Returns null when there is no switch, or when it is already hidden and force is false. The
     * returned handle restores the recorded enabled state on close, unless another handle is
     * stored in nightSelfieSwitchHandle; callers close the stored handle before clearing the
     * field.
     */
    public Releasable hideNightSelfieSwitch(boolean force) {
        View view = superNightSelfieSwitch;
        if (view == null) {
            return null;
        }
        if (view.getVisibility() != View.VISIBLE && !force) {
            return null;
        }
        superNightSelfieSwitch.setVisibility(View.GONE);
        return new Releasable() {
            @Override
            public void close() {
                if (nightSelfieSwitchHandle != null && nightSelfieSwitchHandle != this) {
                    return;
                }
                boolean enabled;
                synchronized (selfieSwitchEnabled) {
                    enabled = selfieSwitchEnabled.get();
                }
                superNightSelfieSwitch.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        };
    }

    /**
     * Ignored without a record overlay. showBurstUi resets the count to 0.
     */
    public void setBurstCount(int count) {
        if (!isRecordingUiSupported()) {
            return;
        }
        burstText.setText(String.valueOf(count));
    }

    /**
     * Records the orientation for the recording label and rotates each present control. The burst
     * text is turned by minus the orientation, so at 90 degrees it rotates to -90.
     */
    @Override
    public void onOrientationChanged(int orientation, boolean animate) {
        super.onOrientationChanged(orientation, animate);
        this.orientation = orientation;
        if (indicatorView != null) {
            indicatorView.setOrientation(orientation, animate);
        }
        if (hdView != null) {
            hdView.setOrientation(orientation, animate);
        }
        ExpandableSwitch selfieSwitch = superNightSelfieSwitch;
        if (selfieSwitch != null) {
            selfieSwitch.onItemSelected(orientation, animate);
        }
        if (burstText != null) {
            burstText.setRotation(-orientation);
        }
        if (secondaryButton != null) {
            secondaryButton.setOrientation(orientation, animate);
        }
        ArcRulerView ruler = beautyLevelSeekBar;
        if (ruler != null) {
            ruler.onItemSelected(orientation, animate);
        }
        if (autoNightSupported) {
            if (autoNightButton != null) {
                autoNightButton.setOrientation(orientation, animate);
            }
        }
        if (manualAdjSupported) {
            if (manualResetButton != null) {
                manualResetButton.setOrientation(orientation, animate);
            }
        }
        if (manualAdjSupported) {
            if (saturationSeekBar != null) {
                saturationSeekBar.onItemSelected(orientation, animate);
            }
        }
        if (manualAdjSupported) {
            if (cctSeekBar != null) {
                cctSeekBar.onItemSelected(orientation, animate);
            }
        }
        if (countDownView != null) {
            countDownView.setOrientation(orientation, animate);
        }
        if (ozoImage != null) {
            ozoImage.setOrientation(orientation);
        }
        if (tutorialView != null) {
            tutorialView.setOrientation(orientation, animate);
        }
    }

    public boolean isCountingDownOrSettingsShown() {
        return isCountingDown() || moreSettingsVisible;
    }

    /**
     * Runs only with manual adjust enabled, and needs onCaptureSettingChanged first. Both values
     * return to their defaults, manualDefault is tied to a combined check of both, and listeners
     * update the capsule. Each seek bar writes its progress, restarts the auto-hide timer and
     * shows the reset button.
     */
    public void initManualAdj(OneCameraCaptureSetting settings, CameraConfig config) {
        if (manualAdjEnabled) {
            saturationSetting = settings.getExposureIndex();
            colorTempSetting = settings.getSharpnessIndex();
            saturationRange = config.getPreviewFpsRange();
            Log2.i(TAG, "MANUAL_ADJ: mSaturationSettingRange = " + saturationRange.toString());
            saturationDefault = config.getPixelFormatIndex();
            Log2.i(TAG, "MANUAL_ADJ: mSaturationSettingDefault = " + saturationDefault);
            colorTempRange = config.getFpsRange();
            Log2.i(TAG, "MANUAL_ADJ: mColorTemperatureRange = " + colorTempRange.toString());
            // -1 marks the colour temperature as automatic: while the value stays -1,
            // colorTempChanged is false and updateAutoColorTemperature drives the capsule.
            colorTempDefault = -1;
            Log2.i(TAG, "MANUAL_ADJ: mColorTemperatureSettingDefault = " + colorTempDefault);
            saturationSetting.update(saturationDefault);
            colorTempSetting.update(colorTempDefault);
            manualDefault.update(Boolean.TRUE);
            manualResetButton.setVisibility(View.GONE);
            Setting<Boolean> isDefaultSetting = Settings2.combine(
                    Arrays.asList(new BooleanValueProvider[]{saturationSetting, colorTempSetting}),
                    new ValueSupplier<Boolean>() {
                        @Override
                        public Boolean get() {
                            return saturationSetting.get().intValue() == saturationDefault
                                    && colorTempSetting.get().intValue() == colorTempDefault;
                        }
                    });
            manualAdjHandles = new CompositeDisposable();
            // The combined setting recomputes whenever either value changes, so manualDefault is
            // FALSE as soon as one differs from its default.
            manualAdjHandles.add(Settings2.bind(isDefaultSetting, manualDefault));
            if (manualStatusShown) {
                manualStatusShown = false;
                manualStatusOverlay.hide(false);
            }
            Runnable saturationTextUpdater = new Runnable() {
                @Override
                public void run() {
                    int value = saturationSetting.get();
                    capsuleSaturationText.setText(String.format("%d", Integer.valueOf(value)));
                }
            };
            Releasable saturationHandle = saturationSetting.addListener(saturationTextUpdater, executor);
            manualAdjHandles.add(saturationHandle);
            // Both updaters run once right away, so the capsule shows the current values before
            // the first change arrives.
            saturationTextUpdater.run();
            Runnable colorTempUpdater = new Runnable() {
                @Override
                public void run() {
                    int value = colorTempSetting.get();
                    colorTempChanged = value != colorTempDefault;
                    if (colorTempChanged) {
                        capsuleCctBg.setImageResource(R.drawable.manual_adj_capsule_cct_manual_bg);
                        capsuleCctImage.setImageResource(R.drawable.manual_adj_capsule_cct_manual);
                        // The tint fraction divides by the span plus one, so it stays below 1.
                        // With a range of 0 to 100 and a value of 50, the fraction is 50 / 101,
                        // about 0.495.
                        ColorBallHelper.applyColorFilter(capsuleCctImage,
                                ColorUtil.getColorFromGradient(CCT_GRADIENT_COLORS, CCT_GRADIENT_POSITIONS,
                                        (float) (value - colorTempRange.getLower())
                                                / (colorTempRange.getUpper() - colorTempRange.getLower() + 1)),
                                true);
                    }
                }
            };
            Releasable colorTempHandle = colorTempSetting.addListener(colorTempUpdater, executor);
            manualAdjHandles.add(colorTempHandle);
            colorTempUpdater.run();
            saturationSeekBar.setRangeAndProgress(saturationRange, saturationDefault);
            saturationSeekBar.setProgress(saturationDefault);
            saturationSeekBar.setProgressChangeListener(new VerticalSeekBar.ProgressChangeListener() {
                @Override
                public void onProgressChanged(int progress) {
                    saturationSetting.update(progress);
                    if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                        mainHandler.removeCallbacks(hideManualControlRunnable);
                    }
                    if (manualControlShown) {
                        mainHandler.postDelayed(hideManualControlRunnable, MANUAL_ADJ_HIDE_DELAY_MS);
                    }
                    manualResetButton.setVisibility(View.VISIBLE);
                }
            });
            // The cct bar starts at -1, the automatic default, and each move writes the new
            // progress into colorTempSetting.
            cctSeekBar.setRangeAndProgress(colorTempRange, colorTempDefault);
            cctSeekBar.setProgressChangeListener(new VerticalSeekBar.ProgressChangeListener() {
                @Override
                public void onProgressChanged(int progress) {
                    colorTempSetting.update(progress);
                    if (mainHandler.hasCallbacks(hideManualControlRunnable)) {
                        mainHandler.removeCallbacks(hideManualControlRunnable);
                    }
                    if (manualControlShown) {
                        mainHandler.postDelayed(hideManualControlRunnable, MANUAL_ADJ_HIDE_DELAY_MS);
                    }
                    manualResetButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Reloads the motion flag when settings are given and re-applies the night state, because both
     * the container and manual adjust logic depend on that flag.
     */
    public void onSettingsChanged(SettingsStore settings) {
        if (settings != null) {
            motionSettingEnabled = CameraDefaults.isMotionEnabled(settings);
            Log2.i(TAG, "mIsMotionSettingEnabled: " + motionSettingEnabled);
        }
        if (autoNightSupported) {
            setNightModeState(nightModeState);
        }
    }

    protected boolean isBeautySupported() {
        return beautySetting != null;
    }

    /**
     * A paused recording shows the record icon on the pause button, and the time label shows the
     * paused state. Ignored without a record overlay.
     */
    public void setRecordingPaused(boolean isPaused) {
        if (!isRecordingUiSupported()) {
            return;
        }
        recordPauseButton.setImageResource(isPaused ? R.drawable.camera_btn_record : R.drawable.camera_btn_pause);
        if (recordingText != null) {
            recordingText.setPaused(isPaused);
        }
    }

    /**
     * Stores the panel state and refreshes the manual adjust and night UI. When the state comes
     * from the beauty ruler, the zoom overlay follows it. With more settings closed, SHOWING locks
     * zoom and hides the selfie switch and container, HIDED releases them, and TOUCHED reports
     * whether beauty is on.
     */
    @Override
    public void onViewStateChanged(ArcRulerView view, PanelListener2.ViewState state) {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.w(TAG, "onViewStateChanged() - Can't find camera activity.");
            return;
        }
        viewState = state;
        updateManualAdjUi();
        updateAutoNightContainer();
        updateDarkVisionToast();
        if (view instanceof BeautyLevelBar) {
            activity.getZoomManager().setZoomOverlayVisible(
                    state == PanelListener2.ViewState.SHOWING || state == PanelListener2.ViewState.SHOWED);
        }
        if (isBeautySupported() && !moreSettingsVisible) {
            switch (state) {
                case SHOWING: {
                    if (bottomBarHandle != null) {
                        bottomBarHandle.close();
                        bottomBarHandle = null;
                    }
                    bottomBarHandle = activity.getZoomManager().lockZoomUi();
                    if (nightSelfieSwitchHandle != null) {
                        nightSelfieSwitchHandle.close();
                        nightSelfieSwitchHandle = null;
                    }
                    nightSelfieSwitchHandle = hideNightSelfieSwitch(true);
                    secondaryContainer.setVisibility(View.GONE);
                    break;
                }
                case HIDED: {
                    if (bottomBarHandle != null) {
                        bottomBarHandle.close();
                        bottomBarHandle = null;
                    }
                    if (nightSelfieSwitchHandle != null) {
                        nightSelfieSwitchHandle.close();
                        nightSelfieSwitchHandle = null;
                    }
                    // Restores the container only when no hideBeautyControls handle is
                    // outstanding.
                    if (activeHandles.size() == 0) {
                        secondaryContainer.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case TOUCHED:
                    if (beautifyListener != null) {
                        int level = beautySetting.getLevel(BeautySetting.LevelType.CURRENT);
                        beautifyListener.onTouched(BeautySetting.isBeautyOn(level));
                    }
                    break;
                default:
                    break;
            }
            // The state is forwarded to the app UI only in this branch, that is with beauty
            // supported and more settings closed.
            activity.getCameraAppUI().onViewStateChanged(view, state);
        }
    }

    public boolean isCountingDown() {
        return countDownView.isCountingDown();
    }

    public void setRecordingTime(String text) {
        if (!isRecordingUiSupported()) {
            return;
        }
        recordingText.setText(text);
    }

    /**
     * False once destroy has cleared the animator.
     */
    public boolean isHoldingShutterAnimating() {
        Animator animator = holdingShutterAnimator;
        if (animator == null) {
            return false;
        }
        return animator.isRunning();
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    public boolean isOzoAudioEnabled() {
        return activityRef.get().getSettingsManager().getBoolean("default_scope", "pref_ozo_audio_key", true);
    }

    /**
     * The record overlay's presence decides support for recording, burst and record lock UI.
     */
    protected boolean isRecordingUiSupported() {
        return recordOverlay != null;
    }
}
