/*
 * Collects the frames of a multi-frame night burst, converts each one to YUV, and feeds them with
 * their per-frame exposure data into a SuperNightProcessor, then saves the single fused output.
 * startSession must run first: it reads the capture count and EV list from the session map, builds
 * the processor and a per-session executor, and registers a shadow task with the camera. Each
 * frame travels from addFullSizeImage to CaptureProcessor.processCapture, through the image
 * pipeline and ProcessorListener, to onYuvReady and pipeline.addFrame. The processor answers with
 * onImageProcessed or onError, and either path, like onCaptureError, hands off the executor once,
 * finishes the shadow task and releases the processor. Most callbacks synchronize on lock, and
 * failed makes later callbacks return early.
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

import app.camera.CameraActivity2;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.ImageResult.EventHeader;
import app.camera.process.ImageResult.ImageEvent;
import app.camera.process.ImageResult.ThumbnailData;
import app.camera.process.ImageResult.YuvEvent;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.FrameDataListener;
import app.camera3.DialogManager.DialogState;
import app.camera3.FeatureFlags;
import app.device.CameraInfo;
import app.frame.CaptureResultInfo;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import logging.Log2.LogTag;
import app.camera.stats.StatsKeys;
import app.portrait.ImageProcessor.ProcessorCallback;
import app.portrait.SuperNightProcessor;
import com.google.common.base.Optional;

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

public class SuperNightImageSaver implements ImageProcessor, ProcessorCallback, ImageProcessor2.YuvCallback {
    /**
     * Fusion processor for the current session. startSession creates it and the teardown paths set
     * it to null after release; while it is null, most callbacks return early.
     */
    private SuperNightProcessor pipeline;
    /**
     * Config of the frame whose timestamp equals firstTimestamp. onImageProcessed uses its size,
     * stride, crop and extras to describe and save the fused output.
     */
    public YuvToProcess currentImage;
    private final ImageProcessor2 captureProcessor;
    /**
     * Per-session pool made in startSession. Each teardown path copies it to a local and clears
     * this field before queuing work, so a later onCaptureError or onError sees null and returns.
     */
    private ExecutorService executor;
    private final Object lock;
    /**
     * Shadow task registered with the camera in startSession; each teardown path sets its result
     * to -1, finishes it and drops it.
     */
    private ImageShadowTask request;
    /**
     * EV per capture, indexed by capture order. It must hold at least totalCaptures entries,
     * because addFullSizeImage reads one for each frame.
     */
    private List<Float> evValues;
    /**
     * Session map given to startSession. It is distinct from the output map that onImageProcessed
     * receives under the same name.
     */
    private HashMap<Short, Object> resultMap;

    private final CameraInfo frameSink;

    private final Map<Long, CaptureFutureResult> metadataResults;
    private final Map<Long, ImageFrame> captureResults;
    private final CameraActivity2 uiController;
    private final LogTag logTag = new LogTag("SuperNightImageSaver");
    /**
     * Set by onCaptureError and onError and cleared by startSession; while it is true, frame,
     * progress and result callbacks are ignored.
     */
    private boolean failed = false;
    /**
     * First and last burst timestamps, -1 until seen. onYuvReady compares a config's timestamp
     * against them to set firstFrame and lastFrame.
     */
    private long firstTimestamp = -1;
    private long lastTimestamp = -1;
    /**
     * Ensures that only the first frame to arrive sets firstTimestamp.
     */
    private boolean firstCaptureSeen;

    /**
     * Keyed by frame timestamp and filled in addFullSizeImage. onYuvReady has only the YUV
     * config's timestamp to tell which capture a buffer came from.
     */
    private HashMap<Long /*timstamp*/, Float> evMapping;
    private HashMap<Long /*timstamp*/, Integer> captureIndexMapping;
    /**
     * Counts the frames seen so far. When it reaches totalCaptures, which comes from the session
     * map, the current frame becomes the last one.
     */
    private int captureIndex = 0;
    private int totalCaptures = 0;
    /**
     * Construction time, passed to the shadow task created in startSession.
     */
    private final long startTime;

    public SuperNightImageSaver(ImagePipeline imagePipeline, Rect rect,
                                Executor executor, CameraActivity2 uiController,
                                DialogState dialogState, FrameDataListener frameDataListener) {
        // The capture processor sends its converted YUV buffers back to this saver's onYuvReady.
        captureProcessor = new CaptureProcessor(uiController, dialogState, frameDataListener, imagePipeline, rect, executor, SuperNightImageSaver.this);

        this.uiController = uiController;
        this.captureResults = new HashMap<>();
        this.metadataResults = new HashMap<>();
        lock = new Object();
        // startSession registers its shadow task on this camera info.
        frameSink = imagePipeline.getCameraInfo();

        firstCaptureSeen = false;
        evMapping = new HashMap<>();
        captureIndexMapping = new HashMap<>();
        captureIndex = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Listener for one submitted pipeline task. It acts only on thumbnails, the final image and
     * intermediate YUV, and ignores start and save events.
     */
    private static class ProcessorListener implements ProcessingListener {
        private final CameraActivity2 uiController;
        private final DialogState dialogSettings;
        private final WeakReference<FrameDataListener> listenerRef;
        private final ImageProcessor2.YuvCallback intermediateCallback;

        private ProcessorListener(CameraActivity2 uiController, DialogState dialogSettings,
                                  FrameDataListener dataListener, ImageProcessor2.YuvCallback callback) {
            this.uiController = uiController;
            this.dialogSettings = dialogSettings;
            // Held weakly, so a queued task does not keep the listener alive; once the listener is
            // collected, final image data is dropped.
            this.listenerRef = new WeakReference<>(dataListener);
            this.intermediateCallback = callback;
        }

        @Override // app.camera.process.ProcessingListener
        public void onTaskStarted(EventHeader eventHeader) {
        }

        @Override // app.camera.process.ProcessingListener
        public void onTaskSaved(EventHeader eventHeader, Uri uri) {
        }

        @Override // app.camera.process.ProcessingListener
        public void onTaskFinished(EventHeader eventHeader, ThumbnailData thumbnailData) {
            // Task types other than the two thumbnail kinds are ignored here.
            switch (eventHeader.type) {
                case FAST_THUMBNAIL:
                    Bitmap rotatedBitmap = Bitmap.createBitmap(thumbnailData.pixels, eventHeader.size.width,
                            eventHeader.size.height, Bitmap.Config.ARGB_8888);
                    if (uiController.getParameters().isMirrored()) {
                        rotatedBitmap = MirrorUtil.mirrorBitmap(rotatedBitmap, dialogSettings.getRotation());
                    }
                    // The fast thumbnail keeps its pixels unrotated, and the rotation is passed to
                    // setThumbnail instead.
                    uiController.setThumbnail(rotatedBitmap, dialogSettings.getRotation());
                    break;
                case INTERMEDIATE_THUMBNAIL:
                    Bitmap resizedBitmap = Bitmap.createBitmap(thumbnailData.pixels, eventHeader.size.width,
                            eventHeader.size.height, Bitmap.Config.ARGB_8888);
                    if (uiController.getParameters().isMirrored()) {
                        resizedBitmap = MirrorUtil.mirrorBitmap(resizedBitmap, dialogSettings.getRotation());
                    }
                    // Unlike the fast thumbnail, the intermediate one is rotated in its pixels.
                    // For example, a rotation of 90 turns a 400x300 bitmap into 300x400.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(dialogSettings.getRotation());
                    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(),
                            resizedBitmap.getHeight(), matrix, true);

                    uiController.updateThumbnail(resizedBitmap);
                    uiController.setProgressMessage(R.string.session_processing_image);
                    // Progress steps in this class: 25 here, 50 in close, 75 when saving starts
                    // and 95 on the final image.
                    uiController.setProgress(25);
                    break;
            }
        }

        @Override // app.camera.process.ProcessingListener
        public void onTaskError(EventHeader eventHeader, ImageEvent imageEvent) {
            // The final image and intermediate YUV buffers are handled in this callback; other
            // types are ignored.
            switch (eventHeader.type) {
                case FINAL_IMAGE:
                    uiController.setProgress(95);
                    FrameDataListener dataListener = listenerRef.get();
                    if (dataListener != null) {
                        // Passes the encoded final image bytes to the frame data listener, if it
                        // is still reachable.
                        dataListener.onFrameData(imageEvent.data);
                    }
                    break;
                case INTERMEDIATE_YUV:
                    if (intermediateCallback != null) {
                        // Sends the intermediate YUV buffer and its config to the saver's
                        // onYuvReady, which adds it to the fusion processor.
                        intermediateCallback.onYuvReady(((YuvEvent) imageEvent).data,
                                ((YuvEvent) imageEvent).yuvToProcess);
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Submits frames and save jobs to the shared ImagePipeline, with a new ProcessorListener for
     * each task. It uses the executor and crop given at construction, not the per-session pool.
     */
    private final class CaptureProcessor implements ImageProcessor2 {
        private final Rect cropRect;
        private final Executor executor;
        private final FrameDataListener listener;
        private final ImagePipeline processor;
        private final ImageProcessor2.YuvCallback callback;
        private final DialogState settings;
        private final CameraActivity2 uiController;
        /**
         * False until the first processCapture and never reset, so only the first frame this saver
         * handles asks for the early filmstrip preview.
         */
        private boolean firstFrame;

        public CaptureProcessor(CameraActivity2 uiController, DialogState settings, FrameDataListener listener, ImagePipeline processor, Rect cropRect, Executor executor, ImageProcessor2.YuvCallback callback) {
            this.uiController = uiController;
            this.settings = settings;
            this.listener = listener;
            this.processor = processor;
            this.cropRect = cropRect;
            this.executor = executor;
            this.callback = callback;
            this.firstFrame = false;
        }

        @Override // app.bokeh.ImageProcessor2
        public void processCapture(ImageFrame image, Optional<ImageFrame> closer, com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> metadata) {
            // addFullSizeImage always passes Optional.absent(), so nothing is closed here on that
            // path.
            if (closer.isPresent()) {
                closer.get().close();
            }
            Set<ProcessingStage> stages = new HashSet<>();
            if (!firstFrame) {
                firstFrame = true;
                stages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            }
            // Every frame is converted to a YUV buffer, and INTERMEDIATE_YUV events in the
            // listener carry those buffers on to onYuvReady.
            stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
            try {
                processor.receiveImage(new ImageTask(image, settings, metadata, cropRect),
                        executor,
                        stages, uiController,
                        Optional.of(new ProcessorListener(uiController, settings, listener, callback)));
            } catch (InterruptedException e) {
                // An interruption while queuing is rethrown unchecked, because the interface
                // method declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }

        @Override // app.bokeh.ImageProcessor2
        public void compressAndSave(byte[] yuv, YuvToProcess config) {
            Set<ProcessingStage> stages = new HashSet<>();
            // Saving needs only the compress-and-write stage, because the input is already YUV and
            // config supplies its layout.
            stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            ImageTask task = new ImageTask(yuv, config);
            task.startTime = System.currentTimeMillis();
            try {
                processor.receiveImage(task, executor,
                        stages, uiController,
                        Optional.of(new ProcessorListener(uiController, settings, listener, callback)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

    }


    @Override // app.bokeh.BurstCaptureListener
    public void addFullSizeImage(ImageFrame image, com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> metadata) {
        // Null frames are skipped without advancing captureIndex.
        if (image != null) {
            if (!firstCaptureSeen) {
                firstCaptureSeen = true;
                firstTimestamp = image.getTimestamp();
            }
            // Example: with totalCaptures 3 and EVs [0, -2, 2], the frames get indices 0, 1, 2 and
            // EVs 0, -2, 2. After the third frame captureIndex is 3, so that frame's timestamp
            // becomes lastTimestamp.
            evMapping.put(image.getTimestamp(), evValues.get(captureIndex));
            captureIndexMapping.put(image.getTimestamp(), captureIndex);

            captureIndex++;
            if (captureIndex == totalCaptures) {
                lastTimestamp = image.getTimestamp();
            }

            captureProcessor.processCapture(image,  Optional.absent(), metadata);
        }
    }


    @Override // app.bokeh.BurstCaptureListener
    public void onCaptureError() {
        synchronized (lock) {
            // Returns if the session is already torn down; every teardown path sets executor to
            // null.
            if (null == pipeline || null == executor) {
                // return if pipeline is cleaned.
                return;
            }
            if (failed) {
                Log2.warn(logTag, "Processor already error and released before, ignore onCaptureError.");
                return;
            }
            Log2.error(logTag, "onCaptureError");
            failed = true;

            // The local copy lets the queued work shut this pool down after the field is cleared,
            // and clearing the field first makes any further onCaptureError or onError return
            // early.
            final ExecutorService pending = executor;
            executor = null;
            pending.execute(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // These steps run on the pool thread after lock is released. The shadow task
                    // is finished before the processor is aborted and released.
                    SuperNightImageSaver.this.uiController.setResultCode(-1);
                    if (request != null) {
                        request.getListener().setResult(-1);
                        request.getListener().finish();
                        request = null;
                    }
                    pipeline.abort();
                    pipeline.release();
                    pipeline = null;


                    // Clears the per-session collections on a second thread. shutdown lets tasks
                    // already queued on pending finish but accepts no new ones.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {

                            if (evValues != null) {
                                evValues.clear();
                                evValues = null;
                            }
                            if (evMapping != null) {
                                evMapping.clear();
                                evMapping = null;
                            }
                            if (captureIndexMapping != null) {
                                captureIndexMapping.clear();
                                captureIndexMapping = null;
                            }
                            // Resetting this makes the next session's numbering start again at 0.
                            captureIndex = 0;
                            if (resultMap != null) {
                                resultMap.clear();
                                resultMap = null;
                            }
                            pending.shutdown();

                            Log2.info(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    @Override // app.bokeh.ImageProcessor2.YuvCallback
    public void onYuvReady(byte[] yuv, YuvToProcess config) {
        Log2.info(logTag, "onYUVImageAvailable : size = " + yuv.length + ", yuv_to_process = " + config.toString());
        synchronized (lock) {
            // Buffers that arrive after a failure or teardown are dropped.
            if (failed) {
                Log2.warn(logTag, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }

            if (null == pipeline) {
                // return if pipeline is cleaned.
                return;
            }

            // A timestamp missing from either map only logs an error, and the config keeps its
            // existing evValue or captureIndex.
            if (evMapping.containsKey(config.timestamp)) {
                config.evValue = evMapping.get(config.timestamp);
                Log2.info(logTag, "set ev_value mapping: timestamp = " + config.timestamp + ", ev_value = " + config.evValue);
            } else {
                Log2.error(logTag, "get ev_value mapping fail, timestamp = " + config.timestamp);
            }

            if (captureIndexMapping.containsKey(config.timestamp)) {
                config.captureIndex = captureIndexMapping.get(config.timestamp);
                Log2.info(logTag, "set capture_index mapping: timestamp = " + config.timestamp + ", capture_index = " + config.captureIndex);
            } else {
                Log2.error(logTag, "get capture_index mapping fail, timestamp = " + config.timestamp);
            }

            TotalCaptureResultInfo metadatas;
            CaptureResultInfo result;
            try {
                // Waits up to 3 seconds for this frame's metadata while holding lock. A failure,
                // interruption or timeout counts as a capture error; Java monitors are reentrant,
                // so the nested onCaptureError can take lock again.
                metadatas = config.resultFuture.get(3000L, TimeUnit.MILLISECONDS);
                result = (CaptureResultInfo) metadatas;
                //get camera parameters from meta
                Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                int iso = -1;
                if (sensitivity != null) {
                    iso = sensitivity;
                }

                // Parameters that need post raw gain before using in burst capture.
                Integer sensitivityBoost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                config.iso = iso;
                // Example: sensitivity 800 with boost 150 gives iso 800 * 150 / 100 = 1200,
                // sensorGain 8.0 and ispGain 1.5. With no boost, iso stays 800 and ispGain is 1.0.
                // With no sensitivity, iso is -1 and sensorGain is left unchanged.
                if (config.iso != -1 &&
                        sensitivityBoost != null) {
                    config.iso = (int) (config.iso * sensitivityBoost / 100.0F);
                }

                Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if (exposure != null) {
                    config.exposureTimeNs = exposure;
                }

                if (sensitivity != null) {
                    config.sensorGain = sensitivity / 100.0F;
                }
                // A missing boost means no boost, as for iso above.
                config.ispGain = sensitivityBoost != null ? sensitivityBoost / 100.0F : 1.0F;
                config.adrcGain = 1.0F;

                try {
                    // A failure reading the lux index is only logged, and the frame is still
                    // added.
                    Float luxIndex = result.get(StatsKeys.aecLuxIndex);
                    if (luxIndex != null) {
                        config.luxIndex = luxIndex;
                    }
                } catch (Exception e) {
                    Log2.exception(logTag, "get LUX_INDEX fail: ", e);
                }


            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                Log2.exception(logTag, "get metadata fail (timestamp " + config.timestamp + "): ", e);
                onCaptureError();
                return;
            }

            // firstFrame and lastFrame come from the timestamps recorded in addFullSizeImage, not
            // from the order in which buffers reach this method.
            config.firstFrame = (config.timestamp == firstTimestamp);
            if (config.firstFrame) {
                this.currentImage = config;
            }
            config.lastFrame = (config.timestamp == lastTimestamp);
            this.pipeline.addFrame(config, yuv);

            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                // With the simulation flag on, each input frame is dumped under a name built from
                // title, index, size and EV, such as title_2_4000x3000_ev_-2.0.nv21.
                String frameName = String.format("%s_%d_%dx%d_ev_%1.1f.nv21",
                        uiController.getTitle(),
                        config.captureIndex,
                        config.width, config.height, config.evValue);
                SessionMediaManager.dumpByteArrayDataToFolder(
                        yuv, frameName, uiController.getTitle(), true);
            }
        }
    }

    @Override
    public void close() {
        // Only the failed check runs under lock; the progress update happens outside it.
        synchronized (lock) {
            if (failed) {
                Log2.warn(logTag, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }

        // all frames of the burst have been captured
        this.uiController.setProgress(50);
    }

    @Override
    public void onImageProcessed(byte[] yuv, final HashMap<Short, Object> resultMap) {
        Log2.info(logTag, "onProcessDone: yuvData = " + yuv.length + ", data = " + ((resultMap != null) ? resultMap.toString() : null));
        synchronized (lock) {
            if (failed) {
                Log2.warn(logTag, "Processor already error and released before, ignore onProcessDone");
                return;
            }

            //check algorithm key
            if (resultMap.containsKey((short) -4095) &&
                    SuperNightProcessor.sLock.equals(resultMap.get((short) -4095))) {
                boolean isAlgProcessOk = false;
                // A missing status entry counts as a failure.
                isAlgProcessOk = resultMap.containsKey((short) -767) ?
                        (boolean) resultMap.get((short) -767) : false;

                // the processor names the extras key that receives the process result
                if (resultMap.containsKey((short) -4094)) {
                    // Stores 1 for success and 0 otherwise.
                    this.currentImage.extras.put((Integer) resultMap.get((short) -4094),
                            isAlgProcessOk ? 1 : 0);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    //dump total ev value
                    if (resultMap.containsKey((short) -757)) {
                        byte[] totalEvValue = (byte[]) resultMap.get((short) -757);
                        String frameName = String.format("%s_%dx%d.txt",
                                uiController.getTitle(),
                                currentImage.width, currentImage.height);
                        SessionMediaManager.dumpByteArrayDataToFolder(totalEvValue, frameName, uiController.getTitle(), true);
                    }

                    //dump result image
                    float totalGain = 0.0F;
                    // totalGain stays 0.0 when the map lacks it. This gives names such as
                    // title_SuperNight_4000x3000_OK_output_totalframe-8_totalgain-12.5.jpg.
                    if (resultMap.containsKey((short) -510)) {
                        totalGain = (float) resultMap.get((short) -510);
                    }

                    // The output buffer is encoded with the first frame's width, height, row
                    // stride and crop at quality 100, so it must share that layout.
                    byte[] processedJpeg = ImageEncoder.compressToJpeg(
                            yuv,
                            currentImage.width, currentImage.height,
                            currentImage.rowStride,
                            currentImage.cropRect,
                            100);

                    String frameName = String.format("%s_SuperNight_%dx%d_%s_output" +
                                    "_totalframe-%d_totalgain-%.1f.jpg",
                            uiController.getTitle(),
                            currentImage.width, currentImage.height,
                            isAlgProcessOk ? "OK" : "FAIL",
                            totalCaptures, totalGain);

                    SessionMediaManager.dumpByteArrayDataToFolder(processedJpeg, frameName, uiController.getTitle(), true);
                }

                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    // Marks the saved image for a watermark and adds a PASS or FAIL line for the
                    // fusion step.
                    currentImage.watermarked = true;
                    currentImage.algorithmInfo.add(String.format("Arcsoft - SuperNight: %s\n", isAlgProcessOk ? "PASS" : "FAIL"));
                }

            }


            if (null == pipeline) {
                // return if pipeline is cleaned.
                return;
            }

            // The executor is handed off as in onCaptureError, so a later onCaptureError or
            // onError returns early.
            final ExecutorService pending = executor;
            executor = null;
            pending.execute(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // SuperNightImageSaver.this.resultMap is the session map from startSession;
                    // the parameter of the same name is the processor's output map.
                    CameraConfig config = (CameraConfig) SuperNightImageSaver.this.resultMap.get((short) -253);

                    // Sensor type and capture mode are added to the first frame's extras before
                    // that config is used to save the fused buffer.
                    currentImage.extras.put(1537, config.getSensorType());
                    currentImage.extras.put(1538, uiController.getCaptureMode().ordinal());
                    // compressAndSave queues on the CaptureProcessor's executor, not on pending,
                    // so the shutdown below does not affect it.
                    captureProcessor.compressAndSave(yuv, currentImage);
                    uiController.setProgressMessage(R.string.session_saving_image);
                    uiController.setProgress(75);

                    if (request != null) {
                        request.getListener().setResult(-1);
                        request.getListener().finish();
                        request = null;
                    }

                    // On this path the processor is released without abort.
                    pipeline.release();
                    pipeline = null;

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {

                            if (evValues != null) {
                                evValues.clear();
                                evValues = null;
                            }
                            if (evMapping != null) {
                                evMapping.clear();
                                evMapping = null;
                            }
                            if (captureIndexMapping != null) {
                                captureIndexMapping.clear();
                                captureIndexMapping = null;
                            }
                            captureIndex = 0;
                            if (SuperNightImageSaver.this.resultMap != null) {
                                SuperNightImageSaver.this.resultMap.clear();
                                SuperNightImageSaver.this.resultMap = null;
                            }
                            pending.shutdown();

                            Log2.info(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onError(final int errorCode) {
        // Same teardown as onCaptureError, but here failed is checked before the cleaned-up state.
        synchronized (lock) {
            if (failed) {
                Log2.warn(logTag, "Processor already error and released before, ignore onProcessError : " + errorCode);
                return;
            }

            if (null == pipeline || null == executor) {
                // return if pipeline is cleaned.
                return;
            }

            Log2.error(logTag, "onProcessError: " + errorCode);
            failed = true;
            final ExecutorService pending = executor;
            executor = null;
            pending.execute(new Runnable() {
                @Override
                public void run() {
                    // Same order as the capture error path: result code, then the shadow task,
                    // then abort and release of the processor.
                    SuperNightImageSaver.this.uiController.setResultCode(-1);
                    if (request != null) {
                        request.getListener().setResult(-1);
                        request.getListener().finish();
                        request = null;
                    }
                    pipeline.abort();
                    pipeline.release();
                    pipeline = null;

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (evValues != null) {
                                evValues.clear();
                                evValues = null;
                            }
                            if (evMapping != null) {
                                evMapping.clear();
                                evMapping = null;
                            }
                            if (captureIndexMapping != null) {
                                captureIndexMapping.clear();
                                captureIndexMapping = null;
                            }
                            captureIndex = 0;
                            // Like the other teardown paths, this leaves no per-session collection
                            // for the next startSession to find.
                            if (resultMap != null) {
                                resultMap.clear();
                                resultMap = null;
                            }
                            pending.shutdown();
                            Log2.info(logTag, "ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            // Tells the processor to accept input frames, unless no session is live or the session
            // has failed.
            if (null == pipeline) {
                // return if pipeline is cleaned.
                return;
            }

            if (failed) {
                Log2.warn(logTag, "Processor already error and released before, ignore onCaptureStart.");
                return;
            }

            Log2.info(logTag, "onCaptureStart");
            pipeline.readyForInputFrame();


        }

    }

    @Override
    public void onSemaphoreReady(Semaphore readySemaphore) {
    }

    @Override
    public void startSession(HashMap<Short, Object> resultMap) {
        // Must run before any frame arrives, because it builds the mappings, processor, EV list
        // and executor that the other callbacks use. A new session clears failed.
        this.resultMap = resultMap;

        synchronized (lock) {
            failed = false;
            evMapping = new HashMap<>();
            captureIndexMapping = new HashMap<>();

            // The capture count is read from key -255 and the EV list from key -251; if either
            // entry is missing or has another type, these lines throw.
            totalCaptures = (Integer) resultMap.get((short) -255);
            // The processor's results and errors come back to this saver through onImageProcessed
            // and onError.
            pipeline = new SuperNightProcessor(this, totalCaptures);


            evValues = (List<Float>) resultMap.get((short) -251);
            pipeline.start(resultMap);

            // A new cached pool for each session; each teardown path shuts it down.
            executor = Executors.newCachedThreadPool();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ImagePipeline.PipelineOptions pipelineOptionsBuilder = new ImagePipeline.PipelineOptions();
                    // The shadow task is built with a count of 1 and registered on a pool thread,
                    // so request may still be null briefly after startSession returns.
                    pipelineOptionsBuilder.setCount(1);
                    request = new ImageShadowTask(pipelineOptionsBuilder,
                            uiController,
                            startTime,
                            Optional.absent());
                    frameSink.addShadowTask(request);
                }
            });
        }
    }

}
