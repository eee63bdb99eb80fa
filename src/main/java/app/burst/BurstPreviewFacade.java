/*
 * Drives burst recording from the main thread through a three-state machine held in an
 * AtomicReference. startBurst claims RUNNING, wraps a new BurstRecorder in a BurstRequest and
 * hands it to the controller given earlier through setBurstController; stopBurst moves RUNNING to
 * STOPPING and asks that controller to stop. The recorder and its tasks reach back through the
 * package-private getters for the scheduler, UI listener, start time and last preview frame, and
 * the completion or error task returns the state to IDLE. While running, scheduleStatusUpdate
 * refreshes the elapsed-time text once per second.
 */
package app.burst;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.Surface;

import app.camera.CameraActivity2;
import app.camera.VideoRecordListener;
import app.camera.util.VideoUtils;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import app.camera3.DialogManager;

import camera.burst.BurstController;
import camera.burst.BurstLifecycle;
import camera.burst.CaptureCallbacksHolder;

import logging.Log2;

import async.Scheduler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public class BurstPreviewFacade implements CaptureCallbacksHolder {

    private static final Log2.LogTag LOG = new Log2.LogTag("PreviewFacadeImpl");
    /**
     * Compare-and-set transitions on this reference gate start and stop, so a start while RUNNING
     * or STOPPING is refused and stopBurst acts once per run.
     */
    private final AtomicReference<RecordState> state = new AtomicReference<>(RecordState.IDLE);
    private final CameraContext cameraProvider;
    private final Scheduler executor;
    private final RecordListener uiController;
    private final BurstLifecycle lifecycle;
    private final OzoManager ozoManager;
    /**
     * startBurst refuses to run while this is null.
     */
    private final AtomicReference<BurstController> burstController = new AtomicReference<>(null);
    /**
     * Cast from the callback given to setCallback; the recorder reads its pause flag, profile and
     * session provider, and the status tick reads its state listener.
     */
    private RecordingConfig session;
    /**
     * Uptime in ms when the recorder started; each pause pushes it forward by its length so the
     * shown time leaves pauses out.
     */
    private long startTime;
    /**
     * Preview bitmap grabbed after start and handed to the completion task as the thumbnail;
     * cancel and the error path clear it.
     */
    private Bitmap lastFrame = null;

    @Override
    public boolean isReady(){
        return false;
    }

    public BurstPreviewFacade(CameraContext cameraContext,
                              BurstLifecycle lifecycle,
                              RecordListener uiController) {
        this.cameraProvider = cameraContext;
        executor = Scheduler.create();
        this.lifecycle = lifecycle;
        this.uiController = uiController;
        this.ozoManager = OzoManager.getInstance(cameraContext.getContext());
    }

    static Log2.LogTag getLogger() {
        return LOG;
    }

    CameraContext getCameraProvider() {
        return cameraProvider;
    }

    AtomicReference<RecordState> getState() {
        return state;
    }

    Scheduler getExecutor() {
        return executor;
    }

    OzoManager getOzoManager() {
        return ozoManager;
    }

    RecordListener getUiController() {
        return uiController;
    }

    long getStartTime() {
        return startTime;
    }

    RecordingConfig getSession() {
        return session;
    }

    Bitmap getLastFrame() {
        return lastFrame;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void setLastFrame(Bitmap lastFrame) {
        this.lastFrame = lastFrame;
    }

    void runScheduledUpdate() {
        scheduleStatusUpdate();
    }

    @Override
    public void setBurstController(BurstController controller) {
        this.burstController.set(controller);
    }

    /**
     * Must run on the main thread; it ends the lifecycle begun in startBurst and is reached from
     * the completion, error-cleanup and failed-start paths.
     */
    void releaseControllers() {
        Scheduler.checkMainThread();
        lifecycle.onFinish();
        uiController.onBurstStopped();
    }

    @Override
    public void cancel() {
        // Clearing the frame here means a later completion passes a null bitmap to the completion
        // task.
        this.lastFrame = null;
    }

    @Override
    public boolean stopBurst() {
        Scheduler.checkMainThread();
        // Only a RUNNING burst can be stopped, so calls after the first return false without
        // touching the controller.
        if (state.compareAndSet(RecordState.RUNNING, RecordState.STOPPING)) {
            uiController.onBurstStopping();
            // With PreviewBurstTaker as the controller, stop closes its session resources, which
            // schedules finishBurst and so the recorder's onBurstCompleted.
            burstController.get().stop();
            return true;
        }
        return false;
    }

    @Override
    public void startBurst(CameraActivity2.SessionSource source,
                      DialogManager.DialogState deviceAngle,
                      CameraControl.CameraFacing facing,
                      int imageOrientation) {
        Scheduler.checkMainThread();
        // The compareAndSet claims RUNNING atomically, so each early return below must put IDLE
        // back itself.
        if (burstController.get() == null || !state.compareAndSet(RecordState.IDLE, RecordState.RUNNING)) {
            Log2.e(LOG, "Cannot start burst.");
            return;
        }
        CameraActivity2 cameraSession = source.getSession();
        if (cameraSession == null) {
            Log2.e(LOG, "Cannot start record : captureSession is null");
            state.set(RecordState.IDLE);
            return;
        }

        CameraActivity2.SessionCallback params = cameraSession.getParameters();
        if (!(params instanceof app.camera.RecordingConfig)) {
            Log2.e(LOG, "Invalid capture session parameters");
            state.set(RecordState.IDLE);
            return;
        }

        final app.camera.RecordingConfig config = (app.camera.RecordingConfig) params;
        final VideoRecordListener videoListener = (config.getSource());
        String outputFilename;
        // With an output descriptor the recorder writes to it and this name only appears in log
        // messages; otherwise it is the session's image file path.
        if (config.getDescriptorFuture() != null) {
            outputFilename = "null";
        } else {
            outputFilename = cameraSession.getImageSourceValue().getFile().getAbsolutePath();
        }
        lifecycle.onStart();
        uiController.onBurstStarting();
        Log2.i(LOG, "Starting burst. Device orientation: "
                + deviceAngle.getOrientation()
                + " image orientation: "
                + imageOrientation
        );
        BurstRequest request = new BurstRequest(new BurstRecorder(
                this,
                config,
                facing,
                deviceAngle,
                cameraSession,
                imageOrientation,
                outputFilename,
                videoListener
        ));

        try {
            // The recorder travels as the request; PreviewBurstTaker reads it back as a
            // SurfaceProvider and runs startRecording on its own executor.
            burstController.get().startBurst(null, request, cameraSession);
        } catch (Exception ex) {
            Log2.e(LOG, "start record fail : " + ex);
            stopBurst();
            state.compareAndSet(RecordState.STOPPING, RecordState.IDLE);
            releaseControllers();
            videoListener.onError(-1);
        }
    }

    @Override
    public Surface getPreviewSurface() {
        return null;
    }

    @Override
    public boolean isRunning() {
        return state.get() == RecordState.RUNNING;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void setCallback(CaptureCallbacksHolder.Callback session) {
        this.session = (RecordingConfig) session;
    }

    /**
     * Each call shows the elapsed time and arms a one-shot Timer whose task re-posts this method
     * to the scheduler. The chain ends once the burst stops running, the session has no listener,
     * or the pause flag is true; resuming restarts it through runScheduledUpdate.
     */
    private void scheduleStatusUpdate() {
        if (session == null || session.getStateListener() == null) {
            return;
        }

        if (!isRunning()) {
            return;
        }

        if (session.getEnabledFlag() != null && session.getEnabledFlag().get()) {
            return;
        }

        if (session.getEnabledFlag() != null && session.getEnabledFlag().get()) {
            return;
        }

        StateListener recordListener = session.getStateListener();
        long recordingTime = SystemClock.uptimeMillis() - startTime;
        recordListener.onRecordingTextChanged(VideoUtils.formatDuration(recordingTime, false));
        // A new Timer is made for each tick and is cancelled from inside its own task, so its
        // thread ends after firing once.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        scheduleStatusUpdate();
                    }
                });
            }
        }, 1000 - (recordingTime % 1000));
    }

    /**
     * IDLE becomes RUNNING on start, RUNNING becomes STOPPING on stop, and STOPPING returns to
     * IDLE through the completion task, the error cleanup or a failed start.
     */
    enum RecordState {
        IDLE,
        RUNNING,
        STOPPING
    }

}
