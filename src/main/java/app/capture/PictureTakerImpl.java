/*
 * Turns a quick-expose photo request into a queued capture. onQuickExpose builds an exposure
 * callback from the request's listener and creates an image processor for the request's mode. If
 * the processor is created, it schedules an ImageCaptureRunnable on the command queue. When the
 * queue runs it, the runnable asks the factory for a mode-specific CaptureCommand and runs it with
 * that callback and processor. A missing command or a thrown exception is turned into a result
 * code, a cancel or an error handler call.
 */
package app.capture;

import app.util.Provider;
import async.Scheduler;
import app.bokeh.ImageProcessor;
import app.camera.CameraActivity2;
import app.camera2.CameraControl.ImageSaveListener;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera3.DialogManager.DialogState;
import logging.Log2;
import camera.capture2.Command;
import camera.capture2.CaptureSession;
import com.android.camera.FatalErrorHandler;

class PictureTakerImpl implements QuickExposeCallback {

    private static final Log2.LogTag TAG = new Log2.LogTag("PictureTakerImpl");

    /** executor the capture commands are submitted to */
    private final CaptureSession commandQueue;

    /**
     * Handed to PictureCallbackAdapter when the exposure callback for each request is built.
     */
    private final Scheduler sessionFactory;
    /**
     * {@link ImageProcessor.ProcessorFactory} to create the image processor used for
     * capture.
     */
    private final ImageProcessor.ProcessorFactory requestBuilderFactory;

    /**
     * Builds the CaptureCommand for a mode when a queued runnable runs, not when it is scheduled.
     */
    private final CaptureCommand.Factory commandFactory;

    public PictureTakerImpl(Scheduler sessionFactory,
                            CaptureSession commandQueue,
                            ImageProcessor.ProcessorFactory requestBuilderFactory,
                            CaptureCommand.Factory commandFactory) {
        this.sessionFactory = sessionFactory;
        this.commandQueue = commandQueue;
        this.requestBuilderFactory = requestBuilderFactory;
        this.commandFactory = commandFactory;
    }

    @Override
    public void onQuickExpose(PhotoRequest photoRequest, CameraActivity2 activity) {
        ImageSaveListener callback = photoRequest.callback;

        Provider<Void> exposureFuture = new PictureCallbackAdapter(callback, activity, sessionFactory).createExposeCallback();

        ImageProcessor dialog = requestBuilderFactory.createProcessor(photoRequest.mode, photoRequest.frameCallback,
                DialogState.of(photoRequest.index), activity);

        // Without a processor nothing is queued, and the activity gets result code -1.
        if (dialog == null) {
            activity.setResultCode(-1);
            return;
        }
        // Scheduling only queues the work. The capture command itself is created later, inside
        // run().
        commandQueue.schedule(new ImageCaptureRunnable(exposureFuture, dialog, activity, photoRequest.mode,
                photoRequest.useHdr, photoRequest.settings));
    }

    private final class ImageCaptureRunnable implements Command {
        private final Provider<Void> resultFuture;
        private final ImageProcessor requestBuilder;
        private final CameraActivity2 callback;
        private final CaptureMode command;
        private final boolean isBurst;
        private final FatalErrorHandler errorHandler;

        private ImageCaptureRunnable(Provider<Void> future,
                                     ImageProcessor requestBuilder,
                                     CameraActivity2 callback,
                                     CaptureMode command,
                                     boolean isBurst,
                                     FatalErrorHandler errorHandler) {
            this.resultFuture = future;
            this.requestBuilder = requestBuilder;
            this.callback = callback;
            this.command = command;
            this.isBurst = isBurst;
            this.errorHandler = errorHandler;
        }

        @Override
        public void run() {
            try {
                // A null command from the factory is reported as result code -1 and not treated as
                // an exception.
                CaptureCommand captureCommand = commandFactory.create(command, callback, isBurst);
                if (captureCommand != null) {
                    captureCommand.run2(resultFuture, requestBuilder);
                } else {
                    callback.setResultCode(-1);
                }
            } catch (Exception e) {
                // Exceptions are told apart by their exact message text. For example, the capture
                // commands throw "Metadata not ready" when the ISO metadata is -1, and that
                // message cancels the session instead of setting an error code.
                Log2.error(TAG, "Exception when running ImageCaptureCommand : " + android.util.Log.getStackTraceString(e));
                if (e instanceof RuntimeException && "Metadata not ready".equals(e.getMessage())) {
                    Log2.error(TAG, "METADATA_NOT_READY, cancel session");
                    callback.cancel();
                } else if (e instanceof RuntimeException && "Auto_Night_Photo capture fail".equals(e.getMessage())) {
                        Log2.error(TAG, "AUTO_NIGHT_PHOTO_CAPTURE_FAIL, cancel session and show error.");
                        callback.setResultCode(-1);
                        this.errorHandler.handleSystemResourceInvalid();
                } else if (e instanceof RuntimeException && "Auto_Night_Photo reset fail".equals(e.getMessage())) {
                    Log2.error(TAG, "AUTO_NIGHT_PHOTO_RESET_FAIL, show error.");
                    this.errorHandler.handleSystemResourceInvalid();
                } else {
                    callback.setResultCode(-1);
                }
            }
        }

        @Override
        public String toString() {
            return com.google.common.base.MoreObjects.toStringHelper(this)
                    .add("command of ", command)
                    .toString();
        }
    }
}
