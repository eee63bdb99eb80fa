/*
 * Captures one image: run2 opens a capture session, prepares an image reader for one frame,
 * submits one non-repeating request and hands the acquired frame with its capture-result future to
 * the image processor. The exposure compensation supplier and JPEG thumbnail size are set up at
 * construction from the config and device setting, and the compensation value is read again on
 * each run. Errors other than a closed buffer queue are reported to the processor before being
 * rethrown, and the processor is closed on every exit.
 */
package app.capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.Size;

import java.util.Arrays;

import app.bokeh.ImageProcessor;
import app.camera.defaults.SizeUtils;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import app.reader.ImageReaderWrapper;
import logging.Log2;
import app.session.CaptureCallbacks;
import app.session.CaptureException;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import app.surface.PipelineFactory;
import app.util.CompletionCounter;
import app.common.BufferQueue;
import app.util.Provider;
import camera.control.ExposureCompensationSupplier;

/**
 * Image capture command for capturing a single image.
 */
class SimpleImageCaptureCommand implements CaptureCommand {
    /**
     * Tag used for logging.
     */
    private final Log2.LogTag logTag = new Log2.LogTag("SimpleImageCaptureCommand");
    private final CaptureSession captureSession;
    private final CaptureRequestBuilder.ImageReceiver imageReceiver;
    private final PipelineFactory pipelineFactory;
    private final ExposureCompensationSupplier exposureCompensation;
    /**
     * May be null; the request then leaves JPEG_THUMBNAIL_SIZE unset.
     */
    private final Size thumbnailSize;
    /**
     * Passed only to createBuilder; a run still submits one request and acquires one frame.
     */
    private final int burstCount;

    public SimpleImageCaptureCommand(CameraConfig config, CaptureSession captureSession, CaptureRequestBuilder.ImageReceiver imageReceiver, PipelineFactory pipelineFactory, boolean isScreenFlashInUsed, int burstCount, OneCameraCaptureSetting deviceSetting) {
        this.captureSession = captureSession;
        this.imageReceiver = imageReceiver;
        this.pipelineFactory = pipelineFactory;
        this.burstCount = burstCount;
        exposureCompensation = new ExposureCompensationSupplier(config, deviceSetting.getZoomRatio());
        thumbnailSize = SizeUtils.findSizeWithSameRatio(config, deviceSetting.getCameraInfo());
    }

    @Override
    public void run2(Provider<Void> captureDoneCallback, ImageProcessor imageProcess)
            throws CameraAccessException, InterruptedException, CameraBurstException,
            CaptureException {
        Log2.i(logTag, "run E");
        // Try-with-resources closes the reader, then the session, before the catch and finally
        // blocks run, so both are closed before imageProcess.close().
        try (CaptureSession.Session session = captureSession.openSession()) {
            try (ImageReaderWrapper irWrapper = pipelineFactory.prepare(1)) {
                // Counts the single request's completion through the callback added below; this
                // method does not wait on it.
                CompletionCounter<Void> counter = new CompletionCounter<>(1);
                CaptureRequestBuilder builder = imageReceiver.createBuilder(burstCount);
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    exposureCompensation.get());
                if (thumbnailSize != null) {
                    builder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, thumbnailSize);
                }
                builder.addStream(irWrapper);

                // Its result future is handed to the processor together with the acquired image.
                FutureCaptureCallback singleJpegCallback = new FutureCaptureCallback();
                builder.addCallback(singleJpegCallback);
                builder.addCallback(CaptureCallbacks.forCompletion(captureDoneCallback));
                builder.addCallback(CaptureCallbacks.forCompletion(counter));

                session.submitRequests(Arrays.asList(builder.build()),
                    CaptureSession.RepeatMode.NON_REPEATING);
                Log2.i(logTag, "submitRequest done: burstRequest = 1");
                ImageFrame imageProxy = irWrapper.acquire();
                Log2.i(logTag, "1st ImageProxy get: " + imageProxy.getTimestamp());
                imageProcess.addFullSizeImage(imageProxy, singleJpegCallback.getResultFuture());
            }
        } catch (BufferQueue.BufferQueueClosedException e) {
            // This handler comes before the general one, so a closed queue is wrapped in a
            // RuntimeException without calling onCaptureError.
            Log2.e(logTag, "Get ImageProxy BufferQueueClosedException: " + e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            // Other failures notify the processor and are rethrown unchanged; Java's precise
            // rethrow lets the declared checked exceptions pass through.
            Log2.e(logTag, "Exception when running command: " + Log.getStackTraceString(e));
            imageProcess.onCaptureError();
            throw e;
        } finally {
            // Runs on success and failure alike, so the processor is closed exactly once per run.
            imageProcess.close();
            Log2.i(logTag, "run X");
        }
    }
}
