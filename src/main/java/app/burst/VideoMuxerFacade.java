/*
 * Recorder that builds a BurstRequest around a fresh BurstRecordingCallback for each recording. It
 * also exposes the state that callback and its tasks share: the duration and size values, the
 * speed setting and an optional persistent input surface. Recording goes to the persistent surface
 * when a holder exists, and to the preview surface otherwise. scheduleStopTimer runs itself again
 * every minute on the executor while recording and not paused, and the frame-renderer overrides
 * create and release the holder alongside the base renderer.
 */
package app.burst;

import android.view.Surface;

import app.camera.CameraActivity2;
import app.camera.RecordingConfig;
import app.camera.VideoRecordListener;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import camera.burst.BurstLifecycle;
import camera.burst.CameraPipeline;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import observable.BooleanValueProvider;
import observable.Setting;

/**
 * Implementation of {@link VideoRecorder} using the
 * {@link app.cyvitor.DirectorEngine} media engine.
 */
public class VideoMuxerFacade extends VideoRecorder {

    private static final logging.Log2.LogTag TAG = new logging.Log2.LogTag("VideoMuxerFacadeImpl");

    // recording duration in milliseconds.
    private final BooleanValueProvider<Long> duration = new BooleanValueProvider<>(0L);

    // maxFileSize in bytes.
    private final BooleanValueProvider<Long> maxFileSize = new BooleanValueProvider<>(-1L);

    /**
     * Taken from the capture settings; its value at start chooses auto or manual speed.
     */
    private final Setting<CameraControl.SlowMotionSpeed> speedSetting;

    // Holds the persistent input surface used for recording, if any.
    private final AtomicReference<PersistentInputSurfaceHolder> persistentSurfaceRef =
            new AtomicReference<>();

    public VideoMuxerFacade(CameraContext cameraContext,
                     BurstLifecycle lifecycle,
                     RecordListener uiController,
                     OneCameraCaptureSetting oneCameraCaptureSetting) {

        super(cameraContext, lifecycle, uiController, oneCameraCaptureSetting.getCaptureMode());
        speedSetting = oneCameraCaptureSetting.getVideoSpeedSetting();
    }

    // Accessors for the recording callbacks.
    static logging.Log2.LogTag getTag() {
        return TAG;
    }

    /**
     * Static, so that package helpers can reach the private getCurrentSurface.
     */
    static Surface getRecordingSurface(VideoMuxerFacade facade) {
        return facade.getCurrentSurface();
    }

    Setting<CameraControl.SlowMotionSpeed> getSpeedSetting() {
        return speedSetting;
    }

    AtomicReference<PersistentInputSurfaceHolder> getPersistentSurfaceRef() {
        return persistentSurfaceRef;
    }

    BooleanValueProvider<Long> getMaxFileSizeRef() {
        return maxFileSize;
    }

    BooleanValueProvider<Long> getDurationRef() {
        return duration;
    }

    // =======================================================
    //                Record flow overrides
    // =======================================================

    @Override
    protected CameraPipeline createBurstCapture(DialogManager.DialogState currentDialogState,
                                                               CameraControl.CameraFacing facing,
                                                               CameraActivity2 cameraActivity,
                                                               RecordingConfig config,
                                                               int orientation,
                                                               String videoFilename,
                                                               VideoRecordListener recordListener) {

        // A new callback for each recording keeps its flag, engine and disposables apart from
        // those of earlier recordings.
        return new BurstRequest(new BurstRecordingCallback(
                this, config, cameraActivity,
                orientation, videoFilename, recordListener, currentDialogState, facing));
    }

    @Override
    protected long getRecordedDuration() {
        long dur = Math.round(duration.get() / 100f);
        // Returns the raw duration in milliseconds as last reported by the engine.
        return duration.get();
    }

    // =======================================================
    //                For local camera usage
    // =======================================================

    private Surface getCurrentSurface() {
        // The holder's getSurface can block until its surface is ready and returns null after
        // release or failure; the preview surface is used only when no holder is set.
        return (persistentSurfaceRef.get() != null) ? persistentSurfaceRef.get().getSurface() : getPreviewSurface();
    }

    /**
     * Any early return ends the chain: no listener, not recording, paused, or a size value of -1.
     */
    void scheduleStopTimer() {
        // Return if there is no listener to handle this info.
        if (session == null || session.getTimestampListener() == null) {
            return;
        }

        // The camera is not recording.
        if (!isRunning()) {
            return;
        }

        // The enabled flag is the pause switch, so no timer is scheduled while paused;
        // BurstRecordingCallback calls this again on resume.
        if (session.getEnabledFlag() != null && session.getEnabledFlag().get()) {
            return;
        }

        // Return if it doesn't set the file size limit.
        if (maxFileSize.get() == -1L) {
            return;
        }

        // Reports the current size value to the session listener on each pass.
        session.getTimestampListener().onTimestamp(maxFileSize.get());

        // Post this job again after 1 min.
        int checkFreq = 1000 * 60;
        // Each pass uses a one-shot Timer that cancels itself when it fires and hands the next
        // pass to the executor, so the checks run on the executor and not on the timer thread.
        // Example: a call at time 0 reports at once, and the next pass runs after 60000 ms.
        Timer stopFile = new Timer();
        stopFile.schedule(new TimerTask() {
            public void run() {
                stopFile.cancel();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        scheduleStopTimer();
                    }
                });
            }
        }, checkFreq);
    }

    @Override
    protected void ensureFrameRenderer() {
        super.ensureFrameRenderer();
        // A holder is created only when the session supplies a provider with a value, which is the
        // same value BurstRecordingCallback later points at the holder's surface.
        if (session.getSessionProvider() != null && session.getSessionProvider().get() != null) {
            persistentSurfaceRef.set(createFrameRenderer());
        }
    }

    @Override
    protected void releaseFrameRenderer() {
        super.releaseFrameRenderer();
        // Releases the holder's thread and surface and clears the reference, so getCurrentSurface
        // falls back to the preview surface.
        if (persistentSurfaceRef.get() != null) {
            persistentSurfaceRef.get().release();
            persistentSurfaceRef.set(null);
        }
    }

}
