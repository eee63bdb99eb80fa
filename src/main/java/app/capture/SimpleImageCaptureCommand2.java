/*
 * Takes one still capture whose single request writes to both a main and an auxiliary image
 * stream. run2 opens a session, prepares one reader per stream and submits one non-repeating
 * request that carries the current exposure compensation. It hands the main frame, together with
 * the future of its capture result, to the processor, while the auxiliary frame is only acquired
 * and closed. The processor is closed on every exit and is told of the error on any failure other
 * than a closed buffer queue.
 */
package app.capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import app.bokeh.ImageProcessor;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import logging.Log2;
import logging.Log2.LogTag;
import app.reader.ImageReaderWrapper;
import app.session.CaptureCallbacks;
import app.session.CaptureException;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import app.surface.PipelineFactory;
import app.common.BufferQueue;
import app.util.Provider;
import app.util.CompletionCounter;
import observable.Setting;
import camera.control.ExposureCompensationSupplier;

import java.util.Arrays;

class SimpleImageCaptureCommand2 implements CaptureCommand {

  private final LogTag tag = new LogTag("MCSimpleImageCaptureCommand");

  private final CaptureSession session;
  private final CaptureRequestBuilder.ImageReceiver requestBuilderFactory;

  private final ExposureCompensationSupplier exposureCompensationSource;

  private final PipelineFactory mainReader;
  private final PipelineFactory auxReader;

  private final int cameraId;

  public SimpleImageCaptureCommand2(CameraConfig deviceInfo,
                                    CaptureSession session,
                                    CaptureRequestBuilder.ImageReceiver requestBuilderFactory,
                                    PipelineFactory mainReader,
                                    PipelineFactory auxReader,
                                    boolean jpegCaptureEnabled,
                                    Setting<Boolean> pauseRepeatingRequestDuringCapture,
                                    int cameraId,
                                    OneCameraCaptureSetting captureSetting) {
    this.session = session;
    this.requestBuilderFactory = requestBuilderFactory;
    this.mainReader = mainReader;
    this.auxReader = auxReader;

    this.cameraId = cameraId;

    // Built once from the device config and the capture setting's zoom ratio; its value is read on
    // each run.
    exposureCompensationSource = new ExposureCompensationSupplier(deviceInfo,
            captureSetting.getZoomRatio());
  }

  @Override
  public void run2(Provider<Void> completionCallback, ImageProcessor processor)
          throws CameraAccessException, InterruptedException,
          CameraBurstException, CaptureException {
    Log2.info(tag, "run E");
    try {
      // Try-with-resources closes the readers and then the session before any catch or finally
      // block below runs.
      try (CaptureSession.Session active = session.openSession()) {
        try (ImageReaderWrapper reader = mainReader.prepare(1);
             ImageReaderWrapper auxImageReader = auxReader.prepare(1)) {
          CompletionCounter<Void> resultQueue =
                  new CompletionCounter<Void>(1);
          // The one request carries three callbacks: the future that later yields the capture
          // result, the caller's completion provider, and a counter expecting one completion.
          final CaptureRequestBuilder mainRequestBuilder = requestBuilderFactory.createBuilder(cameraId);
          mainRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                  exposureCompensationSource.get());
          mainRequestBuilder.addStream(reader);
          mainRequestBuilder.addStream(auxImageReader);
          final FutureCaptureCallback mainCaptureCallback = new FutureCaptureCallback();

          mainRequestBuilder.addCallback(mainCaptureCallback);
          mainRequestBuilder.addCallback(CaptureCallbacks.forCompletion(completionCallback));
          mainRequestBuilder.addCallback(CaptureCallbacks.forCompletion(resultQueue));

          // Fire the capture
          active.submitRequests(Arrays.asList(mainRequestBuilder.build()),
                  CaptureSession.RepeatMode.NON_REPEATING);
          Log2.info(tag, "submitRequest done: burstRequest = 1");

          // The main frame is acquired before the auxiliary one and is not closed here; it goes to
          // the processor together with its capture result future.
          ImageFrame imageFrameMain = reader.acquire();
          Log2.info(tag, "main ImageProxy get: " + imageFrameMain.getTimestamp());
          processor.addFullSizeImage(imageFrameMain, mainCaptureCallback.getResultFuture());
          ImageFrame imageFrameAux = auxImageReader.acquire();
          Log2.info(tag, "aux ImageProxy get: " + imageFrameAux.getTimestamp());
          // The auxiliary frame is only acquired and closed, which releases its buffer.
          imageFrameAux.close();

        }
      }
    } catch (BufferQueue.BufferQueueClosedException ex) {
      // A closed buffer queue is rethrown wrapped in an unchecked exception and skips
      // onCaptureError.
      Log2.error(tag, "Get ImageProxy BufferQueueClosedException: " + ex);
      throw new RuntimeException(ex);
    } catch (Exception ex) {
      Log2.error(tag, "Exception when running command: " + Log.getStackTraceString(ex));
      // Other failures notify the processor and then rethrow the same exception; Java's precise
      // rethrow keeps the declared checked exception types valid.
      processor.onCaptureError();
      throw ex;
    } finally {
      // This runs on success and on both failure paths, so every run closes the processor.
      processor.close();
      Log2.info(tag, "run X");
    }
  }

}
