/*
 * Runs single-camera portrait capture. Full-size frames go through CaptureDispatcher into the
 * image pipeline, which returns YUV buffers through SaveResultCallback to onYuvReady. Those
 * buffers feed a portrait processor, which reports back through onImageProcessed or onError.
 * startSession must be called first, because it creates the processor, a per-session thread pool
 * and the shadow task. When enabled, one extra AI portrait pass runs on the reference frame before
 * the result is saved, as a bokeh image or, if processing fails, as a plain one. The lock guards
 * errored, processor and executor, and a null executor means the session's closing work is already
 * queued.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.camera.SessionMediaManager;
import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraActivity2;
import app.camera.process.BokehImageToProcess;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import com.google.common.base.Optional;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.SingleCamPortraitProcessor;
import app.device.CameraInfo;

 /**
  * One object serves as the capture-side ImageProcessor, the portrait processor's callback and the
  * YUV sink for pipeline events, so it links all three stages.
  */
 public class BokehImageSaver implements ImageProcessor, app.portrait.ImageProcessor.ProcessorCallback, ImageProcessor2.YuvCallback {

    private final Log2.LogTag logTag = new Log2.LogTag("SCBokehImageSaver");

    /**
     * Built in the constructor with this saver as its YUV callback, so intermediate YUV results
     * from the pipeline come back to onYuvReady.
     */
    private final YuvFrameProcessor dispatcher;
    private final CameraActivity2 camera;

    private final Map<Long, ImageFrame> pendingRequests;
    private final Map<Long, CaptureFutureResult> pendingResults;
    /**
     * Optional hold this while they check errored and read or swap processor and executor. The
     * work they queue runs on executor threads outside it, except the AI pass swap and the
     * processor release on error, which take it too.
     */
    private final Object lock;
    private final CameraInfo settings;

    /**
     * Set by onCaptureError or onError and cleared only by startSession. While it is set, the
     * frame and result callbacks below return early, and so does a queued AI pass.
     */
    private boolean errored = false;
    /**
     * Holds the timestamp of the first non-null full-size image. Nothing in this class resets it,
     * so it stays fixed for the life of the saver.
     */
    private boolean timestampInitialized;
    private long referenceTimestamp = -1;

    private final long startTime;

    /**
     * The YUV description whose timestamp matches referenceTimestamp. Both portrait passes and the
     * final save read its size, stride, crop and extras.
     */
    public YuvToProcess frameInfo;
    private app.portrait.ImageProcessor processor;
    private HashMap<Short, Object> initParams;
    /**
     * Filled only by the single-cam branch of onImageProcessed, and read by the final save even
     * after an AI pass has run.
     */
    private HashMap<Short, Object> resultData = null;
    /**
     * A cached pool created per session by startSession. It is set to null at the moment its
     * closing task is queued, which makes later error callbacks skip.
     */
    private ExecutorService executor;
    private int sequenceNumber = 0;
    /**
     * Created asynchronously on the session pool. Both the save path and the error paths call
     * setResult(-1) on its listener, then finish, then clear it.
     */
    private ImageShadowTask session;

    /**
     * Allows at most one AI pass per saver. It starts true only if
     * AISuperPortraitProcessor.isEnabledFor(camera) says so, and nothing here sets it back to
     * true.
     */
    private AtomicBoolean aiPending;

    public BokehImageSaver(ImagePipeline ic, Rect cropRect, Executor executor, CameraActivity2 camera,
                           DialogManager.DialogState settings, CameraControl.FrameDataListener listener) {
        dispatcher = new CaptureDispatcher(camera, settings, listener, ic, cropRect, executor, this);
        this.camera = camera;
        pendingRequests = new HashMap<>();
        pendingResults = new HashMap<>();
        this.lock = new Object();
        // The field comes from the pipeline's camera info and is used to register the shadow task.
        // The constructor's own settings argument is a DialogState that goes only to the
        // dispatcher.
        this.settings = ic.getCameraInfo();
        timestampInitialized = false;
        startTime = System.currentTimeMillis();

        resultData = null;
        aiPending = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(camera));
    }

    @Override
    public void addFullSizeImage(ImageFrame image, com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> result) {
        if (image == null) {
            return;
        }

        // With frames stamped 1000 and then 1033, only 1000 is stored. The YUV buffer carrying
        // 1000 later becomes frameInfo.
        if (!timestampInitialized) {
            timestampInitialized = true;
            referenceTimestamp = image.getTimestamp();
        }

        // Full-size captures never carry a dependent frame here, so the dispatcher has nothing to
        // close.
        dispatcher.processCapture(image, Optional.absent(), result);
    }

    @Override
    public void onCaptureError() {
        synchronized (lock) {
            // If there is no processor, no session has started. If there is no executor, the final
            // save is already queued. Either way there is nothing to abort.
            if (processor == null || executor == null) {
                return;
            }
            if (errored) {
                Log2.w(logTag, "Processor already error and released before, ignore onCaptureError.");
                return;
            }

            Log2.e(logTag, "onCaptureError");
            errored = true;

            // The pool is captured locally and the field cleared under the lock. Any later error
            // callback then finds executor null and does nothing more.
            final ExecutorService executorService = executor;
            executor = null;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The failure is reported to the activity and the shadow task is finished
                    // before the processor is aborted and released. This runs on the pool, after
                    // any work already queued there.
                    camera.finishWithFailure(-1);
                    if (session != null) {
                        session.getListener().setResult(-1);
                        session.getListener().finish();
                        session = null;
                    }

                    processor.abort();
                    processor.release();
                    processor = null;

                    // Field cleanup and shutdown are passed to the AsyncTask pool, so shutdown is
                    // called from outside this pool. Tasks already queued on the pool still
                    // finish.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            resultData = null;
                            if (initParams != null) {
                                initParams.clear();
                                initParams = null;
                            }
                            executorService.shutdown();
                            Log2.i(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onYuvReady(byte[] yuvData, YuvToProcess yuvToProcess) {
        Log2.i(logTag, "onYUVImageAvailable : size = " + yuvData.length + ", yuv_to_process = " + yuvToProcess.toString());
        synchronized (lock) {
            if (errored) {
                Log2.w(logTag, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }

            if (processor != null) {
                // Only the buffer whose timestamp equals the first captured image's is marked
                // firstFrame and kept as frameInfo. Other buffers still go to the processor
                // unmarked.
                yuvToProcess.firstFrame = (yuvToProcess.timestamp == referenceTimestamp);
                if (yuvToProcess.firstFrame) {
                    frameInfo = yuvToProcess;
                }
                processor.addFrame(yuvToProcess, yuvData);

                // Under the simulation feature flag, each raw input buffer is also dumped as NV21,
                // named after its width and height.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    SessionMediaManager.dumpByteArrayDataToFolder(yuvData,
                            String.format("%s_%dx%d_input.nv21", camera.getTitle(), yuvToProcess.width, yuvToProcess.height),
                            camera.getTitle(), true);
                }
            }
        }
    }

    @Override
    public void close() {
        // Only the errored check takes the lock. The progress update itself runs outside it.
        synchronized (lock) {
            if (errored) {
                Log2.w(logTag, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }
        camera.setProgress(50);
    }

    @Override
    public void onImageProcessed(final byte[] yuvData, HashMap<Short, Object> data) {
        Log2.i(logTag, "onProcessDone: yuvData = " + yuvData.length + ", data = " + (data != null ? data.toString() : null));
        // The processor calls this once per pass. The entry under -4095 tells which pass produced
        // data: SingleCamPortraitProcessor.LOCK for the first pass,
        // AISuperPortraitProcessor.algorithmKey for the AI pass.
        synchronized (lock) {
            if (errored) {
                Log2.w(logTag, "Processor already error and released before, ignore onProcessDone");
                return;
            }

            // Only this branch stores resultData, so the later save uses the first pass's output
            // fields even when an AI pass follows.
            if (data.containsKey((short) -4095) &&
                    SingleCamPortraitProcessor.LOCK.equals(data.get((short) -4095))) {
                resultData = data;

                // A missing -767 entry counts as failure. When -4094 is present, its Integer value
                // is used as the extras key that records 1 for success or 0 for failure.
                boolean ok = data.containsKey((short) -767) ? (boolean) data.get((short) -767) : false;
                if (data.containsKey((short) -4094)) {
                    frameInfo.extras.put((Integer) data.get((short) -4094), ok ? 1 : 0);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    if (data.containsKey((short) -757)) {
                        SessionMediaManager.dumpByteArrayDataToFolder((byte[])data.get((short) -757),
                                String.format("%s_%dx%d.txt", camera.getTitle(), frameInfo.width, frameInfo.height),
                                camera.getTitle(), true);
                    }

                    // The simulation dump always writes the processed buffer, whether or not
                    // processing succeeded. The -766 entry is dumped as a second JPEG only when
                    // the pass succeeded.
                    SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder.compressToJpeg(yuvData, frameInfo.width, frameInfo.height,
                            frameInfo.rowStride, frameInfo.cropRect, 100),
                            String.format("%s_SCSF-SuperPortrait_%s_output.jpg", camera.getTitle(), ok ? "OK" : "FAIL"),
                            camera.getTitle(), true);
                    if (ok) {
                        SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder.compressToJpeg(
                                (byte[])data.get((short) -766), frameInfo.width,
                                frameInfo.height, frameInfo.rowStride, frameInfo.cropRect, 100),
                                String.format("%s_SCSF-SuperPortrait_output_clean.jpg", camera.getTitle()),
                                camera.getTitle(), true);
                    }
                }

                // With the watermark flag set, the frame is marked watermarked and a PASS or FAIL
                // line for this pass is added to its algorithm info.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    frameInfo.watermarked = true;
                    frameInfo.algorithmInfo.add(String.format("Arcsoft - Single-Cam_Single-Frame_SuperPortrait: %s\n", ok ? "PASS" : "FAIL"));
                }
            }

            if (data.containsKey((short) -4095) &&
                    AISuperPortraitProcessor.algorithmKey.equals(data.get((short) -4095))) {
                // In the AI branch, the -757 entry is dumped without checking the simulation flag,
                // and its file name starts with sequenceNumber.
                if (data.containsKey((short) -757)) {
                    SessionMediaManager.dumpByteArrayDataToFolder((byte[])data.get((short) -757),
                            String.format("%d_%s_%dx%d.txt", sequenceNumber, camera.getTitle(), frameInfo.width, frameInfo.height),
                            camera.getTitle(), true);
                }

                boolean ok = data.containsKey((short) -767) ? (boolean) data.get((short) -767) : false;
                if (data.containsKey((short) -4094)) {
                    frameInfo.extras.put((Integer) data.get((short) -4094), ok ? 1 : 0);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    Log2.i(logTag, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder.compressToJpeg(yuvData, frameInfo.width, frameInfo.height,
                            frameInfo.rowStride, frameInfo.cropRect, 100),
                            String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg", sequenceNumber, camera.getTitle(), ok ? "OK" : "FAIL"),
                            camera.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    frameInfo.watermarked = true;
                    frameInfo.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n", ok ? "PASS" : "FAIL"));
                }
            }

            // getAndSet both tests and clears the flag, so only the first result to arrive
            // schedules the AI pass. That call returns without saving, and the AI pass's own
            // result later falls through to the save. When AI is disabled, the first result saves
            // directly.
            synchronized (aiPending) {
                if (aiPending.getAndSet(false)) {
                    Log2.i(logTag, "onProcessDone: run AI SUPER PORTRAIT");
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The errored check is repeated under the lock because an error may
                            // arrive between scheduling this task and its running. In that case
                            // the first processor stays as it is.
                            synchronized (lock) {
                            if (errored) {
                                return;
                            }
                            processor.release();
                            processor = null;

                            // sequenceNumber is incremented before the new processor starts, so
                            // the AI pass's dump files carry the new count.
                            sequenceNumber++;
                            processor = new AISuperPortraitProcessor(BokehImageSaver.this, camera);
                            // This local map shadows the initParams field. The field still holds
                            // the startSession map, which the final save reads for the -508 entry.
                            HashMap<Short, Object> initParams = new HashMap<>();
                            initParams.put((short) -255, frameInfo.width);
                            initParams.put((short) -254, frameInfo.height);
                            initParams.put((short) -253, frameInfo.rowStride);
                            processor.start(initParams);
                            // The new processor is told it is ready for input before its single
                            // frame is added, the same order onCaptureStart uses for the first
                            // processor.
                            processor.readyForInputFrame();
                            processor.addFrame(frameInfo, yuvData);
                            }

                            // The simulation input dump runs outside the lock and reads frameInfo
                            // without it.
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                                Log2.i(logTag, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder.compressToJpeg(yuvData, frameInfo.width, frameInfo.height,
                                        frameInfo.rowStride, frameInfo.cropRect, 100),
                                        String.format("%s_AI-SUPER-PORTRAIT_input.jpg", camera.getTitle()),
                                        camera.getTitle(), true);
                            }
                        }
                    });
                    // Returning here skips the save, so the session stays open until the AI
                    // processor reports back.
                    return;
                }
            }

            // Clearing executor before queuing the save means onError and onCaptureError, which
            // both need a non-null executor, skip any error that arrives from now on.
            if (processor != null) {
                final ExecutorService executorService = executor;
                executor = null;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The -508 entry of the startSession map is read as the CameraConfig. Its
                        // sensor type goes into extras under 1537 and the capture-mode ordinal
                        // under 1538.
                        final CameraConfig config = (CameraConfig)initParams.get((short) -508);
                        frameInfo.extras.put(1537, config.getSensorType());
                        frameInfo.extras.put(1538, camera.getCaptureMode().ordinal());

                        // As in the result branches, a missing -767 counts as failure. That value
                        // alone decides between the bokeh save and the plain save.
                        final boolean ok = resultData.containsKey((short) -767) ? (boolean) resultData.get((short) -767) : false;
                        Log2.w(logTag, "PROCESS_RESULT: " + ok);
                        camera.setProcessResult(ok);

                        // The stored resultData entries are passed in processYuv's parameter
                        // order: -766 as Y8, this call's yuvData as U8, and the remaining keys up
                        // to -758 as the crop Rect. flip is always false.
                        if (ok) {
                            dispatcher.processYuv(
                                    (byte[])resultData.get((short) -766),
                                    yuvData,
                                    (Integer) resultData.get((short) -765),
                                    (Integer) resultData.get((short) -764),
                                    (byte[])resultData.get((short) -763),
                                    (byte[])resultData.get((short) -762),
                                    (Integer) resultData.get((short) -761),
                                    (Integer) resultData.get((short) -760),
                                    (Integer) resultData.get((short) -755),
                                    (Integer) resultData.get((short) -759),
                                    (Integer) resultData.get((short) -756),
                                    (Rect)resultData.get((short) -758),
                                    false,
                                    frameInfo
                            );
                        } else {
                            // Portrait processing failed: save the plain image
                            dispatcher.compressAndSave(yuvData, frameInfo);
                        }

                        // The progress bar moves to 75 once the save has been handed to the
                        // pipeline. SaveResultCallback raises it to 95 on a final-image event.
                        camera.setProgressMessage(R.string.session_saving_image);
                        camera.setProgress(75);

                        if (session != null) {
                            session.getListener().setResult(-1);
                            session.getListener().finish();
                            session = null;
                        }

                        // The processor is released without abort and without the lock, because by
                        // now executor is null and no error path can reach it.
                        processor.release();
                        processor = null;

                        // As on the error paths, the fields are cleared and the pool shut down
                        // from the AsyncTask pool. The shadow task was finished first.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                resultData = null;
                                if (initParams != null) {
                                    initParams.clear();
                                    initParams = null;
                                }
                                executorService.shutdown();
                                Log2.i(logTag, "ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onError(int error) {
        synchronized (lock) {
            if (errored) {
                Log2.w(logTag, "Processor already error and released before, ignore onProcessError : " + error);
                return;
            }
            // This needs both a processor and a pool. Once the final save has been queued,
            // executor is null and a late error is only ignored.
            if (processor != null && executor != null) {
                Log2.e(logTag, "onProcessError: " + error);
                errored = true;
                final ExecutorService executorService = executor;
                executor = null;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        camera.finishWithFailure(-1);
                        if (session != null) {
                            session.getListener().setResult(-1);
                            session.getListener().finish();
                            session = null;
                        }

                        // Unlike onCaptureError, the abort and release here are done under the
                        // lock, so they cannot overlap a queued AI pass that is swapping the
                        // processor.
                        synchronized (lock) {
                            processor.abort();
                            processor.release();
                            processor = null;
                        }

                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                resultData = null;
                                if (initParams != null) {
                                    initParams.clear();
                                    initParams = null;
                                }
                                executorService.shutdown();
                                Log2.i(logTag, "ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            // With no processor, no session has started yet, so the capture-start signal is
            // dropped.
            if (processor == null) {
                return;
            }
            if (errored) {
                Log2.w(logTag, "Processor already error and released before, ignore onCaptureStart.");
                return;
            }

            Log2.i(logTag, "onCaptureStart");
            // This is the only place the single-cam processor is told it is ready for input
            // frames, so frames must not be expected to process before capture starts.
            processor.readyForInputFrame();
        }
    }

    @Override
    public void onSemaphoreReady(Semaphore semaphore) {
        // not used
    }

    @Override
    public void startSession(HashMap<Short, Object> initParams) {
        // The map is stored before the lock is taken. The final save later reads its -508 entry,
        // and the error and save cleanups clear it.
        this.initParams = initParams;
        synchronized (lock) {
            // Resetting errored lets a new session run after an earlier failure.
            errored = false;
            // The -255 entry is passed as the processor's Integer constructor argument; the AI
            // pass fills that same key with the frame width.
            processor = new SingleCamPortraitProcessor(this, (Integer) initParams.get((short) -255));
            processor.start(initParams);

            // A fresh pool per session, because every session ends by shutting its pool down.
            executor = Executors.newCachedThreadPool();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final ImagePipeline.PipelineOptions options = new ImagePipeline.PipelineOptions();
                    options.setCount(1);

                    // The shadow task is built with a count of one and registered with the camera
                    // info. It is created on the pool, so it may still be null for a short time
                    // after this method returns.
                    session = new ImageShadowTask(options, camera, startTime, Optional.absent());
                    settings.addShadowTask(session);
                }
            });
        }
    }

    /**
     * Hands captured and processed images to the image pipeline.
     */
    private final class CaptureDispatcher implements YuvFrameProcessor {

        public CaptureDispatcher(CameraActivity2 camera, DialogManager.DialogState settings,
                                 CameraControl.FrameDataListener listener, ImagePipeline ic,
                                 Rect cropRect, Executor executor, ImageProcessor2.YuvCallback progress) {

            this.camera = camera;
            this.settingsHolder = settings;
            this.exifParams = listener;
            this.pipeline = ic;
            this.cropRect = cropRect;
            this.executor = executor;
            this.listener = progress;

            // firstCaptureDone is per dispatcher, and one dispatcher lives for the whole saver, so
            // only the saver's very first capture gets the preview stages.
            firstCaptureDone = false;
        }

        private final CameraActivity2 camera;
        private final DialogManager.DialogState settingsHolder;
        private final CameraControl.FrameDataListener exifParams;
        private final ImagePipeline pipeline;
        private final Rect cropRect;
        private final Executor executor;
        private final ImageProcessor2.YuvCallback listener;

        private boolean firstCaptureDone;

        @Override
        public void processCapture(ImageFrame image, Optional<ImageFrame> dependency,
                                   com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> result) {
            // A dependent frame, if one is supplied, is closed right away and never enters the
            // pipeline.
            if (dependency.isPresent()) {
                dependency.get().close();
            }

            // Only the first capture creates the RGB preview and the early filmstrip preview.
            final Set<ProcessingStage> stages = new HashSet<>();
            if (!firstCaptureDone) {
                firstCaptureDone = true;
                stages.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
                stages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            }
            // Every capture is converted to a YUV buffer, which comes back as an INTERMEDIATE_YUV
            // event. The close-on-release stage makes the frame close once all its tasks release
            // it.
            stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

            try {
                pipeline.receiveImage(new ImageTask(image, settingsHolder, result, cropRect),
                        executor, stages, camera, Optional.of(
                                new SaveResultCallback(camera, settingsHolder, exifParams, listener)));
            } catch (InterruptedException e) {
                // An interrupt while handing the task to the pipeline becomes an unchecked
                // exception, so the caller's capture call fails instead of losing the frame
                // silently.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void compressAndSave(byte[] data, YuvToProcess result) {
            final Set<ProcessingStage> stages = new HashSet<>();

            // A plain save has only the compress-and-write stage, with no preview or YUV steps. It
            // is used when portrait processing fails.
            stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            ImageTask imageToProcess = new ImageTask(data, result);
            imageToProcess.startTime = System.currentTimeMillis();
            try {
                pipeline.receiveImage(imageToProcess, executor, stages, camera,
                        Optional.of(new SaveResultCallback(camera, settingsHolder, exifParams, listener)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void processYuv(byte[] Y8, byte[] U8, int secretKey, int secretOffset, byte[] secret, byte[] fullJpeg,
                               int jpegRotation, int jpegForegroundWidth, int jpegBackgroundWidth,
                               int jpegBackgroundHeight, int jpegBackgroundCrop, Rect effectiveCrop,
                               boolean flip, YuvToProcess result) {
            final Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.COMPRESS_BOKEH_TO_XMP_AND_WRITE_TO_DISK);
            BokehImageToProcess imageToProcess = new BokehImageToProcess(Y8, U8, secretKey, secretOffset, secret,
                    fullJpeg, jpegRotation, jpegForegroundWidth, jpegBackgroundWidth, jpegBackgroundHeight,
                    jpegBackgroundCrop, flip, result);
            // The crop is overridden only by a non-empty rectangle. Rect(0,0,0,100) has width 0,
            // so the task keeps the crop it got from its constructor.
            if (effectiveCrop != null && effectiveCrop.width() > 0 && effectiveCrop.height() > 0) {
                imageToProcess.cropRect = effectiveCrop;
            }
            imageToProcess.startTime = System.currentTimeMillis();

            try {
                pipeline.receiveImage(imageToProcess, executor, stages, camera,
                        Optional.of(new SaveResultCallback(camera, settingsHolder, exifParams, listener)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A Callback to handle any information emitted by the {@link CaptureDispatcher}.
     */
    private static class SaveResultCallback implements ProcessingListener {

        private final CameraActivity2 camera;
        private final DialogManager.DialogState settingsHolder;
        /**
         * The frame listener is held weakly, so once it has been collected, final-image data is
         * dropped instead of kept alive by the pipeline.
         */
        private final WeakReference<CameraControl.FrameDataListener> callbackRef;
        private final ImageProcessor2.YuvCallback listener;

        private SaveResultCallback(CameraActivity2 camera, DialogManager.DialogState settings,
                                   CameraControl.FrameDataListener callback, ImageProcessor2.YuvCallback listener) {
            this.camera = camera;
            this.settingsHolder = settings;
            this.callbackRef = new WeakReference<>(callback);
            this.listener = listener;
        }

        @Override
        public void onTaskStarted(ImageResult.EventHeader eventHeader) {
            // Ignore
        }

        @Override
        public void onTaskSaved(ImageResult.EventHeader eventHeader, Uri uri) {
            // Ignore
        }

        @Override
        public void onTaskError(ImageResult.EventHeader eventHeader, ImageResult.ImageEvent event) {
            // Final-image data and intermediate YUV buffers both arrive through this method and
            // are told apart by the event type. Other types are ignored.
            switch (eventHeader.type) {
                case FINAL_IMAGE: {
                    camera.setProgress(95);
                    CameraControl.FrameDataListener callback = callbackRef.get();
                    if (callback != null) {
                        callback.onFrameData(event.data);
                    }
                    break;
                }
                // The event is cast to YuvEvent and sent to the saver's onYuvReady, which feeds it
                // to the portrait processor.
                case INTERMEDIATE_YUV: {
                    if (listener != null) {
                        ImageResult.YuvEvent yuvEvent = (ImageResult.YuvEvent) event;
                        listener.onYuvReady(yuvEvent.data, yuvEvent.yuvToProcess);
                    }
                    break;
                }
            }
        }

        @Override
        public void onTaskFinished(ImageResult.EventHeader eventHeader, ImageResult.ThumbnailData data) {
            switch (eventHeader.type) {
                // The fast thumbnail is built from ARGB pixels at the event's size and mirrored
                // when the camera is mirrored. It is passed on unrotated, with the orientation
                // supplied separately.
                case FAST_THUMBNAIL: {
                    Bitmap originalPreview = Bitmap.createBitmap(
                            data.pixels,
                            eventHeader.size.width,
                            eventHeader.size.height,
                            Bitmap.Config.ARGB_8888);
                    Bitmap previewBitmap = originalPreview;
                    if (camera.getParameters().isMirrored()) {
                        previewBitmap = MirrorUtil.mirrorBitmap(originalPreview, settingsHolder.getOrientation());
                    }
                    camera.setThumbnail(previewBitmap, settingsHolder.getOrientation());
                    break;
                }
                case INTERMEDIATE_THUMBNAIL: {
                    Bitmap originalPreview = Bitmap.createBitmap(
                            data.pixels,
                            eventHeader.size.width,
                            eventHeader.size.height,
                            Bitmap.Config.ARGB_8888);
                    Bitmap previewBitmap = originalPreview;
                    if (camera.getParameters().isMirrored()) {
                        previewBitmap = MirrorUtil.mirrorBitmap(originalPreview, settingsHolder.getOrientation());
                    }
                    // Unlike the fast thumbnail, the intermediate one is rotated by the
                    // orientation into a new filtered bitmap before the thumbnail is updated.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(settingsHolder.getOrientation());
                    previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0,
                            previewBitmap.getWidth(), previewBitmap.getHeight(), matrix, true);
                    camera.updateThumbnail(previewBitmap);
                    camera.setProgressMessage(R.string.session_processing_image);
                    // This sets progress to 25, before the saver's close sets 50 and the final
                    // save sets 75.
                    camera.setProgress(25);
                    break;
                }
            }
        }
    }
}
