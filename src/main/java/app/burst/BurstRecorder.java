/*
 * Owns one MediaRecorder for a single burst. startRecording configures and starts it, then
 * publishes its input surface either through surfaceFuture or directly to a SecondaryPreview, and
 * posts PostStartTask. A per-recording AtomicBoolean, finished, also serves as the monitor and
 * lets only the first of onBurstCompleted and onBurstError do teardown. Completion stops the
 * recorder, reports onStop or an error code and posts BurstCompletionTask; an error posts
 * BurstErrorCleanupTask instead. Both paths share releaseRecorder, which completes surfaceFuture
 * with null if it is still pending.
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
import app.camera.RecordingConfig;
import app.camera.VideoRecordListener;
import app.camera2.CameraControl;
import app.camera3.DialogManager;

import camera.burst.BurstController;

import com.android.camera.SecondaryPreview;
import com.android.camera.widget.ToastHelper;
import com.google.common.util.concurrent.SettableFuture;
import com.hmdglobal.app.camera.R;

import logging.Log2;

import trace.TraceSession;
import trace.Tracer2;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import async.CompositeDisposable;
import common.Releasable;
import observable.Setting;

class BurstRecorder implements SurfaceProvider {
    final BurstPreviewFacade facade;
    final RecordingConfig config;
    final CameraControl.CameraFacing facing;
    final CameraActivity2 cameraSession;
    final int imageOrientation;
    final String outputFilename;
    final VideoRecordListener videoListener;
    final DialogManager.DialogState dialogState;
    /**
     * Completed with the recorder's surface only when there is no SecondaryPreview; otherwise
     * releaseRecorder completes it with null.
     */
    private SettableFuture<Surface> surfaceFuture;
    private MediaRecorder recorder;
    /**
     * Read from the session provider at start. When present it receives the recorder surface after
     * start, and its preview is restarted on stop or error.
     */
    SecondaryPreview previewRenderer;
    /**
     * Created at the top of startRecording; onBurstCompleted, onBurstError and onRecorderInfo lock
     * on it, so they need startRecording to have begun.
     */
    private AtomicBoolean finished;
    /**
     * Set only when the audio effect is attached. releaseRecorder waits up to 1000 ms for it
     * before closing it, and PostStartTask tells the UI whether it is set.
     */
    SettableFuture<Releasable> ozoCloseable;
    /**
     * Uptime when the current pause began, read on resume to work out the pause length.
     */
    private long pauseStart;
    /**
     * Holds the pause-flag subscription; it is closed on completion and in error cleanup.
     */
    CompositeDisposable resources;

    BurstRecorder(
            BurstPreviewFacade facade,
            RecordingConfig config,
            CameraControl.CameraFacing facing,
            DialogManager.DialogState dialogState,
            CameraActivity2 cameraSession,
            int imageOrientation,
            String outputFilename,
            VideoRecordListener videoListener
    ) {
        this.facade = facade;
        this.config = config;
        this.facing = facing;
        this.dialogState = dialogState;
        this.cameraSession = cameraSession;
        this.imageOrientation = imageOrientation;
        this.outputFilename = outputFilename;
        this.videoListener = videoListener;
        this.surfaceFuture = SettableFuture.create();
        this.resources = new CompositeDisposable();
    }

    /**
     * Every MediaRecorder error goes through onBurstError, so only a failure that arrives before
     * completion triggers teardown.
     */
    private void onRecorderError(String vFilename, MediaRecorder mr, int what, int extra) {
        Log2.d(LOG, "onError : what = " + what + ", extra = " + extra + ", VideoFilename = " + vFilename);
        onBurstError(new RuntimeException("MediaRecorder error : " + what));
    }

    /**
     * Wrapped so it can be posted to the scheduler, since the facade's stopBurst checks for the
     * main thread.
     */
    private void stopBurst() {
        facade.stopBurst();
    }

    private static void showSizeLimitToast() {
        ToastHelper.showForDuration(R.string.video_reach_size_limit, ToastHelper.ToastPosition.TOP, 3);
    }

    /**
     * Ignored once the burst is finished. 801, MediaRecorder's max-file-size code, sets the toast
     * message and falls through to 800, its max-duration code, which stops the burst. Both then
     * reach default, which shows the toast only when toastRes was set.
     */
    private void onRecorderInfo(String vFilename, MediaRecorder mr, int what, int extra) {
        Log2.d(LOG, "onInfo : what = " + what + ", extra = " + extra + ", VideoFilename = " + vFilename);
        // Synchronizing on finished serializes this with onBurstCompleted and onBurstError, which
        // set it.
        synchronized (finished) {
            if (!finished.get()) {
                int toastRes = -1;
                switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                        toastRes = R.string.video_reach_size_limit;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        // The facade's stopBurst checks the state again on the scheduler, so a
                        // limit event that arrives after a manual stop changes nothing.
                        if (facade.isRunning()) {
                            facade.getExecutor().execute(this::stopBurst);
                        }

                    default:
                        if (toastRes != -1) {
                            facade.getExecutor().execute(BurstRecorder::showSizeLimitToast);
                        }
                }
            }
        }
    }

    /**
     * Runs on the scheduler whenever the pause flag changes and is ignored unless the burst is
     * RUNNING. For example: started at 10000 ms, paused at 15000 and resumed at 18000 gives a 3000
     * ms pause, so startTime becomes 13000 and the time shown at 18000 is 5000 ms, the same as
     * when the pause began.
     */
    private void onPauseStateChanged(Setting pauseSetting) {
        if (!facade.isRunning()) {
            return;
        }
        boolean paused = (Boolean) pauseSetting.get();
        facade.getUiController().onPauseRequested(paused);
        MediaRecorder rec = this.recorder;
        if (paused) {
            rec.pause();
            pauseStart = SystemClock.uptimeMillis();
        } else {
            rec.resume();
            long pauseDuration = SystemClock.uptimeMillis() - pauseStart;
            facade.setStartTime(facade.getStartTime() + pauseDuration);
            // Restarts the once-per-second text refresh, whose chain stopped while the pause flag
            // was true.
            facade.runScheduledUpdate();
        }
        facade.getUiController().onRecordPaused(paused);
    }

    void releaseRecorder() {
        // Each resource is checked for null and nulled after release, so a second call only
        // re-completes the already-done surface future, which has no effect.
        Log2.v(LOG, "Releasing media recorder : " + (recorder != null));
        surfaceFuture.set(null);
        if (recorder != null) {
            TraceSession mrTrace = Tracer2.getInstance().startTrace("release MediaRecorder");
            // The recorder is reset before release; each step is recorded as a mark on the trace.
            recorder.reset();
            mrTrace.mark("MediaRecorder reset");
            recorder.release();
            mrTrace.mark("MediaRecorder release");
            recorder = null;
            mrTrace.stop();
        }
        if (ozoCloseable != null) {
            Log2.i(LOG, "Start release OZO closable");
            try {
                // Blocks the calling thread for at most 1000 ms. On a timeout or failure the
                // handle is dropped without being closed.
                Releasable releasable = ozoCloseable.get(1000, TimeUnit.MILLISECONDS);
                releasable.close();
            } catch (InterruptedException | ExecutionException ex) {
                ex.printStackTrace();
            } catch (TimeoutException ex) {
                Log2.e(LOG, "Unable to get OZO closeable. " + ex.getMessage());
                ex.printStackTrace();
            }
            Log2.i(LOG, "Stop release OZO closable");
            ozoCloseable = null;
        }
    }

    @Override
    public void startRecording() {
        // A fresh flag for each recording, so the teardown guards apply to this run only.
        this.finished = new AtomicBoolean(false);
        // A null provider value selects the surfaceFuture route below; a non-null one is used as a
        // SecondaryPreview.
        this.previewRenderer = (SecondaryPreview) facade.getSession().getSessionProvider().get();
        CamcorderProfile profile = facade.getSession().getProfile();

        TraceSession mrTrace = Tracer2.getInstance().startTrace("startRecording");

        recorder = new MediaRecorder();
        mrTrace.mark("MediaRecorder init");

        // The unprocessed audio source with the attached effect is chosen only when the manager
        // reports ready and audio is enabled; otherwise the camcorder source is used and
        // ozoCloseable stays null.
        if (facade.getOzoManager().isReady() && config.isAudioEnabled()) {
            recorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
            ozoCloseable = facade.getOzoManager().
                    attachEffect(facade.getCameraProvider().getContext()
                            , facing
                            , dialogState.getOrientation()
                            , config.isVideoEnabled()
                            , new AudioStateListener(this));
        } else {
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        mrTrace.mark("setAudioSource");

        // MediaRecorder needs its sources set before setProfile, which sets the output format and
        // encoders.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mrTrace.mark("setVideoSource");

        recorder.setProfile(profile);
        mrTrace.mark("setProfile");

        recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        mrTrace.mark("setVideoSize");

        // The bit rate is scaled to 30 fps: a profile of 20,000,000 bit/s at 60 fps gets
        // 20,000,000 * 30 / 60 = 10,000,000, and at 24 fps gets 25,000,000. The cast truncates any
        // fraction.
        recorder.setVideoEncodingBitRate((int) (profile.videoBitRate * (30f / profile.videoFrameRate)));
        mrTrace.mark("setVideoEncodingBitRate");

        long maxDurationInMs = config.getMaxDuration();
        long maxFileSizeInBytes = config.getMaxFileSize();

        if (maxFileSizeInBytes > 0) {
            maxFileSizeInBytes -= 50000000L;
            if (maxDurationInMs > 0 && maxDurationInMs < maxFileSizeInBytes) { // use maxDuration if it is shorter
                maxFileSizeInBytes = maxDurationInMs;
            }
            // If the recorder rejects the limit, the rejection is only logged and recording goes
            // on without a size limit.
            try {
                recorder.setMaxFileSize(maxFileSizeInBytes);
            } catch (RuntimeException e) {
                Log2.w(LOG, "setMaxFileSize error : " + e);
            }
        }

        Location loc = cameraSession.getLocation();
        if (loc != null) {
            // The location is written only when the session has one, narrowed to floats.
            recorder.setLocation((float) loc.getLatitude(), (float) loc.getLongitude());
        }
        if (config.getDescriptorFuture() != null) {
            // The descriptor future is waited on here with no timeout; any failure getting it ends
            // the burst through onBurstError.
            try {
                recorder.setOutputFile(((ParcelFileDescriptor) config.getDescriptorFuture().get()).getFileDescriptor());
                mrTrace.mark("setOutputFile");
            } catch (Exception e) {
                Log2.e(LOG, "Could not set output file. ", e);
                onBurstError(e);
                return;
            }
        } else {
            recorder.setOutputFile(cameraSession.getImageSourceValue().getFile());
        }
        // MediaRecorder accepts only 0, 90, 180 or 270 degrees here.
        recorder.setOrientationHint(imageOrientation);
        mrTrace.mark("MediaRecorder setting ready.");

        try {
            recorder.prepare();
            mrTrace.mark("MediaRecorder prepare done.");
        } catch (IOException e) {
            mrTrace.fail("MediaRecorder prepare fail.");
            Log2.e(LOG, "prepare failed for " + outputFilename, e);
            onBurstError(e);
            return;
        }
        // Without a SecondaryPreview the surface is published right after prepare, so the frame
        // processor that PreviewBurstTaker built on this future can start writing to it. With a
        // SecondaryPreview the surface is handed over only after start succeeds.
        if (this.previewRenderer == null) {
            this.surfaceFuture.set(recorder.getSurface());
            mrTrace.mark("mFutureSurface set.");
        }
        // Listeners are attached after prepare and before start; the file name they capture is
        // used only for logging.
        recorder.setOnErrorListener((mr, what, extra) -> this.onRecorderError(outputFilename, mr, what, extra));
        recorder.setOnInfoListener((mr, what, extra) -> this.onRecorderInfo(outputFilename, mr, what, extra));
        mrTrace.mark("MediaRecorder listener setup");

        try {
            recorder.start();
            mrTrace.mark("MediaRecorder start OK");
        } catch (RuntimeException ex) {
            mrTrace.fail("MediaRecorder start fail");
            Log2.e(LOG, "Could not start media recorder. ", ex);
            onBurstError(ex);
            return;
        }
        if (this.previewRenderer != null) {
            this.previewRenderer.setSurface(recorder.getSurface(), imageOrientation);
        }

        // The start time is taken only after start succeeds, and the elapsed-time text counts from
        // it.
        facade.setStartTime(SystemClock.uptimeMillis());
        videoListener.onProgress(facade.getStartTime(), 1.0f);
        Setting pauseSetting = facade.getSession().getEnabledFlag();
        if (pauseSetting != null) {
            // The subscription runs onPauseStateChanged on the scheduler and is kept in resources
            // so that teardown removes it.
            this.resources.add(pauseSetting.addListener(() -> this.onPauseStateChanged(pauseSetting), facade.getExecutor()));
        }
        // PostStartTask runs on the scheduler, announces the start to the UI and grabs the preview
        // frame for the thumbnail.
        facade.getExecutor().execute(new PostStartTask(this));
    }

    @Override
    public boolean isSurfaceReady() {
        // True when the session has no SecondaryPreview, meaning the surface reaches the frame
        // processor through surfaceFuture. PreviewBurstTaker uses this to decide whether to start
        // that processor and whether the frame count matters.
        return facade.getSession().getSessionProvider().get() == null;
    }

    @Override
    public void onBurstCompleted(BurstController.ErrorCode errorCode) {
        // Only the first of this method and onBurstError acts; later calls find finished already
        // set. The frame is taken and cleared before teardown and passed on as the thumbnail.
        Log2.d(LOG, "onBurstCompleted: errorCode = " + errorCode);
        synchronized (finished) {
            if (!finished.getAndSet(true)) {
                final Bitmap bitmap = facade.getLastFrame();
                facade.setLastFrame(null);
                TraceSession trace = Tracer2.getInstance().startTrace("stopRecording");
                boolean errorOccurred = false;
                if (previewRenderer != null) {
                    previewRenderer.startPreview();
                    trace.mark("PreviewRenderer stop ok");
                }
                try {
                    // Listeners are detached first, so no info or error callbacks arrive during
                    // stop and release.
                    recorder.setOnErrorListener(null);
                    recorder.setOnInfoListener(null);
                    trace.end();
                    recorder.stop();
                    trace.mark("MediaRecorder stop ok");
                    // A clean stop still counts as a failure when the controller reported
                    // INSUFFICIENT_FRAMES: error 4 is reported and no thumbnail is set.
                    switch (errorCode) {
                        case INSUFFICIENT_FRAMES: {
                            errorOccurred = true;
                            Log2.e(LOG, "Insufficient frames recorded, report record fail.");
                            trace.mark("Insufficient frames recorded, report record fail.");
                            videoListener.onError(4);
                            break;
                        }
                        default: {
                            videoListener.onStop();
                            trace.mark("recordListener.onVideoRecordEnd");
                            break;
                        }
                    }
                } catch (RuntimeException e) {
                    errorOccurred = true;
                    Log2.e(LOG, "stop fail", e);
                    trace.mark("MediaRecorder stop fail");
                    switch (errorCode) {
                        case INSUFFICIENT_FRAMES: {
                            Log2.e(LOG, "Insufficient frames recorded, report record fail.");
                            trace.mark("Insufficient frames recorded, report record fail.");
                            videoListener.onError(4);
                            break;
                        }
                        default: {
                            videoListener.onError(-1);
                            break;
                        }
                    }
                } finally {
                    // This runs on every outcome, so the pause subscription, recorder and effect
                    // handle are released before the completion task is posted.
                    resources.close();
                    releaseRecorder();
                    trace.fail("MediaRecorder release");
                }
                final boolean finalErrorOccurred = errorOccurred;
                // success is the negation of errorOccurred; for example, INSUFFICIENT_FRAMES after
                // a clean stop gives false, and BurstCompletionTask then skips the thumbnail.
                facade.getExecutor().execute(new BurstCompletionTask(this, !finalErrorOccurred, bitmap));
            }
        }
    }

    @Override
    public SettableFuture<Surface> getSurfaceFuture() {
        return surfaceFuture;
    }

    /**
     * Handle errors associated with the MediaRecorder
     */
    public void onBurstError(final Exception error) {
        // Called from the recorder's error listener and from startRecording failures. If
        // completion has already run, only this log line is written; otherwise cleanup is posted
        // to the scheduler.
        Log2.e(LOG, "onBurstError : error = "
                + error
                + ", VideoFilename = "
                + outputFilename);
        synchronized (finished) {
            if (!finished.getAndSet(true)) {
                facade.getExecutor().execute(new BurstErrorCleanupTask(this));
            }
        }
    }

    /**
     * Uses the facade's tag, so recorder messages log under the same name.
     */
    private static final Log2.LogTag LOG = BurstPreviewFacade.getLogger();
}
