package app.bokeh;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

import common.Releasable;
import app.camera.CameraActivity2;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;

/**
 * Takes the images of a capture session and processes them.
 */
public interface ImageProcessor extends Releasable {

    /**
     * Provides the semaphore of the capture session to the processor.
     *
     * @param semaphore the semaphore of capture session
     */
    void onSemaphoreReady(Semaphore semaphore);

    /**
     * indicate when the capture starts.
     */
    void onCaptureStart();

    /**
     * indicate when the capture goes into error.
     */
    void onCaptureError();

    /**
     * This method is called to start the session.
     *
     * @param parameters to start session
     */
    void startSession(HashMap<Short, Object> parameters);

    /**
     * Add frame into processor
     *
     * @param input the capture image
     * @param resultFuture used to track capture result of current image.
     */
    void addFullSizeImage(ImageFrame input,
                          com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> resultFuture);

    /**
     * This method called after all images already put into processor.
     */
    @Override
    void close();

    /**
     * The factory interface used to create {@link ImageProcessor}.
     */
    interface ProcessorFactory {

        /**
         * Create an instance of {@link ImageProcessor} based on {@link CameraControl.PhotoRequest.CaptureMode} value.
         *
         * @param captureMode capture mode
         * @param listener data listener
         * @param characteristics dialog characteristics
         * @return the instance of ImageProcessor
         */
        ImageProcessor createProcessor(CameraControl.PhotoRequest.CaptureMode captureMode,
                                       CameraControl.FrameDataListener listener,
                                       DialogManager.DialogState characteristics,
                                       CameraActivity2 callback);
    }

}
