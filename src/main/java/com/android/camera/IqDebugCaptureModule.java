package com.android.camera;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.view.View;

import com.android.camera.ui.OverlayView;
import com.android.camera.ui.zoom.ZoomState;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;

import app.camera.face.Camera2FaceConverter;
import app.camera.face.FaceConverter;
import app.camera.face.FaceData;

import hardware.DeviceCharacteristics;
import app.camera.util.HighResUtil;
import camera.util.CameraId;

import app.camera2.CameraControl;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.FaceDetectionListener;
import app.camera2.CameraControl.FrameDataListener;
import app.camera2.CameraControl.LensType;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;

import app.camera3.CameraAppUI;
import app.camera3.CameraContext;

import app.sensor.FeatureSupport;

import camera.burst.CaptureCallbacksHolder;
import camera.control.CropRegionSupplier;
import camera.focus.FocusController;

import logging.Log2;

import supplier.ValueSupplier;
import observable.Setting;
import async.TaskExecutor;
import events.CameraEvents;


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
 * Capture module for the IQ debug mode.
 */
public class IqDebugCaptureModule extends CaptureModule implements CameraControl.TorchListener, FaceDetectionListener {

    private final Log2.LogTag logTag = new Log2.LogTag("IQDebugCaptureModule");

    private FaceDetectionModule uiModule;
    private OverlayView overlayView = null;
    private ValueSupplier<Rect> activeAreaSupplier = null;
    private FaceConverter faceDetector = null;

    private AtomicBoolean flashOn = new AtomicBoolean(false);
    protected Setting<PhotoRequest.FlashMode> flashModeState = null;

    public IqDebugCaptureModule(CameraContext camera_context, int moduleId) {
        super(camera_context, moduleId);
    }

    @Override
    public FeatureSupport createCapabilities() {
        // Every call builds a new object whose methods read cameraFacing and characteristics when
        // they are called, so the answers follow a facing switch.
        return new FeatureSupport() {
            @Override
            public boolean isScreenFlashSupported() {
                // Screen flash is offered only on the front camera. Hardware flash is offered only
                // on the back camera, and only when a flash unit exists.
                return cameraFacing==CameraFacing.FRONT;
            }

            @Override
            public boolean isTimerSupported() {
                return false;
            }

            @Override
            public boolean isBeautySupported() {
                return false;
            }

            @Override
            public boolean isNightModeSupported() {
                return false;
            }

            @Override
            public boolean isSuperResolutionSupported() {
                return false;
            }

            @Override
            public boolean isFlashSupported() {
                return characteristics.isFlashSupported() && cameraFacing==CameraFacing.BACK;
            }

            @Override
            public boolean isHdrSupported() {
                return false;
            }

            @Override
            public boolean hasLens(LensType lens) {
                return cameraFinder.findCamera(lens) != null;
            }

            @Override
            public boolean hasFrontCamera() {
                return cameraFinder.hasCamera(CameraFacing.FRONT);
            }

            @Override
            public boolean isPortraitSupported() {
                return false;
            }

            @Override
            public List<PhotoRequest.NightScene> getNightScenes() {
                return new ArrayList<>();
            }
        };
    }

    @Override
    protected OneCameraCaptureSetting createSession(CameraId cameraId) {
        String keyPrefixCamera = SettingsStore.getCameraScope(cameraId.getValue());
        OneCameraCaptureSetting session =
                OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.IQ_DEBUG,
                        sensorOrientation, null, cameraContext.getSettingsManager(),
                        createCapabilities(), keyPrefixCamera, cameraFacing);
        // flashModeState is assigned only for the front camera. captureStillPicture reads it only
        // under the same facing check.
        if(cameraFacing == CameraFacing.FRONT){
            flashModeState = session.getFlashSetting();
        }
        return session;
    }

    @Override
    protected ImageSize createSizeHint(int width, int height){
        return null;
    }

    @Override
    protected DeviceCharacteristics createPreviewSize(CameraId cameraId) throws CameraException2 {
        DeviceCharacteristics maxSize =
                cameraContext.getCameraProvider().getCharacteristics(cameraId, cameraFacing);
        return maxSize;
    }

    @Override
    public void onFacesDetected(Face[] faces) {

        // The stop flag is checked when faces arrive, again before conversion and again before
        // results reach the UI. A stop that happens between any two of these points still
        // suppresses output. Each read holds the flag's own lock.
        synchronized (faceUpdatesStopped) {
            if (faceUpdatesStopped.get()) {
                return;
            }
        }

        // Both are assigned only after a successful characteristics update and are cleared on
        // release. Until then, detected faces are dropped here.
        if(faceDetector == null || activeAreaSupplier == null){
            return;
        }

        FocusController focusController = this.focusController;
        // While focus is locked, no faces are converted. The empty list clears boxes already on
        // screen, and it is sent only when face detection is active.
        if(focusController != null && focusController.isFocusLocked()){
            if(this.isFaceDetectionActive()){
                uiModule.updateFaces(new ArrayList<FaceData>());
            }
            return;
        }

        Observable<List<FaceData>> observable = Observable.create(emitter -> this.buildFaceResults(faces, emitter));
        observable.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<FaceData>>() {
                    @Override
                    public void onSubscribe(Disposable b) {

                    }

                    @Override
                    public void onNext(List<FaceData> results) {
                        // Checked again because a stop can arrive after the results were built but
                        // before they are delivered.
                        synchronized (faceUpdatesStopped){
                            if(faceUpdatesStopped.get()){
                                return;
                            }
                        }
                        uiModule.updateFaces(results);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void buildFaceResults(Face[] faces, ObservableEmitter<List<FaceData>> emitter){

        // A stop that arrives after onFacesDetected passed its own check is caught here, before
        // any conversion work.
        synchronized (faceUpdatesStopped) {
            if (faceUpdatesStopped.get()) {
                return;
            }
        }

        // Faces are mapped using the sensor orientation, the crop region for the zoom value at
        // this moment, and the preview bounds.
        List<FaceData> results = faceDetector.convertPreview(faces, sensorOrientation,
                activeAreaSupplier.get(), previewBounds);

        // Exactly one list is emitted, followed by completion.
        emitter.onNext(results);
        emitter.onComplete();
    }

    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();
        camera.setFaceDetectionListener(this);
        // A torch request left over from an earlier session is cleared, so a new preview starts
        // with no front flash pending.
        synchronized (flashOn){
            flashOn.set(false);
        }

        // Torch callbacks are registered only for the front camera. onTorch also ignores any call
        // while the back camera is active.
        if(cameraFacing == CameraFacing.FRONT){
            camera.setTorchListener(this);
        }
    }

    @Override
    protected void releaseResources(){
        uiModule = null;
        activeAreaSupplier = null;
        faceDetector = null;
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View parent) {
        uiModule = new FaceDetectionModule(activity, parent);
        return uiModule;
    }

    @Override
    public CameraAppUI.ModeOptions2 buildParameters() {
        FeatureSupport caps = createCapabilities();

        CameraAppUI.ModeOptions2 params = new CameraAppUI.ModeOptions2();
        params.put(ModeControls.ControlId.CAMERA,
                new CameraAppUI.ModeOptions2.ToggleOption.ToggleOptionBuilder()
                        .setEnabled(caps.hasFrontCamera())
                        .setZoomSupported(isZoomSupported())
                        .build());
        params.put(HighResUtil.setupRatioIcons(cameraFacing, null, null),
                new CameraAppUI.ModeOptions2.ToggleOption.ToggleOptionBuilder().setEnabled(true).build());
        // The flash control id follows the facing. The control is enabled when either kind of
        // flash is possible, so a back camera without a flash unit gets a disabled control.
        params.put(cameraFacing==CameraFacing.BACK?ModeControls.ControlId.FLASH_BACK:ModeControls.ControlId.FLASH_FRONT,
                new CameraAppUI.ModeOptions2.ToggleOption.ToggleOptionBuilder()
                        .setEnabled(caps.isFlashSupported() || caps.isScreenFlashSupported()).build());
        params.settingsEnabled = true;
        return params;
    }

    @Override
    protected void onLoadComplete() {

    }

    @Override
    public void onTorch(boolean needTorch){
        Log2.i(logTag,"onFlashStateChanged: needFlash = "+needTorch);
        if(cameraFacing == CameraFacing.FRONT) {
            flashOn.set(needTorch);
            cameraContext.getHintManager().updateFlashHint(cameraContext.getResources(),
                    cameraContext.getSettingsManager(),
                    cameraFacing == CameraFacing.FRONT,
                    hintView,
                    needTorch);
        }
    }

    @Override
    public boolean isCaptureEnabled() {
        return true;
    }

    @Override
    public boolean needsIgnoreShutterClick(String clicker) {
        // Any resource state other than NONE blocks the shutter.
        return checkCaptureResources(clicker) != CaptureModule.ResourceState.NONE;
    }

    @Override
    public void onSetupComplete(CameraActivity activity, boolean isDestroyed,
                                boolean isAuthenticated) {
        super.onSetupComplete(activity, isDestroyed, isAuthenticated);
    }

    @Override
    public void onCaptureProgress(CameraActivity2 request, float progress) {
        super.onCaptureProgress(request, progress);
    }

    @Override
    public void onShutterButtonClick() {
        // The guards run from cheapest to broadest: an open camera, then camera availability under
        // its lock, then module readiness.
        if(camera == null){
            return;
        }

        synchronized (cameraAvailableState){
            if(!cameraAvailableState.get()){
                Log2.e(logTag,"ignore onShutterButtonClick since mCameraAvailableState" +
                        " is false");
                return;
            }
        }

        if(!this.isModuleReady()){
            Log2.d(logTag, "ignore onShutterButtonClick since  Module State is" +
                    " not ready.");
            return;
        }

        // Take and save the picture.
        captureStillPicture();
    }

    @Override
    protected void playShutterSound() {
        cameraContext.getSoundPlayer().play(com.hmdglobal.app.camera.R.raw.photo_shutter);
    }

    private void captureStillPicture() {
        if (camera == null) {
            Log2.w(logTag, "Not taking picture since Camera is closed.");
            CameraEvents.report(26);
            return;
        }

        // This check repeats at capture time because the state can change after the click was
        // accepted.
        if (shutterClickChecker.needsIgnoreShutterClick("takePictureNow")) {
            Log2.w(logTag, "Not taking picture since needIgnoreShutterClick.");
            CameraEvents.report(26);
            return;
        }

        acquireCpuBoost(3000);

        boolean mirror = false;
        // Mirroring applies only to the front camera, and only when the mirror setting is on.
        if(cameraFacing == CameraFacing.FRONT &&
                CameraDefaults.isMirrorEnabled(cameraContext.getSettingsManager())) {
            mirror = true;
        }

        CameraActivity2 captureRequest =
                createCaptureRequest(new PhotoCaptureParameters.PhotoCaptureParametersBuilder()
                        .setMirror(mirror)
                        .setCallback(this)
                        .build());
        int rotation = cameraContext.getOrientationManager().getState().getDegrees();

        // Flash is requested only on the front camera, when the saved mode is ON or the torch
        // listener asked for it. For example, front with mode AUTO and onTorch(true) gives true.
        // The back camera always sends false here.
        boolean needFlash = false;
        if(cameraFacing == CameraFacing.FRONT){
            synchronized (flashOn){
                needFlash = PhotoRequest.FlashMode.ON.equals(flashModeState.get())
                        || flashOn.get();
            }
        }
        captureRequest.setCaptureMode(CaptureMode.NORMAL);

        PhotoRequest photo = new PhotoRequest(captureRequest.getTitle(),
                rotation,
                captureRequest.getTimestamp(),
                cameraContext.getAndroidContext()
                        .getExternalCacheDir(),
                cameraContext.getCaptureHandler(),
                this,
                jpegCallback,
                zoomValue,
                0.0f,
                CaptureMode.NORMAL,
                needFlash);

        saveCapturedImage(captureRequest, overlayView);
        cameraContext.getHintManager().onCaptureStarted();

        camera.takePicture(photo, captureRequest);
    }

    private final FrameDataListener jpegCallback = new FrameDataListener() {
        @Override
        public void onFrameData(final byte[] data) {

            synchronized (captureStopped) {
                if (captureStopped.get()) {
                    return;
                }
            }

            // The field is read once into a local, so the null check and execute use the same
            // executor. When it is null, the frame data is dropped.
            TaskExecutor handler = taskExecutor;
            if(handler != null) {
                handler.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the task because a stop can land between posting
                        // the task and running it.
                        synchronized (captureStopped) {
                            if (captureStopped.get()) {
                                return;
                            }
                        }
                        cameraContext.getServices()
                                .getImageOutput()
                                .write(data);
                    }
                });
            }
        }
    };

    @Override
    public void pause(){
        super.pause();
        // Cleared on pause so a torch request cannot carry over into the next capture.
        synchronized (flashOn) {
            flashOn.set(false);
        }
    }

    @Override
    protected CaptureCallbacksHolder createCaptureProcessor(OneCameraCaptureSetting session) {
        return null;
    }

    @Override
    public CameraAppUI.ModeUiState getShutterButtonConfig(){
        CameraAppUI.ModeUiState state = new CameraAppUI.ModeUiState();
        state.iconRes = com.hmdglobal.app.camera.R.drawable.photo_shutter;
        return state;
    }

    @Override
    public void setOverlayView(OverlayView overlayView){
        this.overlayView = overlayView;
    }

    @Override
    public ZoomState buildZoomConfig() {
        FeatureSupport caps = createCapabilities();
        ZoomState state = new ZoomState();
        // Zoom support and availability are derived independently from the facing, so each is set
        // on its own line.
        state.supported = cameraFacing!=CameraFacing.FRONT;
        state.available = cameraFacing==CameraFacing.FRONT;
        state.zoomType = ZoomState.ZoomType.fromLensType(lensType);

        state.wideClickListener = caps.hasLens(LensType.WIDE)?
                createModeClickListenerDefault(LensType.WIDE):null;

        state.macroClickListener = caps.hasLens(LensType.MACRO)?
                createModeClickListenerDefault(LensType.MACRO):null;
        // Wide and macro listeners exist only when such a lens is found, while the default lens
        // always gets one.
        state.defaultClickListener = createModeClickListenerDefault(LensType.DEFAULT);
        return state;
    }

    @Override
    public void onPreferenceChanged(SettingsStore settingsStore, String key) {
        super.onPreferenceChanged(settingsStore, key);
        // Only a change to a picture ratio key refreshes the preview.
        if (key.equals("pref_camera_picture_ratio_back_key")
                || key.equals("pref_camera_picture_ratio_front_key")) {
            refreshPreviewState();
        } else if (key.equals("pref_camera_flashmode_front_key")) {
            // onStop here only redraws the hint, so a change to the front flash mode updates the
            // hint and stops nothing.
            onStop();
        }
    }

    @Override
    public void refreshCaptureHints() {
        cameraContext.getHintManager().updateFlashHint(cameraContext.getResources(),
                cameraContext.getSettingsManager(),
                cameraFacing==CameraFacing.FRONT,
                hintView,
                flashOn.get());
    }

    @Override
    public void onStop(){
        cameraContext.getHintManager()
                .updateHint(cameraContext.getResources(),
                        cameraContext.getSettingsManager(),
                        cameraFacing==CameraFacing.FRONT,
                        hintView);
    }

    @Override
    protected boolean updateCameraCharacteristics() {
        boolean isSucc = super.updateCameraCharacteristics();
        // On failure, the previous supplier and converter stay in place; if none existed yet, face
        // callbacks keep returning early.
        if(isSucc){
            // The supplier reads zoomValue on every get, so the crop region follows the current
            // zoom without being rebuilt.
            activeAreaSupplier = new CropRegionSupplier(characteristics.getActiveArraySize(), new ValueSupplier<Float>() {
                @Override
                public Float get() {
                    return zoomValue;
                }
            });
            faceDetector = new Camera2FaceConverter(characteristics);
        }
        return isSucc;
    }
}
