/*
 * Drives burst video recording from the main thread. startBurst moves a state machine from IDLE to
 * RUNNING, builds a VideoBurstRecorder wrapped in a BurstRequest, sets up a MediaEncodingPipeline
 * when location is enabled, and hands the pipeline to the BurstController. stopBurst moves RUNNING
 * to STOPPING and asks the controller to stop; helper tasks later return the state to IDLE and
 * call finishRecording. setCallback must run before a muxer-path start, because that path reads
 * session and the frame renderer's surface. While running, updateRecordingTime reschedules itself
 * about once a second to refresh the time text.
 */
package app.burst;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.Surface;

import app.camera.CameraActivity2;
import app.camera.RecordingConfig;
import app.camera.VideoRecordListener;
import app.camera.util.VideoUtils;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraContext;
import app.camera3.DialogManager;

import camera.burst.BurstController;
import camera.burst.BurstLifecycle;
import camera.burst.CameraPipeline;
import camera.burst.CaptureCallbacksHolder;

import logging.Log2;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import async.Scheduler;

public class VideoRecorder implements CaptureCallbacksHolder {
    /**
     * Package-visible so the helper tasks log under the same tag.
     */
    static final Log2.LogTag logTag = new Log2.LogTag("VideoFacadeImpl");
    final OzoManager ozoManager;
    /**
     * Zero turns off the near-limit check in updateRecordingTime.
     */
    protected int maxDuration;
    /**
     * Last near-limit value sent to the listener, so onNearLimitChanged fires only when the value
     * changes.
     */
    protected boolean nearLimit;
    // A lock making sure the camera is not in use by another thread.
    protected final Semaphore cameraRecordingLock = new Semaphore(1, true);
    /**
     * Null until ensureFrameRenderer creates a renderer, and null again after
     * releaseFrameRenderer.
     */
    final AtomicReference<PersistentInputSurfaceHolder> frameRenderer = new AtomicReference<>();
    /**
     * Cleared by cancel and by ErrorTask.
     */
    protected Bitmap lastFrame = null;
    /**
     * Every move uses compareAndSet, so only one caller wins each step: IDLE to RUNNING in
     * startBurst, RUNNING to STOPPING in stopBurst, and STOPPING to IDLE in the tasks.
     */
    protected final AtomicReference<RecordState> recordState = new AtomicReference<>(RecordState.IDLE);
    protected final CameraContext camera;
    protected final Scheduler executor;
    protected final OneCameraCaptureSetting.CaptureMode captureMode;
    protected final RecordListener uiController;
    /**
     * startBurst accepts no start until setBurstController has stored a controller here.
     */
    private final AtomicReference<BurstController> burstController = new AtomicReference<>(null);
    protected app.burst.RecordingConfig session;
    long mediaStartTime = 0;
    int minDuration = 1000;
    private final BurstLifecycle lifecycle;
    protected MediaEncodingPipeline muxer;
    /**
     * A value of -1 makes updateRecordingTime show zero time instead of elapsed time.
     */
    protected long startTime;
    /**
     * Chosen again on each start; ErrorTask reads it to decide which resources to release.
     */
    protected boolean usingMediaCodec = false;

    public VideoRecorder(CameraContext camera, BurstLifecycle lifecycle, RecordListener uiController, OneCameraCaptureSetting.CaptureMode captureMode) {
        this.camera = camera;
        this.executor = Scheduler.getInstance();
        this.lifecycle = lifecycle;
        this.uiController = uiController;
        this.captureMode = captureMode;
        ozoManager = OzoManager.getInstance(camera.getContext());
    }

    @Override
    public void cancel() {
        // Waits for the recording lock before releasing the frame renderer. The renderer is
        // released in finally even when the wait is interrupted, but the lock is released only if
        // it was taken.
        Log2.verbose(logTag, "release E");
        lastFrame = null;
        boolean acquired = false;
        try {
                cameraRecordingLock.acquire();
                acquired = true;
                Log2.verbose(logTag, "release: mCameraRecordingLock aquired.");
        } catch (InterruptedException e) {
            Log2.errorWithThrowable(logTag, "Interrupted while waiting to acquire mCameraRecordingLock.", e);
        } finally {
            releaseFrameRenderer();
            if (acquired) {
                cameraRecordingLock.release();
                Log2.verbose(logTag, "release: mCameraRecordingLock release.");
            }
        }
        Log2.verbose(logTag, "release X");
    }

    @Override
    public boolean stopBurst() {
        // Returns true only for the call that moves RUNNING to STOPPING; calls made while IDLE or
        // already STOPPING change nothing and return false.
        Scheduler.checkMainThread();
        boolean isStopTriggered = false;
        if (recordState.compareAndSet(RecordState.RUNNING, RecordState.STOPPING)) {
            uiController.onBurstStopping();
            BurstController controller = this.burstController.get();
            // The state is RUNNING only after startBurst saw a non-null controller.
            controller.stop();
            isStopTriggered = true;
        }
        return isStopTriggered;
    }

    @Override
    public void startBurst(CameraActivity2.SessionSource captureSessionProvider, DialogManager.DialogState dialogState, CameraControl.CameraFacing facing, int imageRotation) {
        Scheduler.checkMainThread();
        // A burst controller must be set first. The compare-and-set from IDLE rejects a start
        // while a recording is RUNNING or STOPPING.
        if ((this.burstController.get() != null) && this.recordState.compareAndSet(RecordState.IDLE, RecordState.RUNNING)) {
            final CameraActivity2 captureSession = captureSessionProvider.getSession();
            // Each early return puts the state back to IDLE so a later start can still succeed.
            if (captureSession == null) {
                Log2.error(logTag, "Cannot start record : captureSession is null");
                this.recordState.set(RecordState.IDLE);
                return;
            }
            CameraActivity2.SessionCallback params = captureSession.getParameters();
            if (!(params instanceof RecordingConfig)) {
                this.recordState.set(RecordState.IDLE);
                return;
            }
            final RecordingConfig recConf = (RecordingConfig) params;
            final VideoRecordListener recordListener = recConf.getSource();
            final String videoFilename = (recConf.getDescriptorFuture() != null) ? "null"
                : captureSession.getImageSourceValue().getFile().getAbsolutePath();
            lifecycle.onStart();
            uiController.onBurstStarting();
            Log2.debug(logTag, "Starting burst. Device orientation: " + dialogState.getOrientation() + " image orientation: " + imageRotation);

            CameraPipeline burst = createBurstCapture(dialogState, facing, captureSession, recConf, imageRotation, videoFilename, recordListener);
            // recConf.isLocationEnabled() selects the MediaEncodingPipeline path. Otherwise
            // VideoBurstRecorder builds a MediaRecorder in startBurst.
            usingMediaCodec = recConf.isLocationEnabled();

            if (usingMediaCodec) {
                muxer = new MediaEncodingPipeline();
                // configure reads the profile from session and the surface from the frame
                // renderer, and both come from setCallback.
                muxer.configure(session, session.getProfile(), this.frameRenderer.get().getSurface());
                try {
                    // A failed muxer creation fails the start as a failed burst start does below,
                    // so capture never starts without a file to write.
                    muxer.createMuxer(((ParcelFileDescriptor) recConf.getDescriptorFuture().get()).getFileDescriptor());
                } catch (Exception e) {
                    Log2.error(logTag, "createMediaMuxer failed : " + e);
                    // The state is RUNNING here, so stopBurst moves it to STOPPING and the
                    // compare-and-set below lands on IDLE before the listener gets error -1.
                    stopBurst();
                    this.recordState.compareAndSet(RecordState.STOPPING, RecordState.IDLE);
                    finishRecording();
                    recordListener.onError(-1);
                    return;
                }
                // The same audio source choice is made again in VideoBurstRecorder.startBurst, which
                // also attaches the effect.
                if (ozoManager.isReady() && recConf.isAudioEnabled())
                    muxer.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
                else
                    muxer.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }

            try {
                // A throw here unwinds the same way as a muxer failure.
                this.burstController.get().startBurst(null, burst, captureSession);
            } catch (Exception ex) {
                Log2.error(logTag, "start record fail : " + ex);
                stopBurst();
                this.recordState.compareAndSet(RecordState.STOPPING, RecordState.IDLE);
                finishRecording();
                recordListener.onError(-1);
            }
        } else {
            Log2.error(logTag, "Cannot start burst.");
        }
    }

    @Override
    public Surface getPreviewSurface() {
        // Returns null until a frame renderer exists.
        return frameRenderer.get() != null ? frameRenderer.get().getSurface() : null;
    }

    @Override
    public void setBurstController(BurstController controller) {
        this.burstController.set(controller);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void setCallback(Callback config) {
        // The cast throws ClassCastException for a callback that is not this package's
        // RecordingConfig.
        session = (app.burst.RecordingConfig) config;
        ensureFrameRenderer();
    }

    @Override
    public boolean isRunning() {
        return recordState.get() == RecordState.RUNNING;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    protected CameraPipeline createBurstCapture(DialogManager.DialogState dialogState, CameraControl.CameraFacing facing, CameraActivity2 captureSession, RecordingConfig recConf, int imageRotation, String videoFilename, VideoRecordListener recordListener) {
        // Subclasses may override this to supply another pipeline; the default gives the
        // VideoBurstRecorder this recorder and the start parameters.
        return new BurstRequest(new VideoBurstRecorder(this, recConf, facing, dialogState, imageRotation, recordListener, captureSession, videoFilename));
    }

    protected long getRecordedDuration() {
        // -1 means no recorded duration is known, so updateRecordingTime falls back to elapsed
        // time.
        return -1;
    }

    protected PersistentInputSurfaceHolder createFrameRenderer() {
        // Reads session, so it must not run before setCallback.
        return new PersistentInputSurfaceHolder(session.getProfile(), camera.getContext(), camera.getFatalErrorHandler());
    }

    protected void ensureFrameRenderer() {
        // When the session already supplies a provider holding a value, no renderer is made and
        // frameRenderer keeps its earlier value, which may be null.
        if ((session.getSessionProvider() != null) && (session.getSessionProvider().get() != null)) {
            return;
        }
        frameRenderer.set(createFrameRenderer());
    }

    protected void finishRecording() {
        // Fails the main-thread check if it is called from another thread.
        Scheduler.checkMainThread();
        lifecycle.onFinish();
        uiController.onBurstStopped();
    }

    protected void releaseFrameRenderer() {
        // cancel calls this while holding cameraRecordingLock whenever the acquire succeeded.
        if (frameRenderer.get() != null) {
            frameRenderer.get().release();
            frameRenderer.set(null);
        }
    }

    protected void updateRecordingTime() {
        if ((session == null) || (session.getStateListener() == null)) {
            return;
        }
        // Returning before the timer is scheduled ends the once-a-second loop when recording
        // stops; the paused case below ends it the same way.
        if (!isRunning()) {
            return;
        }
        if ((session.getEnabledFlag() != null) && session.getEnabledFlag().get()) {
            // Paused state, pause timer
            return;
        }
        String infoText = null;
        final StateListener listener = session.getStateListener();
        // No start time yet: the lapse modes show two zero durations once, other modes show
        // nothing, and no next tick is scheduled.
        if (startTime == -1) {
            switch (captureMode) {
                case HYPER_LAPSE:
                case DIV_TIMELAPSE:
                case DIV_HYPERLAPSE:
                    infoText = VideoUtils.formatDuration(0, false) + " | " +
                        VideoUtils.formatDuration(0, false);
                    listener.onRecordingTextChanged(infoText);
                    break;
                default:
            }
            return;
        }
        final int maxDuration = this.maxDuration;
        long now = SystemClock.uptimeMillis();
        long duration = now - startTime;
        // True once within 60000 ms of a nonzero limit. For example, maxDuration 600000 and
        // duration 545000 give true, and the default case then shows 55000 ms remaining.
        boolean nearLimit = (maxDuration != 0) && (duration >= maxDuration - 60000);
        switch (captureMode) {
            case HYPER_LAPSE:
            case DIV_TIMELAPSE:
            case DIV_HYPERLAPSE:
                // getRecordedDuration returns -1 in this class; a subclass may report the duration
                // actually recorded.
                long recordingDuration = getRecordedDuration();
                if (recordingDuration == -1) {
                    recordingDuration = duration;
                }
                infoText = VideoUtils.formatDuration(duration, false) + " | " +
                    VideoUtils.formatDuration(recordingDuration, false);
                break;
            case TIME_LAPSE:
                // For example, 1 * 60000 ms / 30 fps gives 2000 ms of output.
                long lapseDuration = (session.getCaptureRate() * duration / session.getProfile().videoFrameRate);
                infoText = VideoUtils.formatDuration(duration, false) + " | " +
                    VideoUtils.formatDuration(lapseDuration, false);
                break;
            default:
                // Math.max clamps past-limit time to zero instead of showing a negative remaining
                // time.
                infoText = VideoUtils.formatDuration((nearLimit ? Math.max(0, maxDuration - duration) : duration), false);
        }
        listener.onRecordingTextChanged(infoText);
        // The listener hears only changes in near-limit state, not every tick.
        if (this.nearLimit != nearLimit) {
            this.nearLimit = nearLimit;
            listener.onNearLimitChanged(nearLimit);
        }
        // A new one-shot Timer fires at the next whole second of elapsed time, so duration 2300
        // waits 700 ms. Its task cancels the timer and reposts updateRecordingTime onto the
        // scheduler, so each tick runs there.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateRecordingTime();
                    }
                });
            }
        }, 1000 - (duration % 1000));
    }

    /**
     * A start is accepted only from IDLE, and each stop passes through STOPPING before the state
     * returns to IDLE.
     */
    public enum RecordState {
        IDLE,
        RUNNING,
        STOPPING
    }
}
