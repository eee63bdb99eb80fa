/*
 * Drives a single video recording through a MediaRecorder, guarded by an atomic state that moves
 * IDLE to RUNNING on start, RUNNING to STOPPING on a stop request, and STOPPING back to IDLE once
 * the recorder has been torn down. startBurst builds a RecordSession and hands it to the burst
 * controller; that session implements the startRecording and onBurstCompleted callbacks, and
 * onBurstError routes every failure to one cleanup task. Work coming from MediaRecorder listeners,
 * timers and effect callbacks is posted to the scheduler, so state changes, the elapsed-time text
 * and the amplitude readout happen on that thread. The facade and its session share
 * recordStartTime, the last preview frame kept for the thumbnail, and the RecordingConfig set
 * through setCallback, which supplies the listeners, pause flag, profile and preview renderer.
 */
package app.burst;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.Surface;

import app.camera.CameraActivity2;
import app.camera.VideoRecordListener;
import app.camera.util.MirrorUtil;
import app.camera.util.VideoUtils;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.render4.ColorFilterPreviewRenderer;

import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import logging.Log2;

import trace.TraceSession;
import trace.Tracer2;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import async.CompositeDisposable;
import common.Releasable;
import async.Scheduler;
import observable.Setting;

import camera.burst.BurstController;
import camera.burst.BurstLifecycle;
import app.capture.BurstListener;
import camera.burst.CaptureCallbacksHolder;

/**
 * Runs one burst recording at a time through IDLE, RUNNING, STOPPING and back to IDLE. Entry
 * points that call Scheduler.checkMainThread must run on the scheduler thread.
 */
public class CinemaFacadeImpl implements CaptureCallbacksHolder {
    private final CameraContext context;
    /**
     * Audio effect manager taken from the application context; startRecording uses it only when it
     * reports ready and the config has audio enabled.
     */
    private final OzoManager ozoManager;

    private static final Log2.LogTag LOG = new Log2.LogTag("CinemaFacadeImpl");

    /**
     * Every phase change goes through compareAndSet, so only one caller wins each step. For
     * example, of two stop requests in a row the second finds STOPPING, returns false and does not
     * call stop on the controller again.
     */
    private final AtomicReference<State> burstState = new AtomicReference<>(State.IDLE);
    /**
     * Scheduler singleton that receives all work posted from timer, recorder and effect threads.
     */
    private final Scheduler executor;
    private final BurstLifecycle lifecycle;
    /**
     * Told of each UI-visible step: starting, frame ready, pause, stopping and stopped.
     */
    private final RecordListener uiController;

    /**
     * Must be set through setBurstController before startBurst, which refuses to start while it is null.
     * stop relies on it being non-null whenever the state is RUNNING.
     */
    private final AtomicReference<BurstController> burstController = new AtomicReference<>(null);
    /**
     * Must be set through setCallback before startRecording, which dereferences it without a
     * check; the tick, progress and effect paths check it for null and skip their work.
     */
    private RecordingConfig preview;
    /**
     * Preview bitmap taken once recording has started, mirrored for the front camera;
     * onBurstCompleted hands it on as the thumbnail, while cancel and error cleanup drop it.
     */
    private Bitmap lastFrame = null;
    /**
     * Uptime in milliseconds when recording began, moved forward on each resume by the paused span
     * so the elapsed text leaves pauses out.
     */
    private long recordStartTime;

    public CinemaFacadeImpl(CameraContext context, BurstLifecycle lifecycle, RecordListener uiController) {
        this.context = context;
        this.executor = Scheduler.getInstance();
        this.lifecycle = lifecycle;
        this.uiController = uiController;
        ozoManager = OzoManager.getInstance(this.context.getAppContext());
    }

    /**
     * Last step of the completion, error and failed-start paths, each of which has already moved
     * the state back to IDLE before calling it.
     */
    private void finishStop() {
        Scheduler.checkMainThread();
        lifecycle.onFinish();
        uiController.onBurstStopped();
    }

    /**
     * Updates the elapsed-time text and re-arms itself once per second while RUNNING. Each tick
     * uses a fresh one-shot Timer whose task posts the next tick to the scheduler, so text updates
     * stay on that thread. The chain ends when the state leaves RUNNING or the pause flag from
     * getEnabledFlag reads true, and onPauseState restarts it on resume.
     */
    private void scheduleFrameTick() {
        if (preview == null || preview.getStateListener() == null) {
            return;
        }
        if (isRunning()) {
            if (preview.getEnabledFlag() != null && preview.getEnabledFlag().get()) {
                return;
            }
            if (preview.getEnabledFlag() != null && preview.getEnabledFlag().get()) {
                return;
            }
            StateListener sink = preview.getStateListener();
            // Example: 2350 ms after the start the text shows 2350 ms formatted, and the next tick
            // is scheduled after 1000 - 350 = 650 ms, landing at 3000 ms of recording time.
            final long duration = SystemClock.uptimeMillis() - recordStartTime;
            sink.onRecordingTextChanged(VideoUtils.formatDuration(duration, false));
            // Next tick on the following full second of recording time.
            final Timer tickTimer = new Timer();
            tickTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling from inside the task ends the timer's background thread after
                    // this single run.
                    tickTimer.cancel();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            scheduleFrameTick();
                        }
                    });
                }
            }, 1000 - (duration % 1000));
        }
    }

    /**
     * Only drops the stored frame; it neither stops a recording nor changes the state.
     */
    @Override
    public void cancel() {
        lastFrame = null;
    }

    /**
     * Only a RUNNING burst can be stopped: it becomes STOPPING, the UI is told and the controller
     * is asked to stop; in any other state it returns false and does nothing. The move back to
     * IDLE happens later, in CompletionTask, ErrorCleanupTask or the failure path of startBurst.
     */
    @Override
    public boolean stopBurst() {
        Scheduler.checkMainThread();
        boolean payload = burstState.compareAndSet(State.RUNNING, State.STOPPING);
        if (payload) {
            uiController.onBurstStopping();

            burstController.get().stop();
        }
        return payload;
    }

    /**
     * No surface is offered here; frames reach the recorder surface through the preview renderer
     * in startRecording.
     */
    @Override
    public Surface getPreviewSurface() {
        return null;
    }

    @Override
    public void setBurstController(BurstController controller) {
        burstController.set(controller);
    }

    /**
     * Claims IDLE to RUNNING first so that a second call is refused while a burst is active, which
     * is why each early return below must put the state back to IDLE itself. Once the session and
     * its config check out, the lifecycle and UI are told the burst is starting and the session is
     * handed to the controller.
     */
    @Override
    public void startBurst(CameraActivity2.SessionSource sessionHolder, DialogManager.DialogState dialogState, CameraControl.CameraFacing cameraFacing, int imageOrientation) {
        Scheduler.checkMainThread();
        if (burstController.get() == null || !burstState.compareAndSet(State.IDLE, State.RUNNING)) {
            Log2.error(LOG, "Cannot start burst.");
            return;
        }
        CameraActivity2 captureSession = sessionHolder.getSession();
        if (captureSession == null) {
            Log2.error(LOG, "Cannot start record : captureSession is null");
            burstState.set(State.IDLE);
            return;
        }
        CameraActivity2.SessionCallback sessionParams = captureSession.getParameters();
        if (!(sessionParams instanceof app.camera.RecordingConfig)) {
            Log2.error(LOG, "Invalid capture session parameters");
            burstState.set(State.IDLE);
            return;
        }
        final app.camera.RecordingConfig config = (app.camera.RecordingConfig) sessionParams;
        VideoRecordListener recordListener = config.getSource();
        // When the config carries a file descriptor future the name stays null and the recorder
        // writes to that descriptor; otherwise the session's image file path is taken, which the
        // session uses only in log messages.
        String VideoFilename = null != config.getDescriptorFuture() ? null : captureSession.getImageSourceValue().getFile().getAbsolutePath();
        lifecycle.onStart();
        uiController.onBurstStarting();

        Log2.debug(LOG, "Starting burst. Device orientation: " + dialogState.getOrientation() + " image orientation: " + imageOrientation);
        // Bundles the facade, config and camera details into the listener that receives the
        // recording callbacks.
        BurstRequest request = new BurstRequest(new RecordSession(
                this, config, cameraFacing, dialogState, captureSession, VideoFilename, imageOrientation, recordListener));
        try {
            burstController.get().startBurst(null, request, captureSession);
        } catch (Exception e) {
            Log2.error(LOG, "start record fail : " + e);
            // stopBurst() moves RUNNING to STOPPING and notifies the listener. The next line completes
            // the move to IDLE so a new burst can be started.
            stopBurst();
            burstState.compareAndSet(State.STOPPING, State.IDLE);
            // Lifecycle and UI hear the stop first, then the record listener hears the failure
            // with code -1.
            finishStop();
            recordListener.onError(-1);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Casts to this package's RecordingConfig, so any other Callback type throws
     * ClassCastException here.
     */
    @Override
    public void setCallback(CaptureCallbacksHolder.Callback settings) {
        preview = (RecordingConfig) settings;
    }

    /**
     * STOPPING counts as not running, so ticks, amplitude polling and pause handling stop as soon
     * as a stop is requested.
     */
    @Override
    public boolean isRunning() {
        return burstState.get() == State.RUNNING;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    enum State {
        IDLE, RUNNING, STOPPING
    }

    /**
     * One recording: built in startBurst, it owns the MediaRecorder, the effect handle and the
     * listeners registered in startRecording, and stoppedFlag decides which of completion or error
     * cleanup releases them. Callbacks from the recorder, timers and effect are posted to the
     * facade's scheduler.
     */
    static class RecordSession implements BurstListener {
        final CinemaFacadeImpl burstRecorder;
        final app.camera.RecordingConfig config;
        final CameraControl.CameraFacing facing;
        final DialogManager.DialogState dialogState;
        final CameraActivity2 cameraSession;
        final String outputName;
        final int imageOrientation;
        final VideoRecordListener recordListener;

        /**
         * Pending handle of the attached audio effect; set only when the effect manager was ready
         * and audio enabled, and closed in releaseRecorder.
         */
        private com.google.common.util.concurrent.ListenableFuture<Releasable> closableFuture;
        /**
         * Collects listener registrations such as the pause-flag listener so they are removed when
         * the recording ends.
         */
        private CompositeDisposable resourceCloser;
        /**
         * Distinct from the facade's start time: it holds the uptime at the moment of pausing,
         * which onPauseState uses on resume to compute the paused span.
         */
        private long recordStartTime;

        private ColorFilterPreviewRenderer previewProvider;
        private MediaRecorder recorder;
        /**
         * Created at the start of startRecording and used as the lock for stop and error handling;
         * the first onBurstError sets it, after which later errors and onBurstCompleted do
         * nothing. It is null until startRecording runs, so those callbacks need startRecording to
         * have run first.
         */
        private AtomicBoolean stoppedFlag;

        RecordSession(CinemaFacadeImpl burstRecorder, app.camera.RecordingConfig config, CameraControl.CameraFacing facing,
                      DialogManager.DialogState dialogState, CameraActivity2 cameraSession, String outputName, int imageOrientation,
                      VideoRecordListener recordListener) {
            this.burstRecorder = burstRecorder;
            this.config = config;
            this.facing = facing;
            this.dialogState = dialogState;
            this.cameraSession = cameraSession;
            this.outputName = outputName;
            this.imageOrientation = imageOrientation;

            this.recordListener = recordListener;

            resourceCloser = new CompositeDisposable();
        }

        /**
         * Any recorder error becomes a burst error carrying the what code.
         */
        private void onRecorderError(String outputFile, MediaRecorder mr, int what, int extra) {
            Log2.info(LOG, "onError : what = " + what + ", extra = " + extra + ", VideoFilename = " + outputFile);
            onBurstError(new RuntimeException("MediaRecorder error : " + what));
        }

        private void requestStop() {
            burstRecorder.stopBurst();
        }

        private static void showSizeLimitToast() {
            ToastHelper.showForDuration(R.string.video_reach_size_limit, ToastHelper.ToastPosition.TOP,
                    3);
        }

        /**
         * Runs on the recorder's callback thread, so the stop and the toast are posted to the
         * scheduler. Example: MAX_FILESIZE_REACHED sets the toast resource, falls into the
         * duration case to post a stop while RUNNING, then posts the size-limit toast;
         * MAX_DURATION_REACHED only posts the stop. Other codes are only logged.
         */
        private void onRecorderInfo(String outputFile, MediaRecorder mr, int what, int extra) {
            Log2.info(LOG, "onInfo : what = " + what + ", extra = " + extra + ", VideoFilename = " + outputFile);
            synchronized (stoppedFlag) {
                if (!stoppedFlag.get()) {
                    int toastRes = -1;
                    switch (what) {
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                            toastRes = R.string.video_reach_size_limit;
                            // Falls through: reaching the size limit also stops the recording.
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            if (burstRecorder.isRunning()) {
                                burstRecorder.executor.execute(
                                        () -> requestStop());
                            }
                            break;
                    }
                    if (toastRes != -1) {
                        burstRecorder.executor.execute(() -> showSizeLimitToast());
                    }
                }
            }
        }

        /**
         * Runs on the scheduler when the pause flag changes and is ignored unless RUNNING; the UI
         * hears the request before the recorder pauses or resumes and the result afterwards.
         */
        private void onPauseState(Setting<Boolean> isPaused) {
            if (!burstRecorder.isRunning()) {
                return;
            }
            boolean pause = isPaused.get();

            burstRecorder.uiController.onPauseRequested(pause);

            if (pause) {
                recorder.pause();
                recordStartTime = SystemClock.uptimeMillis();
            } else {
                recorder.resume();
                // Shift the recording start by the paused time so the shown duration excludes it.
                long durationOffset = SystemClock.uptimeMillis() - recordStartTime;
                burstRecorder.recordStartTime = burstRecorder.recordStartTime + durationOffset;

                // The tick chain stops while paused, so it has to be restarted here.
                burstRecorder.scheduleFrameTick();
            }
            burstRecorder.uiController.onRecordPaused(pause);
        }

        /**
         * Each part is skipped once released because recorder and closableFuture are nulled
         * afterwards, so both completion and error paths may call it. The recorder is reset before
         * release; the effect handle is awaited for at most one second, and on timeout or failure
         * it is left unclosed and only logged.
         */
        private void releaseRecorder() {
            Log2.verbose(LOG, "Releasing media recorder : " + (recorder != null));

            if (null != recorder) {
                //statistics builder
                TraceSession releaseTrace = Tracer2.getInstance().startSession("release MediaRecorder");
                recorder.reset();
                releaseTrace.mark("MediaRecorder reset");
                recorder.release();
                releaseTrace.mark("MediaRecorder release");

                recorder = null;
                releaseTrace.stop();
            }

            if (closableFuture != null) {
                Log2.debug(LOG, "Start release OZO closable");
                Releasable closable = null;
                try {
                    closable = closableFuture.get(1000, TimeUnit.MILLISECONDS);
                    closable.close();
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
         * Reads the recorder's amplitude, forwards it to the data sink unless the reading is -1,
         * then schedules itself again after 100 ms through a one-shot Timer whose FrameTimerTask
         * posts back to the scheduler. The loop ends when the recorder is released, the config or
         * data sink is missing, or the state leaves RUNNING.
         */
        private void reportProgress() {
            if (null == recorder) {
                return;
            }
            if (burstRecorder.preview == null
                    || burstRecorder.preview.getDataSink() == null
                    || !burstRecorder.isRunning()) {
                return;
            }
            int patchAmplitudeDb = VideoUtils.getAmplitudeDb(recorder);
            if (patchAmplitudeDb != -1) {
                burstRecorder.preview.getDataSink().onAmplitudeChanged(patchAmplitudeDb);
            }

            final Timer pollTimer = new Timer();
            final FrameTimerTask frameTask = new FrameTimerTask(this);
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollTimer.cancel();
                    frameTask.run();
                }
            }, 100);
        }

        /**
         * Sets up the MediaRecorder in the order the platform requires: sources, profile and
         * sizes, limits, location and output, then prepare, listeners and start. Any failure goes
         * to onBurstError and returns, leaving cleanup to ErrorCleanupTask. On success the
         * recorder surface goes to the preview renderer, the start time is stored and reported,
         * the pause listener is registered and PreviewStartTask is posted.
         */
        @Override
        public void startRecording() {
            // Fresh stop guard for this recording; onBurstError locks on it, so it must exist
            // before any failure path below.
            stoppedFlag = new AtomicBoolean(false);
            if (burstRecorder.preview.getSessionProvider() == null || burstRecorder.preview.getSessionProvider().get() == null) {
                Log2.error(LOG, "Invalid preview provider");
                onBurstError(null);
                return;
            }

            try {
                // A provider of any other type throws ClassCastException, which is caught and
                // reported as a burst error.
                previewProvider = (ColorFilterPreviewRenderer) burstRecorder.preview.getSessionProvider().get();
            } catch (Exception e) {
                Log2.errorWithCause(LOG, "Could not find preview provider. ", e);
                onBurstError(e);
                return;
            }
            CamcorderProfile profile = burstRecorder.preview.getProfile();
            int captureRate = burstRecorder.preview.getCaptureRate();

            TraceSession setupRecordTrace = Tracer2.getInstance().startSession("startRecording");
            recorder = new MediaRecorder();
            setupRecordTrace.mark("MediaRecorder init");

            // With the effect attached the unprocessed audio source is used; otherwise the
            // camcorder source.
            if (burstRecorder.ozoManager.isReady() && config.isAudioEnabled()) {
                recorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
                closableFuture = burstRecorder.ozoManager
                        .attachEffect(burstRecorder.context.getAppContext(), facing, dialogState.getOrientation(),
                                config.isVideoEnabled(), new BurstCallback(this));
            } else {
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }

            setupRecordTrace.mark("setAudioSource");
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            setupRecordTrace.mark("setVideoSource");
            recorder.setProfile(profile);
            setupRecordTrace.mark("setProfile");
            recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            setupRecordTrace.mark("setVideoSize");
            // Capture rate and video frame rate are set only for a positive rate; otherwise the
            // profile's frame rate stands.
            if (captureRate > 0) {
                recorder.setCaptureRate(captureRate);
                setupRecordTrace.mark("setCaptureRate");

                recorder.setVideoFrameRate(captureRate);
                setupRecordTrace.mark("setVideoFrameRate");
            }
            recorder.setVideoEncodingBitRate(profile.videoBitRate);

            setupRecordTrace.mark("setVideoEncodingBitRate");
            long maxDurationInMs = config.getMaxDuration();
            long maxFileSizeInBytes = config.getMaxFileSize();
            // Limits apply only for a positive file size; if the recorder rejects them the failure
            // is logged and setup continues.
            if (maxFileSizeInBytes > 0) {
                // Keep a safety margin below the size limit.
                maxFileSizeInBytes -= 50000000;
                if (maxDurationInMs > 0 && maxDurationInMs < maxFileSizeInBytes) {
                    maxFileSizeInBytes = maxDurationInMs;
                }
                try {
                    recorder.setMaxFileSize(maxFileSizeInBytes);
                } catch (RuntimeException e) {
                    Log2.warn(LOG, "setMaxFileSize error : " + e);
                }
            }

            Location location = cameraSession.getLocation();
            if (null != location) {
                recorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            }

            // Blocks until the descriptor future completes; any failure in getting or using it
            // aborts setup.
            if (config.getDescriptorFuture() != null) {
                try {
                    recorder.setOutputFile(((ParcelFileDescriptor) config.getDescriptorFuture().get()).getFileDescriptor());
                    setupRecordTrace.mark("setOutputFile");
                } catch (Exception e) {
                    Log2.errorWithCause(LOG, "Could not set output file. ", e);
                    onBurstError(e);
                    return;
                }
            } else {
                recorder.setOutputFile(cameraSession.getImageSourceValue().getFile());
            }
            recorder.setOrientationHint(0);

            setupRecordTrace.mark("MediaRecorder setting ready.");

            try {
                recorder.prepare();
                setupRecordTrace.mark("MediaRecorder prepare done.");
            } catch (IOException e) {
                setupRecordTrace.finish("MediaRecorder prepare fail.");
                Log2.errorWithCause(LOG, "prepare failed for " + outputName, e);
                onBurstError(e);
                return;
            }
            RecordSession session = this;
            // Listeners are attached after prepare and before start; each passes the output name
            // along for logging.
            recorder.setOnErrorListener((mr, what, extra) ->
                    session.onRecorderError(outputName, mr, what, extra));
            recorder.setOnInfoListener((mr, what, extra) ->
                    session.onRecorderInfo(outputName, mr, what, extra));
            setupRecordTrace.mark("MediaRecorder listener setup");

            try {
                recorder.start();
                setupRecordTrace.mark("MediaRecorder start OK");
            } catch (RuntimeException e) {
                setupRecordTrace.finish("MediaRecorder start fail");
                Log2.errorWithCause(LOG, "Could not start media recorder. ", e);
                onBurstError(e);
                return;
            }

            // The renderer starts drawing into the recorder surface only after start has
            // succeeded.
            previewProvider.setSurface(recorder.getSurface(), imageOrientation);
            burstRecorder.recordStartTime = SystemClock.uptimeMillis();
            recordListener.onProgress(burstRecorder.recordStartTime, 1.0f);

            // The pause-flag listener runs on the scheduler, and its registration is added to
            // resourceCloser so it is removed when the recording ends.
            Setting<Boolean> enabledFlag = burstRecorder.preview.getEnabledFlag();
            if (enabledFlag != null) {
                resourceCloser.add(enabledFlag.addListener(() ->
                        session.onPauseState(enabledFlag), burstRecorder.executor));
            }

            burstRecorder.executor.execute(new PreviewStartTask(this));
        }

        /**
         * Stops and releases the recorder under the stoppedFlag lock and does nothing if an error
         * has already claimed cleanup. The normal preview is restored first and the recorder
         * listeners detached so no late info or error arrives; the listener hears onStop on
         * success or onError(-1) if stop throws. Resources are released either way and
         * CompletionTask is posted with the outcome and the saved frame.
         */
        @Override
        public void onBurstCompleted(BurstController.ErrorCode errorCode) {
            Log2.info(LOG, "onBurstCompleted: errorCode = " + errorCode);

            synchronized (stoppedFlag) {
                if (!stoppedFlag.get()) {
                    // The frame is taken and cleared before stopping so only this completion uses
                    // it.
                    Bitmap capturedFrame = burstRecorder.lastFrame;

                    burstRecorder.lastFrame = null;

                    TraceSession stopRecordTrace = Tracer2.getInstance().startSession("stopRecording");
                    if (previewProvider != null) {
                        previewProvider.startPreview();
                    }
                    stopRecordTrace.mark("PreviewRenderer stop ok");

                    boolean failed = true;
                    try {
                        recorder.setOnErrorListener(null);
                        recorder.setOnInfoListener(null);
                        stopRecordTrace.reset();
                        recorder.stop();
                        stopRecordTrace.mark("MediaRecorder stop ok");
                        recordListener.onStop();
                        stopRecordTrace.mark("recordListener.onVideoRecordEnd");
                        failed = false;
                    } catch (RuntimeException runtimeException) {
                        Log2.errorWithCause(LOG, "stop fail", runtimeException);
                        stopRecordTrace.mark("MediaRecorder stop fail");
                        recordListener.onError(-1);
                    } finally {
                        resourceCloser.close();
                        releaseRecorder();
                        stopRecordTrace.finish("MediaRecorder release");
                    }

                    boolean completeSuccessfully = !failed;
                    burstRecorder.executor.execute(new CompletionTask(this, completeSuccessfully, capturedFrame));
                }
            }
        }

        /**
         * Only the first error of a recording posts cleanup: getAndSet under the lock turns later
         * errors, and a later completion, into no-ops. e may be null, as from the provider check
         * in startRecording.
         */
        public void onBurstError(Exception e) {
            Log2.error(LOG, "onBurstError : error = " + e + ", VideoFilename = " + outputName);
            synchronized (stoppedFlag) {
                if (!stoppedFlag.getAndSet(true)) {
                    burstRecorder.executor.execute(new ErrorCleanupTask(this));
                }
            }
        }

        /**
         * Receives the effect creation result on the effect's thread and posts it to the
         * scheduler.
         */
        static class BurstCallback implements OzoManager.EffectCallback {
            final RecordSession session;

            BurstCallback(RecordSession session) {
                this.session = session;
            }

            @Override
            public void onCreated(boolean success) {
                session.burstRecorder.executor.execute(new CallbackRunnable(this, success));
            }

            static class CallbackRunnable implements Runnable {
                final boolean created;

                final BurstCallback callback;

                CallbackRunnable(BurstCallback callback, boolean created) {
                    this.callback = callback;
                    this.created = created;
                }

                /**
                 * Forwards the result only while the config and its event sink are still present.
                 */
                @Override
                public void run() {
                    if (callback.session.burstRecorder.preview == null ||
                            callback.session.burstRecorder.preview.getEventSink() == null)
                        return;
                    callback.session.burstRecorder.preview.getEventSink().onEffectStateChanged(created);
                }
            }
        }

        /**
         * Runs on the scheduler after the recorder has started and does nothing if the burst has
         * been stopped meanwhile. It tells the UI the frame is ready and whether an effect was
         * attached, starts the elapsed-time ticks and amplitude polling, and keeps the preview
         * bitmap, mirrored for the front camera, for the thumbnail.
         */
        static class PreviewStartTask implements Runnable {
            final RecordSession session;

            PreviewStartTask(RecordSession session) {
                this.session = session;
            }

            @Override
            public void run() {
                if (!session.burstRecorder.isRunning()) {
                    return;
                }
                session.burstRecorder.uiController.onFrameReady(session.dialogState.getOrientation(), session.closableFuture != null);
                session.burstRecorder.scheduleFrameTick();
                session.reportProgress();
                session.burstRecorder.lastFrame = session.burstRecorder.context.getCameraAppUI().getPreviewBitmap();
                if (session.facing == CameraControl.CameraFacing.FRONT) {
                    session.burstRecorder.lastFrame = MirrorUtil
                            .mirrorBitmap(session.burstRecorder.lastFrame, session.dialogState.getOrientation());
                }
            }
        }

        /**
         * Final step after a normal stop: STOPPING becomes IDLE, the thumbnail is set only when
         * stop succeeded, then lifecycle and UI are notified.
         */
        static class CompletionTask implements Runnable {
            final RecordSession session;
            final boolean success;
            final Bitmap bitmap;

            CompletionTask(RecordSession session, boolean success, Bitmap bitmap) {
                this.session = session;
                this.success = success;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                session.burstRecorder.burstState.compareAndSet(State.STOPPING, State.IDLE);
                if (success) {
                    session.cameraSession.setThumbnail(bitmap, session.dialogState.getOrientation());
                }
                session.burstRecorder.finishStop();
            }
        }

        /**
         * Runs on the timer thread and only posts FrameTickTask to the scheduler, where the
         * amplitude poll actually happens.
         */
        static class FrameTimerTask extends TimerTask {
            final RecordSession session;

            FrameTimerTask(RecordSession session) {
                super();
                this.session = session;
            }

            @Override
            public void run() {
                session.burstRecorder.executor.execute(new FrameTickTask(this));
            }

            static class FrameTickTask implements Runnable {
                final FrameTimerTask timerTask;

                FrameTickTask(FrameTimerTask timerTask) {
                    this.timerTask = timerTask;
                }

                @Override
                public void run() {
                    timerTask.session.reportProgress();
                }
            }
        }

        /**
         * Handles a failure in any state. If still RUNNING it restores the preview and requests a
         * stop, which moves the state to STOPPING; it then removes listeners, releases the
         * recorder, completes STOPPING to IDLE, notifies lifecycle and UI, reports -1 to the
         * listener and drops the saved frame. When a normal stop was already requested the state
         * is STOPPING and goes straight to IDLE.
         */
        static class ErrorCleanupTask implements Runnable {
            final RecordSession session;

            ErrorCleanupTask(RecordSession session) {
                this.session = session;
            }

            @Override
            public void run() {
                if (session.burstRecorder.isRunning()) {
                    if (session.previewProvider != null) {
                        session.previewProvider.startPreview();
                    }
                    session.burstRecorder.stopBurst();
                }
                session.resourceCloser.close();
                session.releaseRecorder();
                session.burstRecorder.burstState.compareAndSet(State.STOPPING, State.IDLE);
                session.burstRecorder.finishStop();
                session.recordListener.onError(-1);
                session.burstRecorder.lastFrame = null;
            }
        }
    }
}
