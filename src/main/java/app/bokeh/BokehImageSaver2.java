/*
 * Runs a portrait capture session: it receives full-size camera frames, has them converted to YUV,
 * feeds them to a multi-frame portrait processor and saves the processed result. `startSession`
 * must come first, because it builds the processor session, the worker executor and the shadow
 * task. Frames then enter through `addFullSizeImage`, pass through `BokehSaveDelegate` into the
 * image pipeline, and come back as YUV through `SaveResultListener` into `onYuvReady`. There they
 * get their exposure, index, ISO and exposure time before they go to the session.
 * `onImageProcessed` may start an optional second AI portrait pass, then saves and tears the
 * session down; `onError` and `onCaptureError` tear it down with a failure instead.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.camera.SessionMediaManager;
import com.hmdglobal.app.camera.R;

import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import app.device.CameraInfo;
import app.camera.CameraActivity2;
import com.google.common.base.Optional;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.frame.CaptureResultInfo;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import logging.Log2;
import app.camera.process.BokehImageToProcess;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.SingleCamMfPortraitProcessor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the frame sink for the capture pipeline, as the callback for the portrait processors
 * and as the YUV receiver for the pipeline's listener. All session state lives here and is shared
 * by those three roles.
 */
public class BokehImageSaver2 implements ImageProcessor, app.portrait.ImageProcessor.ProcessorCallback, ImageProcessor2.YuvCallback {
    private final Log2.LogTag log = new Log2.LogTag("SCMFBokehImageSaver");

    /**
     * The portrait processor currently fed with frames: first the multi-frame processor, then
     * possibly the AI pass; null once released.
     */
    private app.portrait.ImageProcessor session;
    private final CameraActivity2 progressReporter;
    private final BokehSaveDelegate processor;
    /**
     * Guards `released` and the session hand-offs; every callback that touches the session takes
     * it first.
     */
    private final Object lock;
    /**
     * Set to true by the error paths so that later callbacks return early; cleared again only by
     * `startSession`.
     */
    private boolean released = false;
    /**
     * Worker pool created per session; it is set to null once a final save or failure task is
     * queued, so the other teardown paths do nothing after that.
     */
    private ExecutorService executor;
    
    /**
     * Session metadata from `startSession`; the final save reads the camera config under key -508
     * from it.
     */
    private HashMap<Short, Object> metadata;
    private final CameraInfo orientation;
    /**
     * Shadow task registered for this capture; both the success and the failure paths finish its
     * listener with result -1 and drop it.
     */
    private ImageShadowTask request;
    /**
     * Exposure values from metadata key -501, indexed by capture order; `addFullSizeImage` reads
     * entry `captureCount`.
     */
    private List<Float> exposureList;
    private final Map<Long, CaptureFutureResult> pendingResults;
    private final Map<Long, ImageFrame> pendingRequests;
    /**
     * Maps each frame's sensor timestamp to its exposure value, so YUV that arrives later and
     * possibly out of order can be matched back to it.
     */
    private HashMap<Long, Float> evByTimestamp;
    private HashMap<Long, Integer> indexByTimestamp;
    private int captureCount;
    /**
     * Timestamp of the first full-size frame received; the YUV frame with the same timestamp
     * becomes `currentImage`.
     */
    private long firstTimestamp = -1;
    private boolean firstCaptureSeen;
    /**
     * Result map from the multi-frame pass, kept because the AI pass's later callback carries a
     * different map, while the final save still reads this one.
     */
    private HashMap<Short, Object> resultData = null;
    /**
     * True while the AI portrait pass is still owed; it is set from the activity at construction
     * and consumed with `getAndSet` so the pass starts at most once.
     */
    private AtomicBoolean aiPortraitPending;
    /**
     * Counts processor passes so that dump file names from the first and second pass stay
     * distinct.
     */
    private int processCount = 0;

    /**
     * Creation time of this saver, passed to the shadow task as its start time.
     */
    private final long startTime;

    /**
     * Wires the save delegate back to this object as its YUV callback, so pipeline YUV output
     * returns to `onYuvReady`. The session itself is not created until `startSession`.
     */
    public BokehImageSaver2(ImagePipeline imageStore, Rect cropRegion, Executor executor,
                            CameraActivity2 activity, DialogManager.DialogState settings, CameraControl.FrameDataListener captureCallback) {
        this.processor = new BokehSaveDelegate(activity, settings, captureCallback, imageStore, cropRegion, executor, this);

        this.progressReporter = activity;

        this.pendingRequests = new HashMap<>();
        this.pendingResults = new HashMap<>();

        this.lock = new Object();
        this.orientation = imageStore.getCameraInfo();

        this.firstCaptureSeen = false;
        this.evByTimestamp = new HashMap<>();
        this.indexByTimestamp = new HashMap<>();
        this.captureCount = 0;
        this.resultData = null;

        this.startTime = System.currentTimeMillis();
        // Reads once whether the AI portrait pass should follow the multi-frame pass for this
        // activity.
        this.aiPortraitPending = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(this.progressReporter));
    }

    /**
     * Records per-timestamp exposure and capture index, then hands the frame to the pipeline. With
     * exposure list [-2.0, 0.0, 2.0], the first frame at T0 maps to -2.0 and index 0, the next to
     * 0.0 and index 1. A null frame is ignored without advancing the count.
     */
    @Override
    public void addFullSizeImage(ImageFrame frame, com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> frameResult) {
        if (frame != null) {
            if (!firstCaptureSeen) {
                firstCaptureSeen = true;
                firstTimestamp = frame.getTimestamp();
            }
            // Reading `exposureList` by `captureCount` assumes no more frames arrive than the list
            // has entries.
            evByTimestamp.put(frame.getTimestamp(), exposureList.get(captureCount));
            indexByTimestamp.put(frame.getTimestamp(), captureCount);
            captureCount++;
            // No extra consumer image is passed, so the delegate closes nothing.
            processor.processCapture(frame, Optional.absent(), frameResult);
        }
    }

    /**
     * Reports 50 percent progress unless an error already released the session; it does not
     * release anything itself.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (released) {
                Log2.warn(log, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }
        progressReporter.setProgress(50);
    }

    /**
     * YUV descriptor of the first frame; it carries width, height, stride, crop and extras into
     * the AI pass and the final save.
     */
    public YuvToProcess currentImage;

    /**
     * Called from the pipeline listener for each converted frame. It attaches the exposure value
     * and capture index stored under the frame's timestamp, adds ISO and exposure time from the
     * capture result, and passes the frame to the session. If no session exists, the frame is
     * dropped.
     */
    @Override
    public void onYuvReady(byte[] yuvData, YuvToProcess yuv_to_process) {
        Log2.info(log, "onYUVImageAvailable : size = " + yuvData.length + ", yuv_to_process = " + yuv_to_process.toString());
        synchronized (lock) {
            if (released) {
                Log2.warn(log, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }
            if (session != null) {
                // A missing mapping is only logged; the frame still goes on with whatever
                // `evValue` and `captureIndex` it already had.
                if (evByTimestamp.containsKey(yuv_to_process.timestamp)) {
                    yuv_to_process.evValue = evByTimestamp.get(yuv_to_process.timestamp);
                    Log2.info(log, "set ev_value mapping: timestamp = " + yuv_to_process.timestamp + ", ev_value = " + yuv_to_process.evValue);
                } else {
                    Log2.error(log, "get ev_value mapping fail, timestamp = " + yuv_to_process.timestamp);
                }

                if (indexByTimestamp.containsKey(yuv_to_process.timestamp)) {
                    yuv_to_process.captureIndex = indexByTimestamp.get(yuv_to_process.timestamp);
                    Log2.info(log, "set capture_index mapping: timestamp = " + yuv_to_process.timestamp + ", capture_index = " + yuv_to_process.captureIndex);
                } else {
                    Log2.error(log, "get capture_index mapping fail, timestamp = " + yuv_to_process.timestamp);
                }
                try {
                    // Blocks the caller for up to 3000 ms waiting for capture metadata; a timeout,
                    // interruption or failure aborts the whole session through `onCaptureError`.
                    CaptureResultInfo totalCaptureResult = yuv_to_process.resultFuture.get(3000, TimeUnit.MILLISECONDS);
                    int iso = -1;
                    Integer sensitivityValue = totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (sensitivityValue != null) {
                        iso = (int) sensitivityValue;
                    }
                    // Applies the post-RAW boost as a percentage, truncating the result. For
                    // example, ISO 333 with boost 150 gives 333*150/100.0 = 499.5, which becomes
                    // 499. The value stays -1 when no sensitivity is reported.
                    if (iso != -1) {
                        Integer isoBoost = totalCaptureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                        if (isoBoost != null) {
                            iso = (int) (iso * isoBoost / 100.0F);
                        }
                    }
                    yuv_to_process.iso = iso;
                    Long exposureValue = totalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (exposureValue != null) {
                        yuv_to_process.exposureTimeNs = exposureValue;
                    }
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    Log2.errorWithCause(log, "get metadata fail (timestamp " + yuv_to_process.timestamp + "): ", e);
                    onCaptureError();
                    return;
                }
                // Only the frame whose timestamp matches the first recorded one is marked first
                // and kept as `currentImage`.
                boolean firstFrame = yuv_to_process.timestamp == firstTimestamp;
                yuv_to_process.firstFrame = firstFrame;
                if (firstFrame) {
                    currentImage = yuv_to_process;
                }
                session.addFrame(yuv_to_process, yuvData);

                // With the simulation flag on, each input frame is also dumped as raw NV21, named
                // by index, size and exposure value.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    SessionMediaManager.dumpByteArrayDataToFolder(yuvData, String.format("%s_%d_%dx%d_ev_%1.1f.nv21", progressReporter.getTitle(), yuv_to_process.captureIndex, yuv_to_process.width, yuv_to_process.height, yuv_to_process.evValue), progressReporter.getTitle(), true);
                }
            }
        }
    }

    /**
     * Called by the active processor when a pass finishes. Key -4095 names which processor
     * produced the map; that selects the dumping and watermark handling. Afterwards either the AI
     * pass is started on this output, or the final image is saved and the session is torn down.
     */
    @Override
    public void onImageProcessed(byte[] yuvData, HashMap<Short, Object> resultData) {
        Log2.info(log, "onProcessDone: yuvData = " + yuvData.length + ", data = " + (resultData != null ? resultData.toString() : null));
        synchronized (lock) {
            if (released) {
                Log2.warn(log, "Processor already error and released before, ignore onProcessDone");
                return;
            }

            // Applies only to the multi-frame processor's result; its map is kept in
            // `this.resultData` for the final save.
            if (resultData.containsKey((short) -4095) && SingleCamMfPortraitProcessor.LOCK.equals(resultData.get((short) -4095))) {
                this.resultData = resultData;
                // Key -767 holds the pass/fail flag; a missing key counts as failure.
                final boolean result = resultData.containsKey((short) -767) ? (Boolean) resultData.get((short) -767) : false;
                if (resultData.containsKey((short) -4094)) {
                    // When key -4094 is present, its value is used as an extras key whose entry
                    // records 1 for pass or 0 for fail.
                    currentImage.extras.put((int) resultData.get((short) -4094), result ? 1 : 0);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    if (resultData.containsKey((short) -757)) {
                        byte[] hdrXmpData = (byte[]) resultData.get((short) -757);
                        SessionMediaManager.dumpByteArrayDataToFolder(hdrXmpData, String.format("%d_%s_%dx%d.txt", processCount, progressReporter.getTitle(), currentImage.width, currentImage.height), progressReporter.getTitle(), true);
                    }
                    byte[] imageData = ImageEncoder.compressToJpeg(yuvData, currentImage.width, currentImage.height, currentImage.rowStride, currentImage.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(imageData, String.format("%d_%s_SCMF-SuperPortrait_%s_output.jpg", processCount, progressReporter.getTitle(), result ? "OK" : "FAIL"), progressReporter.getTitle(), true);
                    if (result) {
                        // On success, the array under -766 is also encoded with the same image
                        // geometry and dumped as a separate output.
                        imageData = (byte[]) resultData.get((short) -766);
                        imageData = ImageEncoder.compressToJpeg(imageData, currentImage.width, currentImage.height, currentImage.rowStride, currentImage.cropRect, 100);
                        SessionMediaManager.dumpByteArrayDataToFolder(imageData, String.format("%d_%s_SCMF-SuperPortrait_output_clean.jpg", processCount, progressReporter.getTitle()), progressReporter.getTitle(), true);
                    }
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    currentImage.watermarked = true;
                    currentImage.algorithmInfo.add(String.format("Arcsoft - Single-Cam_Multi-Frame_SuperPortrait: %s\n", result ? "PASS" : "FAIL"));
                }
            }

            // Applies only to the AI pass's result map; that map is not stored, so the final save
            // below still reads the multi-frame map.
            if (resultData.containsKey((short) -4095) && AISuperPortraitProcessor.algorithmKey.equals(resultData.get((short) -4095))) {
                if (resultData.containsKey((short) -757)) {
                    byte[] hdrXmpData = (byte[]) resultData.get((short) -757);
                    SessionMediaManager.dumpByteArrayDataToFolder(hdrXmpData, String.format("%d_%s_%dx%d.txt", processCount, progressReporter.getTitle(), currentImage.width, currentImage.height), progressReporter.getTitle(), true);
                }
                final boolean result = resultData.containsKey((short) -767) ? (Boolean) resultData.get((short) -767) : false;
                if (resultData.containsKey((short) -4094)) {
                    currentImage.extras.put((int) resultData.get((short) -4094), result ? 1 : 0);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    Log2.info(log, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");
                    byte[] imageData = ImageEncoder.compressToJpeg(yuvData, currentImage.width, currentImage.height, currentImage.rowStride, currentImage.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(imageData, String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg", processCount, progressReporter.getTitle(), result ? "OK" : "FAIL"), progressReporter.getTitle(), true);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    currentImage.watermarked = true;
                    currentImage.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n", result ? "PASS" : "FAIL"));
                }
            }

            // The AI super portrait pass runs once, on the output of the first pass.
            synchronized (aiPortraitPending) {
                if (aiPortraitPending.getAndSet(false)) {
                    Log2.info(log, "onProcessDone: run AI SUPER PORTRAIT");
                    // The new session runs on the worker pool under `lock`. This callback returns
                    // right after queueing the task, so no save happens for the first pass when
                    // the AI pass is due.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                            if (released) {
                                return;
                            }
                            // Releases the multi-frame session before it is replaced; if an error
                            // path ran first, `released` stops the replacement.
                            session.release();
                            session = null;
                            processCount++;
                            // This instance is passed as callback, so the AI pass's result comes
                            // back into this same method, where `aiPortraitPending` is now false
                            // and the save branch runs.
                            session = new AISuperPortraitProcessor(BokehImageSaver2.this, progressReporter);
                            HashMap<Short, Object> metadata = new HashMap<>();
                            // The AI pass gets only width, height and row stride of the first
                            // frame, under keys -255, -254 and -253.
                            metadata.put((short) -255, currentImage.width);
                            metadata.put((short) -254, currentImage.height);
                            metadata.put((short) -253, currentImage.rowStride);
                            session.start(metadata);
                            session.readyForInputFrame();
                            // The single input is the first pass's output buffer, described by the
                            // first frame's `currentImage`.
                            session.addFrame(currentImage, yuvData);
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                                Log2.info(log, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");
                                byte[] imageData = ImageEncoder.compressToJpeg(yuvData, currentImage.width, currentImage.height, currentImage.rowStride, currentImage.cropRect, 100);
                                SessionMediaManager.dumpByteArrayDataToFolder(imageData, String.format("%s_AI-SUPER-PORTRAIT_input.jpg", progressReporter.getTitle()), progressReporter.getTitle(), true);
                            }
                            }
                        }
                    });
                    return;
                }
            }
            // Final save. It runs once per session because `executor` is handed off and set to
            // null here, which also makes later error callbacks skip teardown.
            if (session != null) {
                final ExecutorService runningExecutorService = executor;
                executor = null;
                runningExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Stores sensor type, capture mode ordinal and, if present, the exposure
                        // list text as extras on the output image before saving.
                        CameraConfig cameraConfig = (CameraConfig) metadata.get((short) -508);
                        currentImage.extras.put(1537, cameraConfig.getSensorType());
                        currentImage.extras.put(1538, progressReporter.getCaptureMode().ordinal());
                        if (exposureList != null) {
                            currentImage.extras.put(1539, exposureList.toString());
                        }
                        // The pass/fail flag comes from the stored multi-frame result map, not
                        // from the map just delivered; that map must be non-null by now.
                        final boolean result = BokehImageSaver2.this.resultData.containsKey((short) -767) ? (Boolean) BokehImageSaver2.this.resultData.get((short) -767) : false;
                        Log2.warn(log, "PROCESS_RESULT: " + result);
                        progressReporter.setProcessResult(result);
                        // On success, the processed buffer, the result-map entries and the
                        // `yuvData` just delivered are packed into one bokeh image with XMP data;
                        // on failure, only `yuvData` is compressed and saved as a plain image.
                        if (result) {
                            processor.processYuv((byte[]) BokehImageSaver2.this.resultData.get((short) -766),
                                    yuvData,
                                    (Integer) BokehImageSaver2.this.resultData.get((short) -765),
                                    (Integer) BokehImageSaver2.this.resultData.get((short) -764),
                                    (byte[]) BokehImageSaver2.this.resultData.get((short) -763),
                                    (byte[]) BokehImageSaver2.this.resultData.get((short) -762),
                                    (Integer) BokehImageSaver2.this.resultData.get((short) -761),
                                    (Integer) BokehImageSaver2.this.resultData.get((short) -760),
                                    (Integer) BokehImageSaver2.this.resultData.get((short) -755),
                                    (Integer) BokehImageSaver2.this.resultData.get((short) -759),
                                    (Integer) BokehImageSaver2.this.resultData.get((short) -756),
                                    (Rect) BokehImageSaver2.this.resultData.get((short) -758), false, currentImage);
                        } else {
                            processor.compressAndSave(yuvData, currentImage);
                        }
                        progressReporter.setProgressMessage(R.string.session_saving_image);
                        progressReporter.setProgress(75);

                        // Finishes the shadow task with result -1, the same as the failure paths
                        // do.
                        if (request != null) {
                            request.getListener().setResult(-1);
                            request.getListener().finish();
                            request = null;
                        }
                        // `session` is read and released here without `lock`, from the worker
                        // thread.
                        session.release();
                        session = null;
                        final ExecutorService tempExecutorService = runningExecutorService;

                        // Clears per-session maps and shuts the worker pool down from another
                        // pool, after this task has done its work. `shutdown` lets tasks already
                        // queued finish but accepts no new ones.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (exposureList != null) {
                                    exposureList.clear();
                                    exposureList = null;
                                }
                                if (evByTimestamp != null) {
                                    evByTimestamp.clear();
                                    evByTimestamp = null;
                                }
                                if (indexByTimestamp != null) {
                                    indexByTimestamp.clear();
                                    indexByTimestamp = null;
                                }
                                captureCount = 0;
                                BokehImageSaver2.this.resultData = null;
                                if (metadata != null) {
                                    metadata.clear();
                                    metadata = null;
                                }
                                tempExecutorService.shutdown();
                                Log2.info(log, "ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Processor failure: marks the saver released at once under `lock`, then on the worker pool
     * reports failure, finishes the shadow task, aborts and releases the session, and clears
     * state. It does nothing if no session or executor exists.
     */
    @Override
    public void onError(final int errorCode) {
        synchronized (lock) {
            if (released) {
                Log2.warn(log, "Processor already error and released before, ignore onProcessError : " + errorCode);
                return;
            }
            if (session != null && executor != null) {
                Log2.error(log, "onProcessError: " + errorCode);
                // Setting `released` before queueing makes any concurrent YUV, result or capture
                // callbacks return early from now on.
                released = true;
                final ExecutorService runningExecutorService = executor;
                executor = null;
                runningExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        progressReporter.finishWithFailure(-1);
                        if (request != null) {
                            request.getListener().setResult(-1);
                            request.getListener().finish();
                            request = null;
                        }
                        session.abort();
                        session.release();
                        session = null;
                        final ExecutorService tempExecutorService = runningExecutorService;
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (exposureList != null) {
                                    exposureList.clear();
                                    exposureList = null;
                                }
                                if (evByTimestamp != null) {
                                    evByTimestamp.clear();
                                    evByTimestamp = null;
                                }
                                if (indexByTimestamp != null) {
                                    indexByTimestamp.clear();
                                    indexByTimestamp = null;
                                }
                                captureCount = 0;
                                resultData = null;
                                if (metadata != null) {
                                    metadata.clear();
                                    metadata = null;
                                }
                                tempExecutorService.shutdown();
                                Log2.info(log, "ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Capture-side failure, also reached from `onYuvReady` when metadata cannot be read; its
     * teardown matches `onError`. Here the `released` check only runs when both session and
     * executor are still present.
     */
    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if (session != null && executor != null) {
                if (released) {
                    Log2.warn(log, "Processor already error and released before, ignore onCaptureError.");
                    return;
                }
                Log2.error(log, "onCaptureError");
                released = true;
                final ExecutorService runningExecutorService = executor;
                executor = null;
                runningExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        progressReporter.finishWithFailure(-1);
                        if (request != null) {
                            request.getListener().setResult(-1);
                            request.getListener().finish();
                            request = null;
                        }
                        session.abort();
                        session.release();
                        session = null;
                        final ExecutorService tempExecutorService = runningExecutorService;
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (exposureList != null) {
                                    exposureList.clear();
                                    exposureList = null;
                                }
                                if (evByTimestamp != null) {
                                    evByTimestamp.clear();
                                    evByTimestamp = null;
                                }
                                if (indexByTimestamp != null) {
                                    indexByTimestamp.clear();
                                    indexByTimestamp = null;
                                }
                                captureCount = 0;
                                resultData = null;
                                if (metadata != null) {
                                    metadata.clear();
                                    metadata = null;
                                }
                                tempExecutorService.shutdown();
                                Log2.info(log, "ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Lets the current session accept input frames; ignored when no session exists or the saver is
     * released.
     */
    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            if (session != null) {
                if (released) {
                    Log2.warn(log, "Processor already error and released before, ignore onCaptureStart.");
                    return;
                }
                Log2.info(log, "onCaptureStart");
                session.readyForInputFrame();
            }
        }
    }

    /**
     * Intentionally empty; this saver does not use the semaphore.
     */
    @Override
    public void onSemaphoreReady(Semaphore semaphore) {

    }

    /**
     * Must run before frames arrive. It resets `released` and `processCount`, builds fresh
     * timestamp maps and the multi-frame session from the metadata, and creates a new worker pool.
     * The shadow task is registered asynchronously on that pool.
     */
    @Override
    public void startSession(HashMap<Short, Object> metadata) {
        processCount = 0;
        this.metadata = metadata;
        synchronized (lock) {
            released = false;
            evByTimestamp = new HashMap<>();
            indexByTimestamp = new HashMap<>();
            // The multi-frame processor is built from the Integer under key -255; a missing key
            // would fail on unboxing.
            session = new SingleCamMfPortraitProcessor(this, (Integer) metadata.get((short) -255));
            this.exposureList = (List<Float>) metadata.get((short) -501);
            session.start(metadata);
            // A new cached pool per session; it is shut down again by whichever of the final save
            // or the failure paths runs.
            executor = Executors.newCachedThreadPool();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ImagePipeline.PipelineOptions o = new ImagePipeline.PipelineOptions();
                    o.setCount(1);
                    // `request` is set on the worker thread, so a teardown that runs very early
                    // may still see it null.
                    request = new ImageShadowTask(o, progressReporter, startTime, Optional.absent());
                    orientation.addShadowTask(request);
                }
            });
        }
    }

    /**
     * Builds pipeline tasks for the three kinds of work (a raw capture, a plain YUV save and a
     * bokeh save) and submits each with its own stage set. Every submission gets a new
     * `SaveResultListener` that routes YUV output back to the saver.
     */
    private final class BokehSaveDelegate implements YuvFrameProcessor {
        private final CameraActivity2 progressReporter;
        private final DialogManager.DialogState settings;
        private final CameraControl.FrameDataListener captureCallback;
        private final ImagePipeline imageStore;
        private final Rect cropRegion;
        private final Executor executor;
        private final ImageProcessor2.YuvCallback saveListener;

        /**
         * Preview stages are requested only for the first capture of this delegate's lifetime, so
         * only one early thumbnail is produced.
         */
        private boolean hasConvertedPreview;

        public BokehSaveDelegate(CameraActivity2 progressReporter, DialogManager.DialogState settings, CameraControl.FrameDataListener captureCallback, ImagePipeline imageStore, Rect cropRegion, Executor executor, ImageProcessor2.YuvCallback imageProcessorerSaveListener) {
            this.progressReporter = progressReporter;
            this.settings = settings;
            this.captureCallback = captureCallback;
            this.imageStore = imageStore;
            this.cropRegion = cropRegion;
            this.executor = executor;
            this.saveListener = imageProcessorerSaveListener;
            this.hasConvertedPreview = false;
        }

        /**
         * Closes any extra consumer image, then submits the frame for YUV conversion. The YUV
         * output reaches `onYuvReady` through the listener's INTERMEDIATE_YUV event.
         */
        @Override
        public void processCapture(ImageFrame image, Optional<ImageFrame> consumer, com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> result) {
            if (consumer.isPresent()) {
                consumer.get().close();
            }

            // Determine what stages need to be
            final Set<ProcessingStage> stages = new HashSet<>();
            if (!hasConvertedPreview) {
                hasConvertedPreview = true;
                stages.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
                stages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            }
            stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            // Each capture also gets the stage that closes the image once all of its tasks release
            // it.
            stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

            try {
                this.imageStore.receiveImage(new ImageTask(image, settings, result, cropRegion), executor, stages, progressReporter, Optional.of(new SaveResultListener(progressReporter, settings, captureCallback, saveListener)));
            } catch (InterruptedException e) {
                // An interrupted submission is rethrown unchecked, so the caller's thread fails
                // rather than dropping the frame silently.
                throw new RuntimeException(e);
            }
        }

        /**
         * Saves one YUV buffer as a compressed image; the task timestamp is wall-clock time, not
         * the sensor timestamp.
         */
        @Override
        public void compressAndSave(byte[] yuvData, YuvToProcess yuv_to_process) {
            final Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            ImageTask task = new ImageTask(yuvData, yuv_to_process);
            task.timestamp = System.currentTimeMillis();
            try {
                this.imageStore.receiveImage(task, executor, stages, progressReporter, Optional.of(new SaveResultListener(progressReporter, settings, captureCallback, saveListener)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Packs the bokeh buffers and their sizes into one task that is written with XMP data. All
         * sizes come straight from the caller.
         */
        @Override
        public void processYuv(byte[] xmpByteArray, byte[] primary, int primary_jpeg_size, int secondaryJpegSize, byte[] secondary, byte[] tertiary,
                      int xmpByteArrayLength, int secondaryJpegLength, int tertiaryJpegLength, int tertiaryJpegSecondarySize, int primaryJpegSecondarySize,
                      Rect cropRect, boolean jpegInputsAreCropped, YuvToProcess yuv_to_process) {
            final Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.COMPRESS_BOKEH_TO_XMP_AND_WRITE_TO_DISK);

            BokehImageToProcess task = new BokehImageToProcess(xmpByteArray, primary, primary_jpeg_size, secondaryJpegSize, secondary, tertiary, xmpByteArrayLength, secondaryJpegLength, tertiaryJpegLength, tertiaryJpegSecondarySize, primaryJpegSecondarySize, jpegInputsAreCropped, yuv_to_process);
            // A crop is applied only when it has positive width and height; otherwise the task
            // keeps the crop it was built with.
            if (cropRect != null && cropRect.width() > 0 && cropRect.height() > 0) {
                task.cropRect = cropRect;
            }

            task.timestamp = System.currentTimeMillis();
            try {
                this.imageStore.receiveImage(task, executor, stages, progressReporter, Optional.of(new SaveResultListener(progressReporter, settings, captureCallback, saveListener)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Turns pipeline events into UI progress and thumbnails, passes the final image bytes to the
     * frame listener and passes YUV data back to the saver.
     */
    private static class SaveResultListener implements ProcessingListener {
        private final CameraActivity2 progressReporter;
        private final DialogManager.DialogState settings;
        /**
         * Held weakly, so a pending save does not keep the listener alive; if it has been
         * collected, the final image bytes are simply not delivered.
         */
        private final WeakReference<CameraControl.FrameDataListener> resultTarget;
        private final ImageProcessor2.YuvCallback listener;

        private SaveResultListener(CameraActivity2 progressReporter, DialogManager.DialogState settings, CameraControl.FrameDataListener resultTarget, ImageProcessor2.YuvCallback imageProcessorSaveListener) {
            this.progressReporter = progressReporter;
            this.settings = settings;
            this.resultTarget = new WeakReference<>(resultTarget);
            this.listener = imageProcessorSaveListener;
        }

        /**
         * Handles two thumbnail kinds: the fast one is shown as-is with the rotation passed
         * alongside, while the intermediate one is rotated into the bitmap and moves progress to
         * 25 percent. Both are mirrored first when the camera parameters say so.
         */
        @Override
        public void onTaskFinished(ImageResult.EventHeader header, ImageResult.ThumbnailData data) {
            switch (header.type) {
                case FAST_THUMBNAIL: {
                    Bitmap rawBitmap = Bitmap.createBitmap(data.pixels, header.size.width, header.size.height, Bitmap.Config.ARGB_8888);
                    if (progressReporter.getParameters().isMirrored()) {
                        rawBitmap = MirrorUtil.mirrorBitmap(rawBitmap, settings.getRotation());
                    }
                    progressReporter.setThumbnail(rawBitmap, settings.getRotation());
                    break;
                }
                case INTERMEDIATE_THUMBNAIL: {
                    Bitmap rawBitmap = Bitmap.createBitmap(data.pixels, header.size.width, header.size.height, Bitmap.Config.ARGB_8888);
                    if (progressReporter.getParameters().isMirrored()) {
                        rawBitmap = MirrorUtil.mirrorBitmap(rawBitmap, settings.getRotation());
                    }
                    // Rotation is applied to the pixels here, whereas the fast thumbnail hands the
                    // rotation to `setThumbnail` instead.
                    final Matrix rotation = new Matrix();
                    rotation.postRotate(settings.getRotation());
                    progressReporter.updateThumbnail(Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(),
                            rawBitmap.getHeight(), rotation, true));
                    progressReporter.setProgressMessage(R.string.session_processing_image);
                    progressReporter.setProgress(25);
                    break;
                }
            }
        }

        @Override
        public void onTaskSaved(ImageResult.EventHeader header, Uri uri) { }

        @Override
        public void onTaskStarted(ImageResult.EventHeader header) { }

        /**
         * Routes two event types through this callback: FINAL_IMAGE sets progress to 95 and passes
         * the bytes on, and INTERMEDIATE_YUV feeds the saver's `onYuvReady`. Other types are
         * ignored.
         */
        @Override
        public void onTaskError(ImageResult.EventHeader header, ImageResult.ImageEvent data) {
            switch (header.type) {
                case FINAL_IMAGE: {
                    progressReporter.setProgress(95);
                    CameraControl.FrameDataListener target = resultTarget.get();
                    if (target != null) {
                        target.onFrameData(data.data);
                    }
                    break;
                }
                // The event data is cast to a YUV event, which carries both the buffer and its
                // descriptor.
                case INTERMEDIATE_YUV: {
                    if (listener != null) {
                        listener.onYuvReady((((ImageResult.YuvEvent) data).data), (((ImageResult.YuvEvent) data).yuvToProcess));
                    }
                    break;
                }
            }
        }
    }
}
