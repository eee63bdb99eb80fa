/*
 * Builds and drives the cinema video UI laid over the camera preview: option buttons, a filter
 * arc, five manual "pro" arcs (white balance, focus, ISO, shutter speed, EV), an information area,
 * a more-settings top panel and a portrait rotation hint. The constructor looks up the views,
 * wires click handlers and binds toggle buttons to scoped setting keys through ButtonManager.
 * resume attaches the arc, touch and top-panel listeners and refreshes from settings, and pause
 * detaches them and hides every arc. All arc show/hide requests go through updateSeekBars, and
 * each shown arc holds a zoom-UI lock kept in viewSessions until it hides. The flags
 * recordingMode, moreSettingsVisible and layoutReady together decide whether the tutorial button,
 * pro menu and pro control area are visible.
 */
package com.android.camera;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.android.camera.cinema.CinemaSettingsActivity;
import com.android.camera.settings.CameraSettingsActivity;
import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.CinemaGuideDialog;
import com.android.camera.ui.GridLines;
import com.android.camera.ui.PanelListener2;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.RestrictedEqualWeightedLayout;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.RotateLayout;
import com.android.camera.ui.SelectionListener;
import com.android.camera.ui.TopPanel;
import com.android.camera.ui.cinema.AudioIndicator;
import com.android.camera.ui.cinema.IconArcSeekBar;
import com.android.camera.ui.cinema.ProTextView;
import com.android.camera.ui.moresettings.AnimateLayout;
import com.android.camera.ui.moresettings.MoreSettingsManager;
import com.android.camera.ui.prosettings.ProArcSeekBar;
import com.android.camera.ui.prosettings.ProControlItem;
import com.android.camera.ui.prosettings.ProControlOption;
import com.android.camera.ui.zoom.ModuleZoomUI;
import com.android.camera.widget.AnimatedRecordingTextView;
import com.android.camera.widget.ToastHelper;

import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;

import app.camera2.CameraConfig;

import common.Releasable;
import common.ValueHolder;

import logging.Log2;

import app.camera.defaults.SettingsStore;

import app.camera.util.CameraUtil;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ProOptionUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as the filter arc's level listener and as a preview-touch listener. It also overrides
 * several ModuleBase hooks (layout resource, orientation, pause/resume, more-settings visibility,
 * arc view state).
 */
@SuppressWarnings({"unused", "Convert2Lambda", "Anonymous2MethodRef", "RedundantIfStatement"})
public class CinemaModule extends ModuleBase implements ArcRulerView.LevelListener, PreviewOverlay.PreviewOverlayListener {

    // Tag passed to every Log2 call in this class.
    private static final Log2.LogTag LOG = new Log2.LogTag("CinemaUI");

    // Global scoped key bound to the log color button; its index listener in the constructor shows
    // a toast for index changes.
    public static final ButtonManager.ScopedKey LUT_COLOR_KEY = new ButtonManager.ScopedKey(ButtonManager.ButtonScope.GLOBAL, "pref_cinema_lut_color");

    public static final ButtonManager.ScopedKey FLASH_MODE_KEY = new ButtonManager.ScopedKey(ButtonManager.ButtonScope.GLOBAL, "pref_camera_video_flashmode_key");

    // Global scoped key bound to the pro menu button; onProMenuStateChanged reacts when its state
    // changes.
    public static final ButtonManager.ScopedKey PRO_MENU_KEY = new ButtonManager.ScopedKey(ButtonManager.ButtonScope.GLOBAL, "pref_cinema_pro_menu_key");

    public static final ButtonManager.ScopedKey WIND_NOISE_KEY = new ButtonManager.ScopedKey(ButtonManager.ButtonScope.GLOBAL, "pref_video_wind_noise_key");

    // Key with null scope and null name, bound in the constructor to the empty onNoKeyChanged
    // listener.
    public static final ButtonManager.ScopedKey NO_KEY = new ButtonManager.ScopedKey(null, null);

    // Maps a seek bar's view id to the zoom-UI lock taken when that bar reported SHOWING; the lock
    // is removed and closed on HIDED, and the map is emptied in pause.
    private final HashMap<Integer, Releasable> viewSessions = new HashMap<>();

    // Set only by setRecording; checked by the rotation hint and by the zoom handling in
    // onViewStateChanged.
    private boolean recordingMode;

    // Last value passed to setZoomVisible; when an arc hides during recording, the zoom view
    // returns only if this is true.
    private boolean zoomVisibleRequested;

    private final ZoomManager.ZoomUi zoomView;

    // Zoom-UI lock held while the more-settings page is visible; null otherwise.
    private Releasable moreSettingsSession;

    @SuppressWarnings("FieldCanBeLocal")
    private final RotateLayout audioContainer;
    @SuppressWarnings("FieldCanBeLocal")
    private final AudioIndicator leftAudioIndicator;
    @SuppressWarnings("FieldCanBeLocal")
    private final AudioIndicator rightAudioIndicator;
    @SuppressWarnings("FieldCanBeLocal")
    private final ImageView ozoIcon;

    @SuppressWarnings("FieldCanBeLocal")
    private final RestrictedEqualWeightedLayout optionButtons;
    @SuppressWarnings("FieldCanBeLocal")
    private final MultiToggleImageButton logColorButton;
    @SuppressWarnings("FieldCanBeLocal")
    private final RotateImageView filterButton;
    @SuppressWarnings("FieldCanBeLocal")
    private final IconArcSeekBar filterSeekBar;
    @SuppressWarnings("FieldCanBeLocal")
    private final RotateImageView settingsButton;
    @SuppressWarnings("FieldCanBeLocal")
    private final MultiToggleImageButton moreSettingsButton;
    @SuppressWarnings("FieldCanBeLocal")
    private final LinearLayout moreSettingsContent;
    private final TopPanel topPanel;

    private final RotateLayout infoAreaContainer;
    @SuppressWarnings("FieldCanBeLocal")
    private final TextView resolutionText;
    @SuppressWarnings("FieldCanBeLocal")
    private final TextView fpsText;
    @SuppressWarnings("FieldCanBeLocal")
    private final TextView bitrateText;
    @SuppressWarnings("FieldCanBeLocal")
    private final AnimatedRecordingTextView recordingTimeText;

    @SuppressWarnings("FieldCanBeLocal")
    private final RotateImageView settingsImage;
    private final GridLines gridLines;

    @SuppressWarnings("FieldCanBeLocal")
    private final RotateImageView tutorialView;

    private final RotateImageView recordingButton;

    // Parsed once from a string resource; the filter button is shown as selected whenever the
    // stored level differs from it.
    private final int defaultFilterLevel;

    private final ImageView hLogIcon;
    // Handle returned by bindScopedViews for the four bound buttons; closed in destroy.
    private final Releasable keyBindings;
    @SuppressWarnings("FieldCanBeLocal")
    private final int sensorOffset;
    // Last tips dialog shown, kept so orientation changes can rotate it; stays null until tips are
    // first shown.
    private CinemaGuideDialog tipsDialog;

    // True while the more-settings page is visible; it hides the tutorial button, pro menu and pro
    // control area.
    private boolean moreSettingsVisible = false;
    // Makes setControlsEnabled reset the more-settings button state only on its first active call.
    private boolean moreSettingsShown = false;
    // Becomes true the first time setControlsEnabled finds the tutorial button GONE; until then
    // setRecording and onMoreSettingsVisibilityChanged leave those views alone.
    private boolean layoutReady = false;

    @SuppressWarnings("FieldCanBeLocal")
    private final int proMenuOffset;

    @SuppressWarnings("FieldCanBeLocal")
    private MultiToggleImageButton proMenuButton;

    // Holds the pro control options; visible only while the pro menu is open and the more-settings
    // page is closed.
    private RotateLayout proControlAreaContainer;

    // Its height is set in onOptionMarginsChanged, and its SelectionListener children are
    // counter-rotated in onOrientationChanged.
    private ViewGroup proControlSubAreaContainer;

    private ProControlOption awbControlItem;

    private ProArcSeekBar awbSeekBar;

    private TextView awbStateText;

    private ImageView awbStateIcon;

    private ProControlOption focusControlItem;

    private ProArcSeekBar focusSeekBar;

    private ProTextView focusStateText;

    private ProControlOption isoControlItem;

    private ProArcSeekBar isoSeekBar;

    private ProTextView isoStateText;

    private ProControlOption exposureTimeControlItem;

    private ProArcSeekBar exposureTimeSeekBar;

    private ProTextView exposureTimeStateText;

    private ProControlOption evControlItem;

    private ProArcSeekBar evSeekBar;

    private ProTextView evStateText;

    // Enabled only while at least one pro control option is activated (see isAllAuto); clicking it
    // restores all five manual settings to their defaults.
    private View resetControlItem;

    private final View rotationHint;
    private final AnimatedVectorDrawableCompat rotationDrawable;
    private Animatable2Compat.AnimationCallback rotationCallback;
    // Starts at the construction orientation and afterwards tracks only landscape rotations; used
    // for the tips dialog rotation.
    private int displayRotation;
    // Most recent device rotation in degrees from onOrientationChanged, including portrait values.
    private int rotation;
    // Target alpha of the last hint animation. It starts at 0, so the first portrait,
    // non-recording call fades the hint in.
    private float alphaValue;
    // Running alpha animation, cancelled before a new one starts so two animators never drive the
    // alpha at once.
    private ValueAnimator alphaAnimator;

    // Looks up and wires every view, then creates the key bindings; each orientation-aware view is
    // first set to the dialog's orientation without animation.
    public CinemaModule(CameraActivity activity, View parentView, ValueHolder<Boolean> cinemaMainVisibility, DialogManager.DialogState dialogState) {
        super(activity, parentView);

        final HashMap<View, ButtonManager.ScopedKey> bindings = new HashMap<>();

        // Both the fixed sensor offset and the initial display rotation come from the same dialog
        // orientation.
        sensorOffset = dialogState.getOrientation();
        displayRotation = dialogState.getOrientation();

        recordingButton = rootView.findViewById(com.hmdglobal.app.camera.R.id.recording_pause_button);
        // The click only flips the shared visibility holder; it does not pause recording by
        // itself.
        recordingButton.setOnClickListener(view -> onPauseButtonClick(cinemaMainVisibility, view));
        recordingButton.onItemSelected(dialogState.getOrientation(), false);

        zoomView = (ZoomManager.ZoomUi) rootView.findViewById(com.hmdglobal.app.camera.R.id.module_zoom);
        ((ModuleZoomUI) zoomView).onItemSelected(dialogState.getOrientation(), false);

        optionButtons = rootView.findViewById(com.hmdglobal.app.camera.R.id.option_buttons);
        optionButtons.onItemSelected(dialogState.getOrientation(), false);

        // Integer.parseInt throws NumberFormatException if the resource string is not a plain
        // integer.
        defaultFilterLevel = Integer.parseInt(activity.getResources().getString(com.hmdglobal.app.camera.R.string.pref_cinema_filter_level_default));

        filterButton = (RotateImageView) optionButtons.findViewById(com.hmdglobal.app.camera.R.id.filter_button);
        filterButton.setOnClickListener(this::onFilterButtonClick);

        filterSeekBar = rootView.findViewById(com.hmdglobal.app.camera.R.id.filter_icon_seekbar);
        filterSeekBar.setDescription(com.hmdglobal.app.camera.R.array.cinema_mode_filter_description);
        filterSeekBar.setIcons(com.hmdglobal.app.camera.R.array.cinema_mode_filter_icons);
        filterSeekBar.onItemSelected(dialogState.getOrientation(), false);
        filterSeekBar.setInfoLabelListener(activity.getCameraAppUI());

        logColorButton = (MultiToggleImageButton) optionButtons.findViewById(com.hmdglobal.app.camera.R.id.log_color_button);
        bindings.put(logColorButton, LUT_COLOR_KEY);
        hLogIcon = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_h_log);

        MultiToggleImageButton flashButton = (MultiToggleImageButton) optionButtons.findViewById(com.hmdglobal.app.camera.R.id.torch_toggle_button);
        bindings.put(flashButton, FLASH_MODE_KEY);

        final MultiToggleImageButton windNoiseButton = (MultiToggleImageButton) optionButtons.findViewById(com.hmdglobal.app.camera.R.id.video_wind_noise_toggle_button);
        bindings.put(windNoiseButton, WIND_NOISE_KEY);

        settingsButton = (RotateImageView) optionButtons.findViewById(com.hmdglobal.app.camera.R.id.settings_button);
        settingsButton.setOnClickListener(view -> openCinemaSettings(activity, view));

        moreSettingsButton = (MultiToggleImageButton) optionButtons.findViewById(com.hmdglobal.app.camera.R.id.more_settings_button);
        // The feature flag decides which one of the settings button and the more-settings button
        // is visible; the other is GONE.
        boolean useMoreSettingsPage = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
        settingsButton.setVisibility(useMoreSettingsPage ? View.GONE : View.VISIBLE);
        moreSettingsButton.setVisibility(useMoreSettingsPage ? View.VISIBLE : View.GONE);

        topPanel = rootView.findViewById(com.hmdglobal.app.camera.R.id.cinema_top_panel);
        moreSettingsContent = rootView.findViewById(com.hmdglobal.app.camera.R.id.cinema_more_settings_content);
        // Counter-rotates the content, e.g. orientation 90 gives 270 degrees; onOrientationChanged
        // keeps this in step.
        moreSettingsContent.setRotation(360 - displayRotation);

        final MoreSettingsManager moreSettingsManager = activity.getMoreSettingsPage();
        moreSettingsManager.bindCinemaViews(topPanel);

        AnimateLayout settingsView = rootView.findViewById(com.hmdglobal.app.camera.R.id.settings_view);
        // The settings view starts hidden and is handed to the top panel as its settings icon.
        settingsView.resetAndHide();
        topPanel.setSettingsIcon(settingsView);

        settingsView.setOnClickListener(view -> openCameraSettings(activity, view));

        int statusBarHeight = activity.getResources().getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.more_settings_cinema_panel_height);
        int imgMarginTop = activity.getResources().getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.more_settings_image_padding_right);
        FrameLayout.LayoutParams settingsParam = (FrameLayout.LayoutParams) settingsView.getLayoutParams();
        // Adds the panel height and image padding dimensions to the margin already set by the
        // layout, so the view sits below the panel.
        settingsParam.topMargin = settingsParam.topMargin + statusBarHeight + imgMarginTop;

        settingsImage = rootView.findViewById(com.hmdglobal.app.camera.R.id.settings_img);
        settingsImage.setRotation(360 - displayRotation);

        infoAreaContainer = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_container);
        infoAreaContainer.setOrientation(dialogState.getOrientation(), false);
        resolutionText = infoAreaContainer.findViewById(com.hmdglobal.app.camera.R.id.information_area_resolution);
        fpsText = infoAreaContainer.findViewById(com.hmdglobal.app.camera.R.id.information_area_fps);
        bitrateText = infoAreaContainer.findViewById(com.hmdglobal.app.camera.R.id.information_area_bitrate);
        recordingTimeText = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_recording_time);

        // Must stay after the info texts, filter button, log color button, H-log icon and filter
        // seek bar are assigned, since it writes to all of them.
        updateInformationArea();
        audioContainer = infoAreaContainer.findViewById(com.hmdglobal.app.camera.R.id.information_area_audio_container);
        leftAudioIndicator = infoAreaContainer.findViewById(com.hmdglobal.app.camera.R.id.information_area_audio_left_indicator);
        rightAudioIndicator = infoAreaContainer.findViewById(com.hmdglobal.app.camera.R.id.information_area_audio_right_indicator);
        ozoIcon = audioContainer.findViewById(com.hmdglobal.app.camera.R.id.information_area_ozo_icon);

        gridLines = moduleLayout.findViewById(com.hmdglobal.app.camera.R.id.cinema_grid_lines);
        // The grid computes its lines within the current preview rectangle; onPreviewRectChanged
        // later sets the draw bounds.
        gridLines.setCalculationBounds(activity.getCameraAppUI().getCaptureLayoutHelper().getPreviewRect());

        tutorialView = moduleLayout.findViewById(com.hmdglobal.app.camera.R.id.tutorial_view);
        tutorialView.onItemSelected(dialogState.getOrientation(), false);
        tutorialView.setOnClickListener(this::onTutorialClick);

        final Resources resources = activity.getResources();
        proMenuOffset = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.pro_menu_margin_bottom) + resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.pro_control_item_size);

        moreSettingsButton.setOnClickListener(view -> onMoreSettingsClick(activity, moreSettingsManager, view));

        rotationHint = moduleLayout.findViewById(com.hmdglobal.app.camera.R.id.rotation_hint);
        final ImageView rotationImage = rotationHint.findViewById(com.hmdglobal.app.camera.R.id.rotation_hint_image);
        // create can return null, in which case the drawable is not set and no loop callback is
        // created.
        rotationDrawable = AnimatedVectorDrawableCompat.create(activity, com.hmdglobal.app.camera.R.drawable.cinema_rotation);
        if (rotationDrawable != null) {
            rotationImage.setImageDrawable(rotationDrawable);
            // restarts the hint animation so it keeps looping
            rotationCallback = new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    rotationDrawable.start();
                }
            };
        }

        // Must run before proMenuButton is put in the bindings below, because it assigns
        // proMenuButton and every pro control field.
        initProControls(activity, dialogState);
        bindings.put(proMenuButton, PRO_MENU_KEY);

        final ButtonManager controlKeys = activity.getButtonManager();
        // Binds all four button-to-key pairs at once; the returned handle is released in destroy.
        keyBindings = controlKeys.bindScopedViews(bindings);
        controlKeys.bindToggleButton(NO_KEY, CinemaModule::onNoKeyChanged);
        controlKeys.bindScopedToggleButton(LUT_COLOR_KEY, new ButtonManager.IndexListener() {
            @Override
            public void onIndexChanged(int index) {
                // Index 0 shows the "off" text at the top position, any other index shows the "on"
                // text at the highlighted top position; 2 is passed as the duration argument.
                ToastHelper.showForDuration(index == 0 ? com.hmdglobal.app.camera.R.string.assist_off : com.hmdglobal.app.camera.R.string.assist_on,
                        index == 0 ? ToastHelper.ToastPosition.TOP : ToastHelper.ToastPosition.TOP_HIGHLIGHT, 2);
            }
        }, null, null);
        controlKeys.bindScopedToggleButton(PRO_MENU_KEY, this::onProMenuStateChanged, null, null);

        // Starts hidden; setControlsEnabled shows it once the layout is ready, and the
        // more-settings visibility handler toggles it afterwards.
        proMenuButton.setVisibility(View.GONE);

        // Places the bottom buttons with a title bar height of 0, so no half-title-bar offset is
        // added.
        updateBottomButtonsLayout(activity, 0);
    }

    // Shows the hint only in portrait while not recording, otherwise hides it. Both branches
    // return early when alpha already matches the target, so repeated calls do not restart
    // animations. Example: rotation 0, not recording, alphaValue 0 fades the hint in; a later
    // rotation of 90 is landscape and fades it out.
    private void updateRotationHint() {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (!isLandscape() && !recordingMode) {
            rotationHint.setRotation(rotation);
            if (alphaValue != 1.0f) {
                // Overlays are suppressed while the hint is shown and released again when it fades
                // out.
                activity.getCameraAppUI().setOverlaysSuppressed(true);

                if (alphaAnimator != null) {
                    alphaAnimator.cancel();
                }
                alphaValue = 1.0f;
                alphaAnimator = ObjectAnimator.ofFloat(rotationHint, "alpha", alphaValue).setDuration(200);
                alphaAnimator.start();

                // The callback restarts the drawable at each end, so the hint loops until the
                // callback is unregistered below.
                rotationDrawable.registerAnimationCallback(rotationCallback);
                rotationDrawable.start();
            }
        } else if (alphaValue != 0.0f) {
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
            }
            alphaValue = 0.0f;
            alphaAnimator = ObjectAnimator.ofFloat(rotationHint, "alpha", alphaValue).setDuration(200);
            alphaAnimator.start();
            rotationDrawable.unregisterAnimationCallback(rotationCallback);

            activity.getCameraAppUI().setOverlaysSuppressed(false);
        }
    }

    private void forceShowTips() {
        showTips(true);
    }

    // Unless forced, the dialog appears only while the tips preference is false; showing it sets
    // the preference to true, so the automatic path shows it once.
    private void showTips(boolean force) {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (!force && activity.getSettingsManager().getBoolean("default_scope", "pref_cinema_tips_key", false)) {
            return;
        }

        tipsDialog = new CinemaGuideDialog(activity, activity.getCameraAppUI().getCaptureLayoutHelper());
        // The dialog starts at the last landscape rotation; onOrientationChanged updates it while
        // it exists.
        tipsDialog.setRotationDegrees(getDisplayRotation());
        tipsDialog.show();

        activity.getSettingsManager().set("default_scope", "pref_cinema_tips_key", true);
    }

    public void setGridLinesVisible(boolean visible) {
        gridLines.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOzoIconVisible(boolean visible) {
        ozoIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Switches between recording and idle layouts, reading the same feature flag as the
    // constructor to pick the settings or more-settings button.
    public void setRecording(boolean isRecording) {
        recordingMode = isRecording;

        boolean useMoreSettingsPage = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
        if (isRecording) {
            recordingButton.setVisibility(View.VISIBLE);
            recordingTimeText.setVisibility(View.VISIBLE);
            audioContainer.setVisibility(View.VISIBLE);

            filterButton.setVisibility(View.GONE);
            // Hides the filter arc immediately only when it is both enabled and visible.
            if (filterSeekBar.isEnabled() && filterSeekBar.getVisibility() == View.VISIBLE) {
                filterSeekBar.hide(false);
            }

            // With no target and removeOnly true, every visible arc hides without animation and
            // all option selections are cleared.
            updateSeekBars(null, null, false, true);

            logColorButton.setVisibility(View.GONE);
            if (useMoreSettingsPage) {
                moreSettingsButton.setVisibility(View.GONE);
                // The more-settings page is closed with animation, which also runs
                // onMoreSettingsVisibilityChanged.
                showMoreSettings(false, true);
            } else {
                settingsButton.setVisibility(View.GONE);
            }

            tutorialView.setVisibility(View.GONE);
        } else {
            recordingButton.setVisibility(View.GONE);
            recordingTimeText.setVisibility(View.GONE);
            // Clears the last recording time so it does not appear at the start of the next
            // recording.
            recordingTimeText.setText("");
            ((View) zoomView).setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);

            // Restores the filter or log color button from the H-log setting rather than simply
            // showing the filter button.
            updateFilterButtons();

            if (useMoreSettingsPage) {
                moreSettingsButton.setVisibility(View.VISIBLE);
            } else {
                settingsButton.setVisibility(View.VISIBLE);
            }

            // Until the first preview is ready, tutorial visibility is left to setControlsEnabled.
            if (layoutReady) {
                tutorialView.setVisibility(moreSettingsVisible ? View.GONE : View.VISIBLE);
            }
        }

        // Recording state affects the hint, so it is re-evaluated on every change.
        updateRotationHint();
    }

    // Button state 1 means open and 0 means closed; when the button is already in the requested
    // state nothing happens. Without animation only the button state changes: the panel is not
    // opened or closed, and the visibility handler is not called.
    public void showMoreSettings(boolean show, boolean animate) {
        if (moreSettingsButton == null || moreSettingsButton.getState() == (show ? 1 : 0)) {
            return;
        }
        moreSettingsButton.applyState(show ? 1 : 0, animate, true);

        if (animate) {
            int vis;
            if (show) {
                topPanel.open();
                vis = View.VISIBLE;
            } else {
                topPanel.close();
                vis = View.GONE;
            }
            onMoreSettingsVisibilityChanged(vis);
        }

        topPanel.requestLayout();
    }

    // Only true has an immediate effect; false just records the request, and the zoom view is
    // hidden by setRecording(false) or when an arc shows during recording.
    public void setZoomVisible(boolean visible) {
        zoomVisibleRequested = visible;
        if (zoomVisibleRequested) {
            ((View) zoomView).setVisibility(View.VISIBLE);
        }
    }

    public void setAudioLevel(int level) {
        leftAudioIndicator.setLevel(level);
        rightAudioIndicator.setLevel(level);
    }

    // Positions the recording button, pro menu button and zoom view against the bottom panel
    // offset. Example: offset 300 and a 100 px recording button give a bottom margin of 150 - 50 =
    // 100, centring the button on the panel's mid-line.
    private void updateBottomButtonsLayout(CameraActivity activity, int titlebarHeight) {
        if (activity == null) {
            return;
        }

        Resources resources = activity.getResources();
        int bottomPanelHeight = activity.getCameraAppUI().getCaptureLayoutHelper().getOffset();
        int topPanelMarginHorizontal = bottomPanelHeight / 2;
        int halfTitlebarHeight = titlebarHeight / 2;

        int rightOffset = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.bottom_bar_rounded_thumbnail_margin_end) + halfTitlebarHeight;
        int rightIconWidth = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.camera_module_recording_pause_button_size);
        FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) recordingButton.getLayoutParams();
        rightParams.setMarginEnd(rightOffset);
        rightParams.bottomMargin = topPanelMarginHorizontal - rightIconWidth / 2;

        int leftOffset = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.cinema_module_pro_menu_button_size);
        int leftIconWidth = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.bottom_bar_camera_switch_button_margin_start);
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) proMenuButton.getLayoutParams();
        leftParams.setMarginStart(leftIconWidth + halfTitlebarHeight);
        // Bottom margin is half the panel offset minus half the pro menu button size; the start
        // margin adds half the title bar height.
        leftParams.bottomMargin = topPanelMarginHorizontal - leftOffset / 2;

        // The zoom view sits above the whole bottom panel offset plus its own margin dimension.
        final int zoomTopMargin = resources.getDimensionPixelOffset(com.hmdglobal.app.camera.R.dimen.camera_module_zoom_layout_margin_bottom) + bottomPanelHeight;
        FrameLayout.LayoutParams zoomParams = (FrameLayout.LayoutParams) ((View) zoomView).getLayoutParams();
        zoomParams.bottomMargin = zoomTopMargin;
    }

    // Any rotation not a multiple of 180 counts as landscape, e.g. 90 and 270 are landscape while
    // 0 and 180 are not.
    private boolean isLandscape() {
        return (rotation % 180) != 0;
    }

    // The width left of the preview is the display width minus the preview width, e.g. 2400 - 1800
    // = 600. The info area takes that width, and the top panel and option buttons are inset by it.
    @Override
    public void onPreviewRectChanged(RectF rect) {
        int leftBlankWidth = (int) (CameraUtil.getDefaultDisplaySize().getWidth() - rect.width());

        final FrameLayout.LayoutParams infoLayoutParams = (FrameLayout.LayoutParams) infoAreaContainer.getLayoutParams();
        infoLayoutParams.width = leftBlankWidth;
        infoAreaContainer.setLayoutParams(infoLayoutParams);

        gridLines.setDrawBounds(rect);

        final FrameLayout.LayoutParams topPanelParams = (FrameLayout.LayoutParams) topPanel.getLayoutParams();
        topPanelParams.setMargins(0, 0, leftBlankWidth, 0);

        final Resources resources = optionButtons.getContext().getResources();
        final int buttonMarginStart = resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.cinema_module_option_buttons_margin_start);
        optionButtons.setInsets(buttonMarginStart, leftBlankWidth);
        // Registers the listener again on each preview change; margins it reports are applied in
        // onOptionMarginsChanged.
        optionButtons.setMarginListener((marginStart, marginEnd) -> onOptionMarginsChanged(resources, marginStart, marginEnd));
    }

    // Aligns the tutorial button and pro control area just below the option buttons. Example:
    // option bottom 400 and margin 20 give 420, or 420 + proMenuOffset for the tutorial while the
    // pro menu is open.
    private void onOptionMarginsChanged(Resources resources, int customMarginStart, int customMarginEnd) {
        final int alignBottom = optionButtons.getBottom() + resources.getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.pro_menu_margin_bottom);
        FrameLayout.LayoutParams tutorialParams = (FrameLayout.LayoutParams) tutorialView.getLayoutParams();
        tutorialParams.topMargin = isProMenuOpen() ? proMenuOffset + alignBottom : alignBottom;
        tutorialParams.leftMargin = customMarginStart;
        FrameLayout.LayoutParams areaParams = (FrameLayout.LayoutParams) proControlAreaContainer.getLayoutParams();
        areaParams.topMargin = alignBottom;
        areaParams.leftMargin = customMarginStart;
        // Sub-area height is the option row's width minus both custom margins, e.g. 1000 - 40 - 60
        // = 900.
        proControlSubAreaContainer.getLayoutParams().height = optionButtons.getWidth() - customMarginStart - customMarginEnd;
        // The parameter objects were changed in place, so a layout pass is requested to apply
        // them.
        proControlAreaContainer.requestLayout();
    }

    // H-log on shows the log color button and H-log icon and hides the filter button; H-log off
    // does the opposite.
    public void updateFilterButtons() {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.warn(LOG, "updateFilterButtons() - Can't find camera activity.");
            return;
        }
        SettingsStore settings = activity.getSettingsManager();

        if (settings.getBoolean("default_scope", "pref_cinema_h_log")) {
            filterButton.setVisibility(View.GONE);
            logColorButton.setVisibility(View.VISIBLE);
            hLogIcon.setVisibility(View.VISIBLE);
        } else {
            filterButton.setVisibility(View.VISIBLE);
            logColorButton.setVisibility(View.GONE);
            hLogIcon.setVisibility(View.GONE);
        }
    }

    // Fills the resolution, fps and bitrate texts from the quality entry matching the selected
    // resolution index, then refreshes the filter controls from settings.
    public void updateInformationArea() {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.warn(LOG, "updateInformationArea() - Can't find camera activity.");
            return;
        }
        final SettingsStore settings = activity.getSettingsManager();

        int selectedIndex = settings.getIndexOfCurrentValue("default_scope", "pref_cinema_video_resolution_index_key");
        TypedArray res = activity.getResources().obtainTypedArray(com.hmdglobal.app.camera.R.array.pref_cinema_quality_index_entries);
        String abbreviation;
        try {
            abbreviation = res.getString(selectedIndex);
        } finally {
            // Recycled in finally so the TypedArray is released even when reading the entry
            // throws.
            res.recycle();
        }
        // entries look like "<resolution>/<fps> <bitrate>"
        if (!TextUtils.isEmpty(abbreviation)) {
            // Given an entry "A/B C", split on the space gives "A/B" and "C", and the first part
            // split on "/" gives resolution "A" and fps "B". An empty or null entry leaves the
            // texts unchanged.
            String[] split = abbreviation.split(" ");
            String resolution = split[0];

            String[] resolutionItems = resolution.split("/");
            resolutionText.setText(resolutionItems[0]);
            fpsText.setText(resolutionItems[1]);
            bitrateText.setText(split[1]);
        }

        updateFilterButtons();

        // The stored level falls back to the default, so with no saved value the filter button is
        // not selected.
        int level = settings.getInteger("default_scope", "pref_cinema_filter_level", defaultFilterLevel);
        filterButton.setSelected(level != defaultFilterLevel);
        filterSeekBar.setLevel(level);
    }

    public void updateMoreSettingsHLog() {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.warn(LOG, "updateMoreSettingsHLog() - Can't find camera activity.");
            return;
        }

        MoreSettingsManager moreSettingsManager = activity.getMoreSettingsPage();
        if (moreSettingsManager != null) {
            moreSettingsManager.refreshCinemaHLog();
        }
        // After the H-log change the filter arc is hidden with animation.
        filterSeekBar.hide(true);
    }

    public void updateMoreSettingsItem() {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.warn(LOG, "updateMoreSettingsItem() - Can't find camera activity.");
            return;
        }

        MoreSettingsManager moreSettingsManager = activity.getMoreSettingsPage();
        if (moreSettingsManager != null) {
            moreSettingsManager.syncCinemaItems();
        }
    }

    public void updatePauseButton(boolean showRecordIcon) {
        // true shows the record icon, false shows the pause icon.
        recordingButton.setImageResource(showRecordIcon ? com.hmdglobal.app.camera.R.drawable.camera_btn_record : com.hmdglobal.app.camera.R.drawable.camera_btn_pause);
    }

    // The EV option is enabled only when ProOptionUtils reports the shutter speed as automatic.
    public void updateEvOption(String shutterSpeed) {
        boolean manualAsManualEV = ProOptionUtils.isAutoShutterSpeed(shutterSpeed);
        if (evControlItem != null) {
            evControlItem.setEnabled(manualAsManualEV);
        }
    }

    private boolean isProMenuOpen() {
        // Any non-zero pro menu button state counts as open.
        return proMenuButton.getState() != 0;
    }

    @Override // ModuleBase
    protected int getLayoutRes() {
        return com.hmdglobal.app.camera.R.layout.cinema_module;
    }

    // Reports showing while any of the six arcs is visible; otherwise defers to ModuleBase.
    @Override
    public boolean isShowing() {
        final ArcRulerView[] seekBars = getAllSeekBars();
        for (ArcRulerView view : seekBars) {
            if (view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return super.isShowing();
    }

    // Called by the filter arc with the new level; it vibrates, persists the level and updates the
    // filter button's selected look.
    @Override
    public void onLevelChanged(int valueInDegrees) {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.warn(LOG, "onProgressChanged() - Can't find camera activity.");
            return;
        }
        HapticFeedbackHelper.getInstance().vibrate();
        activity.getSettingsManager().set("default_scope", "pref_cinema_filter_level", valueInDegrees);
        filterButton.setSelected(valueInDegrees != defaultFilterLevel);
    }

    @Override
    public void onPreviewTouch(MotionEvent motionEvent) {
        // Only ACTION_DOWN acts: with no target every visible arc hides with animation and every
        // option selection is cleared.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            toggleSeekBar(null, null, false);
        }
    }

    // Stores the rotation, but counter-rotates views only in landscape; in portrait they keep the
    // last landscape orientation and only the rotation hint reacts.
    @Override
    public void onOrientationChanged(int rotation, boolean animation) {
        this.rotation = rotation;

        if (isLandscape()) {
            displayRotation = rotation;
            // Example: sensorOffset 90 and rotation 270 give 360 - 90 + 270 = 540 degrees.
            int uiOrientation = 360 - sensorOffset + rotation;

            optionButtons.onItemSelected(rotation, animation);
            ((ModuleZoomUI) zoomView).onItemSelected(rotation, animation);
            recordingButton.onItemSelected(rotation, animation);

            tutorialView.onItemSelected(rotation, animation);

            if (tipsDialog != null) {
                tipsDialog.setRotationDegrees(rotation);
            }

            proMenuButton.onItemSelected(rotation, animation);
            filterSeekBar.onItemSelected(rotation, animation);
            for (ProArcSeekBar proArcSeekBar : getProSeekBars()) {
                proArcSeekBar.onItemSelected(rotation, animation);
            }
            for (int i = 0; i < proControlSubAreaContainer.getChildCount(); i++) {
                View v = proControlSubAreaContainer.getChildAt(i);
                if (v instanceof SelectionListener) {
                    ((SelectionListener) v).onItemSelected(-uiOrientation, animation);
                }
            }

            recordingTimeText.setRotation(uiOrientation);
            hLogIcon.setRotation(uiOrientation);

            LinearLayout audioLeftContainer = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_audio_left);
            LinearLayout audioRightContainer = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_audio_right);
            audioContainer.setRotation(uiOrientation);
            LinearLayout audioContainerRelative = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_audio_sub_container);
            // the ozo icon sits on the leading side of the audio indicators
            if (rotation == 90) {
                // All children are removed first so the three views can be added back in the new
                // order.
                audioContainerRelative.removeAllViews();
                audioContainerRelative.addView(ozoIcon);
                audioContainerRelative.addView(audioLeftContainer);
                audioContainerRelative.addView(audioRightContainer);
            } else if (rotation == 270) {
                audioContainerRelative.removeAllViews();
                audioContainerRelative.addView(audioLeftContainer);
                audioContainerRelative.addView(audioRightContainer);
                audioContainerRelative.addView(ozoIcon);
            }
            LinearLayout infoAreaContainerRelative = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_sub_container);
            // Every child of the info sub-container is rotated by the same uiOrientation.
            for (int i = 0; i < infoAreaContainerRelative.getChildCount(); i ++) {
                View v = infoAreaContainerRelative.getChildAt(i);
                if (v != null) {
                    v.setRotation(uiOrientation);
                }
            }

            if (moreSettingsContent != null) {
                // Same counter-rotation as in the constructor, now using the new rotation.
                moreSettingsContent.setRotation(360 - rotation);
            }
            if (topPanel != null) {
                topPanel.setOrientation(rotation);
            }
            if (settingsImage != null) {
                settingsImage.onItemSelected(uiOrientation, animation);
            }
        }

        updateRotationHint();
    }

    public ZoomManager.ZoomUi getZoomUi() {
        return zoomView;
    }

    // Called when the page opens or closes, including from showMoreSettings with animation.
    @Override
    public void onMoreSettingsVisibilityChanged(int visibility) {
        moreSettingsVisible = visibility == View.VISIBLE;
        Log2.info(LOG, "onMoreSettingsVisibilityChanged() = " + moreSettingsVisible);
        if (activityRef != null) {
            final CameraActivity activity = activityRef.get();
            if (activity == null) {
                Log2.warn(LOG, "onMoreSettingsVisibilityChanged() - Can't find camera activity.");
                return;
            }

            // Any earlier lock is closed before a new one is taken, so at most one more-settings
            // zoom lock exists.
            if (moreSettingsSession != null) {
                moreSettingsSession.close();
                moreSettingsSession = null;
            }
            if (moreSettingsVisible) {
                moreSettingsSession = activity.getZoomManager().lockZoomUi();
            }

            // Before the first preview is ready these views keep the visibility setControlsEnabled
            // will assign, so they are not touched here.
            if (layoutReady) {
                boolean recordingButtonVisible = recordingButton.getVisibility() == View.VISIBLE;
                // The tutorial button stays hidden while the recording button is visible or the
                // page is open.
                tutorialView.setVisibility(recordingButtonVisible || moreSettingsVisible ? View.GONE : View.VISIBLE);
                proMenuButton.setVisibility(moreSettingsVisible ? View.GONE : View.VISIBLE);
                // The pro area reappears only when the page is closed and the pro menu is open.
                proControlAreaContainer.setVisibility(moreSettingsVisible || !isProMenuOpen() ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void setControlsEnabled(boolean active) {
        if (!active) {
            return;
        }
        if (optionButtons.getVisibility() == View.GONE) {
            optionButtons.setVisibility(View.VISIBLE);
        }
        if (infoAreaContainer.getVisibility() == View.GONE) {
            infoAreaContainer.setVisibility(View.VISIBLE);
        }
        // A GONE tutorial button marks the first layout pass; this block assigns the ready-state
        // visibilities and sets layoutReady.
        if (tutorialView.getVisibility() == View.GONE) {
            tutorialView.setVisibility(moreSettingsVisible ? View.GONE : View.VISIBLE);
            proMenuButton.setVisibility(View.VISIBLE);
            proControlAreaContainer.setVisibility(moreSettingsVisible || !isProMenuOpen() ? View.GONE : View.VISIBLE);
            layoutReady = true;
        }

        // Runs once per instance: the more-settings button is put in its closed state without
        // animation or callbacks.
        if (moreSettingsButton != null && !moreSettingsShown) {
            moreSettingsShown = true;
            moreSettingsButton.applyState(0, false, false);
        }
    }

    private static void onPauseButtonClick(ValueHolder<Boolean> cinemaMainVisibility, View view) {
        // Inverts the shared boolean; whoever observes the holder acts on it.
        cinemaMainVisibility.update(!cinemaMainVisibility.get());
    }

    private void onFilterButtonClick(View view) {
        toggleSeekBar(filterButton, filterSeekBar, false);
    }

    private static void openCinemaSettings(CameraActivity activity, View view) {
        activity.startSettingsActivity(CinemaSettingsActivity.class);
    }

    private static void openCameraSettings(CameraActivity activity, View view) {
        activity.startSettingsActivity(CameraSettingsActivity.class);
    }

    private void onTutorialClick(View view) {
        forceShowTips();
    }

    private void onMoreSettingsClick(CameraActivity activity, MoreSettingsManager moreSettingsManager, View view) {
        // State 0 means closed, so a click on a closed button opens the page and a click on an
        // open one closes it.
        boolean newStatus = moreSettingsButton.getState() == 0;
        showMoreSettings(newStatus, true);
        if (newStatus) {
            if (activity.getCameraAppUI() != null) {
                // The mode list is hidden before the page is refreshed and reported as open.
                activity.getCameraAppUI().hideModeMoreList();
            }
            moreSettingsManager.refreshMoreSettings();
            moreSettingsManager.onTopPanelOpen();
        } else {
            moreSettingsManager.onTopPanelClose();
        }
    }

    // Empty listener for NO_KEY; its state changes have no effect here.
    private static void onNoKeyChanged(int state) {}

    // Opening the pro menu shows the pro control area; closing it hides the area and every visible
    // pro arc, leaving the filter arc as it is.
    private void onProMenuStateChanged(int state) {
        boolean isOn = state != 0;

        proControlAreaContainer.setVisibility(isOn ? View.VISIBLE : View.GONE);
        if (!isOn) {
            toggleSeekBar(null, filterSeekBar, true);
        }

        FrameLayout.LayoutParams m = (FrameLayout.LayoutParams) tutorialView.getLayoutParams();
        // Shifts the tutorial button by proMenuOffset each time the state changes, e.g. 420
        // becomes 540 on open when the offset is 120, and back to 420 on close.
        m.topMargin += (isOn ? proMenuOffset : -proMenuOffset);
    }

    public boolean isRotationHintVisible() {
        // Any non-zero alpha counts as visible, including during a fade.
        return rotationHint.getAlpha() != 0.0f;
    }

    // Undoes resume: arc listeners are cleared, every arc hides without animation, selections are
    // cleared, zoom locks are forgotten and the touch and top-panel callbacks are removed.
    @Override
    public void pause() {
        super.pause();

        final ArcRulerView[] seekBars = getAllSeekBars();
        for (ArcRulerView seekbar : seekBars) {
            // Pro arcs report through the pro event listener, the filter arc through the level
            // listener, so each kind is cleared through its own setter.
            if (seekbar instanceof ProArcSeekBar) {
                ((ProArcSeekBar) seekbar).setOnProEventListener(null);
            } else {
                seekbar.setListener(null);
            }
            seekbar.hide(false);
        }

        updateOptionSelection(null, false);

        viewSessions.clear();

        final CameraActivity activity = activityRef.get();
        if (activity != null) {
            activity.getCameraAppUI().getPreviewOverlay().removeOnPreviewTouchedListener(this);
        } else {
            Log2.warn(LOG, "pause() - Can't find camera activity.");
        }

        if (topPanel != null) {
            topPanel.setCallback(null);
        }
    }

    public void showTipsIfNeeded() {
        showTips(false);
    }

    @Override // ModuleBase
    public void destroy() {
        // Releases the scoped button bindings made in the constructor.
        if (this.keyBindings != null) {
            this.keyBindings.close();
        }
    }

    // Resets to the idle layout, attaches listeners, refreshes the information area and shows the
    // tips if they have not been shown before.
    @Override
    public void resume() {
        super.resume();

        // setRecording(false) runs the idle branch, and setZoomVisible(false) clears any earlier
        // zoom request.
        setRecording(false);
        setZoomVisible(false);

        filterSeekBar.setListener(this);

        // All five pro arcs share one listener that saves changes and refreshes the matching
        // option and state text.
        awbSeekBar.setOnProEventListener(proEventListener);
        focusSeekBar.setOnProEventListener(proEventListener);
        isoSeekBar.setOnProEventListener(proEventListener);
        exposureTimeSeekBar.setOnProEventListener(proEventListener);
        evSeekBar.setOnProEventListener(proEventListener);

        final CameraActivity activity = activityRef.get();
        if (activity != null) {
            activity.getCameraAppUI().getPreviewOverlay().addOnPreviewTouchedListener(this);
        } else {
            Log2.warn(LOG, "resume() - Can't find camera activity.");
        }

        updateInformationArea();
        showTipsIfNeeded();

        if (topPanel != null) {
            topPanel.setCallback(new TopPanel.TopPanelCallback() {
                @Override
                public void onSettleState(int index) { }

                @Override
                public void onPanelStateChanged(int state, boolean byGesture, boolean animation) {
                    onTopPanelStateChanged(state, byGesture, animation);
                }
            });
        }
    }

    // Toasts are allowed while the panel state is non-zero or the change came from a gesture; the
    // page is then opened only for gesture changes, otherwise closed.
    private void onTopPanelStateChanged(int state, boolean byGesture, boolean animation) {
        final CameraActivity activity = activityRef.get();
        if (activity != null) {
            boolean show = (state != 0) || byGesture;
            activity.getCameraAppUI().updateToastShowing(show);
            activity.getCameraAppUI().setMoreSettingsFlag(byGesture);
        } else {
            Log2.warn(LOG, "resume() - Can't find camera activity.");
        }

        showMoreSettings(byGesture, animation);
    }

    // Returns true when no pro option is activated, including when the option array has no entries
    // activated after a reset.
    private boolean isAllAuto() {
        for (ProControlOption item : getControlOptions()) {
            if (item.isActivated()) {
                return false;
            }
        }
        return true;
    }

    private void onResetClick(SettingsStore settingsManager, String scope, View v) {
        resetProSettings(settingsManager, scope);
    }

    // Writes defaults for the five manual settings, hides the pro arcs, then reads each default
    // back and pushes it to the option, the arc and the state text. The reset item is disabled at
    // the end.
    private void resetProSettings(SettingsStore settingsManager, String scope) {
        settingsManager.setToDefault(scope, "pref_manual_white_balance_mode_key");
        settingsManager.setToDefault(scope, "pref_manual_focus_mode_key");
        settingsManager.setToDefault(scope, "pref_manual_iso_key");
        settingsManager.setToDefault(scope, "pref_manual_exposure_time_key");
        settingsManager.setToDefault(scope, "pref_manual_exposure_compensation_key");
        toggleSeekBar(null, filterSeekBar, true);

        String whiteBalance = settingsManager.getString(scope, "pref_manual_white_balance_mode_key");
        awbControlItem.setValue(whiteBalance);
        awbSeekBar.setValue(whiteBalance);
        updateStateText("pref_manual_white_balance_mode_key", whiteBalance, false);

        String focus = settingsManager.getString(scope, "pref_manual_focus_mode_key");
        focusControlItem.setValue(focus);
        focusSeekBar.setValue(focus);
        focusStateText.setValue(focus);

        String iso = settingsManager.getString(scope, "pref_manual_iso_key");
        isoControlItem.setValue(iso);
        isoSeekBar.setValue(iso);
        // ISO and shutter state texts are deactivated along with the reset.
        isoStateText.setActivated(false);
        isoStateText.setValue(iso);

        String exposureTime = settingsManager.getString(scope, "pref_manual_exposure_time_key");
        exposureTimeControlItem.setValue(exposureTime);
        exposureTimeSeekBar.setValue(exposureTime);
        exposureTimeStateText.setActivated(false);
        exposureTimeStateText.setValue(exposureTime);

        String exposureCompensation = settingsManager.getString(scope, "pref_manual_exposure_compensation_key");
        evControlItem.setValue(exposureCompensation);
        evSeekBar.setValue(exposureCompensation);
        evStateText.setValue(exposureCompensation);

        resetControlItem.setEnabled(false);
    }

    public void setRecordingTime(String levelText) {
        recordingTimeText.setText(levelText);
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    // The filter arc comes first and the five pro arcs follow; this array drives isShowing, pause
    // and updateSeekBars.
    private ArcRulerView[] getAllSeekBars() {
        return new ArcRulerView[]{filterSeekBar, awbSeekBar, focusSeekBar, isoSeekBar, exposureTimeSeekBar, evSeekBar};
    }

    private ProControlOption[] getControlOptions() {
        return new ProControlOption[]{awbControlItem, focusControlItem, isoControlItem, exposureTimeControlItem, evControlItem};
    }

    private ProArcSeekBar[] getProSeekBars() {
        return new ProArcSeekBar[]{awbSeekBar, focusSeekBar, isoSeekBar, exposureTimeSeekBar, evSeekBar};
    }

    private void toggleSeekBar(View proView, ArcRulerView seekBar, boolean forceHide) {
        updateSeekBars(proView, seekBar, forceHide, false);
    }

    // Shows or hides the target arc and hides every other visible arc. Example: the filter arc is
    // visible and the ISO option is tapped, so ISO shows animated, the filter arc hides without
    // animation and ISO is selected; tapping ISO again hides it animated and clears the selection.
    // removeOnly hides the others without animation, and forceHide skips toggling the target.
    private void updateSeekBars(View proView, ArcRulerView seekBar, boolean forceHide, boolean removeOnly) {
        final ArcRulerView[] allSeekBars = getAllSeekBars();

        boolean show = false;

        if (seekBar != null && !forceHide) {
            if (seekBar.getVisibility() != View.VISIBLE) {
                seekBar.show(true);
                show = true;
            } else if (seekBar.getVisibility() == View.VISIBLE) {
                seekBar.hide(true);
            }
        }
        for (int i = 0; i < allSeekBars.length; i++) {
            if (allSeekBars[i] != seekBar && allSeekBars[i].getVisibility() == View.VISIBLE) {
                // Other arcs animate out only when no arc is being shown and removeOnly is false.
                allSeekBars[i].hide(!show && !removeOnly);
            }
        }

        updateOptionSelection(proView, show);
    }

    // Only the option equal to the given view is marked selected, and only when selected is true;
    // a null view clears all options.
    private void updateOptionSelection(View view, boolean selected) {
        final ProControlOption[] items = getControlOptions();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].setSelected(selected && items[i] == view);
            }
        }
    }

    // Finds the pro menu button, areas, five option items, their arcs and state texts. Each
    // option's click toggles its own arc, and each arc gets the starting orientation, a title and
    // the app UI as its info-label listener.
    private void initProControls(CameraActivity activity, DialogManager.DialogState dialogState) {
        final Resources res = activity.getResources();

        proMenuButton = rootView.findViewById(com.hmdglobal.app.camera.R.id.pro_menu_button);
        proMenuButton.onItemSelected(dialogState.getOrientation(), false);
        proControlAreaContainer = rootView.findViewById(com.hmdglobal.app.camera.R.id.pro_control_area_container);
        proControlAreaContainer.setOrientation(dialogState.getOrientation(), false);
        proControlSubAreaContainer = rootView.findViewById(com.hmdglobal.app.camera.R.id.pro_control_sub_area_container);

        awbControlItem = rootView.findViewById(com.hmdglobal.app.camera.R.id.awb_control_item);
        awbControlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSeekBar(awbControlItem, awbSeekBar, false);
            }
        });
        awbSeekBar = rootView.findViewById(com.hmdglobal.app.camera.R.id.awb_pro_seekbar);
        awbSeekBar.onItemSelected(dialogState.getOrientation(), false);
        awbSeekBar.setDescription(res.getString(com.hmdglobal.app.camera.R.string.pro_mode_arc_title_wab));
        awbSeekBar.setInfoLabelListener(activity.getCameraAppUI());
        awbStateText = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_awb_state);
        awbStateIcon = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_awb_icon);

        focusControlItem = rootView.findViewById(com.hmdglobal.app.camera.R.id.mf_control_item);
        focusControlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSeekBar(focusControlItem, focusSeekBar, false);
            }
        });
        focusSeekBar = rootView.findViewById(com.hmdglobal.app.camera.R.id.mf_pro_seekbar);
        focusSeekBar.onItemSelected(dialogState.getOrientation(), false);
        focusSeekBar.setDescription(res.getString(com.hmdglobal.app.camera.R.string.pro_mode_arc_title_focus_mode));
        focusSeekBar.setInfoLabelListener(activity.getCameraAppUI());
        focusStateText = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_mf_state);

        isoControlItem = rootView.findViewById(com.hmdglobal.app.camera.R.id.iso_control_item);
        isoControlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSeekBar(isoControlItem, isoSeekBar, false);
            }
        });
        isoSeekBar = rootView.findViewById(com.hmdglobal.app.camera.R.id.iso_pro_seekbar);
        isoSeekBar.onItemSelected(dialogState.getOrientation(), false);
        isoSeekBar.setDescription(res.getString(com.hmdglobal.app.camera.R.string.pro_mode_arc_title_iso));
        isoSeekBar.setInfoLabelListener(activity.getCameraAppUI());
        isoStateText = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_iso_state);
        // ISO and EV state texts get their display format strings here; the other texts keep their
        // defaults.
        isoStateText.setFormat(activity.getString(com.hmdglobal.app.camera.R.string.manual_iso_format));

        exposureTimeControlItem = rootView.findViewById(com.hmdglobal.app.camera.R.id.et_control_item);
        exposureTimeControlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSeekBar(exposureTimeControlItem, exposureTimeSeekBar, false);
            }
        });
        exposureTimeSeekBar = rootView.findViewById(com.hmdglobal.app.camera.R.id.et_pro_seekbar);
        exposureTimeSeekBar.onItemSelected(dialogState.getOrientation(), false);
        exposureTimeSeekBar.setDescription(res.getString(com.hmdglobal.app.camera.R.string.pro_mode_arc_title_shutter_speed));
        exposureTimeSeekBar.setInfoLabelListener(activity.getCameraAppUI());
        exposureTimeStateText = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_et_state);

        evControlItem = rootView.findViewById(com.hmdglobal.app.camera.R.id.ev_control_item);
        evControlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSeekBar(evControlItem, evSeekBar, false);
            }
        });
        evSeekBar = rootView.findViewById(com.hmdglobal.app.camera.R.id.ev_pro_seekbar);
        evSeekBar.onItemSelected(dialogState.getOrientation(), false);
        evSeekBar.setDescription(res.getString(com.hmdglobal.app.camera.R.string.pro_mode_arc_title_exposure_compensation));
        evSeekBar.setInfoLabelListener(activity.getCameraAppUI());
        evStateText = rootView.findViewById(com.hmdglobal.app.camera.R.id.information_area_ev_state);
        evStateText.setFormat(activity.getString(com.hmdglobal.app.camera.R.string.manual_ev_format));

        resetControlItem = rootView.findViewById(com.hmdglobal.app.camera.R.id.reset_control_item);
    }

    // Maps a setting name to its option and sets the new value; unknown names change no option but
    // still recompute the reset item.
    private void updateControlOption(String se, String value) {
        ProControlOption controlItem = null;
        switch (se) {
            case "pref_manual_white_balance_mode_key":
                controlItem = awbControlItem;
                break;
            case "pref_manual_focus_mode_key":
                controlItem = focusControlItem;
                break;
            case "pref_manual_iso_key":
                // ISO and shutter state texts are activated when isValueEnabled returns false for
                // the value.
                isoStateText.setActivated(!isoStateText.isValueEnabled(value));
                controlItem = isoControlItem;
                break;
            case "pref_manual_exposure_time_key":
                exposureTimeStateText.setActivated(!exposureTimeStateText.isValueEnabled(value));
                controlItem = exposureTimeControlItem;
                break;
            case "pref_manual_exposure_compensation_key":
                controlItem = evControlItem;
                break;
        }

        if (controlItem != null) {
            controlItem.setValue(value);
        }

        resetControlItem.setEnabled(!isAllAuto());
    }

    // For white balance, a positive icon resource shows the icon in place of the text and a
    // non-positive one shows the text. The other four settings pass the value to their state text,
    // and unknown names do nothing.
    public void updateStateText(String se, String value, boolean animate) {
        switch (se) {
            case "pref_manual_white_balance_mode_key":
                int iconRes = ProOptionUtils.getWhiteBalanceIcon(value);
                if (iconRes > 0) {
                    awbStateText.setVisibility(View.GONE);
                    awbStateIcon.setImageResource(iconRes);
                    awbStateIcon.setVisibility(View.VISIBLE);
                } else {
                    awbStateIcon.setVisibility(View.GONE);
                    awbStateText.setVisibility(View.VISIBLE);
                }
                break;
            case "pref_manual_focus_mode_key":
                focusStateText.showValue(value, animate);
                break;
            case "pref_manual_iso_key":
                isoStateText.showValue(value, animate);
                break;
            case "pref_manual_exposure_time_key":
                exposureTimeStateText.showValue(value, animate);
                break;
            case "pref_manual_exposure_compensation_key":
                evStateText.showValue(value, animate);
                break;
        }
    }

    // Rebuilds each pro control's option list from the camera capabilities, with the stored
    // default as a reference value, and loads the current value from the module scope. An empty
    // list hides that control's state text and option; white balance is always shown.
    public void updateProControls(CameraContext cameraContext, CameraConfig capabilities) {
        SettingsStore settingsStore = cameraContext.getSettingsManager();
        String se = cameraContext.getModuleScope();
        List<ProControlItem> awbItems = ProOptionUtils.buildWhiteBalanceOptions(cameraContext.getAndroidContext(), capabilities, settingsStore.getStringDefault("pref_manual_white_balance_mode_key"));
        String awbValue = settingsStore.getString(se, "pref_manual_white_balance_mode_key");
        awbControlItem.setItemsAndValue(awbItems, awbValue);
        awbSeekBar.setOptions("pref_manual_white_balance_mode_key", awbItems, awbValue);
        awbStateText.setActivated(true);
        awbStateText.setVisibility(View.VISIBLE);
        updateStateText("pref_manual_white_balance_mode_key", awbValue, false);

        List<ProControlItem> mfItems = ProOptionUtils.buildFocusOptions(cameraContext.getAndroidContext(), capabilities, settingsStore.getStringDefault("pref_manual_focus_mode_key"));
        String mfValue = settingsStore.getString(se, "pref_manual_focus_mode_key");
        if (mfItems.size() == 0) {
            focusStateText.setVisibility(View.GONE);
            focusControlItem.setVisibility(View.GONE);
        } else {
            focusStateText.setActivated(true);
            focusStateText.setVisibility(View.VISIBLE);
            focusStateText.setItems(mfItems, mfValue);
            focusControlItem.setVisibility(View.VISIBLE);
            focusControlItem.setItemsAndValue(mfItems, mfValue);
            focusSeekBar.setOptions("pref_manual_focus_mode_key", mfItems, mfValue);
        }

        List<ProControlItem> isoItems = ProOptionUtils.buildIsoOptions(cameraContext.getAndroidContext(), capabilities, settingsStore.getStringDefault("pref_manual_iso_key"), 1);
        String isoValue = settingsStore.getString(se, "pref_manual_iso_key");
        if (isoItems.size() == 0) {
            isoStateText.setVisibility(View.GONE);
            isoControlItem.setVisibility(View.GONE);
        } else {
            ProControlItem isoSelectedItem = ProOptionUtils.findByKey(isoItems, isoValue);
            // The ISO state text is activated unless the selected item is marked special; the
            // shutter speed block below follows the same rule.
            isoStateText.setActivated(!isoSelectedItem.isSpecial);
            isoStateText.setVisibility(View.VISIBLE);
            isoStateText.setItems(isoItems, isoValue);
            isoControlItem.setVisibility(View.VISIBLE);
            isoControlItem.setItemsAndValue(isoItems, isoValue);
            isoSeekBar.setOptions("pref_manual_iso_key", isoItems, isoValue);
        }

        List<ProControlItem> etItems = ProOptionUtils.buildShutterSpeedOptions(cameraContext.getAndroidContext(), capabilities, settingsStore.getStringDefault("pref_manual_exposure_time_key"), 1);
        String etValue = settingsStore.getString(se, "pref_manual_exposure_time_key");
        if (etItems.size() == 0) {
            exposureTimeStateText.setVisibility(View.GONE);
            exposureTimeControlItem.setVisibility(View.GONE);
        } else {
            ProControlItem etSelectedItem = ProOptionUtils.findByKey(etItems, etValue);
            exposureTimeStateText.setActivated(!etSelectedItem.isSpecial);
            exposureTimeStateText.setVisibility(View.VISIBLE);
            exposureTimeStateText.setItems(etItems, etValue);
            exposureTimeControlItem.setVisibility(View.VISIBLE);
            exposureTimeControlItem.setItemsAndValue(etItems, etValue);
            exposureTimeSeekBar.setOptions("pref_manual_exposure_time_key", etItems, etValue);
        }

        List<ProControlItem> evItems = ProOptionUtils.buildEvOptions(cameraContext.getAndroidContext(), capabilities, settingsStore.getStringDefault("pref_manual_exposure_compensation_key"));
        String evValue = settingsStore.getString(se, "pref_manual_exposure_compensation_key");
        if (evItems.size() == 0) {
            evStateText.setVisibility(View.GONE);
            evControlItem.setVisibility(View.GONE);
        } else {
            evStateText.setActivated(true);
            evStateText.setVisibility(View.VISIBLE);
            evStateText.setItems(evItems, evValue);
            evControlItem.setVisibility(View.VISIBLE);
            evControlItem.setItemsAndValue(evItems, evValue);
            evSeekBar.setOptions("pref_manual_exposure_compensation_key", evItems, evValue);
            // EV enabling depends on the current shutter speed, and is checked only when EV
            // options exist.
            updateEvOption(etValue);
        }

        resetControlItem.setEnabled(!isAllAuto());
        // A new reset listener capturing this store and scope replaces any earlier one on each
        // call.
        resetControlItem.setOnClickListener(v -> onResetClick(settingsStore, se, v));
    }

    // SHOWING replaces any lock held for that bar with a new zoom lock and, during recording,
    // hides the zoom view. HIDED closes the bar's lock, and brings zoom back only while recording,
    // requested and no bar holds a lock. Every state is then forwarded to the app UI.
    @Override
    public void onViewStateChanged(ArcRulerView seekbar, PanelListener2.ViewState viewState) {
        final CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.warn(LOG, "onViewStateChanged() - Can't find camera activity.");
            return;
        }

        switch (viewState) {
            case SHOWING:
            {
                // hide the zoom view when a seekbar is shown
                if (recordingMode) {
                    ((View) zoomView).setVisibility(View.GONE);
                }

                // Closing an earlier lock for the same id before putting a new one keeps each bar
                // down to a single lock.
                Releasable pagePreview = viewSessions.remove(seekbar.getId());
                if (pagePreview != null) {
                    pagePreview.close();
                }
                viewSessions.put(seekbar.getId(), activity.getZoomManager().lockZoomUi());
                break;
            }

            case HIDED:
            {
                Releasable pagePreview = viewSessions.remove(seekbar.getId());
                if (pagePreview != null) {
                    pagePreview.close();
                }

                if (recordingMode && zoomVisibleRequested && viewSessions.size() == 0) {
                    ((View) zoomView).setVisibility(View.VISIBLE);
                }
                break;
            }

            default:
                break;
        }

        activity.getCameraAppUI().onViewStateChanged(seekbar, viewState);
    }

    // Shared by all five pro arcs; view states go to onViewStateChanged, and value changes are
    // saved and shown.
    private final ProArcSeekBar.ProEventListener proEventListener = new ProArcSeekBar.ProEventListener() {

        @Override
        public void onViewStateChanged(ArcRulerView seekBar, PanelListener2.ViewState viewState) {
            CinemaModule.this.onViewStateChanged(seekBar, viewState);
        }

        @Override
        public void onValueChanged(String se, String key, String value) {
            final CameraActivity activity = activityRef.get();
            if (activity == null) {
                Log2.warn(LOG, "onValueChange() - Can't find camera activity.");
                return;
            }

            // Every change vibrates, except focus changes, where it vibrates only on the auto focus
            // value.
            if (!"pref_manual_focus_mode_key".equals(se) || ProOptionUtils.isAutoFocusMode(activity, key, value)) {
                HapticFeedbackHelper.getInstance().vibrate();
            }

            // se is the setting name and key the chosen option's key; the key is what gets stored
            // under the module scope.
            activity.getSettingsManager().set(activity.getModuleScope(), se, key);
            updateControlOption(se, key);
            // State text is updated without animation after the option and reset item are
            // refreshed.
            updateStateText(se, key, false);
        }
    };
}
