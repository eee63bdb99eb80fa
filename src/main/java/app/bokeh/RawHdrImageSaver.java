/*
 * Drives one capture through YUV conversion, a chain of optional post-processing algorithms and a
 * final compress-and-save step, and reports progress and thumbnails to the camera activity along
 * the way. Full-size frames enter through addFullSizeImage, and the inner CaptureProcessor hands
 * them to the image pipeline. Pipeline events return through ProcessCallback, which forwards
 * intermediate YUV buffers to onYuvReady. onYuvReady completes the ISO and exposure metadata, then
 * either feeds the running algorithm or schedules onImageProcessed. onImageProcessed records each
 * algorithm's result and starts the next pending one (LDC, then beautify, then AI portrait); when
 * none is left, it compresses and saves. startSession must run before frames arrive because it
 * creates the executor that later steps are scheduled on, and a shared lock plus the released flag
 * make callbacks that arrive after a failure return without effect.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Size;

import com.android.camera.SessionMediaManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.hmdglobal.app.camera.R;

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
import app.camera2.CameraControl.FrameDataListener;
import app.camera3.DialogManager.DialogState;
import app.camera3.FeatureFlags;
import com.google.common.base.Optional;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import app.device.CameraInfo;
import logging.Log2;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.BeautifyProcessor;
import app.portrait.LdcImageProcessor;
import app.portrait.SuperResolutionProcessor;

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

/**
 * Serves as the capture-session sink, as the callback target of each post-processing algorithm and
 * as the YUV callback of its own CaptureProcessor, so all three event streams meet in the methods
 * below and share one lock.
 */
public class RawHdrImageSaver implements ImageProcessor, app.portrait.ImageProcessor.ProcessorCallback,
        ImageProcessor2.YuvCallback {

    private final Log2.LogTag logTag = new Log2.LogTag("RawHDRInHalImageSaver");
    private final CameraActivity2 camera;
    private final CameraInfo settings;
    /**
     * Built in the constructor. It submits full-size frames and the final YUV buffer to the
     * pipeline, and the callbacks it attaches report YUV buffers back to this object.
     */
    private final ImageProcessor2 captureProcessor;
    /**
     * Created on the session executor by startSession and registered with the camera info. The
     * error paths and the final save each set its listener result to -1, finish it and drop the
     * reference.
     */
    private ImageShadowTask saver;
    private final Map<Long, ImageFrame> pendingResults;
    private final Map<Long, CaptureFutureResult> pendingImages;
    /**
     * Guards released, processor, executor and yuvImage across camera, pipeline and executor
     * threads. The algorithm-start runnables take it again because they run on an executor thread
     * after the scheduling call has already returned.
     */
    private final Object lock;
    /**
     * Set by onCaptureError and onError and cleared only by startSession. While it is true, every
     * callback returns early, so a frame or result that arrives late after a failure does nothing.
     */
    private boolean released = false;
    /**
     * A fresh pool per session. Whichever path ends the session sets it to null, so a second
     * teardown finds null and schedules nothing.
     */
    private ExecutorService executor;
    /**
     * The algorithm that is currently running, or null. Each chained step releases the previous
     * instance before it creates its own, so at most one is active.
     */
    private app.portrait.ImageProcessor processor;
    /**
     * This flag and the next two start as whether that algorithm is enabled for the camera.
     * onImageProcessed clears a flag the first time it schedules that algorithm, and nothing sets
     * it again, so each algorithm runs at most once per instance.
     */
    private AtomicBoolean ldcPending;
    private AtomicBoolean beautyPending;
    private AtomicBoolean aiPortraitPending;
    /**
     * Latches on the first non-null full-size frame, so firstTimestamp keeps that frame's
     * timestamp even as later frames arrive.
     */
    private boolean firstFrameSeen;
    private final long startTime;
    /**
     * The request map from startSession. Each algorithm is started with it, the final save reads
     * the CameraConfig under key -510 from it, and both teardown paths clear it and set it to
     * null.
     */
    private HashMap<Short, Object> requestParams;
    /**
     * Stays -1 until the first full-size frame arrives. onYuvReady compares each buffer's
     * timestamp against it.
     */
    private long firstTimestamp = -1;
    /**
     * Labels dump file names and the watermark line. startSession replaces the placeholder value.
     */
    private String processMode = "UNKNOW";
    /**
     * Name of the feature flag that gates dumping each incoming YUV buffer. Until startSession
     * sets it, it stays null and the dump is skipped.
     */
    private String simulationProperty = null;
    /**
     * Incremented once per chained algorithm start and reset by startSession. It prefixes the dump
     * file names of each stage.
     */
    private int processedCount = 0;
    /**
     * Describes the first frame's YUV buffer. Metadata, extras and watermark text collect here,
     * the final save encodes with it, and onImageProcessed may swap it for a resized copy.
     */
    public YuvToProcess yuvImage;//image for update metadata

    public RawHdrImageSaver(ImagePipeline pipeline, Rect cropRect, Executor executor,
                            CameraActivity2 cam, DialogState dialogState, FrameDataListener dataListener) {
        this.captureProcessor = new CaptureProcessor(cam, dialogState, dataListener, pipeline,
                cropRect, executor, this);
        this.camera = cam;
        // Enablement of each algorithm is read once here, so a setting changed later does not
        // affect a capture already in progress.
        this.ldcPending = new AtomicBoolean(LdcImageProcessor.isCorrectionEnabled(cam));
        this.beautyPending = new AtomicBoolean(BeautifyProcessor.isEnabledFor(cam));
        this.aiPortraitPending = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(cam));
        this.pendingResults = new HashMap<>();
        this.pendingImages = new HashMap<>();
        lock = new Object();
        settings = pipeline.getCameraInfo();
        firstFrameSeen = false;
        // Captured at construction and later passed to the shadow task that startSession creates.
        startTime = System.currentTimeMillis();
    }


    @Override
    public void addFullSizeImage(ImageFrame image,
                                 ListenableFuture<TotalCaptureResultInfo> totalCaptureResultFuture) {
        // Null frames are dropped without being counted.
        if (image != null) {
            // The timestamp is recorded before the frame is submitted, so it is already set when
            // the matching YUV buffer reaches onYuvReady.
            if (!firstFrameSeen) {
                firstFrameSeen = true;
                firstTimestamp = image.getTimestamp();
            }
            // No companion image is passed, so CaptureProcessor has nothing extra to close.
            captureProcessor.processCapture(image, Optional.absent(), totalCaptureResultFuture);
        }
    }

    /**
     * Teardown runs at most once. The released check and the swap of executor to null both happen
     * under lock, so a repeated error, or an error after onError, only logs. If startSession never
     * ran, only the released flag changes.
     */
    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if (released) {
                Log2.warn(logTag, "Processor already error and released before, ignore onCaptureError.");
                return;
            }

            Log2.error(logTag, "onCaptureError");
            released = true;
            final ExecutorService exec = executor;
            executor = null;
            if (exec == null) {
                return;
            }

            // Cleanup is queued behind any tasks already on the session executor, so a runnable
            // queued earlier still runs but sees released and starts nothing.
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    // Failure is reported to the activity first. Then the shadow task is ended,
                    // and any running algorithm is aborted before it is released.
                    camera.finishWithFailure(-1);
                    if (saver != null) {
                        saver.getListener().setResult(-1);
                        saver.getListener().finish();
                        saver = null;
                    }

                    if (processor != null) {
                        processor.abort();
                        processor.release();
                        processor = null;
                    }

                    // The executor is shut down from the shared AsyncTask pool after requestParams
                    // is cleared. shutdown lets queued tasks finish but accepts no new ones.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(requestParams != null) {
                                requestParams.clear();
                                requestParams = null;
                            }
                            exec.shutdown();
                            Log2.info(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    /**
     * Called with each YUV buffer the pipeline produces. Under lock it completes the buffer's
     * metadata and keeps the buffer as yuvImage if it belongs to the first captured frame. It then
     * either hands the data to the running algorithm or starts the algorithm chain.
     */
    @Override
    public void onYuvReady(final byte[] yuvData, final YuvToProcess yuv) {
        Log2.info(logTag, "onYUVImageAvailable : size = " + yuvData.length + ", yuv_to_process = " + yuv.toString());
        synchronized (lock) {
            if (released) {
                Log2.warn(logTag, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }
            // ISO computation
            try {
                // Waits up to 3 seconds for the capture result. An execution failure, an interrupt
                // or a timeout all end the session through onCaptureError.
                TotalCaptureResultInfo captureResult = yuv.resultFuture.get(3000, TimeUnit.MILLISECONDS);
                Integer sensitivity = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
                // A missing sensitivity gives -1 and skips the boost. Otherwise the post-RAW boost
                // is applied as a percentage: sensitivity 400 with boost 200 gives 400 * 200 / 100
                // = 800, boost 100 leaves 400, and any fraction is truncated by the int cast.
                int iso = sensitivity != null ? sensitivity : -1;
                if (iso != -1) {
                    Integer postRaw = captureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                    if (postRaw != null) {
                        iso = (int) (iso * postRaw / 100.0f);
                    }
                }
                yuv.iso = iso;
                // When the result has no exposure time, the buffer keeps whatever exposure value
                // it already had.
                Long exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if (exposureTime != null) {
                    yuv.exposureTimeNs = exposureTime;
                }
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                Log2.exception(logTag, "get metadata fail (timestamp " + yuv.timestamp + "): ",
                        e);
                // Java monitors are reentrant, so calling onCaptureError while this thread holds
                // lock does not block.
                onCaptureError();
                return;
            }
            // Only the buffer whose timestamp equals the first full-size frame's becomes yuvImage.
            // Later buffers still reach the processor, but their metadata is not kept.
            yuv.firstFrame = ((yuv.timestamp == firstTimestamp) ? true : false);
            if (yuv.firstFrame) {
                yuvImage = yuv;
            }

            // With no algorithm running, onImageProcessed is scheduled with an empty result map.
            // It runs on an executor thread and waits for lock until this method returns. The
            // empty map matches none of the algorithm markers, so only the pending checks and the
            // final save apply to it.
            if (processor!=null) {
                processor.addFrame(yuv, yuvData);
            } else {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log2.info(logTag, "onYUVImageAvailable : call onProcessDone from thread.");
                        if(yuvImage != null) {
                            // Extras key 1803 is set to -1 on the first frame's description only
                            // on this path, where no algorithm has handled the buffer yet.
                            yuvImage.extras.put(1803, -1);
                        }
                        onImageProcessed(yuvData, new HashMap<Short,Object>());
                    }
                });
            }

            // Writes the buffer as a quality-100 JPEG when the session's simulation flag is on.
            // The file name carries processedCount, the camera title and processMode.
            if (simulationProperty != null && FeatureFlags.getInstance().isEnabled(simulationProperty)) {
                Log2.info(logTag, String.format("DUMP %s SIMULATION OUTPUT DATA", processMode));
                SessionMediaManager.dumpByteArrayDataToFolder(
                        ImageEncoder.compressToJpeg(yuvData, yuv.width, yuv.height, yuv.rowStride, yuv.cropRect, 100),
                        String.format("%d_%s_%s_output.jpg", processedCount, camera.getTitle(), processMode),
                        camera.getTitle(), true);
            }

            // When the watermark flag is on, tags the first frame's description with a line naming
            // processMode.
            if (processMode != null && yuvImage != null
                    && FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                yuvImage.watermarked = true;
                yuvImage.algorithmInfo.add(String.format("%s: TBD\n", processMode));
            }
        }
    }

    /**
     * Marks that all images were captured by moving progress to 50, unless the session already
     * failed. Only the released check is done under lock, and the progress call is made outside
     * it.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (released) {
                Log2.warn(logTag, "Processor already error and released before,"
                        + " ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }
        camera.setProgress(50);
    }

    /**
     * Receives each algorithm's output, as well as the empty map from onYuvReady that starts the
     * chain. It applies any size change, records the result of whichever algorithm the marker
     * names, and then either schedules the next pending algorithm and returns, or schedules the
     * final save. For example, with LDC and beautify enabled and AI portrait not, the empty map
     * starts LDC, LDC's result starts beautify, and beautify's result leads to the save.
     */
    @Override
    public void onImageProcessed(final byte[] yuvData, final HashMap<Short,Object> req) {
        Log2.info(logTag, "onProcessDone: yuvData = " + yuvData.length);
        synchronized (lock) {
            if (released) {
                Log2.warn(logTag, "Processor already error and released before, ignore onProcessDone");
                return;
            }
            // rebuild the yuv description when the result reports a new size.
            if (req.containsKey((short) -1023)) {
                Size newSize = (Size) req.get((short) -1023);
                Integer pixelStride = (Integer) req.get((short) -1022);

                Log2.info(logTag, "onProcessDone: update yuv before = " + yuvImage.toString());
                YuvToProcess newYuv = new YuvToProcess(newSize.getWidth(), newSize.getHeight()
                        , (pixelStride != null && pixelStride > 0) ? pixelStride : newSize.getWidth()
                        , yuvImage.rotation, yuvImage.timestamp, yuvImage.resultFuture);
                // Watermark state, algorithm lines and extras move to the new description and are
                // cleared from the old one, so what earlier stages recorded is carried over once.
                newYuv.watermarked = yuvImage.watermarked;
                newYuv.algorithmInfo.addAll(yuvImage.algorithmInfo);
                yuvImage.algorithmInfo.clear();
                newYuv.extras.putAll(yuvImage.extras);
                yuvImage.extras.clear();
                yuvImage = newYuv;
                Log2.info(logTag, "onProcessDone: update yuv after = " + yuvImage.toString());
            }

            // The value under -4095 names the algorithm that produced this result. The boolean
            // under -767 gives success and defaults to false when absent. If -4094 is present, its
            // Integer value becomes an extras key set to 1 on success or 0 on failure. The later
            // result blocks read the same keys.
            boolean isLdcSuccess = false;
            // check result of processed image is whether LDC image or other.
            if (req.containsKey((short) -4095)
                    && LdcImageProcessor.MARKER.equals(req.get((short) -4095))) {
                if (req.containsKey((short) -767)) {
                    isLdcSuccess = (boolean)req.get((short) -767);
                }
                if(req.containsKey((short) -4094)) {
                    yuvImage.extras.put((int)req.get((short) -4094), isLdcSuccess ? 1 : 0);
                }

                // With the flag on, the byte array under -757, if any, is dumped as a text file,
                // and the output is dumped as a JPEG whose name says OK or FAIL.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.info(logTag, "DUMP LDC SIMULATION OUTPUT DATA");
                    if (req.containsKey((short) -757))
                        SessionMediaManager.dumpByteArrayDataToFolder(
                                (byte[]) req.get((short) -757),
                                String.format("%d_%s_LDC_sim.txt", processedCount, camera.getTitle()),
                                camera.getTitle(), true);
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height,
                                    yuvImage.rowStride, yuvImage.cropRect, 100),
                            String.format("%d_%s_LDC_%s_output.jpg", processedCount,
                                    camera.getTitle(), isLdcSuccess ? "OK" : "FAIL"),
                            camera.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Jiigan - LDC: %s\n", isLdcSuccess ? "PASS" : "FAIL"));
                }
            }

            // Beautify results use the same keys, and their dumps are gated by the same simulation
            // flag as LDC.
            boolean isBeautySuccess = false;
            // check result of processed image is whether BEAUTIFY image or other.
            if (req.containsKey((short) -4095)
                    && BeautifyProcessor.beautifyKey.equals(req.get((short) -4095))) {
                if (req.containsKey((short) -767)) {
                    isBeautySuccess = (boolean)req.get((short) -767);
                }
                if(req.containsKey((short) -4094)) {
                    yuvImage.extras.put((int)req.get((short) -4094), isBeautySuccess ? 1 : 0);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.info(logTag, "DUMP BEAUTY SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height,
                                    yuvImage.rowStride, yuvImage.cropRect, 100),
                            String.format("%d_%s_BEAUTY_%s_output.jpg", processedCount ,camera.getTitle(),
                                    isBeautySuccess ? "OK" : "FAIL"),
                            camera.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Jiigan - Beauty: %s\n", isBeautySuccess ? "PASS" : "FAIL"));
                }
            }

            boolean isAISuperPortraitSuccess = false;
            // check result of processed image is whether AI_SUPER_PORTRAIT image or other.
            if (req.containsKey((short) -4095)
                    && AISuperPortraitProcessor.algorithmKey.equals(req.get((short) -4095))) {
                // For the AI portrait result, the bytes under -757 are dumped whenever they are
                // present, with no flag check, and the file name carries the current width and
                // height.
                if (req.containsKey((short) -757))
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            (byte[]) req.get((short) -757),
                            String.format("%d_%s_%dx%d.txt", processedCount, camera.getTitle(), yuvImage.width, yuvImage.height),
                            camera.getTitle(), true);

                if (req.containsKey((short) -767)) {
                    isAISuperPortraitSuccess = (boolean)req.get((short) -767);
                }
                if(req.containsKey((short) -4094)) {
                    yuvImage.extras.put((int)req.get((short) -4094), isAISuperPortraitSuccess ? 1 : 0);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    Log2.info(logTag, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height,
                                    yuvImage.rowStride, yuvImage.cropRect, 100),
                            String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg", processedCount, camera.getTitle(),
                                    isAISuperPortraitSuccess ? "OK" : "FAIL"),
                            camera.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n", isAISuperPortraitSuccess ? "PASS" : "FAIL"));
                }
            }

            // Super-resolution results are recorded the same way, but the output dump name carries
            // no processedCount.
            boolean isSRSuccess = false;
            // check result of processed image is whether SUPER_RESOLUTION image or other.
            if (req.containsKey((short) -4095)
                    && SuperResolutionProcessor.sLock.equals(req.get((short) -4095))) {
                if (req.containsKey((short) -767)) {
                    isSRSuccess = (boolean)req.get((short) -767);
                }
                if(req.containsKey((short) -4094)) {
                    yuvImage.extras.put((int)req.get((short) -4094), isSRSuccess ? 1 : 0);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                    Log2.info(logTag, "DUMP SUPER-RESOLUTION SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height,
                                    yuvImage.rowStride, yuvImage.cropRect, 100),
                            String.format("%s_SUPER-RESOLUTION_output.jpg", camera.getTitle()),
                            camera.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Morpho - Super Resolutioin: %s\n", isSRSuccess ? "PASS" : "FAIL"));
                }
            }

            // Read once, so every branch below schedules on the same executor even after the field
            // is set to null.
            final ExecutorService exec = executor;
            // release current processor if necessary.
            // check need to run additional Algorithms on pending here or not.
            synchronized (ldcPending) {
                if (ldcPending.getAndSet(false)) {
                    Log2.info(logTag, "onProcessDone: run LDC");
                    exec.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The lock is taken again because this runs later on an executor
                            // thread. If the session failed in the meantime, nothing is started.
                            synchronized (lock) {
                            if (released) {
                                return;
                            }
                            // The previous algorithm is released before its successor is created,
                            // which keeps a single processor active.
                            if (processor != null) {
                                processor.release();
                                processor = null;
                            }

                            // Incremented before the input dump, so this stage's input file and
                            // its output file in onImageProcessed carry the same number.
                            processedCount += 1;
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                Log2.info(logTag, "DUMP LDC SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                        ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height,
                                                yuvImage.rowStride, yuvImage.cropRect, 100),
                                        String.format("%d_%s_LDC_input.jpg", processedCount ,camera.getTitle()),
                                        camera.getTitle(), true);
                            }

                            // Start sequence: start with the request map, signal readiness, then
                            // feed the first frame's description together with the data just
                            // produced. The algorithm's result comes back later through
                            // onImageProcessed.
                            processor = new LdcImageProcessor(RawHdrImageSaver.this, camera);
                            processor.start(requestParams);
                            processor.readyForInputFrame();
                            processor.addFrame(yuvImage, yuvData);
                            }
                        }
                    });
                    return;
                }
            }
            // Beautify is reached only after LDC is no longer pending. Its input dump is written
            // after the lock has been left.
            synchronized (beautyPending) {
                if (beautyPending.getAndSet(false)) {
                    Log2.info(logTag, "onProcessDone: run beautify");
                    exec.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                            if (released) {
                                return;
                            }
                            if (processor != null) {
                                processor.release();
                                processor = null;
                            }

                            processedCount += 1;
                            processor = new BeautifyProcessor(RawHdrImageSaver.this, camera);
                            processor.start(requestParams);
                            processor.readyForInputFrame();
                            processor.addFrame(yuvImage, yuvData);
                            }
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                Log2.info(logTag, "DUMP BEAUTY SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                        ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height,
                                                yuvImage.rowStride, yuvImage.cropRect, 100),
                                        String.format("%s_BEAUTY_input.jpg", camera.getTitle()),
                                        camera.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }

            // AI portrait is checked last, so it runs after any pending LDC and beautify steps.
            synchronized (aiPortraitPending) {
                if (aiPortraitPending.getAndSet(false)) {
                    Log2.info(logTag, "onProcessDone: run ai super portrait");
                    exec.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                            if (released) {
                                return;
                            }
                            if (processor != null) {
                                processor.release();
                                processor = null;
                            }

                            processedCount += 1;
                            processor = new AISuperPortraitProcessor(RawHdrImageSaver.this, camera);
                            processor.start(requestParams);
                            processor.readyForInputFrame();
                            processor.addFrame(yuvImage, yuvData);
                            }
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                                Log2.info(logTag, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                        ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height,
                                                yuvImage.rowStride, yuvImage.cropRect, 100),
                                        String.format("%s_AI-SUPER-PORTRAIT_input.jpg", camera.getTitle()),
                                        camera.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }

            // final no need to process
            executor = null;
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    // The sensor type from the CameraConfig goes under extras key 1537 and the
                    // capture mode ordinal under 1538, before the buffer goes to the pipeline for
                    // compression and writing.
                    CameraConfig config = (CameraConfig) requestParams.get((short) -510);
                    yuvImage.extras.put(1537, config.getSensorType());
                    yuvImage.extras.put(1538, camera.getCaptureMode().ordinal());
                    captureProcessor.compressAndSave(yuvData, yuvImage);
                    // Progress moves to 75 once the save has been submitted. Then the shadow task
                    // is finished with result -1, and the last algorithm is released without an
                    // abort.
                    camera.setProgressMessage(R.string.session_saving_image);
                    camera.setProgress(75);
                    if (saver != null) {
                        saver.getListener().setResult(-1);
                        saver.getListener().finish();
                        saver = null;
                    }
                    if (processor != null) {
                        processor.release();
                        processor = null;
                    }

                    // The request map is cleared and the executor is shut down from the shared
                    // pool, in the same way as on the error paths.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(requestParams != null) {
                                requestParams.clear();
                                requestParams = null;
                            }
                            exec.shutdown();
                            Log2.info(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    /**
     * Algorithm failure path, with the same one-time teardown as onCaptureError. When no algorithm
     * is active, the current call stack is also logged.
     */
    @Override
    public void onError(final int errorCode) {
        synchronized (lock) {
            if (released) {
                Log2.warn(logTag, "Processor already error and released before, ignore onProcessError : "
                        + errorCode);
                return;
            }

            Log2.error(logTag, "onProcessError: " + errorCode);
            if (processor == null) {
                Log2.error(logTag, "onProcessError: " + errorCode + ", callstack: "
                        + Log.getStackTraceString(new Exception()));
            }
            released = true;
            final ExecutorService exec = executor;
            executor = null;
            if (exec == null) {
                return;
            }

            exec.execute(new Runnable() {
                @Override
                public void run() {
                    camera.finishWithFailure(-1);
                    if (saver != null) {
                        saver.getListener().setResult(-1);
                        saver.getListener().finish();
                        saver = null;
                    }

                    if (processor != null) {
                        processor.abort();
                        processor.release();
                        processor = null;
                    }

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(requestParams != null) {
                                requestParams.clear();
                                requestParams = null;
                            }
                            exec.shutdown();
                            Log2.info(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    /**
     * Forwards the capture start to the active algorithm, if there is one, so it becomes ready for
     * input. The call is ignored after a failure.
     */
    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            if (released) {
                Log2.warn(logTag, "Processor already error and released before, ignore onCaptureStart.");
                return;
            }

            Log2.info(logTag, "onCaptureStart");
            if (processor != null) {
                processor.readyForInputFrame();
            }
        }
    }

    @Override
    public void onSemaphoreReady(Semaphore semaphore) {
    }

    /**
     * Resets the session state and creates a fresh cached thread pool. It must precede frame
     * delivery because onYuvReady and onImageProcessed schedule on that executor. Setting released
     * to false lets the instance run again after a failure, but the pending flags are not
     * restored. processedCount and requestParams are assigned before the lock is taken.
     */
    @Override
    public void startSession(HashMap<Short, Object>  req) {
        processedCount = 0;
        this.requestParams = req;
        synchronized (lock) {
            released = false;
            processMode = "RAW_HDR_IN_HAL";
            simulationProperty = "com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION";
            executor = Executors.newCachedThreadPool();
            // The shadow task, with a count of one, is created and registered on the new executor
            // rather than on the calling thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ImagePipeline.PipelineOptions options = new ImagePipeline.PipelineOptions();
                    options.setCount(1);
                    saver = new ImageShadowTask(options, camera, startTime, Optional.absent());
                    settings.addShadowTask(saver);
                }
            });
        }
    }

    /**
     * Submits work to the image pipeline on the executor given to the outer constructor, which is
     * a different executor from the session pool. Every submission carries a new ProcessCallback
     * that reports YUV buffers to the outer object.
     */
    private final class CaptureProcessor implements ImageProcessor2 {
        private final CameraActivity2 camera;
        private final DialogState params;
        private final FrameDataListener listener;
        private final ImagePipeline pipeline;
        private final Rect cropRect;
        private final Executor executor;
        private final ImageProcessor2.YuvCallback resultListener;
        /**
         * A latch that belongs to this instance and is separate from the outer firstFrameSeen. It
         * limits preview stages to the first submitted frame.
         */
        private boolean firstFrame;

        public CaptureProcessor(CameraActivity2 camera, DialogState dialogState,
                                FrameDataListener listener, ImagePipeline pipeline, Rect cropRect,
                                Executor executor, ImageProcessor2.YuvCallback imageProgressListener) {
            this.camera = camera;
            this.params = dialogState;
            this.listener = listener;
            this.pipeline = pipeline;
            this.cropRect = cropRect;
            this.executor = executor;
            this.resultListener = imageProgressListener;
            firstFrame = false;
        }

        @Override
        public void processCapture(ImageFrame imageFrame, Optional<ImageFrame> optionalImage,
                                   ListenableFuture<TotalCaptureResultInfo> completionFuture) {
            // Any caller-supplied optional image is closed right away. This method never uses it.
            if (optionalImage.isPresent()) {
                optionalImage.get().close();
            }

            Set<ProcessingStage> filmstripStages = new HashSet<>();
            // Only the first call asks for RGB preview conversion and an early filmstrip preview.
            // Every call asks for YUV conversion and for the frame to be closed once all tasks
            // release it.
            if (!firstFrame) {
                firstFrame = true;
                filmstripStages.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
                filmstripStages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            }
            filmstripStages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            filmstripStages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

            Set<ProcessingStage> processingStages = filmstripStages;
            try {
                this.pipeline.receiveImage(new ImageTask(imageFrame, this.params, completionFuture,
                        this.cropRect), this.executor, processingStages, this.camera,
                        Optional.of(new ProcessCallback(this.camera, this.params, this.listener,
                                resultListener)));
            } catch (InterruptedException e) {
                // An interrupt during the hand-off is rethrown as an unchecked exception to the
                // caller.
                throw new RuntimeException(e);
            }
        }

        /**
         * Builds a task from the finished buffer and its description with only the
         * compress-and-write stage, and stamps its start time just before submission.
         */
        @Override
        public void compressAndSave(byte[] yuvData, YuvToProcess yuvToProcess) {
            Set<ProcessingStage> processingStages = new HashSet<>();
            processingStages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            ImageTask task = new ImageTask(yuvData, yuvToProcess);
            task.startTime = System.currentTimeMillis();

            try {
                this.pipeline.receiveImage(task, this.executor, processingStages, this.camera,
                        Optional.of(new ProcessCallback(this.camera, this.params, this.listener,
                                resultListener)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Turns pipeline events into camera UI updates and YUV callbacks. The frame-data listener is
     * held through a weak reference, so it can be collected while tasks are still in flight.
     * Super-resolution support is evaluated once, when the callback is constructed.
     */
    private static class ProcessCallback implements ProcessingListener {
        private final CameraActivity2 camera;
        private final DialogState params;
        private AtomicBoolean superResolutionSupported;
        private final WeakReference<FrameDataListener> listener;
        private final ImageProcessor2.YuvCallback resultListener;

        private ProcessCallback(CameraActivity2 camera, DialogState dialogState,
                                FrameDataListener listener, ImageProcessor2.YuvCallback imageProgressListener) {
            this.camera = camera;
            this.params = dialogState;
            this.listener = new WeakReference(listener);
            this.resultListener = imageProgressListener;
            this.superResolutionSupported = new AtomicBoolean(
                    SuperResolutionProcessor.supportsSuperResolution(camera));
        }

        @Override
        public void onTaskStarted(ImageResult.EventHeader eventHeader) {
        }

        /**
         * FINAL_IMAGE events set progress to 95 and pass the event data to the frame-data listener
         * if it still exists. INTERMEDIATE_YUV events pass the buffer and its description to the
         * YUV callback, which is how onYuvReady is reached. Any other type is ignored.
         */
        @Override
        public void onTaskError(ImageResult.EventHeader eventHeader, ImageResult.ImageEvent imageEvent) {
            switch (eventHeader.type) {
                case FINAL_IMAGE:
                    this.camera.setProgress(95);
                    FrameDataListener frameDataListener = this.listener.get();
                    if (frameDataListener != null) {
                        frameDataListener.onFrameData(imageEvent.data);
                        return;
                    }
                    return;
                case INTERMEDIATE_YUV:
                    if (resultListener != null) {
                        ImageResult.YuvEvent yuvEvent = (ImageResult.YuvEvent)imageEvent;
                        resultListener.onYuvReady(yuvEvent.data, yuvEvent.yuvToProcess);
                    }
                default:
                    return;
            }
        }

        /**
         * FAST_THUMBNAIL builds an ARGB_8888 bitmap from the pixels at the event's size, mirrors
         * it for a mirrored camera, crops it to the current zoom when super-resolution is
         * supported, and passes it with the rotation for the camera to apply.
         * INTERMEDIATE_THUMBNAIL repeats these steps but applies the rotation to the pixels
         * itself, then updates the thumbnail and shows the processing message at progress 25.
         */
        @Override
        public void onTaskFinished(ImageResult.EventHeader eventHeader,ImageResult.ThumbnailData thumData) {
            Bitmap thumbnail;
            Bitmap postviewThumbnail;
            switch (eventHeader.type) {
                case FAST_THUMBNAIL:
                    thumbnail = Bitmap.createBitmap(thumData.pixels, eventHeader.size.width,
                            eventHeader.size.height, Bitmap.Config.ARGB_8888);
                    if (this.camera.getParameters().isMirrored()) {
                        thumbnail = MirrorUtil.mirrorBitmap(thumbnail, this.params.getRotation());
                    }
                    if (this.superResolutionSupported.get()) {
                        thumbnail = SuperResolutionProcessor.cropToZoom(
                                camera.getParameters().getZoom(), thumbnail);
                    }
                    this.camera.setThumbnail(thumbnail, this.params.getRotation());
                    return;
                case INTERMEDIATE_THUMBNAIL:
                    Bitmap bitmap = Bitmap.createBitmap(thumData.pixels,
                            eventHeader.size.width, eventHeader.size.height, Bitmap.Config.ARGB_8888);
                    if (this.camera.getParameters().isMirrored()) {
                        bitmap = MirrorUtil.mirrorBitmap(bitmap, this.params.getRotation());
                    }

                    if (this.superResolutionSupported.get()) {
                        postviewThumbnail = SuperResolutionProcessor.cropToZoom(
                                camera.getParameters().getZoom(), bitmap);
                    } else {
                        postviewThumbnail = bitmap;
                    }

                    // The rotation is applied with a filtered matrix copy, and the result takes
                    // the bounds of the rotated image: at 90 or 270 degrees, a 400x300 bitmap
                    // comes out 300x400.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(this.params.getRotation());

                    postviewThumbnail = Bitmap.createBitmap(postviewThumbnail,
                            /* x= */ 0,
                            /* y= */ 0,
                            postviewThumbnail.getWidth(),
                            postviewThumbnail.getHeight(),
                            matrix,
                            /* filter= */ true);

                    this.camera.updateThumbnail(postviewThumbnail);
                    this.camera.setProgressMessage(R.string.session_processing_image);
                    this.camera.setProgress(25);
                default:
            }
        }

        @Override
        public void onTaskSaved(final ImageResult.EventHeader eventHeader, final Uri uri) {
        }
    }
}
