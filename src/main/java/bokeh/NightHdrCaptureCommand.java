/*
 * Runs one night HDR capture from collected frames to a saved image. Full-size frames are
 * collected, and only the newest is sent through the image pipeline for YUV conversion. The
 * listener routes the resulting YUV back into onYuvReady, and onImageProcessed then runs each
 * enabled follow-up processor once, in a fixed order, before compressing and saving. State shared
 * across threads sits in lock, released, executor, processor, yuvImage and the session metadata.
 * startSession must run first, because it creates the executor that every later stage submits to.
 * onCaptureError and onError end the session with a failure and make every later callback return
 * early.
 */
package bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Size;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import com.google.common.base.Optional;
import logging.Log2;

import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.ImageProcessor;
import app.portrait.LdcImageProcessor;
import app.portrait.SuperResolutionProcessor;
import app.bokeh.CaptureFutureResult;
import app.bokeh.ImageProcessor2;
import app.camera.process.ImagePipeline;
import app.device.CameraInfo;
import app.camera.process.ImageResult;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;

import com.android.camera.SessionMediaManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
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
 * Plays three roles that share the fields below: the capture-side processor, the callback for each
 * follow-up processor, and the YUV callback of its own pipeline listener.
 */
public class NightHdrCaptureCommand implements app.bokeh.ImageProcessor, ImageProcessor.ProcessorCallback, ImageProcessor2.YuvCallback {

    /**
     * Upper bound for waiting on a frame's capture result in onYuvReady; when it runs out, the
     * whole capture fails through onCaptureError.
     */
    private final static int TIMEOUT_MS = 3000;

    private final CameraActivity2 camera;
    /**
     * The dispatcher that sends the chosen frame into the pipeline and later compresses and saves
     * the final YUV.
     */
    private final ImageProcessor2 callbacks;
    /**
     * Looked up and removed in close under the newest completed timestamp; anything still here
     * when close finishes is closed.
     */
    private final Map<Long, ImageFrame> pendingFrames;
    /**
     * Filled by addFullSizeImage and keyed by sensor timestamp; stale entries are pruned on every
     * insert, so after each call only frames at or after the newest timestamp remain.
     */
    private final Map<Long, CaptureFutureResult> completedFrames;
    /**
     * Guards released, executor and the callback bodies, so processor callbacks and pipeline
     * events do not interleave their checks of released.
     */
    private final Object lock;
    private final CameraInfo imageConfig;
    private final long startTime;
    private final Log2.LogTag log = new Log2.LogTag("NightInHalYuvImageSaver");
    private ExecutorService executor;
    /**
     * One-way flag set by onCaptureError and onError; once true, every callback that checks it
     * logs a warning and does nothing.
     */
    private boolean released = false;
    /**
     * The follow-up processor currently running; each chained step releases the previous one
     * before creating its own, and the error paths abort it.
     */
    private ImageProcessor processor;
    /**
     * Shadow task registered in startSession; it is finished with result -1 both after the save is
     * queued and on error, then cleared.
     */
    private ImageShadowTask pendingSession;

    public NightHdrCaptureCommand(ImagePipeline pipeline,
                                  Rect captureFrameBounds,
                                  Executor queueExecutor,
                                  CameraActivity2 cameraReference,
                                  DialogManager.DialogState state,
                                  CameraControl.FrameDataListener frameDataListener) {
        // The dispatcher and its listener both receive this object, so the pipeline's intermediate
        // YUV comes back to onYuvReady on this instance.
        this.callbacks = new CaptureDispatcher(cameraReference, state, frameDataListener, new ResultListener(cameraReference, state, frameDataListener, this), pipeline, captureFrameBounds, queueExecutor, this);
        this.camera = cameraReference;
        this.pendingFrames = new HashMap<>();
        this.completedFrames = new HashMap<>();
        this.lock = new Object();
        this.imageConfig = pipeline.getCameraInfo();
        this.startTime = System.currentTimeMillis();
        // Super resolution is requested only when the camera parameters are PhotoCaptureParameters
        // with super resolution enabled; any other parameter type leaves the flag false.
        this.needsSuperResolution = new AtomicBoolean(
                (camera.getParameters() instanceof PhotoCaptureParameters) && ((PhotoCaptureParameters)camera.getParameters()).isSuperResolutionEnabled()
        );
        this.needsLdc = new AtomicBoolean(LdcImageProcessor.isCorrectionEnabled(cameraReference));
        this.needsAiSuperPortrait = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(cameraReference));
    }

    /**
     * Closes every frame left in both maps without removing entries; close calls it in its finally
     * block after taking out the frame it dispatches.
     */
    private void closeAllFrames() {
        for(ImageFrame frame : this.pendingFrames.values()){
            frame.close();
        }
        for(ImageFrame frame : this.completedFrames.values()){
            frame.close();
        }
        return;
    }

    /**
     * Uses the newest completed timestamp as a cut-off for both maps, so older pending frames are
     * closed as well. With no completed frames it does nothing.
     */
    private void releaseStaleFrames() {
        Optional<Long> maybeNewest = this.findNewestTimestamp();
        if (maybeNewest.isPresent()) {
            this.closeFramesOlderThan(maybeNewest.get(), this.completedFrames);
            this.closeFramesOlderThan(maybeNewest.get(), this.pendingFrames);
        }
    }

    /**
     * Keys are gathered first and removed after the loop, because removing from a HashMap while
     * iterating its keySet would throw ConcurrentModificationException. Example: keys 100, 200 and
     * 300 with threshold 300 close and drop 100 and 200, and 300 stays.
     */
    private void closeFramesOlderThan(long threshold, Map<Long,? extends ImageFrame> frames){
        List<Long> list = new ArrayList<>();
        for(Long timestamp : frames.keySet()) {
            if (timestamp.longValue() < threshold) {
                frames.get(timestamp).close();
                list.add(timestamp);
            }
        }
        for(Long timestamp : list){
            frames.remove(timestamp);
        }
        return;
    }

    /**
     * Returns the completed frame with the greatest timestamp. With equal timestamps, the frame
     * met first in iteration stays. Returns null when nothing has completed.
     */
    private CaptureFutureResult findNewestFrame(){
        if(this.completedFrames.isEmpty()){
            return null;
        }
        CaptureFutureResult result = null;
        for(CaptureFutureResult frame : this.completedFrames.values()){
            if(result != null && frame.getTimestamp() <= result.getTimestamp()){
                continue;
            }
            result = frame;
        }
        return result;
    }

    /**
     * Like findNewestFrame, this yields the greatest completed timestamp, and is absent only when
     * completedFrames is empty.
     */
    private Optional<Long> findNewestTimestamp(){
        boolean hasValue = false;
        long value = 0L;
        if(this.completedFrames.isEmpty()){
            return Optional.absent();
        }
        for(ImageFrame frame : this.completedFrames.values()){
            long timestamp = frame.getTimestamp();
            if(!hasValue || timestamp > value){
                hasValue = true;
                value = timestamp;
                continue;
            }
        }
        if(!hasValue){
            return Optional.<Long>absent();
        }
        return Optional.<Long>of(Long.valueOf(value));
    }

    // Copies the session values that the follow-up processors need.
    private HashMap<Short, Object> buildMetadataMap() {
        // The map itself is new and holds only these eight keys, so each processor gets its own
        // map; the values are stored as the same references. A key missing from the session map
        // gives a null entry, and a value of the wrong type fails the cast with
        // ClassCastException.
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) -255, (Integer) metadata.get((short) -255));
        map.put((short) -254, (Integer) metadata.get((short) -254));
        map.put((short) -253, (Integer) metadata.get((short) -253));
        map.put((short) -252, (String) metadata.get((short) -252));
        map.put((short) -511, metadata.get((short) -511));
        map.put((short) -510, metadata.get((short) -510));
        map.put((short) -509, metadata.get((short) -509));
        map.put((short) -251, metadata.get((short) -251));
        return map;
    }

    private ImageFrame getPendingFrame(long timestamp) {
        return this.pendingFrames.get(Long.valueOf(timestamp));
    }

    @Override
    public void addFullSizeImage(ImageFrame frame,
                                 ListenableFuture<TotalCaptureResultInfo> metadata) {
        // A null frame is ignored, so it neither sets firstTimestamp nor triggers pruning.
        if(frame == null) {
            return;
        }
        // The first non-null frame sets firstTimestamp until close sets it to the processed
        // frame; it later picks the base YUV.
        if (!firstFrameSeen) {
            firstFrameSeen = true;
            firstTimestamp = frame.getTimestamp();
        }
        // A second frame with the same timestamp replaces the earlier map entry.
        this.completedFrames.put(Long.valueOf(frame.getTimestamp()), new CaptureFutureResult(frame, metadata));
        // Pruning right after the insert keeps memory bounded. Example: frames arriving at 100 and
        // then 200 leave only 200 in completedFrames, and frame 100 has been closed.
        this.releaseStaleFrames();
    }

    @Override
    public void onCaptureError() {
        // A second error report finds released already set and only warns, so failure handling
        // runs once.
        synchronized (lock) {
            if(released){
                Log2.warn(log, "Processor already error and released before, ignore onCaptureError.");
                return;
            }

            Log2.error(log, "onCaptureError");
            released = true;
            // The executor is moved out of the field under the lock, so other callbacks no longer
            // see it, and the cleanup below runs on it.
            ExecutorService e = executor;
            executor = null;
            e.execute(new Runnable() {
                @Override
                public void run() {
                    // The camera is told the capture failed before the session listener is
                    // finished and any running processor is aborted.
                    camera.finishWithFailure(-1);
                    if (pendingSession != null) {
                        pendingSession.getListener().setResult(-1);
                        pendingSession.getListener().finish();
                        pendingSession = null;
                    }
                    if (processor != null) {
                        processor.abort();
                        processor.release();
                        processor = null;
                    }

                    // Metadata is cleared and the executor shut down from a separate pool, after
                    // the cleanup task on the executor has done its other work.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (metadata != null) {
                                metadata.clear();
                                metadata = null;
                            }
                            e.shutdown();
                            Log2.debug(log, "ExecutorService shutdown");
                        }
                    });
                }
            });

        }
    }

    /**
     * The base frame chosen in onYuvReady. onImageProcessed may replace it with a resized copy,
     * and its extras and algorithm info build up until the final task passes it to
     * compressAndSave.
     */
    public YuvToProcess yuvImage;

    @Override
    public void onYuvReady(byte[] image, YuvToProcess yuv) {

        Log2.debug(log, "onYUVImageAvailable : size = " + image.length + ", yuv_to_process = " + yuv.toString());

        // Everything below runs under the lock, including the blocking wait for the capture
        // result.
        synchronized (lock) {
            if(released){
                Log2.warn(log, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }

            try {
                // Blocks this callback for up to TIMEOUT_MS until the frame's capture result is
                // available.
                TotalCaptureResultInfo info = yuv.resultFuture.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // The effective ISO is sensitivity times boost over 100, and it stays -1 when
                // sensitivity is missing. Example: sensitivity 800 with boost 150 gives 120000 /
                // 100.0F = 1200; with no boost value the ISO stays 800.
                int SENSOR_SENSITIVITY = -1;
                Integer res = info.get(CaptureResult.SENSOR_SENSITIVITY);
                if (res != null) {
                    SENSOR_SENSITIVITY = res;
                }
                if (SENSOR_SENSITIVITY != -1) {
                    res = info.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                    if (res != null) {
                        SENSOR_SENSITIVITY = (int) (SENSOR_SENSITIVITY * res.intValue() / 100.0F);
                    }
                }
                int CONTROL_POST_RAW_SENSITIVITY_BOOST = SENSOR_SENSITIVITY;
                yuv.iso = CONTROL_POST_RAW_SENSITIVITY_BOOST;
                Long exposureTime = info.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                // Exposure time is copied only when present; otherwise yuv keeps its existing
                // value.
                if (exposureTime != null) {
                    yuv.exposureTimeNs = exposureTime;
                }
            }
            catch (ExecutionException ee){
                Log2.error(log, "get metadata fail (timestamp " + yuv.timestamp + "): ", ee);
                onCaptureError();
                return;
            }
            catch (InterruptedException ie){
                Log2.error(log, "get metadata fail (timestamp " + yuv.timestamp + "): ", ie);
                onCaptureError();
                return;
            }
            catch (TimeoutException te){
                Log2.error(log, "get metadata fail (timestamp " + yuv.timestamp + "): ", te);
                onCaptureError();
                return;
            }

            // Only the frame whose timestamp matches the processed full-size image is the base, and
            // only that frame becomes yuvImage for the save.
            yuv.firstFrame = yuv.timestamp == firstTimestamp;
            // Frames with any other timestamp are not kept, so yuvImage holds the last frame that
            // matched.
            if(yuv.firstFrame){
                yuvImage = yuv;
            }

            // While a follow-up processor is active, the YUV goes to it as an extra input and
            // nothing else runs here.
            if(processor != null){
                processor.addFrame(yuv, image);
                return;
            }

            // With no processor yet, this is the first pass: the work moves to the executor so the
            // pipeline's callback thread is not held.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log2.debug(log, "onYUVImageAvailable : call onProcessDone from thread.");

                    // Saturation levels 1 to 5 each select a fixed extras key, and the value -1 is
                    // stored under it. Any other level leaves key at -1, and a null yuvImage skips
                    // the write; in both cases nothing is recorded.
                    if(metadata != null){
                        Integer saturationLevel = (Integer)metadata.get((short) -753);
                        if(saturationLevel != null){
                            int key = -1;
                            switch(saturationLevel){
                                case 1:
                                    key = 1800;
                                    break;
                                case 2:
                                    key = 1802;
                                    break;
                                case 3:
                                    key = 1801;
                                    break;
                                case 4:
                                    key = 1803;
                                    break;
                                case 5:
                                    key = 1804;
                                    break;
                            }
                            if(key != -1 && yuvImage != null){
                                yuvImage.extras.put(key, Integer.valueOf(-1));
                            }
                        }
                    }

                    // The empty map matches none of the marker branches in onImageProcessed, so
                    // control goes straight to the follow-up processor chain.
                    onImageProcessed(image, new HashMap<Short, Object>());
                }
            });
            return;
        }
    }

    @Override
    public void close() {

        // Only the released check is done under the lock; the rest of close runs outside it.
        synchronized (lock) {
            if(released){
                Log2.warn(log, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }
        }

        try {
            CaptureFutureResult newestFrame = this.findNewestFrame();
            if (newestFrame == null) {
                return;
            }
            // Taking the dispatched frame out of completedFrames keeps the finally block from
            // closing the frame the pipeline is about to use.
            this.completedFrames.remove(Long.valueOf(newestFrame.getTimestamp()));
            // Overwrites the first-frame timestamp with the dispatched frame's timestamp, so
            // onYuvReady picks the YUV produced from it. Example: frames 100 and 200 leave
            // firstTimestamp at 100 after addFullSizeImage, and close sets it to 200.
            firstTimestamp = newestFrame.getTimestamp();
            ImageFrame pendingFrame = this.getPendingFrame(newestFrame.getTimestamp());
            // The matching pending frame is removed so the finally block does not close it;
            // processCapture closes it itself.
            if (pendingFrame != null) {
                this.pendingFrames.remove(Long.valueOf(pendingFrame.getTimestamp()));
            }

            this.callbacks.processCapture(newestFrame, Optional.<ImageFrame>fromNullable(pendingFrame), newestFrame.getFuture());
            return;
        }
        finally {
            // Runs on every exit path, including the early return when no frame completed, so no
            // frame is left open.
            this.closeAllFrames();
        }
    }

    @Override
    public void onImageProcessed(byte[] data, HashMap<Short,Object> metadata) {

        // Called with an empty map on the first pass and, from the follow-up processors, with
        // their output and result keys.
        Log2.debug(log, "onProcessDone: yuvData = " + data.length);

        synchronized (lock) {
            if(released){
                Log2.warn(log, "Processor already error and released before, ignore onProcessDone");
                return;
            }

            // When the result carries a Size under -1023, yuvImage is rebuilt at that size. The
            // row stride comes from -1022 if it is positive and falls back to the width otherwise.
            // Example: 4000x3000 with stride 0 gives stride 4000, and stride 4032 is kept.
            if (metadata.containsKey((short) -1023)) {
                Size outputSize = (Size) metadata.get((short) -1023);
                Integer outputRowStride = (Integer) metadata.get((short) -1022);
                Log2.debug(log, "onProcessDone: update yuv before = " + yuvImage.toString());
                YuvToProcess updateImage = new YuvToProcess(outputSize.getWidth(),
                    outputSize.getHeight(),
                    outputRowStride != null && outputRowStride.intValue() > 0 ?
                    outputRowStride.intValue() : outputSize.getWidth(),
                    yuvImage.rotation,
                    yuvImage.timestamp,
                    yuvImage.resultFuture);
                // The watermark flag, algorithm info and extras move to the new object; the old
                // lists are cleared after copying, so nothing added later goes to the replaced
                // object.
                updateImage.watermarked = yuvImage.watermarked;
                updateImage.algorithmInfo.addAll(yuvImage.algorithmInfo);
                yuvImage.algorithmInfo.clear();
                updateImage.extras.putAll(yuvImage.extras);
                yuvImage.extras.clear();
                yuvImage = updateImage;
                Log2.debug(log, "onProcessDone: update yuv after = " + yuvImage.toString());
            }

            // A result from the Ldc processor is recognised by its marker under -4095. The pass
            // flag comes from -767 and defaults to false, and -4094 names the extras key that
            // receives 1 for pass or 0 for fail.
            if(metadata.containsKey((short) -4095)
                    && LdcImageProcessor.MARKER.equals(metadata.get((short) -4095))){
                boolean pass = false;
                if(metadata.containsKey((short) -767)){
                    pass = (boolean)metadata.get((short) -767);
                }
                if(metadata.containsKey((short) -4094)){
                    yuvImage.extras.put(
                        (Integer)metadata.get((short) -4094),
                        pass ? Integer.valueOf(1) : Integer.valueOf(0));
                }
                // When the simulation flag is on, the processor's raw output under -757 and a JPEG
                // at quality 100 of the result are written out, named with captureCount and the
                // camera title.
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")){
                    Log2.debug(log, "DUMP LDC SIMULATION OUTPUT DATA");
                    if (metadata.containsKey((short) -757)) {
                        byte[] d = (byte[])metadata.get((short) -757);
                        SessionMediaManager.dumpByteArrayDataToFolder(
                            d, String.format("%d_%s_LDC_sim.txt", captureCount, camera.getTitle()),
                            camera.getTitle(), true);
                    }
                    SessionMediaManager.dumpByteArrayDataToFolder(
                        ImageEncoder.compressToJpeg(
                            data,
                            yuvImage.width,
                            yuvImage.height,
                            yuvImage.rowStride,
                            yuvImage.cropRect,
                            100),
                        String.format("%d_%s_LDC_%s_output.jpg",
                            captureCount, camera.getTitle(), pass ? "OK" : "FAIL"),
                        camera.getTitle(), true);
                }
                // When the watermark flag is on, the image is marked and one result line for this
                // step is appended to algorithmInfo.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Jiigan - LDC: %s\n",
                            pass ? "PASS" : "FAIL"));
                }
            }

            // Same recording pattern for the AI super portrait result. Here the raw -757 data is
            // dumped whether or not the simulation flag is set, and the file name carries the
            // image size.
            if(metadata.containsKey((short) -4095)
                && AISuperPortraitProcessor.algorithmKey.equals(metadata.get((short) -4095))){
                if (metadata.containsKey((short) -757)) {
                    byte[] d = (byte[]) metadata.get((short) -757);
                    SessionMediaManager.dumpByteArrayDataToFolder(
                            d, String.format("%d_%s_%dx%d.txt", captureCount, camera.getTitle(),
                                yuvImage.width, yuvImage.height),
                            camera.getTitle(), true);
                }
                boolean pass = false;
                if(metadata.containsKey((short) -767)){
                    pass = (boolean)metadata.get((short) -767);
                }
                if(metadata.containsKey((short) -4094)){
                    yuvImage.extras.put(
                        (Integer)metadata.get((short) -4094),
                        pass ? Integer.valueOf(1) : Integer.valueOf(0));
                }
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")){
                    Log2.debug(log, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(
                        ImageEncoder.compressToJpeg(
                            data,
                            yuvImage.width,
                            yuvImage.height,
                            yuvImage.rowStride,
                            yuvImage.cropRect,
                            100),
                        String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg",
                            captureCount, camera.getTitle(), pass ? "OK" : "FAIL"),
                        camera.getTitle(), true);
                }
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n",
                            pass ? "PASS" : "FAIL"));
                }
            }

            // Same recording pattern for the super-resolution result, recognised by
            // SuperResolutionProcessor.sLock under -4095.
            if(metadata.containsKey((short) -4095)
                    && SuperResolutionProcessor.sLock.equals(metadata.get((short) -4095))){
                boolean pass = false;
                if(metadata.containsKey((short) -767)){
                    pass = (boolean)metadata.get((short) -767);
                }
                if(metadata.containsKey((short) -4094)){
                    yuvImage.extras.put(
                            (Integer)metadata.get((short) -4094),
                        pass ? Integer.valueOf(1) : Integer.valueOf(0));
                }
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")){
                    Log2.debug(log, "DUMP SUPER-RESOLUTION SIMULATION OUTPUT DATA");
                    SessionMediaManager.dumpByteArrayDataToFolder(
                    ImageEncoder.compressToJpeg(
                        data,
                        yuvImage.width,
                        yuvImage.height,
                        yuvImage.rowStride,
                        yuvImage.cropRect,
                        100),
                    String.format("%d_%s_SUPER-RESOLUTION_%s_output.jpg",
                        captureCount, camera.getTitle(), pass ? "OK" : "FAIL"),
                    camera.getTitle(), true);
                }
                if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
                    yuvImage.watermarked = true;
                    yuvImage.algorithmInfo.add(String.format("Morpho - Super Resolutioin: %s\n",
                            pass ? "PASS" : "FAIL"));
                }
            }

            // Kept in a local because the final step sets the field to null before its task runs.
            ExecutorService e = executor;

            // The steps are tried in a fixed order: Ldc, then AI super portrait, then super
            // resolution. getAndSet(false) makes each step run at most once. The return stops this
            // call, so the next step is reached only when a later onImageProcessed call arrives.
            synchronized (needsLdc) {
                if (needsLdc.getAndSet(false)) {
                    Log2.debug(log, "onProcessDone: run LDC");
                    // On the executor the previous processor is released and captureCount raised
                    // for file naming. A new processor gets this command as its callback and a
                    // fresh metadata map, and receives the current YUV as its input frame.
                    e.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (processor != null) {
                                processor.release();
                                processor = null;
                            }
                            captureCount++;
                            // The input dump is written before the processor starts, and
                            // captureCount has already been raised, so input and output files of
                            // one step share a number.
                            if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")){
                                Log2.debug(log, "DUMP LDC SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                    ImageEncoder.compressToJpeg(
                                        data,
                                        yuvImage.width,
                                        yuvImage.height,
                                        yuvImage.rowStride,
                                        yuvImage.cropRect,
                                        100),
                                    String.format("%d_%s_LDC_input.jpg",
                                        captureCount, camera.getTitle()), camera.getTitle(), true);
                            }
                            processor = new LdcImageProcessor(NightHdrCaptureCommand.this, camera);
                            processor.start(buildMetadataMap());
                            processor.readyForInputFrame();
                            processor.addFrame(yuvImage, data);
                        }
                    });
                    return;
                }
            }

            synchronized (needsAiSuperPortrait) {
                if (needsAiSuperPortrait.getAndSet(false)) {
                    Log2.debug(log, "onProcessDone: run ai super portrait");
                    e.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (processor != null) {
                                processor.release();
                                processor = null;
                            }
                            captureCount++;
                            processor = new AISuperPortraitProcessor(NightHdrCaptureCommand.this, camera);
                            processor.start(buildMetadataMap());
                            processor.readyForInputFrame();
                            processor.addFrame(yuvImage, data);
                            // In this step the input dump comes after the frame is handed to the
                            // processor, and its file name has no capture count.
                            if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")){
                                Log2.debug(log, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                        ImageEncoder.compressToJpeg(
                                                data,
                                                yuvImage.width,
                                                yuvImage.height,
                                                yuvImage.rowStride,
                                                yuvImage.cropRect,
                                                100),
                                        String.format("%s_AI-SUPER-PORTRAIT_input.jpg",
                                                camera.getTitle()), camera.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }

            synchronized(needsSuperResolution){
                if(needsSuperResolution.getAndSet(false)){
                    Log2.debug(log, "onProcessDone: run super resolution");
                    e.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (processor != null) {
                                processor.release();
                                processor = null;
                            }
                            captureCount++;
                            processor = new SuperResolutionProcessor(NightHdrCaptureCommand.this, camera);
                            processor.start(buildMetadataMap());
                            processor.readyForInputFrame();
                            processor.addFrame(yuvImage, data);
                            // As with AI super portrait, the input dump follows addFrame and is
                            // named by camera title only.
                            if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")){
                                Log2.debug(log, "DUMP SUPER-RESOLUTION SIMULATION INPUT DATA");
                                SessionMediaManager.dumpByteArrayDataToFolder(
                                    ImageEncoder.compressToJpeg(
                                        data,
                                        yuvImage.width,
                                        yuvImage.height,
                                        yuvImage.rowStride,
                                        yuvImage.cropRect,
                                        100),
                                    String.format("%s_SUPER-RESOLUTION_input.jpg",
                                        camera.getTitle()), camera.getTitle(), true);
                            }
                        }
                    });
                    return;
                }
            }

            // Reached only when no step is left to run. The executor is taken out of the field,
            // and the final task shuts it down when done.
            executor = null;
            e.execute(new Runnable() {
                @Override
                public void run() {
                    // Reads the camera config from the session map before the nested task below
                    // clears that map, so this order must stay.
                    CameraConfig cameraConfig = (CameraConfig) NightHdrCaptureCommand.this.metadata.get((short) -510);
                    // Sensor type and capture mode ordinal go into the extras under keys 1537 and
                    // 1538, to be saved with the image.
                    yuvImage.extras.put(1537, cameraConfig.getSensorType());
                    yuvImage.extras.put(1538, camera.getCaptureMode().ordinal());
                    // Queues compression and disk write through the dispatcher, then reports
                    // progress 75 with the saving message.
                    callbacks.compressAndSave(data, yuvImage);
                    camera.setProgressMessage(R.string.session_saving_image);
                    camera.setProgress(75);

                    // The shadow session is finished and the last processor released only after
                    // the save has been handed off.
                    if (pendingSession != null) {
                        pendingSession.getListener().setResult(-1);
                        pendingSession.getListener().finish();
                        pendingSession = null;
                    }
                    if (processor != null) {
                        processor.release();
                        processor = null;
                    }
                    // As on the error paths, the session metadata is cleared and the executor shut
                    // down from a separate pool.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (NightHdrCaptureCommand.this.metadata != null) {
                                NightHdrCaptureCommand.this.metadata.clear();
                                NightHdrCaptureCommand.this.metadata = null;
                            }
                            e.shutdown();
                            Log2.debug(log, "ExecutorService shutdown");
                        }
                    });
                }
            });
            return;
        }
    }

    @Override
    public void onError(int error) {
        synchronized (lock) {
            if(released){
                Log2.warn(log, "Processor already error and released before, ignore onProcessError : " + error);
                return;
            }

            Log2.error(log, "onProcessError: " + error);
            // When no processor is active, the report is logged a second time with a stack trace
            // to show where it came from.
            if(processor == null){
                Log2.error(log, "onProcessError: " + error + ", callstack: " + Log.getStackTraceString(new Exception()));
            }
            // Marks the command released and detaches the executor under the lock, so callbacks
            // that arrive later return at their released check.
            released = true;
            ExecutorService e = executor;
            executor = null;
            e.execute(new Runnable() {
                @Override
                public void run() {

                    // Same cleanup as onCaptureError: fail the capture, finish the shadow session,
                    // abort and release the processor, then clear metadata and shut the executor
                    // down elsewhere.
                    camera.finishWithFailure(-1);
                    if (pendingSession != null) {
                        pendingSession.getListener().setResult(-1);
                        pendingSession.getListener().finish();
                        pendingSession = null;
                    }
                    if (processor != null) {
                        processor.abort();
                        processor.release();
                        processor = null;
                    }

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (metadata != null) {
                                metadata.clear();
                                metadata = null;
                            }
                            e.shutdown();
                            Log2.debug(log, "ExecutorService shutdown");
                        }
                    });
                }
            });

        }
    }

    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            if(released){
                Log2.warn(log, "Processor already error and released before, ignore onCaptureStart.");
                return;
            }

            Log2.debug(log, "onCaptureStart");
            // Only tells an already running processor that it can take input; with no processor
            // this logs and returns.
            if(processor != null){
                processor.readyForInputFrame();
            }
            return;
        }
    }

    @Override
    public void onSemaphoreReady(Semaphore semaphore) {
    }

    /**
     * One-shot request flags set in the constructor and consumed in onImageProcessed; once a flag
     * is false its step is skipped.
     */
    private final AtomicBoolean needsSuperResolution;
    private AtomicBoolean needsLdc;
    private final AtomicBoolean needsAiSuperPortrait;
    /**
     * Guards the first assignment of firstTimestamp in addFullSizeImage; it is never reset.
     */
    private boolean firstFrameSeen;
    /**
     * The session map passed to startSession; buildMetadataMap and the final save read it, and the
     * end and error paths clear it and set it to null.
     */
    private HashMap<Short, Object> metadata;
    /**
     * -1 until the first non-null full-size frame arrives; close later sets it to the timestamp of
     * the dispatched frame.
     */
    private long firstTimestamp = -1;
    /**
     * Reset per session and raised once per follow-up processor launch; it numbers the simulation
     * dump files.
     */
    private int captureCount = 0;
    @Override
    public void startSession(final HashMap<Short, Object> metadata) {
        // The caller's map is stored, not copied, so clearing it at session end also empties it
        // for the caller.
        captureCount = 0;
        this.metadata = metadata;
        synchronized (lock) {

            // A new pool per session; every stage after this submits to it, so this call must come
            // before frames are processed.
            executor = Executors.newCachedThreadPool();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ImagePipeline.PipelineOptions options = new ImagePipeline.PipelineOptions();
                    // The shadow task is built for a single image and registered with the camera
                    // info.
                    options.setCount(1);
                    pendingSession = new ImageShadowTask(options, camera, startTime, Optional.absent());
                    imageConfig.addShadowTask(pendingSession);
                }
            });

        }
    }

    /**
     * Inner class, so it can use the outer command. It hands the dispatched frame to the pipeline
     * for YUV conversion, and the final YUV for compression and saving.
     */
    private final class CaptureDispatcher implements ImageProcessor2 {
        private final CameraActivity2 camera;
        private final DialogManager.DialogState settings;
        private final CameraControl.FrameDataListener orientationSource;
        private final ProcessingListener resultListener;
        private final ImagePipeline pipeline;
        private final Rect cropRegion;
        private final Executor executor;
        private final ImageProcessor2.YuvCallback callbackDelegate;
        public CaptureDispatcher(CameraActivity2 camera,
                                 DialogManager.DialogState state,
                                 CameraControl.FrameDataListener frameDataListener,
                                 ProcessingListener resultListener,
                                 ImagePipeline pipeline,
                                 Rect cropRegion,
                                 Executor executor,
                                 ImageProcessor2.YuvCallback callbacks){
            this.camera = camera;
            this.settings = state;
            this.orientationSource = frameDataListener;
            this.resultListener = resultListener;
            this.pipeline = pipeline;
            this.cropRegion = cropRegion;
            this.executor = executor;
            this.callbackDelegate = callbacks;
        }

        @Override
        public void processCapture(final ImageFrame fullImage,
                                   Optional<ImageFrame> _croppedImage,
                                   ListenableFuture<TotalCaptureResultInfo> resultFuture) {

            // Only the full-size frame goes on; a cropped companion frame is closed straight away.
            if (_croppedImage.isPresent()) {
                _croppedImage.get().close();
            }

            Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

            try {
                // The listener here is the one built in the outer constructor. Its
                // INTERMEDIATE_YUV handling calls back into onYuvReady, which continues the chain.
                pipeline.receiveImage(new ImageTask(fullImage, settings, resultFuture, cropRegion), executor, stages, camera, Optional.of(resultListener));
            } catch (InterruptedException err) {
                // An interrupt while handing over the task is rethrown unchecked, because the
                // interface method declares no checked exception.
                throw new RuntimeException(err);
            }
        }

        @Override
        public void compressAndSave(final byte[] image, final YuvToProcess yuv) {
            Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            ImageTask task = new ImageTask(image, yuv);
            // The task timestamp is wall-clock milliseconds at save time, not the sensor timestamp
            // of the frame.
            task.timestamp = System.currentTimeMillis();
            try {
                // A new listener is built for the save pass, with the same camera, state and YUV
                // callback as the dispatcher.
                pipeline.receiveImage(task, executor, stages, camera, Optional.<ProcessingListener>of(new ResultListener(camera, settings, orientationSource, callbackDelegate)));
            } catch (InterruptedException err) {
                throw new RuntimeException(err);
            }
        }
    }

    /**
     * Static so it holds no reference to the command. It turns pipeline events into thumbnails,
     * progress updates, frame data and YUV callbacks.
     */
    private static class ResultListener implements ProcessingListener {
        private final CameraActivity2 camera;
        private final DialogManager.DialogState settings;
        private final ImageProcessor2.YuvCallback callbacks;
        /**
         * Weakly held, so a listener that has been collected is skipped when FINAL_IMAGE data
         * arrives instead of being kept alive.
         */
        private final WeakReference<CameraControl.FrameDataListener> owner;
        private AtomicBoolean enabled;
        private ResultListener(
                CameraActivity2 camera,
                DialogManager.DialogState state,
                CameraControl.FrameDataListener frameDataListener,
                ImageProcessor2.YuvCallback callback) {
            this.camera = camera;
            this.settings = state;
            this.owner = new WeakReference<>(frameDataListener);
            this.callbacks = callback;
            // Decided once per listener; when true, intermediate thumbnails are cropped to the
            // current zoom.
            this.enabled = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(camera));
        }

        @Override
        public void onTaskStarted(ImageResult.EventHeader header) {
            header.type.ordinal();
        }

        @Override
        public void onTaskError(ImageResult.EventHeader header, ImageResult.ImageEvent data) {
            // Final image bytes and intermediate YUV both reach the rest of the capture through
            // this method. FINAL_IMAGE reports progress 95 and hands the bytes to the listener;
            // INTERMEDIATE_YUV goes to onYuvReady when a callback is set.
            switch (header.type) {
                case FINAL_IMAGE: {
                    camera.setProgress(95);
                    CameraControl.FrameDataListener targetSurface = this.owner.get();
                    if (targetSurface != null) {
                        targetSurface.onFrameData(data.data);
                    }
                    break;
                }
                case INTERMEDIATE_YUV: {
                    if (this.callbacks != null) {
                        ImageResult.YuvEvent yuvData = (ImageResult.YuvEvent) data;
                        this.callbacks.onYuvReady(yuvData.data, yuvData.yuvToProcess);
                    }
                }
            }
        }

        @Override
        public void onTaskFinished(ImageResult.EventHeader header, ImageResult.ThumbnailData thumbnailData) {

            Bitmap resultBitmap = null;

            switch (header.type) {
                // The fast thumbnail is built from ARGB pixels at the header's size and mirrored
                // for mirrored captures, but it is not rotated before setThumbnail.
                case FAST_THUMBNAIL: {
                    resultBitmap = Bitmap.createBitmap(
                        thumbnailData.pixels,
                        header.size.width,
                        header.size.height,
                        Bitmap.Config.ARGB_8888
                    );
                    if (camera.getParameters().isMirrored()) {
                        resultBitmap = MirrorUtil.mirrorBitmap(resultBitmap, settings.getRotation());
                    }
                    break;
                }
                // The intermediate thumbnail is mirrored and, if enabled, cropped to zoom. A
                // rotated copy goes to updateThumbnail and progress is set to 25; the unrotated
                // bitmap then goes to setThumbnail with the rotation.
                case INTERMEDIATE_THUMBNAIL: {
                    resultBitmap = Bitmap.createBitmap(
                            thumbnailData.pixels,
                            header.size.width,
                            header.size.height,
                            Bitmap.Config.ARGB_8888
                    );

                    if (camera.getParameters().isMirrored()) {
                        resultBitmap = MirrorUtil.mirrorBitmap(resultBitmap, settings.getRotation());
                    }

                    if (this.enabled.get()) {
                        resultBitmap = SuperResolutionProcessor.cropToZoom(camera.getParameters().getZoom(), resultBitmap);
                    }

                    // The rotated copy is only used for the thumbnail; the unrotated bitmap is shown below.
                    Matrix rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(settings.getRotation());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(resultBitmap,
                        0,
                        0,
                        resultBitmap.getWidth(),
                        resultBitmap.getHeight(),
                        rotateMatrix,
                        true
                    );

                    camera.updateThumbnail(rotatedBitmap);
                    camera.setProgressMessage(R.string.session_saving_image);
                    camera.setProgress(25);
                    break;
                }
                // Other event types return here, so setThumbnail runs only for the two thumbnail
                // cases.
                default:
                    return;
            }

            camera.setThumbnail(resultBitmap, settings.getRotation());
        }

        @Override
        public void onTaskSaved(ImageResult.EventHeader header, Uri uri) {
        }
    }
}
