/*
 * Drives one burst recording through a DirectorEngine. startRecording builds, configures and
 * starts the engine, then passes the UI work to the facade executor. onBurstCompleted stops and
 * releases the engine and schedules the thumbnail-and-finish step, while onBurstError schedules
 * ErrorCleanupTask at most once per recording. The facade's cameraRecordingLock is held across
 * engine creation and start, and again across stop and release, so those two phases never overlap.
 * startRecording must run before the other callbacks, because it creates the burstStopping flag
 * they lock on.
 */
package app.burst;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.SparseArray;

import app.cyvitor.DirectorEngine;
import app.cyvitor.DirectorEngineFactory;
import app.camera.CameraActivity2;
import app.camera.RecordingConfig;
import app.camera.VideoRecordListener;
import app.camera.util.AppContext;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import camera.burst.BurstController;
import app.capture.BurstListener;

import com.android.camera.SecondaryPreview;

import logging.Log2;

import trace.TraceSession;
import trace.Tracer2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import async.CompositeDisposable;
import observable.Setting;

// Burst callbacks that drive the DirectorEngine recording.
class BurstRecordingCallback implements BurstListener {

    /**
     * Recorder that owns the shared recording state (start time, lock, executor, duration and size
     * values), which this class and its helper tasks all read and write.
     */
    final VideoMuxerFacade facade;

    final RecordingConfig config;

    final CameraActivity2 cameraActivity;

    /**
     * Orientation hint passed both to the engine and to the preview renderer's surface.
     */
    final int orientation;

    /**
     * Used only in log messages and in the engine error path.
     */
    final String videoFilename;

    /**
     * Receives the progress, duration, stop and error reports; error code 4 means a single-frame
     * recording and -1 means any other failure.
     */
    final VideoRecordListener recordListener;

    /**
     * Its orientation is read later by StartRecordingTask and SaveThumbnailTask.
     */
    final DialogManager.DialogState dialogState;

    /**
     * A front-facing value makes StartRecordingTask mirror the captured frame.
     */
    final CameraControl.CameraFacing facing;

    // Prevent onBurstError()'s exec twice.
    private AtomicBoolean burstStopping;

    /**
     * Created in startRecording and set back to null by releaseDirectorEngine; between those two
     * points LogSpeedChangeTask reaches it through getDirectorEngine.
     */
    private DirectorEngine directorEngine;

    /**
     * Uptime in milliseconds when the latest pause began; read on resume to shift
     * facade.startTime.
     */
    private long pauseStartTime;

    /**
     * Secondary preview taken from the session provider in startRecording; it may be null, and
     * every use checks for that.
     */
    private SecondaryPreview previewRenderer;

    /**
     * Collects the listener registrations and the DurationResetListener made in startRecording;
     * closed when the recording ends or fails.
     */
    private CompositeDisposable disposables;

    /**
     * Package getters let the helper tasks reach this recording's engine, registrations and
     * renderer.
     */
    DirectorEngine getDirectorEngine(){
        return directorEngine;
    }
    CompositeDisposable getDisposables() {
        return this.disposables;
    }

    SecondaryPreview getPreviewRenderer() {
        return this.previewRenderer;
    }

    /**
     * Called by ErrorCleanupTask; releaseDirectorEngine does nothing when no engine exists, so
     * calling it again has no further effect.
     */
    void releaseResources() {
        releaseDirectorEngine();
    }

    BurstRecordingCallback(
            VideoMuxerFacade videoMuxerFacade,
            RecordingConfig config,
            CameraActivity2 cameraActivity,
            int orientationHint,
            String videoFilename,
            VideoRecordListener recordListener,
            DialogManager.DialogState dialogState,
            CameraControl.CameraFacing facing) {
        this.facade = videoMuxerFacade;
        this.config = config;
        this.cameraActivity = cameraActivity;
        this.orientation = orientationHint;
        this.videoFilename = videoFilename;
        this.recordListener = recordListener;
        this.dialogState = dialogState;
        this.facing = facing;
        this.disposables = new CompositeDisposable();
    }

    /**
     * Engine error callback installed in startRecording; it logs the code and routes it into
     * onBurstError, so engine errors share the same once-only cleanup path.
     */
    private void onDirectorError(String videoFilename, int what) {
        Log2.info(VideoMuxerFacade.getTag(), "onError : what = " + what + ", VideoFilename = " + videoFilename);
        onBurstError(new RuntimeException("DirectorEngine error : " + what));
    }

    // ==================================================
    //            DirectorEngine callbacks
    // ==================================================

    private void onPauseStateChanged(Setting<Boolean> enabledSetting) {
        // Pause changes that arrive after the burst has stopped are ignored.
        if (!facade.isRunning()) {
            return;
        }

        // A flag value of true means paused.
        final boolean paused = enabledSetting.get();
        facade.uiController.onPauseRequested(paused);
        if (paused) {
            directorEngine.pause();
            pauseStartTime = SystemClock.uptimeMillis();
        } else {
            directorEngine.resume();
            // Example: paused at uptime 10000 and resumed at 13000 gives 3000, so startTime moves
            // 3000 ms later and the shown time leaves out the pause.
            long pauseDuration = SystemClock.uptimeMillis() - pauseStartTime;
            facade.startTime += pauseDuration;
            facade.updateRecordingTime();

            // The limitation check might be stopped by pausing, restart it.
            facade.scheduleStopTimer();
        }
        // The UI is told twice: onPauseRequested before the engine call and onRecordPaused after
        // it.
        facade.uiController.onRecordPaused(paused);
    }

    /**
     * Finishes the engine and clears the reference under a trace; called from onBurstCompleted's
     * finally block and from ErrorCleanupTask.
     */
    private void releaseDirectorEngine() {
        Log2.debug(VideoMuxerFacade.getTag(), "Releasing DirectorEngine : " + (directorEngine != null));

        if (directorEngine != null) {
            TraceSession trace = Tracer2.getInstance().startTrace("release DirectorEngine");

            directorEngine.finish();
            trace.mark("DirectorEngine release");

            directorEngine = null;

            trace.stop();
        }
    }


    // ===========================================
    //        BurstCaptureCommand callbacks
    // ===========================================

    @Override
    public void startRecording() {

        Log2.info(VideoMuxerFacade.getTag(), "onBurstStarted. capture module: " + facade.captureMode);

        // A fresh flag for each recording; onBurstCompleted and onBurstError synchronize on this
        // object, so it must exist before either of them runs.
        burstStopping = new AtomicBoolean(false);

        // The provider's value is cast to SecondaryPreview and may be null.
        previewRenderer = (SecondaryPreview) facade.session.getSessionProvider().get();

        TraceSession trace = Tracer2.getInstance().startTrace("startRecording");

        // Prepare the capture setting and create the directorEngine and start the camera
        final CamcorderProfile profile = facade.session.getProfile();
        final int captureRate = facade.session.getCaptureRate();

        // Time-lapse mode runs without HD mode, which also turns audio off in the engine arguments
        // below; every other mode keeps HD, and audio then follows config.isAudioEnabled().
        final boolean isHdMode;
        switch (facade.captureMode) {
            case DIV_TIMELAPSE:
                isHdMode = false;
                break;
            default:
                isHdMode = true;
                break;
        }

        // The speed is read once here and decides between the auto curve and manual speed for the
        // whole recording.
        final CameraControl.SlowMotionSpeed speed = facade.getSpeedSetting().get();

        Log2.info(VideoMuxerFacade.getTag(), "isAutoSpeed: " + speed.isAuto());
        try {
            // Waits at most 2500 ms for a lock that a stopping recording may still hold. On
            // timeout or interrupt the burst fails without holding the lock, so nothing releases
            // it on these paths.
            if (!facade.cameraRecordingLock.tryAcquire(
                    2500L,
                    TimeUnit.MILLISECONDS)) {
                trace.checkpoint("aquire mCameraRecordingLock fail");
                Log2.error(VideoMuxerFacade.getTag(), "aquire mCameraRecordingLock fail");
                onBurstError(new RuntimeException("aquire mCameraRecordingLock fail"));
                return;
            }
            trace.mark("mCameraRecordingLock aquired.");
        } catch (InterruptedException ex) {
            Log2.exception(VideoMuxerFacade.getTag(), "Interrupted while waiting to acquire mCameraRecordingLock.", ex);
            trace.checkpoint("Interrupted while waiting to acquire mCameraRecordingLock.");
            onBurstError(ex);
            return;
        }

        try {
            // With a descriptor future, the engine writes to that file descriptor, and get()
            // blocks until the descriptor is available; otherwise it writes to the absolute path
            // of the activity's image source file.
            if (config.getDescriptorFuture() != null) {
                directorEngine = DirectorEngineFactory.createEngine(
                        AppContext.getInstance().getContext(),
                        profile,
                        captureRate,
                        VideoMuxerFacade.getRecordingSurface(facade),
                        0,
                        isHdMode && config.isAudioEnabled(),
                        speed.isAuto(),
                        ((ParcelFileDescriptor) config.getDescriptorFuture().get()).getFileDescriptor());
            } else {
                directorEngine = DirectorEngineFactory.createEngineForPath(
                        AppContext.getInstance().getContext(),
                        profile,
                        captureRate,
                        VideoMuxerFacade.getRecordingSurface(facade),
                        0,
                        isHdMode && config.isAudioEnabled(),
                        speed.isAuto(),
                        cameraActivity.getImageSourceValue().getFile().getAbsolutePath());
            }
        } catch (Exception e) {
            // Creation failures, including a failed descriptor future, release the lock here
            // because the later finally block is never reached.
            Log2.exception(VideoMuxerFacade.getTag(), "DirectorEngine creation fail", e);
            trace.checkpoint("DirectorEngine creation fail");
            facade.cameraRecordingLock.release();
            trace.checkpoint("mCameraRecordingLock release");
            onBurstError(e);
            return;
        }
        trace.mark("DirectorEngine init");

        // Register DurationResetListener to clear the duration later.
        disposables.add(new DurationResetListener(this));

        // Auto speed hands the engine a fixed curve and ignores later setting changes; manual
        // speed applies the current multiplier and registers LogSpeedChangeTask to follow changes.
        if (speed.isAuto()) {
            SparseArray<Float> scriptMap = new SparseArray<>();
            // Keys are appended in increasing order, which SparseArray.append handles by adding
            // each one at the end.
            scriptMap.append(300, CameraControl.SlowMotionSpeed.SPEED_10X.getMultiplier());
            scriptMap.append(900, CameraControl.SlowMotionSpeed.SPEED_15X.getMultiplier());
            scriptMap.append(1800, CameraControl.SlowMotionSpeed.SPEED_30X.getMultiplier());
            scriptMap.append(3600, CameraControl.SlowMotionSpeed.SPEED_60X.getMultiplier());
            scriptMap.append(7200, CameraControl.SlowMotionSpeed.SPEED_120X.getMultiplier());
            scriptMap.append(14400, CameraControl.SlowMotionSpeed.SPEED_240X.getMultiplier());

            directorEngine.setSpeedCurve(scriptMap);
            trace.mark("setAutoSpeedScript: " + scriptMap.toString());
        } else {
            disposables.add(facade.getSpeedSetting().addListener(
                    new LogSpeedChangeTask(this), com.google.common.util.concurrent.MoreExecutors.directExecutor()));

            directorEngine.setSpeed(facade.getSpeedSetting().get().getMultiplier());

            trace.mark("setVideoSpeed: " + facade.getSpeedSetting().get().getMultiplier());
        }

        // Location is optional, and its coordinates are narrowed to float.
        Location location = cameraActivity.getLocation();
        if (location != null) {
            directorEngine.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            trace.mark("setLocation: " + location.toString());
        }

        // Set file length limit. min(duration/maxFileSize)
        long maxDuration = config.getMaxDuration();
        long maxFileSize = config.getMaxFileSize();
        if (maxFileSize > 0) {
            // exclude driver space
            maxFileSize -= 50000000L;
            long stopSize = (maxDuration <= 0 || maxDuration >= maxFileSize) ? maxFileSize : maxDuration;
            facade.getMaxFileSizeRef().update(stopSize);
            // A failure to set the size limit is only logged, and recording continues without it.
            try {
                directorEngine.setMaxFileSize(stopSize);
                trace.mark("setMaxFileSize: " + stopSize);
            } catch (RuntimeException e) {
                Log2.warn(VideoMuxerFacade.getTag(), "setMaxFileSize error : " + e);
            }
        }

        facade.maxDuration = config.getRotation();
        // Zero or a negative value sets no duration limit on the engine.
        if (facade.maxDuration > 0) {
            directorEngine.setMaxDuration(facade.maxDuration);
            trace.mark("setMaxDuration: " + facade.maxDuration);
        }

        directorEngine.setOrientationHint(orientation);
        trace.mark("setOrientationHint: " + orientation);
        directorEngine.setCallback(what -> onDirectorError(videoFilename, what));
        trace.mark("setOnErrorListener done");

        // Set listener to update UI and the media file size.
        directorEngine.setListener(new RecordingEventListener(this));
        trace.mark("setOnInfoListener done");

        // Points the renderer at the persistent surface; ensureFrameRenderer creates that holder
        // under the same session-provider check that yields this renderer.
        if (previewRenderer != null) {
            previewRenderer.setSurface(facade.getPersistentSurfaceRef().get().getSurface(), orientation);
        }

        // Start the media engine.
        try {
            // The finally block releases the lock whether start succeeds or throws, so the lock
            // covers setup only.
            directorEngine.start();
            trace.mark("mDirectorEngine start OK");
        } catch (RuntimeException e) {
            trace.mark("mDirectorEngine start fail");
            Log2.exception(VideoMuxerFacade.getTag(), "Could not start DirectorEngine. ", e);
            onBurstError(e);
            return;
        } finally {
            facade.cameraRecordingLock.release();
            trace.checkpoint("mCameraRecordingLock release");
        }

        // -1 marks the start time as unknown until UpdateFirstFrameTimeTask stores the uptime of
        // the first frame.
        facade.startTime = -1L;
        recordListener.onProgress(SystemClock.uptimeMillis(), 1.0F);
        facade.nearLimit = false;

        // The enabled flag is the pause switch; its listener runs onPauseStateChanged on the
        // facade executor and is closed together with the other disposables.
        Setting<Boolean> pauseSetting = facade.session.getEnabledFlag();
        if (pauseSetting != null) {
            disposables.add(pauseSetting.addListener(
                    () -> onPauseStateChanged(pauseSetting), facade.executor));
        }

        // Update the UI as the last step of this procedure.
        facade.executor.execute(new StartRecordingTask(this));
    }

    /**
     * Normal stop path. It returns at once when an error has already claimed the stop, so the
     * cleanup done by ErrorCleanupTask is not repeated here.
     */
    @Override
    public void onBurstCompleted(BurstController.ErrorCode errorCode) {
        Log2.info(VideoMuxerFacade.getTag(), "onBurstCompleted: errorCode = " + errorCode );
        synchronized (burstStopping) {
            if (burstStopping.get()) {
                return;
            }

            // Take the last frame for the thumbnail.
            Bitmap curBitmap = facade.lastFrame;
            // Takes the frame captured by StartRecordingTask and clears it, so the frame is used
            // only once.
            facade.lastFrame = null;

            TraceSession trace = Tracer2.getInstance().startTrace("stopRecording");

            try {
                // Unlike startRecording, this waits with no timeout until any setup holding the
                // lock has finished.
                facade.cameraRecordingLock.acquire();
                trace.mark("mCameraRecordingLock aquired.");
            } catch (InterruptedException ex) {
                Log2.exception(VideoMuxerFacade.getTag(), "Interrupted while waiting to acquire mCameraRecordingLock.", ex);
                trace.checkpoint("Interrupted while waiting to acquire mCameraRecordingLock.");
                onBurstError(ex);
                return;
            }

            if (previewRenderer != null) {
                // Stop the renderer before stop the media engine.
                previewRenderer.startPreview();
                trace.mark("PreviewRenderer stop ok");
            }

            boolean noSave;
            try {
                directorEngine.stop();
                trace.mark("mDirectorEngine stop");

                // The duration is in milliseconds, as last reported through
                // RecordingEventListener.updateDuration. At 30 fps one frame lasts about 33 ms, so
                // 33 or less counts as a single-frame recording: error 4 is reported and no
                // thumbnail is saved.
                long timestamp = facade.getDurationRef().get();
                // check time for 1 frame.
                if (timestamp <= 33) {
                    Log2.error(VideoMuxerFacade.getTag(), "Only 1 frame recorded, report record fail.");
                    trace.mark("Only 1 frame recorded, report record fail.");
                    recordListener.onError(4);
                    noSave = true;
                } else {
                    recordListener.onDurationChanged(timestamp);
                    recordListener.onStop();
                    noSave = false;
                    trace.mark("recordListener.onVideoRecordEnd");
                }

            } catch (RuntimeException e) {
                Log2.exception(VideoMuxerFacade.getTag(), "stop fail", e);
                trace.mark("mDirectorEngine stop fail");
                recordListener.onError(-1);
                noSave = true; // No save, so we don't have thumbnail.
            } finally {
                // Closes the pause and speed listener registrations before the engine reference
                // becomes null; the lock is released only after the engine has finished.
                disposables.close();
                releaseDirectorEngine();
                trace.mark("mDirectorEngine release");
                facade.cameraRecordingLock.release();
                trace.checkpoint("mCameraRecordingLock release");
            }
            // The thumbnail is saved only when the stop produced a usable recording; either way,
            // this task reports the end.
            facade.executor.execute(new SaveThumbnailTask(this, !noSave, curBitmap));
        }
    }

    /**
     * May be called from any thread. getAndSet lets only the first call for each recording
     * schedule ErrorCleanupTask; later calls only log.
     */
    public void onBurstError(Exception error) {
        Log2.error(VideoMuxerFacade.getTag(), "onBurstError : error = " + error + ", VideoFilename = " + videoFilename);
        synchronized (burstStopping) {
            if (!burstStopping.getAndSet(true)) {
                facade.executor.execute(new ErrorCleanupTask(this));
            }
        }
    }
}
