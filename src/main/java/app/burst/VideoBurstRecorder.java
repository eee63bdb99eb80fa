/*
 * Runs one video recording for a burst, either through the shared muxer (when usingMediaCodec is
 * set) or through a MediaRecorder that this class creates, configures and owns. startRecording
 * does the setup and start while holding cameraRecordingLock, then reports progress and posts
 * VideoPostStartTask. onBurstCompleted stops the encoder, reports the result to
 * VideoRecordListener, releases resources and posts StopTask. onBurstError posts ErrorTask, but
 * only for the first error. startRecording must run before onBurstCompleted, onBurstError or
 * recorder callbacks, because burstErrored is only created there and those methods synchronize on
 * it.
 */
package app.burst;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import app.camera.CameraActivity2;
import app.camera.RecordingConfig;
import app.camera.VideoRecordListener;
import app.camera.util.VideoUtils;
import app.camera2.CameraControl;
import app.camera3.DialogManager;

import app.capture.BurstListener;
import camera.burst.BurstController;

import com.android.camera.SecondaryPreview;
import com.android.camera.widget.ToastHelper;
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

class VideoBurstRecorder implements BurstListener {
    final VideoRecorder videoRecorder;
    final RecordingConfig recordingConfig;
    final CameraControl.CameraFacing facing;
    final DialogManager.DialogState dialogState;
    final int imageOrientation;
    final VideoRecordListener videoRecordListener;
    final CameraActivity2 cameraActivity;
    final String videoFilename;
    /**
     * Read under its own monitor right before the encoder starts and again after the lock is
     * released; once true, startRecording returns without starting or reporting progress.
     */
    final AtomicBoolean recordProcessDone;
    /**
     * Set to true only after the encoder or recorder has actually started; onBurstCompleted reads
     * it to decide whether stop must be called, then sets it back to false.
     */
    private final AtomicBoolean recordStarted;
    /**
     * Assigned only when ozoManager is ready and audio is enabled, on the MediaCodec path or the
     * default-mode MediaRecorder path; releaseOzoCloseable closes it and sets it to null.
     */
    com.google.common.util.concurrent.ListenableFuture<Releasable> ozoCloseable;
    /**
     * Holds the RecordCloseListener and the pause-flag listener handle; onBurstCompleted closes
     * all of them in its finally block.
     */
    protected CompositeDisposable closeables;
    /**
     * Replaced with a new false flag at each startRecording; it is both the error flag and the
     * monitor that serializes onBurstError, onRecorderInfo and onBurstCompleted.
     */
    private AtomicBoolean burstErrored;
    /**
     * Uptime in milliseconds at the most recent pause, used on resume to shift
     * videoRecorder.startTime.
     */
    private long pauseStartTime;
    /**
     * Non-null only on the MediaRecorder path, from creation in startRecording until
     * releaseMediaRecorder.
     */
    private MediaRecorder mediaRecorder;
    /**
     * When non-null, this renderer receives the recorder's input surface after start, and
     * frameRenderer's surface is not set as input in time-lapse or default mode.
     */
    SecondaryPreview previewRenderer;

    VideoBurstRecorder(VideoRecorder videoRecorder, RecordingConfig recordingConfig,
                  CameraControl.CameraFacing facing, DialogManager.DialogState dialogState, int imageOrientation,
                  VideoRecordListener videoRecordListener,
                  CameraActivity2 cameraActivity, String videoFilename) {
        this.videoRecorder = videoRecorder;
        this.recordingConfig = recordingConfig;
        this.facing = facing;
        this.dialogState = dialogState;
        this.imageOrientation = imageOrientation;
        this.videoRecordListener = videoRecordListener;
        this.cameraActivity = cameraActivity;
        this.videoFilename = videoFilename;
        closeables = new CompositeDisposable();
        // Both flags start false, and burstErrored is left unset until startRecording.
        this.recordStarted = new AtomicBoolean(false);
        this.recordProcessDone = new AtomicBoolean(false);
    }

    void releaseOzoCloseable() {
        if (ozoCloseable != null) {
            Log2.debug(VideoRecorder.logTag, "Start release OZO closable");
            try {
                // Waits at most 1000 ms for the future; a timeout or failure is only logged, and
                // the field is still cleared below, so the closable is never retried.
                Releasable releasable = ozoCloseable.get(1000, TimeUnit.MILLISECONDS);
                releasable.close();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                Log2.error(VideoRecorder.logTag, "Unable to get OZO closeable. " + e.getMessage());
                e.printStackTrace();
            }
            Log2.debug(VideoRecorder.logTag, "Stop release OZO closable");
            ozoCloseable = null;
        }
    }

    private void onRecorderError(final String filename, MediaRecorder mr, int what, int extra) {
        Log2.verbose(VideoRecorder.logTag, "onError : what = " + what + ", extra = " + extra + ", VideoFilename = " + filename);
        // The error code goes into the message; onBurstError handles deduplication, so repeated
        // recorder errors post ErrorTask at most once.
        Exception e = new RuntimeException("MediaRecorder error : " + what);
        onBurstError(e);
    }

    private void stopFromRecorder() {
        // Called on the executor from onRecorderInfo, so the burst stop does not run on the
        // recorder's callback thread.
        videoRecorder.stopBurst();
    }

    private static void showSizeLimitToast() {
        ToastHelper.showForDuration(R.string.video_reach_size_limit, ToastHelper.ToastPosition.TOP, 3);
    }

    private void onRecorderInfo(final String filename, MediaRecorder mr, int what, int extra) {
        Log2.verbose(VideoRecorder.logTag, "onInfo : what = " + what + ", extra = " + extra + ", VideoFilename = " + filename);
        // Locking on burstErrored keeps this check from interleaving with onBurstError; once an
        // error has been flagged, limit events are ignored.
        synchronized (burstErrored) {
            if (!burstErrored.get()) {
                // -1 means no toast, so a max-duration event stops the recording silently, and a
                // max-file-size event stops it and shows the size-limit toast. Any other info code
                // returns early without doing either.
                int resId = -1;
                switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                        resId = R.string.video_reach_size_limit;
                        break;
                    default:
                        return;
                }

                if (videoRecorder.isRunning()) {
                    videoRecorder.executor.execute(() -> this.stopFromRecorder());
                }

                if (resId != -1) {
                    videoRecorder.executor.execute(() -> showSizeLimitToast());
                }
            }
        }
    }

    private void onPauseStateChanged(Setting<Boolean> enabledFlag) {
        // Flag changes that arrive when no recording is running are ignored, so neither the
        // encoder nor the UI is touched.
        if (!videoRecorder.isRunning()) {
            return;
        }
        boolean paused = enabledFlag.get();

        videoRecorder.uiController.onPauseRequested(paused);
        if (paused) {
            // Pauses whichever encoder this recording uses: the muxer on the MediaCodec path,
            // otherwise the owned MediaRecorder.
            if (videoRecorder.usingMediaCodec)
                videoRecorder.muxer.pauseRecording();
            else
                mediaRecorder.pause();
            pauseStartTime = SystemClock.uptimeMillis();
        } else {
            if (videoRecorder.usingMediaCodec)
                videoRecorder.muxer.resumeRecording();
            else
                mediaRecorder.resume();
            // Example: paused at uptime 10000 and resumed at 13500 gives delta 3500, so startTime
            // moves forward by 3500 and the displayed elapsed time leaves out the pause.
            long delta = SystemClock.uptimeMillis() - pauseStartTime;
            // Update start time, so timer will calculate correct values
            videoRecorder.startTime += delta;
            videoRecorder.updateRecordingTime();
        }
        videoRecorder.uiController.onRecordPaused(paused);
    }

    void releaseMediaRecorder() {
        Log2.info(VideoRecorder.logTag, "Releasing media recorder : " + (mediaRecorder != null));
        if (mediaRecorder != null) {
            TraceSession ts = Tracer2.getInstance().startSession("release MediaRecorder");
            // The recorder is reset before it is released, and the field is nulled so that a
            // second call skips this block; the OZO closable is released on every call either way.
            mediaRecorder.reset();
            ts.mark("MediaRecorder reset");
            mediaRecorder.release();
            ts.mark("MediaRecorder release");
            mediaRecorder = null;
            ts.stop();
        }

        releaseOzoCloseable();
    }

    @Override
    public void startRecording() {
        Log2.verbose(VideoRecorder.logTag, "onBurstStarted. capture module:" + videoRecorder.captureMode);

        // A fresh flag per recording means an error from an earlier recording does not block this
        // one.
        burstErrored = new AtomicBoolean(false);

        // A null session provider means there is no secondary preview, and the recorder is then
        // fed from frameRenderer's surface.
        previewRenderer = videoRecorder.session.getSessionProvider() == null ? null : videoRecorder.session.getSessionProvider().get();

        final TraceSession ts = Tracer2.getInstance().startSession("startRecording");
        closeables.add(new RecordCloseListener(this));
        ts.mark("RecordProcessDone Closeable set.");

        final CamcorderProfile profile = videoRecorder.session.getProfile();
        final int captureRate = videoRecorder.session.getCaptureRate();
        ts.mark("captureRate: " + captureRate + ", mUsingMediaCodec: " + videoRecorder.usingMediaCodec);
        try {
            ts.mark("mCameraRecordingLock aquire E");
            // Waits up to 2500 ms. On timeout it reports an error and returns without calling
            // release, because the lock was never acquired; the try/finally that releases it only
            // begins after a successful acquire.
            if (!videoRecorder.cameraRecordingLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                ts.finish("aquire mCameraRecordingLock fail");
                Log2.error(VideoRecorder.logTag, "aquire mCameraRecordingLock fail");
                onBurstError(new RuntimeException("aquire mCameraRecordingLock fail"));
                return;
            }
            ts.mark("mCameraRecordingLock aquire X");
        } catch (InterruptedException e) {
            Log2.errorWithThrowable(VideoRecorder.logTag, "Interrupted while waiting to acquire mCameraRecordingLock.", e);
            ts.finish("Interrupted while waiting to acquire mCameraRecordingLock.");
            onBurstError(e);
            return;
        }
        // The finally block releases the lock on every exit from this block, including the early
        // returns for a closed process, a bad output file, and prepare or start failures.
        try {
            if (videoRecorder.usingMediaCodec) {
                // UNPROCESSED audio is used only when the OZO effect can be attached; otherwise
                // the CAMCORDER source is used and no closable is created.
                if (videoRecorder.ozoManager.isReady() && recordingConfig.isAudioEnabled()) {
                    videoRecorder.muxer.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
                    ozoCloseable = videoRecorder.ozoManager.attachEffect(videoRecorder.camera.getContext(), facing, dialogState.getOrientation(), recordingConfig.isVideoEnabled(), new BurstStateListener(this));
                } else {
                    videoRecorder.muxer.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                }
                videoRecorder.muxer.setOrientation(imageOrientation);
                videoRecorder.muxer.prepare();
                boolean isRecordDone;
                // Checked after prepare and before startEncoding. If the process was closed
                // meanwhile, encoding never begins, and finally still releases the lock.
                synchronized (recordProcessDone) {
                    isRecordDone = recordProcessDone.get();
                }
                if (isRecordDone) {
                    Log2.error(VideoRecorder.logTag, "RecordProcess done already before MediaRecorder.start(), stop recording.");
                    return;
                }
                videoRecorder.muxer.startEncoding();
                ts.mark("MediaCodecHelper - startCodecs");

                synchronized (recordStarted) {
                    recordStarted.set(true);
                    Log2.verbose(VideoRecorder.logTag, "mIsRecordStarted set to true");
                }

                // The progress rate is captureRate divided by the profile frame rate for
                // time-lapse and slow motion, and 1 otherwise; for example, a captureRate of 120
                // with a 30 fps profile reports 4.0.
                videoRecorder.startTime = SystemClock.uptimeMillis();
                ts.mark("mRecordingStartTime = " + videoRecorder.startTime);
                switch (videoRecorder.captureMode) {
                    case TIME_LAPSE:
                    case SLOW_MOTION:
                        videoRecordListener.onProgress(videoRecorder.startTime, (float) captureRate / profile.videoFrameRate);
                        break;
                    default:
                        videoRecordListener.onProgress(videoRecorder.startTime, 1f);
                        break;
                }
                videoRecorder.nearLimit = false;
                Location loc = cameraActivity.getLocation();
                if (loc != null) {
                    videoRecorder.muxer.setLocation((float) loc.getLatitude(), (float) loc.getLongitude());
                }
            } else {
                // On this path the recorder is created per recording. Sources must be set before
                // setProfile or setOutputFormat, as MediaRecorder requires.
                mediaRecorder = new MediaRecorder();
                ts.mark("MediaRecorder init");
                switch (videoRecorder.captureMode) {
                    case TIME_LAPSE:
                        // Time-lapse sets no audio source, so the profile is applied for video
                        // only, with captureRate controlling how often frames are captured.
                        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        ts.mark("setVideoSource");
                        mediaRecorder.setProfile(profile);
                        ts.mark("setProfile");
                        mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                        ts.mark("setVideoSize");
                        mediaRecorder.setCaptureRate(captureRate);
                        ts.mark("setCaptureRate");
                        if (previewRenderer == null) {
                            mediaRecorder.setInputSurface(videoRecorder.frameRenderer.get().getSurface());
                            ts.mark("setInputSurface");
                        }
                        break;
                    // Slow motion sets format and encoder individually instead of using
                    // setProfile, fixes the output at 30 fps with a bitrate computed for 30 fps at
                    // captureRate, and always takes frameRenderer's surface even if a preview
                    // renderer exists.
                    case SLOW_MOTION:
                        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        ts.mark("setVideoSource");
                        mediaRecorder.setOutputFormat(profile.fileFormat);
                        ts.mark("setOutputFormat");
                        mediaRecorder.setVideoEncoder(profile.videoCodec);
                        ts.mark("setVideoEncoder");
                        mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                        ts.mark("setVideoSize");
                        mediaRecorder.setCaptureRate(captureRate);
                        ts.mark("setCaptureRate");
                        mediaRecorder.setVideoFrameRate(30);
                        ts.mark("setVideoFrameRate");
                        mediaRecorder.setVideoEncodingBitRate(VideoUtils.getBitRate(profile, 30, captureRate));
                        ts.mark("setVideoEncodingBitRate");
                        mediaRecorder.setInputSurface(videoRecorder.frameRenderer.get().getSurface());
                        ts.mark("setInputSurface");
                        break;
                    default:
                        // In the default mode the audio source is set first, because MediaRecorder
                        // needs it before setVideoSource and setProfile.
                        if (videoRecorder.ozoManager.isReady() && recordingConfig.isAudioEnabled()) {
                            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
                            ozoCloseable = videoRecorder.ozoManager.attachEffect(videoRecorder.camera.getContext(), facing, dialogState.getOrientation(), recordingConfig.isVideoEnabled(), new FrameStateListener(this));
                        } else {
                            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                        }
                        ts.mark("setAudioSource");
                        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        ts.mark("setVideoSource");
                        mediaRecorder.setProfile(profile);
                        ts.mark("setProfile");
                        mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                        ts.mark("setVideoSize");
                        // A positive captureRate overrides the capture rate, frame rate and
                        // bitrate; zero or a negative value keeps the bitrate from the profile and
                        // only logs it.
                        if (captureRate > 0) {
                            mediaRecorder.setCaptureRate(captureRate);
                            ts.mark("setCaptureRate");
                            mediaRecorder.setVideoFrameRate(captureRate);
                            ts.mark("setVideoFrameRate");
                            mediaRecorder.setVideoEncodingBitRate(VideoUtils.getBitRate(profile, captureRate, captureRate));
                            ts.mark("setVideoEncodingBitRate");
                        } else {
                            Log2.verbose(VideoRecorder.logTag, "bitRate = " + profile.videoBitRate);
                        }
                        if (previewRenderer == null) {
                            mediaRecorder.setInputSurface(videoRecorder.frameRenderer.get().getSurface());
                            ts.mark("setInputSurface");
                        }
                        break;
                }
                ts.mark("CaptureMode base setting done");
                // The value is applied as a maximum duration only when it is positive; zero or
                // less leaves the recorder without a duration limit.
                videoRecorder.maxDuration = this.recordingConfig.getRotation();
                if (videoRecorder.maxDuration > 0) {
                    mediaRecorder.setMaxDuration(videoRecorder.maxDuration);
                }
                long segment = this.recordingConfig.getMaxDuration();
                long maxSize = this.recordingConfig.getMaxFileSize();
                if (maxSize > 0) {
                    // The limit is set 50,000,000 bytes below the configured size, and the segment
                    // is capped to that. Example: maxSize 4,000,000,000 becomes 3,950,000,000; a
                    // segment of 0 or of 3,960,000,000 becomes 3,950,000,000, while 1,000,000,000
                    // stays. A RuntimeException from setMaxFileSize is logged and recording
                    // continues.
                    maxSize -= (50 * 1000000);
                    if (segment <= 0 || segment >= maxSize) {
                        segment = maxSize;
                    }
                    try {
                        mediaRecorder.setMaxFileSize(segment);
                    } catch (RuntimeException e) {
                        Log2.warn(VideoRecorder.logTag, "setMaxFileSize error : " + e);
                    }
                }
                Location loc = cameraActivity.getLocation();
                if (loc != null) {
                    mediaRecorder.setLocation((float) loc.getLatitude(), (float) loc.getLongitude());
                }
                // A descriptor future takes priority and is waited on without a timeout; any
                // failure reports an error and returns, with the lock still released by the
                // finally block. Without a future, the file from the activity's image source is
                // used.
                if (this.recordingConfig.getDescriptorFuture() != null) {
                    try {
                        mediaRecorder.setOutputFile(((ParcelFileDescriptor) this.recordingConfig.getDescriptorFuture().get()).getFileDescriptor());
                        ts.mark("setOutputFile");
                    } catch (Exception e) {
                        Log2.errorWithThrowable(VideoRecorder.logTag, "Could not set output file. ", e);
                        this.onBurstError(e);
                        return;
                    }
                } else {
                    mediaRecorder.setOutputFile(this.cameraActivity.getImageSourceValue().getFile());
                }
                mediaRecorder.setOrientationHint(imageOrientation);
                ts.mark("MediaRecorder setting ready.");
                try {
                    // A prepare failure ends the setup here; mediaRecorder stays assigned, and
                    // nothing starts.
                    mediaRecorder.prepare();
                    ts.mark("MediaRecorder prepare done.");
                } catch (IOException e) {
                    ts.finish("MediaRecorder prepare fail.");
                    Log2.errorWithThrowable(VideoRecorder.logTag, "prepare failed for " + this.videoFilename, e);
                    this.onBurstError(e);
                    return;
                }
                // Listeners are attached after prepare, so error and info events reach
                // onRecorderError and onRecorderInfo only for a prepared recorder.
                mediaRecorder.setOnErrorListener((mr, what, extra) -> onRecorderError(this.videoFilename, mr, what, extra));
                mediaRecorder.setOnInfoListener((mr, what, extra) -> onRecorderInfo(this.videoFilename, mr, what, extra));
                ts.mark("MediaRecorder listener setup");

                boolean isRecordDone;
                // The check comes after all the slow setup work, so a recording that was closed
                // meanwhile is never started.
                synchronized (recordProcessDone) {
                    isRecordDone = recordProcessDone.get();
                }
                if (isRecordDone) {
                    Log2.error(VideoRecorder.logTag, "RecordProcess done already before MediaRecorder.start(), stop recording.");
                    return;
                }
                try {
                    // mediaStartTime is taken right after start succeeds; onBurstCompleted uses it
                    // to enforce the minimum duration. If start throws, recordStarted stays false,
                    // so stop is later skipped.
                    mediaRecorder.start();
                    ts.mark("MediaRecorder start OK");
                    videoRecorder.mediaStartTime = SystemClock.uptimeMillis();

                    synchronized (recordStarted) {
                        recordStarted.set(true);
                        Log2.verbose(VideoRecorder.logTag, "mIsRecordStarted set to true");
                    }
                } catch (RuntimeException e) {
                    ts.mark("MediaRecorder start fail");
                    Log2.errorWithThrowable(VideoRecorder.logTag, "Could not start media recorder. ", e);
                    onBurstError(e);
                    return;
                }

                // The renderer can only be given the recorder's input surface after the recorder
                // is prepared and started.
                SecondaryPreview renderer = previewRenderer;
                if (renderer != null)
                {
                    renderer.setSurface(mediaRecorder.getSurface(), imageOrientation);
                }
            }
        } finally {
            videoRecorder.cameraRecordingLock.release();
            ts.finish("mCameraRecordingLock release");
        }

        // Checked again after the lock is released, so a close that happened during setup does not
        // produce progress callbacks or a pause listener.
        boolean isRecordDone;
        synchronized (recordProcessDone) {
            isRecordDone = recordProcessDone.get();
        }
        if (isRecordDone) {
            Log2.error(VideoRecorder.logTag, "RecordProcess done before, stop recording.");
            return;
        }
        // startTime is taken again here on both paths, so the recording timer counts from this
        // point.
        videoRecorder.startTime = SystemClock.uptimeMillis();
        switch (videoRecorder.captureMode) {
            case TIME_LAPSE:
            case SLOW_MOTION:
                videoRecordListener.onProgress(videoRecorder.startTime, (float) captureRate / profile.videoFrameRate);
                break;
            default:
                videoRecordListener.onProgress(videoRecorder.startTime, 1f);
                break;
        }
        videoRecorder.nearLimit = false;

        // The pause listener runs on the executor; its returned handle goes into closeables, which
        // onBurstCompleted closes.
        Setting enabledFlag = videoRecorder.session.getEnabledFlag();
        if (enabledFlag != null) {
            closeables.add(enabledFlag.addListener(() -> onPauseStateChanged(enabledFlag), videoRecorder.executor));
        }
        // VideoPostStartTask runs on the executor and does nothing if the recording has already
        // stopped.
        videoRecorder.executor.execute(new VideoPostStartTask(this));
    }

    @Override
    public void onBurstCompleted(BurstController.ErrorCode errorCode) {
        Log2.verbose(VideoRecorder.logTag, "onBurstCompleted: errorCode = " + errorCode);
        // If an error was already flagged, completion does nothing here, and ErrorTask, posted by
        // onBurstError, handles the outcome.
        synchronized (burstErrored) {
            if (!burstErrored.get()) {
                // The last frame is taken and cleared before stopping, so it is handed to StopTask
                // exactly once.
                final Bitmap lastFrameFinal = videoRecorder.lastFrame;
                videoRecorder.lastFrame = null;
                TraceSession ts = Tracer2.getInstance().startSession("stopRecording");
                try {
                    ts.mark("mCameraRecordingLock aquire E");
                    // Unlike startRecording, this waits for the lock with no timeout, so stopping
                    // cannot overlap a setup that is still running.
                    videoRecorder.cameraRecordingLock.acquire();
                    ts.mark("mCameraRecordingLock aquire X");
                } catch (InterruptedException e) {
                    Log2.errorWithThrowable(VideoRecorder.logTag, "Interrupted while waiting to acquire mCameraRecordingLock.", e);
                    ts.finish("Interrupted while waiting to acquire mCameraRecordingLock.");
                    this.onBurstError(e);
                    return;
                }

                SecondaryPreview renderer = previewRenderer;
                if (renderer != null)
                {
                    renderer.startPreview();
                    ts.mark("PreviewRenderer stop ok");
                }
                // failed starts as true, so any exception path that skips the assignments below
                // reports the recording as unsuccessful.
                boolean failed = true;
                try {
                    String tag;
                    if (videoRecorder.usingMediaCodec) {
                        ts.resetTimer();
                        boolean isRecordStarted;
                        synchronized (recordStarted) {
                            isRecordStarted = recordStarted.get();
                        }
                        Log2.verbose(VideoRecorder.logTag, "isRecordStarted: " + isRecordStarted);
                        if (isRecordStarted) {
                            videoRecorder.muxer.stopRecording();
                            tag = "MediaCodecHelper stop ok";
                        } else {
                            tag = "MediaCodecHelper not start before, ignore stop.";
                        }
                    } else {
                        // Listeners are detached first, so stopping the recorder cannot trigger
                        // onRecorderInfo or onRecorderError while this method holds burstErrored.
                        mediaRecorder.setOnErrorListener(null);
                        mediaRecorder.setOnInfoListener(null);

                        ts.resetTimer();
                        boolean isRecordStarted;
                        synchronized (recordStarted) {
                            isRecordStarted = recordStarted.get();
                        }
                        Log2.verbose(VideoRecorder.logTag, "isRecordStarted: " + isRecordStarted);
                        if (isRecordStarted) {
                            long curTime = SystemClock.uptimeMillis();
                            long diffTime = curTime - videoRecorder.mediaStartTime;
                            // Short recordings are padded before stop. Example: with minDuration
                            // 1000 and a start 400 ms ago, the thread sleeps 600 ms. An interrupt
                            // is rethrown as a RuntimeException, which the catch below reports as
                            // onError(-1).
                            if (diffTime < videoRecorder.minDuration) {
                                try {
                                    Log2.verbose(VideoRecorder.logTag, "record duration is too short, delay " + (videoRecorder.minDuration - diffTime) + " ms to stop");
                                    Thread.sleep(videoRecorder.minDuration - diffTime);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            mediaRecorder.stop();
                            tag = "MediaRecorder stop ok";
                        } else {
                            tag = "MediaRecorder not start before, ignore stop.";
                        }
                    }
                    ts.mark(tag);
                    synchronized (recordStarted) {
                        recordStarted.set(false);
                        Log2.verbose(VideoRecorder.logTag, "mIsRecordStarted set to false");
                    }
                    if (videoRecorder.usingMediaCodec) {
                        long curTime = SystemClock.uptimeMillis();
                        long duration = curTime - videoRecorder.startTime;
                        // A muxer state of 0 means success, and duration plus onStop are reported.
                        // Any other state is passed to onError as the code, and state 4 is logged
                        // as a one-frame recording.
                        int recordState = videoRecorder.muxer.getState();
                        if (recordState != 0) {
                            if (recordState == 4) {
                                Log2.error(VideoRecorder.logTag, "Only 1 frame recorded, report record fail.");
                            } else {
                                Log2.error(VideoRecorder.logTag, "Something went wrong, report record fail.");
                            }
                            videoRecordListener.onError(recordState);
                            failed = true;
                        } else {
                            videoRecordListener.onDurationChanged(duration);
                            videoRecordListener.onStop();
                            ts.mark("recordListener.onVideoRecordEnd");
                            failed = false;
                        }
                    } else {
                        // On the MediaRecorder path, stop returning normally is treated as
                        // success, with no state check.
                        videoRecordListener.onStop();
                        failed = false;
                    }
                    ts.mark("recordListener.onVideoRecordEnd");
                } catch (RuntimeException ex) {
                    Log2.errorWithThrowable(VideoRecorder.logTag, "stop fail", ex);
                    ts.mark("MediaRecorder stop fail");
                    videoRecordListener.onError(-1);
                    failed = true;
                } finally {
                    // Cleanup runs whatever the outcome. releaseMediaRecorder also releases the
                    // OZO closable, so the MediaCodec path only needs releaseOzoCloseable, and the
                    // lock is released last.
                    closeables.close();
                    if (!videoRecorder.usingMediaCodec) {
                        releaseMediaRecorder();
                    } else {
                        releaseOzoCloseable();
                    }
                    ts.mark("MediaRecorder release");
                    videoRecorder.cameraRecordingLock.release();
                    ts.finish("mCameraRecordingLock release");
                }

                final boolean success = !failed;
                // StopTask runs on the executor after all encoder resources and the lock have been
                // released, carrying the success flag and the saved last frame.
                videoRecorder.executor.execute(new StopTask(this, success, lastFrameFinal));

            }
        }
    }

    public void onBurstError(final Exception error) {
        Log2.error(VideoRecorder.logTag, "onBurstError : error = " + error + ", VideoFilename = " + this.videoFilename);
        synchronized (burstErrored) {
            // getAndSet makes only the first error post ErrorTask; later errors are only logged.
            // Because it shares the burstErrored monitor with onBurstCompleted, an error flagged
            // before completion suppresses the normal stop path.
            if (!burstErrored.getAndSet(true)) {
                videoRecorder.executor.execute(new ErrorTask(this));
            }
        }
    }
}
