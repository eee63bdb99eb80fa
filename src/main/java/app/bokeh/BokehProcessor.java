/*
 * Runs a dual-camera portrait (bokeh) capture, from full-size frames to a saved image with depth
 * data. Each frame goes into the image pipeline through the inner saver, and the pipeline hands
 * back YUV buffers through the inner result callback. Those buffers go to a portrait processor,
 * and its output may run once more through an AI portrait processor before the final save. A
 * shared lock guards the processor, the error flag and the worker executor, and startSession must
 * run before frames arrive. An error, or the final save, detaches and shuts down the executor, and
 * later callbacks are then dropped.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.camera.SessionMediaManager;
import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraActivity2;
import app.camera.process.BokehImageToProcess;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import app.device.CameraInfo;
import com.google.common.base.Optional;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.DualCamPortraitProcessor;

/**
 * Acts as the capture-side image processor, as the callback of the portrait processors and as the
 * YUV callback of its own pipeline tasks, so one instance sees a capture from its first frame to
 * its saved file.
 */
public class BokehProcessor implements ImageProcessor,
    app.portrait.ImageProcessor.ProcessorCallback, ImageProcessor2.YuvCallback {

  private final Log2.LogTag logTag = new Log2.LogTag("MCBokehInAppImageSaver");

  private final CameraActivity2 session;
  private final YuvFrameProcessor imageSaver;
  private final Map<Long, ImageFrame> pendingRequests;
  private final Map<Long, CaptureFutureResult> pendingResults;
  /**
   * Monitor held while the processor, hasError and the executor are checked or swapped, so an
   * error callback and a result callback cannot both take the executor.
   */
  private final Object lock;
  private final long startTime;
  private final CameraInfo frameSubmitter;
  /**
   * Current portrait processor: the dual-camera one after startSession, possibly replaced by the
   * AI one, and null once released.
   */
  private app.portrait.ImageProcessor processor;
  private boolean firstFrameSeen;
  private boolean hasError = false; // set once an error released the processor; later callbacks are ignored
  /**
   * Created per session in startSession; error and final-save paths set it to null before using
   * it, so only one of them can claim it.
   */
  private ExecutorService executor;
  /**
   * Shadow task registered with the camera info in startSession; whichever path ends the session
   * finishes its listener with -1 and clears it.
   */
  private ImageShadowTask processRequest;
  /**
   * Timestamp of the first full-size frame, used in onYuvReady to tell the main frame from the aux
   * frame; -1 until a frame arrives.
   */
  private long baseTimestamp = -1;
  /**
   * Despite its name, holds the width of the first full-size frame.
   */
  private int baseIso = 0;
  /**
   * Despite its name, holds the height of the first full-size frame.
   */
  private int baseExposure = 0;
  /**
   * Result map of the dual-camera pass, kept for the final save even when an AI pass runs in
   * between.
   */
  private HashMap<Short, Object> resultData = null;
  /**
   * Main-camera YUV frame; its size, stride and crop drive the JPEG dumps and the AI pass, and its
   * extras and watermark text go into the saved image.
   */
  public YuvToProcess currentFrame;
  /**
   * Session parameters given to startSession; the final save reads the camera config from key
   * -508.
   */
  private HashMap<Short, Object> paramsMap;
  /**
   * Numbers the AI passes in dump file names; reset by startSession.
   */
  private int counter = 0;
  /**
   * True when the AI portrait pass is enabled for this session; it is set only here and cleared on
   * first use, so the AI pass runs at most once per instance.
   */
  private AtomicBoolean aiPending;

  /**
   * The saver is built with this instance as its YUV callback, so YUV buffers produced by the
   * pipeline come back to onYuvReady.
   */
  public BokehProcessor(ImagePipeline pipeline, Executor callbackExecutor, CameraActivity2 cameraSession,
                        DialogManager.DialogState settings, CameraControl.FrameDataListener frameListener) {
    this.imageSaver = new ImageSaverImpl(cameraSession, settings, frameListener, pipeline, callbackExecutor, this);
    this.session = cameraSession;

    pendingRequests = new HashMap<>();
    pendingResults = new HashMap<>();
    lock = new Object();

    startTime = System.currentTimeMillis();
    frameSubmitter = pipeline.getCameraInfo();

    this.resultData = null;
    this.aiPending = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(cameraSession));
  }

  @Override
  public void addFullSizeImage(
      ImageFrame frame,
      com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> resultFuture) {
    // A null frame is dropped without recording base values or submitting anything.
    if (frame == null) {
      return;
    }

    // initial base parameters
    if (!this.firstFrameSeen) {
      // Only the first frame sets the base values; for example a first frame at timestamp T and
      // 4000x3000 means only a YUV frame matching T, 4000 and 3000 is treated as main later.
      this.firstFrameSeen = true;
      this.baseTimestamp = frame.getTimestamp();
      this.baseIso = frame.getWidth();
      this.baseExposure = frame.getHeight();
    }

    // Passes no pending frame, so the saver has nothing to close before it submits.
    imageSaver.processCapture(frame, Optional.absent(), resultFuture);
  }

  /**
   * Ends a session when the capture fails: it marks the error, reports failure to the session,
   * aborts and releases the processor, then shuts down the executor.
   */
  @Override
  public void onCaptureError() {
    synchronized (lock) {
      // Nothing to release when no session was started or the executor was already claimed by
      // another ending path.
      if (this.processor == null || executor == null) {
        return;
      }
      if (hasError) {
        Log2.warn(this.logTag, "Processor already error and released before, "
          + "ignore onCaptureError.");
        return;
      }
      Log2.error(this.logTag, "onCaptureError");
      hasError = true;
      // Taking the executor into a local and nulling the field lets the cleanup below shut down
      // that same pool while stopping other paths from using it.
      ExecutorService bgcall = executor;
      executor = null;
      bgcall.execute(
          new Runnable() {
            @Override
            public void run() {
              // Work runs on the detached executor, so the failure report and processor release
              // happen off the caller's thread.
              session.finishWithFailure(-1);
              if (processRequest != null) {
                processRequest.getListener().setResult(-1);
                processRequest.getListener().finish();
                processRequest = null;
              }
              processor.abort();
              processor.release();
              processor = null;
              // Shutdown is posted to a different pool because this runnable is itself running on
              // the executor being shut down.
              AsyncTask.THREAD_POOL_EXECUTOR.execute(
                  new Runnable() {
                    @Override
                    public void run() {
                      resultData = null;
                      if (paramsMap != null) {
                        paramsMap.clear();
                        paramsMap = null;
                      }
                      bgcall.shutdown();
                      Log2.info(logTag, "ExecutorService shutdown");
                    }
                  }
              );
            }
          }
      );
    }
  }

  /**
   * Receives YUV buffers from the pipeline and feeds them to the current processor, tagging each
   * as main or aux.
   */
  @Override
  public void onYuvReady(byte[] image, YuvToProcess frame) {
    Log2.info(logTag, "onYUVImageAvailable : size = " + image.length + ", yuv_to_process = "
            + frame.toString());
    synchronized (lock) {
      if (hasError) {
        Log2.warn(this.logTag,
            "Processor already error and released before, ignore onYUVImageAvailable");
        return;
      }

      // Frames arriving before startSession, or after the processor was released, are logged and
      // dropped.
      if (this.processor != null) {
        // the frame matching the first captured image is the main one, the other the aux one
        frame.firstFrame = frame.timestamp == this.baseTimestamp && frame.width == this.baseIso
                && frame.height == this.baseExposure;
        frame.captureStage = frame.firstFrame ? CameraControl.CameraRole.MAIN : CameraControl.CameraRole.AUX;
        if (frame.firstFrame) {
          // Only the main frame is kept; later steps use its geometry and write its extras.
          this.currentFrame = frame;
        }
        this.processor.addFrame(frame, image);
        // With the simulation flag on, each input is also dumped as NV21, with the file name
        // recording size and main or aux role.
        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
          SessionMediaManager.dumpByteArrayDataToFolder(image, String.format("%s_%dx%d_%s.nv21", session.getTitle(),
                  frame.width, frame.height, frame.firstFrame ? "main" : "aux"),
                  session.getTitle(), true);
        }
      }
    }
  }

  /**
   * Called when all images are captured; it moves progress to 50 unless the session already
   * failed.
   */
  @Override
  public void close() {
    synchronized (lock) {
      if (hasError) {
        Log2.warn(this.logTag,
            "Processor already error and released before, ignore setProgress: "
            + "PERCENTAGE_ALL_IMAGE_CAPTURED");
        return;
      }
    }
    // Progress is set outside the lock, after the error check.
    session.setProgress(50);
  }

  /**
   * Handles a finished portrait pass: records results and debug output, may chain the AI pass, and
   * otherwise saves the image and ends the session.
   */
  @Override
  public void onImageProcessed(
      final byte[] yuvData,
      HashMap<Short, Object> data) {
    Log2.info(this.logTag, "onProcessDone: yuvData = "
      + yuvData.length + ", data = " + (data != null ? data.toString(): null));

    synchronized (lock) {
      if (this.hasError) {
        Log2.warn(this.logTag, "Processor already error and released before, ignore onProcessDone");
        return;
      }

      // -4095: algorithm id, -767: process result, -4094: extras key for the result
      if (data.containsKey((short) -4095) && DualCamPortraitProcessor.LOCK
              .equals(data.get((short) -4095))) {
        // Stored for the final save, which reads the depth, clean image and crop values from this
        // map rather than from a later pass.
        this.resultData = data;
        // A missing result key counts as failure.
        boolean result = data.containsKey((short) -767) ?
                (boolean) data.get((short) -767) : false;
        // Key -4094 names which extras entry receives the outcome, written as 1 for success and 0
        // for failure.
        if (data.containsKey((short) -4094)) {
          this.currentFrame.extras.put((int) data.get((short) -4094),
                  result ? 1 : 0);
        }

        // Debug dumps of the dual-camera pass, only with the simulation flag: text info,
        // calibration data, depth map and the output as JPEG at quality 100.
        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
          if (data.containsKey((short) -757)) {
            SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get((short) -757),
                    String.format("%s_%dx%d.txt", session.getTitle(), this.currentFrame.width, this.currentFrame.height),
                    session.getTitle(), true);
          }

          if (data.containsKey((short) -754)) {
            SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get((short) -754),
                    String.format("%s_CaliData.bin", session.getTitle()),
                    session.getTitle(), true);
          }

          if (data.containsKey((short) -763)) {
            SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get((short) -763),
                    String.format("%s_%dx%d_output_%s_depth.bin", session.getTitle(),
                            (int) data.get((short) -765),
                            (int) data.get((short) -764),
                            result ? "OK" : "FAIL"),
                    session.getTitle(), true);
          }

          SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder
                          .compressToJpeg(yuvData, this.currentFrame.width, this.currentFrame.height,
                                  this.currentFrame.rowStride, this.currentFrame.cropRect, 100),
                  String.format("%s_MCSF-SuperPortrait_%s_output.jpg", session.getTitle(), result ? "OK" : "FAIL"),
                  session.getTitle(), true);
          // The clean image under -766 and extra info under -762 are dumped only on success.
          if (result) {
            SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder
                            .compressToJpeg((byte[]) data.get((short) -766),
                                    this.currentFrame.width, this.currentFrame.height,
                                    this.currentFrame.rowStride, this.currentFrame.cropRect, 100),
                    String.format("%s_MCSF-SuperPortrait_output_clean.jpg", session.getTitle()),
                    session.getTitle(), true);
            SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get((short) -762),
                    String.format("%s_output_extraInfo.bin", session.getTitle()),
                    session.getTitle(), true);
          }
        }

        // With the watermark flag, the frame is marked and gets a PASS or FAIL line for this
        // algorithm.
        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
          this.currentFrame.watermarked = true;
          this.currentFrame.algorithmInfo.add(String.format("Arcsoft - Multi-Cam_Single-Frame_SuperPortrait: %s\n", result ? "PASS" : "FAIL"));
        }
      }

      // AI pass result: it records its outcome in the frame extras and optional dumps, then falls
      // through to the final save, since aiPending is already false by then.
      if (data.containsKey((short) -4095) && AISuperPortraitProcessor.algorithmKey
              .equals(data.get((short) -4095))) {
        // Dump names start with the counter, so files from separate AI passes differ.
        if (data.containsKey((short) -757)) {
          SessionMediaManager.dumpByteArrayDataToFolder((byte[]) data.get((short) -757),
                  String.format("%d_%s_%dx%d.txt", counter, session.getTitle(),
                          this.currentFrame.width, this.currentFrame.height),
                  session.getTitle(), true);
        }

        boolean result = data.containsKey((short) -767) ?
                (boolean) data.get((short) -767) : false;
        if (data.containsKey((short) -4094)) {
          this.currentFrame.extras.put((int) data.get((short) -4094),
                  result ? 1 : 0);
        }

        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
          Log2.info(logTag, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");
          SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder
                          .compressToJpeg(yuvData, this.currentFrame.width, this.currentFrame.height,
                                  this.currentFrame.rowStride, this.currentFrame.cropRect, 100),
                  String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg", counter, session.getTitle(), result ? "OK" : "FAIL"),
                  session.getTitle(), true);
        }

        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
          this.currentFrame.watermarked = true;
          this.currentFrame.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n", result ? "PASS" : "FAIL"));
        }
      }

      // getAndSet clears the flag in one step, so only one result can start the AI pass.
      synchronized (this.aiPending) {
        // On the chained path, the output of the dual-camera pass becomes the input of a new AI
        // processor, and the method returns without saving.
        if (this.aiPending.getAndSet(false)) {
          Log2.info(logTag, "onProcessDone: run AI SUPER PORTRAIT");
          // This runs on the executor, under lock. The old processor is released before the
          // field is replaced.
          executor.execute(new Runnable() {
            @Override
            public void run() {
             // Re-checks under the lock because an error may have released the processor between
             // scheduling and running.
             synchronized (lock) {
              if (hasError || processor == null) {
                return;
              }
              //release current processor
              processor.release();
              processor = null;

              ++counter;
              // The AI processor gets this instance as its callback, so its output arrives back in
              // onImageProcessed.
              processor = new AISuperPortraitProcessor(BokehProcessor.this, session);
              // -255: width, -254: height, -253: stride
              HashMap<Short, Object> paramsMap = new HashMap<>();
              paramsMap.put((short) -255, BokehProcessor.this.currentFrame.width);
              paramsMap.put((short) -254, BokehProcessor.this.currentFrame.height);
              paramsMap.put((short) -253, BokehProcessor.this.currentFrame.rowStride);

              // The processor is started, readied and then given its frame, with width, height and
              // stride from the main frame.
              processor.start(paramsMap);
              processor.readyForInputFrame();
              // Sends the dual-camera output bytes together with the main frame's metadata.
              processor.addFrame(BokehProcessor.this.currentFrame, yuvData);

              if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                Log2.info(logTag, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");
                SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder
                                .compressToJpeg(yuvData, BokehProcessor.this.currentFrame.width, BokehProcessor.this.currentFrame.height,
                                        BokehProcessor.this.currentFrame.rowStride, BokehProcessor.this.currentFrame.cropRect, 100),
                        String.format("%s_AI-SUPER-PORTRAIT_input.jpg", session.getTitle()),
                        session.getTitle(), true);
              }
             }
            }
          });
          // Returning here keeps the final save from running on the intermediate result.
          return;
        }
      }

      // Final save: it runs once on the detached executor, so a later error callback finds no
      // executor and returns.
      if (this.processor != null) {
        ExecutorService bgcall = executor;
        executor = null;
        bgcall.execute(new Runnable() {
          @Override
          public void run() {
            // Writes the sensor type and capture mode into extras 1537 and 1538 before saving.
            CameraConfig config = ((CameraConfig) paramsMap.get((short) -508));
            BokehProcessor.this.currentFrame.extras.put(1537
                    , config.getSensorType());
            BokehProcessor.this.currentFrame.extras.put(1538
                    , session.getCaptureMode().ordinal());
            // Success is read from the dual-camera result map, not from the current data; after an
            // AI pass yuvData is the AI output but the depth values still come from the first
            // pass.
            boolean success = resultData.containsKey((short) -767) ?
                    (boolean) resultData.get((short) -767) : false;
            Log2.warn(logTag, "PROCESS_RESULT: " + success);
            session.setProcessResult(success);

            if (success) {
              // On success the clean image, the processed YUV, depth map and its range, f-number,
              // orientation, blur level and crop go to the bokeh-with-XMP save.
              imageSaver.processYuv(
                      (byte[]) resultData.get((short) -766)
                      , yuvData
                      , (int) resultData.get((short) -765)
                      , (int) resultData.get((short) -764)
                      , (byte[]) resultData.get((short) -763)
                      , (byte[]) resultData.get((short) -762)
                      , (int) resultData.get((short) -761)
                      , (int) resultData.get((short) -760)
                      , (int) resultData.get((short) -755)
                      , (int) resultData.get((short) -759)
                      , (int) resultData.get((short) -756)
                      , (Rect) resultData.get((short) -758)
                      , true
                      , currentFrame
              );
            } else {
              // On failure only the processed YUV is compressed and written, without depth data.
              imageSaver.compressAndSave(yuvData, currentFrame);
            }
            // Progress 75 follows the save request; the FINAL_IMAGE event later moves it to 95.
            session.setProgressMessage(R.string.session_saving_image);
            session.setProgress(75);

            // Finishes the shadow task with -1 here as on the error paths, so the pipeline stops
            // waiting for it.
            if (processRequest != null) {
              processRequest.getListener().setResult(-1);
              processRequest.getListener().finish();
              processRequest = null;
            }
            processor.release();
            processor = null;

            // Shutdown goes to another pool because this code runs on the executor it shuts down.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
              @Override
              public void run() {
                resultData = null;
                if (paramsMap != null) {
                  paramsMap.clear();
                  paramsMap = null;
                }
                bgcall.shutdown();
                Log2.info(logTag, "ExecutorService shutdown");
              }
            });
          }
        });
      }
    }
  }

  /**
   * Processing failure reported by a portrait processor; it ends the session like onCaptureError,
   * but only when a processor and executor are both present.
   */
  @Override
  public void onError(
      final int index) {
    synchronized (lock) {
      if (hasError) {
        Log2.warn(this.logTag, "Processor already error and released before, "
          + "ignore onProcessError : " + index);
        return;
      }

      if (processor != null && executor != null) {
        Log2.error(this.logTag, "onProcessError: " + index);
        // Set before the cleanup is queued, so callbacks arriving meanwhile are ignored.
        hasError = true;
        ExecutorService bgcall = executor;
        executor = null;
        bgcall.execute(
            new Runnable() {
              @Override
              public void run() {

                session.finishWithFailure(-1);
                if (processRequest != null) {
                  processRequest.getListener().setResult(-1);
                  processRequest.getListener().finish();
                  processRequest = null;
                }
                processor.abort();
                processor.release();
                processor = null;
                AsyncTask.THREAD_POOL_EXECUTOR.execute(
                    new Runnable() {
                      @Override
                      public void run() {
                        resultData = null;
                        if (paramsMap != null) {
                          paramsMap.clear();
                          paramsMap = null;
                        }
                        bgcall.shutdown();
                        Log2.info(logTag, "ExecutorService shutdown");
                      }
                    }
                );
              }
            }
        );
      }
    }
  }

  /**
   * Tells the processor to accept input before frames are added; it is skipped before startSession
   * and after an error.
   */
  @Override
  public void onCaptureStart() {
    synchronized (lock) {
      if (this.processor == null) {
        return;
      }
      if (hasError) {
        Log2.warn(this.logTag, "Processor already error and released before, "
          + "ignore onCaptureStart.");
        return;
      }

      Log2.info(this.logTag, "onCaptureStart");
      this.processor.readyForInputFrame();
    }
  }

  @Override
  public void onSemaphoreReady(Semaphore sem) {
  }

  /**
   * Must run before frames arrive: it creates the dual-camera processor, starts it with the given
   * parameters and creates the executor that the ending paths later shut down.
   */
  @Override
  public void startSession(HashMap<Short, Object> params) {
    // The counter and parameters are set before taking the lock.
    this.counter = 0;
    this.paramsMap = params;
    synchronized (lock) {
      // Clears an error left from a previous session so callbacks are handled again.
      hasError = false;

      // The value under key -255 is passed to the processor's constructor before start receives
      // the full map.
      this.processor = new DualCamPortraitProcessor(this, (Integer) params.get((short) -255));
      this.processor.start(params);
      executor = Executors.newCachedThreadPool();
      executor.execute(
          new Runnable() {
            @Override
            public void run() {
              ImagePipeline.PipelineOptions options = new ImagePipeline.PipelineOptions();
              // A count of one registers a single shadow task for this session.
              options.setCount(1);
              processRequest = new ImageShadowTask(options,
                  session, startTime, Optional.absent());
              // Registered on the executor, so processRequest may still be null briefly after
              // startSession returns.
              frameSubmitter.addShadowTask(processRequest);
            }
          }
      );
    }
  }

  /**
   * Submits frames and final images to the image pipeline, each with a fresh result callback
   * linked back to the outer processor.
   */
  private final class ImageSaverImpl implements YuvFrameProcessor {
    private final CameraActivity2 session;
    private final DialogManager.DialogState settings;
    private final CameraControl.FrameDataListener uiCallback;
    private final Executor executor;
    private final ImagePipeline processorPipeline;
    private final ImageProcessor2.YuvCallback listener;

    /**
     * Marks whether a capture was submitted; it is never reset, so preview stages are added only
     * once per saver.
     */
    private boolean firstFrame;

    public ImageSaverImpl(
        CameraActivity2 cameraSession,
        DialogManager.DialogState dialogState,
        CameraControl.FrameDataListener frameListener,
        ImagePipeline pipeline,
        Executor callbackExecutor,
        ImageProcessor2.YuvCallback progressListener) {
      this.session = cameraSession;
      this.settings = dialogState;
      this.uiCallback = frameListener;
      this.processorPipeline = pipeline;
      this.executor = callbackExecutor;
      this.listener = progressListener;
      this.firstFrame = false;
    }

    /**
     * Wraps a camera frame in a task and sends it through YUV conversion, adding preview stages
     * for the first frame only.
     */
    @Override
    public void processCapture(
        final ImageFrame frame,
        Optional<ImageFrame> pendingFrame,
        com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> resultFuture) {
      // Any frame still held in pendingFrame is closed before the new capture is
      // submitted.
      if (pendingFrame.isPresent()) {
        pendingFrame.get().close();
      }

      ImageTask request = new ImageTask(
              frame,
              settings,
              resultFuture,
              frame.getCropRect());

      Set<ProcessingStage> stages = new HashSet<>();
      // The first capture also makes the RGB preview and early filmstrip; for example with two
      // frames, only the first does.
      if (!firstFrame) {
        firstFrame = true;
        stages.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
        stages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
      } else {
        // Later frames skip the preview stages and get their task timestamp raised by one.
        request.timestamp += 1;
      }
      // Every capture is converted to a YUV buffer, which comes back through the callback as an
      // INTERMEDIATE_YUV event.
      stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
      stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

      try {
        this.processorPipeline.receiveImage(
            request,
                this.executor,
            stages,
            this.session,
            Optional.of(new ResultCallback(
                session, settings, uiCallback, listener)));
      } catch (InterruptedException e) {
        // An interrupt while submitting becomes an unchecked exception, so the caller gets no
        // checked error to handle.
        throw new RuntimeException(e);
      }
    }

    /**
     * Fallback save of a processed YUV buffer as a plain compressed image, stamped with the
     * current time.
     */
    @Override
    public void compressAndSave(final byte[] yuvData, final YuvToProcess frame) {
      Set<ProcessingStage> stages = new HashSet<>();
      stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
      ImageTask request = new ImageTask(yuvData, frame);
      request.timestamp = System.currentTimeMillis();
      try {
        this.processorPipeline.receiveImage(
            request,
            this.executor,
            stages,
            this.session,
            Optional.of(new ResultCallback(
                session, settings, uiCallback, listener)));
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Builds a bokeh task with depth data and the clean image and submits it for XMP encoding and
     * writing.
     */
    @Override
    public void processYuv(byte[] cleanYuvImage, byte[] yuvData, int width, int height, byte[] depthData,
                           byte[] extraInfo, int depthDataMinValue, int depthDataMaxValue,
                           int fNumberValue, int orientation, int blurLevel, Rect cropRegion,
                           boolean enableBokehMode, YuvToProcess frame) {
      Set<ProcessingStage> stages = new HashSet<>();
      stages.add(ProcessingStage.COMPRESS_BOKEH_TO_XMP_AND_WRITE_TO_DISK);
      BokehImageToProcess request = new BokehImageToProcess(cleanYuvImage, yuvData, width,
                                                            height, depthData, extraInfo,
                                                            depthDataMinValue, depthDataMaxValue,
                                                            fNumberValue, orientation, blurLevel,
                                                            enableBokehMode, frame);

      // A null or empty crop region is ignored, so the task keeps the crop it was built with.
      if (cropRegion != null && cropRegion.width() > 0 && cropRegion.height() > 0) {
        request.cropRect = cropRegion;
      }
      request.timestamp = System.currentTimeMillis();
      try {
        this.processorPipeline.receiveImage(
            request,
            this.executor,
            stages,
            this.session,
            Optional.of(new ResultCallback(
                session, settings, uiCallback, listener)));
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Pipeline listener that turns thumbnail events into session previews and progress, and routes
   * image data back to its callers.
   */
  private static class ResultCallback implements ProcessingListener {
    private final CameraActivity2 session;
    private final DialogManager.DialogState settings;
    /**
     * Held weakly so a pending task does not keep the frame listener alive; its data is dropped if
     * the listener is gone.
     */
    private final WeakReference<CameraControl.FrameDataListener> callbackRef;
    private final ImageProcessor2.YuvCallback listener;

    private ResultCallback(
        CameraActivity2 cameraSession,
        DialogManager.DialogState dialogState,
        CameraControl.FrameDataListener frameListener,
        ImageProcessor2.YuvCallback progressListener) {
      this.session = cameraSession;
      this.settings = dialogState;
      this.callbackRef = new WeakReference<>(frameListener);
      this.listener = progressListener;
    }

    @Override
    public void onTaskStarted(ImageResult.EventHeader event) {
    }

    @Override
    public void onTaskFinished(ImageResult.EventHeader event, ImageResult.ThumbnailData data) {
      Bitmap bitmap;
      switch (event.type) {
        // Fast thumbnail: mirrored when the session is mirrored, then handed over with the
        // orientation for the session to apply.
        case FAST_THUMBNAIL:
          bitmap = Bitmap.createBitmap(data.pixels, event.size.width,
            event.size.height, Bitmap.Config.ARGB_8888);
          if (session.getParameters().isMirrored()) {
            bitmap = MirrorUtil.mirrorBitmap(bitmap, settings.getOrientation());
          }

          session.setThumbnail(bitmap, settings.getOrientation());
          break;

        // Intermediate thumbnail: mirrored if needed, then rotated into the bitmap itself, since
        // updateThumbnail takes no orientation.
        case INTERMEDIATE_THUMBNAIL :
          bitmap = Bitmap.createBitmap(data.pixels, event.size.width,
            event.size.height, Bitmap.Config.ARGB_8888);
          if (session.getParameters().isMirrored()) {
            bitmap = MirrorUtil.mirrorBitmap(bitmap, settings.getOrientation());
          }

          Matrix noingmatrix = new Matrix();
          noingmatrix.postRotate(settings.getOrientation());
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
            noingmatrix, true);
          session.updateThumbnail(bitmap);
          session.setProgressMessage(R.string.session_processing_image);
          // 25 is the first progress step, before 50 from close, 75 from the final save and 95
          // from the final image.
          session.setProgress(25);
          break;

        default:
          break;
      }
    }

    @Override
    public void onTaskSaved(ImageResult.EventHeader event, Uri uri) {
    }

    /**
     * Despite its name, this handles normal pipeline outputs: the final image and the intermediate
     * YUV buffers.
     */
    @Override
    public void onTaskError(ImageResult.EventHeader header, ImageResult.ImageEvent event) {
      ImageProcessor2.YuvCallback progressListener;
      switch (header.type) {
        case FINAL_IMAGE:
          session.setProgress(95);
          // The encoded final image goes to the frame listener only if it is still reachable.
          CameraControl.FrameDataListener call = callbackRef.get();
          if (call != null) {
            call.onFrameData(event.data);
          }
          break;

        // Intermediate YUV results go back to the outer processor's onYuvReady, which passes them
        // to the portrait processor.
        case INTERMEDIATE_YUV:
          progressListener = listener;
          if (progressListener != null) {
            ImageResult.YuvEvent yuvEvent = (ImageResult.YuvEvent) event;
            progressListener.onYuvReady(yuvEvent.data, yuvEvent.yuvToProcess);
          }
          break;

        default:
          break;
      }
    }
  };
}
