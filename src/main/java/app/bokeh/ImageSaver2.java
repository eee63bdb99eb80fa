/*
 * Runs one multi-frame capture session from sensor frames to a saved image. Full-size frames go
 * through an image pipeline, and each resulting YUV buffer comes back to onYuvReady. There it is
 * tagged with its capture order and exposure data and fed to a night processor. When a processor
 * reports output, onImageProcessed may chain one beautify pass and then one super-resolution pass,
 * each replacing the processor. After that it sends the final buffer back through the pipeline to
 * be compressed and written. The processor, executor, released flag, yuvImage and index map are
 * shared across threads and mostly guarded by lock. Either error path releases the processor and
 * shuts down the per-session executor.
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

import app.device.CameraInfo;
import logging.Log2;
import com.google.common.base.Optional;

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
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import app.portrait.BeautifyProcessor;
import app.portrait.ImageProcessor;
import app.portrait.NightAiImageProcessor;
import app.portrait.SuperResolutionProcessor;

/**
 * Plays three roles at once: the capture-facing processor, the callback target of the stage
 * processors, and the YUV callback handed to its own dispatcher, so pipeline YUV output loops back
 * into onYuvReady.
 */
public class ImageSaver2 implements app.bokeh.ImageProcessor, ImageProcessor.ProcessorCallback, ImageProcessor2.YuvCallback {
    /**
     * Thin front end over ImagePipeline that picks which processing stages each submitted
     * ImageTask runs. Each submission carries a fresh ResultCallback that routes pipeline events
     * to the UI and back to the owning saver.
     */
    private final class ProcessingDispatcher implements ImageProcessor2 {
        private final CameraActivity2 activity;
        private final DialogState dialogState;
        private final FrameDataListener frameDataListener;
        private final ImagePipeline pipeline;
        private final Rect cropRect;
        private final Executor executor;
        private final ImageProcessor2.YuvCallback progressListener;
        /**
         * Latched on the first processCapture of this dispatcher's lifetime. The dispatcher is
         * built once per saver and startSession never resets this, so only the very first capture
         * gets preview stages.
         */
        private boolean firstCapture;

        public ProcessingDispatcher(CameraActivity2 activity,
                                    DialogState dialogState,
                                    FrameDataListener frameDataListener,
                                    ImagePipeline pipeline,
                                    Rect cropRect,
                                    Executor executor,
                                    ImageProcessor2.YuvCallback progressListener) {
            this.activity = activity;
            this.dialogState = dialogState;
            this.frameDataListener = frameDataListener;
            this.pipeline = pipeline;
            this.cropRect = cropRect;
            this.executor = executor;
            this.progressListener = progressListener;
            this.firstCapture = false;
        }

        @Override
        public void processCapture(ImageFrame frame,
                                   Optional<ImageFrame> leakCallback,
                                   ListenableFuture<TotalCaptureResultInfo> resultFuture) {
            // Close the optional frame before processing.
            if (leakCallback.isPresent()) {
                leakCallback.get().close();
            }

            final Set<ProcessingStage> stages = new HashSet<>();

            // Only the first capture also asks for an RGB preview and an early filmstrip preview,
            // so the user sees a thumbnail quickly; later frames skip that work.
            if(!firstCapture) {
                firstCapture = true;

                stages.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
                stages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            }

            // Stages that are added for every capture.
            stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            // Every capture requests a YUV buffer; the INTERMEDIATE_YUV event handled by
            // ResultCallback carries that buffer on to onYuvReady.
            stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

            try {
                pipeline.receiveImage(
                        new ImageTask(frame, dialogState, resultFuture, cropRect),
                        executor,
                        stages,
                        activity,
                        Optional.of(new ResultCallback(activity, dialogState, frameDataListener, progressListener))
                );
            } catch (InterruptedException e) {
                // An interrupted submission surfaces to the caller as an unchecked exception
                // rather than being swallowed.
                throw new RuntimeException(e);
            }
        }

        /**
         * Submits an already-processed YUV buffer for the final step only. No preview or
         * conversion stages run, just compression and the disk write.
         */
        @Override
        public void compressAndSave(byte[] yuvData, YuvToProcess yuvImage) {
            Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            ImageTask imageTask = new ImageTask(yuvData, yuvImage);
            // Stamped at submission time, so any timing measured from it covers only compression
            // and writing.
            imageTask.startTime = System.currentTimeMillis();

            try {
                pipeline.receiveImage(imageTask, executor, stages, activity, Optional.of(new ResultCallback(activity, dialogState, frameDataListener, progressListener)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Turns pipeline events into thumbnail and progress updates and forwards YUV and final image
     * data. The frame listener is held weakly, so a task still queued in the pipeline does not
     * keep that listener alive.
     */
    private static class ResultCallback implements ProcessingListener {
        private final CameraActivity2 activity;
        private final DialogState dialogState;
        private final WeakReference<FrameDataListener> frameDataListenerRef;
        private final ImageProcessor2.YuvCallback progressListener;
        /**
         * Decided once when the callback is built. Thumbnails are cropped to the current zoom only
         * on devices that support super resolution, which crops the saved image as well.
         */
        private AtomicBoolean cropEnabled;

        private ResultCallback(CameraActivity2 activity,
                               DialogState dialogState,
                               FrameDataListener frameDataListener,
                               ImageProcessor2.YuvCallback progressListener) {
            this.activity = activity;
            this.dialogState = dialogState;
            this.frameDataListenerRef = new WeakReference<>(frameDataListener);
            this.progressListener = progressListener;

            cropEnabled = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(activity));
        }

        @Override
        public void onTaskStarted(ImageResult.EventHeader header) {
        }

        @Override
        public void onTaskFinished(ImageResult.EventHeader header, ImageResult.ThumbnailData data) {
            // FAST_THUMBNAIL hands the bitmap and rotation to the activity unrotated.
            // INTERMEDIATE_THUMBNAIL bakes the rotation into the pixels itself and also advances
            // the progress display.
            switch (header.type) {
                case FAST_THUMBNAIL:
                    // The pixel array must hold at least width times height ARGB ints; for
                    // example, a 320x240 thumbnail needs 76800 entries.
                    Bitmap result = Bitmap.createBitmap(data.pixels, header.size.width, header.size.height, Bitmap.Config.ARGB_8888);

                    // Mirroring comes before the zoom crop, so the crop is taken from the
                    // already-flipped image.
                    if (activity.getParameters().isMirrored()) {
                        result = MirrorUtil.mirrorBitmap(result, dialogState.getRotation());
                    }

                    if (cropEnabled.get()) {
                        result = SuperResolutionProcessor.cropToZoom(activity.getParameters().getZoom(), result);
                    }

                    activity.setThumbnail(result, dialogState.getRotation());
                    break;
                case INTERMEDIATE_THUMBNAIL:
                    Bitmap screennail = Bitmap.createBitmap(data.pixels, header.size.width, header.size.height, Bitmap.Config.ARGB_8888);

                    if (activity.getParameters().isMirrored()) {
                        screennail = MirrorUtil.mirrorBitmap(screennail, dialogState.getRotation());
                    }

                    if (cropEnabled.get()) {
                        screennail = SuperResolutionProcessor.cropToZoom(activity.getParameters().getZoom(), screennail);
                    }

                    // The rotation is applied into the bitmap, so updateThumbnail receives an
                    // upright image; with rotation 90, a 400x300 screennail becomes 300x400.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(dialogState.getRotation());

                    Bitmap rotatedBitmap = Bitmap.createBitmap(screennail, 0, 0, screennail.getWidth(), screennail.getHeight(), matrix, true);

                    activity.updateThumbnail(rotatedBitmap);
                    activity.setProgressMessage(R.string.session_processing_image);
                    // Progress steps used across the session: 25 at the intermediate thumbnail, 50
                    // when capture closes, 75 when saving starts and 95 when the final image
                    // arrives.
                    activity.setProgress(25);
                    break;
            }
        }

        @Override
        public void onTaskError(ImageResult.EventHeader header, ImageResult.ImageEvent event) {
            // This handler is where the YUV and final-image events arrive. INTERMEDIATE_YUV goes
            // to the progress listener, which is the saver's own onYuvReady. FINAL_IMAGE bytes go
            // to the frame listener.
            switch (header.type) {
                case INTERMEDIATE_YUV:
                    if(progressListener != null) {
                        // Assumes the event for an INTERMEDIATE_YUV header is a YuvEvent; any
                        // other event type would fail this cast.
                        ImageResult.YuvEvent yuvEvent = (ImageResult.YuvEvent) event;
                        progressListener.onYuvReady(yuvEvent.data, yuvEvent.yuvToProcess);
                    }
                    break;
                case FINAL_IMAGE:
                    activity.setProgress(95);

                    // If the listener has already been collected, the final image data is dropped
                    // without error.
                    FrameDataListener frameDataListener = frameDataListenerRef.get();

                    if (frameDataListener != null) {
                        frameDataListener.onFrameData(event.data);
                    }
                    break;
            }
        }

        @Override
        public void onTaskSaved(ImageResult.EventHeader header, Uri mediaUri) {
        }

    };

    /**
     * Built once in the constructor and reused by every session on this instance.
     */
    private final ImageProcessor2 dispatcher;
    private final CameraInfo sessionConfig;
    private final CameraActivity2 uiCallback;
    private final Log2.LogTag logTag = new Log2.LogTag("NAIImageSaver");
    private ExecutorService executor;
    /**
     * One-shot flags consumed by getAndSet(false) in onImageProcessed. They are set only in the
     * constructor, so a second session on the same instance does not rerun these passes.
     */
    private AtomicBoolean runBeautify, runSuperResolution;
    /**
     * Set by either error path and reset by startSession. Every callback checks it under lock
     * before touching the processor.
     */
    private boolean released = false;

    /**
     * Session parameters from startSession, read by buildProcessorParams and the final save, and
     * cleared during teardown.
     */
    private HashMap<Short, Object> metadata;
    /**
     * The stage processor currently receiving input. It advances from night processing to beautify
     * to super resolution and is nulled once released.
     */
    private ImageProcessor processor;
    private final Object lock;
    /**
     * Progress task registered with the camera info when a session starts. Whichever path ends the
     * session finishes it and nulls it, so it is finished only once.
     */
    private ImageShadowTask saveRequest;
    /**
     * Sensor timestamp of the first non-null full-size frame; the YUV buffer with this timestamp
     * becomes yuvImage.
     */
    private long firstTimestamp = -1;
    /**
     * Next index to hand out in captureIndexMap; only teardown resets it to 0.
     */
    private int captureCount = 0;
    /**
     * Count of follow-up processors started since startSession; used as a prefix in dump file
     * names.
     */
    private int processCount = 0;
    private boolean hasFirstCapture;

    private final Map<Long, CaptureFutureResult> pendingCallbacks;
    private final Map<Long, ImageFrame> pendingResults;
    /**
     * Maps a frame's sensor timestamp to its arrival order. For example, frames at 1000, 1033 and
     * 1066 map to 0, 1 and 2; a repeated timestamp keeps the later index.
     */
    private HashMap<Long, Integer> captureIndexMap;
    /**
     * Descriptor of the image that is finally saved. It starts as the first frame's YUV, and
     * processors may later resize it or add extras and watermark text.
     */
    public YuvToProcess yuvImage;
    private final long startTime;

    public ImageSaver2(ImagePipeline pipeline, Rect cropRect, Executor executor,
                       CameraActivity2 uiCallback, DialogState dialogState, FrameDataListener frameDataListener) {
        // Passing this as the YUV callback closes the loop, so YUV buffers produced by the
        // pipeline come back to onYuvReady.
        this.dispatcher = new ProcessingDispatcher(uiCallback, dialogState, frameDataListener, pipeline, cropRect, executor, this);
        this.uiCallback = uiCallback;
        // Both feature checks run once, here, against the activity.
        this.runBeautify = new AtomicBoolean(BeautifyProcessor.isEnabledFor(uiCallback));
        this.runSuperResolution = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(uiCallback));
        this.pendingResults = new HashMap<>();
        this.pendingCallbacks = new HashMap<>();
        this.lock = new Object();
        this.sessionConfig = pipeline.getCameraInfo();
        this.hasFirstCapture = false;
        this.captureIndexMap = new HashMap<>();
        this.captureCount = 0;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void startSession(HashMap<Short, Object> metadata) {
        // Written outside the lock, before the session state below is reset.
        processCount =0;
        this.metadata = metadata;

        synchronized (lock) {
            released = false;
            captureIndexMap = new HashMap<>();
            // The session metadata must hold this entry as an Integer for the night processor to
            // be built.
            processor = new NightAiImageProcessor(this, (Integer) metadata.get((short) -255));
            processor.start(metadata);
            // Each session gets its own cached pool. The success and error paths each shut it
            // down, and nulling the field marks the session as ending.
            executor = Executors.newCachedThreadPool();
            // The progress task is created on the new pool, so saveRequest can still be null for a
            // moment after startSession returns; the finishing paths check for that.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ImagePipeline.PipelineOptions options = new ImagePipeline.PipelineOptions();
                    options.setCount(1);

                    saveRequest = new ImageShadowTask(options, uiCallback, startTime, Optional.absent());
                    sessionConfig.addShadowTask(saveRequest);
                }
            });
        }
    }

    /**
     * Copies selected session entries under the keys the follow-up processors read. It needs
     * metadata to be non-null, so it must run before teardown clears it, and the casts throw if an
     * entry has a different type.
     */
    private HashMap<Short, Object> buildProcessorParams() {
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -255, (Integer) metadata.get((short) -254));
        params.put((short) -254, (Integer) metadata.get((short) -253));
        params.put((short) -253, (Integer) metadata.get((short) -252));
        params.put((short) -252, (String) metadata.get((short) -247));

        params.put((short) -251, metadata.get((short) -246));
        params.put((short) -511, metadata.get((short) -251));
        params.put((short) -510, metadata.get((short) -249));
        params.put((short) -509, metadata.get((short) -250));

        return params;
    }

    /**
     * Runs without taking lock. It records arrival order before dispatching, so the index is
     * already in the map when the frame's YUV later reaches onYuvReady.
     */
    @Override
    public void addFullSizeImage(ImageFrame frame,
                                 ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        // Skip missing frames.
        if (frame != null) {
            // Latched once per instance; hasFirstCapture is not reset by startSession.
            if(!hasFirstCapture) {
                hasFirstCapture = true;
                firstTimestamp = frame.getTimestamp();
            }

            captureIndexMap.put(frame.getTimestamp(), captureCount);
            captureCount = captureCount + 1;

            dispatcher.processCapture(frame, Optional.absent(), resultFuture);
        }
    }

    /**
     * Lets the current processor accept input. It is a no-op before any session has started or
     * after an error has released the session.
     */
    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            if (processor == null) {
                return;
            }
            if (released) {
                Log2.w(logTag, "Processor already error and released before, ignore onCaptureStart.");
                return;
            }

            Log2.i(logTag, "onCaptureStart");

            processor.readyForInputFrame();
        }
    }

    @Override
    public void onSemaphoreReady(Semaphore sem) {
    }

    /**
     * Starts teardown after a capture failure. Under lock it marks the session released and
     * detaches the executor, so later callbacks return early. The rest runs on the detached
     * executor: report failure to the UI, finish the progress task, abort and release the
     * processor. Clearing the maps and shutting the pool down then happen on the shared AsyncTask
     * pool.
     */
    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if (processor == null || executor == null) return;
            if (released) {
                Log2.w(logTag, "Processor already error and released before, ignore onCaptureError.");
                return;
            }

            Log2.e(logTag, "onCaptureError");

            released = true;
            ExecutorService executorService = executor;
            executor = null;

            // The processor work is submitted to the detached executor rather than run here, so
            // the caller does not block on abort and release while holding lock.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    uiCallback.finishWithFailure(-1);

                    if(saveRequest != null) {
                        saveRequest.getListener().setResult(-1);
                        saveRequest.getListener().finish();
                        saveRequest = null;
                    }

                    processor.abort();
                    processor.release();
                    processor = null;

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (captureIndexMap != null) {
                                captureIndexMap.clear();
                                captureIndexMap = null;
                            }

                            if (metadata != null) {
                                metadata.clear();
                                metadata = null;
                            }

                            captureCount = 0;

                            // shutdown stops new submissions but lets tasks already queued on this
                            // pool finish.
                            executorService.shutdown();
                            Log2.i(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    /**
     * Enriches each pipeline YUV buffer with its capture index and exposure data, then feeds it to
     * the current processor. All of it runs under lock, including the wait for capture metadata.
     */
    @Override
    public void onYuvReady(byte[] data, YuvToProcess yuvToProcess) {
        Log2.i(logTag, "onYUVImageAvailable : size = " + data.length + ", yuv_to_process = " + yuvToProcess.toString());

        synchronized (lock) {
            if (released) {
                Log2.w(logTag, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }
            if (processor != null) {
                // If the timestamp is unknown, captureIndex keeps whatever value YuvToProcess
                // already holds; the miss is only logged.
                if (captureIndexMap.containsKey(yuvToProcess.timestamp)) {
                    yuvToProcess.captureIndex = captureIndexMap.get(yuvToProcess.timestamp);
                    Log2.i(logTag, "set capture_index mapping: timestamp = " + yuvToProcess.timestamp + ", capture_index = " + yuvToProcess.captureIndex);
                } else {
                    Log2.e(logTag, "get capture_index mapping fail, timestamp = " + yuvToProcess.timestamp);
                }

                try {
                    // Blocks for up to 3 seconds while holding lock. A timeout, interruption or
                    // failed result ends the whole session through onCaptureError.
                    TotalCaptureResultInfo resultInfo = yuvToProcess.resultFuture.get(3_000, TimeUnit.MILLISECONDS);

                    // Effective ISO is sensor sensitivity scaled by the post-RAW boost percentage.
                    // For example, 800 with a boost of 200 gives 1600, and a boost of 100 leaves
                    // it unchanged. With no sensitivity reported, iso becomes -1.
                    int iso = 0;
                    Integer iso_s = resultInfo.get(CaptureResult.SENSOR_SENSITIVITY);
                    int iso_f = -1;
                    if (iso_s != null) {
                        iso_f = iso_s.intValue();
                    }
                    if (iso_f != -1) {
                        Integer customizedIso = resultInfo.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                        if (customizedIso != null) {
                            iso_f = (int) (iso_f * customizedIso.intValue() / 100.0f);
                        }
                    }
                    iso = iso_f;

                    // Exposure time and compensation are written only when the capture result
                    // reports them; otherwise the descriptor keeps its prior values.
                    Long camera2_exp_time = resultInfo.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (camera2_exp_time != null) {
                        yuvToProcess.exposureTimeNs = camera2_exp_time.longValue();
                    }

                    Integer camera2_exp_value = resultInfo.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                    if (camera2_exp_value != null) {
                        yuvToProcess.exposureCompensation = camera2_exp_value.intValue();
                    }

                    yuvToProcess.iso = iso;
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    Log2.e(logTag, "get metadata fail (timestamp " + yuvToProcess.timestamp + "): ", e);
                    // onCaptureError takes lock again; Java monitors are reentrant, so this nested
                    // call does not deadlock.
                    onCaptureError();
                    return;
                }

                // Only the buffer whose timestamp matches the first full-size frame is kept as
                // yuvImage and becomes the template for the saved image.
                boolean isFirstImage = (yuvToProcess.timestamp == firstTimestamp) ? true : false;
                yuvToProcess.firstFrame = isFirstImage;
                if (isFirstImage) {
                    yuvImage = yuvToProcess;
                }

                processor.addFrame(yuvToProcess, data);

                // Debug path: each input frame is saved as a quality-100 JPEG named after its
                // capture index, exposure time and ISO.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_AURA_SIMULATION")) {
                    // Dump the input frame of the Night-AI simulation.
                    byte[] dataJpeg = ImageEncoder.compressToJpeg(data, yuvToProcess.width, yuvToProcess.height, yuvToProcess.rowStride, yuvToProcess.cropRect, 100);
                    String fileName = String.format("%s_%d_ET%d_ISO%d.jpg", uiCallback.getTitle(), yuvToProcess.captureIndex, yuvToProcess.exposureTimeNs, yuvToProcess.iso);
                    SessionMediaManager.dumpByteArrayDataToFolder(dataJpeg, fileName, uiCallback.getTitle(), true);
                }
            }
        }
    }

    /**
     * Advances progress to 50 unless the session has failed. The lock is held only for the check,
     * and the UI call happens after it is released.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (released) {
                Log2.w(logTag, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }

        uiCallback.setProgress(50);
    }

    /**
     * Handles output from whichever stage processor just finished. It records that processor's
     * outcome on yuvImage, then either starts the next pending pass or schedules the final save.
     * Each chained processor reports back here. For example: night done starts beautify, beautify
     * done starts super resolution, and super resolution done saves. Disabled passes are skipped.
     */
    @Override
    public void onImageProcessed(byte[] yuvData, HashMap<Short, Object> data) {
        Log2.i(logTag, "onProcessDone: yuvData = " + yuvData.length);

        synchronized (lock) {
            if (released) {
                Log2.w(logTag, "Processor already error and released before, ignore onProcessDone");
                return;
            }

            // When the output comes back at a new size, yuvImage is rebuilt with the new
            // dimensions while keeping rotation, timestamp and result future. The row stride falls
            // back to the width when missing or not positive, so 4000x3000 with no stride gets
            // 4000.
            if (data.containsKey((short) -1023)) {
                Size size = (Size)data.get((short) -1023);
                Integer rowStride = (Integer)data.get((short) -1022);
                Log2.i(logTag, "onProcessDone: update yuv before = " + yuvImage.toString());
                YuvToProcess yuvToProcess = new YuvToProcess(size.getWidth(), size.getHeight(), ((rowStride == null || rowStride.intValue() <= 0) ? size.getWidth() : rowStride.intValue()),
                        yuvImage.rotation, yuvImage.timestamp, yuvImage.resultFuture);
                yuvToProcess.watermarked = yuvImage.watermarked;
                // Algorithm info and extras are moved to the new descriptor and cleared from the
                // old one, so nothing is recorded twice.
                yuvToProcess.algorithmInfo.addAll(yuvImage.algorithmInfo);
                yuvImage.algorithmInfo.clear();
                yuvToProcess.extras.putAll(yuvImage.extras);
                yuvImage.extras.clear();
                yuvImage = yuvToProcess;

                Log2.i(logTag, "onProcessDone: update yuv after = " + yuvImage.toString());
            }

            // The marker under this key identifies the processor that produced the result. Each of
            // the three blocks records the pass outcome, with a missing flag counting as failure.
            // The outcome is stored as 1 or 0 under the extras id the result supplies, and
            // flag-gated dumps and watermark text may be added.
            if (data.containsKey((short) -4095) && NightAiImageProcessor.SENTINEL.equals(data.get((short) -4095))) {
                // The success flag must be a Boolean; any other type fails this cast.
                boolean isProcessOk = data.containsKey((short) -767) ? (boolean) data.get((short) -767) : false;

                if (data.containsKey((short) -4094))
                    yuvImage.extras.put((Integer) data.get((short) -4094), isProcessOk ? 1 : 0);

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_AURA_SIMULATION")) {
                    Log2.i(logTag, "DUMP NIGHT-AI SIMULATION OUTPUT DATA");
                    byte[] outputJpeg = ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                    String outputFileName = String.format("%d_%s_NIGHT-AI_%s_output.jpg", processCount, uiCallback.getTitle(), isProcessOk ? "OK" : "FAIL");
                    SessionMediaManager.dumpByteArrayDataToFolder(outputJpeg, outputFileName, uiCallback.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("SyroNix - Night Shot: %s\n", isProcessOk ? "PASS" : "FAIL"));
                }
            }

            if (data.containsKey((short) -4095) && BeautifyProcessor.beautifyKey.equals(data.get((short) -4095))) {
                boolean isProcessOk = data.containsKey((short) -767) ? (boolean) data.get((short) -767) : false;

                if (data.containsKey((short) -4094))
                    yuvImage.extras.put((Integer) data.get((short) -4094), isProcessOk ? 1 : 0);

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.i(logTag, "DUMP BEAUTY SIMULATION OUTPUT DATA");
                    byte[] outputJpeg = ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                    String outputFileName = String.format("%d_%s_BEAUTY_%s_output.jpg", processCount, uiCallback.getTitle(), isProcessOk ? "OK" : "FAIL");
                    SessionMediaManager.dumpByteArrayDataToFolder(outputJpeg, outputFileName, uiCallback.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Jiigan - Beauty: %s\n", isProcessOk ? "PASS" : "FAIL"));
                }
            }

            if (data.containsKey((short) -4095) && SuperResolutionProcessor.sLock.equals(data.get((short) -4095))) {
                boolean isProcessOk = data.containsKey((short) -767) ? (boolean) data.get((short) -767) : false;

                if (data.containsKey((short) -4094))
                    yuvImage.extras.put((Integer) data.get((short) -4094), isProcessOk ? 1 : 0);

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                    Log2.i(logTag, "DUMP SUPER-RESOLUTION SIMULATION OUTPUT DATA");
                    byte[] outputJpeg = ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                    String outputFileName = String.format("%d_%s_SUPER-RESOLUTION_%s_output.jpg", processCount, uiCallback.getTitle(), isProcessOk ? "OK" : "FAIL");
                    SessionMediaManager.dumpByteArrayDataToFolder(outputJpeg, outputFileName, uiCallback.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Morpho - Super Resolutioin: %s\n", isProcessOk ? "PASS" : "FAIL"));
                }
            }

            // A null processor means teardown has already begun, so nothing more is chained or
            // saved.
            if (processor == null) return;
            ExecutorService execServ = executor;

            // Run beautify, then super resolution, each at most once, before saving.
            synchronized (runBeautify) {
                // Consuming the flag here means the beautify processor's own result, when it
                // arrives, skips this block and moves on to super resolution.
                if (runBeautify.getAndSet(false)) {
                    Log2.i(logTag, "onProcessDone: run beautify");
                    execServ.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The processor is swapped on the executor thread, under lock. The
                            // old one is released before its replacement is started.
                            synchronized (lock) {
                            if (released) {
                                return;
                            }
                            processor.release();
                            processor = null;

                            // Incremented before the new processor starts, so the first follow-up
                            // pass dumps with prefix 1.
                            processCount  = processCount + 1;

                            processor = new BeautifyProcessor(ImageSaver2.this, uiCallback);
                            // Each follow-up processor is started, readied and given the previous
                            // stage's output buffer together with the current yuvImage.
                            processor.start(buildProcessorParams());
                            processor.readyForInputFrame();
                            processor.addFrame(yuvImage, yuvData);
                            }

                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                Log2.i(logTag, "DUMP BEAUTY SIMULATION INPUT DATA");

                                byte[] inputJpeg = ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                                String inputFileName = String.format("%s_BEAUTY_input.jpg", uiCallback.getTitle());
                                SessionMediaManager.dumpByteArrayDataToFolder(inputJpeg, inputFileName, uiCallback.getTitle(), true);
                            }
                        }
                    });
                    // Returns without saving; the save happens only after the chained processor
                    // reports back here.
                    return;
                }
            }

            synchronized (runSuperResolution) {
                // Consumed the same way as the beautify flag, so this pass runs at most once per
                // instance.
                if (runSuperResolution.getAndSet(false)) {
                    Log2.i(logTag, "onProcessDone: run super resolution");

                    execServ.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                            if (released) {
                                return;
                            }
                            processor.release();
                            processor = null;

                            processCount = processCount + 1;

                            processor = new SuperResolutionProcessor(ImageSaver2.this, uiCallback);
                            processor.start(buildProcessorParams());
                            processor.readyForInputFrame();
                            processor.addFrame(yuvImage, yuvData);
                            }

                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                                Log2.i(logTag, "DUMP SUPER-RESOLUTION SIMULATION INPUT DATA");

                                byte[] inputJpeg = ImageEncoder.compressToJpeg(yuvData, yuvImage.width, yuvImage.height, yuvImage.rowStride, yuvImage.cropRect, 100);
                                String inputFileName = String.format("%s_SUPER-RESOLUTION_input.jpg", uiCallback.getTitle());
                                SessionMediaManager.dumpByteArrayDataToFolder(inputJpeg, inputFileName, uiCallback.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }

            // Nulled under lock before the save is queued. An error callback arriving afterwards
            // then sees no executor and skips the failure teardown.
            executor = null;
            execServ.execute(new Runnable() {
                @Override
                public void run() {
                    // The metadata entry must be a CameraConfig. The sensor type and the
                    // capture-mode ordinal are stored in the extras of the saved image.
                    CameraConfig config = (CameraConfig) metadata.get((short) -249);

                    yuvImage.extras.put(1537, config.getSensorType());
                    yuvImage.extras.put(1538, uiCallback.getCaptureMode().ordinal());

                    // The final buffer goes back through the pipeline for compression and writing,
                    // via the dispatcher's compressAndSave.
                    dispatcher.compressAndSave(yuvData, yuvImage);

                    uiCallback.setProgressMessage(R.string.session_saving_image);
                    uiCallback.setProgress(75);
                    // Finishing the progress task and nulling it keeps any other path from
                    // finishing it again.
                    if (saveRequest != null) {
                        saveRequest.getListener().setResult(-1);
                        saveRequest.getListener().finish();
                        saveRequest = null;
                    }

                    // This runnable runs outside lock, after the save has been submitted; the
                    // processor is released here without an abort.
                    processor.release();
                    processor = null;

                    // Maps and counters are cleared and the pool is shut down on the shared
                    // AsyncTask pool, the same cleanup the error paths use.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (captureIndexMap != null) {
                                captureIndexMap.clear();
                                captureIndexMap = null;
                            }

                            if (metadata != null) {
                                metadata.clear();
                                metadata = null;
                            }

                            captureCount = 0;

                            execServ.shutdown();
                            Log2.i(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }


    /**
     * Processor-reported failure. It follows the same teardown as onCaptureError, but checks
     * released before the null checks, so a repeat error after teardown is logged as ignored
     * rather than dropped silently.
     */
    @Override
    public void onError(int error) {
        synchronized (lock) {
            if (released) {
                Log2.w(logTag, "Processor already error and released before, ignore onProcessError : " + error);
                return;
            }

            if (processor == null || executor == null) return;

            Log2.e(logTag, "onProcessError: " + error);

            released = true;
            ExecutorService execServ = executor;
            // Detaching the executor under lock makes any later success or error callback return
            // early instead of scheduling more work.
            executor = null;

            execServ.execute(new Runnable() {
                @Override
                public void run() {
                    uiCallback.finishWithFailure(-1);

                    if(saveRequest != null) {
                        saveRequest.getListener().setResult(-1);
                        saveRequest.getListener().finish();
                        saveRequest = null;
                    }

                    // Abort is called before release so the processor stops any work in progress
                    // before its resources are freed.
                    processor.abort();
                    processor.release();
                    processor = null;

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (captureIndexMap != null) {
                                captureIndexMap.clear();
                                captureIndexMap = null;
                            }

                            if (metadata != null) {
                                metadata.clear();
                                metadata = null;
                            }

                            captureCount = 0;

                            // The pool is shut down from the shared AsyncTask pool after the maps
                            // and metadata are cleared.
                            execServ.shutdown();
                            Log2.i(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }
}
