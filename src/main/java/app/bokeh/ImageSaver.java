/*
 * Receives full-size camera frames, has the image pipeline convert each to YUV, and feeds that YUV
 * with its ISO and exposure to a single post-processor running on a per-session thread pool. The
 * post-processors form a chain of LDC, then beautify, then super resolution; `onImageProcessed`
 * either starts the next enabled stage on the last output or hands the final YUV back to the
 * pipeline to be compressed and written. Session state (current processor, executor, shadow task,
 * error flag) is guarded by `lock`, and an error from capture or processing aborts the processor
 * and shuts the pool down exactly once. The expected call order is `startSession`, then
 * `onCaptureStart`, frames via `addFullSizeImage`, and finally `close`; processor callbacks then
 * drive the rest.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Size;

import com.android.camera.SessionMediaManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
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

import app.portrait.ImageProcessor.ProcessorCallback;
import app.camera.CameraActivity2;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import com.google.common.base.Optional;
import app.frame.CaptureResultInfo;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import app.portrait.BeautifyProcessor;
import app.portrait.LdcImageProcessor;
import app.portrait.SuperResolutionProcessor;
import app.device.CameraInfo;

/**
 * Runs each capture through the image pipeline to get YUV data, then through a chain of at most
 * one app.portrait.ImageProcessor at a time (LDC, then beautify, then super resolution), and finally
 * compresses and saves the result. Processor, executor, request and hasError are read and changed
 * under lock.
 */
public class ImageSaver implements ImageProcessor, ProcessorCallback, ImageProcessor2.YuvCallback {

    private final CameraActivity2 uiController;
    private final CameraInfo sensorInfo;
    private final long startTime;
    /**
     * A tag for logs.
     */
    private final Log2.LogTag logTag = new Log2.LogTag("SAImageSaver");

    /**
     * Monitor guarding `processor`, `executor`, `request` and `hasError`; callbacks from the
     * pipeline, the processors and the session executor all meet here.
     */
    private final Object lock;
    /**
     * Set by the first capture or processing error and cleared only by `startSession`; once true,
     * every later callback logs and returns, so cleanup runs at most once per session.
     */
    private boolean hasError = false;

    private final Map<Long, CaptureFutureResult> pendingResults;
    private final Map<Long, ImageFrame> captureRequests;

    private final ImageProcessor2 pipeline;

    /**
     * Session metadata given to `startSession`; later stages reuse it for their own `start`, and
     * the final save reads its `CameraConfig` under key -510 before it is cleared and nulled.
     */
    private HashMap<Short, Object> metadataMap;

    /**
     * One-shot flags read from the UI at construction; each is cleared by `getAndSet(false)` when
     * its stage starts, so each stage runs at most once for this saver.
     */
    private AtomicBoolean ldcPending;
    private AtomicBoolean beautyPending;
    private AtomicBoolean superResPending;
    /**
     * Per-session pool created in `startSession`; it is nulled by whichever path takes it (final
     * save or error), so a second error finds null and does nothing.
     */
    private ExecutorService executor;
    /**
     * Only one processor exists at a time; each chain step releases the old one before creating
     * the next under `lock`.
     */
    private app.portrait.ImageProcessor processor;
    /**
     * Shadow task registered with the camera info in `startSession`; it is finished with result -1
     * and nulled on both the save and the error paths.
     */
    private ImageShadowTask request;
    /**
     * Timestamp of the first non-null frame seen, or -1 before any; `onYuvReady` compares against
     * it to mark the first frame.
     */
    private long firstFrameTimestamp = -1;
    private boolean firstFrame;

    /**
     * Label for the current stage, used only in simulation dump file names.
     */
    private String processorType = "UNKNOW";
    /**
     * Feature flag name that enables input dumps for the current stage; null until `startSession`
     * picks a processor, which disables dumping in `onYuvReady`.
     */
    private String simulationKey = null;
    /**
     * Number of processor swaps in this session; it prefixes output dump names, so with all three
     * stages outputs are numbered 0, 1 and 2.
     */
    private int processCount = 0;

    /**
     * YUV description of the first frame, replaced with a resized copy when a processor reports
     * new dimensions, and passed along each stage and to the final save.
     */
    public YuvToProcess yuvImage;

    /**
     * Creates a new ImageSaver.
     */
    public ImageSaver(ImagePipeline imageBackend,
                      Rect nativeCropRegion,
                      Executor backgroundExecutor,
                      CameraActivity2 ui,
                      DialogManager.DialogState resultRotator,
                      CameraControl.FrameDataListener frameDataListener) {
        // The backend is given this saver as its YUV callback, so converted frames come back
        // through `onYuvReady`.
        pipeline = new BackendProcessor(
                ui,
                resultRotator,
                frameDataListener,
                imageBackend,
                nativeCropRegion,
                backgroundExecutor,
                this);
        this.uiController = ui;
        // Each stage flag is decided from the UI once here; startSession and onImageProcessed only
        // consume them.
        ldcPending = new AtomicBoolean(LdcImageProcessor.isCorrectionEnabled(ui));
        beautyPending = new AtomicBoolean(BeautifyProcessor.isEnabledFor(ui));
        superResPending = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(ui));
        captureRequests = new HashMap<>();
        pendingResults = new HashMap<>();
        lock = new Object();
        this.sensorInfo = imageBackend.getCameraInfo();
        firstFrame = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * Forwards each non-null frame to the pipeline with no extra frame to close; null frames are
     * dropped silently.
     */
    @Override
    public void addFullSizeImage(ImageFrame image,
                                 ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        if (image != null) {
            // Only the first frame after construction records its timestamp; `firstFrame` is never
            // reset, so later sessions keep the first value.
            if (!firstFrame) {
                firstFrame = true;
                firstFrameTimestamp = image.getTimestamp();
            }
            pipeline.processCapture(image, Optional.absent(),
                    resultFuture);
        }
    }

    /**
     * Aborts the session when a capture fails, but only if a processor is running and no error was
     * already handled.
     */
    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if (processor != null) {
                if (hasError) {
                    Log2.warn(logTag, "Processor already error and released before, ignore onCaptureError.");
                    return;
                }
                Log2.error(logTag, "onCaptureError");
                hasError = true;
                // Taking the executor and nulling it under the lock means only one error path can
                // schedule cleanup; if it is already null, a save or an earlier error owns
                // teardown.
                ExecutorService service = executor;
                if (service == null) {
                    return;
                }
                executor = null;
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Cleanup runs on the session executor: fail the UI, finish the shadow
                        // task, abort and release the processor, then clear metadata and shut the
                        // pool down from the shared AsyncTask pool.
                        uiController.finishWithFailure(-1);
                        if (request != null) {
                            request.getListener().setResult(-1);
                            request.getListener().finish();
                            request = null;
                        }
                        processor.abort();
                        processor.release();
                        processor = null;
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (metadataMap != null) {
                                    metadataMap.clear();
                                    metadataMap = null;
                                }
                                service.shutdown();
                                Log2.info(logTag, "ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Called by the pipeline with each converted YUV buffer; it fills in exposure data from the
     * capture result and feeds the frame to the current processor.
     */
    @Override
    public void onYuvReady(byte[] imageData, YuvToProcess yuvImage) {
        Log2.info(logTag, "onYUVImageAvailable : size = " + imageData.length + ", yuv_to_process = " + yuvImage.toString());
        synchronized (lock) {
            // Frames arriving after an error are dropped without touching the released processor.
            if (hasError) {
                Log2.warn(logTag, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }
            if (processor != null) {
                try {
                    // Blocks up to 3000 ms for the capture result while holding the lock; a
                    // failure or timeout routes to `onCaptureError`, which reenters the same
                    // monitor.
                    CaptureResultInfo captureResult =
                            (TotalCaptureResultInfo) yuvImage.resultFuture.get(3000L, TimeUnit.MILLISECONDS);
                    Integer sensitivity = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
                    int iso = sensitivity != null ? sensitivity : -1;
                    if (iso != -1) {
                        Integer boost = captureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                        if (boost != null) {
                            // Effective ISO scales sensitivity by the post-raw boost percentage,
                            // e.g. sensitivity 100 with boost 200 gives 100 * 200 / 100 = 200; a
                            // missing sensitivity leaves -1 and the boost is skipped.
                            iso = (int) (iso * boost / 100.0F);
                        }
                    }
                    yuvImage.iso = iso;
                    Long exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (exposureTime != null) {
                        yuvImage.exposureTimeNs = exposureTime;
                    }
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    Log2.errorWithCause(logTag, "get metadata fail (timestamp " + yuvImage.timestamp + "): ", e);
                    this.onCaptureError();
                    return;
                }
                // Only the frame whose timestamp matches the first recorded one is stored in
                // `yuvImage`, which later stages and the final save use.
                yuvImage.firstFrame = yuvImage.timestamp == firstFrameTimestamp;
                if (yuvImage.firstFrame) {
                    this.yuvImage = yuvImage;
                }
                processor.addFrame(yuvImage, imageData);
                // When the stage's simulation flag is on, the raw input is also encoded at JPEG
                // quality 100 and dumped with exposure and ISO in the name.
                if (simulationKey != null && FeatureFlags.getInstance().isEnabled(simulationKey)) {
                    Log2.info(this.logTag, String.format("DUMP %s SIMULATION INPUT DATA", processorType));
                    byte[] sim_input = ImageEncoder.compressToJpeg(imageData,
                            yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            sim_input,
                            String.format("%s_%s_ET%d_ISO%d_input.jpg", uiController.getTitle(), processorType, yuvImage.exposureTimeNs, yuvImage.iso),
                            uiController.getTitle(), true);
                }
            }
        }
    }


    /**
     * The semaphore is ignored; this saver does not gate frames on it.
     */
    @Override
    public void onSemaphoreReady(Semaphore semaphore) {

    }

    /**
     * Marks all images captured by moving progress to 50, unless the session already failed.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (hasError) {
                Log2.warn(logTag, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }
        uiController.setProgress(50);
    }


    /**
     * Picks the first enabled stage, starts it with the metadata and creates the session pool; a
     * caller must invoke this before frames arrive.
     */
    @Override
    public void startSession(HashMap<Short, Object> metadata) {
        // The counter and metadata are reset outside the lock, while the error flag and processor
        // choice are made inside it.
        processCount = 0;
        metadataMap = metadata;
        synchronized (lock) {
            hasError = false;
            synchronized (ldcPending) {
                // Stages are tried in chain order; the first still pending wins and later ones
                // stay pending for `onImageProcessed`, e.g. with LDC and beautify enabled LDC
                // starts here and beautify follows.
                if (ldcPending.getAndSet(false)) {
                    Log2.info(logTag, "initProcessor: run LDC");
                    processor = new LdcImageProcessor(this, uiController);
                    processorType = "LDC";
                    simulationKey = "com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION";
                }
            }
            // Each fallback runs only if no earlier stage was chosen, so exactly the first pending
            // flag is consumed here.
            if (processor == null) {
                if (beautyPending.getAndSet(false)) {
                    Log2.info(logTag, "initProcessor: run beautify");
                    processor = new BeautifyProcessor(this, uiController);
                    processorType = "BEAUTY";
                    simulationKey = "com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION";
                }
            }
            if (processor == null) {
                if (superResPending.getAndSet(false)) {
                    Log2.info(logTag, "initProcessor: run SuperResolution");
                    processor = new SuperResolutionProcessor(this, uiController);
                    processorType = "SUPER-RESOLUTION";
                    simulationKey = "com.hmdglobal.camera.ENABLE_MAIA_SIMULATION";
                }
            }

            // Requires a processor to have been chosen above; the call is not guarded against none
            // being pending.
            processor.start(metadata);

            // A fresh cached pool per session, reachable only through `executor` until the save or
            // error path takes it.
            executor = Executors.newCachedThreadPool();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ImagePipeline.PipelineOptions pipelineOptions = new ImagePipeline.PipelineOptions();
                    pipelineOptions.setCount(1);
                    // The shadow task is built on the pool thread with a count of 1 and then
                    // registered with the camera info so the session has a pending result to
                    // finish.
                    request = new ImageShadowTask(pipelineOptions, uiController, startTime,
                            Optional.absent());
                    sensorInfo.addShadowTask(request);
                }
            });
        }
    }

    /**
     * Called by the current processor with its output; it records the result, then either chains
     * the next pending stage or schedules the final save.
     */
    @Override
    public void onImageProcessed(byte[] imageData, HashMap<Short, Object> metadata) {
        Log2.info(logTag, "onProcessDone: yuvData = " + imageData.length);
        synchronized (lock) {
            if (hasError) {
                Log2.warn(logTag, "Processor already error and released before, ignore onProcessDone");
                return;
            }
            // Key -1023 holds a `Size` and -1022 an optional `Integer` row stride.
            if (metadata.containsKey((short) -1023)) {
                // the processed image has a new size: rebuild the YUV info
                Size new_size = (Size) metadata.get((short) -1023);
                Integer stride = (Integer) metadata.get((short) -1022);
                Log2.info(logTag, "onProcessDone: update yuv before = " + yuvImage.toString());
                // A missing or non-positive stride falls back to the width, e.g. a 4000x3000
                // output with no stride gets rowStride 4000; rotation, timestamp and result future
                // carry over.
                YuvToProcess new_yuv = new YuvToProcess(new_size.getWidth(), new_size.getHeight(),
                        ((stride != null && stride > 0) ? stride : new_size.getWidth()),
                        yuvImage.rotation,
                        yuvImage.timestamp,
                        yuvImage.resultFuture);
                new_yuv.watermarked = yuvImage.watermarked;
                // Watermark text and extras are moved, not copied, so the old description ends up
                // empty.
                new_yuv.algorithmInfo.addAll(yuvImage.algorithmInfo);
                yuvImage.algorithmInfo.clear();
                new_yuv.extras.putAll(yuvImage.extras);
                yuvImage.extras.clear();
                yuvImage = new_yuv;
                Log2.info(logTag, "onProcessDone: update yuv after = " + yuvImage.toString());
            }
            // The marker under key -4095 names which stage produced this output; only the matching
            // branch runs, using -767 as pass/fail and -4094 as the extras key.
            if (metadata.containsKey((short) -4095) && LdcImageProcessor.MARKER.equals(metadata.get((short) -4095))) {
                boolean result = false;
                // A missing result entry counts as a failure, which stores 0 in extras and labels
                // dumps FAIL.
                if (metadata.containsKey((short) -767)) {
                    result = (boolean) metadata.get((short) -767);
                }

                if (metadata.containsKey((short) -4094)) {
                    int algorithmKey = (int) metadata.get((short) -4094);
                    // Result is stored as 1 or 0 under the stage-provided key so the saved image
                    // carries per-stage status.
                    yuvImage.extras.put(algorithmKey, result ? 1 : 0);
                }

                // LDC output dumps include an optional detail blob under -757 and a JPEG of the
                // output, both prefixed with `processCount`.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.info(logTag, "DUMP LDC SIMULATION OUTPUT DATA");
                    if (metadata.containsKey((short) -757)) {
                        byte[] ldc_detail = (byte[])(metadata.get((short) -757));
                        SessionMediaManager.dumpByteArrayDataToFolder(
                                ldc_detail,
                                String.format("%d_%s_LDC_sim.txt", processCount, uiController.getTitle()),
                                uiController.getTitle(), true);
                    }
                    byte[] sim_output = ImageEncoder.compressToJpeg(imageData,
                            yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(sim_output,
                            String.format("%d_%s_LDC_%s_output.jpg", processCount, uiController.getTitle(), result ? "OK" : "FAIL"), uiController.getTitle(), true);

                }
                // With the watermark flag on, each stage appends one PASS or FAIL line to the text
                // drawn on the image.
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Jiigan - LDC: %s\n", result ? "PASS" : "FAIL"));
                }

            }
            // Same bookkeeping for the beautify stage, keyed by its marker.
            if (metadata.containsKey((short) -4095) && BeautifyProcessor.beautifyKey.equals(metadata.get((short) -4095))) {
                boolean result = false;
                if (metadata.containsKey((short) -767)) {
                    result = (boolean) metadata.get((short) -767);
                }
                if (metadata.containsKey((short) -4094)) {
                    int algorithmKey = (int) metadata.get((short) -4094);
                    yuvImage.extras.put(algorithmKey, result ? 1 : 0);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.info(logTag, "DUMP BEAUTY SIMULATION OUTPUT DATA");
                    byte[] sim_output = ImageEncoder.compressToJpeg(imageData,
                            yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(sim_output,
                            String.format("%d_%s_BEAUTY_%s_output.jpg", processCount, uiController.getTitle(), result ? "OK" : "FAIL"), uiController.getTitle(), true);
                }
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Jiigan - Beauty: %s\n", result ? "PASS" : "FAIL"));
                }

            }
            // Same bookkeeping for super resolution; its output dump name has no count prefix, so
            // repeated runs overwrite each other.
            if (metadata.containsKey((short) -4095) && SuperResolutionProcessor.sLock.equals(metadata.get((short) -4095))) {
                boolean result = false;
                if (metadata.containsKey((short) -767)) {
                    result = (boolean) metadata.get((short) -767);
                }
                if (metadata.containsKey((short) -4094)) {
                    int algorithmKey = (int) metadata.get((short) -4094);
                    yuvImage.extras.put(algorithmKey, result ? 1 : 0);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                    Log2.info(logTag, "DUMP SUPER-RESOLUTION SIMULATION OUTPUT DATA");

                    byte[] sim_output = ImageEncoder.compressToJpeg(imageData,
                            yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(sim_output,
                            String.format("%s_SUPER-RESOLUTION_output.jpg", uiController.getTitle()), uiController.getTitle(), true);
                }
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Morpho - Super Resolutioin: %s\n", result ? "PASS" : "FAIL"));
                }

            }
            // Next-stage choice: with all three stages enabled, LDC done starts beautify, beautify
            // done starts super resolution, and the third completion reaches the save below.
            if (processor != null) {
                // Read while holding the lock, so it is the current session pool even if the error
                // path nulls the field later.
                ExecutorService service = executor;
                synchronized (beautyPending) {
                    // Consuming the flag here ensures beautify runs once; the swap itself is
                    // deferred to the pool thread so this callback returns before the old
                    // processor is released.
                    if (beautyPending.getAndSet(false)) {
                        Log2.info(logTag, "onProcessDone: run beautify");
                        service.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the session executor. The swap of processor happens
                                // off the callback thread, under lock.
                                synchronized (lock) {
                                    // An error raised between scheduling and running cancels the
                                    // swap, leaving error cleanup to tear down the processor.
                                    if (hasError) {
                                        return;
                                    }
                                    // Old processor is released before the new one is started with
                                    // the saved session metadata, then primed and fed the previous
                                    // stage's output as its only frame.
                                    processor.release();
                                    processor = null;
                                    processCount++;
                                    processor = new BeautifyProcessor(ImageSaver.this, uiController);
                                    processor.start(metadataMap);
                                    processor.readyForInputFrame();
                                    processor.addFrame(yuvImage, imageData);
                                }
                                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                    Log2.info(logTag, "DUMP BEAUTY SIMULATION INPUT DATA");
                                    byte[] sim_input = ImageEncoder.compressToJpeg(imageData,
                                            yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                                    SessionMediaManager.dumpByteArrayDataToFolder(
                                            sim_input,
                                            String.format("%s_BEAUTY_input.jpg", uiController.getTitle()),
                                            uiController.getTitle(), true);
                                }
                            }
                        });
                        // Returning here skips the save; the new processor's own callback comes
                        // back to this method to decide what follows.
                        return;
                    }
                }

                synchronized (superResPending) {
                    // Super resolution follows either LDC or beautify, consumed once like the
                    // beautify flag.
                    if (superResPending.getAndSet(false)) {
                        Log2.info(logTag, "onProcessDone: run super resolution");
                        service.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    if (hasError) {
                                        return;
                                    }
                                    processor.release();
                                    processor = null;
                                    processCount++;
                                    processor = new SuperResolutionProcessor(ImageSaver.this, uiController);
                                    processor.start(metadataMap);
                                    processor.readyForInputFrame();
                                    processor.addFrame(yuvImage, imageData);
                                }
                                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                                    Log2.info(logTag, "DUMP SUPER-RESOLUTION SIMULATION INPUT DATA");
                                    byte[] sim_input = ImageEncoder.compressToJpeg(imageData,
                                            yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                                    SessionMediaManager.dumpByteArrayDataToFolder(
                                            sim_input,
                                            String.format("%s_SUPER-RESOLUTION_input.jpg", uiController.getTitle()),
                                            uiController.getTitle(), true);
                                }
                            }
                        });
                        // As above, the save waits for the super resolution output.
                        return;
                    }
                }

                // Nulling the executor claims teardown for the save path, so a later error finds
                // no pool and does nothing.
                executor = null;
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        // set device information
                        CameraConfig config = (CameraConfig) metadataMap.get((short) -510);
                        // Extras 1537 and 1538 carry the sensor type from the session
                        // `CameraConfig` and the capture mode ordinal into the saved file.
                        yuvImage.extras.put(1537, config.getSensorType());
                        yuvImage.extras.put(1538, uiController.getCaptureMode().ordinal());

                        // The final YUV goes back through the pipeline for compression and
                        // writing, and progress moves to 75 once that has been submitted.
                        pipeline.compressAndSave(imageData, yuvImage);
                        uiController.setProgressMessage(R.string.session_saving_image);
                        uiController.setProgress(75);

                        // The shadow task is finished with -1 before the processor is released,
                        // matching the error path's order.
                        if (request != null) {
                            request.getListener().setResult(-1);
                            request.getListener().finish();
                            request = null;
                        }

                        // These fields are touched here without holding `lock`; the nulled
                        // executor keeps other paths from scheduling more work on this session.
                        processor.release();
                        processor = null;

                        // Metadata clearing and pool shutdown are handed to the shared AsyncTask
                        // pool, after the processor has been released.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (metadataMap != null) {
                                    metadataMap.clear();
                                    metadataMap = null;
                                }
                                service.shutdown();
                                Log2.info(logTag, "ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Signals the processor that frames are about to arrive; ignored with no processor or after an
     * error.
     */
    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            if (processor != null) {
                if (hasError) {
                    Log2.warn(logTag, "Processor already error and released before, ignore onCaptureStart.");
                    return;
                }
                Log2.info(this.logTag, "onCaptureStart");
                processor.readyForInputFrame();
            }
        }
    }

    /**
     * Processing failure from a processor; handled like a capture error, except the error flag is
     * checked before the processor.
     */
    @Override
    public void onError(int err) {
        synchronized (lock) {
            if (hasError) {
                Log2.warn(logTag, "Processor already error and released before, ignore onProcessError : " + err);
                return;
            }
            // Only a running processor triggers cleanup; the executor handoff below keeps teardown
            // to one path.
            if (processor != null) {
                Log2.error(logTag, "onProcessError: " + err);
                hasError = true;
                ExecutorService service = executor;
                if (service == null) {
                    return;
                }
                executor = null;
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        uiController.finishWithFailure(-1);
                        if (request != null) {
                            request.getListener().setResult(-1);
                            request.getListener().finish();
                            request = null;
                        }
                        processor.abort();
                        processor.release();
                        processor = null;
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (metadataMap != null) {
                                    metadataMap.clear();
                                    metadataMap = null;
                                }
                                service.shutdown();
                                Log2.info(logTag, "ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Adapter that submits raw frames and final YUV buffers to the image pipeline on the given
     * background executor, with a `ResultListener` that routes pipeline events back to the UI and
     * to `onYuvReady`.
     */
    private final class BackendProcessor implements ImageProcessor2 {

        private final ImageProcessor2.YuvCallback callback;
        private final CameraActivity2 context;
        private final DialogManager.DialogState orientationProvider;
        private final CameraControl.FrameDataListener listener;
        private final ImagePipeline engine;
        private final Rect cropRect;
        private final Executor executor;

        /**
         * True after the first frame, so preview stages are requested only once per backend.
         */
        private boolean firstRequest;
        public BackendProcessor(CameraActivity2 context, DialogManager.DialogState orientationProvider,
                                CameraControl.FrameDataListener listener,
                                ImagePipeline engine,
                                Rect cropRect,
                                Executor executor,
                                ImageProcessor2.YuvCallback callback) {
            this.context = context;
            this.orientationProvider = orientationProvider;
            this.listener = listener;
            this.engine = engine;
            this.cropRect = cropRect;
            this.executor = executor;
            this.callback = callback;

            firstRequest = false;
        }

        /**
         * Builds the stage set for one captured frame and queues it in the pipeline; the returned
         * YUV arrives later through the listener.
         */
        @Override
        public void processCapture(ImageFrame imageFrame,
                                   Optional<ImageFrame> imageFrameCallbacks,
                                   ListenableFuture<TotalCaptureResultInfo> metadata) {
            // Any extra frame passed in is closed at once; only the main frame is processed.
            if (imageFrameCallbacks.isPresent()) {
                imageFrameCallbacks.get().close();
            }

            Set<ProcessingStage> tasks = new HashSet<ProcessingStage>();

            // The first frame also produces an RGB preview and an early filmstrip entry; e.g. in a
            // 3-frame burst only frame 1 gets them, and all three get YUV conversion and closing.
            if (!firstRequest) {
                firstRequest = true;
                tasks.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
                tasks.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            }
            tasks.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            tasks.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
            // `receiveImage` may block; an interruption is rethrown unchecked, so the caller sees
            // a `RuntimeException` rather than a checked exception.
            try {
                engine.receiveImage(new ImageTask(imageFrame, orientationProvider,
                                metadata, cropRect),
                        executor, tasks, context,
                        Optional.of(
                                new ResultListener(context, orientationProvider,
                                        listener, this.callback)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Queues an already-processed YUV buffer for JPEG compression and disk write only.
         */
        @Override
        public void compressAndSave(byte[] data, YuvToProcess yuv_to_process) {
            Set<ProcessingStage> tasks = new HashSet<ProcessingStage>();
            tasks.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            ImageTask task = new ImageTask(data, yuv_to_process);
            // Start time is stamped at submission, so measured save time includes queue wait.
            task.startTime = System.currentTimeMillis();
            try {
                engine.receiveImage(task,
                        executor, tasks, context,
                        Optional.of(
                                new ResultListener(context, orientationProvider,
                                        listener, this.callback)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Turns pipeline events into UI updates and hands YUV data back to the ImageProcessor2.YuvCallback.
     */
    private static class ResultListener implements ProcessingListener {

        /**
         * Held weakly so a pending pipeline task does not keep the frame listener alive; a
         * collected listener just misses the final image data.
         */
        private final WeakReference<CameraControl.FrameDataListener>
                listenerRef;
        private final CameraActivity2 context;
        private final DialogManager.DialogState orientationProvider;
        private final ImageProcessor2.YuvCallback callback;
        /**
         * Decided once per listener from the super resolution support check; when true, thumbnails
         * are cropped to the current zoom so they match the super resolution output.
         */
        private AtomicBoolean simulationEnabled;

        private ResultListener(CameraActivity2 context,
                               DialogManager.DialogState orientationProvider,
                               CameraControl.FrameDataListener listener,
                               ImageProcessor2.YuvCallback callback) {
            this.context = context;
            this.orientationProvider = orientationProvider;
            this.listenerRef = new WeakReference<>(listener);
            this.callback = callback;
            this.simulationEnabled = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(context));
        }

        @Override
        public void onTaskStarted(ImageResult.EventHeader header) {

        }

        @Override
        public void onTaskError(ImageResult.EventHeader header,
                                ImageResult.ImageEvent result) {
            // The pipeline delivers the final image and intermediate YUV events through this
            // method, dispatched by header type; other types are ignored.
            switch (header.type) {
                case FINAL_IMAGE: {
                    // Report the "final image taken" event.
                    context.setProgress(95);
                    CameraControl.FrameDataListener listener =
                            listenerRef.get();
                    if (listener != null) {
                        listener.onFrameData(result.data);
                    }
                    break;
                }
                // The event is cast to a YUV event and its buffer and description are passed to
                // the callback, which lands in `onYuvReady` and may block on capture metadata
                // there.
                case INTERMEDIATE_YUV: {
                    if (this.callback != null) {
                        ImageResult.YuvEvent yuvEvent = (ImageResult.YuvEvent) result;
                        this.callback.onYuvReady(yuvEvent.data, yuvEvent.yuvToProcess);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Builds ARGB bitmaps from pixel arrays for the fast and intermediate thumbnails; other
         * event types are ignored.
         */
        @Override
        public void onTaskFinished(ImageResult.EventHeader header,
                                   ImageResult.ThumbnailData result) {
            switch (header.type) {
                case FAST_THUMBNAIL: {
                    int[] colors = result.pixels;
                    Bitmap thumb = Bitmap.createBitmap(colors,
                            header.size.width, header.size.height,
                            Bitmap.Config.ARGB_8888);
                    // Mirroring uses the current orientation so front-camera thumbnails match the
                    // saved image.
                    if (context.getParameters().isMirrored()) {
                        thumb = MirrorUtil.mirrorBitmap(thumb, orientationProvider.getOrientation());
                    }
                    if(simulationEnabled.get()) {
                        thumb = SuperResolutionProcessor.cropToZoom(context.getParameters().getZoom(), thumb);
                    }
                    context.setThumbnail(thumb,
                            orientationProvider.getOrientation());
                    break;
                }
                case INTERMEDIATE_THUMBNAIL: {
                    int[] colors = result.pixels;
                    Bitmap thumb = Bitmap.createBitmap(colors,
                            header.size.width, header.size.height,
                            Bitmap.Config.ARGB_8888);
                    if (context.getParameters().isMirrored()) {
                        thumb = MirrorUtil.mirrorBitmap(thumb, orientationProvider.getOrientation());
                    }
                    if(simulationEnabled.get()) {
                        thumb = SuperResolutionProcessor.cropToZoom(context.getParameters().getZoom(), thumb);
                    }
                    // Unlike the fast thumbnail, which passes orientation to `setThumbnail`, the
                    // intermediate one is rotated into a new bitmap before the update.
                    Matrix rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(orientationProvider.getOrientation());
                    thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(),
                            thumb.getHeight(), rotateMatrix, true);
                    context.updateThumbnail(
                            thumb);
                    context.setProgressMessage(R.string.session_processing_image);
                    // Progress reaches 25 here, before `close` sets 50, the save sets 75 and the
                    // final image sets 95.
                    context.setProgress(25);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onTaskSaved(ImageResult.EventHeader header, Uri result) {

        }

    }

}
