/*
 * Receives DirectorEngine progress events. Size and duration updates go straight into the facade's
 * values. Limit-reached and first-frame events are passed to the facade executor, where a stop
 * runs only if the burst is still running.
 */
package app.burst;

import android.os.SystemClock;

import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import logging.Log2;

import callback.ProgressListener;

// Receives the progress events of the DirectorEngine.
class RecordingEventListener implements ProgressListener {

    final BurstRecordingCallback callback;

    RecordingEventListener(BurstRecordingCallback facadeCallback) {
        this.callback = facadeCallback;
    }

    /**
     * Runs on the executor; the running check keeps a limit event that arrives after a stop from
     * calling stopBurst again.
     */
    private void stopIfRecording() {
        if (callback.facade.isRunning()) {
            callback.facade.stopBurst();
        }
    }

    /**
     * The size-limit toast is shown even when the burst has already stopped; only the stop depends
     * on the running check.
     */
    private void showSizeLimitAndStop() {
        ToastHelper.showForDuration(
                R.string.video_reach_size_limit, ToastHelper.ToastPosition.TOP, 3);
        if (callback.facade.isRunning()) {
            callback.facade.stopBurst();
        }
    }

    @Override
    public void updateFileSize(long fileSize) {
        // Replaces the stop size stored by startRecording with the current file size, and
        // scheduleStopTimer reports this same value.
        callback.facade.getMaxFileSizeRef().update(fileSize);
    }

    @Override
    public void onMaxDurationReached() {
        Log2.info(VideoMuxerFacade.getTag(), "onMaxDurationReached : VideoFilename = " + callback.videoFilename);
        // Stop on the executor if this is still recording.
        callback.facade.executor.execute(this::stopIfRecording);
    }

    @Override
    public void updateDuration(long durationMillis) {
        callback.facade.getDurationRef().update(durationMillis);
    }

    @Override
    public void onMaxFileSizeReached() {
        Log2.info(VideoMuxerFacade.getTag(), "onMaxFileSizeReached : VideoFilename = " + callback.videoFilename);
        callback.facade.executor.execute(this::showSizeLimitAndStop);
    }

    @Override
    public void onFirstFrameArrived() {
        Log2.info(VideoMuxerFacade.getTag(), "onFirstFrameArrived");
        // Uptime is read on the engine's callback thread, so executor queueing does not delay the
        // recorded start time.
        final long uptime = SystemClock.uptimeMillis();
        callback.facade.executor.execute(new UpdateFirstFrameTimeTask(this, uptime));
    }
}
