/*
 * Runs a video recording as a burst on a single-thread executor. startBurst, on the main thread,
 * submits a task that sets the shared state flag and starts recording. stop closes the
 * disposables, which queues the finish step on the same executor, so it runs after the start task.
 * The finish step reports completion with ErrorCode.NONE, resets the flag and shuts the executor
 * down.
 */
package app.burst;

import logging.LogWriter;

import logging.Log2;

import app.camera.CameraActivity2;

import app.camera2.CameraControl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import gms.client.Checks;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import async.Scheduler;

import camera.burst.BurstController;
import camera.burst.CameraPipeline;

public class VideoBurstTakerImpl implements BurstController {
    /**
     * Non-null only while a burst runs; startBurst requires it null and stop clears it.
     */
    private CompositeDisposable burstDisposables;
    private final LogWriter logger;
    private final BooleanValueProvider<Boolean> stateFlag;

    public VideoBurstTakerImpl(LogWriter.LoggerFactory loggerFactory,
            final BooleanValueProvider<Boolean> stateFlag) {
        this.logger = loggerFactory.create(new Log2.LogTag("VideoBurstTakerImpl"));
        this.stateFlag = stateFlag;
    }

    private void finishBurst(CameraPipeline pipeline, ExecutorService exec) {
        try {
            pipeline.getRequest().onBurstCompleted(BurstController.ErrorCode.NONE);
        } finally {
            // In finally, so the flag is reset and the thread stopped even if onBurstCompleted
            // throws.
            this.stateFlag.update(false);
            exec.shutdownNow();
        }
    }

    private void scheduleFinish(ExecutorService exec, final CameraPipeline pipeline) {
        exec.submit(() -> finishBurst(pipeline, exec));
    }

    private void startBurst(CameraPipeline pipeline) {
        this.stateFlag.update(true);
        try {
            pipeline.getRequest().startRecording();
        } catch (RuntimeException e) {
            // Resets the flag so a failed start does not leave it true, then rethrows.
            this.stateFlag.update(false);
            throw e;
        }
    }

    @Override
    public synchronized void stop() {
        Scheduler.checkMainThread();
        if (this.burstDisposables != null) {
            this.burstDisposables.close();
            this.burstDisposables = null;
        }
    }

    @Override
    public void startBurst(final CameraControl.CaptureInfoBase info, final CameraPipeline pipeline, CameraActivity2 activity) {
        Scheduler.checkMainThread();
        // Starting again before stop fails this check instead of replacing the running burst.
        Checks.checkState(this.burstDisposables == null, "Record cannot be started, while another is running.");
        this.burstDisposables = new CompositeDisposable();
        final ExecutorService exec = Executors.newSingleThreadExecutor();
        // Closing the disposables only queues the finish step; stop does not wait for it to run.
        this.burstDisposables.add(() -> scheduleFinish(exec, pipeline));
        exec.submit(() -> startBurst(pipeline));
    }
}
