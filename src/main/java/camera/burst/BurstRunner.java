package camera.burst;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.bokeh.ImageProcessor;
import app.capture.BurstListener;
import app.capture.cache.FrameLookup;
import app.common.BufferQueue;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import app.reader.ImageReaderWrapper;
import app.session.CaptureException;
import app.session.CaptureListener;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import app.surface.PipelineFactory;
import async.CompositeDisposable;
import camera.capture2.Command;
import logging.Log2;
import observable.Setting;

/**
 * The burst loop, run on the command executor: a repeating request streams frames into the image
 * processor until the burst is stopped (its disposables are closed), no frame comes within the
 * timeout, the image limit is reached or the burst is no longer enabled.
 */
class BurstRunner implements Command {
  private static final Log2.LogTag LOG_TAG = new Log2.LogTag("BurstRunner");

  private final CaptureSession session;
  private final CaptureRequestBuilder.ImageReceiver requestFactory;
  private final PipelineFactory frameSource;
  private final FrameLookup results;
  private final CaptureListener frameCounter;
  private final ImageProcessor processor;
  private final CompositeDisposable lifetime;
  private final CameraPipeline request;
  private final Setting<Integer> frameLimit;
  private final Setting<Integer> imageLimit;
  private final Setting<Long> timeout;
  private final Setting<Boolean> enabled;
  private final Runnable onComplete;

  BurstRunner(CaptureSession session, CaptureRequestBuilder.ImageReceiver requestFactory,
      PipelineFactory frameSource, FrameLookup results, CaptureListener frameCounter,
      ImageProcessor processor, CompositeDisposable lifetime, CameraPipeline request,
      Setting<Integer> frameLimit, Setting<Integer> imageLimit, Setting<Long> timeout,
      Setting<Boolean> enabled, Runnable onComplete) {
    this.session = session;
    this.requestFactory = requestFactory;
    this.frameSource = frameSource;
    this.results = results;
    this.frameCounter = frameCounter;
    this.processor = processor;
    this.lifetime = lifetime;
    this.request = request;
    this.frameLimit = frameLimit;
    this.imageLimit = imageLimit;
    this.timeout = timeout;
    this.enabled = enabled;
    this.onComplete = onComplete;
  }

  @Override
  public void run() throws CameraAccessException, InterruptedException, CameraBurstException,
      CaptureException {
    BurstListener listener = request.getRequest();
    int images = 0;
    try (CaptureSession.Session captureSession = session.openSession();
         ImageReaderWrapper reader = frameSource.prepare(frameLimit.get())) {
      // Stopping the burst aborts the reader, which ends the loop below.
      lifetime.add(reader::abort);
      CaptureRequestBuilder builder = requestFactory.createBuilder(CameraDevice.TEMPLATE_STILL_CAPTURE);
      builder.addStream(reader);
      builder.addCallback(frameCounter);
      captureSession.submitRequests(Arrays.asList(builder.build()), CaptureSession.RepeatMode.REPEATING);
      processor.onCaptureStart();
      listener.startRecording();
      int limit = imageLimit.get();
      try {
        while (images < limit && enabled.get()) {
          ImageFrame frame = reader.acquireWithin(timeout.get(), TimeUnit.MILLISECONDS);
          processor.addFullSizeImage(frame, results.getFrame(frame.getTimestamp()));
          images++;
        }
      } catch (BufferQueue.BufferQueueClosedException e) {
        Log2.i(LOG_TAG, "burst stopped");
      } catch (TimeoutException e) {
        Log2.w(LOG_TAG, "no frame within " + timeout.get() + " ms");
      }
      captureSession.stopRepeating();
    } catch (Exception e) {
      processor.onCaptureError();
      throw e;
    } finally {
      Log2.i(LOG_TAG, "burst done: images = " + images);
      processor.close();
      listener.onBurstCompleted(images == 0
          ? BurstController.ErrorCode.INSUFFICIENT_FRAMES : BurstController.ErrorCode.NONE);
      onComplete.run();
    }
  }
}
