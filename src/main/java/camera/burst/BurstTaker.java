package camera.burst;

import app.bokeh.ImageProcessor;
import app.camera.CameraActivity2;
import app.camera3.DialogManager;
import app.capture.cache.FrameLookup;
import camera.capture2.CaptureSession;
import app.camera2.CameraControl;
import async.CompositeDisposable;
import app.util.Provider;
import common.Releasable;
import async.Scheduler;
import observable.Setting;
import app.reader.ImageReaderWrapper;
import logging.Log2;
import app.session.CaptureListener;
import app.session.CaptureRequestBuilder;

/**
 * Runs one burst at a time. The ring buffer stays unbounded and enabled from startBurst() until
 * stop().
 */
public class BurstTaker implements BurstController {
  private static final Log2.LogTag LOG_TAG = new Log2.LogTag("BurstTakerImpl");

  private CompositeDisposable compositeDisposable;

  final private CaptureSession processor;
  final private app.session.CaptureSession settings;
  final private CaptureRequestBuilder.ImageReceiver sessionFactory;
  final private ImageReaderWrapper frameSource;
  final private FrameLookup clock;
  final private CaptureListener streamConfig;
  final private Setting<Integer> frameLimit;
  final private Setting<Integer> imageLimit;
  final private Setting<Long> timeout;
  final private Setting<Boolean> enabled;
  final private ImageProcessor.ProcessorFactory burstFactory;
  final private Runnable onComplete;
  final private Provider<Integer> maxRingBufferSize;
  final private Provider<Boolean> ringBufferEnabled;

  public BurstTaker(
      CaptureSession processor,
      app.session.CaptureSession settings,
      CaptureRequestBuilder.ImageReceiver sessionFactory,
      ImageReaderWrapper frameSource,
      FrameLookup clock,
      CaptureListener streamConfig,
      Setting<Integer> frameLimit,
      Setting<Integer> imageLimit,
      Setting<Long> timeout,
      Setting<Boolean> enabled,
      ImageProcessor.ProcessorFactory burstFactory,
      Runnable onComplete,
      Provider<Integer> maxRingBufferSize,
      Provider<Boolean> ringBufferEnabled
  ) {
    this.processor = processor;
    this.settings = settings;
    this.sessionFactory = sessionFactory;
    this.frameSource = frameSource;
    this.clock = clock;
    this.streamConfig = streamConfig;
    this.frameLimit = frameLimit;
    this.imageLimit = imageLimit;
    this.timeout = timeout;
    this.enabled = enabled;
    this.burstFactory = burstFactory;
    this.onComplete = onComplete;
    this.maxRingBufferSize = maxRingBufferSize;
    this.ringBufferEnabled = ringBufferEnabled;
  }

  /**
   * Releases everything startBurst() registered, including the ring buffer reset. It then clears the
   * field so startBurst() can be called again. With no burst running it does nothing.
   */
  @Override
  public synchronized void stop() {
    Scheduler.checkMainThread();
    if (compositeDisposable != null) {
      compositeDisposable.close();
      compositeDisposable = null;
    }
  }

  @Override
  public void startBurst(CameraControl.CaptureInfoBase info, CameraPipeline pipeline, CameraActivity2 activity) {
    Scheduler.checkMainThread();
    com.google.common.base.Preconditions.checkState(compositeDisposable == null, "Burst cannot be started, while another is running.");
    // A non-null field marks a running burst until stop() clears it.
    compositeDisposable = new CompositeDisposable();

    // The ring buffer is unbounded and enabled for the whole burst. The releasable below undoes
    // both.
    maxRingBufferSize.update(Integer.MAX_VALUE);
    ringBufferEnabled.update(true);
    CompositeDisposable ringBufferReset = new CompositeDisposable();
    // resets the ring buffer once the burst is closed
    ringBufferReset.add(new Releasable() {
      @Override
      public void close() {
        Log2.log(LOG_TAG, "MaxRingBufferSize.update(0) E");
        maxRingBufferSize.update(0);
        ringBufferEnabled.update(false);
        Log2.log(LOG_TAG, "MaxRingBufferSize.update(0) X");
      }
    });
    // This is registered before the cast and the processor creation, so stop() still resets the
    // ring buffer if a later step throws.
    compositeDisposable.add(ringBufferReset);

    // Only photo requests are accepted. Any other info type throws ClassCastException here.
    CameraControl.PhotoRequest burstInfo = (CameraControl.PhotoRequest) info;
    ImageProcessor imageProcessor = burstFactory.createProcessor(
        burstInfo.mode,
        burstInfo.frameCallback,
        DialogManager.DialogState.of(info.index),
        activity);

    // The runner gets the same disposable group, so anything it adds is released by stop().
    BurstRunner burstRunner = new BurstRunner(
        settings,
        sessionFactory, frameSource, clock,
        streamConfig, imageProcessor,
        compositeDisposable,
        pipeline, frameLimit, imageLimit, timeout, enabled, onComplete
    );

    processor.schedule(burstRunner);
  }
}
