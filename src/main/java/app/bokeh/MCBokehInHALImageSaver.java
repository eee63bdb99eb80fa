/*
 * Saves each full-size capture by wrapping it in an ImageTask and handing it to an ImagePipeline,
 * which runs the JPEG-to-XMP compression and disk-write stage on the given executor.
 * addFullSizeImage sends each non-null frame straight to an inner BokehProcessor without
 * buffering, and close only reports progress. Each submitted task gets its own BokehListener. That
 * listener acts only on a final-image error: it raises progress and passes the event bytes to a
 * frame-data callback that it holds weakly.
 */
package app.bokeh;

import android.graphics.Rect;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import app.camera.CameraActivity2;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import com.google.common.base.Optional;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import com.google.common.util.concurrent.ListenableFuture;

public class MCBokehInHALImageSaver implements ImageProcessor {

    private final Log2.LogTag logger = new Log2.LogTag("MCBokehInHALImageSaver");
    private final ImageProcessor2 processor;
    private final Map<Long, ImageFrame> imagesByTimestamp;
    private final Map<Long, CaptureFutureResult> results;
    private final CameraActivity2 progressSink;

    /**
     * Builds the processor once, so every capture this saver receives shares the same pipeline,
     * crop rectangle, executor and callback.
     */
    public MCBokehInHALImageSaver(ImagePipeline mediaSaver, Rect cropRect, Executor executor,
                                  CameraActivity2 evucModule, DialogManager.DialogState settingsRef, CameraControl.FrameDataListener callback) {
        processor = new BokehProcessor(evucModule, settingsRef, callback,
                mediaSaver, cropRect, executor);
        progressSink = evucModule;
        imagesByTimestamp = new HashMap<>();
        results = new HashMap<>();
    }

    @Override
    public void onCaptureStart() {
    }

    @Override
    public void onCaptureError() {
    }

    /**
     * Hands the image to the processor.
     */
    @Override
    public void addFullSizeImage(ImageFrame image, ListenableFuture<TotalCaptureResultInfo> captureResult) {
        // A null frame is dropped silently; this flow has no companion frame, so the optional
        // image is always absent.
        if (image != null) {
            processor.processCapture(image,
                    Optional.absent(), captureResult);
        }
    }

    @Override
    public void close() {
        // Only sets the activity's progress to 0x32, decimal 50; this class never puts frames into
        // its maps, so there is nothing to release.
        progressSink.setProgress(0x32);
    }

    @Override
    public void onSemaphoreReady(Semaphore semaphore) {
       //not used yet
    }

    @Override
    public void startSession(HashMap<Short, Object> map) {

    }

    /**
     * post_processing class for task and event callback for various stages of the post-processing
     */
    private static class BokehListener implements ProcessingListener {
        private final CameraActivity2 activity;
        private final DialogManager.DialogState settings;
        private final WeakReference<CameraControl.FrameDataListener> callbackRef;

        private BokehListener(CameraActivity2 activity, DialogManager.DialogState settings,
                              CameraControl.FrameDataListener callback) {
            this.activity = activity;
            this.settings = settings;
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void onTaskStarted(ImageResult.EventHeader eventHeader) {
        }

        @Override
        public void onTaskFinished(ImageResult.EventHeader eventHeader, ImageResult.ThumbnailData event) {

        }

        @Override
        public void onTaskSaved(ImageResult.EventHeader eventHeader, Uri uri) {

        }

        @Override
        public void onTaskError(ImageResult.EventHeader eventHeader, ImageResult.ImageEvent event) {
            // Thumbnail errors are ignored; only a FINAL_IMAGE error updates progress and forwards
            // the event payload.
            switch (eventHeader.type) {
                case FAST_THUMBNAIL:
                    break;
                case INTERMEDIATE_THUMBNAIL:
                    break;
                case FINAL_IMAGE:
                    activity.setProgress(95);

                    // The callback may already have been collected; a null referent simply skips
                    // the delivery.
                    CameraControl.FrameDataListener callback = this.callbackRef.get();
                    if (callback != null) {
                        callback.onFrameData(event.data);
                    }
                    break;
            }
        }
    }

    /**
     * Hands captured images to the image pipeline for saving.
     */
    private final class BokehProcessor implements ImageProcessor2 {
        private final CameraActivity2 saver;
        private final ImagePipeline mediaSaver;
        private final Rect cropRect;
        private final Executor executor;
        private final DialogManager.DialogState settings;
        private final CameraControl.FrameDataListener callback;

        public BokehProcessor(CameraActivity2 saver, DialogManager.DialogState settings,
                              CameraControl.FrameDataListener callback, ImagePipeline mediaSaver, Rect cropRect,
                              Executor executor) {
            this.saver = saver;
            this.settings = settings;
            this.callback = callback;
            this.mediaSaver = mediaSaver;
            this.cropRect = cropRect;
            this.executor = executor;
        }

        @Override
        public void processCapture(ImageFrame image, Optional<ImageFrame> optionalImage,
                                   ListenableFuture<TotalCaptureResultInfo> future) {
            // Any companion frame is closed at once, since only the main image goes into the task.
            if (optionalImage.isPresent()) {
                optionalImage.get().close();
            }
            // A fresh stage set is built per capture, holding the JPEG-with-XMP write stage and
            // CLOSE_ON_ALL_TASKS_RELEASE.
            Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.COMPRESS_JPEG_TO_XMP_AND_WRITE_TO_DISK);
            stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
            try {
                // receiveImage can throw InterruptedException; it is rethrown unchecked, so an
                // interrupt reaches the caller of addFullSizeImage as a RuntimeException.
                mediaSaver.receiveImage(
                        new ImageTask(image, settings, future, cropRect), executor, stages, saver,
                        Optional.of(
                                new BokehListener(saver, settings, callback)
                        )
                );
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Left empty; this saver submits frames only through processCapture.
         */
        @Override
        public void compressAndSave(byte[] data, YuvToProcess yuv) {

        }
    }
}
