/*
 * Takes the full-size frames of a panorama capture and runs each through the image pipeline to get
 * a YUV buffer. Each buffer goes to the current PanoramaProcessor session, which is given this
 * object as its callback. When the session reports a result, the result is compressed and written
 * to disk through the pipeline, and a downscaled thumbnail is shown. startSession must run first,
 * since it creates the session and its executor; close asks the session to finish. Each ending
 * path detaches the session and executor under the lock and does its slow work on that detached
 * executor.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;

import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import app.portrait.PanoramaProcessor;
import com.google.common.base.Optional;
import camera.burst.BurstErrorListener;

/**
 * Save Panorama JPEG image into disk.
 */
public class PanoramaImageProcessor implements ImageProcessor, app.portrait.ImageProcessor.ProcessorCallback, ImageProcessor2.YuvCallback {
    private final Log2.LogTag logger = new Log2.LogTag("PanoramaImageSaver");

    private final ImageProcessor2 taskRunner;
    private final CameraActivity2 uiCallback;
    /**
     * Held weakly, so a listener that has been collected is simply skipped when an error reset is
     * due.
     */
    private final WeakReference<CameraControl.FrameDataListener> listenerRef;

    /**
     * Guards hasError, session, executor and endingSessions. Every public callback takes it before
     * reading them.
     */
    private final Object lock;
    /**
     * Set by either error path and cleared only by startSession. While it is set, every callback
     * except startSession returns early.
     */
    private boolean hasError = false;
    private PanoramaProcessor session;
    /**
     * The most recent YUV image handed to the session. saveImage reuses its timestamp and result
     * future when it builds the image to save.
     */
    public YuvToProcess yuvImage;
    /**
     * Created together with the session in startSession and set to null whenever an ending path
     * detaches the session.
     */
    private ExecutorService executor;
    /**
     * Sessions detached by an ending path, keyed by the executor their ending task runs on.
     * Guarded by lock.
     */
    private final HashMap<ExecutorService, PanoramaProcessor> endingSessions = new HashMap<>();

    public PanoramaImageProcessor(ImagePipeline processor,
                                  Rect cropRect,
                                  Executor bufferPool,
                                  CameraActivity2 cameraActivity,
                                  DialogManager.DialogState dialogState,
                                  CameraControl.FrameDataListener listener) {
        // Passes this object as the YUV callback, so pipeline YUV events come back to onYuvReady.
        this.taskRunner = new TaskRunner(cameraActivity, dialogState,
                listener, processor, cropRect, bufferPool, this);
        this.uiCallback = cameraActivity;
        this.listenerRef = new WeakReference<>(listener);

        lock = new Object();
    }

    private void shutdownServiceOnAbort(ExecutorService service) {
        service.shutdown();
        Log2.info(logger, "ExecutorService shutdown");
    }

    /**
     * Runs on the detached executor after a capture error. The session it ends is the one stored
     * under that same executor by onCaptureError.
     */
    private void abortSession(ExecutorService serviceRef) {
        uiCallback.finishWithFailure(-1);

        PanoramaProcessor ended;
        synchronized (lock) {
            ended = endingSessions.remove(serviceRef);
        }
        ended.abort();
        ended.release();
        // Shutdown is handed to another thread, so the detached executor is not shut down from the
        // task it is running.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> shutdownServiceOnAbort(serviceRef));
    }

    private void shutdownServiceAfterSave(ExecutorService serviceRef) {
        serviceRef.shutdown();
        Log2.info(logger, "ExecutorService shutdown");
    }

    /**
     * The data map is null-checked, and a null map means the last YUV image is saved as it is. The
     * size override keeps the timestamp and result future of that last image.
     */
    private void saveImage(HashMap<Short, Object> data, byte[] yuvData, ExecutorService serviceRef) {
        // Result size keys -766/-765 override the size of the last received YUV image
        YuvToProcess image = data == null ? yuvImage : new YuvToProcess((int) data.get((short) -766),
                (int) data.get((short) -765), yuvImage.timestamp, yuvImage.resultFuture);
        taskRunner.compressAndSave(yuvData, image);

        uiCallback.setProgressMessage(R.string.session_saving_image);
        // Progress goes 50 when close runs, then 75 here, then 95 when the final image arrives.
        uiCallback.setProgress(75);

        PanoramaProcessor ended;
        synchronized (lock) {
            ended = endingSessions.remove(serviceRef);
        }
        ended.release();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> shutdownServiceAfterSave(serviceRef));
    }

    private void shutdownServiceOnError(ExecutorService service) {
        service.shutdown();
        Log2.info(logger, "ExecutorService shutdown");
    }

    /**
     * Ends the session after it reports a processing error, on the executor detached by onError.
     */
    private void abortOnProcessError(int error, ExecutorService serviceRef) {
        PanoramaProcessor ended;
        synchronized (lock) {
            ended = endingSessions.remove(serviceRef);
        }
        // Failure type 0 is chosen only when the code is -5 and the session reports a movement
        // error. For example, -5 with no movement error gives -1, and -3 with one also gives -1.
        int errorType = -1;
        if (error == -5 && ended.hasMovementError()) {
            errorType = 0;
        }

        uiCallback.finishWithFailure(errorType);

        ended.abort();
        ended.release();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> shutdownServiceOnError(serviceRef));

        CameraControl.FrameDataListener listener = listenerRef.get();
        // Only listeners that implement BurstErrorListener are reset.
        if (listener instanceof BurstErrorListener) {
            ((BurstErrorListener) listener).reset();
        }
    }

    @Override
    public void addFullSizeImage(ImageFrame frame,
                                 com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        synchronized (lock) {
            // The frame is closed even when it is dropped, so its buffer is released.
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore addFullSizeImage.");
                if (frame != null) {
                    frame.close();
                }
                return;
            }
        }
        // Runs outside the lock. A null frame is ignored.
        if (frame != null)
            taskRunner.processCapture(frame, Optional.absent(), resultFuture);
    }

    /**
     * Only acts while a session exists. Setting hasError makes later frames and callbacks of this
     * session return early.
     */
    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if (session != null) {
                if (hasError) {
                    Log2.warn(logger, "Processor already error and released before, ignore onCaptureError.");
                    return;
                }
                Log2.error(logger, "onCaptureError");
                hasError = true;

                final ExecutorService serviceRef = executor;
                executor = null;
                endingSessions.put(serviceRef, session);
                session = null;
                // The map entry is written before the task is queued, so abortSession always finds
                // its session under serviceRef.
                serviceRef.execute(() -> abortSession(serviceRef));
            }
        }
    }

    /**
     * Tells the session it may take frames. It has no effect before startSession or after an
     * ending path has detached the session.
     */
    @Override
    public void onCaptureStart() {
        synchronized (lock) {
            if (session != null) {
                if (hasError) {
                    Log2.warn(logger, "Processor already error and released before, ignore onCaptureStart.");
                    return;
                }

                Log2.info(logger, "onCaptureStart");
                session.readyForInputFrame();
            }
        }
    }

    /**
     * The semaphore is not used by this processor.
     */
    @Override
    public void onSemaphoreReady(Semaphore semaphore) {
    }

    /**
     * Reached from the pipeline through ImageSaveCallback once a frame has been converted to YUV.
     */
    @Override
    public void onYuvReady(byte[] yuvData, YuvToProcess image) {
        Log2.info(logger, "onYUVImageAvailable : size = " + yuvData.length
                + ", yuv_to_process = " + image.toString());

        synchronized (lock) {
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore onYUVImageAvailable");
                return;
            }
            if (session != null) {
                // Recorded only while a session exists, so a stale frame after an ending path does
                // not replace it.
                yuvImage = image;
                session.addFrame(image, yuvData);
            }
        }
    }

    /**
     * Signals that every frame has been given to the processor. Progress 50 is set outside the
     * lock, even when no session exists.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
                return;
            }

            if (session != null) {
                session.finish();
            }
        }

        uiCallback.setProgress(50);
    }

    /**
     * Called with the session's result. No error flag is set here, so this session's YUV callbacks
     * are ignored only because the session field becomes null.
     */
    @Override
    public void onImageProcessed(byte[] yuvData, HashMap<Short, Object> data) {
        Log2.info(logger, "onProcessDone: yuvData = " +
                yuvData.length + ", data = " + data);

        synchronized (lock) {
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore onProcessDone");
                return;
            }

            // A second result after the session has been detached is dropped by this check.
            if (session != null) {
                final ExecutorService serviceRef = executor;
                executor = null;
                endingSessions.put(serviceRef, session);
                session = null;
                serviceRef.execute(() -> saveImage(data, yuvData, serviceRef));
            }
        }
    }

    /**
     * A processing error reported by the session. It ends the session like a capture error, but
     * the failure type depends on the error code.
     */
    @Override
    public void onError(int error) {
        synchronized (lock) {
            if (hasError) {
                Log2.warn(logger, "Processor already error and released before, ignore onProcessError : " + error);
                return;
            }

            if (session != null) {
                Log2.error(logger, "onProcessError: " + error);
                hasError = true;

                final ExecutorService serviceRef = executor;
                executor = null;
                endingSessions.put(serviceRef, session);
                session = null;
                serviceRef.execute(() -> abortOnProcessError(error, serviceRef));
            }
        }
    }

    /**
     * Replaces any current session and executor without ending them. The ending paths therefore
     * detach their own session and executor beforehand, so a new session can start while an old
     * one is still saving or aborting.
     */
    @Override
    public void startSession(HashMap<Short, Object> parameters) {
        synchronized (lock) {
            hasError = false;
            session = new PanoramaProcessor(this);
            session.start(parameters);
            executor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Sends work to the image pipeline on the factory-supplied executor. Each request carries an
     * ImageSaveCallback, so pipeline events flow back to this processor.
     */
    private final class TaskRunner implements ImageProcessor2 {

        private final CameraActivity2 uiCallback;
        private final DialogManager.DialogState characteristics;
        private final CameraControl.FrameDataListener listener;
        private final ImagePipeline processor;
        private final Rect cropRect;
        private final Executor executor;
        private final YuvCallback callback;

        private boolean started;

        public TaskRunner(CameraActivity2 uiCallback,
                          DialogManager.DialogState characteristics,
                          CameraControl.FrameDataListener listener,
                          ImagePipeline processor,
                          Rect cropRect,
                          Executor bufferPool,
                          YuvCallback callback) {
            this.uiCallback = uiCallback;
            this.characteristics = characteristics;
            this.listener = listener;
            this.processor = processor;
            this.cropRect = cropRect;
            this.executor = bufferPool;
            this.callback = callback;

            started = false;
        }

        @Override
        public void processCapture(ImageFrame frame,
                                   Optional<ImageFrame> previewFrame,
                                   com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> resultFuture) {
            // Only the full-size frame is used, so a preview frame is closed at once.
            if (previewFrame.isPresent()) {
                previewFrame.get().close();
            }

            Set<ProcessingStage> stages = new HashSet<ProcessingStage>();

            if (!started) {
                started = true;
            }
            stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
            stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

            try {
                // Asks the pipeline only to convert the frame to a YUV buffer. The frame is closed
                // once every task on it is released.
                processor.receiveImage(
                        new ImageTask(frame, characteristics, resultFuture, cropRect),
                        executor,
                        stages,
                        uiCallback,
                        Optional.of(new ImageSaveCallback(uiCallback, characteristics, listener, callback)));
            } catch (InterruptedException e) {
                // An interrupt while queuing is rethrown unchecked, so it reaches the caller of
                // addFullSizeImage.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void compressAndSave(byte[] yuv, YuvToProcess image) {
            Set<ProcessingStage> stages = new HashSet<>();
            stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

            // Built from the session's output bytes instead of a camera frame. Its start time is
            // set before it is handed to the pipeline.
            ImageTask task = new ImageTask(yuv, image);
            task.startTime = System.currentTimeMillis();
            try {
                processor.receiveImage(
                        task,
                        executor,
                        stages,
                        uiCallback,
                        Optional.of(new ImageSaveCallback(uiCallback, characteristics, listener, callback)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Turns pipeline events into this processor's YUV callback, the progress UI and the frame data
     * listener.
     */
    private static class ImageSaveCallback implements ProcessingListener {

        private final CameraActivity2 progressCallback;
        private final DialogManager.DialogState characteristics;
        private final WeakReference<CameraControl.FrameDataListener> listenerRef;
        private final ImageProcessor2.YuvCallback intermediateCallback;

        private ImageSaveCallback(CameraActivity2 progressCallback,
                                  DialogManager.DialogState characteristics,
                                  CameraControl.FrameDataListener listener,
                                  ImageProcessor2.YuvCallback intermediateCallback) {
            this.progressCallback = progressCallback;
            this.characteristics = characteristics;
            this.listenerRef = new WeakReference<>(listener);
            this.intermediateCallback = intermediateCallback;
        }

        /**
         * Dispatches on the event header type. Types other than the two handled are ignored.
         */
        @Override
        public void onTaskError(ImageResult.EventHeader header, ImageResult.ImageEvent action) {
            switch (header.type) {
                // Sends the converted buffer and its image description back to onYuvReady.
                case INTERMEDIATE_YUV:
                    if (intermediateCallback != null) {
                        ImageResult.YuvEvent image = (ImageResult.YuvEvent) action;
                        intermediateCallback.onYuvReady(image.data, image.yuvToProcess);
                    }
                    break;
                case FINAL_IMAGE:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 4 decodes a quarter of the width and height, so a 4000x3000
                    // JPEG becomes a 1000x750 thumbnail.
                    options.inSampleSize = 4;
                    byte[] data = action.data;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    int orientation = header.size.rotation.getDegrees();
                    progressCallback.setThumbnail(bitmap, orientation);
                    progressCallback.setProgress(95);

                    CameraControl.FrameDataListener listener = listenerRef.get();
                    // The encoded bytes go to the listener only if it has not been collected.
                    if (listener != null) listener.onFrameData(action.data);
            }
        }

        @Override
        public void onTaskStarted(ImageResult.EventHeader header) {
        }

        @Override
        public void onTaskSaved(ImageResult.EventHeader header, Uri uri) {
        }

        @Override
        public void onTaskFinished(ImageResult.EventHeader header,
                                   ImageResult.ThumbnailData thumbnail) {

        }
    }

}
