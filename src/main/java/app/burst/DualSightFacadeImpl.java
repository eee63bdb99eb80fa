/*
 * Records video for one burst at a time. startBurst checks the session and builds a BurstRecorder,
 * then hands it to the BurstController; the recorder sets up an Android MediaRecorder in
 * startRecording and tears it down in onBurstCompleted or reportError. A State held in an atomic
 * reference (IDLE, RUNNING, STOPPING) guards each transition, and follow-up work is posted to the
 * shared Scheduler, whose main thread startBurst and stopBurst require. setBurstController must be
 * called before startBurst, and setCallback supplies the request whose listeners receive
 * elapsed-time text, audio amplitude and effect state. Two timers that reschedule themselves
 * refresh the duration text about once a second and the amplitude about every 100 ms while the
 * state stays RUNNING.
 */
package app.burst;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.SystemClock;
import android.view.Surface;

import app.camera.CameraActivity2;
import app.camera.RecordingConfig;
import app.camera.VideoRecordListener;
import app.camera.util.VideoUtils;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import async.CompositeDisposable;
import common.Releasable;
import async.Scheduler;
import observable.Setting;
import logging.Log2;
import trace.TraceSession;
import trace.Tracer2;
import app.capture.BurstListener;
import camera.burst.BurstController;
import camera.burst.BurstLifecycle;
import camera.burst.CaptureCallbacksHolder;

import com.android.camera.SecondaryPreview;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DualSightFacadeImpl implements CaptureCallbacksHolder {

    private static final Log2.LogTag LOG = new Log2.LogTag("DualSightFacadeImpl");
    private final CameraContext camera;
    private final Scheduler scheduler;
    private final BurstLifecycle lifecycle;
    private final RecordListener uiController;
    private final OzoManager ozoManager;

    /**
     * startBurst moves it from IDLE to RUNNING, and resets it to IDLE itself if the session checks
     * fail; stopBurst moves RUNNING to STOPPING; the scheduler tasks after completion or error
     * move STOPPING back to IDLE. compareAndSet turns a repeated start or stop into a no-op.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.IDLE);
    /**
     * Null until setBurstController runs; startBurst refuses to start while it is null.
     */
    private final AtomicReference<BurstController> burstController = new AtomicReference<>(null);
    /**
     * Set by setCallback. BurstRecorder reads it for the session provider, profile, capture rate,
     * pause setting and sinks, and updateProgress reads it for the state listener.
     */
    private app.burst.RecordingConfig request;
    /**
     * Filled by setSize. startRecording rounds both values down to a multiple of 8 and uses the
     * preview surface size when either rounds to 0.
     */
    private int width;
    private int height;
    /**
     * Uptime in ms when the recorder started. Each resume moves it forward by the paused time, so
     * updateProgress counts only recorded time.
     */
    private long startTime;
    /**
     * Preview snapshot taken right after recording starts. onBurstCompleted uses it as the
     * thumbnail and clears it; cancel and reportError also clear it.
     */
    private Bitmap frame = null;

    public DualSightFacadeImpl(CameraContext appController,
                               BurstLifecycle lifecycle, RecordListener uiController) {
        camera = appController;
        scheduler = Scheduler.getInstance();
        this.lifecycle = lifecycle;
        this.uiController = uiController;
        ozoManager = OzoManager.getInstance(camera.getContext());
    }

    /**
     * Returns false unless the state was RUNNING, so the controller is stopped at most once per
     * burst. The state goes back to IDLE only when onBurstCompleted or reportError finishes.
     */
    @Override
    public boolean stopBurst() {
        scheduler.checkMainThread();
        if (!state.compareAndSet(State.RUNNING, State.STOPPING)) {
            return false;
        }
        uiController.onBurstStopping();
        burstController.get().stop();
        return true;
    }

    @Override
    public void startBurst(CameraActivity2.SessionSource captureSession,
                                DialogManager.DialogState dialogState,
                                CameraControl.CameraFacing cameraFacing, int imageOrientation) {

        scheduler.checkMainThread();
        // With no controller the state stays untouched. With one, only a start from IDLE goes
        // ahead, and it flips the state to RUNNING at once.
        if (burstController.get() == null || !state.compareAndSet(State.IDLE, State.RUNNING)) {
            Log2.error(LOG, "Cannot start burst.");
            return;
        }

        CameraActivity2 session = captureSession.getSession();
        if (session == null) {
            Log2.error(LOG, "Cannot start record : captureSession is null");
            // Undoes the RUNNING set above so that a later start can succeed.
            state.set(State.IDLE);
            return;
        }

        CameraActivity2.SessionCallback parameters = session.getParameters();
        if (!(parameters instanceof RecordingConfig)) {
            Log2.error(LOG, "Invalid capture session parameters");
            state.set(State.IDLE);
            return;
        }
        RecordingConfig recordRequest = (RecordingConfig) parameters;
        VideoRecordListener recordListener = recordRequest.getSource();
        String videoFilename = null;
        // With no descriptor future the recorder writes to the session's file, and its path is
        // kept. With a descriptor this string appears only in log lines.
        if (recordRequest.getDescriptorFuture() == null) {
            videoFilename = session.getImageSourceValue().getFile().getAbsolutePath();
        } else {
            videoFilename = "null";
        }

        lifecycle.onStart();
        uiController.onBurstStarting();

        Log2.debug(LOG, "Starting burst. Device orientation: " + dialogState.getOrientation() + " image orientation: " + imageOrientation);

        // The constructor only stores values; MediaRecorder setup happens in startRecording.
        BurstRecorder recorder = new BurstRecorder(this,
                recordRequest, cameraFacing,
                dialogState, imageOrientation, session, videoFilename,
                recordListener);

        BurstRequest burstRequest = new BurstRequest(recorder);
        try {
            burstController.get().startBurst(null, burstRequest, session);
        } catch (Exception e) {
            Log2.error(LOG, "start record fail : " + e);
            // stopBurst moves RUNNING to STOPPING and stops the controller. The state is then
            // returned to IDLE here, and the lifecycle and UI hear the burst ended before the
            // listener gets error -1.
            this.stopBurst();
            state.compareAndSet(State.STOPPING, State.IDLE);
            onFrameDone();
            recordListener.onError(-1);
            return;
        }
    }

    @Override
    public void setBurstController(BurstController controller) {
        burstController.set(controller);
    }

    /**
     * Fixed answers: this holder always reports itself ready and available, and getPreviewSurface
     * returns null.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public Surface getPreviewSurface() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void cancel() {
        frame = null;
    }

    @Override
    public boolean isRunning() {
        return state.get() == State.RUNNING;
    }

    /**
     * The cast requires an app.burst.RecordingConfig, which is a different type from the
     * app.camera one used for session parameters; any other type throws ClassCastException.
     */
    @Override
    public void setCallback(CaptureCallbacksHolder.Callback source) {
        request = (app.burst.RecordingConfig) source;
    }

    /**
     * Final step shared by every end path, run on the main thread: tells the lifecycle and the UI
     * that the burst is over.
     */
    private void onFrameDone() {
        Scheduler.checkMainThread();
        lifecycle.onFinish();
        uiController.onBurstStopped();
    }

    /**
     * Shows the elapsed time, then schedules itself again. The chain ends once the request or its
     * state listener is missing, the state leaves RUNNING, or the enabled flag reads true. That
     * flag is the setting BurstRecorder watches for pause, and resuming calls this method again.
     */
    private void updateProgress() {
        if (request == null || request.getStateListener() == null) {
            return;
        }
        if (!isRunning()) {
            return;
        }
        if ((request.getEnabledFlag() != null) && request.getEnabledFlag().get()) {
            return;
        }
        if((request.getEnabledFlag() != null) && request.getEnabledFlag().get()) {
            return;
        }
        StateListener stateListener = request.getStateListener();
        // Elapsed time is measured from startTime, which already includes every pause shift.
        final long duration = SystemClock.uptimeMillis() - startTime;
        stateListener.onRecordingTextChanged(VideoUtils.formatDuration(duration, false));

        // A new Timer is made for each tick. Its task cancels the Timer first so that its thread
        // ends, then posts the next update back to the scheduler.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                scheduler.execute(new Runnable() {
                @Override
                public void run() {
                        updateProgress();
                    }
                });
            }
        };

        // The delay lines ticks up with whole seconds: at a duration of 2350 ms the next call
        // comes 650 ms later, at about 3000 ms elapsed.
        timer.schedule(timerTask, 1000 - (duration % 1000));
    }

    public void setSize(int captureWidth, int captureHeight){
        this.width = captureWidth;
        this.height = captureHeight;
    }

    enum State {
        IDLE, RUNNING, STOPPING,
    }

    /**
     * Records a burst and handles its completion or failure.
     */
    static class BurstRecorder implements BurstListener {
        private final app.camera.RecordingConfig config;
        final DualSightFacadeImpl owner;
        final CameraControl.CameraFacing facing;
        final DialogManager.DialogState dialogState;
        final int imageOrientation;
        final CameraActivity2 session;
        final String videoFilename;
        final VideoRecordListener recordListener;
        /**
         * Created in startRecording and used as the lock for info, completion and error handling.
         * Once reportError sets it, later info, completion and error callbacks do nothing.
         */
        AtomicBoolean stopped;
        CompositeDisposable disposables;
        /**
         * Non-null from startRecording until releaseRecorder; reportRecordingProgress stops once
         * it is null.
         */
        android.media.MediaRecorder recorder;
        /**
         * Uptime when the latest pause began; the resume branch of onPausedChanged reads it.
         */
        private long pauseStartTime;
        private SecondaryPreview previewProvider;
        /**
         * Set only when the audio effect is attached. releaseRecorder closes its result, and
         * onFrameReady is told whether it exists.
         */
        private com.google.common.util.concurrent.ListenableFuture<Releasable> closableFuture;

        BurstRecorder(DualSightFacadeImpl owner,
                      app.camera.RecordingConfig config,
                      CameraControl.CameraFacing facing,
                      DialogManager.DialogState dialogState,
                      int imageOrientation,
                      CameraActivity2 session,
                      String videoFilename,
                      VideoRecordListener recordListener) {
            this.owner = owner;
            this.config = config;
            this.facing = facing;
            this.dialogState = dialogState;
            this.imageOrientation = imageOrientation;
            this.session = session;
            this.videoFilename = videoFilename;
            this.recordListener = recordListener;
            disposables = new CompositeDisposable();
        }

        @Override
        public void startRecording() {
            // Must be set before reportError or any recorder callback synchronizes on it.
            stopped = new AtomicBoolean(false);
            // Both the provider reference and its current value must be present. Each failure goes
            // through reportError, which restores the state and the UI.
            if (owner.request.getSessionProvider() == null ||
                    owner.request.getSessionProvider().get() == null) {
                Log2.error(LOG, "Invalid preview provider");
                reportError(null);
                return;
            }

            try {
                previewProvider = owner.request.getSessionProvider().get();
            } catch (Exception e) {
                Log2.errorWithCause(LOG, "Could not find preview provider. ", e);
                reportError(e);
                return;
            }

            final android.media.CamcorderProfile profile = owner.request.getProfile();
            int captureRate = owner.request.getCaptureRate();

            TraceSession traceSession = Tracer2.getInstance().startSession(
                    "startRecording");

            this.recorder = new android.media.MediaRecorder();
            traceSession.mark("MediaRecorder init");

            // With the manager ready and audio enabled, the recorder takes the unprocessed source
            // and the effect is attached; otherwise it uses the camcorder source.
            if (owner.ozoManager.isReady() && config.isAudioEnabled()) {
                recorder.setAudioSource(android.media.MediaRecorder.AudioSource.UNPROCESSED);
                closableFuture = owner.ozoManager.attachEffect(owner.camera.getContext(),
                    facing,
                    dialogState.getOrientation(),
                    config.isVideoEnabled(),
                    new OzoManager.EffectCallback() {
                        @Override
                        public void onCreated(boolean ozoSuccess) {
                            // The effect result is forwarded through the scheduler, and only if a
                            // request and its event sink exist when the task runs.
                            owner.scheduler.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if ((owner.request != null) && (owner.request.getEventSink() != null)) {
                                        owner.request.getEventSink().onEffectStateChanged(ozoSuccess);
                                    }
                                }
                            });


                        }
                    });

            } else {
                recorder.setAudioSource(android.media.MediaRecorder.AudioSource.CAMCORDER);
            }
            traceSession.mark("setAudioSource");

            // MediaRecorder needs its sources set before setProfile. setProfile sets format, size,
            // rate and bit rate, so the size and rate calls below override the profile's values.
            recorder.setVideoSource(android.media.MediaRecorder.VideoSource.SURFACE);
            traceSession.mark("setVideoSource");

            recorder.setProfile(profile);
            traceSession.mark("setProfile");

            // align capture size to a multiple of 8
            int captureWidth = (owner.width / 8) * 8;
            int captureHeight = (owner.height / 8) * 8;

            // Example: width 1086 and height 1920 align to 1080x1920. At orientation 90 or 270
            // that pair is passed as is; otherwise it is swapped to 1920x1080. If both are 0, for
            // example when setSize was never called, the preview surface size is used with the
            // same orientation rule.
            if(captureWidth != 0 && captureHeight != 0) {
                if (imageOrientation == 90 || imageOrientation == 270) {
                    recorder.setVideoSize(captureWidth, captureHeight);
                }else{
                    recorder.setVideoSize(captureHeight, captureWidth);
                }
            }else {
                if(imageOrientation == 0 || imageOrientation == 180) {
                    recorder.setVideoSize(owner.camera.getCameraAppUI().getSurfaceHeight(),
                        owner.camera.getCameraAppUI().getSurfaceWidth());
                }else {
                    recorder.setVideoSize(owner.camera.getCameraAppUI().getSurfaceWidth(),
                            owner.camera.getCameraAppUI().getSurfaceHeight());
                }
            }
            traceSession.mark("setVideoSize");

            // A rate of 0 or less keeps the profile's frame rate; otherwise the same value sets
            // both the capture rate and the playback frame rate.
            if (captureRate > 0) {
                recorder.setCaptureRate(captureRate);
                traceSession.mark("setCaptureRate");
                recorder.setVideoFrameRate(captureRate);
                traceSession.mark("setVideoFrameRate");
            }

            recorder.setVideoEncodingBitRate(profile.videoBitRate);
            traceSession.mark("setVideoEncodingBitRate");

            // if user has enabled set limit and it's set to shorter then max limit (request)
            // then limit the value to it.
            final long sizeLimit = 50_000_000L;
            final long requestLimitSize = config.getMaxDuration();
            final long limitSize = config.getMaxFileSize();
            long setSizeLimit;
            // Example: getMaxFileSize 200_000_000 leaves 150_000_000 after the 50_000_000 margin,
            // and a positive getMaxDuration below that replaces it. With no positive file size no
            // limit is set, and a rejected value is only logged.
            if (limitSize > 0) {
                setSizeLimit = limitSize - sizeLimit;
                if (requestLimitSize > 0 && requestLimitSize < (limitSize - sizeLimit)) {
                    setSizeLimit = requestLimitSize;
                }
                try {
                    recorder.setMaxFileSize(setSizeLimit);
                } catch (RuntimeException error) {
                    Log2.warn(LOG, "setMaxFileSize error : " + error);
                }
            }

            Location location = session.getLocation();
            if (location != null) {
                // The recorder API takes float coordinates, so the doubles are narrowed.
                recorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            }

            // Output goes to the same target startBurst chose: the descriptor when a future
            // exists, else the session's file. A failed future aborts through reportError before
            // prepare.
            if (config.getDescriptorFuture() != null) {
                try {
                    recorder.setOutputFile(config.getDescriptorFuture().get().getFileDescriptor());
                    traceSession.mark("setOutputFile");
                } catch (Exception e) {
                    Log2.errorWithCause(LOG, "Could not set output file. ", e);
                    reportError(e);
                    return;
                }
            } else {
                recorder.setOutputFile(session.getImageSourceValue().getFile());
            }

            // The file gets no rotation hint; imageOrientation is applied to the video size above
            // and passed to setSurface below.
            recorder.setOrientationHint(0);
            traceSession.mark("MediaRecorder setting ready.");

            try {
                // prepare must succeed before start and before getSurface can be used. On failure
                // the trace ends and reportError handles the cleanup.
                recorder.prepare();
                traceSession.mark("MediaRecorder prepare done.");
            } catch (IOException e) {
                traceSession.finish("MediaRecorder prepare fail.");
                Log2.errorWithCause(LOG, "prepare failed for " + videoFilename, e);
                reportError(e);
                return;
            }

            //set error and information listeners to the recorder
            this.recorder.setOnErrorListener((mr, what, extra) -> onRecorderError(videoFilename, mr, what, extra));
            this.recorder.setOnInfoListener((mr, what, extra) -> onRecorderInfo(videoFilename, mr, what, extra));
            traceSession.mark("MediaRecorder listener setup");

            try {
                // Listeners are attached before start so that no error or info event goes
                // unhandled once recording runs.
                this.recorder.start();
                traceSession.mark("MediaRecorder start OK");
            } catch (RuntimeException e) {
                traceSession.finish("MediaRecorder start fail");
                Log2.errorWithCause(LOG, "Could not start media recorder. ", e);
                reportError(e);
                return;
            }

            //sets recorder surface as a target for preview renderer
            previewProvider.setSurface(this.recorder.getSurface(), imageOrientation);

            // Progress is reported with the start uptime and a value of 1.0f as soon as frames can
            // flow.
            owner.startTime = SystemClock.uptimeMillis();
            recordListener.onProgress(owner.startTime, 1.0f);

            // The pause listener goes into disposables, which onBurstCompleted and reportError
            // close, and it runs on the scheduler.
            Setting pauseSetting = owner.request.getEnabledFlag();
            if (pauseSetting != null) {
                disposables.add(pauseSetting.addListener(
                        () -> onPausedChanged(pauseSetting),
                        owner.scheduler
                ));
            }
            // Posted so that it runs after any stop already queued. Only if the burst is still
            // RUNNING does it notify the UI, start both progress timers and take the preview
            // snapshot later used as the thumbnail.
            owner.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (owner.isRunning()) {
                        owner.uiController.onFrameReady(dialogState.getOrientation(), closableFuture != null);
                        owner.updateProgress();
                        reportRecordingProgress();
                        owner.frame = owner.camera.getCameraAppUI().getPreviewBitmap();
                    }
                }
            });
        }

        /**
         * Every recorder error becomes a RuntimeException for reportError, which acts only on the
         * first error.
         */
        private void onRecorderError(String videoFilename,
                                     android.media.MediaRecorder mr,
                                     int what,
                                     int extra) {
            Log2.verbose(LOG, "onError : what = " + what + ", extra = "
                    + extra + ", VideoFilename = " + videoFilename);
            reportError(new RuntimeException("MediaRecorder error : " + what));

        }

        private void stopRecording() {
            owner.stopBurst();
        }

        private static void showSizeLimitToast() {
            ToastHelper.showForDuration(R.string.video_reach_size_limit, ToastHelper.ToastPosition.TOP, 3);
        }

        /**
         * Under the stopped lock, a max-duration event schedules a stop, a max-file-size event
         * schedules a stop plus the size-limit toast, and any other event is ignored. The stop is
         * posted only while the burst is RUNNING.
         */
        private void onRecorderInfo(String videoFilename, android.media.MediaRecorder mr, int what,
                                    int extra) {
            Log2.verbose(LOG, "onInfo : what = " + what + ", extra = "
                    + extra + ", VideoFilename = " + videoFilename);
            synchronized (stopped) {
                if (!stopped.get()) {
                    int messageId = -1;
                    switch (what) {
                        case android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            break;
                        case android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                            messageId =  R.string.video_reach_size_limit;
                            break;
                        default:
                            return;
                    }
                    if (owner.isRunning()) {
                        owner.scheduler.execute((Runnable) this::stopRecording);
                    }
                    if (messageId != -1) {
                        owner.scheduler.execute((Runnable) BurstRecorder::showSizeLimitToast);
                    }
                }
            }
        }

        /**
         * Pauses or resumes the recorder and keeps the elapsed time continuous. Example: start at
         * 10_000, pause at 15_000, resume at 18_000 moves startTime to 13_000, so the display
         * reads 5 s again.
         */
        private void onPausedChanged(Setting<Boolean> pauseSetting) {
            if (!owner.isRunning()) {
                return;
            }

            boolean isPaused = pauseSetting.get();

            owner.uiController.onPauseRequested(isPaused);

            if (isPaused) {
                recorder.pause();
                pauseStartTime = SystemClock.uptimeMillis();
            } else {
                recorder.resume();

                long pauseDuration = SystemClock.uptimeMillis() - pauseStartTime;
                owner.startTime += pauseDuration;

                // The progress timer stops while paused, so it is restarted here.
                owner.updateProgress();
            }
            owner.uiController.onRecordPaused(isPaused);
        }

        @Override
        public void onBurstCompleted(BurstController.ErrorCode errorCode) {
            Log2.verbose(LOG, "onBurstCompleted: errorCode = " + errorCode);
            synchronized (stopped) {
                if (!stopped.get()) {
                    // The snapshot is taken and cleared first so that a later burst cannot reuse
                    // it.
                    final Bitmap bitmap = owner.frame;
                    owner.frame = null;
                    boolean error = false;
                    TraceSession traceSession = Tracer2.getInstance().startSession(
                            "stopRecording");

                    if (previewProvider != null) {
                        previewProvider.startPreview();
                    }

                    traceSession.mark("PreviewRenderer stop ok");

                    try {
                        //remove listeners before stopping the recorder
                        recorder.setOnErrorListener(null);
                        recorder.setOnInfoListener(null);

                        traceSession.restartTimer();
                        recorder.stop();
                        traceSession.mark("MediaRecorder stop ok");

                        recordListener.onStop();
                        traceSession.mark("recordListener.onVideoRecordEnd");
                    } catch (RuntimeException e) {
                        Log2.errorWithCause(LOG, "stop fail", e);
                        error = true;
                        traceSession.mark("MediaRecorder stop fail");
                        recordListener.onError(-1);
                        if (previewProvider != null) {
                            previewProvider.startPreview();
                        }
                    } finally {
                        // Runs on success and on failure, so the pause listener and the recorder
                        // are always released.
                        disposables.close();
                        releaseRecorder();
                        traceSession.finish("MediaRecorder release");
                    }

                    final boolean success = !error;
                    // The state moves from STOPPING to IDLE only here or in the error paths, which
                    // lets the next startBurst pass its check.
                    owner.scheduler.execute(new Runnable() {
                        @Override
                        public void run() {
                            owner.state.compareAndSet(State.STOPPING, State.IDLE);
                            if (success) {
                                session.setThumbnail(bitmap, dialogState.getOrientation());
                            }
                            owner.onFrameDone();
                        }
                    });
                }
            }
        }

        /**
         * Resets, then releases, the recorder and nulls it, so a second call skips that part. Then
         * it waits up to 1000 ms for the effect handle and closes it; if the wait fails, the error
         * is only logged. The future is cleared in every case.
         */
        private void releaseRecorder() {
            Log2.info(LOG, "Releasing media recorder : " + (recorder != null));

            if (recorder != null) {
                TraceSession traceSession = Tracer2.getInstance().startSession("release MediaRecorder");
                recorder.reset();// clean up any internal resources used in the object
                traceSession.mark("MediaRecorder reset");
                recorder.release();
                traceSession.mark("MediaRecorder release");
                recorder = null;
                traceSession.stop();
            }

            if (closableFuture != null) {
                Log2.debug(LOG, "Start release OZO closable");
                try {
                    closableFuture.get(1000, TimeUnit.MILLISECONDS).close();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    Log2.error(LOG, "Unable to get OZO closeable. " + e.getMessage());
                    e.printStackTrace();
                }
                Log2.debug(LOG, "Stop release OZO closable");
                closableFuture = null;
            }
        }

        /**
         * Sends audio amplitude to the data sink and reschedules itself every 100 ms through a
         * one-shot Timer. It stops when the recorder is released, the sink is missing or the burst
         * is no longer RUNNING.
         */
        private void reportRecordingProgress() {
            if (recorder == null) {
                return;
            }
            if (owner.request == null || owner.request.getDataSink() == null) {
                return;
            }

            if (!owner.isRunning()) {
                return;
            }
            int volume = VideoUtils.getAmplitudeDb(recorder);
            // A reading of -1 is skipped and not reported.
            if (volume != -1) {
                owner.request.getDataSink().onAmplitudeChanged(volume);
            }

            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    owner.scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        reportRecordingProgress();
                        }
                    });
                }
            };

            timer.schedule(timerTask, 100);
        }

        /**
         * getAndSet makes only the first call act. It stops the burst if it is still running,
         * releases the recorder, returns the state to IDLE, notifies the lifecycle, UI and
         * listener, and clears the snapshot, all on the scheduler.
         */
        public void reportError(Exception error) {
            Log2.error(LOG, "onBurstError : error = " + error
                    + ", VideoFilename = " + videoFilename);
            synchronized (stopped) {
                if (!stopped.getAndSet(true)) {
                    owner.scheduler.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (owner.isRunning()) {
                                if (previewProvider != null) {
                                    previewProvider.startPreview();
                                }
                                owner.stopBurst();
                            }

                            disposables.close();
                            releaseRecorder();
                            owner.state.compareAndSet(State.STOPPING, State.IDLE);
                            owner.onFrameDone();
                            recordListener.onError(-1);
                            owner.frame = null;
                        }
                    });
                }
            }
        }
    }
}
