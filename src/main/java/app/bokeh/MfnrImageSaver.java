/*
 * Runs a multi-frame capture through noise reduction and an optional chain of follow-up stages,
 * then saves the result. addFullSizeImage tags each frame's timestamp with its EV value and
 * capture order and hands the frame to CaptureProcessor, which queues it on the ImagePipeline. The
 * pipeline's intermediate YUV comes back through ImageResultListener to onYuvReady, which attaches
 * metadata and feeds the current session. Each session reports its output to onImageProcessed,
 * which starts the next pending stage or saves and tears down. startSession must run first: it
 * sets the params, EV list, maps, session and the single-thread executor that orders stage
 * switches and teardown.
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

import app.camera.CameraActivity2;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageResult.EventHeader;
import app.camera.process.ImageResult.ImageEvent;
import app.camera.process.ImageResult.ThumbnailData;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import app.camera3.DialogManager.DialogState;
import app.camera3.FeatureFlags;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.FrameDataListener;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.BeautifyProcessor;
import app.portrait.ImageProcessor.ProcessorCallback;
import app.portrait.LdcImageProcessor;
import app.portrait.MfnrImageProcessor;
import app.portrait.SuperResolutionProcessor;

import logging.Log2;
import app.device.CameraInfo;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.Arrays;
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
 * Saver for MFNR capture: feeds the captured YUV frames to the MFNR processor,
 * runs the enabled post-processing stages on the result and saves it to disk.
 */
public class MfnrImageSaver  implements ImageProcessor, ProcessorCallback, ImageProcessor2.YuvCallback {
    private final Log2.LogTag tag=new Log2.LogTag("MFNRImageSaver");

    /**
     * The CaptureProcessor built in the constructor; it queues incoming frames on the pipeline and
     * does the final compress-and-save once no stage is left.
     */
    private final ImageProcessor2 processor;
    private final CameraActivity2 activity;

    /**
     * One flag per follow-up stage, read from the activity's settings when the saver is built.
     * onImageProcessed clears a flag with getAndSet(false) when it launches that stage, and only
     * the constructor sets them.
     */
    private AtomicBoolean ldcPending;
    private AtomicBoolean beautyPending;
    private AtomicBoolean superResPending;
    private AtomicBoolean aiPortraitPending;

    private final Map<Long, ImageFrame> pendingCaptures;
    private final Map<Long, CaptureFutureResult> pendingResults;
       /**
        * Guards session, released, executor, the timestamp maps and the capture counters; camera
        * callbacks, pipeline callbacks and the session's own callbacks reach these fields from
        * different threads.
        */
       private final Object lock ;
       /**
        * Camera info from the pipeline; startSession registers the shadow JPEG task with it.
        */
       private final CameraInfo runner;
       /**
        * Set by the first error path so that teardown runs once; every callback checks it and
        * returns early. startSession clears it for the next session.
        */
       private boolean released = false;
       /**
        * Per-session single-thread executor, so stage switches and teardown run one after another.
        * The save and error paths set this field to null when they hand it off, and the error
        * paths then return early on null.
        */
       private ExecutorService executor;
       /**
        * The active processor: MfnrImageProcessor after startSession, then replaced by each
        * follow-up stage as onImageProcessed launches it.
        */
       private app.portrait.ImageProcessor session;
       /**
        * Descriptor of the first frame, used as the input descriptor for each follow-up stage and
        * for the final save; onImageProcessed swaps it for a new one when a stage reports a
        * different output size.
        */
       public YuvToProcess yuv_base;
       /**
        * Shadow task registered on runner from the executor; both teardown paths finish it with
        * result -1 and null it.
        */
       private ImageShadowTask jpeg_session;
       /**
        * Params map given to startSession; remapResults derives stage params from it and the final
        * save reads the camera config and crop rect from it, so it must outlive the last stage.
        */
       private HashMap<Short, Object> results;
       /**
        * EV value per capture, read by capture order in addFullSizeImage.
        */
       private List<Float> ev_list;
       private boolean has_first_capture;
       /**
        * Keyed by sensor timestamp because the YUV for a frame arrives later and separately from
        * addFullSizeImage; onYuvReady uses these maps to recover the frame's EV value and capture
        * order.
        */
       private HashMap<Long, Float> ev_map ;
       private HashMap<Long, Integer> index_map;
       /**
        * Position in ev_list for the next frame delivered to addFullSizeImage.
        */
       private int capture_index;
       /**
        * Timestamp of the first frame of the session, or -1 until one arrives; onYuvReady compares
        * against it to pick yuv_base.
        */
       private long first_timestamp=-1;
    /**
     * Number of follow-up stages launched in this session; it only prefixes dump file names so
     * their outputs do not overwrite each other.
     */
    private int frame_count = 0;
    /**
     * Time the saver was built, passed to the shadow task created in startSession.
     */
    private final long startTime;

    public MfnrImageSaver(
            ImagePipeline imagePipeline,
            Rect captureFrame,
            Executor backgroundExecutor,
            CameraActivity2 activity,
            DialogState dialogState,
            FrameDataListener frameDataListener) {
        // Passing this saver as the YUV callback is what routes the pipeline's intermediate YUV
        // events back into onYuvReady.
        processor = new CaptureProcessor(
                activity,
                dialogState,
                frameDataListener,
                imagePipeline, captureFrame,
                backgroundExecutor,
                MfnrImageSaver.this);

        this.activity = activity;
        // Stage flags are sampled once here, so a settings change after construction does not
        // affect which stages this saver runs.
        ldcPending = new AtomicBoolean(LdcImageProcessor.isCorrectionEnabled(activity));
        beautyPending = new AtomicBoolean(BeautifyProcessor.isEnabledFor(activity));
        superResPending = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(activity));
        aiPortraitPending = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(activity));

        pendingCaptures = new HashMap<>();
        pendingResults = new HashMap<>();
        lock = new Object();
        runner = imagePipeline.getCameraInfo();
        has_first_capture = false;
        ev_map = new HashMap<>();
        index_map = new HashMap<>();
        capture_index = 0;
        startTime = System.currentTimeMillis();
    }

    /** Builds the parameter map for the follow-up processors from the session results. */
    private HashMap<Short, Object> remapResults() {
        // Copies eight entries of results under new short keys for the follow-up processors. A
        // missing source key yields a null value, and the Integer and String casts throw
        // ClassCastException if the entry has another type. It runs inside executor tasks and
        // needs results to be non-null, so it must come before the teardown clears it.
        HashMap<Short, Object> image_params = null;
        image_params =  new HashMap();
        image_params.put((short) -255,(Integer)results.get((short) -254));
        image_params.put((short) -254,(Integer)results.get((short) -253));
        image_params.put((short) -253,(Integer)results.get((short) -252));
        image_params.put((short) -252,(String)results.get((short) -242));
        image_params.put((short) -511,results.get((short) -244));
        image_params.put((short) -510,results.get((short) -241));
        image_params.put((short) -509,results.get((short) -243));
        image_params.put((short) -251 , results.get((short) -240));
        return image_params;
    }

    @Override
    public void addFullSizeImage(ImageFrame imageFrame,
                                 ListenableFuture<TotalCaptureResultInfo> captureResult) {
        // A null frame is ignored, and nothing is recorded or queued for it.
        if (imageFrame != null) {
            synchronized (lock) {
                // This is set only once per session and is never reset here. first_timestamp
                // stays at the first frame delivered in the current session.
                if (!has_first_capture) {
                    has_first_capture = true;
                    first_timestamp = imageFrame.getTimestamp();
                }
                // With ev_list [-2, 0, 2] and frames at t1, t2, t3, this records t1→-2, t2→0, t3→2
                // and indices 0, 1, 2. A frame beyond the list's length makes ev_list.get throw
                // IndexOutOfBoundsException, and a repeated timestamp overwrites the earlier
                // entry.
                ev_map.put(imageFrame.getTimestamp(), ev_list.get(capture_index));
                index_map.put(imageFrame.getTimestamp(), capture_index);
                capture_index++;
            }


            // Called outside the lock; the pipeline can later call onYuvReady, which takes the
            // same lock.
            processor.processCapture(imageFrame, Optional.absent(), captureResult);
        }
    }

    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if(session == null || executor == null){
                return;
            }
            if (released) {
                Log2.warn(tag, "Processor already error and released before, ignore onCaptureError.");
                return;
            }
            Log2.error(tag, "onCaptureError");
            released = true;
            // The executor is copied to a local and the field is nulled, so a later onError sees
            // null and returns, while the queued tasks still hold the service to run on and shut
            // down.
            final ExecutorService service = executor;
            executor = null;
            service.execute(new Runnable() {
                @Override
                public void run() {
                    // Teardown order: report failure to the activity, finish the shadow task, then
                    // abort and release the session on the executor thread, which is the thread
                    // that swaps sessions.
                    activity.finishWithFailure(-1);
                    if(jpeg_session != null){
                        jpeg_session.getListener().setResult(-1);
                        jpeg_session.getListener().finish();
                        jpeg_session = null;
                    }
                    session.abort();
                    session.release();
                    session = null;
                    // The collections are cleared and the executor shut down from the shared
                    // AsyncTask pool, after the executor task that queued this has done its work.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(ev_list != null) {
                                ev_list.clear();
                                ev_list = null;
                            }
                            if(ev_map != null) {
                                ev_map.clear();
                                ev_map = null;
                            }
                            if(index_map != null) {
                                index_map.clear();
                                index_map = null;
                            }
                            if (results !=null) {
                                results.clear();
                                results = null;
                            }
                            capture_index = 0;
                            service.shutdown();
                            Log2.info(tag,"ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            if(session == null) return;
            if (released) {
                Log2.warn(tag, "Processor already error and released before, ignore onCaptureStart.");
                return;
            }
            Log2.info(tag, "onCaptureStart");
            session.readyForInputFrame();
        }
    }

    @Override
    public void onYuvReady(final byte[] data, YuvToProcess yuv_to_process){
        // Logged before taking the lock; data.length and toString need both arguments to be
        // non-null.
        Log2.info(tag, "onYUVImageAvailable : size = " + data.length + ", yuv_to_process = " + yuv_to_process.toString());
        synchronized (lock) {
            if (released) {
                Log2.warn(tag, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }
            if(session == null) return;
            if(ev_map.containsKey(yuv_to_process.timestamp)) {
                float ev_value = ev_map.get(yuv_to_process.timestamp);
                yuv_to_process.evValue = ev_value;
                Log2.info(tag, "set ev_value mapping: timestamp = " + yuv_to_process.timestamp + ", ev_value = " + yuv_to_process.evValue);
            } else {
                // On a missing mapping the frame is still processed, with evValue left at whatever
                // the descriptor already held.
                Log2.error(tag, "get ev_value mapping fail, timestamp = " + yuv_to_process.timestamp);
            }
            if(index_map.containsKey(yuv_to_process.timestamp)) {
                int index_value = index_map.get(yuv_to_process.timestamp);
                yuv_to_process.captureIndex = index_value;
                Log2.info(tag, "set capture_index mapping: timestamp = " + yuv_to_process.timestamp + ", capture_index = " + yuv_to_process.captureIndex);
            } else {
                Log2.error(tag, "get capture_index mapping fail, timestamp = " + yuv_to_process.timestamp);
            }
            try {
                // put a timeout on the call (3 seconds) and catch the exception to abort the capture
                final TotalCaptureResultInfo metadata = (TotalCaptureResultInfo) yuv_to_process.resultFuture.get(3000, TimeUnit.MILLISECONDS);
                int iso = -1;
                Integer metadata_iso = metadata.get(CaptureResult.SENSOR_SENSITIVITY);
                if (metadata_iso != null) {
                    iso = metadata_iso;
                }
                // The sensitivity boost is applied only when a base ISO was reported; if
                // SENSOR_SENSITIVITY is missing, iso stays -1.
                if (iso != -1) {
                    Integer post_raw_gain = metadata.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                    if (post_raw_gain != null) {
                        // The boost is in percent: ISO 400 with a boost of 200 gives 400 * 200 /
                        // 100 = 800, and a boost of 100 leaves it unchanged.
                        iso = (int)(iso * post_raw_gain / 100.0f);
                    }
                }
                yuv_to_process.iso = iso;
                Long exposureTime = metadata.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if (exposureTime != null) {
                    yuv_to_process.exposureTimeNs = exposureTime;
                }
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                Log2.exception(tag, "get metadata fail (timestamp " + yuv_to_process.timestamp + "): ", e);
                // Java monitors are reentrant, so onCaptureError can take the lock this thread
                // already holds; the frame is then dropped.
                onCaptureError();
                return;
            }
            // The frame whose timestamp equals the one recorded first in addFullSizeImage becomes
            // yuv_base, the descriptor for every later stage and the final save.
            yuv_to_process.firstFrame = (yuv_to_process.timestamp == first_timestamp);
            if(yuv_to_process.firstFrame){
                yuv_base = yuv_to_process;
            }

            session.addFrame(yuv_to_process, data);
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                // With the simulation flag on, each input frame is also written as a quality-100
                // JPEG named by capture index, exposure time and ISO.
                SessionMediaManager.dumpByteArrayDataToFolder(
                        ImageEncoder.compressToJpeg(data, yuv_to_process.width, yuv_to_process.height, yuv_to_process.rowStride, yuv_to_process.cropRect, 100),
                        String.format("%s_%d_ET%d_ISO%d.jpg", activity.getTitle(), yuv_to_process.captureIndex, yuv_to_process.exposureTimeNs, yuv_to_process.iso),
                        activity.getTitle(), true);
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (released) {
                Log2.warn(tag, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }
        activity.setProgress(50);
    }

    @Override
    public void onImageProcessed(final byte[] data, HashMap<Short, Object> image_params) {
        Log2.info(tag, "onProcessDone: yuvData = " + data.length);
        synchronized (lock) {
            if (released) {
                Log2.warn(tag, "Processor already error and released before, ignore onProcessDone");
                return;
            }
            // When the output size changes, a new descriptor takes the new width and height, keeps
            // rotation, timestamp and result future, and falls back to the width as row stride
            // when none or a non-positive one is given. For example, 4000x3000 with no stride
            // gives stride 4000. The watermark flag, algorithm info and extras move over and are
            // cleared on the old descriptor.
            if (image_params.containsKey((short) -1023)) {
                Size image_size = (Size) image_params.get((short) -1023);
                Integer rowStride = (Integer) image_params.get((short) -1022);
                Log2.info(tag, "onProcessDone: update yuv before = " + yuv_base.toString());
                YuvToProcess new_yuv = new YuvToProcess(image_size.getWidth(), image_size.getHeight(),
                        rowStride != null && rowStride > 0 ? rowStride : image_size.getWidth(),
                        yuv_base.rotation, yuv_base.timestamp, yuv_base.resultFuture);
                new_yuv.watermarked = yuv_base.watermarked;
                new_yuv.algorithmInfo.addAll(yuv_base.algorithmInfo);
                yuv_base.algorithmInfo.clear();
                new_yuv.extras.putAll(yuv_base.extras);
                yuv_base.extras.clear();
                yuv_base = new_yuv;
                Log2.info(tag, "onProcessDone: update yuv after = " + yuv_base.toString());
            }
            // For the noise-reduction stage's marker: the result defaults to false when no result
            // entry exists. If the params carry an extras key, 1 or 0 is stored under that integer
            // on yuv_base, so the saved image records whether the stage succeeded.
            if(image_params.containsKey((short) -4095) && MfnrImageProcessor.SENTINEL.equals(image_params.get((short) -4095))){
                boolean result = false;
                if(image_params.containsKey((short) -767))
                    result = (Boolean)image_params.get((short) -767);
                if(image_params.containsKey((short) -4094)){
                    yuv_base.extras.put((int) (Integer) image_params.get((short) -4094),result ? 1 : 0);
                }
                // With the simulation flag on, the stage's params, debug info and output JPEG are
                // dumped, and the file name carries frame_count and OK or FAIL.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                    Log2.info(tag, "DUMP IMAGE-REFINER SIMULATION OUTPUT DATA");
                    if(image_params.containsKey((short) -757))
                        SessionMediaManager.dumpByteArrayDataToFolder(
                                (byte[]) image_params.get((short) -757),
                                "params.txt",
                                activity.getTitle(), true);
                    if(image_params.containsKey((short) -752))
                        SessionMediaManager.dumpByteArrayDataToFolder(
                                (byte[]) image_params.get((short) -752),
                                String.format("%d_%s_IMAGE-REFINER_iq-debug-info.txt", frame_count, activity.getTitle()),
                                activity.getTitle(), true);
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(data, yuv_base.width, yuv_base.height, yuv_base.rowStride, yuv_base.cropRect, 100),
                            String.format("%d_%s_IMAGE-REFINER_%s_output.jpg", frame_count, activity.getTitle(), result ? "OK" : "FAIL"),
                            activity.getTitle(), true);
                }
                // With the watermark flag on, a pass or fail line for this stage is appended to
                // the info that is drawn onto the saved image.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuv_base.watermarked = true;
                    yuv_base.algorithmInfo.add(String.format("Morpho - Image Refiner: %s\n", result ? "PASS" : "FAIL"));
                }
            }
            // The same result recording for the lens distortion correction marker, dumped under
            // its own simulation flag.
            if(image_params.containsKey((short) -4095) && LdcImageProcessor.MARKER.equals(image_params.get((short) -4095))){
                boolean result = false;
                if(image_params.containsKey((short) -767))
                    result = (Boolean)image_params.get((short) -767);
                if(image_params.containsKey((short) -4094)){
                    yuv_base.extras.put((int) (Integer) image_params.get((short) -4094),result ? 1 : 0);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.info(tag, "DUMP LDC SIMULATION OUTPUT DATA");
                    if(image_params.containsKey((short) -757))
                        SessionMediaManager.dumpByteArrayDataToFolder(
                                (byte[]) image_params.get((short) -757),
                                String.format("%d_%s_LDC_sim.txt", frame_count, activity.getTitle()),
                                activity.getTitle(), true);
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(data, yuv_base.width,yuv_base.height,yuv_base.rowStride,yuv_base.cropRect,100),
                            String.format("%d_%s_LDC_%s_output.jpg", frame_count, activity.getTitle(), result ? "OK" : "FAIL"),
                            activity.getTitle(), true);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuv_base.watermarked = true;
                    yuv_base.algorithmInfo.add(String.format("Jiigan - LDC: %s\n", result ? "PASS" : "FAIL"));
                }
            }
            // The same result recording for the beautify stage's marker.
            if(image_params.containsKey((short) -4095) && BeautifyProcessor.beautifyKey.equals(image_params.get((short) -4095))){
                boolean result = false;
                if(image_params.containsKey((short) -767))
                    result = (Boolean)image_params.get((short) -767);
                if(image_params.containsKey((short) -4094)){
                    yuv_base.extras.put((int) (Integer) image_params.get((short) -4094),result ? 1 : 0);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.info(tag, "DUMP BEAUTY SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(data, yuv_base.width,yuv_base.height,yuv_base.rowStride,yuv_base.cropRect,100),
                            String.format("%d_%s_BEAUTY_%s_output.jpg", frame_count, activity.getTitle(), result ? "OK" : "FAIL"),
                            activity.getTitle(), true);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuv_base.watermarked = true;
                    yuv_base.algorithmInfo.add(String.format("Jiigan - Beauty: %s\n", result ? "PASS" : "FAIL"));
                }
            }
            // The same result recording for the AI portrait stage's marker, dumped under its own
            // simulation flag.
            if(image_params.containsKey((short) -4095) && AISuperPortraitProcessor.algorithmKey.equals(image_params.get((short) -4095))){
                boolean result = false;
                if(image_params.containsKey((short) -767))
                    result = (Boolean)image_params.get((short) -767);
                if(image_params.containsKey((short) -4094)){
                    yuv_base.extras.put((int) (Integer) image_params.get((short) -4094),result ? 1 : 0);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    Log2.info(tag, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(data, yuv_base.width,yuv_base.height,yuv_base.rowStride,yuv_base.cropRect,100),
                            String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg", frame_count, activity.getTitle(), result ? "OK" : "FAIL"),
                            activity.getTitle(), true);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuv_base.watermarked = true;
                    yuv_base.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n", result ? "PASS" : "FAIL"));
                }
            }
            // The same result recording for the super-resolution stage's marker.
            if(image_params.containsKey((short) -4095) && SuperResolutionProcessor.sLock.equals(image_params.get((short) -4095))){
                boolean result = false;
                if(image_params.containsKey((short) -767))
                    result = (Boolean)image_params.get((short) -767);
                if(image_params.containsKey((short) -4094)){
                    yuv_base.extras.put((int) (Integer) image_params.get((short) -4094),result ? 1 : 0);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                    Log2.info(tag, "DUMP SUPER-RESOLUTION SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            ImageEncoder.compressToJpeg(data, yuv_base.width,yuv_base.height,yuv_base.rowStride,yuv_base.cropRect,100),
                            String.format("%d_%s_SUPER-RESOLUTION_%s_output.jpg", frame_count, activity.getTitle(), result ? "OK" : "FAIL"),
                            activity.getTitle(), true);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuv_base.watermarked = true;
                    yuv_base.algorithmInfo.add(String.format("Morpho - Super Resolutioin: %s\n", result ? "PASS" : "FAIL"));
                }
            }
            // If the session was already torn down, nothing is launched or saved.
            if (session == null) return;
            // The executor field stays set while stages remain, so an error during a later stage
            // can still find it and tear down.
            final ExecutorService service = executor;
            // Run the next enabled post-processing stage, if any.
            synchronized (ldcPending) {
                if (ldcPending.getAndSet(false)) {
                    Log2.info(tag, "onProcessDone: run LDC");

                    // On the executor: release the finished session, build the next stage with
                    // this saver as callback, start it with params remapped from results, then
                    // feed it yuv_base and the previous stage's output bytes.
                    service.execute(new Runnable() {
                        @Override
                        public void run() {
                            session.release();
                            session = null;
                            // Incremented before the new stage starts, so its output dump name
                            // differs from the previous stage's.
                            frame_count++;
                            session = new LdcImageProcessor(MfnrImageSaver.this,activity);
                            session.start(remapResults());
                            session.readyForInputFrame();
                            session.addFrame(yuv_base, data);
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                Log2.info(tag, "DUMP LDC SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                        ImageEncoder.compressToJpeg(data, yuv_base.width,yuv_base.height,yuv_base.rowStride,yuv_base.cropRect,100),
                                        String.format("%s_LDC_input.jpg", activity.getTitle()),
                                        activity.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }
            // Beautify runs only after LDC is no longer pending; its launch mirrors the LDC block.
            synchronized (beautyPending) {
                if (beautyPending.getAndSet(false)) {
                    Log2.info(tag, "onProcessDone: run beautify");

                    service.execute(new Runnable() {
                        @Override
                        public void run() {
                            session.release();
                            session = null;
                            frame_count++;
                            session = new BeautifyProcessor(MfnrImageSaver.this,activity);
                            session.start(remapResults());
                            session.readyForInputFrame();
                            session.addFrame(yuv_base, data);
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                                Log2.info(tag, "DUMP BEAUTY SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                        ImageEncoder.compressToJpeg(data, yuv_base.width,yuv_base.height,yuv_base.rowStride,yuv_base.cropRect,100),
                                        String.format("%s_BEAUTY_input.jpg", activity.getTitle()),
                                        activity.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }
            // AI portrait is the third candidate, launched the same way.
            synchronized (aiPortraitPending) {
                if (aiPortraitPending.getAndSet(false)) {
                    Log2.info(tag, "onProcessDone: run ai super portrait");

                    service.execute(new Runnable() {
                        @Override
                        public void run() {
                            session.release();
                            session = null;
                            frame_count++;
                            session = new AISuperPortraitProcessor(MfnrImageSaver.this,activity);
                            session.start(remapResults());
                            session.readyForInputFrame();
                            session.addFrame(yuv_base, data);
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                                Log2.info(tag, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                        ImageEncoder.compressToJpeg(data, yuv_base.width,yuv_base.height,yuv_base.rowStride,yuv_base.cropRect,100),
                                        String.format("%s_AI-SUPER-PORTRAIT_input.jpg", activity.getTitle()),
                                        activity.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }
            // Super-resolution is the last candidate before the final save.
            synchronized (superResPending) {
                if (superResPending.getAndSet(false)) {
                    Log2.info(tag, "onProcessDone: run super resolution");

                    service.execute(new Runnable() {
                        @Override
                        public void run() {
                            session.release();
                            session = null;
                            frame_count++;
                            session = new SuperResolutionProcessor(MfnrImageSaver.this,activity);
                            session.start(remapResults());
                            session.readyForInputFrame();
                            session.addFrame(yuv_base, data);
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
                                Log2.info(tag, "DUMP SUPER-RESOLUTION SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                        ImageEncoder.compressToJpeg(data, yuv_base.width,yuv_base.height,yuv_base.rowStride,yuv_base.cropRect,100),
                                        String.format("%s_SUPER-RESOLUTION_input.jpg", activity.getTitle()),
                                        activity.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }
            // No stage left: save the result and release everything.
            executor = null;
            // executor was nulled just above, so from here on onError and onCaptureError return
            // early instead of starting a second teardown; the local service still runs the save
            // and is shut down after cleanup.
            service.execute(new Runnable() {
                @Override
                public void run() {
                    // The saved image gets extras for sensor type, capture mode ordinal and the EV
                    // list, plus the crop rect when results holds one. The CameraConfig cast needs
                    // that entry, and the results map needs to still be present.
                    CameraConfig config = (CameraConfig)results.get((short) -241);
                    yuv_base.extras.put(1537, config.getSensorType());
                    yuv_base.extras.put(1538, activity.getCaptureMode().ordinal());
                    if(ev_list!=null) {
                        yuv_base.extras.put(1539, ev_list.toString());
                    }
                    if(results.containsKey((short) -235)) {
                        int[] camera2_crop_rect = (int[])results.get((short) -235);
                        if(camera2_crop_rect != null) {
                            yuv_base.extras.put(1540, Arrays.toString(camera2_crop_rect));
                        }
                    }
                    // The final bytes go through the pipeline's write-to-disk stage, and the
                    // progress shown moves to 75% with a saving message.
                    processor.compressAndSave(data,yuv_base);
                    activity.setProgressMessage(R.string.session_saving_image);
                    activity.setProgress(75);
                    // The shadow task is finished with result -1 on this path too, and then the
                    // last stage's session is released.
                    if(jpeg_session != null){
                        jpeg_session.getListener().setResult(-1);
                        jpeg_session.getListener().finish();
                        jpeg_session = null;
                    }
                    session.release();
                    session = null;
                    // Cleanup mirrors the error paths: the maps, EV list and params are cleared
                    // off the executor thread, and the executor is then shut down.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(ev_list != null) {
                                ev_list.clear();
                                ev_list = null;
                            }
                            if(ev_map != null) {
                                ev_map.clear();
                                ev_map = null;
                            }
                            if(index_map != null) {
                                index_map.clear();
                                index_map = null;
                            }
                            if(results != null) {
                                results.clear();
                                results = null;
                            }
                            capture_index = 0;
                            service.shutdown();
                            Log2.info(tag,"ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onError(int image_error_code) {
        synchronized (lock) {
            if (released) {
                Log2.warn(tag, "Processor already error and released before, ignore onProcessError : " + image_error_code);
                return;
            }
            if (session == null || executor == null) return;
            Log2.error(tag, "onProcessError: " + image_error_code);
            released = true;
            // The executor is handed to a local and nulled as in onCaptureError, so only one
            // teardown is queued.
            final ExecutorService service = executor;
            executor = null;
            service.execute(new Runnable() {
                @Override
                public void run() {
                    activity.finishWithFailure(-1);
                    if(jpeg_session != null){
                        jpeg_session.getListener().setResult(-1);
                        jpeg_session.getListener().finish();
                        jpeg_session = null;
                    }
                    session.abort();
                    session.release();
                    session = null;
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(ev_list != null) {
                                ev_list.clear();
                                ev_list = null;
                            }
                            if(ev_map != null) {
                                ev_map.clear();
                                ev_map = null;
                            }
                            if(index_map != null) {
                                index_map.clear();
                                index_map = null;
                            }
                            if(results != null) {
                                results.clear();
                                results = null;
                            }
                            capture_index = 0;
                            service.shutdown();
                            Log2.info(tag,"ExecutorService shutdown");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onSemaphoreReady(Semaphore image_signal) {

    }

    /**
     * Turns pipeline events into activity progress and thumbnails, and routes intermediate YUV
     * back to the saver. A new instance is created for each frame and for each save request.
     */
    private static class ImageResultListener implements ProcessingListener {
        private final CameraActivity2 activity;
        private final DialogState dialogState;
        /**
         * Held weakly so this listener does not keep the filmstrip listener alive; it is
         * null-checked before use.
         */
        private final WeakReference<FrameDataListener> frameDataListenerRef;
        private final ImageProcessor2.YuvCallback progressListener;
        /**
         * Sampled once at construction; when set, thumbnails are cropped to the current zoom.
         */
        private AtomicBoolean superResEnabled;

        private ImageResultListener(
                CameraActivity2 activity,
                DialogState dialogState,
                FrameDataListener frameDataListener,
                ImageProcessor2.YuvCallback activityListener) {
            this.activity = activity;
            this.dialogState = dialogState;
            this.frameDataListenerRef = new WeakReference<>(frameDataListener);
            this.progressListener = activityListener;
            this.superResEnabled = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(activity));
        }

        @Override
        public void onTaskStarted(EventHeader eventHeader) {

        }

        @Override
        public void onTaskSaved(EventHeader eventHeader, Uri uri) {

        }

        @Override
        public void onTaskError(EventHeader eventHeader, ImageEvent imageEvent) {
            switch (eventHeader.type) {
                case FINAL_IMAGE: {
                    activity.setProgress(95);
                    FrameDataListener filmstripFrameListener = frameDataListenerRef.get();
                    if (filmstripFrameListener != null) {
                        filmstripFrameListener.onFrameData(imageEvent.data);
                    }
                    break;
                }
                case INTERMEDIATE_YUV: {
                    // Intermediate YUV goes back to the saver as a new input frame.
                    if (progressListener != null) {
                        // The cast throws ClassCastException if an INTERMEDIATE_YUV event is not a
                        // YuvEvent.
                        ImageResult.YuvEvent event = (ImageResult.YuvEvent) imageEvent;
                        progressListener.onYuvReady(event.data, event.yuvToProcess);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onTaskFinished(EventHeader eventHeader, ThumbnailData thumbnailData) {
            switch (eventHeader.type) {
                case FAST_THUMBNAIL: {
                    Bitmap bitmap = Bitmap.createBitmap(thumbnailData.pixels,
                            eventHeader.size.width, eventHeader.size.height,
                            Bitmap.Config.ARGB_8888);
                    boolean mirrorEnabled = activity.getParameters().isMirrored();
                    if (mirrorEnabled) {
                        bitmap = MirrorUtil.mirrorBitmap(bitmap, dialogState.getRotation());
                    }
                    if (superResEnabled.get()) {
                        bitmap = SuperResolutionProcessor.cropToZoom(activity.getParameters().getZoom(), bitmap);
                    }
                    // The fast thumbnail is passed along unrotated, with the rotation as a
                    // separate argument.
                    activity.setThumbnail(bitmap, dialogState.getRotation());
                    break;
                }
                case INTERMEDIATE_THUMBNAIL: {
                    Bitmap bitmap = Bitmap.createBitmap(thumbnailData.pixels,
                            eventHeader.size.width, eventHeader.size.height,
                            Bitmap.Config.ARGB_8888);
                    boolean mirrorEnabled = activity.getParameters().isMirrored();
                    if (mirrorEnabled) {
                        bitmap = MirrorUtil.mirrorBitmap(bitmap, dialogState.getRotation());
                    }
                    if (superResEnabled.get()) {
                        bitmap = SuperResolutionProcessor.cropToZoom(activity.getParameters().getZoom(), bitmap);
                    }
                    Matrix matrix = new Matrix();
                    // The intermediate thumbnail is rotated into its pixels here, since
                    // updateThumbnail takes no rotation, and the call then sets progress to 25%
                    // with a processing message.
                    matrix.postRotate(dialogState.getRotation());
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    activity.updateThumbnail(bitmap);
                    activity.setProgressMessage(R.string.session_processing_image);
                    activity.setProgress(25);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Converts captured frames to YUV and saves processed images through the image pipeline.
     */
    private final class CaptureProcessor implements ImageProcessor2 {
        /**
         * Background executor from the saver's constructor, on which the pipeline runs this
         * processor's tasks; it is separate from the saver's per-session executor.
         */
        private final Executor executor;
        private final ImagePipeline imagePipeline;
        private final CameraActivity2 activity;
        private final DialogState dialogState;
        private final FrameDataListener frameDataListener;
        /**
         * Belongs to this processor, not to a session, so startSession does not reset it and later
         * sessions on the same saver skip the preview stages.
         */
        private boolean previewTypesAdded;
        private final Rect rect;
        private final ImageProcessor2.YuvCallback progressListener;

        public CaptureProcessor(CameraActivity2 activity,
                                DialogState dialogState,
                                FrameDataListener frameDataListener,
                                ImagePipeline pipeline,
                                Rect rect,
                                Executor executor,
                                ImageProcessor2.YuvCallback progressListener) {
            this.activity = activity;
            this.dialogState = dialogState;
            this.frameDataListener = frameDataListener;
            this.imagePipeline = pipeline;
            this.rect = rect;
            this.executor = executor;
            this.progressListener = progressListener;

            previewTypesAdded = false;
        }

        @Override
        public void processCapture(final ImageFrame imageFrame,
                                   Optional<ImageFrame> result,
                                   ListenableFuture<TotalCaptureResultInfo> captureResult) {
            // addFullSizeImage passes Optional.absent(), so nothing is closed on that path.
            if(result.isPresent()) {
                result.get().close();
            }

            // The preview stages are only requested for the first frame.
            Set<ProcessingStage> requiredBuffers = new HashSet<>();
            if (!previewTypesAdded) {
                previewTypesAdded = true;
                requiredBuffers.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
                requiredBuffers.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            }
            requiredBuffers.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            // Every frame is converted to a YUV buffer and released once all its tasks finish.
            requiredBuffers.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

            try {
                imagePipeline.receiveImage(new ImageTask(imageFrame, dialogState, captureResult, rect),
                        executor, requiredBuffers, activity,
                        Optional.of(new ImageResultListener(
                                activity, dialogState, frameDataListener, progressListener)));
            } catch (InterruptedException e) {
                // An interrupt while queuing surfaces as an unchecked RuntimeException on the
                // caller's thread.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void compressAndSave(byte[] data, YuvToProcess yuv) {
            Set<ProcessingStage> requiredBuffers = new HashSet<>();
            requiredBuffers.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
            ImageTask task = new ImageTask(data,yuv);
            task.startTime = System.currentTimeMillis();
            try{
                imagePipeline.receiveImage(task,
                        executor, requiredBuffers, activity,
                        Optional.of(new ImageResultListener(
                                activity, dialogState, frameDataListener, progressListener)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void startSession(HashMap<Short, Object> new_image_params) {
        frame_count = 0;
        results = new_image_params;
        synchronized (lock) {
            released = false;
            session = new MfnrImageProcessor(this, (Integer) new_image_params.get((short) -255));
            ev_list = (List<Float>) new_image_params.get((short) -245);
            ev_map = new HashMap<>();
            index_map = new HashMap<>();
            capture_index = 0;
            has_first_capture = false;
            // The session is started before the executor exists, so anything the session calls
            // back into here within start sees the previous executor or null.
            session.start(new_image_params);

            // Each session gets a new single-thread executor, which the save or error path shuts
            // down. jpeg_session is created and registered asynchronously on this executor. The
            // teardown paths therefore check it for null before finishing it.
            executor = Executors.newSingleThreadExecutor();
            // The first task on the new executor creates the shadow task; later stage switches and
            // teardown queue behind it, so jpeg_session is set before they run.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ImagePipeline.PipelineOptions Options = new ImagePipeline.PipelineOptions();
                    // A count of 1: the session yields one saved image.
                    Options.setCount(1);
                    jpeg_session = new ImageShadowTask(
                            Options,
                            activity,
                            startTime,
                            Optional.absent()
                    );
                    runner.addShadowTask(jpeg_session);
                }
            });
        }
    }

}
