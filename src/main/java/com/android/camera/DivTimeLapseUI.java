/*
 * Drives the on-screen controls of a time-lapse video mode: a speed arc seek bar, a tutorial
 * button, a secondary button that opens the seek bar, a battery and storage info area shown while
 * recording, and a spinning processing icon. Level changes on the seek bar go into SpeedHelper,
 * which stores the chosen speed and supplies the indicator icon. The fields recording, autoSpeed
 * and moreSettingsVisible are set by the recording, overlay and more-settings callbacks, and they
 * decide whether the secondary container comes back when the seek bar hides. While the seek bar is
 * open, the zoom UI is held locked through zoomUiHandle. resume attaches the seek bar and
 * preview-touch listeners, and pause removes them.
 */
package com.android.camera;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.ui.PanelListener2.ViewState;
import com.android.camera.ui.PreviewOverlay.PreviewOverlayListener;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.TimelapseGuideDialog;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.ui.hyperlapse.HyperLapseSpeedArcSeekBar;
import com.hmdglobal.app.camera.R;

import app.camera.defaults.SpeedHelper;
import app.camera.util.HapticFeedbackHelper;

import logging.Log2;
import logging.Log2.LogTag;

import common.Releasable;
import common.ValueHolder;

public class DivTimeLapseUI extends VideoModuleUi implements PreviewOverlayListener {

  private static final LogTag LOG = new LogTag("DivTimeLapseUI");

  private final HyperLapseSpeedArcSeekBar speedSeekBar;
  private final RotateImageView tutorialView;
  private final View secondaryContainer;
  private final RotateImageView secondaryButton;
  private final TextView batteryText;
  private final View deviceInfoArea;
  private final TextView storageText;
  /**
   * Source and sink of the speed level: the seek bar starts from its CURRENT_OFFSET value, and
   * each level change is written back with setLevel.
   */
  private SpeedHelper speedHelper;
  /**
   * Holds the visible flag from the last setRecordingViewsVisibleWithTransition call. It is read
   * when the seek bar hides, to decide whether the secondary container returns.
   */
  private boolean recording = false;
  /**
   * Stays null when processingIcon is missing, and each use checks for null.
   */
  private Animator processingAnimator;
  private final ImageView processingIcon;
  /**
   * Stays true until the first setControlsEnabled(true), which uses it up to open the seek bar
   * once.
   */
  private boolean pendingAutoClick = true;
  /**
   * Set from the speed's isAuto() at recording start and cleared on stop and on pause. It gates
   * the processing spinner and whether the container stays hidden while recording.
   */
  private boolean autoSpeed = false;
  private boolean moreSettingsVisible = false;
  /**
   * Non-null while this UI holds a zoom UI lock, and closing it releases that lock. Both places
   * that assign it close the old handle first, so the field never leaks a lock it replaces.
   */
  private Releasable zoomUiHandle;
  /**
   * When true and the speed is not automatic, the secondary container may stay visible or reappear
   * during recording. Otherwise, recording keeps it hidden.
   */
  private static boolean speedPresetEnabled = false;

  public DivTimeLapseUI(CameraActivity activity, View parent,
      ValueHolder<Boolean> recordingState, ValueHolder<Void> triggerHolder) {
    super(activity, parent, recordingState, triggerHolder);

    speedHelper = new SpeedHelper(activity, activity.getSettingsManager());
    // The indicator shows the stored speed before the seek bar is ever touched.
    indicatorView.setImageResource(speedHelper.getIndicatorIcon());

    speedSeekBar = (HyperLapseSpeedArcSeekBar) moduleLayout
        .findViewById(R.id.hyperlapse_all_speed_seekbar);
    speedSeekBar.setIcons(R.array.div_timelapse_speed_icons);
    speedSeekBar.setDescription(R.array.div_timelapse_speed_descriptions);
    speedSeekBar.setSceneDescription(R.array.div_timelapse_speed_scene_descriptions);

    // Starting from the stored offset means the bar opens on the last chosen speed.
    speedSeekBar.setLevel(speedHelper.getValue(SpeedHelper.Key.CURRENT_OFFSET));
    speedSeekBar.setInfoLabelListener(activity.getCameraAppUI());

    tutorialView = (RotateImageView) moduleLayout.findViewById(R.id.tutorial_view);
    tutorialView.setOnClickListener((view) -> onTutorialClicked(view));

    secondaryContainer = moduleLayout.findViewById(R.id.secondary_container);
    secondaryContainer.setVisibility(View.VISIBLE);
    // The button is looked up in rootView, not moduleLayout. It is only rotated on orientation
    // changes, because clicks are taken by the container around it.
    secondaryButton = (RotateImageView) rootView.findViewById(R.id.secondary_button);
    secondaryContainer.setOnClickListener((view) -> onSecondaryClicked(activity, view));

    deviceInfoArea = moduleLayout.findViewById(R.id.recording_device_info_area);
    batteryText = (TextView) moduleLayout.findViewById(R.id.recording_battery_text);
    storageText = (TextView) moduleLayout.findViewById(R.id.recording_storage_text);
    processingIcon = (ImageView) rootView.findViewById(R.id.shutter_processing);

    processingIcon.setImageResource(R.drawable.portrait_processing);

    // Must run after processingIcon is assigned, because the animator targets that view.
    setupProcessingAnimator(activity);

  }

  /**
   * Inflates the rotate animator onto processingIcon and ties the icon's visibility to it: visible
   * on start, gone on end. Animator calls onAnimationEnd after a cancel as well, so a cancelled
   * spin also hides the icon, and onAnimationCancel can stay empty.
   */
  private void setupProcessingAnimator(Context context) {
    if (processingIcon != null) {
      processingAnimator = AnimatorInflater.loadAnimator(context, R.animator.rotate);
      processingAnimator.setTarget(processingIcon);
      processingAnimator.addListener(new AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          processingIcon.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {
          processingIcon.setVisibility(View.VISIBLE);
        }
      });
    }

  }

  private void onTutorialClicked(View view) {
    showTips(true);
  }

  /**
   * Re-reads the stored level before showing the bar, so it reflects the current speed. It then
   * swaps any existing zoom lock for a fresh one and hides the container; seekBarListener brings
   * the container back when the bar hides.
   */
  private void onSecondaryClicked(CameraActivity activity, View view) {
    speedSeekBar.setLevel(speedHelper.getValue(SpeedHelper.Key.CURRENT_OFFSET));
    speedSeekBar.show(true);
    if (zoomUiHandle != null) {
      zoomUiHandle.close();
      zoomUiHandle = null;
    }
    zoomUiHandle = activity.getZoomManager().lockZoomUi();
    secondaryContainer.setVisibility(View.GONE);

  }

  @Override
  public void onAudioLevelChanged(int maxAmplitude) {
    if (batteryText != null) {
      batteryText.setText(maxAmplitude + "%");
    }
  }

  /**
   * Shows the guide dialog and then sets pref_div_timelapse_tips_key to true. A tap shows it
   * whatever the flag says, but the automatic call from resume shows it only while the flag is
   * still false, so it appears once on its own. It does nothing if the activity is gone.
   */
  private void showTips(boolean explicitlyClick) {
    CameraActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }

    if (!explicitlyClick
        && activity.getSettingsManager().getBoolean("default_scope","pref_div_timelapse_tips_key", false)) {
      return;
    }

    new TimelapseGuideDialog(activity, activity.getCameraAppUI().getCaptureLayoutHelper()).show();

    activity.getSettingsManager().set("default_scope", "pref_div_timelapse_tips_key", true);
  }

  private void showTipsIfNeeded() {
    showTips(false);

  }

  @Override
  protected int getLayoutRes() {
    return R.layout.div_timelapse_module;
  }

  /**
   * Always releases any held lock first, and takes a new one only for HIDED; any other state
   * leaves zoom unlocked. Callers pass HIDED while the seek bar is open. For example,
   * onViewStateChanged(SHOWED) calls refreshZoomHandle(HIDED), and a hiding bar calls it with
   * SHOWED to unlock.
   */
  private void refreshZoomHandle(ViewState state) {
    if (zoomUiHandle != null) {
      zoomUiHandle.close();
      zoomUiHandle = null;
    }
    if (state == ViewState.HIDED) {
      CameraActivity act = activityRef.get();
      if (act == null) {
        Log2.w(LOG, "showHideZoomUI() - Can't find camera activity.");
        return;
      }
      zoomUiHandle = act.getZoomManager().lockZoomUi();
    }
  }

  private void showSecondaryContainer() {
    // Only a GONE container is restored, and not while the more-settings panel is open.
    if (secondaryContainer.getVisibility() == View.GONE && !moreSettingsVisible) {
      secondaryContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Acts only when the bar is both enabled and visible. showSecondary is passed through to the
   * bar's hide call.
   */
  private void cancelSpeedAnimation(boolean showSecondary) {
    if (speedSeekBar.isEnabled() && speedSeekBar.getVisibility() == View.VISIBLE) {
      speedSeekBar.hide(showSecondary);
    }
  }

  /**
   * Attached in resume and detached in pause, so it receives no events while paused.
   */
  private ArcRulerView.LevelListener seekBarListener = new ArcRulerView.LevelListener() {

    @Override
    public void onLevelChanged(int level) {
      // Every level step vibrates, stores the level, and refreshes the indicator icon from the
      // resulting speed.
      HapticFeedbackHelper.getInstance().vibrate();
      speedHelper.setLevel(level);
      indicatorView.setImageResource(speedHelper.getIndicatorIcon());
    }

    @Override
    public void onViewStateChanged(final ArcRulerView seekbar, ViewState state) {
      CameraActivity activity = activityRef.get();
      if (activity == null) {
        Log2.w(LOG, "onViewStateChanged() - Can't find camera activity.");
        return;
      }

      if (state == ViewState.HIDED) {
        // The container returns when not recording, or during a recording with presets enabled and
        // a non-auto speed.
        if (!recording || (speedPresetEnabled && !autoSpeed)) {
          showSecondaryContainer();
        }

        if (seekbar instanceof HyperLapseSpeedArcSeekBar && indicatorView != null) {
          indicatorView.setVisibility(View.VISIBLE);
        }

        // While more settings is open, its own path keeps zoom locked, so the lock is only
        // released when that panel is closed.
        if (!moreSettingsVisible) {
          refreshZoomHandle(ViewState.SHOWED);
        }

      } else if (state == ViewState.SHOWED) {
        if (seekbar instanceof HyperLapseSpeedArcSeekBar && indicatorView != null) {
          indicatorView.setVisibility(View.GONE);
        }

        // Opening the bar locks zoom; the indicator is hidden just above, because the bar takes
        // its place.
        refreshZoomHandle(ViewState.HIDED);
      }
      // Forwarded after the local handling, so the app UI sees the same state change.
      activity.getCameraAppUI().onViewStateChanged(seekbar, state);
    }
  };

  @Override
  public void onPreviewTouch(MotionEvent ev) {
    // Only the down event matters: touching the preview closes an open seek bar and lets the
    // container return.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      cancelSpeedAnimation(true);
    }
  }

  @Override
  protected boolean isLandscape() {
    return true;
  }

  @Override
  public void setIndicatorVisible(boolean visible) {

  }

  @Override
  public boolean isShowing() {
    return speedSeekBar.getVisibility() == View.VISIBLE;
  }

  /**
   * Spins the processing icon only while the overlay is visible during an auto-speed recording.
   * Any other combination cancels the spin, which hides the icon through onAnimationEnd. The
   * isRunning checks avoid restarting a running spin or cancelling an idle one.
   */
  @Override
  public void onOverlayVisibilityChanged(boolean visible) {
    Log2.i(LOG, "showProcessingRecordUI: " + visible + ", mIsAutoSpeed = " + autoSpeed);
    if (processingAnimator != null) {
      if (visible && autoSpeed) {
        if (!processingAnimator.isRunning()) {
          processingAnimator.start();
        }
      } else {
        if (processingAnimator.isRunning()) {
          processingAnimator.cancel();

        }
      }
    }
  }

  @Override
  public void setRecordingViewsVisibleWithTransition(boolean visible, ViewTransitioner transitioner) {
    super.setRecordingViewsVisibleWithTransition(visible, transitioner);
    recording = visible;
    if (visible) {
      // Sampled once at start, then fixed until stop or pause.
      autoSpeed = speedHelper.getSpeed().isAuto();

      // If the seek bar is open, it is closed instead. Otherwise the container is hidden unless
      // presets are enabled and the speed is not automatic.
      if (speedSeekBar.isEnabled() && speedSeekBar.getVisibility() == View.VISIBLE) {
        cancelSpeedAnimation(true);
      } else if (!speedPresetEnabled || autoSpeed) {
        secondaryContainer.setVisibility(View.GONE);
      }

      tutorialView.setVisibility(View.GONE);

      deviceInfoArea.setVisibility(View.VISIBLE);
    } else {
      autoSpeed = false;
      // On stop, an open seek bar is closed and the container is shown directly otherwise. The
      // tutorial returns, and the info area is hidden and emptied.
      if (speedSeekBar.isEnabled() && speedSeekBar.getVisibility() == View.VISIBLE) {
        cancelSpeedAnimation(true);
      } else {
        secondaryContainer.setVisibility(View.VISIBLE);
      }

      tutorialView.setVisibility(View.VISIBLE);

      deviceInfoArea.setVisibility(View.GONE);
      batteryText.setText("");
      storageText.setText("");

    }

  }

  @Override
  public void onRecordingTimeChanged(long bytes) {
    if (storageText != null) {
      StringBuilder sb = new StringBuilder();
      // The thresholds use a strict greater-than. So 1610612736 bytes shows "1.5G", while exactly
      // 1048576 bytes falls to the K branch and shows "1024.0K". String.format uses the default
      // locale, which picks the decimal separator.
      if (bytes > Math.pow(1024, 3)) {
        sb.append(String.format("%.1f", (double) bytes / Math.pow(1024, 3)));
        sb.append("G");
      } else if (bytes > Math.pow(1024, 2)) {
        sb.append(String.format("%.1f", (double) bytes / Math.pow(1024, 2)));
        sb.append("M");
      } else {
        sb.append(String.format("%.1f", (double) bytes / Math.pow(1024, 1)));
        sb.append("K");
      }
      storageText.setText(sb.toString());
    }
  }

  @Override
  protected void updateIndicatorMargin() {
    super.updateIndicatorMargin();

    final CameraActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }

    final Resources resources = activity.getResources();
    int tutorialTopMargin = resources
        .getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top)
        + (int) activity.getCameraAppUI().getCaptureLayoutHelper().getTopBarRect().bottom;
    FrameLayout.LayoutParams tutorialLayoutParams = (FrameLayout.LayoutParams) tutorialView
        .getLayoutParams();
    tutorialLayoutParams.topMargin = tutorialTopMargin;

    int batteryTopMargin = resources
        .getDimensionPixelSize(R.dimen.camera_module_recording_device_info_text_margin_top)
        + (int) activity.getCameraAppUI().getCaptureLayoutHelper().getTopBarRect().bottom;
    FrameLayout.LayoutParams batteryLayoutParams = (FrameLayout.LayoutParams) deviceInfoArea
        .getLayoutParams();
    batteryLayoutParams.topMargin = batteryTopMargin;

    FrameLayout.LayoutParams secondaryContainerParam = (FrameLayout.LayoutParams) secondaryContainer
        .getLayoutParams();
    secondaryContainerParam.bottomMargin = activity.getCameraAppUI().getCaptureLayoutHelper().getOffset()
        + activity.getResources()
        .getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom);
  }

  @Override
  public void setControlsEnabled(boolean enabled) {
    super.setControlsEnabled(enabled);
    speedSeekBar.setEnabled(enabled);

    // The first time the preview is enabled, open the speed seek bar once.
    if (pendingAutoClick && enabled) {
      // The flag is cleared before the click, so later enables never reopen the bar. callOnClick
      // runs onSecondaryClicked directly.
      pendingAutoClick = false;
      secondaryContainer.callOnClick();
    }
  }

  @Override
  public void pause() {
    super.pause();

    // Pausing resets the recording-only state: auto speed, the spinner, an open seek bar, and the
    // info texts.
    autoSpeed = false;
    if (processingAnimator != null && processingAnimator.isRunning()) {
      processingAnimator.cancel();
    }
    // false means the container is not brought back here; resume shows it again.
    cancelSpeedAnimation(false);

    deviceInfoArea.setVisibility(View.GONE);
    batteryText.setText("");
    storageText.setText("");

    // Seek bar events are not handled while paused; the listener returns in resume.
    speedSeekBar.setListener(null);
    CameraActivity activity = activityRef.get();
    if (activity != null) {
      activity.getCameraAppUI().getPreviewOverlay().removeOnPreviewTouchedListener(this);
    } else {
      Log2.w(LOG, "pause() - Can't find camera activity.");
    }
  }

  @Override
  public void resume() {
    super.resume();

    speedSeekBar.setListener(seekBarListener);
    CameraActivity activity = activityRef.get();
    if (activity != null) {
      activity.getCameraAppUI().getPreviewOverlay().addOnPreviewTouchedListener(this);
    } else {
      Log2.w(LOG, "resume() - Can't find camera activity.");
    }
    // Restores the container after the listeners are back. If the bar is still open, it swaps
    // zoomUiHandle for a fresh lock. Finally it offers the one-time tips.
    showSecondaryContainer();

    if (speedSeekBar.isEnabled() && speedSeekBar.getVisibility() == View.VISIBLE) {
      refreshZoomHandle(ViewState.HIDED);
    }
    showTipsIfNeeded();

  }

  @Override
  public void onOrientationChanged(int orientation, boolean rotateLayout) {
    super.onOrientationChanged(orientation, rotateLayout);

    if (tutorialView != null) {
      tutorialView.setOrientation(orientation, rotateLayout);
    }

    if (secondaryButton != null) {
      secondaryButton.setOrientation(orientation, rotateLayout);
    }

    if (speedSeekBar != null) {
      // The seek bar takes the orientation through onItemSelected rather than setOrientation.
      speedSeekBar.onItemSelected(orientation, rotateLayout);
    }
  }

  @Override
  public void onMoreSettingsVisibilityChanged(int visibility) {
    // The container is visible only when more settings is closed, no recording runs, and the seek
    // bar is hidden. Opening more settings closes the bar and locks zoom. Closing it unlocks zoom,
    // unless the bar is still open, in which case the early return keeps the bar's lock.
    moreSettingsVisible = visibility == View.VISIBLE;

    boolean seekBarVisible = speedSeekBar.getVisibility() == View.VISIBLE;
    secondaryContainer.setVisibility(!moreSettingsVisible && !recording && !seekBarVisible ? View.VISIBLE : View.GONE);

    ViewState zoomViewState;
    if (moreSettingsVisible) {
      cancelSpeedAnimation(true);
      zoomViewState = ViewState.HIDED;
    } else {
      // Read again after the possible hide above, using the same enabled-and-visible test as
      // cancelSpeedAnimation.
      seekBarVisible = speedSeekBar.isEnabled() && speedSeekBar.getVisibility() == View.VISIBLE;
      if (seekBarVisible) {
        return;
      }
      zoomViewState = ViewState.SHOWED;
    }

    refreshZoomHandle(zoomViewState);
  }

  @Override
  public boolean shouldShowOzoBadge() {
    return false;
  }

}
