/*
 * Base class of the camera capture modes. It ties one mode to the app's camera context, opens and
 * closes the camera device around the preview SurfaceTexture, and routes taps, keys, focus,
 * capture and save events to the mode and its UI. initModule must run first, because it creates
 * the atomic flags, picks the facing and lens, and loads the camera config. resume then clears the
 * paused flag, and reopenCamera closes any old camera on a pool thread and calls
 * openCameraAndStartPreview, which holds a one-permit semaphore shared with closeCamera. Capture
 * is enabled only after the camera reports ready and moduleState reaches READY on the first frame
 * after the preview starts; a ready report that arrives before that is held and replayed.
 * Subclasses supply the capture setting, picture size, preview surface, burst controller, UI and
 * resource release, and override the protected hooks.
 */
package com.android.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import events.CameraEvents;

import app.camera3.CameraAppUI;
import app.sensor.FeatureSupport;
import com.android.camera.ui.zoom.ZoomState;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;
import modeedit.ModeModel;
import app.ModuleAction;

import camera.burst.CaptureCallbacksHolder;

import capture.CaptureListener;
import app.camera.capture.CaptureReporter;

import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.OverlayView;
import com.android.camera.widget.ToastHelper;

import app.util.Provider;
import common.Releasable;
import async.Scheduler;
import async.TaskExecutor;

import camera.util.CameraId;

import camera.focus.ExposureControlListener;
import camera.focus.FocusController;

import geometry.Size2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import logging.Log2;

import metering.AfRegionAdjuster;
import metering.AfRegionAdjusterImpl;

import module.ModuleCallbacks;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraException;
import app.camera2.CameraException2;
import app.camera2.CameraInfo;
import app.camera2.CameraProvider;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.SessionHandle;

import camera.control.CropRegionSupplier;

import app.capture.DefaultSensorInfo;
import app.capture.SensorInfo;

import app.camera.CameraActivity2;
import app.camera.CaptureEvents;

import app.camera.defaults.CameraDefaults;
import settings.CameraProxy;
import app.camera.defaults.SettingsStore;
import app.camera.defaults.SizeUtils;

import supplier.ValueSupplier;

import trace.TraceSession;
import trace.Tracer;
import trace.Tracer2;

import app.camera.util.AssistantController;
import app.camera.util.BoostUtil;
import app.camera.util.CameraUtil;
import app.camera.util.DebouncedUpdater;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ImageSize;
import app.camera.util.LowEndDevicePolicy;

public abstract class CaptureModule extends AbstractCameraMode implements CameraControl.ImageSaveListener,
        CameraControl.FocusStateListener, CameraControl.SwitchListener, CameraControl.ReadyListener,
        CameraControl.SettingsCallback, CameraControl.CaptureStateListener, CameraControl.ToggleCallback,
        ModuleCallbacks, SettingsStore.PreferenceListener {

    /**
     * Read once when the class loads, from the same flag that iqDebugEnabled reads per instance;
     * here it only turns on the AF scan statistics in onFocusStateChanged.
     */
    private static final boolean IQ_DEBUG_ENABLED =
            FeatureFlags.getInstance().getBooleanProperty("com.hmdglobal.camera.ENABLE_IQ_DEBUG");
    /**
     * Not assigned in this class; destroy resets its trigger, detaches it and clears it on a pool
     * thread.
     */
    protected FocusController focusController;
    protected CameraConfig cameraConfig;
    /**
     * True when createPreviewSurface returned a secondary preview. updateSurfaceTextureBufferSize
     * then swaps buffer width and height for sensors mounted at 90 or 270 degrees.
     */
    private AtomicBoolean openGlEnabled;
    /**
     * Holds the last value passed to onExposureControlAvailableChanged.
     */
    private AtomicBoolean captureFlag;
    /**
     * Its sensor runs only while the module is not paused and the camera is not front facing
     * (updateFocusControllerState); destroy releases the sensor.
     */
    protected OverheatLock flashController;
    /**
     * Stopped on pause and on each camera switch, closed by destroy.
     */
    protected CameraProxy cameraProxy;
    protected OneCameraCaptureSetting.CaptureMode captureMode;
    protected ShutterButton.ShutterIgnoredCallback shutterButtonListener;
    /**
     * Set true only by an ACTIVE_SCAN focus state and cleared by every other state, and also on
     * surface loss, reopen, disconnect and pause.
     */
    protected AtomicBoolean isAfScanning;
    /**
     * Wall-clock millis recorded when a capture state other than STOPPED begins; onSingleTapUp
     * ignores taps for 1000 ms after it, and pause resets it to 0.
     */
    protected AtomicLong lastCaptureTime;
    /**
     * Cleared on surface loss, reopen, disconnect and pause, each time under its own monitor.
     */
    protected AtomicBoolean cameraAvailable;
    /**
     * True while the capture state is anything but STOPPED; onCaptureState changes it with
     * compareAndSet, so a repeated report of the same state does nothing.
     */
    protected AtomicBoolean capturing;
    protected Scheduler scheduler;
    /**
     * Display rotation in degrees from the last preview transform update. startActiveFocusAt also
     * uses it to rotate tap points, and onSettings uses it to map AF regions.
     */
    protected int displayRotation;
    /**
     * Preview buffer size picked by the session handle in updatePreviewBufferSize, kept unswapped;
     * only the SurfaceTexture buffer may be swapped.
     */
    protected int previewWidth;
    protected ModuleBase moduleUi;
    protected CameraInfo cameraInfo;
    protected CameraControl cameraControl;
    /**
     * Set from createPreviewSize at each open; it feeds the preview buffer choice, the
     * tap-to-sensor mapping and the AF region conversion.
     */
    protected ImageSize pictureSize;
    /**
     * Created at each open from the camera config and capture setting; while it is null, preview
     * buffer sizing is skipped.
     */
    protected SessionHandle sessionHandle;
    protected int previewHeight;
    /**
     * Chosen by updateCameraCharacteristics from the current facing and lens type.
     */
    protected CameraId cameraId;
    /**
     * Preview area in view coordinates, supplied by the layout listener; taps outside it are
     * ignored, and capture requests take their size from it.
     */
    protected RectF previewRect;
    protected CaptureCallbacksHolder burstController;
    /**
     * Set when no camera matches the facing and lens; resume, the later steps of pause, and
     * updateCameraUi then return early.
     */
    protected boolean cameraUnavailable;
    /**
     * Built only for modes that need a screen flash; values are debounced by 1000 ms and are
     * posted only for the front camera with screen flash enabled.
     */
    protected DebouncedUpdater<Boolean> touchAeUpdater;
    /**
     * Restore handle from dimming the camera switch button. It is held during a capture or a
     * camera switch, closed before a new one is taken, and closed on pause.
     */
    private Releasable cameraLock;
    /**
     * True unless this moduleId is listed under MORE; it decides whether swipes, shutter clicks
     * and the mode list come back.
     */
    protected boolean mainMode;
    /**
     * Last readiness passed to onCameraReadyStateChanged, recorded even when that report is held
     * back. Lens switching, camera switching, bursts and volume-key capture all check it.
     */
    private AtomicBoolean cameraReadyFlag;
    /**
     * Set when a ready report arrives before moduleState is READY; the first preview frame takes
     * it with getAndSet and replays the report once.
     */
    private AtomicBoolean firstFrameFlag;
    /**
     * uptimeMillis at the start of the AF scan being timed; it pairs with scanStartFrame for the
     * debug fps.
     */
    private long scanStartTime;
    /**
     * Cleared on pause; package callbacks reach it through getTryReconnectFlag.
     */
    private AtomicBoolean tryReconnectFlag;
    /**
     * Surface size used for the last preview transform, compared so that unchanged sizes skip the
     * recomputation.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Guarded by surfaceTextureLock; it is null while the preview surface is destroyed, and buffer
     * sizing is then skipped.
     */
    private SurfaceTexture surfaceTexture;
    protected boolean lowEndDevice;
    private final Log2.LogTag logTag = new Log2.LogTag("CaptureModule");
    /**
     * Serializes updatePreviewTransform, which layout changes, surface availability and the open
     * task can all reach.
     */
    private final Object cameraStateLock = new Object();
    /**
     * One fair permit. openCameraAndStartPreview takes it and releases it on each early return;
     * the path that reaches the opener's open call returns still holding it. closeCamera waits for
     * it with no timeout, so a close never overlaps the start of an open.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1, true);
    protected CameraControl.CameraFacing cameraFacing = CameraControl.CameraFacing.BACK;
    protected CameraControl.LensType lensType = CameraControl.LensType.DEFAULT;
    private final Object surfaceTextureLock = new Object();
    /**
     * Starts true; while it is false, a ready report is recorded but does not enable the controls
     * or the shutter.
     */
    protected AtomicBoolean imageProcessorReady = new AtomicBoolean(true);
    /**
     * Set by onToggle.
     */
    protected boolean useQuickThumbnail = false;
    /**
     * Tracks the debug toast from onToggle, so that it is hidden only once: on toggle off, on
     * pause or on a camera restart.
     */
    protected boolean quickThumbToastShown = false;
    /**
     * Heap limit in bytes, recomputed at each preview start; Long.MAX_VALUE until then, so the
     * heap check in checkCaptureResources cannot trip before the first preview.
     */
    protected long heapLimit = Long.MAX_VALUE;
    /**
     * Taken from the capture setting's getZoomRatio at each open; onExposureCompensationChanged
     * pushes EV values into it once the module is READY.
     */
    protected Provider<Float> exposureSetting = null;
    /** Handed to each opened camera as its preview data callback. */
    protected CameraControl.PreviewFrameInfo previewDataCallback;
    /**
     * Forwards zoom start and stop to the mode UI and applies each new value to the open camera;
     * the value is stored in zoomValue even when no camera is open.
     */
    private final ZoomManager.ZoomStateListener zoomStateListener = new ZoomManager.ZoomStateListener() {
        @Override
        public void onZoomStart() {
            moduleUi.onZoomStart();
        }

        @Override
        public void onZoomStop() {
            moduleUi.onZoomStop();
        }

        @Override
        public void onZoomValue(float newZoomValue) {
            zoomValue = newZoomValue;
            if (cameraControl != null) {
                cameraControl.setZoom(newZoomValue);
            }
        }
    };
    /**
     * Registered on resume and removed on pause; it keeps previewRect and the mode UI in step with
     * the preview area.
     */
    private final OrientationSource.LayoutListener layoutListener
            = new OrientationSource.LayoutListener() {
        @Override
        public void onPreviewRectChanged(RectF newBound) {
            // destroy sets this flag under the same monitor; after that, moduleUi may be torn down
            // or nulled by the async teardown, so the update is dropped.
            synchronized (destroyed) {
                if (destroyed.get()) {
                    return;
                }
            }
            previewRect = newBound;
            moduleUi.onPreviewRectChanged(newBound);
        }
    };
    private final ExposureControlListener exposureControlListener
            = new ExposureControlListener() {
        @Override
        public void onExposureControlAvailableChanged(boolean availableState) {
            // Only recorded here; the UI is told when it exists.
            synchronized (captureFlag) {
                captureFlag.set(availableState);
            }
            if (moduleUi != null) {
                moduleUi.setExposureControlAvailable(availableState);
            }
        }

        @Override
        public void onExposureCompensationChanged(float evValue) {
            // EV changes that arrive before the first preview frame are dropped.
            if (!isModuleReady()) {
                return;
            }
            if (exposureSetting != null) {
                exposureSetting.update(evValue);
            }
        }
    };
    /**
     * Set once by destroy; callbacks that may come late on other threads check it before touching
     * the UI or the scheduler.
     */
    protected final AtomicBoolean destroyed = new AtomicBoolean(false);
    private final Tracer handlerFactory = Tracer2.getInstance().getTracer();
    /**
     * Set by a CAPTURE_WHEN_READY pending action; the next ready-for-capture report clears it and
     * clicks the shutter once. pause clears it as well.
     */
    protected boolean captureWhenReady = false;
    protected float zoomValue = 1.0F;
    /**
     * Starts true and is cleared by resume; most callbacks and async tasks check it under its
     * monitor before acting.
     */
    protected AtomicBoolean paused = new AtomicBoolean(true);
    /**
     * IDLE after reopen or disconnect, WAIT_FOR_PREVIEW_STARTED through setModuleState,
     * WATCH_FOR_NEXT_FRAME_AFTER_PREVIEW_STARTED in onPreviewStarted, and READY on the next
     * SurfaceTexture frame.
     */
    private ModuleState moduleState = ModuleState.IDLE;
    /**
     * -1 means no AF scan is being timed.
     */
    private long scanStartFrame = -1L;
    /**
     * Marks the current open attempt. openCameraAndStartPreview sets it to the open time; surface
     * loss, reopen, disconnect and pause zero it, so work that holds an older value sees a
     * mismatch and stops. It is created in initModule.
     */
    private AtomicLong openCameraTimeStamp = null;
    /**
     * Set as the preview status listener in initModule; it sizes the preview, turns gestures into
     * focus actions, and opens or closes the camera as the SurfaceTexture comes and goes.
     */
    private final OrientationSource orientationSource = new OrientationSource() {
        @Override
        public boolean shouldAutoAdjustTransform() {
            // The module computes its own matrix in updatePreviewTransform, so the view must not
            // adjust it.
            return false;
        }

        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b,
                                   int oldL, int oldT, int oldR, int oldB) {
            int width = r - l;
            int height = b - t;
            // Not forced: nothing is recomputed unless the size or the display rotation changed.
            updatePreviewTransform(width, height, false);
        }

        @Override
        public GestureDetector.OnGestureListener getGestureListener() {
            // A new listener on each call; both handlers do nothing while the module is paused.
            return new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    synchronized (paused) {
                        if (paused.get()) {
                            return;
                        }
                    }

                    // Long presses are dropped while the top panel covers the preview.
                    if (cameraContext != null && cameraContext.getCameraAppUI() != null &&
                            cameraContext.getCameraAppUI().isTopPanelOpen()) {
                        return;
                    }

                    Point pt = new Point((int) e.getX(), (int) e.getY());
                    Log2.i(logTag, "onLongPress Preview location=" + pt);

                    // A mode may take the long press before it becomes a focus-and-exposure tap.
                    if (onPreviewLongTap(pt)) {
                        return;
                    }
                    if (cameraConfig == null) {
                        return;
                    }

                    // A point can only be sent when the camera has AF regions or AE regions.
                    if (!cameraConfig.hasAfRegions() && !isMeteringSupported()) {
                        return;
                    }

                    // ae is true, so a long press also meters exposure at the point and may reset
                    // a back flash that is set to ON.
                    startActiveFocusAt(pt.x, pt.y, true);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    synchronized (paused) {
                        if (paused.get()) {
                            return false;
                        }
                    }

                    // Taps are ignored during a capture, and also before the first preview frame
                    // has made the module READY.
                    synchronized (capturing) {
                        if (capturing.get()) {
                            Log2.w(logTag, "onSingleTapUp ignore, still capturing.");
                            return false;
                        }
                    }
                    if (!isModuleReady()) {
                        Log2.w(logTag, "onSingleTapUp ignore, module not ready.");
                        return false;
                    }

                    long lastCaptureTimeMillis;
                    synchronized (lastCaptureTime) {
                        lastCaptureTimeMillis = lastCaptureTime.get();
                    }
                    // Example: a capture that started at t=5000 ms and a tap at 5600 gives 600, so
                    // the tap is ignored; a tap at 6100 goes through.
                    long deltaTimeMillis = System.currentTimeMillis() - lastCaptureTimeMillis;
                    if (deltaTimeMillis < 1000) {
                        Log2.w(logTag, "onSingleTapUp ignore, block 1000ms after capture " +
                                "completed.");
                        return false;
                    }

                    // During a burst, taps wait until the burst controller reports ready.
                    if (isBurstRunning() && burstController != null) {
                        if (!burstController.isReady()) {
                            Log2.w(logTag, "onSingleTapUp ignore, Burst is processing.");
                            return false;
                        }
                    }

                    // These return true, so the gesture counts as handled even though no focus is
                    // started.
                    if (cameraContext != null && cameraContext.getCameraAppUI() != null) {
                        if (cameraContext.getCameraAppUI().isTopPanelOpen()) {
                            Log2.w(logTag, "onSingleTapUp ignore, Top Penal Open.");
                            return true;
                        }
                        if (cameraContext.getCameraAppUI().isTouchInBottomBar(e.getX(), e.getY())) {
                            Log2.w(logTag, "onSingleTapUp ignore, tap on shutter.");
                            return true;
                        }
                    }

                    Point pt = new Point((int) e.getX(), (int) e.getY());
                    Log2.i(logTag, "onSingleTapUp Preview location=" + pt);

                    // The zoom overlay or a UI that blocks touch consumes the tap
                    // (handlePreviewTap).
                    boolean handleTap = handlePreviewTap(pt);
                    if (handleTap) {
                        return true;
                    }

                    if (!cameraConfig.hasAfRegions() && !isMeteringSupported()) {
                        return false;
                    }

                    // Tapping the lock icon toggles focus and AE lock instead of refocusing.
                    if (focusController != null && focusController.isLockIconTouched(e.getX(), e.getY())) {
                        changeLockFocusState();
                        return true;
                    }

                    // ae is false, so a plain tap sets the focus point only.
                    startActiveFocusAt(pt.x, pt.y, false);
                    return true;
                }

            };
        }

        @Override
        public void onPreviewFlipped() {

        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log2.d(logTag, "onSurfaceTextureAvailable");
            // Forced, because a new surface needs a fresh matrix even at the old size; the texture
            // is then stored so the open path can size its buffer.
            updatePreviewTransform(width, height, true);
            synchronized (surfaceTextureLock) {
                surfaceTexture = surface;
            }
            reopenCamera();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log2.d(logTag, "onSurfaceTextureDestroyed");
            // The flags are cleared before the close, so callbacks that arrive during it see the
            // camera as gone.
            synchronized (surfaceTextureLock) {
                surfaceTexture = null;
            }
            synchronized (cameraAvailable) {
                cameraAvailable.set(false);
                Log2.i(logTag, "set mCameraAvailableState to false");
            }
            synchronized (isAfScanning) {
                isAfScanning.set(false);
                Log2.i(logTag, "set mIsAFScanning to false");
            }
            synchronized (openCameraTimeStamp) {
                openCameraTimeStamp.set(0);
                Log2.i(logTag, "set openCameraTimeStamp to 0.");
            }
            // Closed at once rather than handed to the opener, and the opener's retries are
            // stopped.
            closeCamera(true);
            cameraContext.getCameraOpener().stopRetry();
            // Returning true lets the view release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log2.d(logTag, "onSurfaceTextureSizeChanged: width = " + width + ", height = " + height);
            // The buffer is set from the stored preview size, not from the new surface size.
            updateSurfaceTextureBufferSize();
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Only the first frame after onPreviewStarted counts; later frames find READY and do
            // nothing.
            if (moduleState == ModuleState.WATCH_FOR_NEXT_FRAME_AFTER_PREVIEW_STARTED) {
                Log2.d(logTag, "1st onSurfaceTextureUpdated after preview started");
                moduleState = ModuleState.READY;
                // A ready state that arrived before the first frame is delivered now.
                boolean needNotifyCameraReadyState;
                synchronized (firstFrameFlag) {
                    // getAndSet makes the replay happen once per preview start.
                    needNotifyCameraReadyState = firstFrameFlag.getAndSet(false);
                }
                if (needNotifyCameraReadyState) {
                    boolean cameraReadyState;
                    synchronized (cameraReadyFlag) {
                        cameraReadyState = cameraReadyFlag.get();
                    }
                    Log2.d(logTag, "check CameraReadyState after ModuleState.READY. " +
                            "cameraReadyState = " + cameraReadyState);
                    // Replays the latest recorded readiness, which by now may be false.
                    onReady(cameraReadyState);
                }
            }
        }

        @Override
        public View.OnTouchListener getTouchListener() {
            // No raw touch listener; touches come in through the gesture listener.
            return null;
        }
    };
    /**
     * Built only when the debug flag is on and a camera is available; onSettings rewrites AF
     * regions only when both this and meteringAdjuster are set.
     */
    private ValueSupplier<Rect> cropRegionSupplier = null;
    private AfRegionAdjuster meteringAdjuster = null;
    /** A saved recording becomes the thumbnail's item, and on the lock screen one of the session's. */
    protected final CaptureEvents.Listener savedListener = new CaptureEvents.Listener() {
        @Override public void onUriPending(Uri uri) {}
        @Override public void onUriQueued(Uri uri) {}
        @Override public void onUriStarted(Uri uri) {}
        @Override public void onUriDone(Uri uri) {}
        @Override public void onUriRetry(Uri uri, int retry) {}
        @Override public void onUriFailed(Uri uri, int message) {}
        @Override public void onSessionFailed(Uri uri, int message) {}
        @Override public void onUriRemoved(Uri uri) {}
        @Override public void onBitmap(Bitmap bitmap) {}
        @Override public void onJpeg(byte[] data, int rotation) {}

        @Override
        public void onThumbnail(Uri uri, Bitmap bitmap, int rotation, long number) {
            // The picture shows for the session's saved item, which may already be the thumbnail's.
            Uri item = SessionMediaManager.getContentUri(uri);
            // The UI work runs on the main thread; the thumbnail URIs change only if
            // updateThumbnail accepted the picture and a content URI was found.
            cameraContext.getMainHandler().post(() -> {
                if (cameraContext.getCameraAppUI().updateThumbnail(uri, bitmap, rotation, -1L) && item != null) {
                    cameraContext.getCameraAppUI().setThumbnailUris(item, null);
                }
            });
        }

        @Override
        public void onUriSaved(Uri uri) {
            // Runs on the main thread, like the thumbnail update.
            cameraContext.getMainHandler().post(() -> cameraContext.getCameraAppUI().setThumbnailUris(uri, null));
        }
    };
    protected final CameraContext cameraContext;
    protected final int moduleId;
    /**
     * Same flag as IQ_DEBUG_ENABLED, read per instance; it controls the quick-thumbnail toast.
     */
    protected final boolean iqDebugEnabled;
    protected final boolean lowEndDeviceWorkaround;

    /**
     * Only stores the context and id and reads two feature flags, timing the work in a trace
     * session; the camera state is set up later by init and initModule.
     */
    public CaptureModule(CameraContext cameraContext, int moduleId) {
        super(cameraContext);
        TraceSession ts = handlerFactory.newSession(String.format("new %s", logTag)).start();
        this.cameraContext = cameraContext;
        this.moduleId = moduleId;
        ts.record("mModuleId: " + moduleId);
        iqDebugEnabled = FeatureFlags.getInstance().getBooleanProperty("com.hmdglobal.camera.ENABLE_IQ_DEBUG");
        ts.record("ENABLE_IQ_DEBUG: " + iqDebugEnabled);
        lowEndDeviceWorkaround = FeatureFlags.getInstance()
                .isFeatureSupported("com.hmdglobal.feature.camera.ENABLE_LOW_END_DEVICE_WA");
        Log2.i(logTag, "ENABLE_LOW_END_DEVICE_WA = " + lowEndDeviceWorkaround);
        ts.stop();
    }

    /**
     * With closeImmediately the device is closed now; otherwise the control is handed to the
     * opener as pending-to-close. In both cases every listener of the control is cleared and the
     * field is nulled while the open/close permit is held. pause passes false; surface loss,
     * reopen and disconnect pass true.
     */
    private void closeCamera(boolean closeImmediately) {

        TraceSession ts = handlerFactory.newSession(String.format("%s.closeCamera()", logTag)).start();

        cameraContext.getCameraOpener()
                .closeRetryLifetime();
        ts.record("closeRetryLifetime()");

        // The not-ready report runs on the scheduler rather than on the caller's thread, which for
        // reopen and disconnect is a pool thread; it disables the zoom UI and the shutter.
        if (scheduler != null) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    cameraContext.getZoomManager()
                            .setCameraReady(false);
                    onCameraReadyStateChanged(false, false);
                }
            });
        }

        try {
            // Waits with no timeout until an open in progress gives up the permit; an interrupt
            // becomes a RuntimeException.
            cameraOpenCloseLock.acquire();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while waiting to acquire camera-open lock.", e);
        }
        ts.record("mCameraOpenCloseLock.acquire()");
        try {
            if (cameraControl != null) {
                if (closeImmediately) {
                    cameraControl.close();
                    ts.record("mCamera.close()");
                } else {
                    // The opener closes it later so that it can be reused.
                    cameraContext.getCameraOpener()
                            .setPendingToCloseCamera(cameraControl);
                    ts.record("set PendingToCloseCamera in CameraOpener");
                }
                // Cleared after the close or hand-off, so a camera still waiting to close no
                // longer calls into this module.
                cameraControl.setFocusStateListener(null);
                cameraControl.setReadyListener(null);
                cameraControl.setCaptureStateListener(null);
                cameraControl.setSettingsListener(null);
                cameraControl.setToggleListener(null);
                cameraControl.setSwitchListener(null);
                cameraControl.setPreviewDataCallback(null);
                cameraControl.setFocusListener(null);
                cameraControl.setFaceListener(null);
                cameraControl.setFlagListener(null);
                cameraControl.setZoomListener(null);
                cameraControl.setExposureTimeListener(null);
                cameraControl.setResultListener(null);
                cameraControl.setAeLockListener(null);
                cameraControl.setIsoListener(null);
                cameraControl.setTorchListener(null);
                cameraControl.setPreviewFrameListener(null);
                cameraControl.setErrorCallback(null);
                cameraControl.setMetadataListener(null);
                cameraControl = null;
            }
        } finally {
            cameraOpenCloseLock.release();
        }
        ts.stop();
    }

    /**
     * Marks the camera as gone on the calling thread, then a pool task closes it, stops opener
     * retries and, when the opener requires it, closes the active device too. Unlike reopenCamera
     * it does not open again. It does nothing while paused, and the task checks again because a
     * pause can arrive in between.
     */
    private void disconnectCameraAsync() {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        synchronized (cameraAvailable) {
            cameraAvailable.set(false);
            Log2.i(logTag, "set mCameraAvailableState to false");
        }
        synchronized (isAfScanning) {
            isAfScanning.set(false);
            Log2.i(logTag, "set mIsAFScanning to false");
        }
        // Back to IDLE, so a first-frame replay waits for a new preview start.
        moduleState = ModuleState.IDLE;
        cameraContext.getCameraAppUI()
                .resetNeedFirstFrameEvent();
        synchronized (openCameraTimeStamp) {
            openCameraTimeStamp.set(0);
            Log2.i(logTag, "set openCameraTimeStamp to 0.");
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                Log2.i(logTag, "AsyncTask - disconnectCamera - E");
                closeCamera(true);
                cameraContext.getCameraOpener()
                        .stopRetry();
                if (cameraContext.getCameraOpener()
                        .isCloseActiveCameraDeviceOnceRequired()) {
                    Log2.e(logTag, "Close ActiveCameraDevice " +
                            "since iCloseActiveCameraDeviceOnce required.");
                    cameraContext.getCameraOpener()
                            .closeActiveCameraDevice();
                }
                Log2.i(logTag, "AsyncTask - disconnectCamera - X");
            }
        });

    }

    /**
     * Runs on a pool thread from reopenCamera. It takes the open/close permit, gives up if the
     * module is paused, the opener is missing or a camera is already open, then stores a new open
     * timestamp. It builds the picture size and capture setting, picks the preview buffer, posts
     * the UI setup to the scheduler, creates the preview surface and burst controller, and asks
     * the opener to open the device on a new handler thread. Each setup failure releases the
     * permit and goes to the fatal error handler.
     */
    private void openCameraAndStartPreview() {
        TraceSession ts = handlerFactory.newSession(String.format("%s.openCameraAndStartPreview()",
                logTag)).start();
        try {
            // Waits at most 2500 ms; a timeout throws rather than opening without the permit.
            boolean openCamera = cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS);
            if (!openCamera) {
                throw new RuntimeException("Time out waiting to acquire camera-open lock.");
            }
        } catch (InterruptedException ie) {
            throw new RuntimeException("Interrupted while waiting to acquire camera-open lock.", ie);
        }
        ts.record("Acquired mCameraOpenCloseLock");

        synchronized (paused) {
            if (paused.get()) {
                cameraOpenCloseLock.release();
                ts.finish("module already paused. stop here.");
                return;
            }
        }

        if (cameraContext.getCameraOpener() == null) {
            Log2.e(logTag, "no available OneCameraManager, showing error dialog");
            cameraOpenCloseLock.release();
            cameraContext.getFatalErrorHandler()
                    .handleCameraOpenFailure();
            ts.finish("No OneCameraManager");
            return;
        }

        // A camera left from an earlier open is kept; closeCamera must run before a new open can
        // start.
        if (cameraControl != null) {
            Log2.d(logTag, "Camera already open, not re-opening.");
            cameraOpenCloseLock.release();
            ts.finish("Camera is already open");
            return;
        }

        // This value ties the scheduler task and the state callback to this attempt: any reset to
        // zero, or a later open that overwrites it, makes stale work see a mismatch.
        final long openTimestamp = System.currentTimeMillis();
        synchronized (openCameraTimeStamp) {
            openCameraTimeStamp.set(openTimestamp);
            Log2.i(logTag, "set openCameraTimeStamp to " + openTimestamp);
        }

        SensorInfo sensorInfo = DefaultSensorInfo.create(cameraContext.getOrientationManager(),
                cameraConfig);
        ts.split();

        final OneCameraCaptureSetting setting;
        try {
            // pictureSize is set first because updatePreviewBufferSize below reads it.
            this.pictureSize = createPreviewSize(cameraId);
            setting = createCaptureSetting(cameraId);
            this.captureMode = setting.getCaptureMode();
            this.exposureSetting = setting.getZoomRatio();
        } catch (CameraException2 e) {
            Log2.e(logTag, "OneCameraAccessException : " + e);
            cameraOpenCloseLock.release();
            cameraContext.getFatalErrorHandler()
                    .handleCameraOpenFailure();
            ts.finish("OneCameraAccessException : " + e);
            return;
        }

        // Modes that opt in start every open at 1x.
        if (shouldResetZoomOnOpen()) {
            zoomValue = 1.0f;
        }
        ts.record("Create OneCameraCaptureSetting");

        try {
            // A RuntimeException from building the selector or sizing the buffer aborts the open
            // in the same way a setting failure does.
            sessionHandle = CameraProvider.createPreviewSizeSelector(cameraConfig,
                    setting);
            updatePreviewBufferSize();
        } catch (final RuntimeException e) {
            Log2.e(logTag, "Error when create PreviewSizeSelector/PreviewBufferSize: " + e);
            cameraOpenCloseLock.release();
            cameraContext.getFatalErrorHandler()
                    .handleCameraOpenFailure();
            ts.finish("No PreviewSizeSelector or NULL PreviewBufferSize");
            return;
        }

        // The task checks paused and the timestamp again, because it may run after a close or a
        // newer open.
        if (scheduler != null) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    Log2.i(logTag, "openCameraAndStartPreview-Runnable-run E");
                    synchronized (paused) {
                        if (paused.get()) {
                            Log2.i(logTag, "openCameraAndStartPreview-Runnable-run X: module " +
                                    "paused, aborting.");
                            return;
                        }
                    }

                    long storedTimestamp;
                    synchronized (openCameraTimeStamp) {
                        storedTimestamp = openCameraTimeStamp.get();
                    }
                    // Example: open A stores 1000; a reopen zeroes it and open B stores 1200, so
                    // A's task sees 1000 != 1200 and returns.
                    if (openTimestamp != storedTimestamp) {
                        Log2.i(logTag, "openCameraAndStartPreview-Runnable-run X: " +
                                "openCameraTimeStamp changed, aborting.");
                        return;
                    }

                    onPreviewConfigured(setting);

                    CameraAppUI uiServices = cameraContext.getCameraAppUI();
                    int w = uiServices.getSurfaceWidth();
                    int h = uiServices.getSurfaceHeight();
                    // Forced, so the matrix uses this open's preview buffer even when the surface
                    // size is unchanged.
                    updatePreviewTransform(w, h, true);

                    Log2.i(logTag, "openCameraAndStartPreview-Runnable-run X");
                }
            });
        }
        Log2.i(logTag, "openCameraAndStartPreview - post Runnable done");
        ts.split();

        // A non-null secondary preview turns on openGlEnabled, which changes how the
        // SurfaceTexture buffer is oriented.
        SecondaryPreview previewSurfaceController = createPreviewSurface(previewWidth,
                previewHeight);
        synchronized (openGlEnabled) {
            openGlEnabled.set(previewSurfaceController != null);
        }
        ts.record("Create preview renderer");
        ts.split();

        if (burstController != null) {
            this.burstController = null;
            ts.record("release mBurstController reference");
        }
        // A new burst controller is made from this open's setting; the opener and the state
        // callback both receive it.
        burstController = createBurstController(setting);
        ts.record("Create BurstController");
        // Each open gets its own handler thread, named after the module, for the opener's camera
        // work.
        HandlerThread cameraHandlerThread = new HandlerThread(String.format("%s.cameraHandler",
                logTag));
        cameraHandlerThread.start();
        final Handler cameraHandler = new Handler(cameraHandlerThread.getLooper());
        ts.split();
        // From here on the opener drives the open, and results come back through
        // CameraStateCallback with this attempt's timestamp, preview surface, handler and burst
        // controller. The permit is still held when this method returns.
        cameraContext.getCameraOpener()
                .open(cameraId, setting, cameraHandler, scheduler, sensorInfo, burstController,
                        new CameraStateCallback(this, openTimestamp, previewSurfaceController,
                                cameraHandler, burstController), cameraContext.getFatalErrorHandler());
        ts.record("mOneCameraOpener.open()");
        ts.stop();
    }

    /**
     * Marks the camera unavailable, resets moduleState to IDLE and zeroes the open timestamp at
     * once, so work from the previous open stops. A pool task then closes the camera, may also
     * close the opener's active device, and opens again unless a pause came in meanwhile.
     */
    private void reopenCamera() {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        synchronized (cameraAvailable) {
            cameraAvailable.set(false);
            Log2.i(logTag, "set mCameraAvailableState to false");
        }
        synchronized (isAfScanning) {
            isAfScanning.set(false);
            Log2.i(logTag, "set mIsAFScanning to false");
        }
        moduleState = ModuleState.IDLE;
        cameraContext.getCameraAppUI()
                .resetNeedFirstFrameEvent();
        synchronized (openCameraTimeStamp) {
            openCameraTimeStamp.set(0);
            Log2.i(logTag, "set openCameraTimeStamp to 0.");
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                Log2.i(logTag, "AsyncTask - reopenCamera - E");
                closeCamera(true);
                boolean isCriticalHalOperationInProcess = false;
                // The device itself is closed when the mode does not reuse devices, when the
                // opener requires one close, or when the opener's active camera reports ready;
                // otherwise it is left open.
                CameraControl activeCamera = cameraContext.getCameraOpener()
                        .getActiveCamera();
                if (activeCamera != null) {
                    isCriticalHalOperationInProcess = activeCamera.isReady();
                }
                Log2.i(logTag, "isCriticalHalOperationInProcess = " +
                        isCriticalHalOperationInProcess);
                cameraContext.getCameraOpener()
                        .stopRetry();
                if (!shouldReuseCameraDevice()) {
                    Log2.e(logTag, "Close ActiveCameraDevice " +
                            "since not reuse existing one.");
                    cameraContext.getCameraOpener()
                            .closeActiveCameraDevice();
                } else if (cameraContext.getCameraOpener()
                        .isCloseActiveCameraDeviceOnceRequired()) {
                    Log2.e(logTag, "Close ActiveCameraDevice " +
                            "since iCloseActiveCameraDeviceOnce required.");
                    cameraContext.getCameraOpener()
                            .closeActiveCameraDevice();
                } else if (isCriticalHalOperationInProcess) {
                    Log2.e(logTag, "Close ActiveCameraDevice " +
                            "since isCriticalHalOperationInProcess.");
                    cameraContext.getCameraOpener()
                            .closeActiveCameraDevice();
                }

                // Checked again after the close: a pause that arrived during it stops the reopen.
                synchronized (paused) {
                    if (paused.get()) {
                        Log2.i(logTag, "AsyncTask - reopenCamera paused - X");
                        return;
                    }
                }
                openCameraAndStartPreview();
                Log2.i(logTag, "AsyncTask - reopenCamera - X");

            }
        });
    }

    /**
     * When the back camera has a flash and the stored back flash mode is ON, that setting goes
     * back to its default; it runs after an AE tap or an AE lock.
     */
    private void turnOffFlashIfNeeded() {
        SettingsStore settings = cameraContext.getSettingsManager();
        if (cameraFacing == CameraControl.CameraFacing.BACK &&
                getFeatureSupport().isAvailable() &&
                CameraControl.PhotoRequest.FlashMode.ON.getValue()
                        .equals(settings.getString("default_scope",
                                "pref_camera_flashmode_back_key"))) {
            settings.setToDefault("default_scope",
                    "pref_camera_flashmode_back_key");
        }
    }

    /**
     * Called last in pause, so the texture buffer is reset to the last preview size.
     */
    private void resetTextureBufferSize() {
        updateSurfaceTextureBufferSize();
    }

    /**
     * Only a config that says FRONT gives FRONT, so a failed lookup falls back to BACK.
     */
    private CameraControl.CameraFacing getFacingForCameraId(int cameraIndex) {
        boolean mFacingBack = true;
        try {
            CameraId aCameraId = CameraId.fromInt(cameraIndex);
            CameraConfig info = cameraContext.getCameraInfo()
                    .getCameraConfig(aCameraId);
            if (info.getFacing() == CameraControl.CameraFacing.FRONT) {
                mFacingBack = false;
            }
        } catch (CameraException2 e) {
            e.printStackTrace();
        }

        return mFacingBack ? CameraControl.CameraFacing.BACK : CameraControl.CameraFacing.FRONT;
    }

    /**
     * The overheat sensor runs only when the module is not paused and the camera is not front
     * facing; called on resume, on pause and on each camera restart.
     */
    private void updateFocusControllerState() {
        if (flashController == null) {
            return;
        }
        boolean pausing;
        synchronized (paused) {
            pausing = paused.get();
        }
        if (!pausing && !isFrontCamera()) {
            flashController.startSensor();
        } else {
            flashController.stopSensor();
        }
    }

    private SurfaceTexture getSurfaceTexture() {
        synchronized (surfaceTextureLock) {
            return surfaceTexture;
        }
    }

    /**
     * Asks the session handle for the buffer that fits the capture mode and picture size, stores
     * it and resizes the SurfaceTexture; before the first open this does nothing.
     */
    private void updatePreviewBufferSize() {
        if (sessionHandle == null) {
            return;
        }

        ImageSize imageSize = sessionHandle.selectPreviewBufferSize(captureMode, pictureSize,
                isWidePreviewPreferred());
        previewWidth = imageSize.getWidth();
        previewHeight = imageSize.getHeight();
        updateSurfaceTextureBufferSize();
    }

    /**
     * Example: a 1920x1080 preview on a 90-degree sensor with GL rendering gets a 1080x1920
     * buffer; without GL, or at 0 or 180 degrees, it stays 1920x1080. Returns early while there is
     * no texture.
     */
    private void updateSurfaceTextureBufferSize() {
        synchronized (surfaceTextureLock) {
            if (surfaceTexture == null) {
                return;
            }

            int width;
            int height;
            synchronized (openGlEnabled) {
                boolean support = openGlEnabled.get();
                if (support && cameraConfig.getSensorOrientation() % 180 != 0) {
                    Log2.i(logTag, "Swap buffer height and width only for openGL");
                    width = previewHeight;
                    height = previewWidth;
                } else {
                    Log2.i(logTag, "Using original default buffer size. " + cameraConfig
                            .getSensorOrientation());
                    width = previewWidth;
                    height = previewHeight;
                }
                Log2.i(logTag, "updatePreviewBufferSize : set SurfaceTexture default " +
                        "buffer dimensions = " + width + "x" + height);
                surfaceTexture.setDefaultBufferSize(width, height);
            }
        }
    }

    /**
     * The buffer is first set to the on-screen surface size; the reopen then resizes it to the
     * preview buffer once a session handle exists. The screen flash controller is set up again for
     * the current facing.
     */
    private void initSurfaceTextureConsumer() {
        synchronized (surfaceTextureLock) {
            if (surfaceTexture != null) {
                int width = cameraContext.getCameraAppUI()
                        .getSurfaceWidth();
                int height = cameraContext.getCameraAppUI()
                        .getSurfaceHeight();

                Log2.i(logTag, "initSurfaceTextureConsumer : set SurfaceTexture default " +
                        "buffer dimensions = " + width + "x" + height);

                surfaceTexture.setDefaultBufferSize(width, height);
            }
        }

        reopenCamera();

        cameraContext.getScreenFlashController()
                .init(cameraContext.getResources(), cameraContext.getSettingsManager(),
                        cameraFacing == CameraControl.CameraFacing.FRONT, moduleUi,
                        getFeatureSupport().isTimeLapse());
    }

    /**
     * Recomputes the matrix when the surface size or the display rotation changed, or when forced.
     * The preview buffer size is refreshed first, because the calculator maps that buffer onto the
     * view.
     */
    private void updatePreviewTransform(int surfaceWidth, int surfaceHeight,
                                        boolean forceUpdatePreview) {
        Log2.d(logTag, "updatePreviewTransform: " + surfaceWidth + " x " + surfaceHeight +
                " with forceUpdate: " + forceUpdatePreview);
        synchronized (cameraStateLock) {
            int rotation = CameraUtil.getDisplayRotation();
            // Example: the same 1080x2340 surface after a rotation from 0 to 90 still differs in
            // rotation, so the matrix is recomputed.
            if (this.viewHeight != surfaceHeight || this.viewWidth != surfaceWidth ||
                    displayRotation != rotation || forceUpdatePreview) {

                this.displayRotation = rotation;
                this.viewWidth = surfaceWidth;
                this.viewHeight = surfaceHeight;

                updatePreviewBufferSize();

                ImageSize viewSize = new ImageSize(this.viewWidth, viewHeight);
                ImageSize previewSize = new ImageSize(previewWidth, previewHeight);
                Matrix mPreviewTransform = cameraContext.getPreviewTransformCalculator()
                        .computeMatrix(viewSize, previewSize);
                cameraContext.updatePreviewTransform(mPreviewTransform);
            }
        }
    }

    /**
     * Click target of the lens buttons. On the same lens only the zoom moves: 1.0 resets it, and
     * any other value goes to onZoomProgress, with a vibration only when the zoom changes. A
     * different lens is refused during a burst; otherwise the front camera gives way to stored id
     * 0, the lens and config are updated, and applyZoom restarts the camera UI at the new zoom.
     */
    private void switchLensAndZoom(CameraControl.LensType newLensType, float zoom, View v) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        CameraEvents.report(19);
        synchronized (cameraReadyFlag) {
            // Lens changes need the camera to be ready, so no switch starts while an open is still
            // in progress.
            if (!cameraReadyFlag.get()) {
                Log2.w(logTag, "getCameraCallback() - State is not ready.");
                return;
            }
        }
        if (lensType == newLensType) {
            if (zoomValue != zoom) {
                HapticFeedbackHelper.getInstance().vibrate();
                ZoomManager zoomManager = cameraContext.getZoomManager();
                if (zoom == 1.0f) {
                    zoomManager.resetZoom();
                } else {
                    zoomManager.onZoomProgress(zoom);
                }
            }
            return;
        }
        if (isBurstRunning()) {
            Log2.w(logTag, "getCameraCallback() - If the burst is running, can't re-start camera.");
            return;
        }

        HapticFeedbackHelper.getInstance().vibrate();

        if (cameraFacing == CameraControl.CameraFacing.FRONT) {
            cameraContext.getSettingsManager()
                    .set("default_scope", "pref_camera_id_key", 0);
            cameraFacing = CameraControl.CameraFacing.BACK;
        }

        lensType = newLensType;
        // If no camera has this lens, cameraUnavailable makes the updateCameraUi inside applyZoom
        // return early.
        cameraUnavailable = !updateCameraCharacteristics();
        if (FeatureFlags.getInstance().getBooleanProperty("com.hmdglobal.camera.ENABLE_IQ_DEBUG")
                && !cameraUnavailable) {
            cropRegionSupplier = new CropRegionSupplier(cameraConfig.getActiveArraySize(),
                    new ZoomLevelSupplier(this));
            meteringAdjuster = new AfRegionAdjusterImpl(cameraConfig);
        }
        applyZoom(zoom);
    }

    /**
     * Debug timing for one AF scan: the first scan state records the start frame and time, and the
     * next focused or unfocused state logs the result and resets. Example: a scan from frame 100
     * to frame 130 over 1000 ms gives frames=30 and fps=round(30*1000/1000)=30.
     */
    private void logAfScanStats(CameraControl.AfState afState, long frame) {
        boolean passive;
        switch (afState) {
            case PASSIVE_SCAN:
            case ACTIVE_SCAN:
                if (scanStartFrame == -1) {
                    scanStartFrame = frame;
                    scanStartTime = SystemClock.uptimeMillis();
                }
                return;
            case PASSIVE_FOCUSED:
            case PASSIVE_UNFOCUSED:
                passive = true;
                break;
            case ACTIVE_FOCUSED:
            case ACTIVE_UNFOCUSED:
                passive = false;
                break;
            default:
                return;
        }
        // A result with no recorded start is ignored.
        if (scanStartFrame == -1) {
            return;
        }

        long frameCount = frame - scanStartFrame;
        int fps = Math.round(frameCount * 1000f / (SystemClock.uptimeMillis() - scanStartTime));
        String message = String.format("%s scan: fps=%d frames=%d", passive ? "CAF" : "AF",
                fps, frameCount);
        Log2.i(logTag, message);
        moduleUi.showDebugInfo(String.format("%d / %d",
                frameCount, fps));
        scanStartFrame = -1;
    }

    /**
     * The passive ring is shown at the center unless a face or a barcode takes priority.
     */
    private void startPassiveFocus() {
        if (focusController == null) {
            return;
        }

        if (isFaceDetected() || isBarcodeDetected()) {
            Log2.i(logTag, "Face or BarCode exist, ignore startPassiveFocus.");
            return;
        }
        focusController.showPassiveFocusAtCenter();
    }

    @Override
    public void onPreviewVisibilityChanged(int visibility) {
        if (moduleUi != null) {
            moduleUi.onPreviewVisibilityChanged(visibility);
        }

        if (focusController != null) {
            // Only GONE clears the indicator (when the mode allows) and hides the ring; INVISIBLE
            // leaves the ring VISIBLE but still suppresses the overlays.
            boolean hideFocus = (visibility == View.GONE) && shouldHideFocusWhenPreviewGone();
            if (hideFocus) {
                focusController.clearFocusIndicator2();
            }
            focusController.setFocusRingVisibility((visibility == View.GONE) ? View.GONE : View.VISIBLE);
        }

        cameraContext.getCameraAppUI()
                .setOverlaysSuppressed(visibility != View.VISIBLE);
    }

    /**
     * Flips the focus lock and sets AE lock to the same value; locking also resets a back flash
     * set to ON. The catch covers cameraControl turning null between the check and the call.
     */
    protected void changeLockFocusState() {
        if (isCameraClosed()) {
            return;
        }

        if (focusController == null) {
            Log2.i(logTag, "mFocusController is null!");
            return;
        }

        boolean lockFocus = !focusController.isFocusLocked();
        focusController.setLockFocus(lockFocus);
        try {
            cameraControl.setAeLocked(lockFocus);
            if (lockFocus) {
                turnOffFlashIfNeeded();
            }
        } catch (NullPointerException e) {
            Log2.i(logTag, "changeLockFocusState Failed with mCamera is null!");
        }

    }

    /** Whether the focus ring offers exposure adjustment; modes with their own exposure controls say no. */
    protected boolean isFlashSupported() {
        return true;
    }

    /**
     * Whether the back flash is set to ON, which touch AE gives way to (see turnOffFlashIfNeeded).
     */
    protected boolean isFlashModeOn() {
        return cameraFacing == CameraControl.CameraFacing.BACK
                && CameraControl.PhotoRequest.FlashMode.ON.getValue().equals(cameraContext.getSettingsManager()
                .getString("default_scope", "pref_camera_flashmode_back_key"));
    }

    protected boolean isWidePreviewPreferred() {
        // Passed to selectPreviewBufferSize; false here.
        return false;
    }

    public void onModeSelected(int moduleId) {
    }

    /**
     * One timestamp seeds both the JPEG name and the session. The session starts with the preview
     * area's size, so previewRect must already be set.
     */
    protected CameraActivity2 createCaptureRequest(CameraActivity2.SessionCallback listener) {
        long seed = getCurrentTimeMillis();
        Location location = cameraContext.getLocationProvider()
                .getLocation();
        String filePath = CameraUtil.getInstance()
                .createJpegName(seed);
        CameraActivity2 request = getServices().getCaptureSessionManager()
                .createPhotoSession(filePath, seed, location, listener);
        request.startSession(new CaptureListener(), new ImageSize((int) previewRect.width(),
                (int) previewRect.height()));
        return request;
    }

    /**
     * Enables the shutter as reported. When ready, it also runs captures requested in advance: a
     * voice launch either leaves the assistant at once (open-only, not a still image) or captures
     * once on the scheduler, and captureWhenReady captures once.
     */
    protected void onCameraCaptureStateChanged(boolean readyForCapture, boolean alpha) {
        Log2.i(logTag, "onCameraCaptureStateChanged: readyForCapture = " + readyForCapture +
                ", alpha = " + alpha);
        cameraContext.getCameraAppUI()
                .setShutterButtonEnabled(readyForCapture, alpha);

        if (readyForCapture) {
            if (AssistantController.getInstance()
                    .isVoiceLaunch()) {
                if (AssistantController.getInstance()
                        .isCameraOpenOnly() && !AssistantController.getInstance()
                        .isStillImage()) {
                    Log2.i(logTag, "leave Google Assistant: no need to capture.");
                    AssistantController.getInstance()
                            .leaveAssistant();
                } else {
                    if (scheduler != null) {
                        scheduler.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (paused) {
                                    if (paused.get()) {
                                        return;
                                    }
                                }
                                // One capture per launch: a ready report queued before the first
                                // capture left the assistant takes none.
                                if (!AssistantController.getInstance().isVoiceLaunch()) {
                                    return;
                                }
                                // The shutter callback may veto the capture; the assistant is left
                                // either way.
                                if (!shutterButtonListener.isCaptureIgnored(
                                        "GoogleAssistantController")) {
                                    onShutterButtonClick();
                                }
                                AssistantController.getInstance()
                                        .leaveAssistant();
                            }
                        });
                    } else {
                        // With no scheduler no capture is made, and the assistant is left at once.
                        Log2.e(logTag, "capture by Google Assistant fail: MainThread not exist");
                        AssistantController.getInstance()
                                .leaveAssistant();
                    }
                }
            }

            if (captureWhenReady) {
                // Cleared before the paused check, so the request is used up even if it does not
                // fire.
                captureWhenReady = false;
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                if (!shutterButtonListener.isCaptureIgnored("mCaptureWhenReadyOnce")) {
                    onShutterButtonClick();
                }
            }
        }
    }

    /**
     * Same as createCaptureRequest, but with no session listener and no capture listener.
     */
    protected CameraActivity2 createDefaultCaptureRequest() {
        long seed = getCurrentTimeMillis();
        Location location = cameraContext.getLocationProvider()
                .getLocation();
        String filePath = CameraUtil.getInstance()
                .createJpegName(seed);
        CameraActivity2 request = getServices().getCaptureSessionManager()
                .createPhotoSession(filePath, seed, location, null);
        request.startSession(null, new ImageSize((int) previewRect.width(),
                (int) previewRect.height()));
        return request;
    }

    /**
     * Records every report in cameraReadyFlag. A ready report takes effect only when the module is
     * READY and the image processor is ready: otherwise it is held for the first frame, or dropped
     * while the processor is busy. A not-ready report is never held: it disables the controls, the
     * indicator and the shutter at once.
     */
    protected void onCameraReadyStateChanged(boolean readyForCapture, boolean alpha) {
        Log2.i(logTag, "onCameraReadyStateChanged: readyForCapture = " + readyForCapture +
                ", alpha = " + alpha);
        synchronized (cameraReadyFlag) {
            cameraReadyFlag.set(readyForCapture);
        }
        if (readyForCapture) {
            if (!isModuleReady()) {
                Log2.w(logTag, "ignore onCameraReadyStateChanged: ModuleState is not Ready");
                // Delivered again once the first preview frame arrives.
                synchronized (firstFrameFlag) {
                    firstFrameFlag.set(true);
                    return;
                }
            }
            if (!imageProcessorReady.get()) {
                Log2.w(logTag, "ignore onCameraReadyStateChanged: mImageProcessorReadyState is not Ready");
                return;
            }
        }
        if (moduleUi != null) {
            moduleUi.setControlsEnabled(readyForCapture);
        }
        // The indicator and the shutter need both readiness and the mode's own permission.
        updateCaptureIndicator(readyForCapture && isCaptureIndicatorEnabled());
        onCameraCaptureStateChanged(readyForCapture && isShutterEnableAllowed(), alpha);
    }

    /**
     * Called once per open with that open's setting; the result goes to the opener and is what
     * isBurstRunning checks.
     */
    protected abstract CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting setting);

    /**
     * Runs on the scheduler after an open, only if that open's timestamp is still current.
     */
    protected void onPreviewConfigured(OneCameraCaptureSetting setting) {
    }

    /**
     * Needs a mode that uses screen flash, a module that is not destroyed and a UI to post on;
     * values pass through a 1000 ms debounce on the root view before reaching
     * onCaptureAllowedChanged.
     */
    protected void initTouchAeUpdater() {
        if (!isScreenFlashNeeded()) {
            return;
        }
        if (!destroyed.get()) {
            if (moduleUi != null) {
                touchAeUpdater = new DebouncedUpdater<Boolean>(moduleUi.rootView, 1000L) {
                    @Override
                    public boolean shouldPost() {
                        if (cameraFacing != CameraControl.CameraFacing.FRONT) {
                            return false;
                        }
                        return cameraContext.getScreenFlashController()
                                .isEnabled(cameraContext.getSettingsManager());
                    }

                    @Override
                    public void onValueReady(Boolean value) {
                        onCaptureAllowedChanged(value);
                    }
                };
            }
        }
    }

    protected void onCaptureAllowedChanged(boolean aeAllowance) {
    }

    /**
     * Called in the open path after createPreviewSize; the open stores the capture mode and the
     * getZoomRatio provider of the result.
     */
    protected abstract OneCameraCaptureSetting createCaptureSetting(CameraId cameraId);

    protected boolean onPreviewLongTap(Point point) {
        return false;
    }

    /**
     * When the session shows its own thumbnail and no burst runs, the reveal animation starts at
     * once. The rest runs on the scheduler: a session without a thumbnail gets one from the
     * preview, then the screen flash stops, the expose flash plays (except for auto night photos)
     * and the shutter sound plays.
     */
    @Override
    public void onImageCaptured(final CameraActivity2 request) {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }

        Log2.i(logTag, "onQuickExpose: " + request);
        final boolean isHideThumbnail = !request.getParameters()
                .isSessionEnabled();
        Log2.i(logTag, "onQuickExpose: isHideThumbnail = " + isHideThumbnail);
        if (!isHideThumbnail && !isBurstRunning()) {
            cameraContext.getCameraAppUI().startThumbnailRevealAnimation(getPeekAccessibilityString());
        }

        if (scheduler != null) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (destroyed) {
                        if (destroyed.get()) {
                            return;
                        }
                    }
                    Log2.i(logTag, "onQuickExpose runnable E: " + request);
                    // The thumbnail comes from the current preview bitmap and is tagged with the
                    // device orientation.
                    if (isHideThumbnail && !isBurstRunning() && request != null) {
                        Bitmap thumbnail = cameraContext.getCameraAppUI()
                                .getPreviewBitmap();
                        Log2.i(logTag, "onQuickExpose runnable: getThumbnailFromPreview done");
                        int degree = cameraContext.getOrientationManager()
                                .getState()
                                .getDegrees();
                        Log2.i(logTag, "onQuickExpose runnable: getDeviceOrientation = " + degree);
                        if (cameraFacing == CameraControl.CameraFacing.FRONT) {
                            boolean areMirrorSelfieOnCfg =
                                    CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsManager());
                            Log2.i(logTag, "areMirrorSelfieOn: " + areMirrorSelfieOnCfg);
                            // Without mirror-selfie the front thumbnail is flipped. It is shown
                            // rotated by the degree, so at 90 or 270 the vertical axis is flipped
                            // (scale 1,-1), and otherwise the horizontal one (scale -1,1).
                            if (!areMirrorSelfieOnCfg) {
                                Matrix matrix = new Matrix();
                                if (degree == 90 || degree == 270) {
                                    matrix.postScale(1, -1);
                                } else {
                                    matrix.postScale(-1, 1);
                                }
                                thumbnail = Bitmap.createBitmap(thumbnail, 0, 0,
                                        thumbnail.getWidth(), thumbnail.getHeight(), matrix,
                                        false);
                            }
                        }
                        request.setThumbnail(thumbnail, degree);
                        cameraContext.getCameraAppUI().updateThumbnail(request.getUri(), thumbnail, degree, -1L);
                        Log2.i(logTag, "onQuickExpose runnable: updateCaptureIndicatorThumbnail done");
                    }

                    // Only modes that do not use screen flash stop the animation here.
                    if (!isScreenFlashNeeded()) {
                        stopScreenFlashAnimation();
                        Log2.i(logTag, "onQuickExpose runnable: stopScreenFlashAnimation done");
                    }

                    if (isExposeFlashEnabled() && request.getCaptureMode()
                            .isNotAutoNightPhoto()) {
                        cameraContext.startExposeFlashAnimation();
                        Log2.i(logTag, "onQuickExpose runnable: startExposeFlashAnimation done");
                    }

                    if (isSoundEnabled() && isSoundPlayable()) {
                        cameraContext.getSoundPlayer()
                                .playSound(getShutterSoundResId(request.getCaptureMode()), 0.6f);
                        Log2.i(logTag, "onQuickExpose runnable: SoundPlayer() play done");
                    }
                    Log2.i(logTag, "onQuickExpose runnable X: " + request);
                }
            });
        }
    }

    /**
     * A null result means no GL renderer, and the texture buffer is then not swapped.
     */
    protected abstract SecondaryPreview createPreviewSurface(int previewWidth,
                                                                     int previewHeight);

    /**
     * Touch is only ever switched on here, never off; clicks follow readiness both ways.
     */
    protected void updateCaptureIndicator(boolean readyForCapture) {
        if (readyForCapture) {
            cameraContext.getCameraAppUI()
                    .setShutterTouchEnabled(true);
        }
        cameraContext.getCameraAppUI()
                .setShutterClickEnabled(readyForCapture);
    }

    /**
     * Records in the request's frame stats the shot's facing, zoom, flash mode, mirror and beauty
     * settings, the overlay view and the sensor active area.
     */
    protected void saveCapturedImage(CameraActivity2 request, OverlayView blurView) {
        String flashMode = cameraContext.getSettingsManager()
                .getString("default_scope", CameraDefaults.getFlashModeKey(cameraFacing));
        boolean mMirror = CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsManager());
        float prefMakeupLevel = cameraContext.getSettingsManager()
                .getInteger("default_scope", CameraDefaults.getBeautyLevelKey(cameraFacing));
        request.getFrameStats().setCameraParams(request.getCaptureMode(), 10000, request.getTitle() + ".jpg",
                cameraFacing == CameraControl.CameraFacing.FRONT, false, zoomValue,
                flashMode, mMirror, prefMakeupLevel, blurView, null, cameraConfig
                        .getActiveArraySize());
    }

    protected void onPreviewStarted() {
        // Only WAIT_FOR_PREVIEW_STARTED moves on; other states are left as they are.
        if (moduleState == ModuleState.WAIT_FOR_PREVIEW_STARTED) {
            moduleState = ModuleState.WATCH_FOR_NEXT_FRAME_AFTER_PREVIEW_STARTED;
        }
        cameraContext.onPreviewStarted();
        cameraContext.getCameraAppUI()
                .setFrontCamIndicatorEnabled(cameraFacing == CameraControl.CameraFacing.FRONT);
        cameraContext.getCameraAppUI().getMoreSettingsManager()
                .setCameraFacing(cameraFacing);
        if (moduleUi != null) {
            moduleUi.onPreviewStarted();
        }
        // The scene that scene detection finds stays on screen until another one is found.
        cameraControl.setMetadataListener(scene -> ToastHelper.showBanner(scene, -1));
        // Example: 512 MB gives 536870912 bytes, which checkCaptureResources compares to the total
        // heap.
        heapLimit = cameraContext.getMaxHeapSizeMb() * 1024L * 1024L;
        // Each new preview starts touch AE with FALSE, when the updater may post.
        if (touchAeUpdater != null && touchAeUpdater.shouldPost()) {
            touchAeUpdater.setValue(Boolean.FALSE);
        }
    }

    protected abstract void releaseModuleResources();

    /**
     * The tap is consumed when the zoom overlay shows, or when an existing UI blocks touch; with
     * no UI, only the overlay consumes it.
     */
    protected boolean handlePreviewTap(Point point) {
        if (!cameraContext.getZoomManager().isZoomOverlayShowing()) {
            if (moduleUi == null || !moduleUi.isTouchBlocked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes capture-result values to the debug overlay. AF regions are converted to preview
     * rectangles using the picture size, the current crop region and the display rotation. A null
     * or empty list, or an empty conversion, removes the key, and without an adjuster the sensor
     * rectangles pass through unchanged.
     */
    @Override
    public void onSettings(HashMap<String, Object> map) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        if (map.containsKey(CaptureResult.CONTROL_AF_REGIONS.getName())) {
            MeteringRectangle[] afRegions = (MeteringRectangle[]) map.get(CaptureResult
                    .CONTROL_AF_REGIONS.getName());
            if (afRegions != null && afRegions.length > 0) {
                if (meteringAdjuster != null && cropRegionSupplier != null) {
                    Rect[] adjustAfRegions = meteringAdjuster.adjust(afRegions, pictureSize,
                            cropRegionSupplier.get(), displayRotation);
                    if (adjustAfRegions != null && adjustAfRegions.length > 0) {
                        map.put(CaptureResult.CONTROL_AF_REGIONS.getName(), adjustAfRegions);
                    } else {
                        map.remove(CaptureResult.CONTROL_AF_REGIONS.getName());
                    }
                }
            } else {
                map.remove(CaptureResult.CONTROL_AF_REGIONS.getName());
            }
        }

        moduleUi.updateIqDebugData(map);
    }

    protected boolean isFrontCamera() {
        return cameraFacing == CameraControl.CameraFacing.FRONT;
    }

    /**
     * Returns true in every case, so the click always counts as handled. It is ignored while
     * paused, during a burst or before the camera is ready, and silently while a switch is already
     * running. On the back default lens the CAMERA button switches, and the WIDE lens is the
     * fallback; on the front camera the WIDE zoom click is tried first and the button second; on
     * any other back lens it returns to DEFAULT.
     */
    protected boolean onSwitchCameraClicked() {
        Log2.LogTag tag;
        String logMessage;

        if (paused.get()) {
            tag = logTag;
            logMessage = "skip onSwitchCameraClicked when paused.";
        } else if (cameraContext.isCameraSwitching()) {
            return true;
        } else if (isBurstRunning()) {
            tag = logTag;
            logMessage = "skip onSwitchCameraClicked when burst running.";
        } else if (!cameraReadyFlag.get()) {
            tag = logTag;
            logMessage = "skip onSwitchCameraClicked when camera not ready.";
        } else {
            if (cameraFacing == CameraControl.CameraFacing.BACK && lensType == CameraControl.LensType.DEFAULT) {
                if (cameraContext.getButtonManager().clickButton(ButtonManager.ButtonItem.CAMERA)) {
                    return true;
                }
                cameraContext.getZoomManager()
                        .performZoomClick(CameraControl.LensType.WIDE);
            } else if (cameraFacing != CameraControl.CameraFacing.BACK) {
                if (cameraContext.getZoomManager()
                        .performZoomClick(CameraControl.LensType.WIDE)) {
                    return true;
                }
                cameraContext.getButtonManager().clickButton(ButtonManager.ButtonItem.CAMERA);
            } else {
                cameraContext.getZoomManager()
                        .performZoomClick(CameraControl.LensType.DEFAULT);
            }
            return true;

        }

        Log2.w(tag, logMessage);
        return true;
    }

    @Override
    public String getPeekAccessibilityString() {
        return cameraContext.getAndroidContext().getResources()
                .getString(com.hmdglobal.app.camera.R.string.photo_accessibility_peek);
    }

    protected boolean onSwitchModeClicked() {
        if (paused.get()) {
            Log2.w(logTag, "skip onSwitchModeClicked when paused.");
            return true;
        }

        // Options close first; only a main mode shows the mode list, and any other mode hides it.
        cameraContext.closeModeOptions();

        boolean mainModeSnapshot = mainMode;
        CameraAppUI appUI = cameraContext.getCameraAppUI();
        if (!mainModeSnapshot) {
            appUI.setModeListVisible(false);
            return true;
        }

        appUI.setModeListVisible(true);
        return true;
    }

    protected int getMaxSessionCount() {
        // Active sessions allowed before capture is refused: 2 on a low-end device, 3 otherwise.
        return lowEndDevice ? 2 : 3;
    }

    /**
     * Tracks the start and stop of a capture. On start it records the time (unless paused),
     * disables the shutter, mode switching and swipe, and dims the camera switch button; on stop
     * it restores them and releases the dim.
     */
    @Override
    public void onCaptureState(CameraControl.SessionState captureState) {
        Log2.i(logTag, "onCaptureStateChanged: " + captureState);

        boolean capturingState = (captureState != CameraControl.SessionState.STOPPED);
        // Example: a non-STOPPED state while capturing is false sets it true and goes on; a second
        // non-STOPPED state fails compareAndSet(false, true) and returns.
        if (!capturing.compareAndSet(!capturingState, capturingState)) {
            return;
        }
        if (capturingState) {
            synchronized (paused) {
                if (paused.get()) {
                    return;
                }
            }

            synchronized (lastCaptureTime) {
                lastCaptureTime.set(System.currentTimeMillis());
            }
        }

        boolean shutterButtonEnable = !capturingState;
        cameraContext.getCameraAppUI()
                .setShutterButtonEnabled(shutterButtonEnable);

        if (shouldRestartOnCaptureState()) {
            CameraAppUI appUI = cameraContext.getCameraAppUI();
            if (capturingState) {
                appUI.setModeEnabled(false);
                cameraContext.getCameraAppUI()
                        .setShutterButtonEnabled(false);
            } else {
                appUI.restoreSwipe(mainMode);
                cameraContext.getCameraAppUI()
                        .restoreShutterClick(mainMode);
            }
            cameraContext.getCameraAppUI()
                    .setModeEnabled(!capturingState);
        }

        // Any earlier dim is released before a new one is taken, so at most one is held.
        if (cameraLock != null) {
            cameraLock.close();
            cameraLock = null;
        }

        if (capturingState) {
            cameraLock = cameraContext.getButtonManager().dimButtonAndGetRestore(ButtonManager.ButtonItem.CAMERA, false);
        }
    }

    /**
     * Active sessions tolerated above heapLimit; 0 means any active session blocks capture once
     * the heap is over the limit.
     */
    protected int getMaxHeapBoundary() {
        return 0;
    }

    /**
     * Called first in the open path; the result becomes pictureSize.
     */
    protected abstract ImageSize createPreviewSize(CameraId cameraId) throws CameraException2;

    @Override
    public boolean onBackPressed() {
        return cameraContext.getCameraAppUI()
                .handleModeListBack();
    }

    protected View.OnClickListener createLensClickListener(CameraControl.LensType lens) {
        return createLensZoomClickListener(lens, 1.0F);
    }

    /**
     * The camera key and D-pad center capture on the first press (repeats are ignored) unless the
     * shutter callback vetoes it. Volume keys are consumed here and capture on key up. Key code
     * 400 is consumed, and its long press opens the mode switch. Other keys are left to the
     * caller.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isKeyBlocked(keyCode)) {
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_CAMERA) {
            if (keyCode == 400) {
                if (event.isLongPress()) {
                    onSwitchModeClicked();
                }
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
                default:
                    return false;
            }
        }
        if (event.getRepeatCount() == 0 && !shutterButtonListener.isCaptureIgnored("onKeyDown " + keyCode)) {
            onShutterButtonClick();
        }
        return true;
    }

    protected View.OnClickListener createLensZoomClickListener(CameraControl.LensType lens, float zoom) {
        // The clicked view is passed on but not needed for the switch.
        return view -> switchLensAndZoom(lens, zoom, view);
    }

    /**
     * Volume keys first serve an open slider; otherwise they capture when the camera is ready. Key
     * code 400 released without a long press switches the camera. Blocked keys are swallowed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isKeyBlocked(keyCode)) {
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (keyCode != 400) {
                return false;
            }
            if (!event.isLongPress()) {
                onSwitchCameraClicked();
            }
            return true;
        }
        if (cameraContext.getCameraAppUI()
                .isSliderShowing()) {
            cameraContext.getCameraAppUI()
                    .handleSliderVolumeKey();
            return true;
        }
        boolean cameraReady;
        synchronized (cameraReadyFlag) {
            cameraReady = cameraReadyFlag.get();
        }
        if (cameraReady) {
            if (!shutterButtonListener.isCaptureIgnored("onKeyUp " + keyCode)) {
                onShutterButtonClick();
            }
        } else {
            Log2.i(logTag, "Camera not ready, ignore KEYCODE_VOLUME_XXX onKeyUp event.");
        }
        return true;
    }

    /**
     * Handles a camera index chosen on the switch button. It dims the button until a capture state
     * change or a pause releases it, stores the id, stops the proxy, recomputes facing, default
     * lens and config, and restarts the camera UI with the zoom reset.
     */
    protected ButtonManager.IndexListener createCameraSwitchCallback() {
        return new ButtonManager.IndexListener() {
            @Override
            public void onIndexChanged(int cameraId) {
                synchronized (paused) {
                    if (paused.get()) {
                        return;
                    }
                }
                CameraEvents.report(19);
                if (cameraLock != null) {
                    cameraLock.close();
                    cameraLock = null;
                }

                cameraLock = cameraContext.getButtonManager().dimButtonAndGetRestore(ButtonManager.ButtonItem.CAMERA, false);
                cameraContext.getSettingsManager()
                        .set("default_scope", "pref_camera_id_key", cameraId);

                if (cameraProxy != null) {
                    cameraProxy.stop();
                }

                HapticFeedbackHelper.getInstance()
                        .vibrate();
                Log2.d(logTag, "Start to switch camera. cameraId=" + cameraId);

                // The facing comes from the stored id's config, and the lens from the mode's
                // default for that facing.
                cameraFacing = getFacingForCameraId(cameraId);
                lensType = getDefaultLensType(cameraFacing);
                cameraUnavailable = !updateCameraCharacteristics();
                if (FeatureFlags.getInstance().getBooleanProperty("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
                    if (!cameraUnavailable) {
                        cropRegionSupplier = new CropRegionSupplier(cameraConfig.getActiveArraySize(),
                                new ValueSupplier<Float>() {
                                    @Override
                                    public Float get() {
                                        return zoomValue;
                                    }
                                });
                        meteringAdjuster = new AfRegionAdjusterImpl(cameraConfig);
                    }
                }
                updateCameraUi(true);
            }
        };
    }

    /**
     * Only unlocks AE; the lock state of focusController is left as it is.
     */
    protected void resetFocusState() {
        if (isCameraClosed()) {
            return;
        }

        try {
            cameraControl.setAeLocked(false);
        } catch (NullPointerException e) {
            Log2.i(logTag, "resetFocusState Failed with mCamera is null!", e);
        }
    }

    protected int getPrefCameraId() {
        return cameraContext.getSettingsManager()
                .getInteger("default_scope", "pref_camera_id_key");
    }

    protected CameraControl.LensType getDefaultLensType(CameraControl.CameraFacing cameraFacing) {
        return CameraControl.LensType.DEFAULT;
    }

    protected boolean shouldReuseCameraDevice() {
        // Returning false makes every reopen close the opener's active device.
        return true;
    }

    /** Runs on the module's side just before its camera is closed; modes with a renderer stop it here. */
    protected void runBeforeCameraClosed() {
    }

    /**
     * Called once, in initModule, with the module layout root.
     */
    protected abstract ModuleBase createModuleUi(CameraActivity cameraActivity, View modeRoot);

    @Override
    public void onOrientationChanged(int orientation, boolean animate) {
        if (moduleUi != null) {
            moduleUi.onOrientationChanged(orientation, animate);
        }
    }

    /**
     * Turns a tap in view coordinates into a normalized sensor point for setFocusPoint. The tap is
     * made relative to the preview rect (trimmed to the picture's aspect ratio when it differs
     * from the active array), rotated about the center by the display rotation, and mirrored on x
     * for the front camera. Example: preview rect (0,200)-(1080,1640) and tap (540,920) give
     * (0.5,0.5).
     */
    protected void startActiveFocusAt(int previewX, int previewY, boolean ae) {
        if (isCameraClosed()) {
            return;
        }

        if (focusController == null) {
            Log2.i(logTag, "mFocusController is null!");
            return;
        }
        // Taps outside the preview area show no ring and send nothing.
        if (previewRect.contains(previewX, previewY)) {
            focusController.showActiveFocusAt(previewX, previewY, ae);
        } else {
            Log2.i(logTag, "startActiveFocusAt() - Doesn't contain in preview area.");
            return;
        }

        RectF transformedCoordinate = new RectF(previewRect);

        Rect imageSize = cameraConfig.getActiveArraySize();
        Size2 cropSize = new Size2(imageSize.width(), imageSize.height());
        Size2 pictureSize = new Size2(this.pictureSize.getWidth(), this.pictureSize.getHeight());

        // Map the tap into the picture area when its aspect ratio differs from the sensor crop.
        if (!SizeUtils.isSameAspectRatio(cropSize, pictureSize)) {
            transformedCoordinate = CameraUtil.adjustRect(transformedCoordinate,
                    pictureSize.aspectRatio(), cropSize.aspectRatio());
        }

        // Normalized 0..1 within the picture area; a tap in a trimmed margin falls outside that
        // range.
        float[] currentPoints = {(previewX - transformedCoordinate.left) / transformedCoordinate.width(),
                (previewY - transformedCoordinate.top) / transformedCoordinate.height()};

        Matrix matrix = new Matrix();
        // Example at rotation 90: (0.25,0.5) maps to (0.5,0.25).
        matrix.setRotate(displayRotation, 0.5f, 0.5f);
        matrix.mapPoints(currentPoints);

        if (cameraConfig.getFacing() == CameraControl.CameraFacing.FRONT) {
            // Front camera: x is mirrored, so 0.3 becomes 0.7.
            currentPoints[0] = 1.0f - currentPoints[0];
        }
        try {
            cameraControl.setFocusPoint(currentPoints[0], currentPoints[1], ae);
            if (ae) {
                turnOffFlashIfNeeded();
            }
        } catch (NullPointerException e) {
            Log2.i(logTag, "startActiveFocusAt Failed with mCamera is null!");
            return;
        }

        // The tap is reported only at 1x zoom, as an offset within the preview rect.
        if (zoomValue == 1.0f) {
            OverlayView view = new OverlayView(previewX - previewRect.left, previewY
                    - previewRect.top,
                    previewRect.width(), previewRect.height());
            CaptureReporter.getInstance()
                    .onViewStateChanged(view, null);
            onOverlayChanged(view);
        }
    }

    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    protected void refreshPreviewState() {
        updateCameraUi(false);
    }

    /**
     * Decides whether a new capture may start. With memory limited and the total heap above
     * heapLimit, more active sessions than getMaxHeapBoundary give OVER_HEAP_SIZE. Otherwise
     * reaching getMaxSessionCount gives OVER_ACTIVE_SESSION: 3 sessions on a normal device (3 >=
     * 3) are refused, and 2 give NONE.
     */
    protected CaptureLimit checkCaptureResources(String action) {
        int count = getServices().getCaptureSessionManager()
                .getActiveSessionCount();
        final long totalHeapSize = Runtime.getRuntime()
                .totalMemory();
        if (isMemoryLimited() && totalHeapSize > heapLimit) {
            final int maxCount = getMaxHeapBoundary();
            Log2.w(logTag,
                    action + ": Over max allowed heap size. Heap size: " + totalHeapSize +
                            " > max (" + heapLimit + "), " +
                            "with active session count: " + count + " and boundary: " + maxCount);
            if (count > maxCount) {
                return CaptureLimit.OVER_HEAP_SIZE;
            }
        }

        int maxSessionCount = getMaxSessionCount();
        if (count >= maxSessionCount) {
            Log2.w(logTag, action + ": Over max allowed session count. Session count: " +
                    count + " >= max (" + maxSessionCount + ")");
            return CaptureLimit.OVER_ACTIVE_SESSION;
        } else {
            Log2.i(logTag, action + ": Heap size and session count below limited, not " +
                    "cancel shutter button. Heap" +
                    " size: " + totalHeapSize + ", Session count: " + count);
            return CaptureLimit.NONE;
        }
    }

    /**
     * The zoom becomes the zoom manager's preset, and the camera UI restarts without resetting it.
     */
    protected void applyZoom(float zoom) {
        zoomValue = zoom;
        cameraContext.getZoomManager()
                .setPresetZoom(zoom);
        updateCameraUi(false);
    }

    protected int getShutterSoundResId(CameraControl.PhotoRequest.CaptureMode captureMode) {
        // One shutter sound for every capture mode unless a mode overrides this.
        return com.hmdglobal.app.camera.R.raw.photo_shutter;
    }

    /**
     * Restarts the camera after a camera, lens or zoom-preset change; it is skipped while paused
     * or when no camera matched. It boosts the CPU for 3000 ms, lets the mode stop its work, hides
     * the debug toast, stops the screen flash, resets the zoom if asked, updates the overheat
     * sensor and the context, and finally reopens the camera through initSurfaceTextureConsumer.
     */
    protected void updateCameraUi(boolean resetZoom) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        if (cameraUnavailable) {
            return;
        }

        if (resetZoom) {
            zoomValue = 1.0f;
        }

        acquireCpuBoost(3000);
        runBeforeCameraClosed();

        if (iqDebugEnabled && this.quickThumbToastShown) {
            this.quickThumbToastShown = false;
            ToastHelper.hideCurrent();
        }

        stopScreenFlashAnimation();
        if (resetZoom) {
            onCameraSwitch();
        }
        updateFocusControllerState();
        cameraContext.onCameraRestart(resetZoom);
        initSurfaceTextureConsumer();
    }

    protected boolean isBarcodeDetected() {
        return false;
    }

    protected void stopScreenFlashAnimation() {
        cameraContext.getScreenFlashController()
                .stopAnimation();
    }

    /**
     * paused is cleared first, so the async tasks started below are allowed to run.
     */
    @Override
    public void resume() {
        synchronized (paused) {
            paused.set(false);
        }

        if (cameraUnavailable) {
            return;
        }

        TraceSession ts = handlerFactory.newSession(String.format("%s.resume", logTag)).start();

        // Disables the shutter until the new open reports ready.
        onCameraReadyStateChanged(false, false);
        cancelAbnormalThreads();

        cameraContext.addPreviewAreaListener(layoutListener);
        cameraContext.addExposureControlListener(exposureControlListener);
        cameraContext.getSettingsManager()
                .addListener(this);
        updateFocusControllerState();
        ts.split();

        if (moduleUi != null) {
            moduleUi.resume();
        }
        restoreFlashState();
        loadSounds();
        ts.record("UI.resume");
        ts.split();

        getServices().getRemoteShutterListener()
                .onModuleReady(this);
        ts.record("getRemoteShutterListener.onModuleReady");
        // The camera opens now only if the texture already exists; otherwise
        // onSurfaceTextureAvailable opens it later.
        if (getSurfaceTexture() != null) {
            initSurfaceTextureConsumer();
            ts.record("initSurfaceTextureConsumer");
        } else {
            CameraEvents.report(23);
        }
        ts.stop();

        cameraContext.getCameraAppUI()
                .restoreSwipe(mainMode);
        cameraContext.getCameraAppUI()
                .restoreShutterClick(mainMode);
    }

    protected boolean isFaceDetected() {
        return false;
    }

    /**
     * A back camera with a non-default lens is found by lens type, and every other case by facing.
     * Returns true only when a config is found; a missing id or an access error reports a camera
     * open failure and returns false.
     */
    protected boolean updateCameraCharacteristics() {
        try {
            boolean needInitOtherCamera = cameraFacing != CameraControl.CameraFacing.FRONT &&
                    lensType != CameraControl.LensType.DEFAULT;
            if (needInitOtherCamera) {
                cameraId = cameraInfo.findCameraByLensType(lensType);
            } else {
                cameraId = cameraInfo.findFirstCameraFacing(cameraFacing);
            }
            CameraId aCameraId = cameraId;
            if (aCameraId != null && aCameraId.getIdString() != null) {
                Log2.i(logTag, "updateCameraCharacteristics cameraId = " + cameraId);
                if (cameraContext != null && cameraContext.getCameraAppUI() != null) {
                    cameraContext.getCameraAppUI()
                            .updateMoreSettingsCameraId(cameraId);
                }

                cameraConfig = cameraInfo.getCameraConfig(cameraId);
                return cameraConfig != null;
            }
        } catch (CameraException2 ex) {
            Log2.e(logTag, "OneCameraAccessException: " + ex);
        }
        cameraContext.getFatalErrorHandler()
                .handleCameraOpenFailure();
        return false;
    }

    /** The capture session maker and the remote shutter listener that the modes share. */
    protected CameraServices getServices() {
        // Looked up from the Android context on each call.
        return CameraServices.getInstance(cameraContext.getAndroidContext());
    }

    @Override
    public boolean isMainMode() {
        return mainMode;
    }

    /**
     * What the open camera offers this mode: back flash, a front camera and the lenses; modes
     * with more features override it.
     */
    public FeatureSupport getFeatureSupport() {
        return new FeatureSupport() {
            @Override
            public boolean isAvailable() {
                return cameraFacing == CameraControl.CameraFacing.BACK && cameraConfig != null
                        && cameraConfig.hasFlash();
            }

            @Override
            public boolean isBusy() {
                // True when the device has any front camera.
                return cameraInfo != null && cameraInfo.hasCameraFacing(CameraControl.CameraFacing.FRONT);
            }

            @Override
            public boolean supportsMode(CameraControl.LensType lens) {
                // True when some camera has this lens type.
                return cameraInfo != null && cameraInfo.findCameraByLensType(lens) != null;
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

            /** QR scanning: the photo mode offers it on a phone that has it. */
            @Override
            public boolean isSlowMotion() {
                return FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.QRCODE_SUPPORTED");
            }

            @Override
            public boolean isTimeLapse() {
                return false;
            }

            @Override
            public List<CameraControl.PhotoRequest.NightScene> getSupportedSizes() {
                return new ArrayList<>();
            }

            @Override
            public boolean isFlashSupported() {
                // Same test as isAvailable: a back camera with a flash.
                return isAvailable();
            }

            @Override
            public boolean isSceneMode() {
                return false;
            }
        };
    }

    /** The zoom UI of the mode: zoom on the back camera. */
    public ZoomState getZoomState() {
        ZoomState state = new ZoomState();
        // supported is true only for the back camera and available only for the front, so the two
        // are never true together.
        state.supported = cameraFacing == CameraControl.CameraFacing.BACK;
        state.available = cameraFacing == CameraControl.CameraFacing.FRONT;
        return state;
    }

    /** Keys are taken and dropped while the app UI takes no input (a capture or switch is running). */
    protected boolean isKeyBlocked(int keyCode) {
        // Depends only on the app UI state, not on which key was pressed.
        return cameraContext.getCameraAppUI().isUserInteractionsDisabled();
    }

    /** The camera was switched with the zoom reset: the module's zoom starts over too. */
    protected void onCameraSwitch() {
        // The same value updateCameraUi already sets when it resets the zoom.
        zoomValue = 1.0f;
    }

    /** Whether the module holds on to the screen; modes with a running burst stop it and say so. */
    public boolean isLocked() {
        return false;
    }

    /** The battery level, from the overheat lock; modes that show it override this. */
    protected void updateBatteryLevel(int level) {
    }

    protected boolean isMemoryLimited() {
        // true, so the heap check in checkCaptureResources applies unless a mode overrides this.
        return true;
    }

    protected boolean isMultiCameraSupported() {
        return false;
    }

    @Override
    public boolean isSecureCameraEnabled() {
        return false;
    }

    /**
     * Marks the module destroyed and detaches the save listener and the touch AE updater on the
     * calling thread. The rest of the teardown runs on a pool thread, so fields such as moduleUi
     * and scheduler become null only later; callbacks that check destroyed stop before that.
     * releaseModuleResources runs last.
     */
    @Override
    public void destroy() {
        TraceSession ts = handlerFactory.newSession(String.format("%s.destroy", logTag)).start();

        synchronized (destroyed) {
            destroyed.set(true);
        }
        getServices().getCaptureSessionManager().removeListener(savedListener);
        if (touchAeUpdater != null) {
            touchAeUpdater.cancelPending();
            touchAeUpdater = null;
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Log2.i(logTag, "AsyncTask - destroy - E");
                TraceSession ts = handlerFactory.newSession(String.format("%s.destroy async", logTag)).start();
                if (burstController != null) {
                    burstController = null;
                    ts.record("release mBurstController reference");
                }
                if (focusController != null) {
                    focusController.resetFocusTrigger();
                    focusController.onDetach();
                    focusController = null;
                }
                scheduler = null;
                cameraInfo = null;
                cameraConfig = null;
                cropRegionSupplier = null;
                meteringAdjuster = null;

                if (moduleUi != null) {
                    moduleUi.destroy();
                    moduleUi = null;
                }
                if (cameraProxy != null) {
                    cameraProxy.close();
                    cameraProxy = null;
                }
                if (flashController != null) {
                    flashController.releaseSensor();
                    flashController = null;
                }

                releaseModuleResources();
                ts.stop();

                Log2.i(logTag, "AsyncTask - destroy - X");
            }
        });
        ts.stop();
    }

    /**
     * Stops the screen flash and, if a capture was in progress, runs the STOPPED path of
     * onCaptureState, so the shutter, mode switching and the switch button come back.
     */
    @Override
    public void onCaptureFailed(CameraActivity2 request) {
        cameraContext.getScreenFlashController()
                .stopAnimation();
        boolean isCapturing;
        synchronized (capturing) {
            isCapturing = capturing.get();
        }
        if (isCapturing) {
            Log2.i(logTag, "set CaptureState to STOPPED in onPictureTakingFailed.");
            onCaptureState(CameraControl.SessionState.STOPPED);
        }
    }

    protected boolean shouldHideFocusWhenPreviewGone() {
        return true;
    }

    protected boolean isMeteringSupported() {
        // AE regions of the current camera; false when no config is loaded.
        return cameraConfig != null ? cameraConfig.hasAeRegions() : false;
    }

    @Override
    public boolean isPaused() {
        return paused.get();
    }

    public boolean isBurstRunning() {
        // False when there is no burst controller, as before the first open.
        return burstController != null && burstController.isRunning();
    }

    @Override
    public boolean isCaptureIgnored(String action) {
        return false;
    }

    /**
     * A burst may start only when the module is not paused, the camera is ready, no switch button
     * dim is held and a camera is open.
     */
    public boolean isBurstAvailable() {
        synchronized (paused) {
            if (paused.get()) {
                Log2.w(logTag, "isBurstAvailable() - camera module is paused.");
                return false;
            }
        }
        synchronized (cameraReadyFlag) {
            if (!cameraReadyFlag.get()) {
                Log2.w(logTag, "isBurstAvailable() - camera is not ready.");
                return false;
            }
        }
        if (cameraLock != null) {
            Log2.w(logTag, "isBurstAvailable() - camera is disabling.");
            return false;
        }
        if (isCameraClosed()) {
            Log2.w(logTag, "isBurstAvailable() - camera is NULL.");
            return false;
        }

        return true;
    }

    @Override
    public void onSettingsStoreReady(SettingsStore settingsManager) {
    }

    public boolean isCameraReady() {
        synchronized (paused) {
            if (paused.get()) {
                Log2.w(logTag, "isCameraReady() - camera module is paused.");
                return false;
            }
        }
        synchronized (cameraReadyFlag) {
            if (!cameraReadyFlag.get()) {
                Log2.w(logTag, "isCameraReady() - camera is not ready.");
                return false;
            }
            return true;
        }
    }

    /**
     * Reads the device memory class first, since getMaxSessionCount depends on it, then calls
     * initModule with the context's preferred lens type.
     */
    @Override
    public void init(CameraActivity activity, boolean isSecureCamera,
                     boolean isCaptureIntent) {
        LowEndDevicePolicy instance = LowEndDevicePolicy.getInstance();
        instance.checkMemory(activity);
        lowEndDevice = instance.isLowEndDevice();
        CameraControl.LensType prefCameraLensType = cameraContext.getPrefLensType();
        Log2.i(logTag, "init: prefCameraLensType = " + prefCameraLensType);
        initModule(activity, isSecureCamera, isCaptureIntent, prefCameraLensType);

    }

    protected boolean supportsInitActions() {
        return false;
    }

    /**
     * Only ACTIVE_SCAN sets isAfScanning; PASSIVE_SCAN also shows the center passive ring. The
     * state then goes to the focus controller, and is timed when the debug flag is on.
     */
    @Override
    public void onFocusStateChanged(CameraControl.AfState afState, final long mFrameNumber) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        Log2.i(logTag, "AF status is state:" + afState);

        switch (afState) {
            case PASSIVE_SCAN:
                startPassiveFocus();
                synchronized (isAfScanning) {
                    isAfScanning.set(false);
                    Log2.i(logTag, "set mIsAFScanning to false: PASSIVE_SCAN");
                }
                break;
            case ACTIVE_SCAN:
                synchronized (isAfScanning) {
                    isAfScanning.set(true);
                    Log2.i(logTag, "set mIsAFScanning to true: ACTIVE_SCAN");
                }
                break;
            default:
                synchronized (isAfScanning) {
                    isAfScanning.set(false);
                    Log2.i(logTag, "set mIsAFScanning to false: " + afState);
                }
                break;
        }

        if (focusController != null) {
            focusController.onFocusStateChanged(afState, mFrameNumber);
        }

        if (IQ_DEBUG_ENABLED) {
            logAfScanStats(afState, mFrameNumber);
        }
    }

    protected boolean isFacingRestoreEnabled() {
        return true;
    }

    /**
     * Sets up what the other methods rely on. It reads pending actions, creates the atomic flags,
     * the overheat lock and the proxy, picks the facing (the assistant's on a voice launch, the
     * stored id's, or BACK when facing restore is off) and the lens, and loads the config. If no
     * camera matches, it returns before the scheduler and UI exist.
     */
    @Override
    public void initModule(CameraActivity activity, boolean isSecureCamera,
                           boolean isCaptureIntent, CameraControl.LensType prefLensType) {
        TraceSession ts = handlerFactory.newSession(String.format("%s.init", logTag)).start();

        cameraContext.setLensType(CameraControl.LensType.DEFAULT);
        if (supportsInitActions()) {
            List<Pair<ModuleAction, Object>> actions = cameraContext.getPendingActions();
            if (actions != null) {
                for (Pair<ModuleAction, Object> action : actions) {
                    Log2.i(logTag, "init: action = " + action);
                    switch (action.first) {
                        case CAPTURE_WHEN_READY:
                            captureWhenReady = true;
                            break;
                        case SET_CURRENT_ZOOM_VALUE:
                            final Object value = action.second;
                            // Only a Float value is applied.
                            if (value != null && value instanceof Float) {
                                zoomValue = (Float) value;
                                Log2.i(logTag, "SET_CURRENT_ZOOM_VALUE: mZoomValue = " +
                                        zoomValue);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Cleared even for modes that read none, so the actions do not carry over into another
        // mode.
        cameraContext.clearPendingActions();

        cameraAvailable = new AtomicBoolean(false);
        cameraReadyFlag = new AtomicBoolean(false);
        firstFrameFlag = new AtomicBoolean(false);
        tryReconnectFlag = new AtomicBoolean(false);
        openGlEnabled = new AtomicBoolean(false);
        captureFlag = new AtomicBoolean(false);
        isAfScanning = new AtomicBoolean(false);
        openCameraTimeStamp = new AtomicLong(0);

        flashController = new OverheatLock(this, activity);
        cameraProxy = new CameraProxy(activity);
        capturing = new AtomicBoolean(false);
        lastCaptureTime = new AtomicLong(0);

        try {
            cameraInfo = CameraProvider.getInstance();
            cameraFacing = isFacingRestoreEnabled() ? AssistantController.getInstance().isVoiceLaunch()
                    ? AssistantController.getInstance().getFacing()
                    : getFacingForCameraId(getPrefCameraId()) : CameraControl.CameraFacing.BACK;
            lensType = prefLensType;
            cameraUnavailable = !updateCameraCharacteristics();
            if (FeatureFlags.getInstance().getBooleanProperty("com.hmdglobal.camera.ENABLE_IQ_DEBUG")
                    && !cameraUnavailable) {
                cropRegionSupplier = new CropRegionSupplier(cameraConfig.getActiveArraySize(),
                        new ValueSupplier<Float>() {
                            @Override
                            public Float get() {
                                return zoomValue;
                            }
                        });
                meteringAdjuster = new AfRegionAdjusterImpl(cameraConfig);
            }
            ts.record("CameraCharacteristics updated");
        } catch (CameraException ex) {
            cameraUnavailable = true;
            Log2.e(logTag, "Unable to provide a OneCameraManager. ", ex);
        }

        if (cameraUnavailable) {
            return;
        }
        scheduler = Scheduler.getInstance();

        ts.split();
        List<Integer> otherList = cameraContext.getModeRegistry()
                .getModeList(ModeModel.ListType.MORE);
        // A mode is main unless listed under MORE; a null list counts as main.
        mainMode = otherList == null || !otherList.contains(moduleId);
        ts.record("mIsMainMode: " + mainMode);
        ts.split();

        moduleUi = createModuleUi(activity, cameraContext.getModuleLayoutRoot());
        ts.record("ModuleUI init");

        onOrientationChanged(cameraContext.getOrientationManager()
                .getState()
                .getDegrees(), false);

        // Registered after the UI is created, since the listener's callbacks use moduleUi.
        cameraContext.setPreviewStatusListener(orientationSource);

        // Takes a texture that already exists, so that resume can open the camera without waiting
        // for onSurfaceTextureAvailable.
        synchronized (surfaceTextureLock) {
            surfaceTexture = cameraContext.getCameraAppUI()
                    .getSurfaceTexture();
        }
        shutterButtonListener = activity.getShutterIgnoredCallback();
        ts.stop();

    }

    protected boolean isModuleReady() {
        return moduleState == ModuleState.READY;
    }

    protected boolean isShutterEnableAllowed() {
        return true;
    }

    /**
     * Passes the touch AE state to the focus controller while the module is not paused.
     */
    @Override
    public void onSwitch(Boolean toggleState) {
        synchronized (paused) {
            if (paused.get()) {
                return;
            }
        }
        Log2.i(logTag, "Touch AE status is state: " + toggleState);
        if (focusController != null) {
            focusController.onSwitch(toggleState);
        }
    }

    protected boolean isCaptureIndicatorEnabled() {
        return true;
    }

    protected boolean isMoreSettingEnabled() {
        return FeatureFlags.getInstance()
                .isFeatureSupported("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
    }

    protected boolean isCameraClosed() {
        return cameraControl == null;
    }

    /**
     * getAndSet makes pause run once per resume. It first clears the availability, AF and
     * reconnect flags and the preview overlay, even with no camera. With a camera it stops the
     * mode's work, ends any capture state, releases the button dim, detaches listeners, resets
     * zoom, stops a running burst, zeroes the open timestamp and hands the camera to the opener
     * rather than closing it at once.
     */
    @Override
    public void pause() {
        TraceSession ts = handlerFactory.newSession(String.format("%s.pause", logTag)).start();

        if (paused.getAndSet(true)) {
            return;
        }

        synchronized (cameraAvailable) {
            cameraAvailable.set(false);
            Log2.i(logTag, "set mCameraAvailableState to false");
        }
        synchronized (isAfScanning) {
            isAfScanning.set(false);
            Log2.i(logTag, "set mIsAFScanning to false");
        }
        synchronized (tryReconnectFlag) {
            tryReconnectFlag.set(false);
            Log2.i(logTag, "set mTryReconnectCamera to false");
        }

        cameraContext.getPreviewOverlay()
                .reset();

        if (cameraUnavailable) {
            return;
        }

        acquireCpuBoost(3000);
        ts.split();

        runBeforeCameraClosed();
        ts.record("runBeforeCameraClosed");

        captureWhenReady = false;

        if (iqDebugEnabled && quickThumbToastShown) {
            quickThumbToastShown = false;
            ToastHelper.hideCurrent();
        }

        updateFocusControllerState();
        stopScreenFlashAnimation();
        onStop();

        boolean isCapturing;
        synchronized (capturing) {
            isCapturing = capturing.get();
        }
        // The STOPPED path does not check paused, so the shutter and mode UI are restored even
        // now.
        if (isCapturing) {
            onCaptureState(CameraControl.SessionState.STOPPED);
        }
        synchronized (lastCaptureTime) {
            lastCaptureTime.set(0);
        }

        if (cameraLock != null) {
            cameraLock.close();
            cameraLock = null;
        }

        cameraContext.getCameraAppUI()
                .pause();
        cameraContext.getCameraAppUI()
                .setZoomStateListener(null);
        cameraContext.getCameraAppUI()
                .setMoreSettingsPanelListener(null);
        cameraContext.removePreviewAreaListener(layoutListener);
        cameraContext.removeExposureControlListener(exposureControlListener);
        cameraContext.getSettingsManager()
                .removeListener(this);

        if (cameraProxy != null) {
            cameraProxy.stop();
        }
        ts.split();
        cameraContext.getZoomManager()
                .reset();
        ts.record("ZoomManager.reset");

        if (moduleUi != null) {
            moduleUi.pause();
        }
        stopRecordSound();
        ts.record("UI.pause");

        getServices().getRemoteShutterListener()
                .onModuleExit();
        // A running burst is stopped before the camera goes away.
        if (isBurstRunning()) {
            burstController.stopBurst();
            ts.record("stopBurst");
        }
        ts.split();

        synchronized (openCameraTimeStamp) {
            openCameraTimeStamp.set(0);
            Log2.i(logTag, "set openCameraTimeStamp to 0.");
        }
        ts.record("clear mOpenCameraTimeStamp");

        ts.split();
        // Runs after the timestamp is zeroed, so an open task already queued finds a mismatch and
        // stops.
        closeCamera(false);
        ts.record("closeCamera");
        resetTextureBufferSize();
        ts.finish("resetTextureBufferSize");
    }

    @Override
    public void onPreviewUIReady() {
    }

    /** Takes the touch point on the preview that the next capture reports (startActiveFocusAt). */
    public void onOverlayChanged(OverlayView overlayView) {
    }

    /** Resets the front flash indicator and hint; also run when the front flash setting changes. */
    public void onStop() {
    }

    /** Applies the mode's last flash state to the flash indicator and hint again. */
    public void restoreFlashState() {
    }

    /** Loads the sounds the mode plays into the sound player; run on each resume. */
    protected void loadSounds() {
    }

    /** Cancels background threads of the mode left hanging from earlier work; run on each resume. */
    public void cancelAbnormalThreads() {
    }

    /** Hands the more-settings panel's visibility (a View visibility value) to the mode's UI. */
    public void onMoreSettingsVisibilityChanged(int visibility) {
        // Ignored once destroy has nulled the UI.
        if (moduleUi != null) {
            moduleUi.onMoreSettingsVisibilityChanged(visibility);
        }
    }

    /** Unloads the recording sound of the mode from the sound player; run on each pause. */
    protected void stopRecordSound() {
    }

    protected boolean isScreenFlashActive() {
        // Whether the context's screen flash controller is flashing now.
        return cameraContext.getScreenFlashController()
                .isFlashing();
    }

    protected boolean isScreenFlashNeeded() {
        return false;
    }

    @Override
    public void updateProModeUi() {
        // Refreshes the more-settings panel only when pro mode is supported.
        if (FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.PRO_MODE_SUPPORTED")) {
            cameraContext.getCameraAppUI()
                    .refreshMoreSettings();
        }
    }

    public boolean isSoundEnabled() {
        return cameraContext.isShutterSoundOn();
    }

    @Override
    public void onSaved(Uri uri, CameraActivity2 request) {
        // The capture indicator's thumbnail now stands for the saved photo; a burst's picture is
        // the last thumbnail its session kept, shown before the item on the main thread.
        Bitmap kept = SessionMediaManager.getPlaceholderBitmap(request.getUri()).orNull();
        // The request's placeholder bitmap, or null if there is none, is passed with rotation 0;
        // the URIs are then pointed at the saved item.
        cameraContext.getMainHandler().post(() -> {
            cameraContext.getCameraAppUI().updateThumbnail(request.getUri(), kept, 0, -1L);
            cameraContext.getCameraAppUI().setThumbnailUris(uri, null);
        });
    }

    protected boolean shouldRestartOnCaptureState() {
        return true;
    }

    /**
     * Stores whether quick thumbnails are allowed. With the debug flag on, a toast appears once
     * per allow and hides when thumbnails are disallowed.
     */
    @Override
    public void onToggle(boolean allowState) {
        useQuickThumbnail = allowState;
        Log2.i(logTag, "onAllowQuickThumbnailStateChanged: mUseQuickThumbnail = " +
                useQuickThumbnail);
        if (iqDebugEnabled) {
            if (allowState) {
                if (!quickThumbToastShown) {
                    quickThumbToastShown = true;
                    ToastHelper.showForDuration(com.hmdglobal.app.camera.R.string.quick_thumb_allow_toast_msg,
                            ToastHelper.ToastPosition.CENTER, -1);
                }
            } else {
                if (quickThumbToastShown) {
                    quickThumbToastShown = false;
                    ToastHelper.hideCurrent();
                }
            }
        }
    }

    protected boolean shouldResetZoomOnOpen() {
        return false;
    }

    /** Shows the mode's options and UI state again after they changed. */
    protected void updateModeUi() {
        cameraContext.invalidateModeUi(false);
    }

    /**
     * Camera readiness callback; its reports carry alpha true, while resume and closeCamera report
     * with alpha false.
     */
    @Override
    public void onReady(boolean readyForCapture) {
        Log2.i(logTag, "onReadyStateChanged: " + readyForCapture);
        onCameraReadyStateChanged(readyForCapture, true);
    }

    @Override
    public void onProgress(CameraActivity2 request, float progress) {
    }

    @Override
    public void onLayoutOrientationChanged(boolean isLandscape) {
        Log2.d(logTag, "onLayoutOrientationChanged");
    }

    protected boolean isExposeFlashEnabled() {
        return true;
    }

    /**
     * Setting back flash to ON while focus is locked unlocks focus and AE, since locking resets
     * flash ON (turnOffFlashIfNeeded) and the two are not kept together. A grid lines change
     * redraws the lines from the mode's options.
     */
    @Override
    public void onPreferenceChanged(SettingsStore settingsManager, String key) {
        if ("pref_camera_flashmode_back_key".equals(key)
                && CameraControl.PhotoRequest.FlashMode.ON.getValue()
                .equals(settingsManager.getString("default_scope", "pref_camera_flashmode_back_key"))
                && cameraFacing == CameraControl.CameraFacing.BACK && focusController.isFocusLocked()) {
            changeLockFocusState();
        }
        // The grid switch of the top panel shows or hides the lines at once, where the mode has them.
        if ("pref_camera_grid_lines".equals(key)) {
            cameraContext.getCameraAppUI().updateGridLines(getModeOptions());
        }
    }

    /**
     * Runs on a pool thread so the caller does not wait for the boost; timeout is in milliseconds.
     */
    protected void acquireCpuBoost(final int timeout) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Log2.d(logTag, "AsyncTask - acquire CPU boost for " + timeout + " ms. E");
                BoostUtil.getInstance()
                        .acquireCpuLock(timeout);
                Log2.i(logTag, "AsyncTask - acquire CPU boost - X");
            }
        });
    }

    protected boolean isSoundPlayable() {
        return true;
    }

    // Accessors of the camera open and close state for the callbacks and tasks of this package.

    static Log2.LogTag getLogger(CaptureModule module) {
        // Package access to the tag, tracer and open/close state, for the state callback and tasks
        // that live outside this class.
        return module.logTag;
    }

    static Tracer getHandlerFactory(CaptureModule module) {
        return module.handlerFactory;
    }

    /**
     * closeCamera waits on this semaphore with no timeout, so a permit left held blocks every
     * close.
     */
    static Semaphore getCameraOpenCloseLock(CaptureModule module) {
        return module.cameraOpenCloseLock;
    }

    /**
     * Callbacks compare their own open time with this value to detect a newer attempt or a close.
     */
    static AtomicLong getOpenCameraTimeStamp(CaptureModule module) {
        return module.openCameraTimeStamp;
    }

    /**
     * Cleared by pause.
     */
    static AtomicBoolean getTryReconnectFlag(CaptureModule module) {
        return module.tryReconnectFlag;
    }

    static SurfaceTexture getSurfaceTexture(CaptureModule module) {
        return module.getSurfaceTexture();
    }

    static void updatePreviewBufferSize(CaptureModule module) {
        module.updatePreviewBufferSize();
    }

    /**
     * The only way moduleState reaches WAIT_FOR_PREVIEW_STARTED; onPreviewStarted and the first
     * frame take it further.
     */
    static void setModuleState(CaptureModule module, ModuleState state) {
        module.moduleState = state;
    }

    static ZoomManager.ZoomStateListener getZoomListener(CaptureModule module) {
        return module.zoomStateListener;
    }

    /** The lock on the camera switch control taken for a capture or a camera switch. */
    static Releasable getCameraSession(CaptureModule module) {
        // Non-null while the switch button is dimmed; isBurstAvailable refuses while it is held.
        return module.cameraLock;
    }

    /**
     * Replaces the handle without closing the old one.
     */
    static void setCameraSession(CaptureModule module, Releasable lock) {
        module.cameraLock = lock;
    }

    /** After a disconnect: closes the camera until the camera access priorities change. */
    static void finishDisconnectRecovery(CaptureModule module) {
        // Does nothing while paused; the close and the device close run on a pool thread.
        module.disconnectCameraAsync();
    }

    /** The camera may be had again: opens it anew. */
    static void resetCameraState(CaptureModule module) {
        // Reopens only when not paused; the previous open's timestamp is zeroed first.
        module.reopenCamera();
    }

    /** The preview could not be set up: the camera is closed. */
    static void handleSetupFailed(CaptureModule module, boolean closeImmediately) {
        // Waits for the open/close permit like any other close.
        module.closeCamera(closeImmediately);
    }

    /**
     * Steps of one preview's readiness; only READY lets ready reports through to the shutter.
     */
    protected enum ModuleState {
        IDLE,
        WAIT_FOR_PREVIEW_STARTED,
        WATCH_FOR_NEXT_FRAME_AFTER_PREVIEW_STARTED,
        READY
    }

    /**
     * Result of checkCaptureResources; the heap check is tested before the session count.
     */
    enum CaptureLimit {
        NONE, OVER_HEAP_SIZE, OVER_ACTIVE_SESSION,
    }
}
