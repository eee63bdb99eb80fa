/*
 * Runs an IQ debug capture mode on top of CaptureModule. It takes single still captures, draws
 * detected faces, and drives a screen flash for the front camera. Face arrays from the camera
 * control are converted to FaceData on the computation scheduler and handed to the
 * FaceDetectionModule UI on the main thread, and every stage checks the shared paused flag first.
 * flashOn holds torch requests from onTorch, is cleared on preview start and on pause, and is
 * combined with the front flash-mode setting when a capture is built. Face handling needs
 * updateCameraCharacteristics to succeed first, since that call creates the crop supplier and
 * converter that releaseModuleResources later clears.
 */
package com.android.camera;

import app.camera.util.ImageSize;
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

import app.camera.util.HighResUtil;
import camera.util.CameraId;

import app.camera2.CameraControl;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.FaceListener;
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
import async.Scheduler;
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
public class IqDebugCaptureModule extends CaptureModule implements CameraControl.TorchListener, CameraControl.FaceListener {

    private final Log2.LogTag logTag = new Log2.LogTag("IQDebugCaptureModule");

    /**
     * UI that receives face lists; set in createModuleUi and cleared in releaseModuleResources.
     */
    private FaceDetectionModule uiModule;
    private OverlayView overlayView = null;
    /**
     * Crop region for face conversion, built from the active array size and the current zoomValue;
     * onFacesDetected does nothing while this is null.
     */
    private ValueSupplier<Rect> activeAreaSupplier = null;
    private FaceConverter faceDetector = null;

    /**
     * Last torch request from onTorch, front camera only; it is reset to false on preview start
     * and on pause, and ORed with the flash-mode setting at capture time.
     */
    private AtomicBoolean flashOn = new AtomicBoolean(false);
    /**
     * Assigned only when the camera faces front, which is also the only case in which
     * captureStillPicture reads it.
     */
    protected Setting<PhotoRequest.FlashMode> flashModeState = null;

    public IqDebugCaptureModule(CameraContext camera_context, int moduleId) {
        super(camera_context, moduleId);
    }

    @Override
    public FeatureSupport getFeatureSupport() {
        // A new object is built on each call, so every answer reflects cameraFacing, cameraConfig
        // and cameraInfo at the moment it is queried.
        return new FeatureSupport() {
            @Override
            public boolean isTimeLapse() {
                // Used by getModeOptions to enable the front flash button; it is true whenever the
                // camera faces front.
                return cameraFacing==CameraFacing.FRONT;
            }

            @Override
            public boolean isPanorama() {
                return false;
            }

            @Override
            public boolean isFaceDetecting() {
                return false;
            }

            @Override
            public boolean isSceneMode() {
                return false;
            }

            @Override
            public boolean isSlowMotion() {
                return false;
            }

            @Override
            public boolean isAvailable() {
                // True only for a back camera whose config reports flash hardware; for example, a
                // back camera without flash makes this false.
                return cameraConfig.hasFlash() && cameraFacing==CameraFacing.BACK;
            }

            @Override
            public boolean isFlashSupported() {
                return false;
            }

            @Override
            public boolean supportsMode(LensType lens) {
                // Used by getZoomState to decide which lens buttons get click listeners.
                return cameraInfo.findCameraByLensType(lens) != null;
            }

            @Override
            public boolean isBusy() {
                // True when any front camera exists; getModeOptions uses it to enable the camera
                // switch toggle.
                return cameraInfo.hasCameraFacing(CameraFacing.FRONT);
            }

            @Override
            public boolean isZoomSupported() {
                return false;
            }

            @Override
            public List<PhotoRequest.NightScene> getSupportedSizes() {
                return new ArrayList<>();
            }
        };
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        // The prefix comes from the camera id string, so the capture settings are stored
        // separately for each camera.
        String keyPrefixCamera = SettingsStore.getCameraScope(cameraId.getIdString());
        OneCameraCaptureSetting session =
                OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.IQ_DEBUG,
                        pictureSize, null, cameraContext.getSettingsManager(),
                        getFeatureSupport(), keyPrefixCamera, cameraFacing);
        // Only the front camera keeps the flash-mode setting, because its flash is a screen flash
        // handled in this class.
        if(cameraFacing == CameraFacing.FRONT){
            flashModeState = session.getFlashModeSetting();
        }
        return session;
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int width, int height){
        return null;
    }

    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) throws CameraException2 {
        // The preview uses the full picture size that the resolution manager reports for this
        // camera and facing.
        ImageSize maxSize =
                cameraContext.getResolutionManager().getPictureSize(cameraId, cameraFacing);
        return maxSize;
    }

    @Override
    public void onFacesDetected(Face[] faces) {

        // Each check of paused locks on the same object, so a pause that is in progress is seen
        // consistently.
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }

        if(faceDetector == null || activeAreaSupplier == null){
            return;
        }

        // A local copy keeps the field from changing between the null check and the lock test.
        FocusController focusController = this.focusController;
        // While focus is locked, faces are not converted; any face that is showing is cleared with
        // an empty list.
        if(focusController != null && focusController.isFocusLocked()){
            if(this.isFaceDetected()){
                uiModule.updateFaces(new ArrayList<FaceData>());
            }
            return;
        }

        // Conversion is lazy: subscribing runs buildFaceResults on the computation scheduler, and
        // the result is delivered on the main thread. Errors and completion are ignored.
        Observable<List<FaceData>> observable = Observable.create(emitter -> this.buildFaceResults(faces, emitter));
        observable.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<FaceData>>() {
                    @Override
                    public void onSubscribe(Disposable b) {

                    }

                    @Override
                    public void onNext(List<FaceData> results) {
                        // Checked again because a pause can happen between conversion and delivery
                        // on the main thread.
                        synchronized (paused){
                            if(paused.get()){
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

    /**
     * When paused it returns without emitting anything, so the observer receives neither a result
     * nor completion. Otherwise it converts using pictureSize, the zoom-dependent crop region and
     * displayRotation, then emits one list and completes.
     */
    private void buildFaceResults(Face[] faces, ObservableEmitter<List<FaceData>> emitter){

        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }

        List<FaceData> results = faceDetector.convertPreview(faces, pictureSize,
                activeAreaSupplier.get(), displayRotation);

        emitter.onNext(results);
        emitter.onComplete();
    }

    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();
        // The face listener is registered again on each preview start. Clearing flashOn keeps a
        // torch request from an earlier session out of the next capture.
        cameraControl.setFaceListener(this);
        synchronized (flashOn){
            flashOn.set(false);
        }

        // The torch listener is needed only for the front camera, whose flash is drawn on the
        // screen.
        if(cameraFacing == CameraFacing.FRONT){
            cameraControl.setTorchListener(this);
        }
    }

    @Override
    protected void releaseModuleResources(){
        // After this, onFacesDetected returns early until updateCameraCharacteristics succeeds
        // again.
        uiModule = null;
        activeAreaSupplier = null;
        faceDetector = null;
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View parent) {
        // The reference is kept so face results can be pushed to this UI.
        uiModule = new FaceDetectionModule(activity, parent);
        return uiModule;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        FeatureSupport caps = getFeatureSupport();

        CameraAppUI.ModeOptions2 params = new CameraAppUI.ModeOptions2();
        // The camera switch toggle is enabled only when a front camera exists, through isBusy.
        params.putToggleOption(ButtonManager.ButtonItem.CAMERA,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(caps.isBusy())
                        .setIndexListener(createCameraSwitchCallback())
                        .build());
        // The ratio toggle is always enabled.
        params.putToggleOption(HighResUtil.setupRatioIcons(cameraFacing, null, null),
                new CameraAppUI.ModeOptions2.ToggleOption.Builder().setEnabled(true).build());
        // The flash button depends on facing: front is always enabled through isTimeLapse, back
        // only when flash hardware exists.
        params.putToggleOption(cameraFacing==CameraFacing.BACK?ButtonManager.ButtonItem.FLASH_BACK:ButtonManager.ButtonItem.FLASH_FRONT,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(caps.isAvailable() || caps.isTimeLapse()).build());
        params.settingsEnabled = true;
        return params;
    }

    @Override
    public void onPreviewUIReady() {

    }

    @Override
    public void onTorch(boolean needTorch){
        // Logs the request with its boolean value.
        Log2.i(logTag,"onFlashStateChanged: needFlash = "+needTorch);
        // Requests are ignored for the back camera. For the front camera the value is stored for
        // the next capture and sent at once to the screen flash controller.
        if(cameraFacing == CameraFacing.FRONT) {
            flashOn.set(needTorch);
            cameraContext.getScreenFlashController().updateFlash(cameraContext.getResources(),
                    cameraContext.getSettingsManager(),
                    cameraFacing == CameraFacing.FRONT,
                    moduleUi,
                    needTorch);
        }
    }

    @Override
    protected boolean isShutterEnableAllowed() {
        return true;
    }

    @Override
    public boolean isCaptureIgnored(String clicker) {
        // Any limit other than NONE from checkCaptureResources means the click is ignored.
        return checkCaptureResources(clicker) != CaptureModule.CaptureLimit.NONE;
    }

    @Override
    public void init(CameraActivity activity, boolean isDestroyed,
                                boolean isAuthenticated) {
        super.init(activity, isDestroyed, isAuthenticated);
    }

    @Override
    public void onProgress(CameraActivity2 request, float progress) {
        super.onProgress(request, progress);
    }

    @Override
    public void onShutterButtonClick() {
        // Checks run in order: camera control present, camera available, module ready. Each
        // failure returns without capturing.
        if (cameraControl == null){
            return;
        }

        synchronized (cameraAvailable){
            if(!cameraAvailable.get()){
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

    protected void playShutterSound() {
        // The shutter sound plays at volume 0.6.
        cameraContext.getSoundPlayer().playSound(com.hmdglobal.app.camera.R.raw.photo_shutter, 0.6f);
    }

    private void captureStillPicture() {
        // Both refusals below report the same event code before returning.
        if (cameraControl == null) {
            Log2.w(logTag, "Not taking picture since Camera is closed.");
            CameraEvents.report(26);
            return;
        }

        if (isCaptureIgnored("takePictureNow")) {
            Log2.w(logTag, "Not taking picture since needIgnoreShutterClick.");
            CameraEvents.report(26);
            return;
        }

        // A CPU boost is requested before the request is built.
        acquireCpuBoost(3000);

        // Mirroring applies only to the front camera, and only when the mirror setting is enabled.
        boolean mirror = false;
        if(cameraFacing == CameraFacing.FRONT &&
                CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsManager())) {
            mirror = true;
        }

        CameraActivity2 captureRequest =
                createCaptureRequest(new PhotoCaptureParameters.PhotoCaptureParametersBuilder()
                        .setMirror(mirror)
                        .setCallback(this)
                        .build());
        // Device orientation in degrees is passed to the photo request.
        int rotation = cameraContext.getOrientationManager().getState().getDegrees();

        // For the front camera, flash is needed when the flash-mode setting is ON or the last
        // torch request was true. For example, mode OFF with an earlier onTorch(true) still gives
        // true. The back camera always gives false.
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
                captureRequest.getLocation(),
                cameraContext.getAndroidContext()
                        .getExternalCacheDir(),
                cameraContext.getFatalErrorHandler(),
                this,
                jpegCallback,
                zoomValue,
                0.0f,
                CaptureMode.NORMAL,
                needFlash);

        // The image is saved with the overlay last set by onOverlayChanged, and the screen flash
        // is told the capture has started. Both steps come before startCapture.
        saveCapturedImage(captureRequest, overlayView);
        cameraContext.getScreenFlashController().onCaptureStarted();

        cameraControl.startCapture(photo, captureRequest);
    }

    /**
     * Receives the captured frame bytes. Data is dropped if paused or if no scheduler exists;
     * otherwise it is passed to the frame consumer on the scheduler, checking paused again when
     * the task runs.
     */
    private final FrameDataListener jpegCallback = new FrameDataListener() {
        @Override
        public void onFrameData(final byte[] data) {

            synchronized (paused) {
                if (paused.get()) {
                    return;
                }
            }

            Scheduler handler = scheduler;
            if(handler != null) {
                handler.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (paused) {
                            if (paused.get()) {
                                return;
                            }
                        }
                        cameraContext.getFrameConsumer().accept(data);
                    }
                });
            }
        }
    };

    @Override
    public void pause(){
        super.pause();
        // Clears any pending torch request so it does not outlast the pause.
        synchronized (flashOn) {
            flashOn.set(false);
        }
    }

    @Override
    protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting session) {
        // This mode creates no burst controller.
        return null;
    }

    @Override
    public CameraAppUI.ModeUiState getUiState(){
        CameraAppUI.ModeUiState state = new CameraAppUI.ModeUiState();
        state.shutterIcon = com.hmdglobal.app.camera.R.drawable.photo_shutter;
        return state;
    }

    @Override
    public void onOverlayChanged(OverlayView overlayView){
        this.overlayView = overlayView;
    }

    @Override
    public ZoomState getZoomState() {
        FeatureSupport caps = getFeatureSupport();
        ZoomState state = new ZoomState();
        state.supported = cameraFacing!=CameraFacing.FRONT;
        state.available = cameraFacing==CameraFacing.FRONT;
        // The zoom type follows the current lens type.
        state.zoomType = ZoomState.ZoomType.fromLensType(lensType);

        // Wide and macro listeners are set only when cameraInfo has a camera of that lens type;
        // the default listener is always set.
        state.wideClickListener = caps.supportsMode(LensType.WIDE)?
                createLensClickListener(LensType.WIDE):null;

        state.macroClickListener = caps.supportsMode(LensType.MACRO)?
                createLensClickListener(LensType.MACRO):null;
        state.defaultClickListener = createLensClickListener(LensType.DEFAULT);
        return state;
    }

    @Override
    public void onPreferenceChanged(SettingsStore settingsStore, String key) {
        super.onPreferenceChanged(settingsStore, key);
        // Changing either picture ratio refreshes the preview. Changing the front flash mode
        // resets the screen flash through onStop.
        if (key.equals("pref_camera_picture_ratio_back_key")
                || key.equals("pref_camera_picture_ratio_front_key")) {
            refreshPreviewState();
        } else if (key.equals("pref_camera_flashmode_front_key")) {
            onStop();
        }
    }

    @Override
    public void restoreFlashState() {
        // Applies the screen flash again from the stored flashOn value, so it matches the last
        // torch request.
        cameraContext.getScreenFlashController().updateFlash(cameraContext.getResources(),
                cameraContext.getSettingsManager(),
                cameraFacing==CameraFacing.FRONT,
                moduleUi,
                flashOn.get());
    }

    @Override
    public void onStop(){
        // Resets the screen flash only; this override does not call the superclass.
        cameraContext.getScreenFlashController()
                .resetFlash(cameraContext.getResources(),
                        cameraContext.getSettingsManager(),
                        cameraFacing==CameraFacing.FRONT,
                        moduleUi);
    }

    @Override
    protected boolean updateCameraCharacteristics() {
        // Face conversion objects are built only when the superclass update succeeds. The supplier
        // reads zoomValue on each get, so the crop region follows the current zoom.
        boolean isSucc = super.updateCameraCharacteristics();
        if(isSucc){
            activeAreaSupplier = new CropRegionSupplier(cameraConfig.getActiveArraySize(), new ValueSupplier<Float>() {
                @Override
                public Float get() {
                    return zoomValue;
                }
            });
            faceDetector = new Camera2FaceConverter(cameraConfig);
        }
        return isSucc;
    }
}
