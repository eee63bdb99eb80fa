/*
 * Drives the manual capture controls: five option buttons (white balance, focus, ISO, exposure
 * time, exposure compensation), each paired with its own stacked arc seek bar, plus one shared
 * option seek bar. Clicking an option loads the shared bar with that option's items and toggles it
 * open or closed. Value changes from any bar come back through onValueChanged, are written to the
 * SettingsStore under the current scope, and are mirrored onto the option button and its bar by
 * syncValueToUi. populateOptions must run before options respond to clicks, because it supplies
 * their items and wires the reset button. onStart/onStop and resume/pause take and release
 * button-dimming holds and attach and detach listeners.
 */
package com.android.camera;

import android.content.res.Resources;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.camera3.CameraContext;
import app.camera2.CameraConfig;
import app.camera.face.FaceData;
import app.camera.defaults.SettingsStore;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ProOptionUtils;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.BaseModeUi;
import com.android.camera.ui.CountDownView;
import com.android.camera.ui.DectectionView;
import com.android.camera.ui.PanelListener2;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.ProGuideDialog;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.RotateLayout;
import com.android.camera.ui.ShutterCountdownController;
import com.android.camera.ui.pro.ProStackArcSeekBar;
import com.android.camera.ui.prosettings.ProArcSeekBar;
import com.android.camera.ui.prosettings.ProControlItem;
import com.android.camera.ui.prosettings.ProControlOption;
import com.hmdglobal.app.camera.R;

import logging.Log2;

import common.Releasable;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the seek bars' value and movement listener and as the preview-touch listener. resume
 * registers all three roles and pause removes them.
 */
public class ProModeModule extends CaptureModeBase implements ProArcSeekBar.ProEventListener, ArcRulerView.MovementListener, PreviewOverlay.PreviewOverlayListener {
    private static final Log2.LogTag LOG = new Log2.LogTag("ProUI");
    /**
     * Set only by onMoreSettingsVisibilityChanged. While true, it stops onPreviewVisibilityChanged
     * and the HIDED state in onViewStateChanged from bringing the control area back.
     */
    private boolean moreSettingsShown = false;

    protected final CountDownView countDownView;
    /**
     * Passed to setSwipeEnabled when a bar finishes hiding, so swiping is re-enabled at that point
     * only if this is true.
     */
    private final boolean keepHidden;
    private final RotateImageView tutorialView;
    private final DectectionView detectionView;
    private RotateLayout controlArea;
    private View subControlArea;
    private ProArcSeekBar optionSeekBar;
    private ProControlOption awbItem;
    private ProStackArcSeekBar awbSeekBar;
    private ProControlOption focusItem;
    private ProStackArcSeekBar focusSeekBar;
    private ProControlOption isoItem;
    private ProStackArcSeekBar isoSeekBar;
    private ProControlOption exposureTimeItem;
    private ProStackArcSeekBar exposureTimeSeekBar;
    private ProControlOption exposureCompItem;
    private ProStackArcSeekBar exposureCompSeekBar;
    private View resetItem;
    private final MultiToggleImageButton flashToggle;

    /**
     * Holds handed out by openBuffer that are still open; rawHold is kept while this list is
     * non-empty.
     */
    private final ArrayList<Releasable> holds = new ArrayList<>();
    /**
     * Obtained from openBuffer in onStart and closed in onStop, which makes it one of the counted
     * holds behind rawHold.
     */
    private Releasable tipsHold;
    private Releasable highResHold;
    /**
     * Single restore handle for the dimmed RAW button, shared by every hold in holds.
     */
    private Releasable rawHold;
    /**
     * Zoom UI lock held while the more-settings panel or a seek bar is showing; each place that
     * replaces it closes the old lock first.
     */
    private Releasable moreSettingsHold;

    /**
     * True between onStart and onStop; onOptionClicked acts only while it is false.
     */
    private boolean sessionActive = false;

    /**
     * One listener shared by all five option buttons; onOptionClicked tells them apart by object
     * identity.
     */
    private View.OnClickListener itemClickListener = (v) -> onOptionClicked(v);

    /**
     * All views are looked up from rootView here. findViews also attaches click and info-label
     * listeners, so the activity's camera app UI must already exist at construction.
     */
    public ProModeModule(final CameraActivity activity, View rootView, boolean keepHidden) {
        super(activity, rootView);
        this.keepHidden = keepHidden;
        tutorialView = (RotateImageView) this.rootView.findViewById(R.id.tutorial_view);
        tutorialView.setOnClickListener(v -> onTutorialClicked(v));
        countDownView = (CountDownView) this.rootView.findViewById(R.id.count_down_view);
        detectionView = (DectectionView) rootView.findViewById(R.id.detection_view);
        flashToggle = (MultiToggleImageButton) rootView.findViewById(R.id.flash_toggle_button);
        findViews(activity);
    }

    /**
     * Returns early if the activity reference yields null. Unless forced, it also returns once the
     * tips flag is set. The flag is stored under the fixed "default_scope" scope, so it applies
     * whatever the current scope is.
     */
    private void showProTips(boolean force) {
        CameraActivity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        // Tips are shown only once unless forced
        if (!force && activity.getSettingsStore().getBoolean("default_scope", "pref_pro_tips_key", false)) {
            return;
        }
        new ProGuideDialog(activity, activity.getCameraAppUi().getCaptureLayoutHelper()).show();
        // The flag is written as soon as the dialog is shown, not when it is dismissed, so an
        // unforced call never shows it a second time.
        activity.getSettingsStore().set("default_scope", "pref_pro_tips_key", true);
    }

    private void showProTipsIfNeeded() {
        showProTips(false);
    }

    /**
     * Positions the tutorial button and the control area for the current dialog orientation, and
     * sizes the sub-control area from the preview width.
     */
    private void updateLayout() {
        CameraActivity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        int orientation = activity.getDialogManager().getState().getDegrees();
        // Only 0 and 180 degrees count as landscape; for example 90 % 180 = 90 takes the portrait
        // branch.
        boolean isLandscape = orientation % 180 == 0;
        CaptureLayoutHelper layoutHelper = activity.getCameraAppUi().getCaptureLayoutHelper();
        Resources resources = activity.getResources();
        // The top margin starts at the bottom edge of the top bar, truncated to whole pixels.
        int margin_top = (int) layoutHelper.getTopBarRect().bottom;
        int margin_bottom = resources.getDimensionPixelSize(R.dimen.pro_menu_margin_bottom);
        int margin_end = resources.getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_end);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.tutorialView.getLayoutParams();
        // In portrait the tutorial button is pushed down by one extra item size plus one more
        // bottom margin, so it sits below the control row.
        layoutParams.topMargin = margin_top + margin_bottom + (isLandscape ? 0 : resources.getDimensionPixelSize(R.dimen.pro_control_item_size)
                + resources.getDimensionPixelSize(R.dimen.pro_menu_margin_bottom));
        FrameLayout.LayoutParams menuLayoutParams = (FrameLayout.LayoutParams) this.controlArea.getLayoutParams();
        // In landscape the control area is centred vertically on the right, so it takes only half
        // of each surrounding offset.
        menuLayoutParams.topMargin = isLandscape ? margin_top / 2 : margin_top + margin_bottom;
        menuLayoutParams.bottomMargin = isLandscape ? layoutHelper.getOffset() / 2 : 0;
        menuLayoutParams.rightMargin = isLandscape ? margin_bottom : margin_end;
        menuLayoutParams.gravity = isLandscape ? (Gravity.CENTER_VERTICAL | Gravity.RIGHT) : (Gravity.TOP | Gravity.RIGHT);
        // The preview width less both end margins; for example a 1080 px preview with a 24 px
        // margin_end gives 1032.
        int size = ((int) layoutHelper.getPreviewRect().width()) - margin_end * 2;
        this.subControlArea.getLayoutParams().height = size;

    }

    /**
     * At most one option ends up selected: the one identical to selectedOption, and only when
     * selected is true. Passing null or false clears every option; null entries are skipped.
     */
    private void updateOptionSelection(View selectedOption, boolean selected) {
        for (ProControlOption option : getControlOptions()) {
            if (option != null) {
                option.setSelected(selected && option == selectedOption);
            }
        }
    }

    /**
     * The option button always takes the new value. Its stacked bar is set only while hidden, so a
     * visible bar keeps its own position instead of being set from this echoed value. Unknown keys
     * change nothing except the reset state.
     */
    private void syncValueToUi(String pref, String value) {
        switch (pref) {
            case "pref_manual_pro_white_balance_mode_key":
                awbItem.setValue(value);
                if (awbSeekBar.getVisibility() != View.VISIBLE) {
                    awbSeekBar.setValue(value);
                }
                break;
            case "pref_manual_pro_exposure_time_key":
                exposureTimeItem.setValue(value);
                if (exposureTimeSeekBar.getVisibility() != View.VISIBLE) {
                    exposureTimeSeekBar.setValue(value);
                }
                break;
            case "pref_manual_pro_exposure_compensation_key":
                exposureCompItem.setValue(value);
                if (exposureCompSeekBar.getVisibility() != View.VISIBLE) {
                    exposureCompSeekBar.setValue(value);
                }
                break;
            case "pref_manual_pro_iso_key":
                isoItem.setValue(value);
                if (isoSeekBar.getVisibility() != View.VISIBLE) {
                    isoSeekBar.setValue(value);
                }
                break;
            case "pref_manual_pro_focus_mode_key":
                focusItem.setValue(value);
                if (focusSeekBar.getVisibility() != View.VISIBLE) {
                    focusSeekBar.setValue(value);
                }
                break;
        }
        // Reset stays enabled while at least one option reports itself activated.
        resetItem.setEnabled(!allOptionsInactive());
    }

    /**
     * Toggles selectedBar: shows it if hidden, otherwise hides it with animation. It then hides
     * every other visible bar and marks selectedOption selected only if its bar was just opened.
     * With a null bar or hide set to true, this simply closes every visible bar.
     */
    private void updateBarVisibility(final View selectedOption, final ArcRulerView selectedBar, boolean hide) {
        ProArcSeekBar[] bars = getSeekBars();
        boolean barVisible = false;
        if (selectedBar != null && !hide) {
            if (selectedBar.getVisibility() != View.VISIBLE) {
                selectedBar.show(true);
                barVisible = true;
            } else if (selectedBar.getVisibility() == View.VISIBLE) {
                selectedBar.hide(true);
            }
        }
        for (ProArcSeekBar seekBar : bars) {
            if (seekBar != selectedBar && seekBar.getVisibility() == View.VISIBLE) {
                // Other bars hide without animation when a new bar just appeared or when hide is
                // requested; otherwise they animate out.
                seekBar.hide((barVisible || hide) ? false : true);
            }
        }
        updateOptionSelection(selectedOption, barVisible);
    }

    /**
     * Builds a new six-element array on each call, with the shared option bar first and the five
     * stacked bars after it in option order. The loops that use it do not null-check the entries.
     */
    private ProArcSeekBar[] getSeekBars() {
        return new ProArcSeekBar[]{this.optionSeekBar, this.awbSeekBar, this.focusSeekBar, this.isoSeekBar,
                this.exposureTimeSeekBar, this.exposureCompSeekBar};
    }

    /**
     * The five option buttons, in the same order as the stacked bars; the reset item is not
     * included.
     */
    private ProControlOption[] getControlOptions() {
        return new ProControlOption[]{this.awbItem, this.focusItem, this.isoItem, this.exposureTimeItem,
                this.exposureCompItem};
    }

    /**
     * Binds each option button to the shared click listener and routes each bar's info labels to
     * the camera app UI. The reset item's click listener is set later, in populateOptions.
     */
    private void findViews(CameraActivity activity) {
        this.controlArea = (RotateLayout) this.rootView.findViewById(R.id.pro_control_area_container);
        this.subControlArea = this.rootView.findViewById(R.id.pro_control_sub_area_container);

        this.optionSeekBar = (ProArcSeekBar) this.rootView.findViewById(R.id.pro_option_seekbar);
        this.optionSeekBar.setInfoLabelListener(activity.getCameraAppUi());

        this.awbItem = (ProControlOption) this.rootView.findViewById(R.id.awb_control_item);
        this.awbItem.setOnClickListener(itemClickListener);
        this.awbSeekBar = (ProStackArcSeekBar) this.rootView.findViewById(R.id.awb_pro_seekbar);
        this.awbSeekBar.setInfoLabelListener(activity.getCameraAppUi());

        this.focusItem = (ProControlOption) this.rootView.findViewById(R.id.mf_control_item);
        this.focusItem.setOnClickListener(itemClickListener);
        this.focusSeekBar = (ProStackArcSeekBar) this.rootView.findViewById(R.id.mf_pro_seekbar);
        this.focusSeekBar.setInfoLabelListener(activity.getCameraAppUi());

        this.isoItem = (ProControlOption) this.rootView.findViewById(R.id.iso_control_item);
        this.isoItem.setOnClickListener(itemClickListener);
        this.isoSeekBar = (ProStackArcSeekBar) this.rootView.findViewById(R.id.iso_pro_seekbar);
        this.isoSeekBar.setInfoLabelListener(activity.getCameraAppUi());

        this.exposureTimeItem = (ProControlOption) this.rootView.findViewById(R.id.et_control_item);
        this.exposureTimeItem.setOnClickListener(itemClickListener);
        this.exposureTimeSeekBar = (ProStackArcSeekBar) this.rootView.findViewById(R.id.et_pro_seekbar);
        this.exposureTimeSeekBar.setInfoLabelListener(activity.getCameraAppUi());

        this.exposureCompItem = (ProControlOption) this.rootView.findViewById(R.id.ev_control_item);
        this.exposureCompItem.setOnClickListener(itemClickListener);
        this.exposureCompSeekBar = (ProStackArcSeekBar) this.rootView.findViewById(R.id.ev_pro_seekbar);
        this.exposureCompSeekBar.setInfoLabelListener(activity.getCameraAppUi());

        this.resetItem = this.rootView.findViewById(R.id.reset_control_item);
    }

    /**
     * Returns true only when none of the five options is activated. Unlike updateOptionSelection,
     * it does not skip null entries.
     */
    private boolean allOptionsInactive() {
        for (ProControlOption option : getControlOptions()) {
            if (option.isActivated()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts only on option buttons while sessionActive is false, and only on options that already
     * have items. Options are matched by identity; anything other than the first four falls
     * through to exposure compensation.
     */
    private void onOptionClicked(View v) {
        if ((v instanceof ProControlOption) && !sessionActive) {
            ProControlOption option = (ProControlOption) v;
            if (option.getItems() == null) {
                return;
            }
            int optionTitle;
            String settingName;
            if (option == awbItem) {
                optionTitle = R.string.pro_mode_arc_title_wab;
                settingName = "pref_manual_pro_white_balance_mode_key";
            } else if (option == focusItem) {
                optionTitle = R.string.pro_mode_arc_title_focus_mode;
                settingName = "pref_manual_pro_focus_mode_key";
            } else if (option == isoItem) {
                optionTitle = R.string.pro_mode_arc_title_iso;
                settingName = "pref_manual_pro_iso_key";
            } else if (option == exposureTimeItem) {
                optionTitle = R.string.pro_mode_arc_title_shutter_speed;
                settingName = "pref_manual_pro_exposure_time_key";
            } else {
                optionTitle = R.string.pro_mode_arc_title_exposure_compensation;
                settingName = "pref_manual_pro_exposure_compensation_key";
            }
            // Reloading happens only for an option that is not already selected. Clicking the
            // selected option again leaves the bar visible, so updateBarVisibility hides it and
            // that second click closes the bar.
            if (!option.isSelected()) {
                // Setting the bar to GONE before reloading makes the toggle in updateBarVisibility
                // open it, even when it was visible showing another option's items.
                optionSeekBar.setVisibility(View.GONE);
                optionSeekBar.setDescription(v.getResources().getString(optionTitle));
                optionSeekBar.setOptions(settingName, option.getItems(), option.getValue());
            }
            updateBarVisibility(option, optionSeekBar, false);
        }
    }

    private void onTutorialClicked(View v) {
        showProTipsForced();
    }

    /**
     * Resets the five manual keys in the store and scope captured when populateOptions wired this
     * listener.
     */
    private void onResetClicked(SettingsStore settingsStore, String scope, View v) {
        restoreValues(settingsStore, scope);
    }

    /**
     * Hides every bar without animation, then runs the reset listener through performClick (it
     * does nothing until populateOptions has set one), then shows the controls again.
     */
    private void resetAll() {
        for (ProArcSeekBar seekBar : getSeekBars()) {
            seekBar.setVisibility(View.GONE);
        }
        resetItem.performClick();
        showControls();
    }

    /**
     * Resets the five keys to their store defaults, closes any open bar, then reads each value
     * back and pushes it to both the option button and its bar. Unlike syncValueToUi, it does this
     * whether or not the bar is visible.
     */
    private void restoreValues(SettingsStore settingsStore, String scope) {
        settingsStore.setToDefault(scope, "pref_manual_pro_white_balance_mode_key");
        settingsStore.setToDefault(scope, "pref_manual_pro_focus_mode_key");
        settingsStore.setToDefault(scope, "pref_manual_pro_iso_key");
        settingsStore.setToDefault(scope, "pref_manual_pro_exposure_time_key");
        settingsStore.setToDefault(scope, "pref_manual_pro_exposure_compensation_key");
        updateBarVisibility(null, null, false);
        String wbValue = settingsStore.getString(scope, "pref_manual_pro_white_balance_mode_key");
        awbItem.setValue(wbValue);
        awbSeekBar.setValue(wbValue);
        String focusValue = settingsStore.getString(scope, "pref_manual_pro_focus_mode_key");
        focusItem.setValue(focusValue);
        focusSeekBar.setValue(focusValue);
        String isoValue = settingsStore.getString(scope, "pref_manual_pro_iso_key");
        isoItem.setValue(isoValue);
        isoSeekBar.setValue(isoValue);
        String shutterValue = settingsStore.getString(scope, "pref_manual_pro_exposure_time_key");
        exposureTimeItem.setValue(shutterValue);
        exposureTimeSeekBar.setValue(shutterValue);
        String evValue = settingsStore.getString(scope, "pref_manual_pro_exposure_compensation_key");
        exposureCompItem.setValue(evValue);
        exposureCompSeekBar.setValue(evValue);
        // Reset is disabled directly here instead of being recomputed through allOptionsInactive.
        resetItem.setEnabled(false);
    }

    private void showProTipsForced() {
        showProTips(true);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.pro_module;
    }

    @Override
    public boolean isShowing() {
        // Reports showing if any of the six bars is visible, and otherwise defers to the base
        // class.
        ProArcSeekBar[] seekBars = getSeekBars();
        for (ProArcSeekBar seekBar : seekBars) {
            if (seekBar.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return super.isShowing();
    }

    /**
     * Starts the countdown and clears the overlay: the tutorial and control area are hidden, and
     * hide=true closes every bar without animation.
     */
    public void onCaptureStarted(int countDownDuration) {
        countDownView.startCountDown(countDownDuration);
        tutorialView.setVisibility(View.GONE);
        this.controlArea.setVisibility(View.GONE);
        updateBarVisibility(null, null, true);
    }

    @Override
    public void onPreviewTouch(MotionEvent ev) {
        // Only the initial touch-down closes open bars, so the moves and lift of the same gesture
        // do not repeat it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            updateBarVisibility(null, null, false);
        }
    }

    public boolean isCountDownActive() {
        return countDownView.isCountingDown();
    }

    @Override
    protected BaseModeUi createPrimaryModule(CameraActivity activity, View rootView) {
        return new ShutterCountdownController(activity, rootView);
    }

    /**
     * Records the panel state and replaces the zoom lock: any existing lock is always closed, and
     * a new one is taken only while the panel is shown, so at most one lock is held. If the
     * activity reference yields null, it returns before touching any views.
     */
    @Override
    public void onMoreSettingsVisibilityChanged(int v) {
        moreSettingsShown = v == View.VISIBLE;
        Log2.d(LOG, "onMoreSettingsVisibilityChanged() = " + moreSettingsShown);
        if (activityRef != null) {
            CameraActivity activity = activityRef.get();
            if (activity == null) {
                Log2.e(LOG, "onMoreSettingsVisibilityChanged() - Can't find camera activity.");
                return;
            }
            if (moreSettingsHold != null) {
                moreSettingsHold.close();
                moreSettingsHold = null;
            }
            if (moreSettingsShown) {
                moreSettingsHold = activity.getZoomManager().lockZoomUi();
            }
        }

        // The tutorial and control area also stay hidden while a countdown runs, even when the
        // panel closes.
        boolean hidden = moreSettingsShown || isCountDownActive();
        int vis = hidden ? View.GONE : View.VISIBLE;
        if (this.tutorialView != null) {
            this.tutorialView.setVisibility(vis);
        }
        updateBarVisibility(null, null, false);
        View controlArea = this.controlArea;
        if (controlArea != null) {
            controlArea.setVisibility(vis);
        }
    }

    public boolean isControlAreaHidden() {
        return this.controlArea.getVisibility() != View.VISIBLE;
    }

    /**
     * Only brings the control area back: when the preview becomes visible, the white balance bar
     * is not visible, the area is hidden, and the more-settings panel is closed. It never hides
     * anything.
     */
    @Override
    public void onPreviewVisibilityChanged(int visibility) {
        boolean shown = visibility == View.VISIBLE;
        if (shown && awbSeekBar.getVisibility() != View.VISIBLE && this.controlArea.getVisibility() != View.VISIBLE
                && !moreSettingsShown) {
            this.controlArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closing tipsHold goes through releaseBuffer, so the RAW button is restored only if no other
     * hold from openBuffer is still open.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (tipsHold != null) {
            tipsHold.close();
            tipsHold = null;
        }
        if (highResHold != null) {
            highResHold.close();
            highResHold = null;
        }
        sessionActive = false;
    }

    /**
     * Opens a counted hold, which dims RAW, and dims the high-resolution button. sessionActive
     * stays true until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        tipsHold = openBuffer(activity.getButtonManager());
        highResHold = activity.getButtonManager().dimButtonAndGetRestore(ButtonManager.ButtonItem.HIGH_RESOLUTION, false);
        sessionActive = true;
    }

    /**
     * Detaches both listeners from every bar and hides each bar without animation before dropping
     * the preview-touch listener, so no bar event reaches this module while it is paused.
     */
    @Override
    public void pause() {
        super.pause();
        this.detectionView.pause();

        for (ProArcSeekBar seekBar : getSeekBars()) {
            seekBar.setOnProEventListener(null);
            seekBar.setMovementListener(null);
            seekBar.hide(false);
        }

        CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.e(LOG, "pause() - Can't find camera activity.");
            return;
        }
        activity.getCameraAppUi().getPreviewOverlay().removeOnPreviewTouchedListener(this);
    }

    public void hideAllBars() {
        updateBarVisibility(null, null, false);
    }

    /**
     * Every bar gets the value listener, but only the stacked bars get the movement listener. Tips
     * are offered on each resume and still appear only the first time unless forced.
     */
    @Override
    public void resume() {
        super.resume();
        this.detectionView.resume();

        for (ProArcSeekBar seekBar : getSeekBars()) {
            seekBar.setOnProEventListener(this);
            if (seekBar instanceof ProStackArcSeekBar) {
                seekBar.setMovementListener(this);
            }
        }

        CameraActivity activity = activityRef.get();
        if (activity != null) {
            activity.getCameraAppUi().getPreviewOverlay().addOnPreviewTouchedListener(this);
        } else {
            Log2.e(LOG, "resume() - Can't find camera activity.");
        }
        showProTipsIfNeeded();
    }

    /**
     * Reference-counted dimming: the first open hold dims the RAW button, and the matching restore
     * runs when the last hold is closed. For example, with two holds open, closing one keeps RAW
     * dimmed and closing the second restores it.
     */
    public Releasable openBuffer(ButtonManager buttonManager) {
        Releasable hold = new Releasable() {
            @Override
            public void close() {
                ProModeModule.this.releaseBuffer(this);
            }
        };
        holds.add(hold);
        if (rawHold == null) {
            rawHold = buttonManager.dimButtonAndGetRestore(ButtonManager.ButtonItem.RAW, false);
        }
        return hold;
    }

    /**
     * A new preview rectangle moves the countdown, recomputes margins and sizes in updateLayout,
     * and closes any open bar.
     */
    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        super.onPreviewRectChanged(previewRect);
        countDownView.onPreviewAreaChanged(previewRect);
        updateLayout();
        updateBarVisibility(null, null, false);
    }

    /**
     * Toggles clickability of the five options and the reset item, and the enabled state of all
     * six bars, together.
     */
    public void setOptionsClickable(boolean clickable) {
        for (ProControlOption option : getControlOptions()) {
            option.setClickable(clickable);
        }
        resetItem.setClickable(clickable);
        for (ProArcSeekBar seekBar : getSeekBars()) {
            seekBar.setEnabled(clickable);
        }
    }

    public void releaseBuffer(Releasable hold) {
        // remove returns false for a hold that is not in the list, so closing the same hold twice
        // has no further effect. rawHold is closed only when the list becomes empty.
        if (holds.remove(hold) && holds.size() == 0 && rawHold != null) {
            rawHold.close();
            rawHold = null;
        }
    }

    /**
     * When the control area is hidden, showing it goes through resetAll, which also resets every
     * manual value; otherwise the controls are just hidden.
     */
    public void toggleControls() {
        if (isControlAreaHidden()) {
            resetAll();
        } else {
            hideControls();
        }
    }

    /**
     * Rotates the tutorial and countdown views and passes the degree and animation flag to each
     * bar. The control area rotates without animation, and updateLayout then recomputes margins,
     * which depend on landscape versus portrait.
     */
    @Override
    public void onOrientationChanged(int degree, boolean animation) {
        if (this.tutorialView != null) {
            this.tutorialView.setOrientation(degree, animation);
        }
        if (this.countDownView != null) {
            this.countDownView.setOrientation(degree, animation);
        }
        for (ProArcSeekBar seekBar : getSeekBars()) {
            seekBar.onItemSelected(degree, animation);
        }
        this.controlArea.setOrientation(degree, false);
        updateLayout();
    }

    public void setFaces(List<FaceData> faces) {
        this.detectionView.setFaces(faces);
    }

    public boolean isDetectionShowing() {
        return this.detectionView.hasFaces();
    }

    /**
     * SHOWING locks zoom and disables swiping. HIDED releases the lock, restores the tutorial and
     * bottom capture controls, and brings back the control area unless a countdown is visible or
     * more settings are shown. Every state, including any others, is forwarded to the camera app
     * UI.
     */
    @Override
    public void onViewStateChanged(ArcRulerView view, PanelListener2.ViewState viewState) {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.e(LOG, "onViewStateChanged() - Can't find camera activity.");
            return;
        }
        Releasable hold;
        switch (viewState) {
            case SHOWING:
                hold = moreSettingsHold;
                // The new lock is taken before the old one is closed, so zoom is never left
                // unlocked between the two.
                moreSettingsHold = activity.getZoomManager()
                        .lockZoomUi();
                if (hold != null) {
                    hold.close();
                }
                activityRef.get().getCameraAppUi().setSwipeEnabled(false);
                break;
            case HIDED:
                if (moreSettingsHold != null) {
                    moreSettingsHold.close();
                    moreSettingsHold = null;
                }
                if (this.countDownView.getVisibility() != View.VISIBLE && !moreSettingsShown) {
                    controlArea.setVisibility(View.VISIBLE);
                }
                this.tutorialView.setVisibility(View.VISIBLE);
                // Swipe comes back only if this module was built with keepHidden set to true.
                activityRef.get().getCameraAppUi().setSwipeEnabled(keepHidden);
                activityRef.get().getCameraAppUi().setBottomCaptureVisible(true);
                break;
        }
        activity.getCameraAppUi().onViewStateChanged(view, viewState);
    }

    public void setFlashSelected(boolean selected) {
        this.flashToggle.setSelected(selected);
    }

    public void setCountDownListener(CountDownView.CountDownListener listener) {
        this.countDownView.setCountDownStatusListener(listener);
    }

    /**
     * For stacked bars only: the moving bar's sub-ring is disabled while enabled is true. When the
     * moving view is visible, the other stacked bars are removed while enabled is true and shown
     * again when it is false. The shared option bar is left alone.
     */
    @Override
    public void onMovement(ArcRulerView view, boolean enabled) {
        boolean updateVisibility = view.getVisibility() == View.VISIBLE;
        for (ProArcSeekBar seekBar : getSeekBars()) {
            if (seekBar instanceof ProStackArcSeekBar) {
                if (view == seekBar) {
                    ((ProStackArcSeekBar) seekBar).setSubRingEnabled(!enabled);
                } else if (updateVisibility) {
                    seekBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onValueChanged(String key, String value, String label) {
        CameraActivity activity = activityRef.get();
        if (activity == null) {
            Log2.e(LOG, "onValueChange() - Can't find camera activity.");
            return;
        }
        // Every change vibrates, except focus changes, where it vibrates only on the auto focus value.
        if (!"pref_manual_pro_focus_mode_key".equals(key) ||
                ProOptionUtils.isAutoFocusMode(activity, value, label)) {
            HapticFeedbackHelper.getInstance().vibrate();
        }
        // The value is saved under the activity's current scope before the option button and any
        // hidden bar are updated from it.
        activity.getSettingsStore().set(activity.getCurrentScope(), key, value);
        syncValueToUi(key, value);
    }

    /**
     * The exposure compensation option is enabled, and its bar made changeable, only when
     * ProOptionUtils treats the shutter value as automatic. Null fields are skipped.
     */
    public void updateExposureCompEnabled(String shutterValue) {
        boolean enabled = ProOptionUtils.isAutoShutterSpeed(shutterValue);
        ProControlOption exposureCompItem = this.exposureCompItem;
        if (exposureCompItem != null) {
            exposureCompItem.setEnabled(enabled);
        }
        ProStackArcSeekBar exposureCompSeekBar = this.exposureCompSeekBar;
        if (exposureCompSeekBar != null) {
            exposureCompSeekBar.setChangeable(enabled);
        }
    }

    /**
     * Only ISO and exposure time have sub-ring labels, and they use different setters; any other
     * key is ignored.
     */
    public void updateSubRingLabel(String key, String msg) {
        switch (key) {
            case "pref_manual_pro_iso_key":
                isoSeekBar.setSubRingLabelString(msg);
                break;
            case "pref_manual_pro_exposure_time_key":
                exposureTimeSeekBar.setSubRingLabelMessage(msg);
                break;
        }
    }

    /**
     * For each setting, this builds items from the CameraConfig using the store default, reads the
     * current value from the current scope, and loads both into the option and its bar. White
     * balance is always shown. An empty list for any other setting hides its option button.
     */
    public void populateOptions(CameraContext context, CameraConfig config) {
        SettingsStore settingsStore = context.getSettingsStore();
        String scope = context.getCurrentScope();
        List<ProControlItem> options =
                ProOptionUtils.buildWhiteBalanceOptions(context.getAndroidContext(),
                        config, settingsStore.getStringDefault("pref_manual_pro_white_balance_mode_key"));
        String value = settingsStore.getString(scope, "pref_manual_pro_white_balance_mode_key");
        awbItem.setItemsAndValue(options, value);
        awbSeekBar.setOptions("pref_manual_pro_white_balance_mode_key", options, value);

        options = ProOptionUtils.buildFocusOptions(context.getAndroidContext(), config, settingsStore.getStringDefault("pref_manual_pro_focus_mode_key"));
        // With no focus options, the bar is pinned to the store default and made unchangeable, so
        // it cannot move away from that value.
        if (options.size() == 0) {
            value = settingsStore.getStringDefault("pref_manual_pro_focus_mode_key");
            focusItem.setVisibility(View.GONE);
            focusSeekBar.setValue(value);
            focusSeekBar.setChangeable(false);
        } else {
            value = settingsStore.getString(scope, "pref_manual_pro_focus_mode_key");
            focusItem.setVisibility(View.VISIBLE);
            focusItem.setItemsAndValue(options, value);
            focusSeekBar.setOptions("pref_manual_pro_focus_mode_key", options, value);
            focusSeekBar.setChangeable(true);
        }

        options = ProOptionUtils.buildIsoOptions(context.getAndroidContext(),
                config, settingsStore.getStringDefault("pref_manual_pro_iso_key"), 0);
        value = settingsStore.getString(scope, "pref_manual_pro_iso_key");
        // When ISO, shutter or EV lists are empty, only the button is hidden and the bar keeps
        // whatever options it already had.
        if (options.size() == 0) {
            isoItem.setVisibility(View.GONE);
        } else {
            isoItem.setVisibility(View.VISIBLE);
            isoItem.setItemsAndValue(options, value);
            isoSeekBar.setOptions("pref_manual_pro_iso_key", options, value);
        }

        options = ProOptionUtils.buildShutterSpeedOptions(context.getAndroidContext(),
                config, settingsStore.getStringDefault("pref_manual_pro_exposure_time_key"), 0);
        String shutterValue = settingsStore.getString(scope, "pref_manual_pro_exposure_time_key");
        if (options.size() == 0) {
            exposureTimeItem.setVisibility(View.GONE);
        } else {
            exposureTimeItem.setVisibility(View.VISIBLE);
            exposureTimeItem.setItemsAndValue(options, shutterValue);
            exposureTimeSeekBar.setOptions("pref_manual_pro_exposure_time_key", options, shutterValue);
        }

        options = ProOptionUtils.buildEvOptions(context.getAndroidContext(), config, settingsStore.getStringDefault("pref_manual_pro_exposure_compensation_key"));
        value = settingsStore.getString(scope, "pref_manual_pro_exposure_compensation_key");
        if (options.size() == 0) {
            exposureCompItem.setVisibility(View.GONE);
        } else {
            exposureCompItem.setVisibility(View.VISIBLE);
            exposureCompItem.setItemsAndValue(options, value);
            exposureCompSeekBar.setOptions("pref_manual_pro_exposure_compensation_key", options, value);
            // The EV enabled state is updated here only when EV has options, and it depends on the
            // shutter value read above.
            updateExposureCompEnabled(shutterValue);
        }
        resetItem.setEnabled(!allOptionsInactive());
        // The listener keeps this call's store and scope, so a later reset uses that scope even if
        // the current scope changes.
        resetItem.setOnClickListener((v) -> onResetClicked(settingsStore, scope, v));
    }

    /**
     * Clears the countdown display and brings back the tutorial and control area; bars stay as
     * they are.
     */
    public void onCountDownFinished() {
        countDownView.reset();
        showControls();
    }

    public void hideFaceDetection() {
        detectionView.clearResults();
    }

    /**
     * Only makes the tutorial and control area visible; it does not reopen bars or restore the
     * bottom capture controls.
     */
    public void showControls() {
        tutorialView.setVisibility(View.VISIBLE);
        controlArea.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the control area, the tutorial and the bottom capture controls, then shows every
     * stacked bar with animation while removing the shared option bar.
     */
    public void hideControls() {
        this.controlArea.setVisibility(View.GONE);
        tutorialView.setVisibility(View.GONE);
        activityRef.get().getCameraAppUi().setBottomCaptureVisible(false);
        for (ProArcSeekBar seekBar : getSeekBars()) {
            if (seekBar instanceof ProStackArcSeekBar) {
                seekBar.show(true);
            } else {
                seekBar.setVisibility(View.GONE);
            }
        }
    }
}
