package camera.burst;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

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
import async.CompositeDisposable;
import camera.capture2.Command;
import logging.Log2;
import observable.Setting;

/**
 * The burst loop, run on the command executor: a repeating still request streams the input's
 * frames into the image processor until the burst is stopped (its disposables are closed) or the
 * input closes. Every getCaptureInterval()-th frame goes to the processor, except the frames
 * matchesFrame picks out, which are dropped. The ISO, exposure and shutter settings are the last
 * preview values; subclasses that fix the exposure read them in applyCaptureSettings. With AE
 * locked on the preview, the base request keeps it locked.
 */
public class BurstRunner implements Command {
  private static final Log2.LogTag LOG_TAG = new Log2.LogTag("BurstRunner");
  /** How often a burst waiting for a frame checks whether it was stopped. */
  private static final long STOP_POLL_MS = 100;

  private final CaptureSession session;
  private final CaptureRequestBuilder.ImageReceiver requestFactory;
  private final ImageReaderWrapper input;
  private final FrameLookup results;
  private final CaptureListener frameCounter;
  private final ImageProcessor processor;
  private final CompositeDisposable lifetime;
  private final CameraPipeline request;
  protected final Setting<Integer> isoSetting;
  protected final Setting<Integer> exposureSetting;
  protected final Setting<Long> shutterSetting;
  private final Setting<Boolean> aeLocked;
  private final Runnable onComplete;

  public BurstRunner(CaptureSession session, CaptureRequestBuilder.ImageReceiver requestFactory,
      ImageReaderWrapper input, FrameLookup results, CaptureListener frameCounter,
      ImageProcessor processor, CompositeDisposable lifetime, CameraPipeline request,
      Setting<Integer> isoSetting, Setting<Integer> exposureSetting, Setting<Long> shutterSetting,
      Setting<Boolean> aeLocked, Runnable onComplete) {
    this.session = session;
    this.requestFactory = requestFactory;
    this.input = input;
    this.results = results;
    this.frameCounter = frameCounter;
    this.processor = processor;
    this.lifetime = lifetime;
    this.request = request;
    this.isoSetting = isoSetting;
    this.exposureSetting = exposureSetting;
    this.shutterSetting = shutterSetting;
    this.aeLocked = aeLocked;
    this.onComplete = onComplete;
  }

  @Override
  public void run() throws CameraAccessException, InterruptedException, CameraBurstException,
      CaptureException {
    BurstListener listener = request.getRequest();
    // The input is shared with later bursts, so stopping only ends this loop.
    AtomicBoolean stopped = new AtomicBoolean(false);
    lifetime.add(() -> stopped.set(true));
    int frames = 0;
    int images = 0;
    try (CaptureSession.Session captureSession = session.openSession()) {
      // Frames the last burst left in the input are dropped, so this burst starts with its own.
      try {
        while (true) {
          input.acquireWithin(0, TimeUnit.MILLISECONDS).close();
        }
      } catch (TimeoutException | BufferQueue.BufferQueueClosedException e) {
        // none left; a closed input ends the loop below
      }
      CaptureRequestBuilder builder = requestFactory.createBuilder(CameraDevice.TEMPLATE_STILL_CAPTURE);
      builder.addStream(input);
      builder.addCallback(frameCounter);
      applyCaptureSettings(builder);
      captureSession.submitRequests(Arrays.asList(builder.build()), CaptureSession.RepeatMode.REPEATING);
      processor.onCaptureStart();
      listener.startRecording();
      try {
        while (!stopped.get()) {
          ImageFrame frame;
          try {
            frame = input.acquireWithin(STOP_POLL_MS, TimeUnit.MILLISECONDS);
          } catch (TimeoutException e) {
            continue;
          }
          if (matchesFrame(frames) || frames % getCaptureInterval() != 0) {
            frame.close();
          } else {
            processor.addFullSizeImage(frame, results.getFrame(frame.getTimestamp()));
            images++;
          }
          frames++;
        }
      } catch (BufferQueue.BufferQueueClosedException e) {
        Log2.i(LOG_TAG, "input closed");
      }
      captureSession.stopRepeating();
    } catch (Exception e) {
      processor.onCaptureError();
      throw e;
    } finally {
      Log2.i(LOG_TAG, "burst done: frames = " + frames + ", images = " + images);
      processor.close();
      listener.onBurstCompleted(images == 0
          ? BurstController.ErrorCode.INSUFFICIENT_FRAMES : BurstController.ErrorCode.NONE);
      onComplete.run();
    }
  }

  /**
   * Sets up the burst request before it is built.
   */
  protected void applyCaptureSettings(CaptureRequestBuilder b) {
    if (Boolean.TRUE.equals(aeLocked.get())) {
      b.set(CaptureRequest.CONTROL_AE_LOCK, true);
    }
  }

  /**
   * Only every n-th frame of the stream reaches the processor.
   */
  protected int getCaptureInterval() {
    return 1;
  }

  /**
   * Frames this picks out are dropped.
   */
  protected boolean matchesFrame(int frameIndex) {
    return false;
  }
}
