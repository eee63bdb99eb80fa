/*
 * Drives the flash-shot mode's overlay: a flash burst toggle backed by the
 * pref_flash_burst_switch_key setting, a tutorial button that opens a guide dialog, a face
 * detection view, and the bottom bar. The constructor applies the stored toggle state, and a
 * change to the off or on state writes back to settings. While more settings is visible, the
 * tutorial and burst container are hidden and a zoom UI lock is held until it closes.
 * blockControlForCapture lets the capture side make the toggle unclickable during a capture.
 */
package com.android.camera;

import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.MultiToggleImageButton.OnStateChangeListener;
import com.android.camera.ui.BottomBar;
import com.android.camera.ui.DectectionView;
import com.android.camera.ui.FlashShotGuideDialog;
import com.android.camera.ui.PanelListener2.ViewState;
import com.android.camera.ui.RotateImageView;
import com.hmdglobal.app.camera.R;

import common.Releasable;
import observable.Setting;
import app.camera.face.FaceData;
import logging.Log2;
import logging.Log2.LogTag;
import app.camera.defaults.PreferenceValue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FlashShotUI extends ModuleBase {
	protected static final LogTag LOG = new LogTag("FlashShotUI");

	private final View flashBurstContainer;
	private final MultiToggleImageButton flashBurstButton;
	/**
	 * Toggle state indices for the burst button. As constant finals, they can serve as switch case
	 * labels.
	 */
	private final int stateOff = 0;
	private final int stateOn = 1;
	private final RotateImageView tutorialView;
	protected final BottomBar bottomBar;
	private final DectectionView detectionView;
	private boolean moreSettingsVisible = false;
	/**
	 * Written by blockControlForCapture. Both accesses synchronize on this object.
	 */
	private final AtomicBoolean captureBlocked = new AtomicBoolean(false);
	private boolean flashBurstEnabled = true;
	private Setting<Boolean> flashBurstSwitch;
	/**
	 * Set to SHOWED by openMoreSettings, and back to HIDED when the returned handle is closed.
	 */
	private ViewState viewState = ViewState.HIDED;
	/**
	 * The zoom lock held while more settings is visible. Each visibility change closes and clears
	 * it.
	 */
	private Releasable pendingHandle;


	@Override
	protected int getLayoutRes() {
		return R.layout.flash_shot_module;
	}

	public FlashShotUI(final CameraActivity activity, View view) {
		super(activity, view);
		detectionView = (DectectionView) rootView.findViewById(R.id.detection_view);
		tutorialView = (RotateImageView) moduleLayout.findViewById(R.id.tutorial_view);
		tutorialView.setOnClickListener(clicked -> onTutorialClicked(clicked));
		bottomBar = (BottomBar) rootView.findViewById(R.id.bottom_bar);
		flashBurstContainer = moduleLayout.findViewById(R.id.flash_burst_container);
		flashBurstButton = (MultiToggleImageButton) moduleLayout.findViewById(R.id.flash_burst_button);

		flashBurstSwitch = PreferenceValue.ofBoolean(activity.getSettingsManager(), "default_scope", "pref_flash_burst_switch_key");
		// Read once here; later toggles update the setting but not this field.
		flashBurstEnabled = flashBurstSwitch.get();
		Log2.i(LOG, "init - mFlashBurstSwitchEnabled: " + flashBurstEnabled);
		// Applied before the listener is attached, so this initial state cannot trigger a write
		// back.
		flashBurstButton.applyState(flashBurstEnabled ? stateOn : stateOff, false, false);
		flashBurstButton.setOnStateChangeListener(new OnStateChangeListener() {

			@Override
			public void onStateChanged(View view, int state) {
				Log2.i(LOG, "mFlashBurstbutton stateChanged: " + state);

				// Any state other than stateOff or stateOn leaves the setting unchanged.
				switch (state) {
					case stateOff:
						activity.getSettingsManager().set("default_scope","pref_flash_burst_switch_key", false);
						break;
					case stateOn:
						activity.getSettingsManager().set("default_scope","pref_flash_burst_switch_key", true);
						break;
				}
			}
		});
	}

	private void onTutorialClicked(View view) {
		showFlashShotTips(true);
	}


	/**
	 * @return True if the tutorial is shown. False if it's not shown because it
	 *         has been shown before.
	 */
	public boolean showFlashShotTips(boolean explicitlyClicked) {
		CameraActivity activity = activityRef.get();
		if (activity == null) {
			return false;
		}

		// False is also returned when the activity is gone, and a tap shows the dialog whatever
		// the flag says.
		if (!explicitlyClicked
				&& activity.getSettingsManager().getBoolean("default_scope","pref_flash_shot_tips_key", false)) {
			return false;
		}

		new FlashShotGuideDialog(activity, activity.getCameraAppUI().getCaptureLayoutHelper()).show();

		activity.getSettingsManager().set("default_scope", "pref_flash_shot_tips_key", true);

		return true;
	}

	@Override
	public void onPreviewRectChanged(RectF previewArea) {
		super.onPreviewRectChanged(previewArea);
		updateLayoutMargins();
	}

	/**
	 * The tutorial is placed below the top bar, at a fixed dimension plus the bar's bottom edge.
	 * The burst container is placed above the capture layout's offset plus a switcher margin.
	 * requestLayout makes the changed params take effect, and a missing activity skips everything.
	 */
	private void updateLayoutMargins() {
		final CameraActivity activity = activityRef.get();
		if (activity == null) {
			return;
		}

		int topMargin = activity.getResources().getDimensionPixelSize(R.dimen.camera_module_indicator_view_margin_top)
				+ (int) activity.getCameraAppUI().getCaptureLayoutHelper().getTopBarRect().bottom;
		if (tutorialView != null) {
			FrameLayout.LayoutParams tutorialLayoutParams = (FrameLayout.LayoutParams) tutorialView.getLayoutParams();
			tutorialLayoutParams.topMargin = topMargin;
			tutorialView.requestLayout();
		}
		if (flashBurstContainer != null) {
			FrameLayout.LayoutParams flashBurstLayoutParams = (FrameLayout.LayoutParams) flashBurstContainer
					.getLayoutParams();
			flashBurstLayoutParams.bottomMargin = activity.getCameraAppUI().getCaptureLayoutHelper().getOffset()
					+ activity.getResources().getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom);
			flashBurstContainer.requestLayout();
		}


	}


	/**
	 * Shows the given faces in the detection view.
	 */
	public void showFaces(List<FaceData> faces) {
		detectionView.setFaces(faces);
	}


	public void refreshBottomBar() {
		if (bottomBar != null) {
			bottomBar.refresh();
		}
	}


	public void onDisplayChanged(boolean isBurstNow) {
	}


	@Override
	public void onMoreSettingsVisibilityChanged(int barVisibility) {
		moreSettingsVisible = (barVisibility == View.VISIBLE);
		Log2.i(LOG, "onMoreSettingsVisibilityChanged() = " + moreSettingsVisible);
		if (activityRef != null) {
			CameraActivity act = activityRef.get();

			if (act == null) {
				Log2.w(LOG, "onMoreSettingsVisibilityChanged() - Can't find camera activity.");
				return;
			}
			// The old lock is always closed first, and a new one is taken only when more settings
			// opens, so closing it leaves zoom unlocked.
			if (pendingHandle != null) {
				pendingHandle.close();
				pendingHandle = null;
			}
			if (moreSettingsVisible) {
				pendingHandle = act.getZoomManager().lockZoomUi();
			}
		}
		// The tutorial and burst container are hidden exactly while more settings is visible.
		final int visibility = moreSettingsVisible ? View.GONE : View.VISIBLE;
		if (tutorialView != null) {
			tutorialView.setVisibility(visibility);
		}
		if (flashBurstContainer != null) {
			flashBurstContainer.setVisibility(visibility);
		}
	}

	@Override
	public void setControlsEnabled(final boolean enabled) {
		synchronized (captureBlocked) {
			captureBlocked.get();
		}
		// Automatic tips are offered only when controls become enabled, and showFlashShotTips
		// limits them to the first time.
		if (enabled) {
			showFlashShotTips(false);
		}
	}


	@Override
	public void pause() {
		super.pause();
		detectionView.pause();
	}

	@Override
	public void resume() {
		super.resume();
		detectionView.resume();
	}


	@Override
	public void onOrientationChanged(int orientation, boolean animation) {
		super.onOrientationChanged(orientation, animation);
		if (tutorialView != null) {
			tutorialView.setOrientation(orientation, animation);
		}
		if (flashBurstButton != null) {
			flashBurstButton.setOrientation(orientation, animation);
		}
	}

	/**
	 * Shares the captureBlocked lock with setControlsEnabled; while blocked, taps on the flash burst
	 * toggle are ignored.
	 */
	public void blockControlForCapture(boolean block) {
		Log2.i(LOG, "blockControlForCaptrue = " + block);
		synchronized (captureBlocked) {
			captureBlocked.set(block);
		}
		if (flashBurstButton != null) {
			flashBurstButton.setClickEnabled(!block);
		}
	}

	/**
	 * Hides the burst container and returns a handle. Closing the handle restores the container
	 * unless the more-settings bar is visible at that moment.
	 */
	public Releasable openMoreSettings() {
		viewState = ViewState.SHOWED;
		if (flashBurstContainer != null) {
			flashBurstContainer.setVisibility(View.GONE);
		}
		return new Releasable() {
			@Override
			public void close() {
				viewState = ViewState.HIDED;
				if (flashBurstContainer != null && !moreSettingsVisible) {
					flashBurstContainer.setVisibility(View.VISIBLE);
				}
			}
			
		};

	}
}
