package app.burst;

import app.log.LogWriter;

import app.log.Log2;

import app.camera.CameraActivity2;

import app.camera2.CameraControl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.Checks;

import app.core.BooleanValueProvider;
import app.core.CloseableGroup;
import app.core.Scheduler;

import camera.burst.BurstTaker;
import camera.burst.CameraPipeline;

/**
 * Runs one burst at a time. Start and finish run on a single-thread executor created per burst, so
 * finish always runs after start.
 */
public class VideoBurstTakerImpl implements BurstTaker {
    private CloseableGroup recorder;
    private final LogWriter logger;
    private final BooleanValueProvider<Boolean> stateFlag;

    public VideoBurstTakerImpl(LogWriter.LoggerFactory loggerFactory,
            final BooleanValueProvider<Boolean> stateFlag) {
        this.logger = loggerFactory.create(new Log2.LogTag("VideoBurstTakerImpl"));
        this.stateFlag = stateFlag;
    }

    /**
     * The flag is cleared and the executor shut down even if stop throws. shutdownNow runs on the
     * executor's own thread, and the current task still finishes.
     */
    private void finishBurst(CameraPipeline pipeline, ExecutorService exec) {
        try {
            pipeline.getController().stop(BurstTaker.StopMode.NONE);
        } finally {
            this.stateFlag.setValue(false);
            exec.shutdownNow();
        }
    }

    private void scheduleFinish(ExecutorService exec, final CameraPipeline pipeline) {
        exec.submit(() -> finishBurst(pipeline, exec));
    }

    private void startBurst(CameraPipeline pipeline) {
        // The flag is raised before the controller starts, so observers see the running state
        // first.
        this.stateFlag.setValue(true);
        pipeline.getController().start();
    }

    @Override
    public synchronized void stop() {
        Scheduler.checkThread();
        // Closing the group only schedules finish; it does not wait for the pipeline to stop.
        if (this.recorder != null) {
            this.recorder.close();
            this.recorder = null;
        }
    }

    @Override
    public void start(final CameraControl.CaptureInfoBase info, final CameraPipeline pipeline, CameraActivity2 activity) {
        Scheduler.checkThread();
        // A second start without a stop in between fails this state check.
        Checks.checkState(this.recorder == null, "Record cannot be started, while another is running.");
        this.recorder = new CloseableGroup();
        final ExecutorService exec = Executors.newSingleThreadExecutor();
        this.recorder.addCloseAction(() -> scheduleFinish(exec, pipeline));
        exec.submit(() -> startBurst(pipeline));
    }
}
