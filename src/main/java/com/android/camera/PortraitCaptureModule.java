/*
 * Runs portrait (bokeh) photo capture on top of CaptureModule, for either the front or the back
 * camera. updateCameraCharacteristics sets the bokeh flags from feature flags and camera info.
 * Three methods then map those flags to a capture mode: takePicture, createPreviewSize and
 * createCaptureSetting. The shutter, hardware keys and the countdown all lead into takePicture.
 * takePicture builds the photo request, starts capture and records the filter stats. Camera
 * callbacks (faces, focus, HDR flag, torch, save progress) update the PortraitModule UI, and most
 * of them first check the shared destroyed flag so nothing touches the UI after teardown. The
 * shared flags hdrEnabled, flashOn and isSaving carry state between these callbacks and the
 * capture path.
 */
package com.android.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.camera3.CameraAppUI;
import app.camera3.CameraAppUI.ModeOptions2;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import camera.burst.CaptureCallbacksHolder;
import camera.util.CameraId;
import app.camera.CaptureEvents;
import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import com.android.camera.ButtonManager.ButtonItem;
import events.CameraEvents;
import com.android.camera.ui.CountDownView;
import com.android.camera.ui.OverlayView;
import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.android.camera.widget.ToastHelper.ToastPosition;
import com.hmdglobal.app.camera.R;
import observable.BooleanValueProvider;
import observable.Setting;
import async.Scheduler;
import camera.control.CropRegionSupplier;
import app.camera.face.Camera2FaceConverter;
import app.camera.face.FaceConverter;
import app.camera.face.FaceData;
import app.sensor.FeatureSupport;
import logging.Log2;
import app.motion.MotionPictureHelper;
import app.camera2.CameraControl;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;
import app.camera.defaults.CameraDefaults;
import app.camera.defaults.HdrSettings;
import app.camera.defaults.ResolutionManager;
import app.camera.defaults.SettingsStore;
import app.camera.defaults.SuperPortraitSettings;
import supplier.ValueSupplier;
import app.camera.util.DebouncedUpdater;
import app.camera.util.FirebaseUtil;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ImageSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Portrait capture module that listens to countdown, torch, HDR flag, face, focus, dialog
 * orientation, capture-session and portrait UI events, all delivered to this one object.
 */
public class PortraitCaptureModule extends CaptureModule implements
		CountDownView.CountDownListener,
		CameraControl.TorchListener,
		CameraControl.FlagListener,
		CameraControl.FaceListener,
		CameraControl.FocusListener,
		DialogManager.DialogListener,
		CaptureEvents.Listener,
		PortraitModule.PortraitListener {

	private final Log2.LogTag logTag = new Log2.LogTag("PortraitCaptureModule");
	/**
	 * UI created in createModuleUi and set to null in releaseModuleResources, so callbacks that
	 * can arrive after release check it for null.
	 */
	private PortraitModule portraitUi;

	/**
	 * Constant true, so the HDR option in getModeOptions and the flag listener in onPreviewStarted
	 * are always set up.
	 */
	private final boolean isBokehEnabled = true;

	private OverlayView overlayView = null;
	/**
	 * Crop-region supplier used to map face rectangles; it is non-null only after a successful
	 * updateCameraCharacteristics.
	 */
	private ValueSupplier<Rect> activeArrayRects = null;
	private FaceConverter faceDetector = null;
	/**
	 * Comes from the capture setting's getAfTriggerId and receives dialog orientation updates in
	 * onOrientationChanged.
	 */
	private BooleanValueProvider<Integer> orientationListener = null;

	/**
	 * Bokeh path flags; updateCameraCharacteristics clears all five and sets at most one. They
	 * choose the capture mode in takePicture, createPreviewSize and createCaptureSetting, and feed
	 * isFaceDetecting.
	 */
	private boolean isLogicCamMfBokehInApp = false;
	private boolean isLogicCamBokehInApp = false;
	private boolean isLogicCamBokehInHal = false;
	private boolean isSingleCamBokeh = false;
	private boolean isSingleCamMfBokeh = false;

	/**
	 * Forwards preview frame bytes to the context's frame consumer on the module scheduler.
	 */
	private final CameraControl.FrameDataListener frameCallback = new CameraControl.FrameDataListener() {
		@Override
		public void onFrameData(final byte[] data) {
			// The first check drops frames that arrive after destroy; the check inside the task
			// covers a destroy that happens between scheduling and running.
			synchronized (destroyed) {
				if (destroyed.get()) {
					return;
				}
			}

			// Read once into a local so a concurrent change to the field cannot turn the null
			// check and the call into different objects.
			Scheduler executorLocal = scheduler;
			if (executorLocal != null) {
				executorLocal.execute(new Runnable() {
					@Override
					public void run() {
						synchronized (destroyed) {
							if (destroyed.get()) {
								return;
							}
						}
						cameraContext.getFrameConsumer().accept(data);
					}
				});
			}
		}
	};

	/**
	 * HDR state reported by onFlagChanged and cleared on pause; takePicture reads it to choose
	 * HdrMode.HDR or NORMAL.
	 */
	private final AtomicBoolean hdrEnabled = new AtomicBoolean(false);
	/**
	 * Last torch or flash-need value for the front camera; restoreFlashState reapplies it and
	 * onPreviewStarted clears it for the back camera.
	 */
	private final AtomicBoolean flashOn = new AtomicBoolean(false);
	/**
	 * Assigned only for the front camera in createCaptureSetting; takePicture reads it only after
	 * confirming the front camera.
	 */
	protected Setting<PhotoRequest.FlashMode> flashModeHolder = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Setting<Boolean> shutterReadyFlag = null;
	/**
	 * True between onUriStarted and onUriDone or onThumbnail; while set, onFlagChanged skips
	 * onHdrChanged.
	 */
	private final AtomicBoolean isSaving;

	public PortraitCaptureModule(CameraContext cameraContext, int intentFlags) {
		super(cameraContext, intentFlags);
		this.isSaving = new AtomicBoolean(false);
	}

	/**
	 * Shows the flash-disabled toast only when a disabled flash button is tapped while the
	 * OverheatLock controller reports its sensor active.
	 */
	private void handleFlashClick(ButtonManager.ClickPolicy clickResult) {
		if (clickResult == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
			OverheatLock flashController = this.flashController;
			if (flashController != null && flashController.isSensorActive()) {
				OverheatLock.showFlashDisabledToast();
			}
		}
	}

	/**
	 * Index 1 turns AI portrait on; every other index turns it off.
	 */
	private void setAiPortraitBack(int option) {
		applyAiPortrait(option == 1);
	}

	private void setAiPortraitFront(int option) {
		applyAiPortrait(option == 1);
	}

	private void setHdrMode(int option) {
		applyHdrSetting(option);
	}

	/**
	 * Runs on the computation scheduler from onFacesDetected. It maps camera faces into preview
	 * coordinates using the picture size, the zoom-dependent crop region and the display rotation,
	 * then emits one list and completes. After destroy it emits nothing.
	 */
	private void processFaces(Face[] faces, ObservableEmitter<List<FaceData>> emitter) {
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
		}
		List<FaceData> data = faceDetector.convertPreview(faces, pictureSize, activeArrayRects.get(), displayRotation);
		emitter.onNext(data);
		emitter.onComplete();
	}

	/**
	 * Enabling sets beauty level -1 and disabling sets 0. When enabling while motion pictures are
	 * on and downscale is supported, it also turns motion off, drops both HDR keys, refreshes the
	 * HDR button pref and removes one super-portrait key chosen by facing.
	 */
	private void applyAiPortrait(boolean enable) {
		if (portraitUi == null) {
			return;
		}
		if (enable) {
			portraitUi.setBeautyLevel(-1);
			if (MotionPictureHelper.isDownscaleSupported() &&
			        cameraContext.getSettingsStore().getBoolean("default_scope", "pref_camera_motion")) {
				cameraContext.getSettingsStore().set("default_scope", "pref_camera_motion", 0);
				cameraContext.getSettingsStore().remove("default_scope", "pref_camera_hdr_key");
				cameraContext.getSettingsStore().remove("default_scope", "pref_camera_hdr_switch_key");
				HdrSettings.updateHdrButtonPref(cameraContext.getAppContext(), cameraContext.getSettingsStore());
				String option = cameraFacing == CameraControl.CameraFacing.FRONT ? "pref_ai_super_portrait" : "pref_ai_super_portrait_front";
				cameraContext.getSettingsStore().remove("default_scope", option);
			}
		} else {
			portraitUi.setBeautyLevel(0);
		}
	}

	/**
	 * Stores the HDR index, then compares that index's description with the off description. Any
	 * non-off choice while motion is on turns motion off and clears both super-portrait keys. The
	 * beauty level then follows the stored super-portrait flag for the current facing. option must
	 * be a valid index into hdr_descriptions.
	 */
	private void applyHdrSetting(int option) {
		HdrSettings.setHdrMode(cameraContext.getAppContext(), cameraContext.getSettingsStore(), option);
		String[] values = cameraContext.getResources().getStringArray(R.array.hdr_descriptions);
		if (!values[option].equals(cameraContext.getAppContext().getString(R.string.hdr_off_desc)) &&
		        cameraContext.getSettingsStore().getBoolean("default_scope", "pref_camera_motion")) {
			cameraContext.getSettingsStore().set("default_scope", "pref_camera_motion", 0);
			cameraContext.getSettingsStore().remove("default_scope", "pref_ai_super_portrait");
			cameraContext.getSettingsStore().remove("default_scope", "pref_ai_super_portrait_front");
			if (portraitUi != null) {
				if ((cameraFacing == CameraControl.CameraFacing.FRONT &&
				        cameraContext.getSettingsStore().getBoolean("default_scope", "pref_ai_super_portrait_front")) ||
				        (cameraFacing == CameraControl.CameraFacing.BACK &&
				        cameraContext.getSettingsStore().getBoolean("default_scope", "pref_ai_super_portrait"))) {
					portraitUi.setBeautyLevel(-1);
				} else {
					portraitUi.setBeautyLevel(0);
				}
			}
		}
		cameraContext.getResources().getStringArray(R.array.hdr_descriptions);
	}

	/**
	 * Captures one portrait photo. Each of three guards (no camera, holding-shutter animation
	 * running, ignored capture when needMirror is true) logs and reports an event and returns
	 * before any feedback. Past them, the method vibrates, builds the parameters, picks the
	 * capture mode, starts the capture and saves.
	 */
	private void takePicture(boolean needMirror) {
		if (cameraControl == null) {
			Log2.info(logTag, "Not taking picture since Camera is closed.");
			CameraEvents.report(26);
			return;
		}

		if (portraitUi != null && portraitUi.isHoldingShutterAnimating()) {
			Log2.error(logTag, "Not taking picture since HoldingShutterAnimator is running.");
			CameraEvents.report(26);
			return;
		}

		if (needMirror && isCaptureIgnored("takePictureNow")) {
			Log2.info(logTag, "Not taking picture since needIgnoreShutterClick.");
			CameraEvents.report(26);
			return;
		}

		HapticFeedbackHelper.getInstance().vibrate();
		acquireCpuBoost(3000);

		boolean isSoundEnabled = isSoundEnabled();
		boolean isMirror = cameraFacing == CameraControl.CameraFacing.FRONT && CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsStore());
		// AI portrait needs device support, the per-facing setting and a true shutterReadyFlag; a
		// null flag counts as off.
		boolean isAiPortraitOn = SuperPortraitSettings.isSupported() &&
		        CameraDefaults.isSuperPortraitEnabled(cameraContext.getSettingsStore(), cameraFacing) &&
		        shutterReadyFlag != null &&
		        shutterReadyFlag.get();
		PhotoCaptureParameters params = new PhotoCaptureParameters.PhotoCaptureParametersBuilder().
				setMirror(isMirror).
				setSoundEnabled(isSoundEnabled).
				setOrientation(cameraContext.getOrientationManager().getState().getDegrees()).
				setSessionEnabled(SessionMediaManager.isSessionEnabled()).
				setZoom(zoomValue).
				setCallback(this).
				setAiSuperPortrait(isAiPortraitOn).
				setNeedsProcessing(true).
				setType(cameraFacing == CameraControl.CameraFacing.FRONT ? "PORTRAIT_FRONT_TYPE" : "PORTRAIT_TYPE").
				build();
		CameraActivity2 cameraActivityLocal = createCaptureRequest(params);
		int sensorOrientation = cameraContext.getOrientationManager().getState().getDegrees();
		PhotoRequest.CaptureMode captureMode;
		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			// Front example: with isSingleCamMfBokeh false and isSingleCamBokeh true the mode is
			// SINGLE_CAM_BOKEH. With neither flag set it falls back to NORMAL.
			captureMode = isSingleCamMfBokeh ? PhotoRequest.CaptureMode.SINGLE_CAM_MF_BOKEH : isSingleCamBokeh ?
					PhotoRequest.CaptureMode.SINGLE_CAM_BOKEH : PhotoRequest.CaptureMode.NORMAL;
		} else {
			captureMode = isLogicCamMfBokehInApp ? PhotoRequest.CaptureMode.MULTI_CAM_MF_BOKEH_IN_APP :isLogicCamBokehInApp ?
					PhotoRequest.CaptureMode.MULTI_CAM_BOKEH_IN_APP : isLogicCamBokehInHal ?
					PhotoRequest.CaptureMode.MULTI_CAM_BOKEH_IN_HAL : PhotoRequest.CaptureMode.NORMAL;
		}
		cameraActivityLocal.setCaptureMode(captureMode);
		cameraActivityLocal.setHdrMode(hdrEnabled.get() ? PhotoRequest.HdrMode.HDR : PhotoRequest.HdrMode.NORMAL);

		// The facing test comes first, so flashModeHolder, which is null for the back camera, is
		// only read for the front camera.
		boolean useScreenFlash = cameraFacing == CameraControl.CameraFacing.FRONT &&
				(PhotoRequest.FlashMode.ON.equals(flashModeHolder.get()) ||
				isScreenFlashActive());
		PhotoRequest request = new PhotoRequest(cameraActivityLocal.getTitle(),
				sensorOrientation,
				cameraActivityLocal.getLocation(),
				cameraContext.getAppContext().getExternalCacheDir(),
				cameraContext.getFatalErrorHandler(),
				this, this.frameCallback,
				zoomValue,
				0.0f,
				captureMode,
				useScreenFlash);
		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			cameraContext.getScreenFlashController().onCaptureStarted();
		}

		portraitUi.setFrontFlashProcessing(useScreenFlash);
		if (useScreenFlash) {
			cameraContext.getCameraAppUi().showSelfieTopScreenFlash();
		}
		// Capture starts before saveCapturedImage hands the same request and the current overlay
		// to the save path.
		cameraControl.startCapture(request, cameraActivityLocal);
		saveCapturedImage(cameraActivityLocal, overlayView);

		String captureTips = portraitUi.getModeTitle();
		// Blur and beauty default to -1 when unset; with AI portrait on, beauty is recorded as -1
		// regardless of the stored level.
		int blurLevel = cameraContext.getSettingsStore().getInteger("default_scope", "pref_blur_level", -1);
		int beautyLevel = cameraContext.getSettingsStore().getInteger("default_scope",
				(cameraFacing == CameraControl.CameraFacing.FRONT) ? "pref_beauty_level_front" : "pref_beauty_level", -1);
		int aiPortraitBeautyLevel = isAiPortraitOn ? -1 : beautyLevel;
		cameraActivityLocal.getFrameStats().setFilter(aiPortraitBeautyLevel, captureTips, blurLevel);
		if (cameraContext.getCameraAppUi() != null) {
			cameraContext.getCameraAppUi().refreshMoreSettings();
		}
	}

	/**
	 * Marks the HDR option selected in the UI; only the front camera also refreshes the HDR
	 * button.
	 */
	private void onHdrChanged(boolean isHdr) {
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
		}
		portraitUi.setHdrSelected(isHdr);
		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			cameraContext.getButtonManager().refreshItemState(ButtonManager.ButtonItem.HDR);
		}
	}

	/**
	 * Shows the secondary indicator only when HDR is on and the more-settings panel is off, e.g.
	 * HDR on with more settings on keeps it hidden.
	 */
	private void updateHdrState() {
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
		}
		boolean currHdr;
		synchronized (hdrEnabled) {
			currHdr = hdrEnabled.get();
		}
		portraitUi.setIndicator2Visible(currHdr && !isMoreSettingEnabled());
	}

	/**
	 * Does nothing unless a countdown is running; otherwise it stops the countdown and returns the
	 * app UI to capture mode.
	 */
	private void cancelCapture() {
		if (portraitUi.isCountDownActive()) {
			portraitUi.resetCountDown();
			cameraContext.getCameraAppUi().resetToCapture();
		}
	}

	@Override
	protected boolean isFaceDetected() {
		return portraitUi != null && portraitUi.isFaceDetected();
	}

	@Override
	public void onRemainingSecondsChanged(int durationInSeconds) {
		// Plays a tick only in the last three seconds and only with sound on: 1 plays the
		// final-second sound, 2 and 3 play the increment sound.
		if (!cameraContext.isSoundEnabled() || durationInSeconds < 1 || durationInSeconds > 3) {
			return;
		}
		if (durationInSeconds == 1) {
			cameraContext.getSoundPlayer().playSound(R.raw.timer_final_second, 0.6f);
		} else {
			cameraContext.getSoundPlayer().playSound(R.raw.timer_increment, 0.6f);
		}
	}

	/**
	 * Checks run in order: camera open, camera available, module ready. A press during a countdown
	 * cancels it. A countdown duration above zero starts the countdown, which calls
	 * onCountDownFinished; zero captures at once.
	 */
	@Override
	public void onShutterButtonClick() {
		if (cameraControl == null) {
			return;
		}
		synchronized (cameraAvailable) {
			if (!cameraAvailable.get()) {
				Log2.error(logTag, "ignore onShutterButtonClick since mCameraAvailableState is false");
				return;
			}
		}

		if (!isModuleReady()) {
			Log2.warning(logTag, "ignore onShutterButtonClick since  Module State is not ready.");
			return;
		}

		if (portraitUi.isCountDownActive()) {
			cancelCapture();
			return;
		}
		int countdownDuration = cameraContext.getSettingsStore().getInteger("default_scope", CameraDefaults.getCountdownDurationKey(cameraFacing));

		if (countdownDuration > 0) {
			cameraContext.getCameraAppUi().returnToCancelMode();
			portraitUi.setCountDownListener(this);
			portraitUi.onCaptureStart(countdownDuration);
		} else {
			takePicture(false);
		}
	}

	@Override
	protected void loadSounds() {
		// Loads the shutter sound and the two countdown sounds that onRemainingSecondsChanged
		// plays.
		SoundPlayer player = cameraContext.getSoundPlayer();
		player.loadSound(R.raw.photo_shutter);
		player.loadSound(R.raw.timer_increment);
		player.loadSound(R.raw.timer_final_second);
	}

	@Override
	protected void releaseModuleResources() {
		// Undoes the listener added in init and drops every pending main-handler callback.
		getServices().getCaptureSessionManager().removeListener(this);
		mainHandler.removeCallbacksAndMessages(null);
		if (portraitUi != null) {
			portraitUi.setListener(null);
			portraitUi = null;
		}
		// Clearing these makes later onFacesDetected calls return early.
		activeArrayRects = null;
		faceDetector = null;
	}

	@Override
	protected boolean isShutterEnableAllowed() {
		// While the holding-shutter animation runs the shutter stays disabled; without a UI the
		// base class decides.
		PortraitModule uiLocal = portraitUi;
		if (uiLocal != null) {
			return !uiLocal.isHoldingShutterAnimating();
		}
		return super.isShutterEnableAllowed();
	}

	@Override
	public void onHoldingShutterEnd() {
		Log2.debug(logTag, "onCaptureReady");
		onCameraCaptureStateChanged(true, true);
	}

	@Override
	public CameraAppUI.ModeOptions2 getModeOptions() {
		// Countdown is enabled only with more settings off and HDR only with it on. The camera
		// switch follows isBusy, which is whether a front camera exists. Flash is offered when
		// isAvailable or isTimeLapse is true, and since isAvailable is always false that means
		// front camera only.
		boolean isMoreSettings = isMoreSettingEnabled();
		CameraAppUI.ModeOptions2 modeOptions = new CameraAppUI.ModeOptions2();

		FeatureSupport featureSupport = getFeatureSupport();
		ModeOptions2.ToggleOption.Builder cameraBuilder = new ModeOptions2.ToggleOption.Builder();
		cameraBuilder.setEnabled(featureSupport.isBusy()).setIndexListener(createCameraSwitchCallback());
		modeOptions.putToggleOption(ButtonItem.CAMERA, cameraBuilder.build());

		ButtonItem countdownId = cameraFacing == CameraControl.CameraFacing.BACK ? ButtonItem.COUNTDOWN_BACK : ButtonItem.COUNTDOWN_FRONT;
		ModeOptions2.ToggleOption.Builder countdownBuilder = new ModeOptions2.ToggleOption.Builder();
		countdownBuilder.setEnabled(!isMoreSettings);
		modeOptions.putToggleOption(countdownId, countdownBuilder.build());

		if (featureSupport.isAvailable() || featureSupport.isTimeLapse()) {
			ModeOptions2.ToggleOption.Builder flashBuilder = new ModeOptions2.ToggleOption.Builder();
			flashBuilder.setClickListener(this::handleFlashClick).setEnabled(true);
			ButtonItem flashId = cameraFacing == CameraControl.CameraFacing.BACK ? ButtonItem.FLASH_BACK : ButtonItem.FLASH_FRONT;
			modeOptions.putToggleOption(flashId, flashBuilder.build());
		}

		// Both AI portrait toggles are added, but only the one for the current facing is enabled.
		if (SuperPortraitSettings.isSupported()) {
			modeOptions.putToggleOption(ButtonItem.AI_PORTRAIT, new ModeOptions2.ToggleOption.Builder()
							.setIndexListener(this::setAiPortraitBack)
							.setEnabled(cameraFacing == CameraControl.CameraFacing.BACK)
							.build());
			modeOptions.putToggleOption(ButtonItem.AI_PORTRAIT_FRONT, new ModeOptions2.ToggleOption.Builder()
							.setIndexListener(this::setAiPortraitFront)
							.setEnabled(cameraFacing == CameraControl.CameraFacing.FRONT)
							.build());
		}

		if (isBokehEnabled) {
			// When HDR plus is selected and the feature support reports no scene mode, the HDR
			// option is forced to AUTO before the toggle is built.
			if (HdrSettings.isHdrPlus(cameraContext.getAppContext(), cameraContext.getSettingsStore()) &&
			        !featureSupport.isSceneMode()) {
				HdrSettings.applyHdrOption(cameraContext.getAppContext(), cameraContext.getSettingsStore(),
						PhotoRequest.HdrPlusMode.AUTO);
			}
			ButtonItem controlId = ButtonItem.HDR;
			ModeOptions2.ToggleOption.Builder hdrBuilder = new ModeOptions2.ToggleOption.Builder();
			hdrBuilder.setIndexListener(this::setHdrMode).setEnabled(isMoreSettings);
			modeOptions.putToggleOption(controlId, hdrBuilder.build());
		}

		modeOptions.showGridLines = true;
		modeOptions.showModeOptionsFlag = true;
		modeOptions.settingsEnabled = true;
		modeOptions.showMoreSettings = isMoreSettings;
		return modeOptions;
	}

	@Override
	public CameraAppUI.ModeUiState getUiState() {
		CameraAppUI.ModeUiState uiState = new CameraAppUI.ModeUiState();
		uiState.shutterStyle = 1;
		// The mode title is shown only when this module is not the main mode.
		if (!mainMode) {
			uiState.titleRes = R.string.mode_livebokeh;
			uiState.showTitle = true;
		}
		return uiState;
	}

	@Override
	public ZoomState getZoomState() {
		// Zoom controls are reported as unsupported though available.
		ZoomState zoomState = new ZoomState();
		zoomState.supported = false;
		zoomState.available = true;
		return zoomState;
	}

	@Override
	public void onJpeg(byte[] rawBuffer, int sensorOrientation) {
	}

	@Override
	public void onStop() {
		// Deselects flash and resets the screen flash for the current facing; onPreferenceChanged
		// also calls this when the front flash mode changes.
		if (portraitUi != null) {
			portraitUi.setFlashSelected(false);
		}
		boolean isFront = cameraFacing == CameraControl.CameraFacing.FRONT;
		cameraContext.getScreenFlashController().resetFlash(cameraContext.getResources(),
				cameraContext.getSettingsStore(), isFront, moduleUi);
	}

	@Override
	protected void onCaptureAllowedChanged(final boolean enabled) {
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
		}
		Log2.debug(logTag, "onFlashStateChangedImpl: needFlash = " + enabled);
		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			synchronized (flashOn) {
				flashOn.set(enabled);
			}
			if (cameraContext.getScreenFlashController().updateFlash(cameraContext.getResources(),
					cameraContext.getSettingsStore(),
					cameraFacing == CameraControl.CameraFacing.FRONT, moduleUi, enabled)) {
				if (portraitUi != null) {
					portraitUi.setFlashSelected(enabled);
				}
			}
		}
	}

	@Override
	public void restoreFlashState() {
		// Reapplies the saved flashOn value to the UI and the screen flash; only the front camera
		// also refreshes its flash button.
		boolean isFlashEnabled = flashOn.get();
		boolean isFrontEnabled = cameraFacing == CameraControl.CameraFacing.FRONT;

		if (portraitUi != null) {
			portraitUi.setFlashSelected(isFlashEnabled);
		}

		if (isFrontEnabled) {
			cameraContext.getButtonManager().refreshItemState(ButtonItem.FLASH_FRONT);
		}
		cameraContext.getScreenFlashController().updateFlash(cameraContext.getResources(),
				cameraContext.getSettingsStore(),
				isFrontEnabled, moduleUi, isFlashEnabled);
	}

	@Override
	public void onImageCaptured(CameraActivity2 cameraActivityLocal) {
		Log2.debug(logTag, "onQuickExpose: " + cameraActivityLocal);
		super.onImageCaptured(cameraActivityLocal);
	}

	@Override
	public void onTorch(boolean isTorchOn) {
		Log2.debug(logTag, "onFlashStateChanged: needFlash = " + isTorchOn);
		DebouncedUpdater<Boolean> updater = this.touchAeUpdater;
		if (updater != null) {
			updater.setValue(isTorchOn);
		} else {
			onCaptureAllowedChanged(isTorchOn);
		}
	}

	@Override
	public void onUriRetry(Uri fileUri, int resourceId) {
	}

	@Override
	public void onBitmap(Bitmap optimized) {
	}

	/**
	 * Attaches the face, flag, focus and, for front only, torch listeners once preview runs.
	 * onFlagChanged(false) and onFocusChanged(0) reset the HDR state and hint before new events
	 * arrive. The back camera clears flashOn and the flash selection.
	 */
	@Override
	protected void onPreviewStarted() {
		super.onPreviewStarted();

		if (portraitUi != null) {
			portraitUi.hideDetection();
		}
		cameraControl.setFaceListener(this);

		if (isBokehEnabled) {
			cameraControl.setFlagListener(this);
			onFlagChanged(false);
		}

		onFocusChanged(0);
		cameraControl.setFocusListener(this);

		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			cameraControl.setTorchListener(this);
		} else {
			synchronized (flashOn) {
				flashOn.set(false);
			}
			portraitUi.setFlashSelected(false);
		}
		if (portraitUi != null) {
			portraitUi.setCameraFacing(cameraFacing);
		}
	}

	@Override
	public void onFocusChanged(int focusState) {
		int tipResourceId = 0;
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
			switch (focusState) {
				case 2:
					tipResourceId = R.string.bokeh_tips_too_near;
					break;
				case 3:
					tipResourceId = R.string.bokeh_tips_too_far;
					break;
				case 4:
					tipResourceId = R.string.more_light_required;
					break;
			}
		}

		if (portraitUi != null) {
			portraitUi.setMajorTopHint(tipResourceId);
		}
	}

	@Override
	public void onFlagChanged(boolean enabled) {
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
		}
		Log2.debug(logTag, "onHdrStateChanged = " + enabled);
		synchronized (hdrEnabled) {
			hdrEnabled.set(enabled);
		}
		updateHdrState();
		if (isMoreSettingEnabled() && !isSaving.get()) {
			onHdrChanged(enabled);
		}
	}

	@Override
	public void onUriFailed(Uri mediaUri, int mediaType) {
	}

	@Override
	public void onUriQueued(Uri thumbnailUri) {

	}

	@Override
	public void onSessionFailed(Uri videoUri, int videoType) {
	}

	@Override
	public void onOverlayChanged(OverlayView overlayViewLocal) {
		this.overlayView = overlayViewLocal;
	}

	@Override
	public void onPreferenceChanged(SettingsStore localStore, String changeKey) {
		super.onPreferenceChanged(localStore, changeKey);
		if (changeKey.equals("pref_camera_flashmode_front_key")) {
			onStop();
		} else if (("pref_ai_super_portrait".equals(changeKey) || "pref_ai_super_portrait_front".equals(changeKey)) &&
			       SuperPortraitSettings.isSupported()) {
			boolean isEnabled = CameraDefaults.isSuperPortraitEnabled(localStore, cameraFacing);
			FirebaseUtil.reportAiPortraitState(isEnabled);
			boolean showToast = ("pref_ai_super_portrait".equals(changeKey)
				    && cameraFacing == CameraControl.CameraFacing.BACK)
					|| ("pref_ai_super_portrait_front".equals(changeKey)
				    && cameraFacing == CameraControl.CameraFacing.FRONT);
			if (showToast) {
				ToastHelper.showForDuration(isEnabled ? R.string.ai_super_portrait_on : R.string.ai_super_portrait_off,
						isEnabled ? ToastPosition.TOP_HIGHLIGHT : ToastPosition.TOP,
						2);
			}
		}
	}

	@Override
	public void onFacesDetected(Face[] faces) {
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
		}
		if (faceDetector == null || activeArrayRects == null) {
			return;
		}

		// During an active focus scan any shown faces are cleared and no conversion runs.
		if (focusController != null && focusController.isActiveScanning()) {
			if (isFaceDetected()) {
				portraitUi.setFaces(new ArrayList<>());
			}
			return;
		}

		// Convert the faces off the main thread and deliver the result on it
		Observable.<List<FaceData>>create(emitter -> processFaces(faces, emitter))
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<List<FaceData>>() {
					@Override
					public void onComplete() {
					}

					@Override
					public void onSubscribe(Disposable disposable) {
					}

					@Override
					public void onError(Throwable error) {
					}

					@Override
					public void onNext(List<FaceData> result) {
						// Checked again here because destroy can happen while conversion is on the
						// worker thread.
						synchronized (destroyed) {
							if (destroyed.get()) {
								return;
							}
						}
						portraitUi.setFaces(result);
						// When faces appear during a passive focus scan, the focus indicator is
						// cleared.
						if (result.size() > 0
								&& focusController != null
								&& focusController.isPassiveScanning()) {
							focusController.clearFocusIndicator2();
						}
					}
				});
	}

	@Override
	public String getPeekAccessibilityString() {
		return cameraContext.getResources().getString(R.string.pref_picture_ratio_4x3);
	}

	@Override
	protected SecondaryPreview createPreviewSurface(int width, int height) {
		return null;
	}

	@Override
	protected ImageSize createPreviewSize(CameraId cameraId) throws CameraException2 {
		ResolutionManager resolutionManager = cameraContext.getResolutionManager();
		OneCameraCaptureSetting.CaptureMode captureMode;
		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			captureMode = isSingleCamMfBokeh ? OneCameraCaptureSetting.CaptureMode.SINGLE_CAM_MF_PORTRAIT : isSingleCamBokeh ?
					OneCameraCaptureSetting.CaptureMode.SINGLE_CAM_PORTRAIT : OneCameraCaptureSetting.CaptureMode.PHOTO;
		} else {
			captureMode = isLogicCamMfBokehInApp ? OneCameraCaptureSetting.CaptureMode.LOGIC_CAM_MF_PORTRAIT_IN_APP : isLogicCamBokehInApp ?
					OneCameraCaptureSetting.CaptureMode.LOGIC_CAM_PORTRAIT_IN_APP : isLogicCamBokehInHal ?
					OneCameraCaptureSetting.CaptureMode.LOGIC_CAM_PORTRAIT_IN_HAL : OneCameraCaptureSetting.CaptureMode.PHOTO;
		}
		return resolutionManager.getPictureSizeForMode(cameraId, cameraFacing, captureMode);
	}

	@Override
	public boolean isCaptureIgnored(String cameraId) {
		return checkCaptureResources(cameraId) != CaptureLimit.NONE;
	}

	@Override
	protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting setting) {
		return null;
	}

	@Override
	protected boolean updateCameraCharacteristics() {
		isLogicCamMfBokehInApp = false;
		isLogicCamBokehInApp = false;
		isLogicCamBokehInHal = false;
		isSingleCamBokeh = false;
		isSingleCamMfBokeh = false;
		boolean result = false;
		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			if (FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.PROCESS_SINGLECAM_BOKEH_IN_APP")) {
				Log2.debug(logTag, "SingleCamBokeh In App Supported");
				isSingleCamBokeh = true;
			} else if (FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.PROCESS_SINGLECAM_MF_BOKEH_IN_APP")) {
				Log2.debug(logTag, "MF SingleCamBokeh In App Supported");
				isSingleCamMfBokeh = true;
			} else {
				Log2.error(logTag, "Not support SINGLECAM_BOKEH feature");
			}
			result = super.updateCameraCharacteristics();
		} else {
			try {
				// For the back camera, the precedence is MF in app, then in app, then in HAL. Each
				// path needs both the BACK_REFOCUS camera id and its cameraConfig.
				cameraId = cameraInfo.getCameraIdFor(CameraControl.DepthMode.BACK_REFOCUS);
				// Example: with the MF in-app feature and a non-null config,
				// isLogicCamMfBokehInApp is true and later capture uses MULTI_CAM_MF_BOKEH_IN_APP.
				if (cameraId != null && cameraId.getIdString() != null) {
					if (FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.PROCESS_LOGICALCAM_MF_BOKEH_IN_APP")) {
						Log2.debug(logTag, "MF LogicCamBokeh In App Supported");
						isLogicCamMfBokehInApp = true;
						cameraConfig = cameraInfo.getCameraConfig(cameraId);
						if (cameraConfig != null) {
							result = true;
						}
					} else if (FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.PROCESS_LOGICALCAM_BOKEH_IN_APP")) {
						Log2.debug(logTag, "LogicCamBokeh In App Supported");
						isLogicCamBokehInApp = true;
						cameraConfig = cameraInfo.getCameraConfig(cameraId);
						if (cameraConfig != null) {
							result = true;
						}
					} else if (FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.PROCESS_LOGICALCAM_BOKEH_IN_HAL")) {
						Log2.debug(logTag, "LogicCamBokeh In HAL Supported");
						isLogicCamBokehInHal = true;
						cameraConfig = cameraInfo.getCameraConfig(cameraId);
						if (cameraConfig != null) {
							result = true;
						}
					} else {
						Log2.error(logTag, "Not support LOGICALCAM_BOKEH feature");
						result = super.updateCameraCharacteristics();
					}
				} else {
					Log2.error(logTag, "Camera not exist for feature: " + CameraControl.DepthMode.BACK_REFOCUS);
					result = super.updateCameraCharacteristics();
				}
			} catch (final Exception e) {
				Log2.error(logTag, "updateCameraCharacteristics Exception: " + e);
			}
			if (!result) {
				cameraContext.getLocationProvider().stop();
			}
		}
		if (result) {
			// The crop supplier reads zoomValue on every get, so face mapping follows zoom changes
			// without being rebuilt.
			activeArrayRects = new CropRegionSupplier(cameraConfig.getActiveArraySize(), new ValueSupplier<Float>() {
				@Override
				public Float get() {
					return zoomValue;
				}
			});
			// The face converter is built from the same cameraConfig whose active array feeds the
			// crop supplier, so both match the chosen camera.
			faceDetector = new Camera2FaceConverter(cameraConfig);
		}
		return result;
	}

	@Override
	public void onOrientationChanged(DialogManager sender, DialogManager.DialogState newState) {
		Log2.debug(logTag, "onOrientationChanged = " + newState.getOrientation());
		if (orientationListener != null) {
			orientationListener.update(newState.getOrientation());
		}
	}

	@Override
	protected ModuleBase createModuleUi(CameraActivity activity, View lynxContainer) {
		// The UI reports back to this module through PortraitListener.
		portraitUi = new PortraitModule(activity, lynxContainer, cameraFacing);
		portraitUi.setListener(this);
		return portraitUi;
	}

	@Override
	protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
		String scope = SettingsStore.getCameraScope(cameraId.getIdString());
		OneCameraCaptureSetting.CaptureMode captureMode;
		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			captureMode = isSingleCamMfBokeh ? OneCameraCaptureSetting.CaptureMode.SINGLE_CAM_MF_PORTRAIT : isSingleCamBokeh ?
					OneCameraCaptureSetting.CaptureMode.SINGLE_CAM_PORTRAIT : OneCameraCaptureSetting.CaptureMode.PHOTO;
		} else {
			captureMode = isLogicCamMfBokehInApp ? OneCameraCaptureSetting.CaptureMode.LOGIC_CAM_MF_PORTRAIT_IN_APP :isLogicCamBokehInApp ?
					OneCameraCaptureSetting.CaptureMode.LOGIC_CAM_PORTRAIT_IN_APP : isLogicCamBokehInHal ?
					OneCameraCaptureSetting.CaptureMode.LOGIC_CAM_PORTRAIT_IN_HAL : OneCameraCaptureSetting.CaptureMode.PHOTO;
		}
		OneCameraCaptureSetting cameraSettings = OneCameraCaptureSetting.create(captureMode, pictureSize, null,
				cameraContext.getSettingsStore(),
				getFeatureSupport(),
				scope,
				cameraFacing);
		if (cameraFacing == CameraControl.CameraFacing.FRONT) {
			flashModeHolder = cameraSettings.getFlashModeSetting();
		}
		orientationListener = cameraSettings.getAfTriggerId();
		shutterReadyFlag = cameraSettings.getToggleSetting();

		return cameraSettings;
	}

	@Override
	public void pause() {
		// Clears the HDR flag and the orientation listener so a paused module neither captures HDR
		// nor gets dialog orientation.
		super.pause();
		synchronized (hdrEnabled) {
			hdrEnabled.set(false);
		}
		cameraContext.getOrientationManager().removeListener(this);
		if (portraitUi != null) {
			portraitUi.setFrontFlashProcessing(false);
		}
	}

	@Override
	public void onProgress(CameraActivity2 cameraActivityLocal, float progress) {
		super.onProgress(cameraActivityLocal, progress);
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
		}
		// Progress is scaled to a whole percent by truncation, e.g. 0.425 becomes 42.
		portraitUi.onLevelChanged((int) (progress * 100));
	}

	@Override
	public void resume() {
		// Registers for orientation again and clears any save flag left from before the pause.
		super.resume();
		cameraContext.getOrientationManager().addListener(this);
		synchronized (isSaving) {
			isSaving.set(false);
		}
	}

	@Override
	public void onUriPending(Uri uri) {
	}

	@Override
	public void onUriSaved(Uri uri) {
	}

	@Override
	public void onUriDone(Uri uri) {
		synchronized (isSaving) {
			isSaving.set(false);
		}
	}

	@Override
	public void onUriRemoved(android.net.Uri uri) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Blocked keys are consumed with no action. Volume keys are also consumed, so they do not
		// change volume here.
		if (isKeyBlocked(keyCode)) {
			return true;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: // fall through
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_CAMERA:
				// Only the first press acts (repeat count 0); held-key repeats are consumed
				// without a second capture.
				if (portraitUi.isCountDownActive()) {
					cancelCapture();
				} else if ((event.getRepeatCount() == 0) &&
						!isCaptureIgnored("onKeyDown " + keyCode)) {
					onShutterButtonClick();
				}
				return true;
			// Key code 400 switches mode only on a long press and is always consumed.
			case 400:
				if (event.isLongPress()) {
					onSwitchModeClicked();
				}
				return true;
		}
		return false;
	}

	@Override
	public void onUriStarted(Uri uri) {
		synchronized (isSaving) {
			isSaving.set(true);
		}
	}

	@Override
	public void onThumbnail(Uri uri, Bitmap bitmap, int requestCode, long shutterToSaveLatency) {
		synchronized (isSaving) {
			isSaving.set(false);
		}
	}

	@Override
	protected void runBeforeCameraClosed() {
		cancelCapture();
	}

	public long getDefaultLong(long captureReadyTimeMillis) {
		// Time left until 200 ms after the ready time, never negative. Example: ready 50 ms ago
		// gives 150 and ready 300 ms ago gives 0; a non-positive ready time gives 0.
		return captureReadyTimeMillis > 0 ? Math.max(0, captureReadyTimeMillis + 200 - System.currentTimeMillis()) : 0;
	}

	@Override
	public void onCountDownFinished() {
		// The capture UI is restored before the destroyed check, so it comes back even when the
		// picture is skipped.
		cameraContext.getCameraAppUi().resetToCapture();
		portraitUi.showSecondaryViews();
		synchronized (destroyed) {
			if (destroyed.get()) {
				return;
			}
		}
		takePicture(false);
	}

	@Override
	public boolean shouldRestoreSwipe() {
		return true;
	}

	@Override
	public void init(CameraActivity activity, boolean isFirstLaunch, boolean isReLaunch) {
		super.init(activity, isFirstLaunch, isReLaunch);
		// The cancel button stops a running countdown the same way a second shutter press does.
		cameraContext.getCameraAppUi().setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelCapture();
			}
		});
		getServices().getCaptureSessionManager().addListener(this);
		initTouchAeUpdater();
	}

	@Override
	public FeatureSupport getFeatureSupport() {
		// A new instance is made on each call, and its answers read the current facing and bokeh
		// flags.
		return new FeatureSupport() {
			@Override
			public List<PhotoRequest.NightScene> getSupportedSizes() {
				return new ArrayList<PhotoRequest.NightScene>();
			}

			@Override
			public boolean isFaceDetecting() {
				// Face detection is reported whenever any bokeh path was selected.
				return isLogicCamMfBokehInApp || isLogicCamBokehInApp || isLogicCamBokehInHal
						|| isSingleCamBokeh || isSingleCamMfBokeh;
			}

			@Override
			public boolean isTimeLapse() {
				// True for the front camera; getModeOptions uses this to offer the flash toggle.
				return cameraFacing == CameraControl.CameraFacing.FRONT;
			}

			@Override
			public boolean isAvailable() {
				return false;
			}

			@Override
			public boolean isBusy() {
				// Reports whether a front camera exists; getModeOptions uses it to enable the
				// camera switch.
				return cameraInfo.hasCameraFacing(CameraControl.CameraFacing.FRONT);
			}

			@Override
			public boolean supportsMode(CameraControl.LensType lensType) {
				return false;
			}

			@Override
			public boolean isZoomSupported() {
				return false;
			}

			@Override
			public boolean isSlowMotion() {
				return false;
			}

			@Override
			public boolean isPanorama() {
				return false;
			}

			@Override
			public boolean isFlashSupported() {
				return false;
			}

			@Override
			public boolean isSceneMode() {
				return false;
			}
		};
	}
}
