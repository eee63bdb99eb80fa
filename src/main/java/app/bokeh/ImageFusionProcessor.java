/*
 * Runs a chain of image-processing stages on YUV frames from a main and an aux camera role, then
 * saves one result. ImageFusionProcessor sends each captured frame into an ImagePipeline through
 * TaskDispatcher. The YUV buffers come back to onYuvReady, which tags each one with EV, capture
 * index, ISO and exposure from its capture metadata and then either feeds it to the current stage
 * or caches it as the aux input. startSession picks the first stage (MFNR, UW fusion or LDC) and
 * marks later stages as pending. Each onImageProcessed call starts the next pending stage on the
 * per-session executor; when no stage is left, it compresses and saves currentFrame and tears down
 * the session state. startSession must run before addImageForRole, because main frames index the
 * EV list it sets; lock serialises the callbacks that share processor, hasError and executor.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Size;

import com.android.camera.SessionMediaManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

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
import app.camera.util.AlignmentUtil;
import app.camera.util.ImageEncoder;
import app.camera.util.ImageSize;
import app.camera.util.MirrorUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import app.frame.CaptureResultInfo;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.BeautifyProcessor;
import app.portrait.LdcImageProcessor;
import app.portrait.MfnrImageProcessor;
import app.portrait.SuperResolutionProcessor;
import app.portrait.UwFusionProcessor;
import camera.control.CropRegionSupplier;
import logging.Log2;
import scene.SceneData;
import com.google.common.base.Optional;
import observable.BooleanValueProvider;
import app.device.CameraInfo;

/**
 * The class to process images from dual camera.
 **/
public class ImageFusionProcessor implements BokehCaptureListener, app.portrait.ImageProcessor.ProcessorCallback, ImageProcessor2.YuvCallback {
    /** This tag is used for logging. */
    private final Log2.LogTag logger = new Log2.LogTag(
            "UWFusionInAppImgSav");

    /**
     * Dispatcher that wraps the pipeline passed to the constructor; it carries frames in for
     * conversion and carries the final buffer out for compression and saving.
     */
    private final ImageProcessor2 taskDispatcher;
    private final CameraActivity2 session;
    private final CameraInfo settingsProvider;
    /**
     * Set by onError or onCaptureError and cleared only by startSession; while it is true, the
     * callbacks log and return instead of touching processor.
     */
    private boolean hasError = false;
    /**
     * Per-session pool created in startSession. The error paths and the final save set it to null
     * when they take it, and onError then finds it null and skips a second teardown.
     */
    private ExecutorService executor;
    /**
     * Stage that is running now. Each follow-up stage releases it and replaces it inside the
     * executor runnable.
     */
    private app.portrait.ImageProcessor processor;
    /**
     * Timestamp, width and height of the first MAIN frame seen by addImageForRole; onYuvReady
     * matches all three to find that frame's YUV buffer.
     */
    private long firstTimestamp = -1;
    private int firstWidth = 0;
    private int firstHeight = 0;
    /**
     * Set on the first MAIN frame so that later MAIN frames do not overwrite the recorded
     * first-frame identity.
     */
    private boolean firstMainCaptured;
    /**
     * Index into evValues for the next MAIN frame. It counts up once per main frame and returns to
     * 0 in teardown.
     */
    private int captureCount = 0;
    private List<Float> evValues;
    /**
     * Maps main-frame timestamps to their EV. onYuvReady treats any timestamp missing from this
     * map as aux with EV 0.
     */
    private HashMap<Long, Float> evByTimestamp;
    /**
     * Maps main-frame timestamps to their order of arrival. A missing entry marks the frame as AUX
     * with index 0.
     */
    private HashMap<Long, Integer> captureIndexByTimestamp;
    /**
     * Wall-clock time at construction, passed to the ImageShadowTask that startSession registers.
     */
    private final long startTime;
    /**
     * Shadow task registered in startSession. The final save and both error paths finish it with
     * result -1 and set it to null.
     */
    private ImageShadowTask saveRequest;
    /**
     * The capture_data map given to startSession; fillResultParams, fillLegacyParams and the final
     * save read session settings from it by key.
     */
    private HashMap<Short,Object> processParams = null;
    /**
     * Incremented before each follow-up stage starts; it prefixes the names of the dump files so
     * that stage inputs and outputs sort in order.
     */
    private int processStep = 0;
    /**
     * Pending-stage flags. getAndSet(false) consumes each one, so a stage is launched at most once
     * until its flag is set again. Only uwFusionPending is set again, by startSession; the other
     * four get their values only in the constructor.
     */
    private AtomicBoolean ldcPending;
    private AtomicBoolean superResPending;
    private AtomicBoolean beautifyPending;
    private AtomicBoolean aiPortraitPending;
    private AtomicBoolean uwFusionPending;
    /**
     * Descriptor of the first main frame. Stage outputs rewrite its size and stride, collect
     * pass/fail extras and watermark text in it, and it goes with the final buffer to
     * compressAndSave.
     */
    public YuvToProcess currentFrame;
    /**
     * Aux YUV bytes and their descriptor, held back while UW fusion is pending. Only the most
     * recent aux frame is kept, and the UW fusion stage consumes it.
     */
    private byte[] auxYuv;
    private YuvToProcess auxImage;

    /**
     * lock guards processor, hasError and executor on the callback paths. The stage runnables on
     * executor take it too while they change processor.
     */
    private final Object lock;

    /**
     * Instantiates the processor.
     *  @param taskDispatcher  The pipeline on which processing will run.
     * @param imageExecutor   The executor for handling tasks results.
     * @param context         The current context.
     */
    public ImageFusionProcessor(final ImagePipeline taskDispatcher,
                                final Executor imageExecutor, final CameraActivity2 context,
                                final DialogManager.DialogState dialogState,
                                final CameraControl.FrameDataListener frameDataCallback) {
        // Passes this object as the YuvCallback, so YUV buffers produced by the pipeline come back
        // to onYuvReady.
        this.taskDispatcher = new TaskDispatcher(context, dialogState,
                frameDataCallback, taskDispatcher, imageExecutor, this);
        session = context;
        // LDC, beautify, super-resolution and AI portrait are enabled or skipped once, from
        // feature checks against the activity, when this object is built.
        ldcPending = new AtomicBoolean(LdcImageProcessor.isCorrectionEnabled(
                context));
        beautifyPending = new AtomicBoolean(BeautifyProcessor.isEnabledFor(
                context));
        superResPending = new AtomicBoolean(
                SuperResolutionProcessor.supportsSuperResolution(context));

        lock = new Object();
        startTime = System.currentTimeMillis();
        // Source of the camera info on which startSession registers the shadow task.
        this.settingsProvider = taskDispatcher.getCameraInfo();
        aiPortraitPending = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(
                context));

        evByTimestamp = new HashMap<>();
        captureIndexByTimestamp = new HashMap<>();
        captureCount = 0;
        // UW fusion is never pending at construction; startSession sets this flag for the MFNR and
        // LDC-first paths.
        uwFusionPending = new AtomicBoolean(false);
    }

    /**
     * Frames that arrive here are closed at once and not processed; this processor takes frames
     * through addImageForRole.
     */
    @Override
    public void addFullSizeImage(ImageFrame frame, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        if(frame != null) {
            frame.close();
        }
    }

    /**
     * Tells the current stage that it may start taking input frames. Nothing happens when no stage
     * exists yet.
     */
    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            if (processor != null) {
                if (!hasError) {
                    Log2.debug(logger, "onCaptureStart");
                    processor.readyForInputFrame();
                } else {
                    Log2.warn(logger,"Processor already error and released before, ignore onCaptureStart.");
                }
            }
        }
    }

    @Override
    public void onSemaphoreReady(Semaphore semaphore) {
    }

    /**
     * Aborts the session on a capture failure, at most once. It does nothing when no stage or
     * executor exists, and it skips repeat calls once hasError is set.
     */
    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if (processor == null || executor == null) {
                return;
            }
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore onCaptureError.");
                return;
            }

            Log2.error(logger, "onCaptureError");
            hasError = true;
            // The executor is taken and the field cleared under lock, so onError and a later save
            // path find it null and do not start a second teardown.
            final ExecutorService exec = executor;
            executor = null;
            // Teardown runs on the session executor: report failure to the activity, finish the
            // shadow task, then abort and release the stage.
            exec.execute(new Runnable() {

                @Override
                public void run() {
                    session.finishWithFailure(-1);

                    if (saveRequest != null) {
                        saveRequest.getListener().setResult(-1);
                        saveRequest.getListener().finish();
                        saveRequest = null;
                    }
                    processor.abort();
                    processor.release();
                    processor = null;

                    // Clearing the maps and shutting the executor down happen on a separate pool
                    // thread. shutdown only stops new tasks and lets this running task finish.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(
                            new Runnable() {

                                @Override
                                public void run() {
                                    if (evValues != null) {
                                        evValues.clear();
                                        evValues = null;
                                    }
                                    if (evByTimestamp != null) {
                                        evByTimestamp.clear();
                                        evByTimestamp = null;
                                    }
                                    if (captureIndexByTimestamp != null) {
                                        captureIndexByTimestamp.clear();
                                        captureIndexByTimestamp = null;
                                    }
                                    captureCount = 0;
                                    if (processParams != null) {
                                        processParams.clear();
                                        processParams = null;
                                    }
                                    auxYuv = null;
                                    auxImage = null;
                                    if (processParams != null) {
                                        processParams.clear();
                                        processParams = null;
                                    }
                                    exec.shutdown();
                                    Log2.debug(logger,"ExecutorService shutdown");
                                }
                            }
                    );
                }
            });
        }
    }

    /**
     * Tags MAIN frames before they enter the pipeline; aux frames pass through untagged.
     */
    @Override
    public void addImageForRole(ImageFrame frame, ListenableFuture<TotalCaptureResultInfo> resultFuture, CameraControl.CameraRole captureStage){
        if (frame != null) {
            if (captureStage == CameraControl.CameraRole.MAIN) {
                if (!firstMainCaptured) {
                    firstMainCaptured = true;
                    firstTimestamp = frame.getTimestamp();
                    firstWidth = frame.getWidth();
                    firstHeight = frame.getHeight();
                }
                // MAIN frame n takes evValues[n] and index n. For example, with evValues [0.0,
                // -2.0, 2.0], the second main frame gets EV -2.0 and index 1. A fourth main frame
                // would make get() throw, and evValues is null until startSession runs.
                evByTimestamp.put(frame.getTimestamp(), evValues.get(captureCount));
                captureIndexByTimestamp.put(frame.getTimestamp(), captureCount);
                captureCount++;
            }
            // Every non-null frame, main or aux, goes to the pipeline, which returns it later as a
            // YUV buffer through onYuvReady.
            taskDispatcher.processCapture(frame, Optional.absent(), resultFuture);
        }
    }

    /**
     * Receives each converted YUV buffer from ResultCallback. It completes the descriptor's
     * capture fields and routes the buffer to the current stage or to the aux cache.
     */
    @Override
    public void onYuvReady(byte[] yuvData, YuvToProcess yuvToProcess) {
        Log2.debug(logger, "onYUVImageAvailable : size = " + yuvData.length
                + ", yuv_to_process = " + yuvToProcess.toString());

        synchronized (lock) {
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }

            boolean isFirstMainFrame = false;

            // A buffer that arrives while no stage exists is dropped without a log line.
            if (processor != null) {
                // set ev_value & capture_index
                if (evByTimestamp.containsKey(yuvToProcess.timestamp)) {
                    yuvToProcess.evValue = evByTimestamp.get(yuvToProcess.timestamp);
                    Log2.debug(logger, "set main cam ev_value mapping: timestamp = "
                            + yuvToProcess.timestamp + ", ev_value = "
                            + yuvToProcess.evValue);
                } else {
                    yuvToProcess.evValue = 0.0F;
                    Log2.debug(logger, "set aux cam ev_value mapping: timestamp = "
                            + yuvToProcess.timestamp + ", ev_value = "
                            + yuvToProcess.evValue);
                }
                if (captureIndexByTimestamp.containsKey(yuvToProcess.timestamp)) {
                    yuvToProcess.captureStage = CameraControl.CameraRole.MAIN;
                    yuvToProcess.captureIndex = captureIndexByTimestamp.get(yuvToProcess.timestamp);
                    Log2.debug(logger, "set main cam capture_index mapping: timestamp = "
                            + yuvToProcess.timestamp + ", capture_index = "
                            + yuvToProcess.captureIndex);
                } else {
                    yuvToProcess.captureStage = CameraControl.CameraRole.AUX;
                    yuvToProcess.captureIndex = 0;
                    Log2.debug(logger, "set aux cam capture_index mapping: timestamp = "
                            + yuvToProcess.timestamp + ", capture_index = "
                            + yuvToProcess.captureIndex);
                }
                // set ISO, exposure_time; a metadata failure is a capture error
                try {
                    // Blocks the callback, while holding lock, for up to 3000 ms waiting for the
                    // frame's capture result.
                    CaptureResultInfo metadata = yuvToProcess.resultFuture.get(3000L, TimeUnit.MILLISECONDS);

                    // ISO speed with the post-RAW sensitivity boost applied
                    int isoSpeed = -1;
                    // isoSpeed stays -1 when the sensor sensitivity is missing, and the boost step
                    // is then skipped.
                    Integer iso = metadata.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (iso != null) {
                        Log2.debug(logger, "iso_speed = " + iso);
                        isoSpeed = iso;
                    } else {
                        Log2.error(logger, "get iso_speed fail (timestamp "
                                + yuvToProcess.timestamp + ")");
                    }
                    if (isoSpeed != -1) {
                        Integer isoBoost = metadata.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                        if (isoBoost != null) {
                            Log2.debug(logger, "iso_boost = " + isoBoost);
                            // The post-RAW boost is a percentage where 100 means no change. For
                            // example, sensitivity 400 with boost 150 gives 400 * 150 / 100.0 =
                            // 600.
                            isoSpeed = (int) (isoSpeed * isoBoost / 100.0f);
                        } else {
                            Log2.error(logger, "get iso_boost fail (timestamp "
                                    + yuvToProcess.timestamp + ")");
                        }
                    }
                    yuvToProcess.iso = isoSpeed;
                    // When the exposure time is missing, exposureTimeNs keeps whatever value the
                    // descriptor already had.
                    Long exposureTime = metadata.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (exposureTime != null) {
                        Log2.debug(logger, "exposure_time = " + exposureTime);
                        yuvToProcess.exposureTimeNs = exposureTime;
                    } else {
                        Log2.error(logger, "get exposure_time fail (timestamp "
                                + yuvToProcess.timestamp + ")");
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    Log2.errorWithException(logger, "get metadata fail (timestamp "
                            + yuvToProcess.timestamp + "): ", e);
                    // Metadata that cannot be read aborts the whole session, and the buffer is not
                    // added. The nested onCaptureError call can take lock again because Java
                    // monitors are reentrant.
                    onCaptureError();
                    return;
                }

                // check first main camera image
                if(yuvToProcess.timestamp == firstTimestamp
                        && yuvToProcess.width == firstWidth
                        && yuvToProcess.height == firstHeight){
                    // Both timestamp and size must match, so a buffer of a different size with the
                    // same timestamp is not treated as the first main frame.
                    isFirstMainFrame = true;
                }else {
                    isFirstMainFrame = false;
                }
                // The first main frame is matched on the timestamp and size recorded by
                // addImageForRole. It becomes currentFrame, the frame that every later stage and
                // the final save are written against.
                yuvToProcess.firstFrame = isFirstMainFrame;
                if(isFirstMainFrame) {
                    currentFrame = yuvToProcess;
                }
                // While UW fusion is still pending, aux buffers are held back rather than sent to
                // the running stage (MFNR or LDC), so they reach only UwFusionProcessor.
                boolean isUwFusionPending = false;
                synchronized (uwFusionPending) {
                    isUwFusionPending = uwFusionPending.get();
                }
                if(isUwFusionPending && yuvToProcess.captureStage == CameraControl.CameraRole.AUX){
                    Log2.debug(logger, "onYUVImageAvailable : cache aux image = "
                            + yuvData.length
                            + ", aux yuv_to_process = "
                            + yuvToProcess.toString());
                    auxYuv = yuvData;
                    auxImage = yuvToProcess;
                }else {
                    // Main buffers, and aux buffers once UW fusion is no longer pending, go to the
                    // current stage.
                    processor.addFrame(yuvToProcess, yuvData);
                }
                // Under a feature flag, each buffer is also written out as a quality-100 JPEG;
                // main-frame names add exposure time and ISO.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    String cam = "unknow";
                    switch (yuvToProcess.captureStage) {
                        case MAIN:
                            cam = "main";
                            break;
                        case AUX:
                            cam = "aux";
                            break;
                    }
                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                            yuvToProcess.width, yuvToProcess.height,
                            yuvToProcess.rowStride, yuvToProcess.cropRect, 100);
                    switch (yuvToProcess.captureStage) {
                        case MAIN:
                            SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                                    String.format("%s_%dx%d_%s_%d_ET%d_ISO%d.jpg",
                                            session.getTitle(),
                                            yuvToProcess.width, yuvToProcess.height, cam,
                                            yuvToProcess.captureIndex, yuvToProcess.exposureTimeNs, yuvToProcess.iso),
                                            session.getTitle(), true);
                            break;
                        default:
                            SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                                    String.format("%s_%dx%d_%s_%d.jpg",
                                            session.getTitle(),
                                            yuvToProcess.width, yuvToProcess.height, cam,
                                            yuvToProcess.captureIndex),
                                            session.getTitle(), true);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marks capture as complete by moving progress to 50, unless the session has already failed.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (hasError) {
                Log2.warn(logger,"Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }
        // update 50%, got all image successfully
        session.setProgress(50);
    }

    /**
     * Builds the start parameters for a follow-up stage. Size and stride come from the given
     * image; camera config, faces, AE region and other settings are copied from processParams.
     * Keys -497, -504 and -505 must be present: the float unboxing and the config dereference
     * throw otherwise.
     */
    private void fillResultParams(HashMap<Short, Object> image_info, YuvToProcess image) {
        // fill resolution param
        image_info.put((short) -255, image.width);
        image_info.put((short) -254, image.height);
        image_info.put((short) -253, image.rowStride);
        image_info.put((short) -252,
                (String) processParams.get((short) -505));

        // fill camera settings param
        CameraConfig cam_info = (CameraConfig) processParams
                .get((short) -504);
        image_info.put((short) -510, cam_info);

        // fill pipeline settings param
        float cam_sdr_mode = (float) processParams
                .get((short) -497);
        image_info.put((short) -251, cam_sdr_mode);
        // The zoom region is recomputed from the config's active array size and the value stored
        // under -497, not read from processParams.
        Rect effectiveZoomRegion = new CropRegionSupplier(cam_info.getActiveArraySize(), new BooleanValueProvider<>(cam_sdr_mode)).get();
        image_info.put((short) -509,effectiveZoomRegion);

        // fill faces param
        Face[] faces = (Face[]) processParams
                .get((short) -499);
        image_info.put((short) -511, faces);

        CameraConfig cam_capability = (CameraConfig)processParams
                .get((short) -510);
        image_info.put((short) -508, cam_capability);

        Rect mAEROI = (Rect) processParams
                .get((short) -498);
        image_info.put((short) -507, mAEROI);
    }

    /**
     * Builds the MFNR start parameters from processParams alone. Frame size comes from the
     * ImageSize under -509, not from a captured frame, so this can run before any buffer arrives.
     */
    private void fillLegacyParams(HashMap<Short, Object> mfnr_image_info) {
        // fill resolution param
        ImageSize size = (ImageSize) processParams
                .get((short) -509);
        mfnr_image_info.put((short) -254,
                size.getWidth());
        mfnr_image_info.put((short) -253,
                size.getHeight());
        // fill cropped stride param
        CameraConfig cam_info = (CameraConfig) processParams
                .get((short) -504);
        // Stride is the width passed through AlignmentUtil.alignUp with the camera config's Y
        // stride.
        mfnr_image_info.put((short) -252,
                AlignmentUtil.alignUp(size.getWidth(), cam_info.getYStride()));
        // fill image format param
        mfnr_image_info.put((short) -251,
                ImageFormat.NV21);
        mfnr_image_info.put((short) -250,
                (Integer) processParams
                        .get((short) -496));
        mfnr_image_info.put((short) -249,
                0);
        mfnr_image_info.put((short) -248,
                8);
        mfnr_image_info.put((short) -247,
                (Integer) processParams
                        .get((short) -501));
        mfnr_image_info.put((short) -237,
                (float) processParams
                        .get((short) -493));
        // fill scene param
        mfnr_image_info.put((short) -236,
                (SceneData)processParams
                        .get((short) -492));
        mfnr_image_info.put((short) -246,
                (String)processParams
                        .get((short) -500));
        //fill evValue
        mfnr_image_info.put((short) -245,
                evValues);
        mfnr_image_info.put((short) -242,
                (String)processParams
                        .get((short) -505));
        mfnr_image_info.put((short) -241,
                cam_info);
        float cam_sdr_mode = (float) processParams
                .get((short) -497);
        mfnr_image_info.put((short) -240,
                cam_sdr_mode);
        Rect mfnr_effectiveZoomRegion = new CropRegionSupplier(cam_info.getActiveArraySize(), new BooleanValueProvider<>(cam_sdr_mode)).get();
        mfnr_image_info.put((short) -243,
                mfnr_effectiveZoomRegion);
        // fill faces param
        mfnr_image_info.put((short) -244,
                (Face[])processParams
                        .get((short) -499));
        mfnr_image_info.put((short) -239,
                (CameraConfig)processParams
                        .get((short) -510));
        Rect mAEROI = (Rect) processParams
                .get((short) -498);
        mfnr_image_info.put((short) -238, mAEROI);
    }

    /**
     * Called when a stage finishes. It applies the stage's size change and status to currentFrame,
     * then starts the next pending stage or, when none is left, saves the result and ends the
     * session.
     */
    @Override
    public void onImageProcessed(final byte[] yuvData, HashMap<Short,Object> data) {
        Log2.debug(logger, "onProcessDone: " + "yuvData = " + yuvData.length
                + ", data = " + (data != null ? data.toString() : null)
                + ", mProcessStep = " + processStep);
        synchronized (lock) {
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore onProcessDone");
                return;
            }
            // A stage that changes the image size reports the new Size under -1023. currentFrame
            // is updated so that later stages and the save read the buffer correctly.
            if (data.containsKey((short) -1023)) {
                Size size = (Size) data.get((short) -1023);
                Integer roiStride = (Integer) data.get((short) -1022);
                Log2.debug(logger, "onProcessDone: update yuv before = " +
                        currentFrame.toString());
                currentFrame.width = size.getWidth();
                currentFrame.height = size.getHeight();
                // Stride falls back to the width when -1022 is missing or not positive. For
                // example, a Size of 4000x3000 with no stride gives rowStride 4000.
                currentFrame.rowStride = (roiStride != null && roiStride > 0) ? roiStride : size.getWidth();
                Log2.debug(logger, "onProcessDone: update yuv after = " +
                        currentFrame.toString());
            }
            // Each stage block below matches on the stage's marker object under -4095. It stores 1
            // or 0 in currentFrame.extras under the int key from -4094, and may dump the output
            // and add a watermark line.
            if (data.containsKey((short) -4095)
                    && MfnrImageProcessor.SENTINEL
                    .equals(data.get((short) -4095))) {
                // statistics result
                boolean statusSatisfied = false;
                // A missing -767 counts as not satisfied, so the recorded status is 0.
                if (data.containsKey((short) -767)) {
                    statusSatisfied = (boolean) data.get((short) -767);
                }
                if (data.containsKey((short) -4094)) {
                    currentFrame.extras.put((int) data.get((short) -4094),
                            statusSatisfied ? 1 : 0);
                }
                // DUMP SIMULATION OUTPUT DATA
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                    Log2.debug(logger, "DUMP IMAGE-REFINER SIMULATION OUTPUT DATA");
                    if (data.containsKey((short) -757)) {
                        SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get(
                                (short) -757),
                                "params.txt",session.getTitle(), true);
                    }
                    if(data.containsKey((short) -752)) {
                        SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get(
                                (short) -752),
                                String.format("%d_%s_IMAGE-REFINER_iq-debug-info.txt",
                                        processStep, session.getTitle()),
                                        session.getTitle(), true);
                    }
                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                            currentFrame.width, currentFrame.height,
                            currentFrame.rowStride, currentFrame.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                            String.format("%d_%s_IMAGE-REFINER_%s_output.jpg",
                                    processStep,
                                    session.getTitle(),
                                    statusSatisfied ? "OK" : "FAIL"),
                                    session.getTitle(), true);
                }
                // SHOW WATERMARK
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    currentFrame.watermarked = true;
                    currentFrame.algorithmInfo.add(String.format("Morpho - Image Refiner: %s\n",
                            statusSatisfied ? "PASS" : "FAIL"));
                }
            }
            if (data.containsKey((short) -4095)
                    && LdcImageProcessor.MARKER
                        .equals(data.get((short) -4095))) {
                // statistics result
                boolean statusSatisfied = false;
                if (data.containsKey((short) -767)) {
                    statusSatisfied = (boolean) data.get((short) -767);
                }
                if (data.containsKey((short) -4094)) {
                    currentFrame.extras.put((int) data.get((short) -4094),
                            statusSatisfied ? 1 : 0);
                }
                // DUMP SIMULATION OUTPUT DATA
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.debug(logger, "DUMP LDC SIMULATION OUTPUT DATA");
                    if(data.containsKey((short) -757)) {
                        SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get(
                                (short) -757),
                                String.format("%d_%s_LDC_sim.txt",processStep, session.getTitle()),
                                session.getTitle(), true);
                    }
                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                            currentFrame.width, currentFrame.height,
                            currentFrame.rowStride, currentFrame.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                            String.format("%d_%s_LDC_%s_output.jpg",
                                    processStep,
                                    session.getTitle(),
                                    statusSatisfied ? "OK" : "FAIL"),
                                    session.getTitle(), true);
                }
                // SHOW WATERMARK
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    currentFrame.watermarked = true;
                    currentFrame.algorithmInfo.add(String.format("Jiigan - LDC: %s\n",
                            statusSatisfied ? "PASS" : "FAIL"));
                }
            }
            // The UW fusion block also reads -768, which picks the third label that its dump name
            // and watermark text use.
            if (data.containsKey((short) -4095)
                    && UwFusionProcessor.sLock
                        .equals(data.get((short) -4095))) {
                // statistics result
                boolean statusIgnored = false;
                if (data.containsKey((short) -768)) {
                    statusIgnored = (boolean) data.get((short) -768);
                }
                boolean statusSatisfied = false;
                if (data.containsKey((short) -767)) {
                    statusSatisfied = (boolean) data.get((short) -767);
                }
                if (data.containsKey((short) -4094) ) {
                    currentFrame.extras.put((int) data.get((short) -4094),
                            (statusSatisfied? 1 : 0));
                }
                // DUMP SIMULATION OUTPUT DATA
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.debug(logger, "DUMP UW-FUSION SIMULATION OUTPUT DATA");
                    if(data.containsKey((short) -757)) {
                        SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get(
                                (short) -757),
                                String.format("%d_%s_UW-FUSION_sim.txt",processStep, session.getTitle()),
                                session.getTitle(), true);
                    }
                    if(data.containsKey((short) -754)) {
                        SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get(
                                (short) -754),
                                String.format("%d_%s_CaliData.bin", processStep, session.getTitle()),
                                session.getTitle(), true);
                    }
                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                            currentFrame.width, currentFrame.height,
                            currentFrame.rowStride, currentFrame.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                            String.format("%d_%s_UW-FUSION_%s_output.jpg",
                                    processStep,
                                    session.getTitle(),
                                    statusSatisfied ? "OK" : statusIgnored ? "FAIL" : "IGNORED"),
                                    session.getTitle(), true);
                }
                // SHOW WATERMARK
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    currentFrame.watermarked = true;
                    currentFrame.algorithmInfo.add(String.format("Jiigan - Capture Fusion: %s\n",
                            statusSatisfied ? "PASS" : statusIgnored ? "FAIL" : "IGNORED"));
                }
            }
            if (data.containsKey((short) -4095)
                    && BeautifyProcessor.beautifyKey
                        .equals(data.get((short) -4095))) {
                // statistics result
                boolean statusSatisfied = false;
                if (data.containsKey((short) -767)) {
                    statusSatisfied = (boolean) data.get((short) -767);
                }
                if (data.containsKey((short) -4094)) {
                    currentFrame.extras.put((int) data.get((short) -4094),
                            statusSatisfied ? 1 : 0);
                }
                // DUMP SIMULATION OUTPUT DATA
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.debug(logger, "DUMP BEAUTY SIMULATION OUTPUT DATA");
                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                            currentFrame.width, currentFrame.height,
                            currentFrame.rowStride, currentFrame.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            jpegData,
                            String.format("%d_%s_BEAUTY_%s_output.jpg",
                                    processStep,
                                    session.getTitle(),
                                    statusSatisfied ? "OK" : "FAIL"),
                                    session.getTitle(), true);
                }
                // SHOW WATERMARK
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    currentFrame.watermarked = true;
                    currentFrame.algorithmInfo.add(String.format("Jiigan - Beauty: %s\n",
                            statusSatisfied ? "PASS" : "FAIL"));
                }
            }
            // Unlike the other blocks, the AI portrait block writes the -757 payload even when no
            // feature flag is on.
            if (data.containsKey((short) -4095)
                    && AISuperPortraitProcessor.algorithmKey
                        .equals(data.get((short) -4095))) {
                if(data.containsKey((short) -757)) {
                    SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get(
                            (short) -757),
                            String.format("%d_%s_%dx%d.txt",
                                    processStep, session.getTitle(),
                                    currentFrame.width, currentFrame.height),
                                    session.getTitle(), true);
                }

                // statistics result
                boolean statusSatisfied = false;
                if (data.containsKey((short) -767)) {
                    statusSatisfied = (boolean) data.get((short) -767);
                }
                if (data.containsKey((short) -4094)) {
                    currentFrame.extras.put((int) data.get((short) -4094),
                            statusSatisfied ? 1 : 0);
                }
                // DUMP SIMULATION OUTPUT DATA
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    Log2.debug(logger, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");
                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                            currentFrame.width, currentFrame.height,
                            currentFrame.rowStride, currentFrame.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                            String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg",
                                    processStep, session.getTitle(),
                                    statusSatisfied ? "OK" : "FAIL"),
                                    session.getTitle(), true);
                }
                // SHOW WATERMARK
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    currentFrame.watermarked = true;
                    currentFrame.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n", statusSatisfied ? "PASS" : "FAIL"));
                }
            }
            if (data.containsKey((short) -4095)
                    && SuperResolutionProcessor.sLock
                        .equals(data.get((short) -4095))) {
                // statistics result
                boolean statusSatisfied = false;
                if (data.containsKey((short) -767)) {
                    statusSatisfied = (boolean) data.get((short) -767);
                }
                if (data.containsKey((short) -4094)) {
                    currentFrame.extras.put((int) data.get((short) -4094),
                            statusSatisfied ? 1 : 0);
                }
                // DUMP SIMULATION OUTPUT DATA
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                    Log2.debug(logger, "DUMP SUPER-RESOLUTION SIMULATION OUTPUT DATA");
                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                            currentFrame.width, currentFrame.height,
                            currentFrame.rowStride, currentFrame.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                            String.format("%d_%s_SUPER-RESOLUTION_%s_output.jpg",
                                    processStep, session.getTitle(),
                                    statusSatisfied ? "OK" : "FAIL"),
                                    session.getTitle(), true);
                }
                // SHOW WATERMARK
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    currentFrame.watermarked = true;
                    currentFrame.algorithmInfo.add(String.format("Morpho - Super Resolutioin: %s\n",
                            statusSatisfied ? "PASS" : "FAIL"));
                }
            }
            // Stage order is fixed by the order of these checks: LDC, UW fusion, beautify, AI
            // portrait, then super-resolution. One callback launches at most one stage and
            // returns, and the next stage's own callback moves the chain on.
            if (processor != null) {
                final ExecutorService exec = executor;
                // Locking the flag makes checking it and clearing it one step, so LDC is launched
                // only once even if two callbacks race.
                synchronized (ldcPending) {
                    if (ldcPending.getAndSet(false)) {
                        Log2.debug(logger, "onProcessDone: run LDC");
                        // start LdcImageProcessor
                        exec.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                if (hasError) {
                                    return;
                                }
                                // The previous stage is released before the next one starts;
                                // processStep is raised first, so the input dump shares the step
                                // number with the output dump that follows.
                                processor.release();
                                processor = null;
                                processStep++;
                                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                    Log2.debug(logger, "DUMP LDC SIMULATION INPUT DATA");
                                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                                            currentFrame.width, currentFrame.height,
                                            currentFrame.rowStride, currentFrame.cropRect, 100);
                                    SessionMediaManager.dumpByteArrayDataToFolder(
                                            jpegData,
                                            String.format("%d_%s_LDC_input.jpg",
                                                    processStep, session.getTitle()),
                                            session.getTitle(), true);
                                }
                                processor = new LdcImageProcessor(ImageFusionProcessor.this, session);
                                HashMap<Short, Object> ldc_image_info = new HashMap<Short, Object>();
                                // Start parameters are built from currentFrame after any size
                                // update above, so LDC sees the previous stage's output size.
                                fillResultParams(ldc_image_info, currentFrame);
                                processor.start(ldc_image_info);
                                processor.readyForInputFrame();
                                // The previous stage's output bytes become LDC's only input.
                                processor.addFrame(currentFrame,yuvData);
                                }
                            }
                        });
                        // Returning here keeps executor set, so the launched stage's own
                        // completion can still start the next stage or the save.
                        return;
                    }
                }
                synchronized (uwFusionPending) {
                    if (uwFusionPending.getAndSet(false)) {
                        Log2.debug(logger, "onProcessDone: run UW-FUSION");
                        // UW fusion needs a cached aux buffer. Without one, onError(-5) tears the
                        // session down while processor and executor are still set.
                        if(auxYuv == null || auxImage == null) {
                            Log2.error(logger, "onProcessDone Error: AUX image is not available.");
                            onError(-5);
                            return;
                        }
                        // start UwFusionProcessor
                        exec.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                if (hasError) {
                                    return;
                                }
                                processor.release();
                                processor = null;
                                processStep++;
                                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                    Log2.debug(logger, "DUMP UW-FUSION SIMULATION INPUT DATA");
                                    SessionMediaManager.dumpByteArrayDataToFolder(yuvData,
                                            String.format("%d_%s_UW-Fusion_main_input_%dx%d.nv21",
                                                    processStep, session.getTitle(),
                                                    currentFrame.rowStride, currentFrame.height),
                                            session.getTitle(), true);
                                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                                            currentFrame.width, currentFrame.height,
                                            currentFrame.rowStride, currentFrame.cropRect, 100);
                                    SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                                            String.format("%d_%s_UW-Fusion_main_input.jpg",
                                                    processStep, session.getTitle()),
                                            session.getTitle(), true);
                                    SessionMediaManager.dumpByteArrayDataToFolder(auxYuv,
                                            String.format("%d_%s_UW-Fusion_aux_input_%dx%d.nv21",
                                                    processStep, session.getTitle(),
                                                    auxImage.rowStride, auxImage.height),
                                            session.getTitle(), true);
                                    byte[] jpegAuxData = ImageEncoder.compressToJpeg(auxYuv,
                                            auxImage.width, auxImage.height,
                                            auxImage.rowStride, auxImage.cropRect, 100);
                                    SessionMediaManager.dumpByteArrayDataToFolder(jpegAuxData,
                                            String.format("%d_%s_UW-Fusion_aux_input.jpg",
                                                    processStep, session.getTitle()),
                                            session.getTitle(), true);
                                }
                                // UW fusion here takes two frames and starts from processParams
                                // directly, not from fillResultParams.
                                processor = new UwFusionProcessor(ImageFusionProcessor.this,
                                        2);
                                processor.start(processParams);
                                processor.readyForInputFrame();
                                // The main output goes in first and the cached aux buffer second;
                                // the cache is then dropped so no later step can reuse it.
                                processor.addFrame(currentFrame,yuvData);
                                processor.addFrame(auxImage,auxYuv);
                                auxYuv = null;
                                auxImage = null;
                                }
                            }
                        });
                        return;
                    }
                }
                synchronized (beautifyPending) {
                    if (beautifyPending.getAndSet(false)) {
                        Log2.debug(logger, "onProcessDone: run beautify");
                        // start BeautifyProcessor
                        exec.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                if (hasError) {
                                    return;
                                }
                                processor.release();
                                processor = null;
                                processStep++;
                                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                    Log2.debug(logger, "DUMP BEAUTY SIMULATION INPUT DATA");
                                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                                            currentFrame.width, currentFrame.height,
                                            currentFrame.rowStride, currentFrame.cropRect, 100);
                                    SessionMediaManager.dumpByteArrayDataToFolder(
                                            jpegData,
                                            String.format("%d_%s_BEAUTY_input.jpg",
                                                    processStep, session.getTitle()),
                                            session.getTitle(), true);
                                }
                                // Beautify follows the same pattern as LDC: parameters from the
                                // updated currentFrame, then the previous output as its only
                                // frame.
                                processor = new BeautifyProcessor(ImageFusionProcessor.this,
                                        session);
                                HashMap<Short, Object> beautify_image_info = new HashMap<>();
                                fillResultParams(beautify_image_info, currentFrame);
                                processor.start(beautify_image_info);
                                processor.readyForInputFrame();
                                processor.addFrame(currentFrame,yuvData);
                                }
                            }
                        });
                        return;
                    }
                }
                synchronized (aiPortraitPending) {
                    if (aiPortraitPending.getAndSet(false)) {
                        Log2.debug(logger, "onProcessDone: run ai super portrait");
                        // start AISuperPortraitProcessor
                        exec.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                if (hasError) {
                                    return;
                                }
                                processor.release();
                                processor = null;
                                processStep++;
                                // The AI portrait input dump comes after addFrame and has no step
                                // number in its file name.
                                processor = new AISuperPortraitProcessor(ImageFusionProcessor.this,
                                        session);
                                HashMap<Short, Object> ai_portrait_image_info = new HashMap<Short, Object>();
                                fillResultParams(ai_portrait_image_info, currentFrame);
                                processor.start(ai_portrait_image_info);
                                processor.readyForInputFrame();
                                processor.addFrame(currentFrame,yuvData);
                                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                                    Log2.debug(logger, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");
                                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                                            currentFrame.width, currentFrame.height,
                                            currentFrame.rowStride, currentFrame.cropRect, 100);
                                    SessionMediaManager.dumpByteArrayDataToFolder(jpegData,
                                            String.format("%s_AI-SUPER-PORTRAIT_input.jpg",
                                                session.getTitle()),
                                                session.getTitle(), true);
                                }
                                }
                            }
                        });
                        return;
                    }
                }
                synchronized (superResPending) {
                    if (superResPending.getAndSet(false)) {
                        Log2.debug(logger, "onProcessDone: run super resolution");
                        // start SuperResolutionProcessor
                        exec.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                if (hasError) {
                                    return;
                                }
                                processor.release();
                                processor = null;
                                processStep++;
                                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                                    Log2.debug(logger, "DUMP SUPER-RESOLUTION SIMULATION INPUT DATA");
                                    byte[] jpegData = ImageEncoder.compressToJpeg(yuvData,
                                            currentFrame.width, currentFrame.height,
                                            currentFrame.rowStride, currentFrame.cropRect, 100);
                                    SessionMediaManager.dumpByteArrayDataToFolder(
                                            jpegData,
                                            String.format("%d_%s_SUPER-RESOLUTION_input.jpg",
                                                    processStep, session.getTitle()),
                                            session.getTitle(), true);
                                }
                                // Super-resolution is started with parameters built by
                                // fillResultParams, the same way as LDC and beautify.
                                processor = new SuperResolutionProcessor(ImageFusionProcessor.this, session);
                                HashMap < Short, Object > ldc_image_info = new HashMap<Short, Object>();
                                fillResultParams(ldc_image_info, currentFrame);
                                processor.start(ldc_image_info);
                                processor.readyForInputFrame();
                                processor.addFrame(currentFrame,yuvData);
                                }
                            }
                        });
                        return;
                    }
                }

                // No stage is pending, so this is the final save. executor is cleared so that a
                // later error callback finds it null and skips teardown.
                executor = null;
                exec.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Releases the last stage before its output bytes are handed to the save.
                        processor.release();
                        processor = null;
                        CameraConfig cam_info = (CameraConfig) processParams
                                .get((short) -504);
                        // extra capture metadata stored with the saved image
                        currentFrame.extras.put(1537, cam_info.getSensorType());
                        currentFrame.extras.put(1538, session.getCaptureMode().ordinal());
                        // The EV list is stored as its toString text, and the depth map under -491
                        // as Arrays.toString, each only when present.
                        if(evValues != null) {
                            currentFrame.extras.put(1539, evValues.toString());
                        }
                        if (processParams.containsKey((short) -491)) {
                            int[] depth_map = (int[]) processParams.get((short) -491);
                            if (depth_map != null) {
                                currentFrame.extras.put(1540, Arrays.toString(depth_map));
                            }
                        }
                        // Sends the last stage's output bytes, with currentFrame describing their
                        // size and stride, to be compressed and written.
                        taskDispatcher.compressAndSave(yuvData,currentFrame);

                        session.setProgressMessage(R.string.session_saving_image);
                        session.setProgress(75);

                        // The shadow task is finished with result -1 here, the same call the error
                        // paths make.
                        if (saveRequest != null) {
                            saveRequest.getListener().setResult(-1);
                            saveRequest.getListener().finish();
                            saveRequest = null;
                        }
                        // The per-session state is cleared off the executor, and the executor is
                        // shut down once this final task has been submitted.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (evValues != null) {
                                    evValues.clear();
                                    evValues = null;
                                }
                                if (evByTimestamp != null) {
                                    evByTimestamp.clear();
                                    evByTimestamp = null;
                                }
                                if (captureIndexByTimestamp != null) {
                                    captureIndexByTimestamp.clear();
                                    captureIndexByTimestamp = null;
                                }
                                captureCount = 0;
                                if (processParams != null) {
                                    processParams.clear();
                                    processParams = null;
                                }
                                auxYuv = null;
                                auxImage = null;
                                if (processParams != null) {
                                    processParams.clear();
                                    processParams = null;
                                }
                                exec.shutdown();
                                Log2.debug(logger,"ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Aborts the session when a stage reports an error. The teardown runs only if both processor
     * and executor are set; otherwise the call returns and hasError stays false.
     */
    @Override
    public void onError(int reason) {
        synchronized (lock) {
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore onProcessError : " + reason);
                return;
            }
            if (processor != null && executor != null) {
                Log2.error(logger, "onProcessError: " + reason);
                hasError = true;

                final ExecutorService exec = executor;
                executor = null;
                // Same teardown as onCaptureError: report failure, finish the shadow task, abort
                // and release the stage, then clear state and shut the executor down on a pool
                // thread.
                exec.execute(new Runnable() {

                    @Override
                    public void run() {
                        session.finishWithFailure(-1);

                        if (saveRequest != null) {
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
                                if (evValues != null) {
                                    evValues.clear();
                                    evValues = null;
                                }
                                if (evByTimestamp != null) {
                                    evByTimestamp.clear();
                                    evByTimestamp = null;
                                }
                                if (captureIndexByTimestamp != null) {
                                    captureIndexByTimestamp.clear();
                                    captureIndexByTimestamp = null;
                                }
                                captureCount = 0;
                                if (processParams != null) {
                                    processParams.clear();
                                    processParams = null;
                                }
                                auxYuv = null;
                                auxImage = null;
                                if (processParams != null) {
                                    processParams.clear();
                                    processParams = null;
                                }
                                exec.shutdown();
                                Log2.debug(logger,"ExecutorService shutdown");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Prepares a new capture session and must run before frames arrive. It resets the error state
     * and step counter, stores capture_data, creates the first stage and the executor, and
     * registers the shadow task.
     */
    @Override
    public void startSession(HashMap<Short, Object> capture_data) {
        synchronized (lock) {
            hasError = false;
            processStep = 0;
            processParams = capture_data;
            // Fresh maps are needed because every teardown path sets these fields to null.
            evByTimestamp = new HashMap<>();
            captureIndexByTimestamp = new HashMap<>();
            // Key -507 holds the EV list. Its size is the MFNR frame count, and addImageForRole
            // indexes it once per main frame.
            evValues = (List<Float>) capture_data
                    .get((short) -507);
            // A missing -506 key means MFNR is off.
            boolean isEnableMfnr = false;
            if (capture_data.containsKey((short) -506)) {
                isEnableMfnr = (boolean) capture_data.get((short) -506);
            }
            Log2.debug(logger, "isEnableMfnr = " + isEnableMfnr);
            if (isEnableMfnr) {
                // With MFNR first, UW fusion is queued after it, so aux buffers are cached until
                // fusion runs; a pending LDC runs between the two because onImageProcessed checks
                // LDC first.
                synchronized (uwFusionPending) {
                    uwFusionPending.set(true);
                }
                // start MfnrImageProcessor
                Log2.debug(logger, "initProcessor: run MFNR");
                // MFNR expects one frame per EV entry. For example, three EVs give a three-frame
                // MFNR that gets the three main frames.
                int num_image = evValues.size();
                processor = new MfnrImageProcessor(this, num_image);
                HashMap<Short, Object> mfnr_proc_init = new HashMap<Short, Object>();
                mfnr_proc_init.put((short) -255,
                        num_image);
                fillLegacyParams(mfnr_proc_init);
                processor.start(mfnr_proc_init);
            } else {
                // The LDC flag is consumed here when LDC runs first, so onImageProcessed will not
                // launch it again.
                boolean isLdcPending = false;
                synchronized (ldcPending) {
                    isLdcPending = ldcPending.getAndSet(false);
                }
                if (!isLdcPending) {
                    // start UwFusionProcessor
                    Log2.debug(logger, "initProcessor: run UW_FUSION");
                    // With LDC off, UW fusion runs first and takes every buffer directly; the
                    // frame count comes from -255, and unboxing throws if that key is absent.
                    processor = new UwFusionProcessor(this,
                            (int) capture_data.get((short) -255));
                    processor.start(capture_data);
                } else {
                    // LDC runs first, so UW fusion is queued after it and aux buffers wait in the
                    // cache.
                    synchronized (uwFusionPending) {
                        uwFusionPending.set(true);
                    }
                    // start LdcImageProcessor
                    Log2.debug(logger, "initProcessor: run LDC");
                    processor = new LdcImageProcessor(this, session);
                    HashMap<Short, Object> ldc_image_info = new HashMap<Short, Object>();
                    ImageSize resolutionSize = (ImageSize) capture_data
                            .get((short) -509);
                    CameraConfig cameraConfig = (CameraConfig) capture_data
                            .get((short) -504);
                    // No frame exists yet, so LDC is started from a placeholder descriptor. It has
                    // the session resolution, the aligned stride, orientation CLOCKWISE_0 and
                    // timestamp 0.
                    YuvToProcess yuvToProcess = new YuvToProcess(resolutionSize.getWidth(),
                                                    resolutionSize.getHeight(),
                                                    AlignmentUtil.alignUp(resolutionSize.getWidth(),
                                                    cameraConfig.getYStride()),
                                                    DialogManager.DialogState.CLOCKWISE_0,
                                                    0L,
                                                    null);
                    fillResultParams(ldc_image_info, yuvToProcess);
                    processor.start(ldc_image_info);
                }
            }
            // Each session gets its own cached thread pool. Stage changes, the final save and
            // error teardown all run on it, and teardown shuts it down.
            executor = Executors.newCachedThreadPool();

            // The shadow task for one image is created and registered on the executor, not on the
            // caller's thread.
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    ImagePipeline.PipelineOptions imageOptions = new ImagePipeline.PipelineOptions();
                    imageOptions.setCount(1);

                    saveRequest = new ImageShadowTask(imageOptions, session, startTime, Optional.absent());
                    settingsProvider.addShadowTask(saveRequest);
                }
            });
        }

    }

    /**
     * Receives pipeline events for each submitted task and routes them: thumbnails to the
     * activity, intermediate YUV buffers to the YuvCallback, and final encoded data to the
     * frame-data listener.
     */
    private static class ResultCallback implements ProcessingListener {
        private final CameraActivity2 session;
        private final DialogManager.DialogState dialogState;
        /**
         * The frame-data listener is held weakly, so this callback does not keep it alive; final
         * data is skipped once the listener has been collected.
         */
        private final WeakReference<CameraControl.FrameDataListener> frameDataCallbackRef;
        private final ImageProcessor2.YuvCallback yuvCallback;

        private ResultCallback(final CameraActivity2 context,
                               final DialogManager.DialogState dialogState,
                               final CameraControl.FrameDataListener frameDataCallback,
                               final ImageProcessor2.YuvCallback yuvCallback) {
            this.session = context;
            this.dialogState = dialogState;
            frameDataCallbackRef = new WeakReference<>(frameDataCallback);
            this.yuvCallback = yuvCallback;
        }

        @Override
        public void onTaskFinished(EventHeader eventHeader, ThumbnailData thumbnailData) {
            switch (eventHeader.type) {
                // The fast thumbnail is built as an ARGB_8888 bitmap from the event pixels,
                // mirrored when the session parameters ask for it, and handed over with the
                // rotation in degrees.
                case FAST_THUMBNAIL:
                    Bitmap thumbnail = Bitmap.createBitmap(thumbnailData.pixels,
                            eventHeader.size.width,
                            eventHeader.size.height,
                            Bitmap.Config.ARGB_8888);

                    if (session.getParameters().isMirrored()) {
                        thumbnail = MirrorUtil.mirrorBitmap(thumbnail,dialogState.getDegrees());
                    }
                    session.setThumbnail(thumbnail, dialogState.getDegrees());
                    break;
                // The intermediate thumbnail is rotated into a new bitmap before display, and
                // progress moves to 25.
                case INTERMEDIATE_THUMBNAIL:
                    Bitmap upThumbnail = Bitmap.createBitmap(thumbnailData.pixels,
                            eventHeader.size.width,
                            eventHeader.size.height,
                            Bitmap.Config.ARGB_8888);

                    if (session.getParameters().isMirrored()) {
                        upThumbnail = MirrorUtil.mirrorBitmap(upThumbnail,dialogState.getDegrees());
                    }
                    Matrix m = new Matrix();
                    m.postRotate(dialogState.getDegrees());

                    Bitmap rotatedBitmap = Bitmap.createBitmap(upThumbnail, 0, 0,
                            upThumbnail.getWidth(), upThumbnail.getHeight(),
                            m, true);
                    session.updateThumbnail(rotatedBitmap);
                    // Also update the progress/status message.
                    session.setProgressMessage(R.string.session_processing_image);
                    session.setProgress(25);
                    break;
            }
        }

        @Override
        public void onTaskStarted(EventHeader eventHeader) {
        }

        @Override
        public void onTaskSaved(EventHeader eventHeader, Uri uri) {
        }

        /**
         * Intermediate YUV buffers and final image data come to this callback; any other event
         * type is ignored.
         */
        @Override
        public void onTaskError(EventHeader eventHeader, ImageEvent imageEvent) {
            switch (eventHeader.type) {
                case INTERMEDIATE_YUV:
                    if (yuvCallback != null) {
                        // An INTERMEDIATE_YUV event is expected to carry a YuvEvent; the cast
                        // throws otherwise.
                        YuvEvent yuvEvent = (YuvEvent)imageEvent;
                        yuvCallback.onYuvReady(yuvEvent.data,yuvEvent.yuvToProcess);
                    }
                    break;
                case FINAL_IMAGE:
                    session.setProgress(95);
                    CameraControl.FrameDataListener frameDataCallback = frameDataCallbackRef.get();
                    if (frameDataCallback != null) {
                        frameDataCallback.onFrameData(imageEvent.data);
                    }
                    break;
            }
        }
    }

    /**
     * Pipeline adapter tied to this processor. It submits captured frames for YUV conversion and
     * submits processed buffers for compression and writing to disk.
     */
    private final class TaskDispatcher implements ImageProcessor2 {
        private final CameraActivity2 session;
        private final CameraControl.FrameDataListener frameDataCallback;
        private final ImagePipeline pipeline;
        private final Executor executor;
        private final ImageProcessor2.YuvCallback yuvCallback;
        private final DialogManager.DialogState dialogState;
        /**
         * Only the first submitted frame asks for the preview and early filmstrip stages.
         */
        private boolean firstFrameDone;
        /**
         * Every timestamp submitted so far, kept for the life of the dispatcher to detect repeats.
         */
        private final Set<Long> submittedTimestamps;

        public TaskDispatcher(final CameraActivity2 context,
                              final DialogManager.DialogState dialogState,
                              final CameraControl.FrameDataListener frameDataCallback,
                              final ImagePipeline pipeline, final Executor executor,
                              final ImageProcessor2.YuvCallback yuvCallback) {
            this.session = context;
            this.dialogState = dialogState;
            this.frameDataCallback = frameDataCallback;
            this.pipeline = pipeline;
            this.executor = executor;
            this.yuvCallback = yuvCallback;
            this.firstFrameDone = false;
            this.submittedTimestamps = new HashSet<>();
        }

        @Override
        public void processCapture(final ImageFrame frame, final Optional<ImageFrame> callback,
                                   final ListenableFuture<TotalCaptureResultInfo> resultFuture) {
            // The optional extra frame is closed unused.
            if (callback.isPresent()) {
                callback.get().close();
            }

            final ImageTask task = new ImageTask(frame,dialogState,resultFuture,frame.getCropRect());
            Set<ProcessingStage> result_stage = new HashSet<>();
            // A repeated timestamp is moved up by one. For example, two frames both stamped 100
            // are submitted as 100 and 101; the first frame is never adjusted.
            if(firstFrameDone == false) {
                firstFrameDone = true;
                result_stage.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
                result_stage.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            } else if (submittedTimestamps.contains(task.timestamp)){
                // keep task timestamps unique
                task.timestamp += 1;
            }
            submittedTimestamps.add(task.timestamp);
            // Every frame is converted to a YUV buffer, which reaches onYuvReady through
            // ResultCallback, and the frame is closed once all its tasks release it.
            result_stage.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            result_stage.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
            try {
                pipeline.receiveImage(task,executor,result_stage,session,
                        Optional.of(new ResultCallback(session, dialogState, frameDataCallback, yuvCallback)));
            } catch (InterruptedException e) {
                // Interruption while handing off to the pipeline is rethrown as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        }

        /**
         * Submits a processed buffer for compression and writing only; it asks for no preview or
         * YUV stages.
         */
        @Override
        public void compressAndSave(final byte[] yuvData, final YuvToProcess yuvToProcess) {
            Set<ProcessingStage> result_stage = new HashSet<>();
            result_stage.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            final ImageTask task = new ImageTask(yuvData,yuvToProcess);
            // The save task is stamped with wall-clock milliseconds, not with the sensor timestamp
            // of the capture.
            task.timestamp = System.currentTimeMillis();
            try {
                pipeline.receiveImage(task,executor,result_stage,session,
                        Optional.of(new ResultCallback(session, dialogState, frameDataCallback, yuvCallback)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }



}
