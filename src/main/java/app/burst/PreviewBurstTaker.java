/*
 * Acts as the burst controller by feeding camera preview frames to a YuvFrameProcessor, whose
 * results report how many frames it processed. startBurst runs on the main thread, creates the
 * processor only when the recorder's surface goes through its future, and submits startRecording
 * to a new single-thread executor. stop tears down the processor and closes sessionResources,
 * whose one entry schedules finishBurst on that same executor. finishBurst turns the frame count
 * into an error code for onBurstCompleted, then clears the busy flag and shuts the executor down.
 */
package app.burst;

import app.detect.ImageDetector;
import app.camera2.CameraControl;
import app.camera.CameraActivity2;

import camera.burst.BurstController;
import camera.burst.CameraPipeline;

import logging.Log2;
import logging.LogWriter;

import com.google.common.base.Preconditions;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import common.Releasable;
import async.Scheduler;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PreviewBurstTaker implements BurstController, CameraControl.PreviewFrameListener, Releasable {
    /**
     * Last processed-frame count from the processor; it is reset to 0 at each start, read by
     * finishBurst, and accessed under its own monitor.
     */
    private final AtomicInteger frameCount = new AtomicInteger(0);
    private final LogWriter logger;
    /**
     * Set true as recording starts, and false once the burst finishes or startRecording throws.
     */
    private final BooleanValueProvider<Boolean> busy;
    /**
     * Once close sets this, onPreviewFrame drops every frame; nothing resets it.
     */
    private final AtomicBoolean closed;
    /**
     * Guards frameProcessor so that a frame cannot reach it while it is being created or released.
     */
    private final Object lock;
    private ImageDetector frameProcessor;
    /**
     * Created by startBurst, which refuses to run while one exists, and closed and cleared by
     * stop.
     */
    private CompositeDisposable sessionResources;

    public PreviewBurstTaker(LogWriter.LoggerFactory logHelper, BooleanValueProvider<Boolean> busy) {
        logger = logHelper.create(new Log2.LogTag("PreviewBurstTaker"));
        this.busy = busy;
        closed = new AtomicBoolean(false);
        lock = new Object();
    }

    private ImageDetector.DetectorCallback metadataCallback = new ImageDetector.DetectorCallback() {
        @Override
        public void onStarted() {

        }
        @Override
        public void onError(int reason) {
        }
        @Override
        public void onResult(HashMap<Short, Object> values) {
            if (values != null) {
                // processed frame count reported by the frame processor
                Integer frameCount = (Integer) values.get((short) -511);
                // When the result carries no count, the previous value stays in place.
                if (frameCount != null) {
                    synchronized (PreviewBurstTaker.this.frameCount) {
                        PreviewBurstTaker.this.frameCount.set(frameCount);
                    }
                }
            }
        }

        @Override
        public void onStopped() {

        }
    };
    @Override
    public void onPreviewFrame(byte[] data, CameraControl.PreviewFrameInfo additional) {
        if (closed.get()) {
            return;
        }
        synchronized (lock) {
            if (frameProcessor != null) {
                // Frames are also dropped while no processor exists, for example when the recorder
                // uses a SecondaryPreview.
                frameProcessor.onFrame(data, additional);
            }
        }
    }

    @Override
    public void stop(){
        // Must run on the main thread. The processor is stopped and released under lock; closing
        // sessionResources then queues finishBurst. A second stop finds both null and does
        // nothing.
        Scheduler.checkMainThread();
        synchronized (lock) {
            if (frameProcessor != null) {
                frameProcessor.stop();
                frameProcessor.release();
                frameProcessor = null;
            }
        }
        if (sessionResources != null) {
            sessionResources.close();
            sessionResources = null;
        }
    }

    @Override
    public void close() {
        synchronized (closed) {
            closed.set(true);
        }
    }

    @Override
    public void startBurst(CameraControl.CaptureInfoBase additional, CameraPipeline request, CameraActivity2 activityType) {
        Scheduler.checkMainThread();
        // A second start before stop throws IllegalStateException.
        Preconditions.checkState(sessionResources == null, "Record cannot be started, while another is running.");
        sessionResources = new CompositeDisposable();
        // One executor per burst runs startRecording and later finishBurst in order, so the finish
        // cannot overtake a start that is still running.
        final ExecutorService finishExecutor = Executors.newSingleThreadExecutor();
        // The request must carry a SurfaceProvider such as BurstRecorder; any other type makes
        // this cast throw.
        final SurfaceProvider surfaceProvider = (SurfaceProvider)request.getRequest();
        sessionResources.add(()->scheduleFinish(finishExecutor, surfaceProvider));
        synchronized (lock) {
            // The processor's output is the recorder's surfaceFuture, which startRecording
            // completes after prepare.
            if (frameProcessor == null && surfaceProvider.isSurfaceReady()) {
                synchronized (frameCount) {
                    frameCount.set(0);
                }
                HashMap <Short, Object> outputsMap = new HashMap<>();
                // output surface future for the frame processor
                outputsMap.put((short) -255, surfaceProvider.getSurfaceFuture());
                frameProcessor = new YuvFrameProcessor(metadataCallback, outputsMap);
                frameProcessor.start();
            }
        }
        // startRecording runs off the main thread, on this burst's executor.
        finishExecutor.submit(()->beginCapture(request));
    }

    private void finishBurst(SurfaceProvider surfaceProvider, ExecutorService finishExecutor) {
        int frames;
        try {
            synchronized (frameCount) {
                frames = frameCount.get();
            }
            logger.i("Record lifetime closed: process_frame_count = " + frames);
            ErrorCode errorCode;
            // With a processor in use, fewer than 10 processed frames fails the burst: 9 gives
            // INSUFFICIENT_FRAMES and 10 gives NONE. With a SecondaryPreview the count is ignored.
            if ((surfaceProvider.isSurfaceReady()) && (frames < 10)) {
                errorCode = ErrorCode.INSUFFICIENT_FRAMES;
            } else {
                errorCode = ErrorCode.NONE;
            }
            surfaceProvider.onBurstCompleted(errorCode);
        } finally {
            // The busy flag is cleared and the executor shut down even if onBurstCompleted throws;
            // this is the last task the executor runs.
            busy.update(false);
            finishExecutor.shutdownNow();
        }
    }

    private void scheduleFinish(ExecutorService finishExecutor, SurfaceProvider surfaceProvider) {
        finishExecutor.submit(() -> finishBurst(surfaceProvider, finishExecutor));
    }

    private void beginCapture(CameraPipeline request) {
        // busy goes true before startRecording. A thrown RuntimeException clears it and is
        // rethrown into the Future from submit, which nothing here reads.
        busy.update(true);
        try {
            request.getRequest().startRecording();
        } catch (RuntimeException e) {
            busy.update(false);
            throw e;
        }
    }

    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public boolean isPreviewing() {
        return false;
    }
}
