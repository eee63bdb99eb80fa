/*
 * Runs a two-camera picture-in-picture video mode. It keeps two CameraState slots, back at index 0
 * and front at index 1. A background pool task opens both slots and feeds them into one shared
 * SecondaryPreview, whose renderer is a DualSightRenderHandler. Surface texture callbacks start
 * that open and close both cameras when the texture goes away. Each slot's previewStates entry
 * moves to READY after its first frame once preview has started, and the shutter acts only when
 * both slots are READY. The flags paused, destroyed and cameraReady are created in init and locked
 * on their own objects; most callbacks return early once paused.
 */
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.CamcorderProfile;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Pair;
import android.util.Range;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.android.camera.ui.DualCameraSwitch;
import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.OverlayView;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.ui.moresettings.MoreSettingsManager;
import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraContext;
import app.camera3.CameraAppUI;
import app.camera3.FeatureFlags;
import modeedit.ModeModel;
import app.camera3.DialogManager;

import common.Releasable;
import async.Scheduler;
import observable.Setting;
import app.util.Provider;
import common.ValueHolder;

import camera.burst.BurstLifecycle;
import camera.burst.VideoControllerFactory;

import logging.Log2;

import camera.util.CameraId;

import app.sensor.FeatureSupport;

import camera.focus.ExposureControlListener;
import camera.focus.FocusController;

import app.camera.capture.PhotoCaptureState;

import app.camera2.OneCameraCaptureSetting;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera2.CameraConfig;
import app.camera2.CameraException;
import app.camera2.CameraInfo;
import app.camera2.CameraProvider;

import app.render4.ThreadedPreviewRenderer;

import app.render5.DualSightRenderHandler;

import app.capture.SensorInfo;
import app.capture.DefaultSensorInfo;

import app.camera.CameraActivity2;
import app.camera.RecordingConfig;

import settings.CameraProxy;
import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;
import app.camera.defaults.TorchSettingsController;

import state.CameraState;

import trace.TraceSession;
import trace.Tracer;
import trace.Tracer2;

import app.camera.util.AssistantController;
import app.camera.util.BoostUtil;
import app.camera.util.CameraUtil;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ImageSize;
import app.camera.util.VideoUtils;

import app.burst.BoolListener;
import app.burst.DualSightFacadeImpl;
import app.burst.OzoManager;
import app.burst.RecordListener;
import app.burst.StateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also serves as the DualCameraSwitch callback (onLensSelected) and as the preview-overlay touch
 * listener (onPreviewTouch), which resume registers and pause removes.
 */
public class DualSightModule2 extends CaptureModule implements
        PreviewOverlay.PreviewOverlayListener,
        DualCameraSwitch.Callback {
    /**
     * The two index fields are both slot ids and array positions into previewStates and
     * cameraStates, which the constructor sizes from cameraIndices.length, i.e. 2.
     */
    private static int frontCameraIndex = 1;
    private static int backCameraIndex = 0;
    /**
     * Loops over this array visit the back slot before the front slot.
     */
    private static int[] cameraIndices = {backCameraIndex, frontCameraIndex};
    private final Log2.LogTag logTag = new Log2.LogTag("DualSightModule");
    /**
     * Guards previewWidth, previewHeight and displayRotation so that two concurrent
     * updatePreviewTransform calls cannot interleave their compare-and-store.
     */
    private final Object previewTransformLock = new Object();
    /**
     * Guards previewTexture. The surface callbacks, init and the buffer-size helpers all read or
     * write the texture under this lock.
     */
    private final Object textureLock = new Object();
    protected final CameraContext cameraContext;
    protected ModuleBase moduleUi;
    protected CameraInfo cameraManager;
    /**
     * One entry per slot. Entries are reset to IDLE before each reopen or close, and isModuleReady
     * needs every entry to be READY.
     */
    public CaptureModule.ModuleState[] previewStates;
    private CameraState[] cameraStates;
    private SurfaceTexture previewTexture;
    /**
     * Stays null until createPreviewSurface runs for the first time. pause resets its state
     * instead of clearing the reference, so it is reused across pause and resume.
     */
    private DualSightRenderHandler pipRenderer = null;
    /**
     * Set by the exposure listener to whether AE lock is supported. Like the other AtomicBoolean
     * fields, it is created in init and synchronized on itself.
     */
    private AtomicBoolean aeLocked;
    /**
     * Created lazily inside the reopen task with its own HandlerThread. pause quits its looper and
     * nulls it, so the next reopen builds a fresh thread.
     */
    private Handler cameraHandler;
    private CameraProxy orientationListener;
    /**
     * Cleared on every pause. CameraOpenCallback reaches it through getTryReconnectCamera.
     */
    private AtomicBoolean tryReconnectCamera;
    private AtomicBoolean cameraReady;
    /**
     * Restore handle for the camera button while a capture session runs (set in onCaptureState).
     * It is closed before being replaced and again on pause.
     */
    private Releasable cameraResourceHandle;
    /**
     * Registration of the torch-state listener for the current recording session. It is closed in
     * onBurstStopping so later flash changes stop touching that session.
     */
    private Releasable burstFuture;

    public VideoModule.ModeConfig cameraSettings;
    /**
     * Flash-mode setting of the most recent createCaptureSetting call. Because reopen opens the
     * back slot first and the front slot second, it ends up holding the front slot's setting.
     */
    protected Setting<CameraControl.PhotoRequest.FlashMode> previewSession = null;

    protected int displayRotation;

    protected AtomicBoolean captureInProgress;
    protected OverheatLock overheatController;
    /**
     * Shared with the UI and with the recording config as its enabled flag. onBurstStarting sets
     * it to FALSE.
     */
    protected ValueHolder<Boolean> recordingState = new ValueHolder<>();
    /**
     * Holds the single SecondaryPreview used by both cameras. It is also handed to the burst
     * controller as its session provider, and it is closed and emptied in pause and destroy.
     */
    protected ValueHolder<SecondaryPreview> pipPreviewHolder = new ValueHolder<>();
    protected AtomicBoolean paused;
    protected AtomicBoolean destroyed;
    protected AtomicBoolean pipAvailable;
    /**
     * Buffer sizes are the surface size with width and height swapped (see
     * updatePreviewBufferSize).
     */
    protected int bufferWidth;
    protected int bufferHeight;
    /**
     * Record sizes are derived from the buffer size and the back profile in
     * updateRecordResolution.
     */
    protected int recordWidth;
    protected int recordHeight;
    protected RectF previewRect;
    /**
     * Holds Long.MAX_VALUE until onPreviewStarted replaces it with the low-storage threshold in
     * bytes.
     */
    protected long storageThreshold = Long.MAX_VALUE;
    /**
     * Set when a slot's camera id or characteristics cannot be resolved. While it is true, resume,
     * pause and updateCameraUi stop early.
     */
    protected boolean cameraInitFailed;
    protected DualSightModule dualSightUi;
    protected DualSightFacadeImpl burstController;
    protected FocusController touchAeController;
    protected Scheduler cameraThread;
    private int previewWidth;
    private int previewHeight;
    private ScaleGestureDetector scaleDetector = null;
    /**
     * Receives pinch events from scaleDetector. Its per-slot zoom values survive until
     * onLensSelected resets the matching slot.
     */
    private ZoomProcessor zoomProcessor = new ZoomProcessor();
    /**
     * True while a one-finger drag of the PiP window is in progress. getModeOptions disables every
     * toggle while it is set.
     */
    private boolean touchDown = false;
    private int orientation;
    /**
     * Zoom-ratio provider from the last opened slot's capture setting. The exposure listener
     * pushes compensation values into it.
     */
    protected Provider<Float> zoomListener = null;
    /**
     * Keeps the latest preview rectangle and recomputes the buffer size. It is ignored once
     * destroyed is set, because moduleUi may already be gone.
     */
    private final OrientationSource.LayoutListener previewRectListener = new OrientationSource.LayoutListener() {
        @Override
        public void onPreviewRectChanged(RectF secondaryPreviewRect) {
            synchronized (destroyed) {
                if (destroyed.get()) {
                    return;
                }
            }
            previewRect = secondaryPreviewRect;
            moduleUi.onPreviewRectChanged(secondaryPreviewRect);
            updatePreviewBufferSize();
        }
    };
    /**
     * Mirrors exposure-control availability into aeLocked and forwards exposure values to
     * zoomListener.
     */
    private final ExposureControlListener exposureListener
            = new ExposureControlListener() {
        @Override
        public void onExposureControlAvailableChanged(boolean isAeLockSupported) {
            synchronized (aeLocked) {
                aeLocked.set(isAeLockSupported);
            }

            // When AE lock is unsupported, the provider is reset to 0 so no stale compensation
            // value remains.
            if (!isAeLockSupported) {
                // Copying the field into a local keeps the null check and the call on the same
                // object even if openCameraAndStartPreview replaces the field meanwhile.
                final Provider<Float> localListener = zoomListener;
                if (localListener != null) {
                    localListener.update(0f);
                }
            }
        }

        @Override
        public void onExposureCompensationChanged(float curValue) {
            final Provider<Float> localListener = zoomListener;
            if (localListener != null) {
                localListener.update(curValue);
            }
        }
    };

    protected float zoomLevel = 1.0f;
    private final Tracer tracer = Tracer2.getInstance().getTracer();
    /**
     * Forwards the recording text to the UI and ignores near-limit changes. The burst controller
     * receives it through the RecordingConfig built in createBurstController.
     */
    private StateListener recordingListener = new StateListener() {
        @Override
        public void onNearLimitChanged(boolean nearLimit) {

        }

        @Override
        public void onRecordingTextChanged(String text) {
            dualSightUi.setRecordingText(text);
        }
    };
    /**
     * Shows or hides the UI indicator as the effect state changes, unless the module is paused.
     */
    private BoolListener cameraEventListener = new BoolListener() {
        @Override
        public void onEffectStateChanged(boolean isValid) {
            synchronized (paused) {
                if (paused.get()) {
                    return;
                }
            }
            dualSightUi.setIndicatorVisible(isValid);
        }
    };
    /**
     * Returns null from getTouchListener and false from shouldAutoAdjustTransform, so this class
     * computes the preview transform itself.
     */
    private final OrientationSource surfaceListener
            = new OrientationSource() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                              int width, int height) {
            Log2.d(logTag, "onSurfaceTextureAvailable");
            // The transform is forced before the texture is stored, and the buffer size is set
            // before the reopen, so that the cameras start on a correctly sized buffer.
            updatePreviewTransform(width, height, true);
            synchronized (textureLock) {
                previewTexture = surfaceTexture;
            }
            updatePreviewBufferSize();
            // reopenCamera returns immediately while paused, so a texture that arrives before
            // resume opens nothing.
            reopenCamera();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log2.d(logTag, "onSurfaceTextureDestroyed");
            synchronized (textureLock) {
                previewTexture = null;
            }
            // closeCamera blocks on each slot's openCloseLock, so this callback waits for any open
            // in progress on that slot.
            closeCamera(frontCameraIndex);
            closeCamera(backCameraIndex);
            // Returning true tells the platform the texture may be released now, matching the
            // previewTexture cleared above.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
                                                int width, int height) {
            Log2.d(logTag, "onSurfaceTextureSizeChanged: width = " + width + ", height = " + height);
            updateSurfaceTextureBufferSize();
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Only a slot in WATCH_FOR_NEXT_FRAME_AFTER_PREVIEW_STARTED advances. Such a slot
            // becomes READY on the first frame after its preview started, so a frame seen before
            // onPreviewStarted does not count.
            for (int cameraIndex : cameraIndices) {
                if (previewStates[cameraIndex] == CaptureModule.ModuleState.WATCH_FOR_NEXT_FRAME_AFTER_PREVIEW_STARTED) {
                    if (cameraIndex == backCameraIndex) {
                        Log2.d(logTag, "1st onSurfaceTextureUpdated after preview started");
                    }
                    previewStates[cameraIndex] = CaptureModule.ModuleState.READY;
                }
            }
            // Switches are enabled once both slots are READY. selectCamera disabled them before
            // the reopen.
            if (isModuleReady()) {
                dualSightUi.enableSwitches(true);
            }
        }


        @Override
        public void onLayoutChange(View view, int left, int top,
                                   int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // Passes forceUpdate false, so the matrix is recomputed only if the size or the
            // display rotation changed.
            updatePreviewTransform(right - left, bottom - top, false);
        }

        @Override
        public void onPreviewFlipped() {

        }

        @Override
        public boolean shouldAutoAdjustTransform() {
            return false;
        }

        @Override
        public GestureDetector.OnGestureListener getGestureListener() {
            // A new listener object is built on each call. Both gestures are ignored while paused.
            return new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent motionEvent) {
                    synchronized (paused) {
                        if (paused.get()) {
                            return;
                        }
                    }
                    Point swapLocation = new Point(
                            (int) motionEvent.getX(), (int) motionEvent.getY());
                    Log2.i(logTag, "onLongPress Preview location=" + swapLocation);
                    // onPreviewLongTap returns false here, so the flow always continues to the
                    // focus check.
                    if (onPreviewLongTap(swapLocation)) {
                        return;
                    }
                    // Touch focus is decided from the back slot alone: it needs characteristics
                    // and AF or AE region support.
                    CameraState cameraState = cameraStates[backCameraIndex];
                    CameraConfig characteristics = cameraState.characteristics;
                    if (characteristics == null) {
                        return;
                    }
                    if (!characteristics.hasAfRegions()
                            && !cameraState.characteristics.hasAeRegions()) {
                        return;
                    }

                    // startActiveFocusAt has an empty body in this class, so a qualifying long
                    // press ends here with no effect.
                    startActiveFocusAt(swapLocation.x, swapLocation.y, true);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    synchronized (paused) {
                        if (paused.get()) {
                            return false;
                        }
                    }
                    Point swapLocation = new Point(
                            (int) motionEvent.getX(), (int) motionEvent.getY());
                    Log2.i(logTag, "onSingleTapUp Preview location=" + swapLocation);
                    // A tap is consumed without focusing while the zoom overlay is showing or the
                    // UI blocks touch.
                    if (handlePreviewTap(swapLocation)) {
                        return true;
                    }
                    if (cameraStates[backCameraIndex].characteristics.hasAfRegions()
                            || cameraStates[backCameraIndex].characteristics.hasAeRegions()) {
                        startActiveFocusAt(swapLocation.x, swapLocation.y, false);
                        return true;
                    }
                    return false;
                }

            };
        }

        @Override
        public View.OnTouchListener getTouchListener() {
            return null;
        }
    };



    /**
     * Sizes the slot arrays and starts both slots IDLE. The back slot is set to BACK and the front
     * slot to FRONT, both with the DEFAULT lens. The AtomicBoolean flags are not created here but
     * in init.
     */
    public DualSightModule2(CameraContext context, int moduleId) {
        super(context, moduleId);
        previewStates = new CaptureModule.ModuleState[cameraIndices.length];
        for (int cameraIndex : cameraIndices) {
            previewStates[cameraIndex] = CaptureModule.ModuleState.IDLE;
        }

        cameraStates = new CameraState[cameraIndices.length];
        cameraStates[backCameraIndex] = new CameraState(backCameraIndex,
                CameraControl.LensType.DEFAULT, CameraControl.CameraFacing.BACK);
        cameraStates[frontCameraIndex] = new CameraState(frontCameraIndex,
                CameraControl.LensType.DEFAULT, CameraControl.CameraFacing.FRONT);

        final TraceSession trace = tracer.newSession(String.format("new %s", logTag)).start();
        cameraContext = context;
        trace.stop();

        // Pinches reach this detector only from onPreviewTouch, and only for events with more than
        // one pointer.
        scaleDetector = new ScaleGestureDetector(context.getAndroidContext(), zoomProcessor);
    }

    protected boolean isSplitScreenMode() {
        return false;
    }


    /**
     * Builds a fresh object on each call. isAvailable reads both slots' characteristics, so both
     * must already be resolved. isBusy reports whether a front-facing camera exists, and
     * getModeOptions uses it to enable the camera-switch toggle.
     */
    @Override
    public FeatureSupport getFeatureSupport() {
        return new FeatureSupport() {
            @Override
            public boolean isAvailable() {
                // True if either camera has a flash. getModeOptions uses this to enable the torch
                // toggle.
                return cameraStates[backCameraIndex].characteristics.hasFlash()
                        || cameraStates[frontCameraIndex].characteristics.hasFlash();
            }

            @Override
            public boolean isBusy() {
                return cameraManager.hasCameraFacing(CameraControl.CameraFacing.FRONT);
            }

            @Override
            public boolean supportsMode(CameraControl.LensType mode) {
                return cameraManager.findCameraByLensType(mode) != null;
            }

            @Override
            public boolean isZoomSupported() {
                return false;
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
            public boolean isSlowMotion() {
                return false;
            }

            @Override
            public boolean isTimeLapse() {
                return false;
            }

            @Override
            public List<CameraControl.PhotoRequest.NightScene> getSupportedSizes() {
                // Returns an empty, mutable list, so callers see no supported entries.
                return new ArrayList<>();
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

    /**
     * Besides enabling the shutter, this serves an assistant voice launch once the camera is
     * alive. If a capture is wanted, it clicks the shutter on cameraThread and leaves the
     * assistant from that task. In every other case it leaves the assistant here at once.
     */
    @Override
    protected void onCameraCaptureStateChanged(boolean alive, boolean inTransition) {
        Log2.i(logTag, "onCameraCaptureStateChanged: readyForCapture = " + alive + ", alpha = " + inTransition);
        cameraContext.getCameraAppUI().setShutterButtonEnabled(alive, inTransition);

        if (alive && AssistantController.getInstance().isVoiceLaunch()) {
            if (!AssistantController.getInstance().isCameraOpenOnly() || AssistantController.getInstance().isStillImage()) {
                if (cameraThread != null) {
                    cameraThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (paused) {
                                if (paused.get()) {
                                    return;
                                }
                            }
                            onShutterButtonClick();
                            AssistantController.getInstance().leaveAssistant();
                        }
                    });
                    // The return skips the leaveAssistant call below, because the posted task
                    // makes that call itself after the shutter click.
                    return;
                } else {
                    Log2.e(logTag, "capture by Google Assistant fail: MainThread not exist");
                }
            } else {
                Log2.i(logTag, "leave Google Assistant: no need to capture.");
            }

            AssistantController.getInstance().leaveAssistant();
        }
    }

    /**
     * isMemoryLimited and isCaptureIndicatorEnabled both return true in this class. So the capture
     * indicator and the capture state both simply follow alive. For example, alive=false disables
     * the controls, the shutter click and the shutter button.
     */
    @Override
    protected void onCameraReadyStateChanged(boolean alive, boolean inTransition) {
        Log2.i(logTag, "onCameraReadyStateChanged: readyForCapture = " + alive + ", alpha = " + inTransition);
        synchronized (cameraReady) {
            cameraReady.set(alive);
        }

        if (moduleUi != null) {
            moduleUi.setControlsEnabled(alive);
        }

        updateCaptureIndicator(alive && isCaptureIndicatorEnabled());
        onCameraCaptureStateChanged(alive && isMemoryLimited(), inTransition);
    }


    /**
     * Picks which slot the switch change applies to. The request flag is XORed with the renderer's
     * swap state. For example, swapRequest=true with an unswapped renderer targets the back slot;
     * with a swapped renderer it targets the front slot. The method then reselects the lens,
     * refreshes the switches and resets that slot's pinch zoom.
     */
    @Override
    public void onLensSelected(boolean swapRequest, CameraControl.LensType lens, boolean useFrontCamera) {
        // pipRenderer is read without a null check, so this needs a preview surface to have been
        // created.
        boolean usePipBack = swapRequest ^ pipRenderer.isSwapped();

        int targetIndex = usePipBack ? backCameraIndex : frontCameraIndex;

        // Selection flags of both slots are cleared first. selectCamera itself does not set a
        // flag.
        for (CameraState cameraState : cameraStates) {
            cameraState.selected = false;
        }

        selectCamera(targetIndex, lens, useFrontCamera
                ? CameraControl.CameraFacing.FRONT
                : CameraControl.CameraFacing.BACK);

        updateCameraSelection();
        if (usePipBack) {
            zoomProcessor.resetBackZoom();
        } else {
            zoomProcessor.resetFrontZoom();
        }
    }

    @Override
    protected boolean onPreviewLongTap(Point point) {
        return false;
    }


    @Override
    public void onOverlayChanged(OverlayView previewOverlay) {

    }

    /**
     * Reports zoom as unsupported and unavailable with the DUAL type, so the shared zoom UI stays
     * inactive. Pinch zoom is handled here by ZoomProcessor.
     */
    @Override
    public ZoomState getZoomState() {
        ZoomState zoomState = new ZoomState();
        zoomState.supported = false;
        zoomState.available = false;
        zoomState.zoomType = ZoomState.ZoomType.fromLensType(CameraControl.LensType.DUAL);
        return zoomState;
    }

    /**
     * Enabling turns on both touch and click. Disabling turns off only click and leaves shutter
     * touch as it was.
     */
    @Override
    protected void updateCaptureIndicator(boolean recording) {

        if (recording) {
            cameraContext.getCameraAppUI().setShutterTouchEnabled(true);
        }
        cameraContext.getCameraAppUI().setShutterClickEnabled(recording
        );
    }

    /**
     * A single pointer drags the PiP window. DOWN starts a drag only if the renderer accepts the
     * point, MOVE is forwarded, and UP ends it. Two or more pointers go to the pinch detector.
     */
    @Override
    public void onPreviewTouch(MotionEvent motionEvent) {
        if (pipRenderer == null) {
            return;
        }
        if (motionEvent.getPointerCount() == 1) {
            int visibility;
            DualSightModule moduleUi;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (!pipRenderer.onTouchStart(motionEvent.getX(), motionEvent.getY())) {
                    return;
                }

                // touchDown also disables the menu options in getModeOptions while the PiP is
                // being dragged.
                touchDown = true;
                // GONE hides the mode UI during the drag. The UP branch restores it with VISIBLE
                // and re-lays the switches at the new split point.
                visibility = View.GONE;
                moduleUi = dualSightUi;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (!pipRenderer.onTouchEnd()) {
                    return;
                }
                touchDown = false;
                visibility = View.VISIBLE;

                updateFocusUi();
                moduleUi = dualSightUi;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                pipRenderer.onTouchMove(motionEvent);
                return;
            } else {
                return;
            }

            moduleUi.setTransitionState(visibility);
        } else if (scaleDetector != null) {
            scaleDetector.onTouchEvent(motionEvent);
        }
    }

    /**
     * Runs under the destroyed lock, so createModuleUi and the other destroyed-guarded UI calls
     * never see a half-torn-down dualSightUi.
     */
    @Override
    protected void releaseModuleResources() {
        synchronized (destroyed) {
            if (dualSightUi != null) {
                dualSightUi.destroy();
            }
            dualSightUi = null;
        }
    }

    /**
     * Returning true consumes the tap before any focus handling.
     */
    @Override
    protected boolean handlePreviewTap(Point point) {
        if (cameraContext.getZoomManager().isZoomOverlayShowing() || (moduleUi != null
                && moduleUi.isTouchBlocked())) {
            return true;
        }
        return false;
    }

    /**
     * Always returns true, so the caller treats the event as handled even when it is skipped.
     * Otherwise it acts as if the CAMERA button were clicked, which reaches
     * createCameraSwitchCallback.
     */
    @Override
    protected boolean onSwitchCameraClicked() {
        if (paused.get()) {
            Log2.w(logTag, "skip onSwitchCameraClicked when paused.");
            return true;
        }

        if (cameraContext.isSwitchingCamera()) {
            return true;
        }

        cameraContext.getButtonManager().clickButton(ButtonManager.ButtonItem.CAMERA);
        return true;
    }

    /**
     * Every toggle is disabled while touchDown is set. The locked-folder and PiP toggles are also
     * disabled while a burst runs. The locked folder additionally needs isMoreSettingEnabled and
     * platform support, and the camera switch needs a front-facing camera.
     */
    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        FeatureSupport featureSupport = getFeatureSupport();

        boolean isBurstRunning = isBurstRunning();
        boolean isPortrait = isMoreSettingEnabled();
        boolean isLockedFolderEnabled
                = isPortrait && cameraContext != null && cameraContext.isLockedFolderSupported();

        CameraAppUI.ModeOptions2 modeOptions = new CameraAppUI.ModeOptions2();

        ButtonManager.ButtonItem button = ButtonManager.ButtonItem.CAMERA;
        // The camera-switch toggle calls createCameraSwitchCallback, which swaps the two views and
        // does not reopen any camera.
        CameraAppUI.ModeOptions2.ToggleOption toggleOption
                = new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                .setEnabled(featureSupport.isBusy() && !touchDown)
                .setIndexListener(createCameraSwitchCallback())
                .build();
        modeOptions.putToggleOption(button, toggleOption);

        button = ButtonManager.ButtonItem.LOCKED_FOLDER;
        toggleOption = new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                .setEnabled(isLockedFolderEnabled && !isBurstRunning && !touchDown)
                .setIndexListener(this::onLockedFolderChanged)
                .build();
        modeOptions.putToggleOption(button, toggleOption);

        button = ButtonManager.ButtonItem.TORCH;
        toggleOption = new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                .setEnabled(featureSupport.isAvailable() && !touchDown)
                .setClickListener(this::onTorchClicked)
                .build();
        modeOptions.putToggleOption(button, toggleOption);

        button = ButtonManager.ButtonItem.PIP;
        toggleOption = new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                .setEnabled(!isBurstRunning && !touchDown)
                .setIndexListener(this::onPipClicked)
                .build();
        modeOptions.putToggleOption(button, toggleOption);

        modeOptions.showGoogleLens = false;
        modeOptions.showSpiritLevel = false;
        modeOptions.showMoreSettings = !isBurstRunning && !touchDown;
        // Visibility of the mode-options flag comes from a feature-flag lookup instead of from
        // device state.
        modeOptions.showModeOptionsFlag = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED");
        // The settings entry follows isMoreSettingEnabled, the same value that gates the locked
        // folder.
        modeOptions.settingsEnabled = isPortrait;
        modeOptions.settingsId = R.drawable.ic_menu_more_settings;

        return modeOptions;
    }

    @Override
    public String getPeekAccessibilityString() {
        return cameraContext.getAndroidContext().getResources().getString(R.string.photo_accessibility_peek);
    }

    /**
     * Outside the main mode list, this only hides the mode list. In main mode it defers to the app
     * UI's own switch-mode handling.
     */
    @Override
    protected boolean onSwitchModeClicked() {
        if (paused.get()) {
            Log2.w(logTag, "skip onSwitchModeClicked when paused.");
            return true;
        }

        cameraContext.closeModeOptions();

        if (!mainMode) {
            cameraContext.getCameraAppUI().setModeListVisible(false);
        } else {
            cameraContext.getCameraAppUI().onSwitchModeClicked();
        }

        return true;
    }

    /**
     * Any state except STOPPED counts as running. While paused, a running state is only recorded.
     * A STOPPED state still undims the camera button and re-enables swipe, which is why pause()
     * calls this with STOPPED.
     */
    @Override
    public void onCaptureState(CameraControl.SessionState state) {
        Log2.i(logTag, "onCaptureStateChanged: " + state);
        boolean running = (state != CameraControl.SessionState.STOPPED);

        synchronized (captureInProgress) {
            captureInProgress.set(running);
        }

        if (running) {
            synchronized (paused) {
                if (paused.get()) {
                    return;
                }
            }
        }

        cameraContext.getCameraAppUI().setSwipeEnabled(!running);
        // The previous restore handle is closed before a new dim, so at most one dim is
        // outstanding.
        if (cameraResourceHandle != null) {
            cameraResourceHandle.close();
            cameraResourceHandle = null;
        }

        if (running) {
            cameraResourceHandle = cameraContext.getButtonManager().dimButtonAndGetRestore(ButtonManager.ButtonItem.CAMERA, false);
        }
    }

    /**
     * Returns null. This module builds settings per slot through the two-argument overload.
     */
    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        return null;
    }

    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) {
        return null;
    }

    /**
     * Asking whether the module is locked stops a running burst as a side effect and reports true.
     */
    @Override
    public boolean isLocked() {
        if (isBurstRunning()) {
            burstController.stopBurst();
            return true;
        } else {
            return super.isLocked();
        }
    }

    /**
     * Builds the controller once, from the first slot to open, which is the back slot. modecfg is
     * captured for the listener callbacks. The lifecycle locks screen orientation for the whole
     * burst.
     */
    @Override
    protected DualSightFacadeImpl createBurstController(OneCameraCaptureSetting captureSetting) {
        final VideoModule.ModeConfig modecfg = createModeConfig();
        DualSightFacadeImpl controller = (DualSightFacadeImpl) VideoControllerFactory.create(cameraContext,
                captureSetting, new BurstLifecycle() {

                    @Override
                    public void onStart() {
                        cameraContext.getOrientationManager().lockOrientation();
                    }

                    @Override
                    public void onFinish() {
                        cameraContext.getOrientationManager().unlockOrientation();
                    }
                },
                new RecordListener() {
                    // These fields belong to one recording: the stop callbacks close or clear
                    // them, and the start callbacks create them.
                    private Releasable pausedHandle;
                    private TorchSettingsController torchSettings;
                    private Releasable burstHandle;
                    private VolumeMuteController volumeMute;

                    @Override
                    public void onRecordPaused(boolean isPaused) {
                        Log2.i(logTag, "onRecordingPaused() - paused:" + isPaused);
                        synchronized (destroyed) {
                            if (destroyed.get()) {
                                return;
                            }
                        }
                        // isPaused is passed straight to the UI's recording state. A callback
                        // arriving after destroy is dropped.
                        dualSightUi.setRecordingState(isPaused);
                    }

                    @Override
                    public void onBurstStarting() {
                        Log2.i(logTag, "onRecordingStarting");
                        if (cameraContext.isShutterSoundEnabled()) {
                            cameraContext.getSoundPlayer().playSound(R.raw.video_record, 0.6f);
                        }

                        // Muting starts when recording starts and stops in onBurstStopped.
                        volumeMute = new VolumeMuteController(cameraContext.getAndroidContext());
                        // The controller is kept so onBurstStopped can undo the mute.
                        volumeMute.startMuting();

                        recordingState.update(Boolean.FALSE);

                        dualSightUi.setIndicatorVisible(false);
                        dualSightUi.setRecordingState(false);

                        // The shutter, the thumbnail and more-settings stay disabled until
                        // onBurstStopped restores the capture UI.
                        cameraContext.getCameraAppUI().setShutterButtonEnabled(false, false);
                        cameraContext.getCameraAppUI().setThumbnailClickable(false);
                        cameraContext.getCameraAppUI().setMoreSettingsEnabled(false);
                        // Any leftover zoom-UI lock is released before a new one is taken, so only
                        // one is held.
                        if (burstHandle != null) {
                            burstHandle.close();
                            burstHandle = null;
                        }
                        burstHandle = cameraContext.getZoomManager().lockZoomUi();
                    }

                    @Override
                    public void setPaused(boolean isPaused) {
                    }

                    @Override
                    public void onPauseRequested(boolean isPaused) {
                        Log2.i(logTag, "onRecordingPausing() - pausing:" + isPaused);
                    }

                    // Called once frames flow: the app enters record mode and the screen is kept
                    // on. createModeConfig sets normalMode and showHint to false, so the pause and
                    // snap buttons stay hidden. A TorchSettingsController bound to the current
                    // flash setting is created for the recording.
                    @Override
                    public void onFrameReady(int rotation, boolean displayingProgress) {
                        Log2.i(logTag, "onRecordingStarted");
                        if (destroyed.get()) {
                            return;
                        }
                        cameraContext.getCameraAppUI().setCapturePreviewFlag(true);
                        cameraContext.setRecording(true);
                        cameraContext.setKeepScreenOn(true);
                        dualSightUi.onOrientationChanged(rotation, false);
                        dualSightUi.setPauseButtonVisible(modecfg.normalMode);
                        dualSightUi.setSnapButtonVisible(modecfg.showHint);
                        dualSightUi.setRecordingViewsVisibleWithTransition(true,
                                cameraContext.getCameraAppUI().getTransitionerFor(true));
                        cameraContext.getCameraAppUI().enterRecordMode();
                        torchSettings = new TorchSettingsController(cameraContext, previewSession, true, cameraThread);
                    }

                    // Releases the mute, the recording flags, the zoom lock, the pause handle and
                    // the torch controller. The recording views are reset only while not
                    // destroyed. A transitioner, when available, makes the reset animated.
                    @Override
                    public void onBurstStopped() {
                        Log2.i(logTag, "onRecordingStopped");

                        if (volumeMute != null) {
                            volumeMute.stopMuting();
                        }

                        cameraContext.setRecording(false);
                        cameraContext.setKeepScreenOn(false);
                        cameraContext.getCameraAppUI().setModeWithTransition(mainMode);

                        if (burstHandle != null) {
                            burstHandle.close();
                            burstHandle = null;
                        }

                        synchronized (destroyed) {
                            if (!destroyed.get()) {
                                ViewTransitioner viewTransitioner =
                                        cameraContext.getCameraAppUI().getTransitionerFor(false);
                                dualSightUi.setRecordingViewsVisibleWithTransition(false, viewTransitioner);

                                if (viewTransitioner != null) {
                                    cameraContext.getCameraAppUI().resetToCaptureWithTransition();
                                } else {
                                    cameraContext.getCameraAppUI().resetToCapture();
                                }

                                dualSightUi.setSwitchesEnabled(true);
                            }
                        }
                        if (pausedHandle != null) {
                            pausedHandle.close();
                            pausedHandle = null;
                        }

                        if (torchSettings != null) {
                            torchSettings.close();
                            torchSettings = null;
                        }
                        if (cameraContext.isShutterSoundEnabled()) {
                            cameraContext.getSoundPlayer().playSound(R.raw.video_record, 0.6f);
                        }
                    }

                    // Disabling the shutter and swipe keeps a second start from racing the stop.
                    // Closing burstFuture detaches the torch listener from the session that is
                    // ending.
                    @Override
                    public void onBurstStopping() {
                        Log2.i(logTag, "onRecordingStopping");
                        cameraContext.getCameraAppUI().setShutterButtonEnabled(false, false);
                        cameraContext.getCameraAppUI().setCapturePreviewFlag(false);
                        cameraContext.getCameraAppUI().setSwipeEnabled(false);

                        if (burstFuture != null) {
                            burstFuture.close();
                            burstFuture = null;
                        }
                    }

                });

        // The profile and capture rate are copied from the back slot when the controller is
        // created. That happens right after peekPictureSize set the back profile in
        // openCameraAndStartPreview.
        controller.setCallback(new app.burst.RecordingConfig.Builder()
                .setProfile(cameraStates[backCameraIndex].profile)
                .setCaptureRate(cameraStates[backCameraIndex].captureRate)
                .setStateListener(recordingListener)
                .setEventSink(cameraEventListener)
                .setEnabledFlag(recordingState)
                .setSessionProvider(pipPreviewHolder)
                .build());

        return controller;
    }

    /**
     * DPAD_CENTER and CAMERA fire the shutter only on the first press, because the repeat count is
     * 0 only then. Volume keys are consumed here so the system volume does not change; they act on
     * key up instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isKeyBlocked(keyCode)) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
                if (event.getRepeatCount() == 0) {
                    onShutterButtonClick();
                }
                return true;
            // non-standard key code
            case 400:
                // A long press of this key switches mode. onKeyUp handles the short press as a
                // camera switch.
                if (event.isLongPress()) {
                    onSwitchModeClicked();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
        }
        return false;
    }

    /**
     * Builds a PIP_VIDEO capture setting from the slot's picture size, facing and per-camera
     * settings scope. A positive captureRate becomes a fixed range, for example 30 becomes [30,
     * 30]. Zero or less leaves the range null.
     */
    protected OneCameraCaptureSetting createCaptureSetting(int cameraIndex, CameraId cameraId) {
        String scope = SettingsStore.getCameraScope(cameraId.getIdString());
        OneCameraCaptureSetting.CaptureOptions options = new OneCameraCaptureSetting.CaptureOptions.Builder()
                .setZoomRange(cameraStates[cameraIndex].captureRate > 0
                        ? new Range<>(cameraStates[cameraIndex].captureRate, cameraStates[cameraIndex].captureRate)
                        : null)
                .build();
        OneCameraCaptureSetting captureSetting = OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.PIP_VIDEO,
                cameraStates[cameraIndex].pictureSize, options, cameraContext.getSettingsManager(),
                getFeatureSupport(), scope, cameraStates[cameraIndex].facing);
        // Overwrites previewSession, so the slot opened last decides which flash setting recording
        // and torch code see.
        previewSession = captureSetting.getFlashModeSetting();
        return captureSetting;
    }

    /**
     * A volume key first closes an open top panel; otherwise it fires the shutter only if
     * cameraReady is set. A short press of the key that long-press switches mode acts as a camera
     * switch.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isKeyBlocked(keyCode)) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (cameraContext.getCameraAppUI().isTopPanelOpen()) {
                    cameraContext.getCameraAppUI().onMoreSettingsToggle(0);
                    return true;
                }
                boolean isCameraReady = false;
                synchronized (cameraReady) {
                    isCameraReady = cameraReady.get();
                }

                if (isCameraReady) {
                    onShutterButtonClick();
                } else {
                    Log2.i(logTag, "Camera not ready, ignore KEYCODE_VOLUME_XXX onKeyUp event.");
                }
                return true;
            // non-standard key code
            case 400:
                if (!event.isLongPress()) {
                    onSwitchCameraClicked();
                }
                return true;
        }

        return false;

    }

    /**
     * Ignores the index value. Each call swaps which camera fills the main view, then refreshes
     * the switch order and the layout. No camera is reopened.
     */
    @Override
    protected ButtonManager.IndexListener createCameraSwitchCallback() {
        return new ButtonManager.IndexListener() {
            @Override
            public void onIndexChanged(int index) {
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                pipRenderer.toggleSwap();
                updateCameraSelection();
                updateFocusUi();
            }
        };
    }

    /**
     * Also stores the config in cameraSettings. Touch focus is allowed only when the back slot is
     * not front-facing and uses the DEFAULT lens.
     */
    protected VideoModule.ModeConfig createModeConfig() {
        VideoModule.ModeConfig config = new VideoModule.ModeConfig();
        config.normalMode = false;
        config.showHint = false;
        config.allowTouchFocus = cameraStates[backCameraIndex].facing != CameraControl.CameraFacing.FRONT
                && cameraStates[backCameraIndex].lens == CameraControl.LensType.DEFAULT;
        cameraSettings = config;
        return config;
    }

    @Override
    protected int getPrefCameraId() {
        return cameraContext.getSettingsManager().getIndexOfCurrentValue(
                "default_scope", "pref_camera_id_key");
    }

    @Override
    protected void runBeforeCameraClosed() {
    }

    /**
     * Builds the UI under the destroyed lock, so releaseModuleResources cannot null dualSightUi
     * between creation and the listener and selection setup.
     */
    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View overlay) {
        synchronized (destroyed) {
            dualSightUi = new DualSightModule(activity, overlay, recordingState);
            attachUiListener();
            updateCameraSelection();
        }
        return dualSightUi;
    }


    /**
     * The orientation is kept so updateCameraSelection can re-apply it after a lens change.
     */
    @Override
    public void onOrientationChanged(int orientation, boolean isFlat) {
        this.orientation = orientation;
        moduleUi.onOrientationChanged(orientation, isFlat);
    }

    @Override
    protected void startActiveFocusAt(final int x, final int y, boolean condition) {
    }

    @Override
    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Does nothing while paused or after an init failure. Otherwise it boosts the CPU for 3000 ms,
     * signals a camera restart and resizes the texture buffer. initSurfaceTextureConsumer then
     * reopens the cameras.
     */
    @Override
    protected void updateCameraUi(boolean applyTransition) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }

        if (cameraInitFailed) {
            return;
        }

        acquireCpuBoost(3000);

        cameraContext.onCameraRestart(applyTransition);
        initSurfaceTextureConsumer();
    }

    /**
     * Only a slot waiting for its preview advances. The next texture update then marks it READY. A
     * threshold of 50 MB, for example, becomes 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    protected void onPreviewStarted(int cameraIndex) {
        if (previewStates[cameraIndex] == CaptureModule.ModuleState.WAIT_FOR_PREVIEW_STARTED) {
            previewStates[cameraIndex] = CaptureModule.ModuleState.WATCH_FOR_NEXT_FRAME_AFTER_PREVIEW_STARTED;
        }
        cameraContext.onPreviewStarted();
        if (moduleUi != null) {
            moduleUi.onPreviewStarted();
        }

        storageThreshold = cameraContext.getLowStorageThresholdMb() * 1024 * 1024;
    }

    private void attachUiListener() {
        dualSightUi.setSwitchCallback(this);
    }

    /**
     * Clears paused before anything else, so listeners registered here act at once. resume opens
     * cameras only when a texture already exists; otherwise onSurfaceTextureAvailable does the
     * open later.
     */
    @Override
    public void resume() {
        Log2.d(logTag, "resume");

        synchronized (paused) {
            paused.set(false);
        }

        if (cameraInitFailed) {
            return;
        }

        final TraceSession trace = tracer.newSession(String.format("%s.resume", logTag)).start();
        SettingsStore settings = cameraContext.getSettingsManager();
        if (settings != null) {
            // Copies the locked-folder preference into the redirect preference, so a fresh session
            // starts redirected exactly as the folder toggle was left.
            settings.set("default_scope",
                    "pref_redirect_locked_folder_key",
                    settings.getBoolean("default_scope", "pref_locked_folder_key"));
        }
        // Marks the camera not ready until the opener reports otherwise. This disables the
        // controls and the shutter.
        onCameraReadyStateChanged(false, false);

        cameraContext.addPreviewAreaListener(previewRectListener);
        cameraContext.addExposureListener(exposureListener);
        cameraContext.getSettingsManager().addListener(this);
        if (overheatController != null) {
            overheatController.startSensor();
        }
        trace.restart();
        if (moduleUi != null) {
            moduleUi.resume();
        }
        trace.mark("UI.resume");
        trace.restart();
        getServices().getRemoteShutterListener().onModuleReady(this);
        trace.mark("getRemoteShutterListener.onModuleReady");

        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture != null) {
            cameraContext.getCameraOpener().refresh();
            initSurfaceTextureConsumer();
            trace.mark("initSurfaceTextureConsumer");
        }
        trace.stop();
        cameraContext.getCameraAppUI().getPreviewOverlay().addOnPreviewTouchedListener(this);
        cameraContext.getCameraAppUI().restoreSwipe(mainMode);
        cameraContext.getCameraAppUI().restoreShutterClick(mainMode);
        updateCameraSelection();
    }

    /**
     * Fetches the video profile for the slot's camera and facing, stores it on the slot and tells
     * the renderer that slot's frame size. A non-front slot also drives the record resolution.
     * Returns the profile frame size, for example 1920x1080, as the slot's picture size.
     */
    protected ImageSize peekPictureSize(int cameraIndex, CameraId cameraId) {
        Pair pair = cameraContext.getResolutionManager().
                getVideoProfile(cameraId, cameraStates[cameraIndex].facing);
        cameraStates[cameraIndex].profile = (CamcorderProfile) pair.first;
        // captureRate is only logged here. This method does not set it.
        Log2.d(logTag, "peekPictureSize() - capture rate :" + cameraStates[cameraIndex].captureRate);
        Log2.d(logTag, "peekPictureSize() - capture Resolution :" + cameraStates[cameraIndex].profile.videoFrameWidth +
                "x" + cameraStates[cameraIndex].profile.videoFrameHeight);
        Log2.d(logTag, "peekPictureSize() -  CameraUtil.getDefaultDisplaySize().asPortrait().getWidth():" +
                CameraUtil.getDefaultDisplaySize().toPortrait().getWidth() + "x"
                + CameraUtil.getDefaultDisplaySize().toPortrait().getHeight());

        if (pipRenderer != null) {
            CamcorderProfile profile = cameraStates[cameraIndex].profile;
            pipRenderer.setPoint(cameraIndex, profile.videoFrameWidth, profile.videoFrameHeight);
        }

        if (cameraStates[cameraIndex].facing != CameraControl.CameraFacing.FRONT) {
            updateRecordResolution(cameraStates[cameraIndex].profile.videoFrameWidth,
                    cameraStates[cameraIndex].profile.videoFrameHeight);
        }

        return new ImageSize(cameraStates[cameraIndex].profile.videoFrameWidth,
                cameraStates[cameraIndex].profile.videoFrameHeight);

    }

    /**
     * Returns without change while paused, not ready, or during a burst. If the slot already has
     * this lens and facing, it only refreshes zoom. Otherwise it resolves the new camera and
     * triggers a full reopen through updateCameraUi.
     */
    protected void selectCamera(int cameraIndex, CameraControl.LensType lens, CameraControl.CameraFacing facing) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        synchronized (cameraReady) {
            if (!cameraReady.get()) {
                Log2.w(logTag, "getCameraCallback() - State is not ready.");
                return;
            }
        }
        if (cameraStates[cameraIndex].lens == lens &&
                cameraStates[cameraIndex].facing == facing) {
            cameraContext.getZoomManager().refresh();
            return;
        }

        if (isBurstRunning()) {
            Log2.w(logTag, "getCameraCallback() - If the burst is running, can't re-start camera.");
            return;
        }

        HapticFeedbackHelper.getInstance().vibrate();

        CameraState cameraState = cameraStates[cameraIndex];
        cameraState.facing = facing;
        cameraState.lens = lens;


        // Both slots are marked, so the reopen task closes both cameras before opening them again.
        cameraStates[backCameraIndex].needsReopen = true;
        cameraStates[frontCameraIndex].needsReopen = true;

        cameraInitFailed = !setupCameraCharacteristicsAt(cameraIndex);

        // Switches stay disabled until both slots reach READY again in onSurfaceTextureUpdated.
        dualSightUi.enableSwitches(false);
        updateCameraUi(false);
    }

    /**
     * A slot that is not front-facing and has a non-DEFAULT lens is resolved by lens type. Any
     * other slot takes the first camera with its facing. Returns true only when both an id and
     * characteristics were found. Otherwise, including after a CameraException2, it reports a
     * camera access failure and returns false.
     */
    protected boolean setupCameraCharacteristicsAt(int i) {
        try {
            CameraControl.CameraFacing facing = cameraStates[i].facing;
            CameraControl.LensType lensType = cameraStates[i].lens;
            if (facing != CameraControl.CameraFacing.FRONT &&
                    lensType != CameraControl.LensType.DEFAULT) {
                cameraStates[i].cameraId = cameraManager.findCameraByLensType(lensType);
            } else {
                cameraStates[i].cameraId = cameraManager.findFirstCameraFacing(facing);
            }

            if (cameraStates[i].cameraId != null &&
                    cameraStates[i].cameraId.getIdString() != null) {
                cameraStates[i].characteristics = cameraManager.getCameraConfig(cameraStates[i].cameraId);
                return cameraStates[i].characteristics != null;
            }
        } catch (CameraException2 e) {
            Log2.e(logTag, "OneCameraAccessException: " + e);
        }
        cameraContext.getFatalErrorHandler().handleCameraAccessFailure();
        return false;
    }

    @Override
    public void onSettingsStoreReady(SettingsStore settings) {
    }

    @Override
    public void onPreferenceChanged(SettingsStore settings, String key) {
    }

    /**
     * Sets destroyed at once, so guarded UI callbacks stop. The heavy teardown of controllers, UI
     * and sensors runs on the AsyncTask pool. The preview is closed and the camera-id preference
     * is reset to its default on the calling thread.
     */
    @Override
    public void destroy() {
        Log2.d(logTag, "destory");
        getServices().getCaptureSessionManager().removeListener(savedListener);
        final TraceSession trace = tracer.newSession(String.format("%s.destroy", logTag)).start();
        synchronized (destroyed) {
            destroyed.set(true);
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final TraceSession asyncTrace = tracer.newSession(String.format("%s.destroy async", logTag)).start();
                if (burstController != null) {
                    burstController.cancel();
                    burstController = null;
                    asyncTrace.mark("mBurstController release");
                }

                if (touchAeController != null) {
                    touchAeController.resetFocusTrigger();
                    touchAeController.onDetach();
                    touchAeController = null;
                }

                cameraThread = null;
                cameraManager = null;
                // Both characteristics are cleared here. Code that reads them afterwards, such as
                // getFeatureSupport or the buffer-size helpers, needs them to be set.
                cameraStates[backCameraIndex].characteristics = null;
                cameraStates[frontCameraIndex].characteristics = null;

                if (moduleUi != null) {
                    moduleUi.destroy();
                    moduleUi = null;
                }

                if (orientationListener != null) {
                    orientationListener.close();
                    orientationListener = null;
                }

                if (overheatController != null) {
                    overheatController.releaseSensor();
                    overheatController = null;
                }

                releaseModuleResources();
                asyncTrace.stop();
            }
        });
        trace.stop();

        if (pipPreviewHolder.get() != null) {
            pipPreviewHolder.get().close();
            pipPreviewHolder.update(null);
        }

        cameraContext.getSettingsManager().set("default_scope", "pref_camera_id_key",
                cameraContext.getSettingsManager().getStringDefault("pref_camera_id_key"));
    }

    /**
     * Runs on the activity's UI thread and only while both the UI and the renderer exist. It
     * positions the switches and the hint at the renderer's split point, on the side given by its
     * swap state.
     */
    public void updateFocusUi() {
        if (dualSightUi == null) {
            return;
        }
        Activity activity = dualSightUi.activityRef.get();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pipRenderer == null) {
                    return;
                }

                PointF focusPoint = pipRenderer.getSplitPosition();
                synchronized (destroyed) {
                    if (focusPoint != null && dualSightUi != null) {
                        final boolean swapped = pipRenderer.isSwapped();
                        dualSightUi.layoutSwitches(focusPoint, swapped);
                        dualSightUi.layoutHintMessage(focusPoint, swapped);
                    }
                }
            }
        });
    }

    @Override
    public boolean isBurstRunning() {
        // False until the first camera open creates the controller, and again after destroy clears
        // it.
        return !(burstController == null
        ) && burstController.isRunning();
    }

    /**
     * Only checks the paused and camera-ready flags. onStorageChecked calls it again after the
     * asynchronous storage query, because either flag may have changed meanwhile.
     */
    @Override
    public boolean isBurstAvailable() {
        synchronized (paused) {
            if (paused.get()) {
                Log2.w(logTag, "isBurstAvailable() - camera module is paused.");
                return false;
            }
        }

        synchronized (cameraReady) {
            if (!cameraReady.get()) {
                Log2.w(logTag, "isBurstAvailable() - camera is not ready.");
                return false;
            }
        }

        return true;
    }

    /**
     * Creates the flags first, because every guarded callback synchronizes on them. paused starts
     * true, so callbacks do nothing until resume. Characteristics are resolved for the back slot,
     * then the front slot, and either failure ends init. Then the camera thread, the UI and the
     * surface listener are set up.
     */
    @Override
    public void init(CameraActivity activity, boolean isSecureCamera, boolean isCaptureIntent) {
        Log2.e(logTag, "init");
        final TraceSession trace = tracer.newSession(String.format("%s.init", logTag)).start();
        paused = new AtomicBoolean(true);
        destroyed = new AtomicBoolean(false);
        cameraReady = new AtomicBoolean(false);
        pipAvailable = new AtomicBoolean(false);
        aeLocked = new AtomicBoolean(false);
        tryReconnectCamera = new AtomicBoolean(false);
        overheatController = new OverheatLock(this, activity);
        orientationListener = new CameraProxy(activity);
        updatePreviewBufferSize();

        captureInProgress = new AtomicBoolean(false);

        List<Integer> moreItems = cameraContext.getModeRegistry().getModeList(ModeModel.ListType.MORE);
        // The module is the main mode unless its id is listed in the MORE mode list. A null list
        // also counts as main mode.
        if (!(moreItems != null && moreItems.contains(moduleId))) {
            mainMode = true;
        } else {
            mainMode = false;
        }
        trace.mark("mIsMainMode: " + mainMode);

        try {
            cameraManager = CameraProvider.getInstance();
            cameraInitFailed = !setupCameraCharacteristicsAt(backCameraIndex);
            trace.mark("CameraCharacteristics updated");
        } catch (CameraException e) {
            cameraInitFailed = true;
            Log2.error(logTag, "Unable to provide a OneCameraManager. ", e);
        }
        if (cameraInitFailed) {
            return;
        }
        try {
            cameraManager = CameraProvider.getInstance();
            cameraInitFailed = !setupCameraCharacteristicsAt(frontCameraIndex);
            trace.mark("CameraCharacteristics updated");
        } catch (CameraException e) {
            cameraInitFailed = true;
            Log2.error(logTag, "Unable to provide a OneCameraManager. ", e);
        }
        if (cameraInitFailed) {
            return;
        }
        cameraThread = Scheduler.create();

        trace.restart();
        moduleUi = createModuleUi(activity, cameraContext.getModuleLayoutRoot());
        trace.mark("ModuleUI init");

        onOrientationChanged(cameraContext.getOrientationManager().getState().getDegrees(), false);
        cameraContext.setPreviewStatusListener(surfaceListener);

        synchronized (textureLock) {
            previewTexture = cameraContext.getCameraAppUI().getSurfaceTexture();
        }

        cameraContext.getCameraAppUI().resetBottomBarColor();
        cameraContext.getCameraAppUI().hidePreviewCover();
        trace.stop();
    }

    /**
     * Needs both cameras open and both slots READY, and ignores clicks that ClickUtil treats as
     * fast. A running burst is stopped. Otherwise the switches are disabled, device orientation
     * and facing are captured, and recording continues in onStorageChecked once the storage space
     * is known.
     */
    @Override
    public void onShutterButtonClick() {
        if (isCameraClosed()) {
            return;
        }

        Log2.i(logTag, "onShutterButtonClick");

        if (!isModuleReady()) {
            Log2.w(logTag, "ignore onShutterButtonClick since  Module State is not ready.");
            return;
        }

        if (!ClickUtil.isFastClick()) {
            if (burstController != null) {
                acquireCpuBoost(3000);
                if (burstController.isRunning()) {
                    burstController.stopBurst();
                    HapticFeedbackHelper.getInstance().vibrate();
                } else {
                    if (dualSightUi != null) {
                        dualSightUi.setSwitchesEnabled(false);
                    }

                    try {
                        HapticFeedbackHelper.getInstance().vibrate();
                        final DialogManager.DialogState deviceOrientation =
                                cameraContext.getOrientationManager().getState();
                        // Facing is read from the open camera device of the back slot.
                        // isCameraClosed above ensures that device is present.
                        final CameraControl.CameraFacing cameraFacing
                                = cameraStates[backCameraIndex].camera.getFacing();

                        // Rotation comes from the back slot's characteristics. If the back slot
                        // currently holds a front-facing camera, the front slot's characteristics
                        // are used instead.
                        final SensorInfo rotationCalculator =
                                cameraStates[backCameraIndex].facing
                                        != CameraControl.CameraFacing.FRONT
                                        ? DefaultSensorInfo.create(cameraContext.getOrientationManager(),
                                        cameraStates[backCameraIndex].characteristics)
                                        : DefaultSensorInfo.create(cameraContext.getOrientationManager(),
                                        cameraStates[frontCameraIndex].characteristics);
                        cameraContext.updateStorageSpace(l -> {
                            onStorageChecked(rotationCalculator, deviceOrientation, cameraFacing, l);
                        });
                    } catch (Exception ex) {
                        Log2.error(logTag, "Cannot start record : ", ex);
                        if (dualSightUi != null) {
                            dualSightUi.setSwitchesEnabled(true);
                        }
                    }
                }
            } else {
                Log2.e(logTag, "Record fail, mVideoController not initial.");
            }
        }
    }

    @Override
    public void onFocusStateChanged(CameraControl.AfState event, long time) {
    }

    @Override
    public void initModule(CameraActivity activity, boolean isSecureCamera, boolean isCaptureIntent,
                            CameraControl.LensType lens) {
    }

    /**
     * ANDs every slot, so a single slot that is not READY, for example IDLE during a reopen, makes
     * the module not ready.
     */
    @Override
    protected boolean isModuleReady() {
        boolean ready = true;
        for (int cameraIndex : cameraIndices) {
            ready &= previewStates[cameraIndex] == CaptureModule.ModuleState.READY;
        }
        return ready;
    }

    /**
     * A title is shown only when the module is opened from the MORE list instead of the main mode
     * list.
     */
    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState modeInfo = new CameraAppUI.ModeUiState();
        modeInfo.shutterStyle = 2;
        if (!mainMode) {
            modeInfo.titleRes = R.string.pref_dualsight_lens_title;
            modeInfo.showTitle = true;
        }
        return modeInfo;
    }

    @Override
    protected boolean isMemoryLimited() {
        return true;
    }

    @Override
    public void onSwitch(Boolean status) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        Log2.i(logTag, "Touch AE status is state: " + status);
        if (touchAeController != null) {
            touchAeController.onSwitch(status);
        }
    }

    @Override
    protected boolean isCaptureIndicatorEnabled() {
        return true;
    }

    /**
     * Closed if either slot has no camera device. Shutter handling and pinch zoom need both.
     */
    @Override
    protected boolean isCameraClosed() {
        return cameraStates[backCameraIndex].camera == null || cameraStates[frontCameraIndex].camera == null;
    }

    /**
     * Runs its body once per resume, because a second call sees paused already set. If a capture
     * is in progress, it is treated as stopped so the camera button and swipe are restored. Then
     * listeners are unregistered, any burst is stopped, both cameras are closed, the preview is
     * released and the renderer and touch state are reset.
     */
    @Override
    public void pause() {
        Log2.d(logTag, "pause");
        final TraceSession trace = tracer.newSession(String.format("%s.pause", logTag)).start();
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
            paused.set(true);
        }
        synchronized (tryReconnectCamera) {
            tryReconnectCamera.set(false);
            Log2.i(logTag, "set mTryReconnectCamera to false");
        }
        if (cameraInitFailed) {
            return;
        }
        acquireCpuBoost(3000);
        if (overheatController != null) {
            overheatController.stopSensor();
        }
        boolean isCapturing;
        synchronized (captureInProgress) {
            isCapturing = captureInProgress.get();
        }
        if (isCapturing) {
            onCaptureState(CameraControl.SessionState.STOPPED);
        }
        if (cameraResourceHandle != null) {
            cameraResourceHandle.close();
            cameraResourceHandle = null;
        }
        cameraContext.getCameraAppUI().setPreviewListener(null);
        cameraContext.getCameraAppUI().setZoomStateListener(null);
        cameraContext.removePreviewAreaListener(previewRectListener);
        cameraContext.removeExposureListener(exposureListener);
        cameraContext.getSettingsManager().removeListener(this);
        if (orientationListener != null) {
            orientationListener.stop();
        }
        trace.restart();
        if (moduleUi != null) {
            moduleUi.pause();
        }
        trace.mark("UI.pause");
        getServices().getRemoteShutterListener().onModuleExit();
        if (burstController != null && burstController.isRunning()) {
            burstController.stopBurst();
            trace.mark("stopBurst");
        }
        cameraContext.getZoomManager().reset();
        trace.mark("ZoomManager.reset");
        trace.restart();
        // Closes the front slot first, then the back slot, each waiting for its openCloseLock. The
        // preview is released only after both devices are closed.
        closeCamera(frontCameraIndex);
        closeCamera(backCameraIndex);
        trace.mark("closeCamera");
        if (pipPreviewHolder != null && pipPreviewHolder.get() != null) {
            pipPreviewHolder.get().close();
            pipPreviewHolder.update(null);
        }
        resetTextureBufferSizeNow();
        trace.note("resetTextureBufferSize");
        cameraContext.getCameraAppUI().getPreviewOverlay().removeOnPreviewTouchedListener(this);
        // quitSafely lets messages already queued run before the camera handler thread ends.
        if (cameraHandler != null) {
            cameraHandler.getLooper().quitSafely();
            cameraHandler = null;
        }
        cameraStates[backCameraIndex].selected = false;
        cameraStates[frontCameraIndex].selected = false;
        if (pipRenderer != null) {
            pipRenderer.resetState();
        }
        if (dualSightUi != null) {
            touchDown = false;
            updateFocusUi();
            dualSightUi.setTransitionState(View.VISIBLE);
        }
    }

    @Override
    public boolean isSoundEnabled() {
        return cameraContext.isShutterSoundEnabled();
    }

    @Override
    protected void loadSounds() {
        cameraContext.getSoundPlayer().loadSound(R.raw.video_record);
    }

    /**
     * Reports readiness with inTransition set, so the shutter change is shown as a transition.
     */
    @Override
    public void onReady(boolean readyForCapture) {
        Log2.i(logTag, "onReadyStateChanged: " + readyForCapture);
        onCameraReadyStateChanged(readyForCapture, true);
    }

    @Override
    public void onToggle(boolean available) {
    }

    /**
     * Requests the CPU lock on the AsyncTask pool, so the caller does not wait on it.
     */
    @Override
    protected void acquireCpuBoost(final int durationMs) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Log2.d(logTag, "acquire CPU boost for " + durationMs + " ms.");
                BoostUtil.getInstance().acquireCpuLock(durationMs);
            }
        });
    }

    /**
     * Builds the shared renderer only once. Later calls return the existing preview and ignore the
     * width and height. The first call sets sensor rotation from the back slot, resets the PiP
     * layout preference to 0, and hands the renderer the record size and surface viewport.
     */
    @Override
    protected SecondaryPreview createPreviewSurface(int width, int height) {
        if (pipPreviewHolder.get() == null) {
            pipPreviewHolder.update(new ThreadedPreviewRenderer(cameraContext, ThreadedPreviewRenderer.RenderMode.DUAL,
                    new ThreadedPreviewRenderer.RenderOptions.RenderOptionsBuilder()
                            .setSize(width, height)
                            .setRotation(cameraStates[backCameraIndex].characteristics.getSensorOrientation())
                            .setEnabled(true)
                            .build()));
            cameraContext.getSettingsManager().set("default_scope", "pref_dual_cam_pip_key", 0);
            pipRenderer = (DualSightRenderHandler) ((ThreadedPreviewRenderer) pipPreviewHolder.get()).getRenderer();
            pipRenderer.setSize(recordWidth, recordHeight);
            pipRenderer.setViewport(cameraContext.getCameraAppUI().getSurfaceWidth(),
                    cameraContext.getCameraAppUI().getSurfaceHeight());
            pipRenderer.setCallback(new DualSightRenderHandler.SplitCallback() {
                @Override
                public void onReady() {
                    updateFocusUi();
                }
            });
        }
        return pipPreviewHolder.get();
    }

    /**
     * The reserve is 50 * 1000 * 1000 = 50,000,000 bytes. For example, a limit of 40,000,000
     * leaves -10,000,000, so the method re-enables the switches and stops. Otherwise it closes the
     * top panel, gives the renderer the sensor orientation and starts the burst. The burst builds
     * its recording session lazily through createRecordingSessionDelayed.
     */
    private void onStorageChecked(SensorInfo rotationCalculator,
                                  DialogManager.DialogState deviceOrientation,
                                  CameraControl.CameraFacing cameraFacing, long filesizeLimit) {
        // keep a reserve of 50 MB free storage
        if (filesizeLimit - 50 * 1000 * 1000 < 0) {
            Log2.w(logTag, "onStorageUpdateDone() - low storage, bytes: " + filesizeLimit);

            if (dualSightUi != null) {
                dualSightUi.setSwitchesEnabled(true);
            }
            return;
        }

        if (!isBurstAvailable()) {
            Log2.w(logTag, "onStorageUpdateDone() - burst is not usable.");
            if (dualSightUi != null) {
                dualSightUi.setSwitchesEnabled(true);
            }
            return;
        }

        final MoreSettingsManager moreSettingsManager = cameraContext.getCameraAppUI().getMoreSettingsManager();
        if (moreSettingsManager != null) {
            moreSettingsManager.onTopPanelClose();
        }

        pipRenderer.setOrientation(rotationCalculator.getSensorData().getDegrees());
        burstController.startBurst(() -> createRecordingSessionDelayed(filesizeLimit, deviceOrientation),
                deviceOrientation, cameraFacing, rotationCalculator.getSensorData().getDegrees());
    }

    /**
     * Returns null if there is no controller or no back profile. Otherwise it builds a video
     * session from the back profile and the file-size limit, and seeds it with the preview bitmap
     * rotated by device orientation; for example, at 90 degrees a 1080x2340 bitmap becomes
     * 2340x1080. It also records metadata for both slots and attaches a torch listener for the
     * session.
     */
    private CameraActivity2 createRecordingSession(long filesizeLimit, DialogManager.DialogState deviceOrientation) {
        if (burstController == null) {
            return null;
        }
        long timeMillis = getCurrentTimeMillis();

        final CamcorderProfile profile = cameraStates[backCameraIndex].profile;
        if (profile == null) {
            return null;
        }

        final Location location = cameraContext.getLocationProvider().getLocation();
        String path = VideoUtils.formatFileName(cameraContext.getAndroidContext(), timeMillis);
        SettingsStore settings = cameraContext.getSettingsManager();
        // Audio defaults to on when the preference is unset. The video flag needs both the
        // wind-noise setting and OzoManager reporting ready.
        boolean includeAudio = settings.getBoolean("default_scope", "pref_ozo_audio_key", true);

        boolean hasDevice = CameraDefaults.isWindNoiseEnabled(cameraContext.getSettingsManager())
                && OzoManager.getInstance(cameraContext.getAndroidContext())
                .isReady();

        RecordingConfig config = new RecordingConfig.Builder()
                .setProfile(profile)
                .setMaxFileSize(filesizeLimit)
                .setOutputPath("DUAL_SIGHT_TYPE")
                .setAudioEnabled(includeAudio).setVideoEnabled(hasDevice).build();

        getServices().getCaptureSessionManager().addListener(savedListener);
        CameraActivity2 session = getServices().getCaptureSessionManager().createVideoSession(path, timeMillis, location, config);

        Bitmap currentThumbnail = cameraContext.getCameraAppUI().getPreviewBitmap();
        Bitmap rotatedThumbnail = null;
        if (currentThumbnail != null && currentThumbnail.getWidth() > 0 && currentThumbnail.getHeight() > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(deviceOrientation.getDegrees());
            rotatedThumbnail = Bitmap.createBitmap(currentThumbnail, 0, 0,
                    currentThumbnail.getWidth(), currentThumbnail.getHeight(), matrix, true);
        }
        session.startSessionWithBitmap(
                null,
                new ImageSize(profile.videoFrameWidth, profile.videoFrameHeight),
                rotatedThumbnail);

        final PhotoCaptureState metadata = session.getFrameStats();

        final CameraState backCamera = cameraStates[backCameraIndex];
        // The back slot counts as swapped when it currently holds the front-facing camera, for
        // example after a lens switch.
        boolean cameraSwapped = (backCamera.facing == CameraControl.CameraFacing.FRONT);
        metadata.setRecordConfig(backCamera.lens, cameraSwapped, zoomLevel,
                backCamera.profile.videoFrameWidth, backCamera.profile.videoFrameHeight,
                backCamera.captureRate, previewSession.get().toString(),
                includeAudio, hasDevice);

        final PhotoCaptureState frontMetadata = session.getFrameStats();
        final CameraState frontCamera = cameraStates[frontCameraIndex];
        frontMetadata.setFocus(frontCamera.lens,
                frontCamera.facing == CameraControl.CameraFacing.FRONT, pipRenderer.isSwapped());

        // The torch callback handle is kept in burstFuture. onBurstStopping closes it, so
        // later flash changes stop updating this session.
        burstFuture = previewSession.addListener(() -> updateTorchState(session), cameraThread);
        return session;
    }

    /**
     * Writes the flash mode into the session stats only when its string form equals TORCH. Runs on
     * cameraThread through the listener registered in createRecordingSession.
     */
    private void updateTorchState(CameraActivity2 session) {
        if (previewSession.get().toString().equals("TORCH")) {
            session.getFrameStats().setOutputPath(previewSession.get().toString());
        }
    }

    /**
     * Resets both slots to IDLE at once. Closing runs on the AsyncTask pool, and paused is checked
     * again at each stage because pause may happen mid-task. Only slots marked needsReopen are
     * closed. Unlike reopenCamera, nothing is opened again; instead the camera opener may close
     * its active device.
     */
    private void closeCameras() {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        for (int cameraIndex : cameraIndices) {
            previewStates[cameraIndex] = CaptureModule.ModuleState.IDLE;
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                if (cameraStates[frontCameraIndex].needsReopen) {
                    closeCamera(frontCameraIndex);
                    cameraStates[frontCameraIndex].needsReopen = false;
                }
                if (cameraStates[backCameraIndex].needsReopen) {
                    closeCamera(backCameraIndex);
                    cameraStates[backCameraIndex].needsReopen = false;
                }
                if (pipRenderer != null) {
                    pipRenderer.clearFlags();
                }
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                cameraContext.getCameraOpener().refresh();
                if (cameraContext.getCameraOpener().isCloseActiveCameraDeviceOnceRequired()) {
                    Log2.e(logTag,
                            "Close ActiveCameraDevice since iCloseActiveCameraDeviceOnce required.");
                    cameraContext.getCameraOpener().closeActiveCameraDevice();
                }
            }
        });
    }

    /**
     * Same prelude as closeCameras, then opens the back slot and then the front slot in that
     * order. The order matters: the back open creates the burst controller and the shared preview
     * from the back profile. Finally both slots, the handler and the controller are handed to the
     * camera opener.
     */
    private void reopenCamera() {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        for (int cameraIndex : cameraIndices) {
            previewStates[cameraIndex] = CaptureModule.ModuleState.IDLE;
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                if (cameraStates[frontCameraIndex].needsReopen) {
                    closeCamera(frontCameraIndex);
                    cameraStates[frontCameraIndex].needsReopen = false;
                }
                if (cameraStates[backCameraIndex].needsReopen) {
                    closeCamera(backCameraIndex);
                    cameraStates[backCameraIndex].needsReopen = false;
                }
                if (pipRenderer != null) {
                    pipRenderer.clearFlags();
                }
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }

                openCameraAndStartPreview(backCameraIndex);
                openCameraAndStartPreview(frontCameraIndex);

                if (cameraHandler == null) {
                    HandlerThread thread = new HandlerThread(
                            String.format("%s.cameraHandler", logTag));
                    thread.start();
                    cameraHandler = new Handler(thread.getLooper());
                }

                cameraContext.getCameraOpener().open(cameraStates,
                        cameraHandler, cameraThread, burstController,
                        cameraContext.getFatalErrorHandler());
            }
        });
    }

    /**
     * Blocks until it holds the slot's openCloseLock, so it waits out an open in progress, and
     * releases the lock in finally. Zeroing openTimestamp first makes any pending transform task
     * from an earlier open see a changed token and abort. The device is closed before its
     * listeners are detached.
     */
    private void closeCamera(final int cameraIndex) {
        final TraceSession trace = tracer.newSession(String.format("%s.closeCamera()", logTag)).start();
        // cameraThread is dereferenced without a check, so it must exist whenever a camera is
        // closed.
        cameraThread.execute(new Runnable() {
            @Override
            public void run() {
                onCameraReadyStateChanged(false, false);
            }
        });

        synchronized (cameraStates[cameraIndex].openTimestamp) {
            cameraStates[cameraIndex].openTimestamp.set(0L);
            Log2.i(logTag, "set openCameraTimeStamp to 0.");
        }
        try {
            cameraStates[cameraIndex].openCloseLock.acquire();

        } catch (InterruptedException ex) {
            throw new RuntimeException("Interrupted while waiting to acquire camera-open lock.", ex);
        }
        trace.mark("mCameraOpenCloseLock.acquire()");
        try {
            if (cameraStates[cameraIndex].camera != null) {
                cameraStates[cameraIndex].camera.close();
                cameraStates[cameraIndex].camera.setFocusStateListener(null);
                cameraStates[cameraIndex].camera.setReadyListener(null);
                cameraStates[cameraIndex].camera.setCaptureStateListener(null);
                cameraStates[cameraIndex].camera.setFaceListener(null);
                cameraStates[cameraIndex].camera.setFlagListener(null);
                cameraStates[cameraIndex].camera.setFocusListener(null);
                cameraStates[cameraIndex].camera.setMetadataListener(null);
                cameraStates[cameraIndex].camera.setSettingsListener(null);
                cameraStates[cameraIndex].camera.setCameraEventListener(null);
                cameraStates[cameraIndex].camera.setSwitchListener(null);
                cameraStates[cameraIndex].camera.setTorchListener(null);
                cameraStates[cameraIndex].camera.setIsoListener(null);
                cameraStates[cameraIndex].camera.setExposureTimeListener(null);
                cameraStates[cameraIndex].camera.setTimestampListener(null);

                cameraStates[cameraIndex].camera = null;
            }
        } finally {
            cameraStates[cameraIndex].openCloseLock.release();
        }
        trace.stop();
    }

    /**
     * Waits up to 2500 ms for the slot lock and throws RuntimeException on timeout or interrupt.
     * Every early return releases the lock. On the success path the lock is still held when this
     * method returns. The open timestamp is the token a later closeCamera clears to cancel the
     * queued transform update.
     */
    private void openCameraAndStartPreview(final int cameraIndex) {
        final TraceSession trace = tracer.newSession(
                String.format("%s.openCameraAndStartPreview()", logTag)).start();
        try {
            if (!cameraStates[cameraIndex].openCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to acquire camera-open lock.");
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException("Interrupted while waiting to acquire camera-open lock.", ex);
        }
        trace.mark("Acquired mCameraOpenCloseLock");
        synchronized (paused) {
            if (paused.get()) {
                cameraStates[cameraIndex].openCloseLock.release();
                trace.note("module already paused. stop here.");
                return;
            }
        }
        if (cameraStates[cameraIndex].camera != null) {
            Log2.d(logTag, "Camera already open, not re-opening.");
            cameraStates[cameraIndex].openCloseLock.release();
            trace.note("Camera is already open");
            return;
        }
        final long timestamp = System.currentTimeMillis();
        synchronized (cameraStates[cameraIndex].openTimestamp) {
            cameraStates[cameraIndex].openTimestamp.set(timestamp);
            Log2.i(logTag, "set openCameraTimeStamp to " + timestamp);
        }
        cameraStates[cameraIndex].rotationCalculator = DefaultSensorInfo.create(
                cameraContext.getOrientationManager(), cameraStates[cameraIndex].characteristics);
        // peekPictureSize must run before createCaptureSetting, because it stores the profile and
        // the setting reads the slot's pictureSize.
        cameraStates[cameraIndex].pictureSize = peekPictureSize(cameraIndex, cameraStates[cameraIndex].cameraId);
        cameraStates[cameraIndex].captureSetting = createCaptureSetting(cameraIndex, cameraStates[cameraIndex].cameraId);
        zoomListener = cameraStates[cameraIndex].captureSetting.getZoomRatio();
        try {
            cameraStates[cameraIndex].previewSizeSelector = CameraProvider.createPreviewSizeSelector(
                    cameraStates[cameraIndex].characteristics, cameraStates[cameraIndex].captureSetting);
        } catch (RuntimeException ex) {
            Log2.e(logTag, "Error when create PreviewSizeSelector: " + ex);
            cameraStates[cameraIndex].openCloseLock.release();
            cameraContext.getFatalErrorHandler().handleCameraAccessFailure();
            trace.note("No PreviewSizeSelector");
            return;
        }
        updateSurfaceTextureBufferSize();
        cameraThread.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                long storedTimestamp;
                synchronized (cameraStates[cameraIndex].openTimestamp) {
                    storedTimestamp = cameraStates[cameraIndex].openTimestamp.get();
                }
                if (timestamp != storedTimestamp) {
                    Log2.i(logTag, "openCameraTimeStamp changed, aborting.");
                    return;
                }
                CameraAppUI appUi = cameraContext.getCameraAppUI();
                updatePreviewTransform(appUi.getSurfaceWidth(), appUi.getSurfaceHeight(), true);
            }
        });
        // Only the first slot opened, the back slot, creates the controller. The front open reuses
        // it.
        if (burstController == null) {
            burstController = createBurstController(cameraStates[cameraIndex].captureSetting);
            burstController.setSize(recordWidth, recordHeight);
        }
        trace.restart();
        // Both slots get the same preview surface. It is created from the current buffer size only
        // on the first call.
        SecondaryPreview preview = createPreviewSurface(bufferWidth, bufferHeight);
        synchronized (pipAvailable) {
            pipAvailable.set(preview != null);
        }
        CamcorderProfile profile = cameraStates[cameraIndex].profile;
        pipRenderer.setPoint(cameraIndex, profile.videoFrameWidth, profile.videoFrameHeight);
        trace.note("Create preview renderer");
        trace.restart();
        cameraStates[cameraIndex].openCallback = new CameraOpenCallback(this, cameraIndex, timestamp, preview);
        trace.mark("mOneCameraOpener.open()");
        trace.stop();
    }

    /**
     * A state of 1 asks for redirection. cameraContext may override the request, and the value it
     * returns is what gets stored.
     */
    private void onLockedFolderChanged(int state) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }

        if (cameraContext == null) {
            return;
        }

        boolean shouldRedirect = state == 1;

        shouldRedirect = cameraContext.updateLockedFolder(shouldRedirect);

        SettingsStore settings = cameraContext.getSettingsManager();
        if (settings != null) {
            settings.set("default_scope",
                    "pref_redirect_locked_folder_key", shouldRedirect);
        }
    }

    /**
     * Acts only when the torch toggle was clicked while disabled. With an active overheat sensor
     * it shows the flash-disabled toast; otherwise it shows the overheat message at the top.
     */
    private void onTorchClicked(ButtonManager.ClickPolicy policy) {
        if (policy == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
            if (overheatController != null && overheatController.isSensorActive()) {
                OverheatLock.showFlashDisabledToast();
            } else {
                ToastHelper.showForDuration(R.string.msg_device_overheat_toast, ToastHelper.ToastPosition.TOP, 2);
            }
        }
    }

    /**
     * Ignores its argument and applies the stored PiP layout preference, which defaults to 0, then
     * re-lays the switches.
     */
    private void onPipClicked(int policy) {
        int primaryCameraId = cameraContext.getSettingsManager().getInteger(
                "default_scope", "pref_dual_cam_pip_key", 0);

        pipRenderer.setLayoutMode(primaryCameraId);
        updateFocusUi();
    }

    private SurfaceTexture getSurfaceTexture() {
        synchronized (textureLock) {
            return previewTexture;
        }
    }

    private CameraActivity2 createRecordingSessionDelayed(long filesizeLimit, DialogManager.DialogState deviceOrientation) {
        return createRecordingSession(filesizeLimit, deviceOrientation);
    }

    /**
     * Width and height are swapped on purpose. For example, a 1080x2340 surface gives bufferWidth
     * 2340 and bufferHeight 1080.
     */
    private void updatePreviewBufferSize() {
        bufferWidth = cameraContext.getCameraAppUI().getSurfaceHeight();
        bufferHeight = cameraContext.getCameraAppUI().getSurfaceWidth();
    }

    /**
     * Uses the back slot's sensor orientation. At 0 or 180 degrees the buffer is set as is; at 90
     * or 270 width and height are swapped. For example, a 2340x1080 buffer with a 90-degree sensor
     * becomes setDefaultBufferSize(1080, 2340). Does nothing without a texture.
     */
    private void updateSurfaceTextureBufferSize() {
        synchronized (textureLock) {
            if (previewTexture != null) {
                if (cameraStates[backCameraIndex].characteristics
                        .getSensorOrientation()
                        % 180 == 0) {
                    Log2.i(logTag, "Using original default buffer size");
                    previewTexture.setDefaultBufferSize(bufferWidth, bufferHeight);
                } else {
                    Log2.i(logTag, "Swap buffer height and width only for openGL");
                    previewTexture.setDefaultBufferSize(bufferHeight, bufferWidth);
                }
            }
        }
    }

    private void resetTextureBufferSizeNow() {
        updateSurfaceTextureBufferSize();
    }

    /**
     * Applies the same orientation rule as updateSurfaceTextureBufferSize, but from the live
     * surface size instead of the stored buffer fields. Then it reopens the cameras. It is the
     * last step of resume and of updateCameraUi.
     */
    private void initSurfaceTextureConsumer() {
        Log2.e(logTag, "initSurfaceTextureConsumer");
        synchronized (textureLock) {
            if (previewTexture != null) {
                if (cameraStates[backCameraIndex].characteristics
                        .getSensorOrientation()
                        % 180 == 0) {
                    Log2.i(logTag, "Using original default buffer size");
                    previewTexture.setDefaultBufferSize(cameraContext.getCameraAppUI().getSurfaceWidth(),
                            cameraContext.getCameraAppUI().getSurfaceHeight());
                } else {
                    Log2.i(logTag, "Swap buffer height and width only for openGL");
                    previewTexture.setDefaultBufferSize(cameraContext.getCameraAppUI().getSurfaceHeight(),
                            cameraContext.getCameraAppUI().getSurfaceWidth());
                }
            }
        }
        reopenCamera();
    }

    /**
     * The matrix is rebuilt only when the view size or the display rotation changed, or when
     * forced. It maps the view size onto the current buffer size, so the buffer fields must be up
     * to date first.
     */
    private void updatePreviewTransform(int width, int height, boolean forceUpdate) {
        Log2.d(logTag, "updatePreviewTransform: " + width + " x " + height + " with forceUpdate: " + forceUpdate);
        synchronized (previewTransformLock) {
            final int rotation = CameraUtil.getDisplayRotation();
            if ((previewHeight != height || previewWidth != width)
                    || rotation != displayRotation || forceUpdate) {
                displayRotation = rotation;
                previewWidth = width;
                previewHeight = height;
                updateSurfaceTextureBufferSize();

                Matrix matrix = cameraContext.getPreviewTransformCalculator()
                        .computeMatrix(new ImageSize(previewWidth, previewHeight),
                                new ImageSize(bufferWidth, bufferHeight));

                cameraContext.updatePreviewTransform(matrix);
            }
        }
    }

    /**
     * Starts from the surface size, turns the profile to the same orientation, then scales down to
     * fit while keeping the aspect ratio, using integer division. Example: buffer 2340x1080 gives
     * record 1080x2340. Profile 1920x1080 is swapped to 1080x1920, so only the height exceeds.
     * Width becomes 1080*1920/2340 = 886 and the result is 886x1920.
     */
    private void updateRecordResolution(int width, int height) {
        recordWidth = bufferHeight;
        recordHeight = bufferWidth;

        if ((width > height) ^ bufferHeight > bufferWidth) {
            int temp = width;
            width = height;
            height = temp;
        }

        if (recordWidth > width) {
            recordHeight = recordHeight * width / recordWidth;
            recordWidth = width;
        }

        if (recordHeight > height) {
            recordWidth = recordWidth * height / recordHeight;
            recordHeight = height;
        }

        Log2.e(logTag, "updateRecordResolution :" + recordWidth + " x " + recordHeight);

        if (burstController != null) {
            burstController.setSize(recordWidth, recordHeight);
        }
        if (pipRenderer != null) {
            pipRenderer.setSize(recordWidth, recordHeight);
        }
    }

    /**
     * Orders the two switch modes by the renderer's swap state, so each switch follows the view it
     * sits on. Then it re-lays the switches and re-applies the saved orientation.
     */
    private void updateCameraSelection() {
        if (dualSightUi == null) {
            return;
        }

        boolean pipOnBack = false;
        if (pipRenderer != null) {
            pipOnBack = pipRenderer.isSwapped();
        }

        int backCameraConfig = DualCameraSwitch.getLensIndex(
                cameraStates[backCameraIndex].lens,
                cameraStates[backCameraIndex].facing == CameraControl.CameraFacing.FRONT);
        int frontCameraConfig = DualCameraSwitch.getLensIndex(
                cameraStates[frontCameraIndex].lens,
                cameraStates[frontCameraIndex].facing == CameraControl.CameraFacing.FRONT);

        if (pipOnBack) {
            dualSightUi.setSwitchModes(frontCameraConfig, backCameraConfig);
        } else {
            dualSightUi.setSwitchModes(backCameraConfig, frontCameraConfig);
        }

        updateFocusUi();
        dualSightUi.onOrientationChanged(orientation, false);
    }

    /**
     * Keeps a separate pinch zoom for each slot. onScaleBegin decides which slot a gesture
     * targets, and one throttle time is shared by both slots.
     */
    private class ZoomProcessor implements ScaleGestureDetector.OnScaleGestureListener {
        private final Log2.LogTag logger = new Log2.LogTag("ZoomProcessor");
        private boolean isBackZoomActive = false;
        private float peakBackZoom;
        private float peakFrontZoom;
        private float minBackZoom = 1.0f;
        private float backZoom = 1.0f;
        private float minFrontZoom = 1.0f;
        private float frontZoom = 1.0f;
        /**
         * The next time a device zoom call is allowed. onScale sets it to the current time plus 33
         * ms.
         */
        private long lastZoomUpdateTime = 0;

        public ZoomProcessor() {

        }

        /**
         * Scales the offset value (zoom + 0.33) by the square of the factor. For example, zoom 1.0
         * with factor 1.1 gives 1.33 * 1.21 - 0.33 = 1.2793. A factor of 1 leaves the zoom
         * unchanged.
         */
        public float computeZoom(float currentZoom, float factor) {
            currentZoom = (currentZoom + 0.33f) * factor * factor - 0.33f;
            return currentZoom;
        }

        public void resetFrontZoom() {
            frontZoom = minFrontZoom;
        }

        public void resetBackZoom() {
            backZoom = minBackZoom;
        }

        /**
         * Ignored unless both cameras are open, and skipped for a target slot whose device faces
         * front. The stored zoom updates on every event, but setZoom runs only when the current
         * time has passed the throttle. That allows at most one device call per 34 ms.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float scale = detector.getScaleFactor();
            long time = SystemClock.uptimeMillis();

            if (cameraStates[backCameraIndex].camera == null ||
                    cameraStates[frontCameraIndex].camera == null) {
                return true;
            }

            if (isBackZoomActive) {
                if (cameraStates[backCameraIndex].camera.getFacing() ==
                        CameraControl.CameraFacing.FRONT) {
                    return true;
                }

                applyZoomStep(computeZoom(backZoom, scale));

                if (time > lastZoomUpdateTime) {
                    cameraStates[backCameraIndex].camera.setZoom(backZoom);
                    lastZoomUpdateTime = time + 33L;
                }
            } else {
                if (cameraStates[frontCameraIndex].camera.getFacing() ==
                        CameraControl.CameraFacing.FRONT) {
                    return true;
                }

                applyZoomStep(computeZoom(frontZoom, scale));

                if (time > lastZoomUpdateTime) {
                    cameraStates[frontCameraIndex].camera.setZoom(frontZoom);
                    lastZoomUpdateTime = time + 33L;
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A gesture starting where the renderer accepts touch targets the back slot; any other
            // start point targets the front slot.
            isBackZoomActive = pipRenderer.isTouchAccepted(detector.getFocusX(),
                    detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        /**
         * Clamps the new value to the range from the slot's minimum up to the device's current
         * getZoom value. It also records the highest zoom reached in the peak field.
         */
        private void applyZoomStep(float value) {
            if (isBackZoomActive) {
                backZoom = value;

                if (value < minBackZoom) {
                    backZoom = minBackZoom;
                }

                if (backZoom > cameraStates[backCameraIndex].camera.getZoom()) {
                    backZoom = cameraStates[backCameraIndex].camera.getZoom();
                }

                if (backZoom > peakBackZoom) {
                    peakBackZoom = backZoom;
                }
            } else {
                frontZoom = value;

                if (value < minFrontZoom) {
                    frontZoom = minFrontZoom;
                }

                if (frontZoom > cameraStates[frontCameraIndex].camera.getZoom()) {
                    frontZoom = cameraStates[frontCameraIndex].camera.getZoom();
                }

                if (frontZoom > peakFrontZoom) {
                    peakFrontZoom = frontZoom;
                }
            }
        }
    }
    // Static accessors for the per-open callbacks of this package (CameraOpenCallback and its tasks).
    static Log2.LogTag getLogger(DualSightModule2 module) {
        return module.logTag;
    }

    static CameraState[] getCameraStates(DualSightModule2 module) {
        return module.cameraStates;
    }

    static int getBackCameraIndex() {
        return backCameraIndex;
    }

    static int getFrontCameraIndex() {
        return frontCameraIndex;
    }

    static int[] getCameraIndices() {
        return cameraIndices;
    }

    /**
     * Shares the reconnect flag that pause clears, so the callback can test it under the flag's
     * own lock.
     */
    static AtomicBoolean getTryReconnectCamera(DualSightModule2 module) {
        return module.tryReconnectCamera;
    }

    static Releasable getCameraResourceHandle(DualSightModule2 module) {
        return module.cameraResourceHandle;
    }

    /**
     * Lets the callback install the camera-button restore handle. onCaptureState and pause close
     * it later.
     */
    static void setCameraResourceHandle(DualSightModule2 module, Releasable handle) {
        module.cameraResourceHandle = handle;
    }

    static SurfaceTexture getPreviewTextureNow(DualSightModule2 module) {
        return module.getSurfaceTexture();
    }

    /** After a disconnect: closes the cameras until the camera access priorities change. */
    static void releaseCameraDevicesNow(DualSightModule2 module) {
        module.closeCameras();
    }

    /**
     * Runs the same paused-guarded close-and-reopen task as the surface callback.
     */
    static void reopenCamerasNow(DualSightModule2 module) {
        module.reopenCamera();
    }

    /**
     * Re-applies the texture buffer size from the stored buffer fields and the back slot's sensor
     * orientation.
     */
    static void applyDefaultBufferSizeNow(DualSightModule2 module) {
        module.resetTextureBufferSizeNow();
    }
}
