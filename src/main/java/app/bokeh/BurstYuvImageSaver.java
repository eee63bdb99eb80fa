/*
 * Accepts the frames of one burst capture, sends each to an image pipeline and finishes the
 * capture session once the saved images are all accounted for. Frames pass through
 * addFullSizeImage, which drops any beyond the resource-defined cap or after close(), and then
 * through BurstSaveTask, which submits them with a wrapping listener. That wrapper holds
 * fast-thumbnail and final-image callbacks until earlier submissions have delivered theirs,
 * bounded by a 400 ms wait. BurstResultListener then updates the session's thumbnail and progress
 * and counts final images. Either close() or the final-image callback ends the session, and
 * doneFlag makes sure that happens once.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import com.google.common.base.Optional;
import app.burst.BurstProgressListener;
import app.camera.CameraActivity2;
import app.camera.ZoomCaptureUi;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult.EventHeader;
import app.camera.process.ImageResult.ImageEvent;
import app.camera.process.ImageResult.ThumbnailData;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.AppContext;
import app.camera.util.MirrorUtil;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;

import com.google.common.util.concurrent.ListenableFuture;
import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>A class to save multiple burst photos.</p>
 */
public class BurstYuvImageSaver implements ImageProcessor {
    public final static Log2.LogTag LOG = new Log2.LogTag("BurstYUVImageSaver");
    /**
     * The BurstSaveTask built in the constructor; every accepted frame is handed to it.
     */
    private final ImageProcessor2 taskRunner;
    private final CameraActivity2 session;
    /**
     * Held weakly so this saver does not keep the listener reachable; a cleared reference only
     * skips the progress notification.
     */
    private final WeakReference<CameraControl.FrameDataListener> resultCallback;

    // Locks keeping the per-image callbacks in submission order.
    private final Object captureLock = new Object();
    /**
     * Guards finalImageCount and orders final-image callbacks; captureLock does the same for fast
     * thumbnails and fastThumbnailCount.
     */
    private final Object saveLock = new Object();
    /**
     * Submission index of the next fast thumbnail allowed through; advanced by one after each
     * delivery.
     */
    private int fastThumbnailCount = 0;
    /**
     * Submission index of the next final image allowed through; advanced by one after each
     * delivery.
     */
    private int finalImageCount = 0;
    /**
     * Next submission index handed out by processCapture, starting at 0.
     */
    private int pendingCount = 0;

    /**
     * Set by close(); read and written under its own monitor so a frame is either counted before
     * close() or dropped after it.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Claimed with compareAndSet by whichever path finishes the session first, so onBurstFinished
     * and finish run at most once.
     */
    private final AtomicBoolean doneFlag = new AtomicBoolean(false);
    /**
     * Number of frames accepted so far, never left above maxBurstCount.
     */
    private final AtomicInteger taskCount = new AtomicInteger(0);
    /**
     * Number of final images delivered to BurstResultListener.
     */
    private final AtomicInteger finishedCount = new AtomicInteger(0);
    /**
     * Limits both frames accepted in addFullSizeImage and the count at which the listener finishes
     * the burst before close().
     */
    private final int maxBurstCount = AppContext.getInstance().getContext()
            .getResources().getInteger(R.integer.max_burst_photo_count); // burst image max count

    public BurstYuvImageSaver(ImagePipeline processor, Rect cropRect, Executor executor,
                           CameraActivity2 session, DialogManager.DialogState config,
                           CameraControl.FrameDataListener callback) {
        // The result listener and the submitting task share the same session, config and callback.
        taskRunner = new BurstSaveTask(session, config,
                new BurstResultListener(session, config, callback),
                processor, cropRect, executor);
        this.session = session;
        resultCallback = new WeakReference<>(callback);
    }

    @Override
    public void addFullSizeImage(ImageFrame frame, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        // Checking closed and incrementing taskCount under the closed monitor means close() reads
        // a taskCount that no later frame can raise.
        int count;
        synchronized(closed) {
            if (closed.get()) {
                frame.close();
                return;
            }
            synchronized(taskCount) {
                count = taskCount.incrementAndGet();
                // With a cap of 20, the 21st frame raises the count to 21, is closed and dropped,
                // and the count is put back to 20 so close() compares against 20.
                if (count > maxBurstCount) {
                    Log2.warn(LOG, "Drop the upcoming images when reaching max count.");
                    frame.close();
                    taskCount.set(maxBurstCount);
                    return;
                }
            }
        }
        CameraControl.FrameDataListener callback = this.resultCallback.get();
        // A null reference fails instanceof, so no progress update is sent once the listener is
        // gone.
        if (callback instanceof BurstProgressListener) {
            ((BurstProgressListener) callback).onImageCountChanged(count);
        }
        // No secondary frame accompanies a burst frame, so the optional is absent.
        taskRunner.processCapture(frame, Optional.absent(), resultFuture);
    }

    @Override
    public void onCaptureStart() {
    }

    @Override
    public void onCaptureError() {
    }

    @Override
    public void close() {
        // Snapshots of how many frames were accepted and how many final images have been
        // delivered.
        int taskTotal, finished;
        synchronized(closed) {
            closed.set(true);
        }

        synchronized(taskCount) {
            taskTotal = taskCount.get();
        }
        synchronized(finishedCount) {
            finished = finishedCount.get();
        }

        // If everything accepted is already saved, including a burst of zero frames (0 >= 0), the
        // session is finished here; otherwise the listener finishes it when the last final image
        // arrives after closing.
        if (finished >= taskTotal) {
            Log2.info(LOG, "Notify done in close() due to taskCount >= burstCount.");
            synchronized(doneFlag){
                // The listener may already have finished the session; returning avoids a second
                // finish.
                if (!doneFlag.compareAndSet(false, true)) {
                    return;
                }
            }
            // Notify session that processing is done
            if (session instanceof ZoomCaptureUi) {
                ((ZoomCaptureUi) session).onBurstFinished(finished);
            }
            session.finish();
        }
    }

    @Override
    public void startSession(final HashMap<Short, Object> metaData) {
    }

    @Override
    public void onSemaphoreReady(Semaphore sem) {
    }

    /**
     * Turns pipeline events into session thumbnail and progress updates and counts final images to
     * decide when the burst is done.
     */
    final private class BurstResultListener implements ProcessingListener {
        private final CameraActivity2 session;
        private final DialogManager.DialogState config;
        private final WeakReference<CameraControl.FrameDataListener> weakCallback;

        private BurstResultListener(CameraActivity2 session, DialogManager.DialogState config,
                                    CameraControl.FrameDataListener callback) {
            this.session = session;
            this.config = config;
            weakCallback = new WeakReference<CameraControl.FrameDataListener>(callback);
        }

        @Override
        public void onTaskStarted(final EventHeader info) {
            // No event type triggers any work when a task starts.
            switch (info.type) {
                case FAST_THUMBNAIL:
                    break;
                case INTERMEDIATE_THUMBNAIL:
                    break;
                case FINAL_IMAGE:
                    break;
            }
        }

        @Override
        public void onTaskError(EventHeader info, ImageEvent image) {
            // Only final-image events carry saved data and count toward completion.
            if (info.type != EventHeader.Type.FINAL_IMAGE) {
                return;
            }

            // 95%
            session.setProgress(95);

            // Notify frame data listener if it exist
            CameraControl.FrameDataListener listener = weakCallback.get();
            if (listener != null) {
                listener.onFrameData(image.data);
            }

            // This count is the number of final images delivered so far, including this one.
            int count = 0;
            synchronized(finishedCount){
                count = finishedCount.incrementAndGet();
            }
            boolean isClosed ;
            synchronized(closed) {
                isClosed = closed.get();
            }
            int taskCountSnapshot ;
            // After close() the burst ends when the delivered count catches up with the accepted
            // count; before close() it ends only at the cap.
            if (isClosed) {
                // The burst was closed; finish once every queued image is saved.
                boolean isDone;
                synchronized(doneFlag) {
                    isDone = doneFlag.get();
                }
                // The session was already finished by close() or an earlier callback.
                if (isDone) {
                    return;
                }
                synchronized(taskCount){
                    taskCountSnapshot = taskCount.get();
                }
                // For example, close() after 7 accepted frames with 5 delivered: the 6th delivery
                // returns, the 7th (count 7 >= 7) finishes the session.
                if (count >= taskCountSnapshot) {
                    Log2.info(LOG, "Notify done in onResultCompressed() due to taskCount >= burstCount.");
                    synchronized(doneFlag){
                        if (!doneFlag.compareAndSet(false, true)) {
                            return;
                        }
                    }
                    // Notify session that processing is done
                    if (session instanceof ZoomCaptureUi) {
                        ((ZoomCaptureUi) session).onBurstFinished(count);
                    }
                    session.finish();
                } else {
                    // Earlier final images are still pending; a later callback will finish.
                    return;
                }
            } else if (count >= maxBurstCount) {
                Log2.info(LOG, "Notify done in onResultCompressed() due to mMaxBurstCount reached.");
                synchronized(doneFlag){
                    if (!doneFlag.compareAndSet(false, true)) {
                        return;
                    }
                }
                // Notify session that processing is done
                if (session instanceof ZoomCaptureUi) {
                    ((ZoomCaptureUi) session).onBurstFinished(count);
                }
                session.finish();

            }
        }

        @Override
        public void onTaskSaved(EventHeader info, Uri uri) {
            // No op.
        }

        @Override
        public void onTaskFinished(EventHeader info, ThumbnailData thumb) {
            // Reconstruct a Bitmap from the uncompressed thumbnail pixels.
            Bitmap bitmap;
            // Both thumbnail kinds rebuild an ARGB_8888 bitmap from the raw pixel array using the
            // event's width and height.
            switch (info.type) {
                case INTERMEDIATE_THUMBNAIL:
                    bitmap = Bitmap.createBitmap(thumb.pixels, info.size.width, info.size.height, Bitmap.Config.ARGB_8888);

                    // Mirror the bitmap first if needed.
                    if (session.getParameters().isMirrored()) {
                        bitmap = MirrorUtil.mirrorBitmap(bitmap, config.getOrientation());
                    }

                    // The intermediate thumbnail is rotated into display orientation here, with
                    // filtering on; the fast thumbnail instead passes the orientation to
                    // setThumbnail.
                    Matrix rot = new Matrix();
                    rot.postRotate(config.getOrientation());
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rot, true);

                    // Set the progress text : "Saving"
                    session.updateThumbnail(bitmap);
                    session.setProgressMessage(R.string.session_saving_image);
                    // Set the capture progress to 25%
                    session.setProgress(25);
                    break;

                // Fast thumbnails are mirrored but not rotated; setThumbnail receives the
                // orientation separately.
                case FAST_THUMBNAIL:
                    bitmap = Bitmap.createBitmap(thumb.pixels, info.size.width, info.size.height, Bitmap.Config.ARGB_8888);
                    if (session.getParameters().isMirrored()) {
                        bitmap = MirrorUtil.mirrorBitmap(bitmap, config.getOrientation());
                    }

                    session.setThumbnail(bitmap, config.getOrientation());
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Submits each burst frame to the image pipeline.
     */
    private final class BurstSaveTask implements ImageProcessor2 {
        private final CameraActivity2 session;
        private final DialogManager.DialogState config;
        private final ProcessingListener callback;
        private final ImagePipeline processor;
        private final Rect cropRect;
        private final Executor executor;
        /**
         * Per-frame sequence number given to each ImageTask; incremented only after receiveImage
         * returns without throwing.
         */
        private int submittedCount;

        public BurstSaveTask(CameraActivity2 session, DialogManager.DialogState config,
                             ProcessingListener callback, ImagePipeline processor,
                             Rect cropRect, Executor executor) {
            this.session = session;
            this.config = config;
            this.callback = callback;
            this.processor = processor;
            this.cropRect = cropRect;
            this.executor = executor;

            submittedCount = 0;
        }

        @Override
        public void processCapture(final ImageFrame frame, Optional<ImageFrame> frameCallback, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
            // Close the frame held by the optional, if any.
            if (frameCallback.isPresent()){
                frameCallback.get().close();
            }
            // Each frame gets an RGB preview, is compressed and written to disk, and is closed
            // once all its tasks release it.
            Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
            stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
            stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

            // Submission index, used to deliver the results in order.
            final int index = pendingCount++;

            try {
                // The task carries the crop rectangle, the capture result future and this frame's
                // sequence number.
                ImageTask currentFrame = new ImageTask(frame, config, resultFuture, cropRect, submittedCount);
                processor.receiveImage(currentFrame, executor, stages, session,
                        Optional.of(new ProcessingListener() {
                            @Override
                            public void onTaskStarted(EventHeader info) {
                                callback.onTaskStarted(info);
                            }
                            @Override
                            public void onTaskSaved(EventHeader info, Uri uri) {
                                callback.onTaskSaved(info, uri);
                            }
                            @Override
                            public void onTaskError(EventHeader info, ImageEvent image) {
                                // Final images are released in submission order: a callback waits
                                // while an earlier index is still pending, for at most about 400
                                // ms. If index 2 arrives while finalImageCount is 1, it waits
                                // until index 1 delivers, increments the count to 2 and calls
                                // notifyAll.
                                if (info.type == EventHeader.Type.FINAL_IMAGE) {
                                    Log2.info(LOG, "onResultCompressed FINAL_IMAGE " + index + " E");
                                    synchronized (saveLock) {
                                        // The deadline bounds the wait, so a missing earlier image
                                        // delays later ones by at most about 400 ms instead of
                                        // blocking them.
                                        long until = System.currentTimeMillis() + 400;
                                        while (index != finalImageCount
                                                && until > System.currentTimeMillis()) {
                                            try {
                                                // wait releases saveLock so the earlier callback can
                                                // enter; the loop re-checks both the turn and the
                                                // deadline after any wakeup.
                                                saveLock.wait(400);
                                            } catch (Exception ex) {
                                                // Do nothing
                                            }
                                        }

                                        callback.onTaskError( info, image);
                                        Log2.info(LOG, "onResultCompressed FINAL_IMAGE " + index + " X");
                                        // Waiters cannot run until this block exits, so notifying
                                        // before the increment still lets them see the new count.
                                        saveLock.notifyAll();
                                        finalImageCount++;
                                    }
                                } else {
                                    // Other event types are not ordered and go straight through.
                                    callback.onTaskError(info, image);
                                }
                            }

                            @Override
                            public void onTaskFinished(EventHeader info, ThumbnailData thumb) {
                                // Same ordering as final images, but with its own lock and
                                // counter, so thumbnails and saved images wait only on their own
                                // kind.
                                if (info.type == EventHeader.Type.FAST_THUMBNAIL) {
                                    Log2.info(LOG, "onResultUncompressed FAST_THUMBNAIL " + index + " E");
                                    synchronized (captureLock) {
                                        long until = System.currentTimeMillis() + 400;
                                        while (index != fastThumbnailCount
                                                && until > System.currentTimeMillis()) {
                                            try {
                                                captureLock.wait(400);
                                            } catch (Exception ex) {
                                                // Do nothing
                                            }
                                        }

                                        callback.onTaskFinished(info, thumb);
                                        Log2.info(LOG, "onResultUncompressed FAST_THUMBNAIL " + index + " X");
                                        captureLock.notifyAll();
                                        fastThumbnailCount++;
                                    }
                                } else {
                                    // Intermediate thumbnails and other types are forwarded
                                    // without waiting.
                                    callback.onTaskFinished(info, thumb);
                                }
                            }
                        }));

                submittedCount++;
            } catch (InterruptedException ex) {
                // An interrupt during submission is rethrown unchecked, and submittedCount stays
                // unchanged.
                throw new RuntimeException(ex);
            }
        }

        /**
         * Saving is done by the pipeline's COMPRESS_AND_WRITE_TO_DISK stage, so nothing happens
         * here.
         */
        @Override
        public void compressAndSave(byte[] data, YuvToProcess type) {
            return;
        }
    }
}
