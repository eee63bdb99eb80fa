/*
 * Buffers RAW_SENSOR and YUV_420_888 frames and, on close, submits the newest of each to an
 * ImagePipeline. addFullSizeImage files each frame by timestamp in a per-format map and at once
 * closes older frames of that format. close picks the newest YUV and RAW, takes them out of the
 * maps, and passes RAW and then YUV to the inner RawSaveProcessor. A finally block then closes
 * whatever is still buffered. startSession must run first, because the processor reads the
 * CameraConfig it stores. One shared RawSaveListener drives thumbnail, progress and error-callback
 * updates for every task.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import app.camera.util.MirrorUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import com.google.common.base.Optional;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import com.google.common.util.concurrent.ListenableFuture;

public class RawImageSaver implements ImageProcessor {

    private final Log2.LogTag logger = new Log2.LogTag("RawImageSaver");
    private final ImageProcessor2 processor;
    private final Map<Long, ImageFrame> imagesByTimestamp;
    /**
     * Keyed by frame timestamp; after each addFullSizeImage, the map for that format holds at most
     * one entry.
     */
    private final Map<Long, CaptureFutureResult> yuvImages;
    private final Map<Long, CaptureFutureResult> rawImages;
    /**
     * Guards only the write of settings in startSession.
     */
    private final Object lock;
    /**
     * Set by startSession and read by RawSaveProcessor for the sensor type and the RAW submission;
     * null until then.
     */
    CameraConfig settings;

    public RawImageSaver(ImagePipeline mediaSaver, Rect cropRect, Executor executor,
                         CameraActivity2 evucModule, DialogManager.DialogState settingsRef, CameraControl.FrameDataListener callback) {
        // The listener is built once here and shared by every task the processor submits.
        processor = new RawSaveProcessor(evucModule, settingsRef, new RawSaveListener(evucModule, settingsRef, callback),
                mediaSaver, cropRect, executor);
        imagesByTimestamp = new HashMap<>();
        yuvImages = new HashMap<>();
        rawImages = new HashMap<>();
        lock = new Object();
    }

    @Override
    public void onCaptureStart() {

    }

    @Override
    public void onCaptureError() {

    }

    @Override
    public void addFullSizeImage(ImageFrame image, ListenableFuture<TotalCaptureResultInfo> captureResult) {
        Map<Long, CaptureFutureResult> images = null;
        Long key = null;
        CaptureFutureResult value = null;

        // Frames of any other format are ignored and not stored.
        if (image.getFormat() == ImageFormat.RAW_SENSOR) {
            images = rawImages;
            key = image.getTimestamp();
            value = new CaptureFutureResult(image, captureResult);
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            images = yuvImages;
            key = image.getTimestamp();
            value = new CaptureFutureResult(image, captureResult);
        } else {
            return;
        }

        // A frame with the same timestamp as a stored one of its format replaces that entry in the
        // map.
        images.put(
                key,
                value
        );
        // Runs after the put, so the new frame takes part. With YUV entries at 100 and 200, adding
        // 300 closes and drops 100 and 200. Adding 250 to a map holding only 300 closes the new
        // frame itself.
        releaseStale(image.getFormat());
    }

    @Override
    public void close() {
        try {
            // This picks the YUV result with the largest timestamp. If there is
            // none, the finally block still closes everything buffered.
            CaptureFutureResult newestYuvRes = newestResult(ImageFormat.YUV_420_888);
            if (newestYuvRes == null) {
                return;
            }
            // Removed before processing, so the finally block's releaseAll does not close a frame
            // that has been handed on.
            yuvImages.remove(newestYuvRes.getTimestamp());

            ImageFrame bayerImage;
            // Looks in imagesByTimestamp at the YUV timestamp; a hit is also taken out of that map
            // so releaseAll skips it, and the YUV submission closes it later.
            bayerImage = imageByTimestamp(newestYuvRes.getTimestamp());
            if (bayerImage != null) {
                imagesByTimestamp.remove(bayerImage.getTimestamp());
            }

            CaptureFutureResult newestRawRes = newestResult(ImageFormat.RAW_SENSOR); // RAW image
            // Without a RAW frame nothing is submitted; the chosen YUV frame is already out of its
            // map, so it must be closed here because releaseAll no longer sees it.
            if (newestRawRes == null) {
                newestYuvRes.close();
                return;
            }

            rawImages.remove(newestRawRes.getTimestamp());

            // First save raw image
            Optional<ImageFrame> rawPrevImage = Optional.fromNullable(bayerImage);
            // The same optional frame goes to both calls. Only the YUV branch of processCapture
            // closes it, so it is closed once, after the RAW task is queued.
            processor.processCapture(newestRawRes, rawPrevImage, newestRawRes.getFuture());
            // Then save YUV image
            Optional<ImageFrame> bayerProvImage = Optional.fromNullable(bayerImage);
            processor.processCapture(newestYuvRes, bayerProvImage, newestYuvRes.getFuture());
        } finally {
            // Runs on every exit path, including the early returns and a RuntimeException from
            // processCapture.
            releaseAll();
        }
    }

    @Override
    public void onSemaphoreReady(Semaphore semaphore) {
        //not used
    }

    @Override
    public void startSession(HashMap<Short, Object> spec) {
        synchronized (lock) {
            // Reads the entry under key -508 and casts it; a value of another type throws
            // ClassCastException, and an absent key stores null.
            settings = (CameraConfig) spec.get((short) -508);
        }
    }

    /**
     * Release all the images in the queue.
     */
    private void releaseAll() {
        // Closes every frame left in the three maps in turn; the entries themselves are not
        // removed.
        for (ImageFrame image : imagesByTimestamp.values()) {
            image.close();
        }
        for (ImageFrame image : yuvImages.values()) {
            image.close();
        }
        for (ImageFrame image : rawImages.values()) {
            image.close();
        }
    }

    /**
     * release Stale images
     */
    private void releaseStale(int imageFormat) {
        // Works on the format just added; imagesByTimestamp is trimmed against that same newest
        // timestamp.
        Map<Long, CaptureFutureResult> imagesForCorrespondingFormat = imagesForFormat(imageFormat);
        Optional<Long> newestTimestamp = newestTimestamp(imageFormat);
        if (newestTimestamp.isPresent()) {
            closeBefore(newestTimestamp.get(), imagesForCorrespondingFormat);
            closeBefore(newestTimestamp.get(), (Map<Long, ImageFrame>) imagesByTimestamp);
        }
    }

    /**
     * Close all image before given timeStamp
     */
    private void closeBefore(long originalTimestamp, Map<Long, ? extends ImageFrame> imagesToBeClosed) {
        // Keys are collected first and removed after the loop, because removing from a HashMap
        // while iterating its keySet would throw ConcurrentModificationException.
        List<Long> key = new ArrayList<>();
        for (long timestamp : imagesToBeClosed.keySet()) {
            // Only strictly older frames are closed; a frame at exactly the newest timestamp is
            // kept.
            if (timestamp < originalTimestamp) {
                imagesToBeClosed.get(timestamp).close();
                key.add(timestamp);
            }
        }
        for (long timestamp : key) {
            imagesToBeClosed.remove(timestamp);
        }
    }

    /**
     * retrieve image of particular images type
     */
    private Map<Long, CaptureFutureResult> imagesForFormat(int type) {

        // Any format other than RAW_SENSOR selects the YUV map.
        if (type == ImageFormat.RAW_SENSOR) {
            return this.rawImages;
        } else {
            return this.yuvImages;
        }
    }
    /**
     * Return the result with the newest timestamp, or null if there is none.
     *
     */
    private CaptureFutureResult newestResult(int desiredType) {
        Map<Long, CaptureFutureResult> imagesToCheck = imagesForFormat(desiredType);
        if (imagesToCheck.isEmpty()) {
            return null;
        }

        CaptureFutureResult newest = null;
        // A linear scan keeps the largest timestamp; with YUV entries at 100 and 300 it returns
        // the 300 frame.
        for (CaptureFutureResult res : imagesToCheck.values()) {
            long timestamp = res.getTimestamp();
            if (newest == null || timestamp > newest.getTimestamp()) {
                newest = res;
            }
        }
        return newest;
    }

    /**
     * Return the newest timestamp in the queue, or Optional.absent() if
     * there are no images.
     *
     */
    private Optional<Long> newestTimestamp(int desiredType) {
        Map<Long, CaptureFutureResult> imagesToCheck = imagesForFormat(desiredType);
        if (imagesToCheck.isEmpty()) {
            return Optional.absent();
        }

        long newest = 0;
        // hasNewest lets the first frame win regardless of sign, so a map holding only a frame at
        // -5 reports -5 rather than the starting 0.
        boolean hasNewest = false;
        for (ImageFrame frame : imagesToCheck.values()) {
            long timestamp = frame.getTimestamp();
            // Same rule as newestResult: the largest timestamp wins.
            if (!hasNewest || timestamp > newest) {
                newest = timestamp;
                hasNewest = true;
            }
        }
        if (!hasNewest) {
            return Optional.absent();
        } else {
            return Optional.of(newest);
        }
    }

    private ImageFrame imageByTimestamp(long timestamp) {
        return imagesByTimestamp.get(timestamp);
    }
    /**
     * Static; holds the activity and dialog settings strongly and the frame-data callback weakly.
     */
    private static class RawSaveListener implements ProcessingListener {
        private final CameraActivity2 activity;
        private final DialogManager.DialogState settings;
        private final WeakReference<CameraControl.FrameDataListener> callbackRef;

        private RawSaveListener(CameraActivity2 activity, DialogManager.DialogState settings,
                                CameraControl.FrameDataListener callbackRef) {
            this.activity = activity;
            this.settings = settings;
            this.callbackRef = new WeakReference<>(callbackRef);
        }

        @Override
        public void onTaskStarted(ImageResult.EventHeader eventHeader) {
            // Takes no action for any task type on start.
            switch (eventHeader.type) {
                case FAST_THUMBNAIL:
                    break;
                case INTERMEDIATE_THUMBNAIL:
                    break;
                case FINAL_IMAGE:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTaskFinished(ImageResult.EventHeader eventHeader, ImageResult.ThumbnailData event) {
            Bitmap thumb;
            switch (eventHeader.type) {
                case FAST_THUMBNAIL:
                    // Builds an ARGB_8888 bitmap from the event pixels at the header's size, so
                    // the pixel array must hold at least width times height values.
                    thumb = Bitmap.createBitmap(event.pixels, eventHeader.size.width,
                            eventHeader.size.height, Bitmap.Config.ARGB_8888);
                    // If we're in mirror mode, we also need to mirror the thumbnail before
                    // showing it.
                    if (activity.getParameters().isMirrored()) {
                        Bitmap mirrored = MirrorUtil.mirrorBitmap(thumb,
                                settings.getRotation());
                        thumb = mirrored;
                    }
                    // The fast thumbnail's bitmap is not rotated; the rotation is passed to
                    // setThumbnail alongside it.
                    activity.setThumbnail(thumb, settings.getRotation());
                    break;

                case INTERMEDIATE_THUMBNAIL:
                    //do preview
                    thumb = Bitmap.createBitmap(event.pixels, eventHeader.size.width,
                            eventHeader.size.height, Bitmap.Config.ARGB_8888);
                    // If we're in mirror mode, we also need to mirror the thumbnail before
                    // showing it.
                    if (activity.getParameters().isMirrored()) {
                        thumb = MirrorUtil.mirrorBitmap(thumb, settings.getRotation());
                    }
                    // Unlike the fast path, the intermediate thumbnail is rotated into a new,
                    // filtered bitmap before updateThumbnail; a rotation of 90 turns a 320x240
                    // thumbnail into 240x320.
                    Matrix rotationMatrix = new Matrix();
                    rotationMatrix.postRotate(settings.getRotation());
                    Bitmap rotated = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(),
                            rotationMatrix, true);
                    activity.updateThumbnail(rotated);
                    activity.setProgressMessage(R.string.session_saving_image);
                    activity.setProgress(25);
                    break;
            }
        }

        @Override
        public void onTaskSaved(ImageResult.EventHeader eventHeader, Uri uri) {

        }

        @Override
        public void onTaskError(ImageResult.EventHeader eventHeader, ImageResult.ImageEvent event) {
            // Acts only on FINAL_IMAGE errors: progress goes to 95, and the event payload is
            // forwarded if the callback is still reachable.
            if (eventHeader.type == ImageResult.EventHeader.Type.FINAL_IMAGE) {
                activity.setProgress(95);
                CameraControl.FrameDataListener callback = this.callbackRef.get();
                if (callback != null) {
                    callback.onFrameData(event.data);
                }
            }
        }
    }

    /**
     * Hands captured images to the image pipeline for saving.
     */
    private final class RawSaveProcessor implements ImageProcessor2 {
        private final CameraActivity2 saver;
        private final ImagePipeline mediaSaver;
        private final Rect cropRect;
        private final Executor executor;
        private final DialogManager.DialogState settingsRef;
        /**
         * The shared listener from the outer constructor, attached to every task.
         */
        private final ProcessingListener pipeline;

        public RawSaveProcessor(CameraActivity2 saver, DialogManager.DialogState settingsRef,
                                ProcessingListener pipeline, ImagePipeline mediaSaver, Rect cropRect,
                                Executor executor) {
            this.saver = saver;
            this.settingsRef = settingsRef;
            this.pipeline = pipeline;
            this.mediaSaver = mediaSaver;
            this.cropRect = cropRect;
            this.executor = executor;
        }

        @Override
        public void processCapture(ImageFrame image, Optional<ImageFrame> optionalImage, ListenableFuture<TotalCaptureResultInfo> future) {
            // RAW frames get only compress-and-write plus CLOSE_ON_ALL_TASKS_RELEASE; the optional
            // frame is left open for the YUV call to close.
            if (image.getFormat() == ImageFormat.RAW_SENSOR) {
                //raw
                Set<ProcessingStage> stages = new HashSet<>();
                stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
                stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
                ImageTask task = new ImageTask(image, settingsRef, future, cropRect);
                // The RAW task's timestamp is the frame's plus 100, while the YUV task keeps the
                // frame's own; a frame at 5000 gives a RAW task at 5100.
                task.timestamp += 100;
                // settings resolves to the outer RawImageSaver field from startSession, not to
                // settingsRef; if startSession has not run it is null and this throws. Keys 1537
                // and 1538 carry the sensor type and the capture mode's ordinal in both branches.
                task.extras.put(1537, settings.getSensorType());
                task.extras.put(1538, saver.getCaptureMode().ordinal());
                try {
                    // Only the RAW submission passes the CameraConfig to receiveImage.
                    mediaSaver.receiveImage(task, executor, stages, saver, settings,
                            Optional.of(pipeline));
                } catch (InterruptedException e) {
                    // An interrupt while queuing is rethrown unchecked; it propagates out of close
                    // after its finally block has run.
                    throw new RuntimeException(e);
                }

            } else if (image.getFormat() ==  ImageFormat.YUV_420_888) {
                //yuv
                if (optionalImage.isPresent()) {
                    // The companion frame is closed before submission; only the YUV frame goes
                    // into the task.
                    optionalImage.get().close();
                }
                Set<ProcessingStage> stages = new HashSet<>();
                // The YUV path adds RGB preview conversion and an early filmstrip preview on top
                // of the write and close stages.
                stages.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
                stages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
                stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
                stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
                ImageTask task = new ImageTask(image, settingsRef, future, cropRect);
                task.extras.put(1537, settings.getSensorType());
                task.extras.put(1538, saver.getCaptureMode().ordinal());
                // Delegate the ImageTask to the image pipeline.
                try {
                    mediaSaver.receiveImage(task, executor, stages, saver,
                            Optional.of(pipeline));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Frames of other formats are only logged and not submitted.
                Log2.log(logger, "unexpected format: " + image.getFormat());
            }
        }

        /**
         * Left empty; frames are saved only through processCapture.
         */
        @Override
        public void compressAndSave(byte[] data, YuvToProcess yuv) {

        }
    }
}
