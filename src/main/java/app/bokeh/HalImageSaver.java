/*
 * Runs a single still capture whose image has already been processed in the camera HAL through
 * optional app-side post-processing steps, then compresses and saves it. startSession creates the
 * worker pool and shadow task. Each full-size image goes through CaptureDispatcher into the
 * ImagePipeline, and the pipeline's YUV output comes back to onYuvReady through ProcessListener.
 * onImageProcessed then runs the enabled LDC, beautify and AI super portrait processors one after
 * another, each on the YUV that the previous step produced, and finally hands the frame to
 * compressAndSave. Shared state (errored, processor, currentFrame, executor, metadata) is guarded
 * by lock, and either error callback sets errored, takes the executor and tears everything down
 * once.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Size;

import app.camera.CameraActivity2;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ImageResult;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import app.frame.CaptureResultInfo;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.BeautifyProcessor;
import app.portrait.ImageProcessor;
import app.portrait.LdcImageProcessor;
import app.portrait.SuperResolutionProcessor;
import app.device.CameraInfo;
import com.android.camera.SessionMediaManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.hmdglobal.app.camera.R;
import com.google.common.base.Optional;
import logging.Log2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements both the pipeline-facing YUV callback and the processor callback, so pipeline output
 * and each post-processor's result return to this object.
 */
public class HalImageSaver implements app.bokeh.ImageProcessor, ImageProcessor.ProcessorCallback, ImageProcessor2.YuvCallback {
  private final Log2.LogTag logTag = new Log2.LogTag("ANPInHalImageSaver");
  private final CameraActivity2 camera;
  private final ImageProcessor2 dispatcher;
  private final CameraInfo settings;
  private final long startTime;
  /**
   * Keyed by a long, like pendingRequests, and created empty in the constructor.
   */
  private final Map<Long, CaptureFutureResult> pendingResults;
  private final Map<Long, ImageFrame> pendingRequests;
  /**
   * Guards errored, processor and currentFrame, and the check-then-act on executor in the error
   * paths.
   */
  private final Object lock;
  /**
   * Once true, every callback that checks it returns early. Only startSession clears it again.
   */
  private boolean errored = false;
  /**
   * Set once by the first image given to addFullSizeImage. startSession does not reset it, so
   * firstTimestamp keeps the timestamp of the first image this instance ever received.
   */
  private boolean firstFrame;
  /**
   * Stays -1 until addFullSizeImage has seen an image. onYuvReady compares frame timestamps
   * against it to pick currentFrame.
   */
  private long firstTimestamp = -1;
  /**
   * Extras map handed in by startSession. It is read for key -753 (algorithm type) and key -510 (a
   * CameraConfig), and passed to each post-processor's start. It is cleared and nulled on
   * teardown.
   */
  private HashMap<Short, Object> metadata;
  private ImageShadowTask session;
  private ImageProcessor processor;
  /**
   * Cached pool created per session. The final save path and both error paths null this field
   * before using the captured pool, so only one of them ever tears it down.
   */
  private ExecutorService executor;
  private String modeName = "UNKNOW";
  /**
   * Frame description that is saved in the end. It is replaced when a processor reports a new
   * output size, and it collects the extras and watermark text.
   */
  public YuvToProcess currentFrame;
  /**
   * Initialised from the enabled checks at construction. Each is cleared when its step is
   * scheduled and is never set again, so each step runs at most once per HalImageSaver.
   */
  private AtomicBoolean ldcPending;
  private AtomicBoolean beautyPending;
  private AtomicBoolean portraitPending;
  private String dumpKey = null;
  /**
   * Incremented each time a post-processing step starts. It is used only to number dump file
   * names.
   */
  private int frameCounter = 0;

  /**
   * Receives pipeline events for one ImageTask. It turns thumbnail events into UI updates, and it
   * sends final image bytes and intermediate YUV to the two callbacks it holds.
   */
  private static class ProcessListener implements ProcessingListener {
    private final CameraActivity2 cameraHost;
    /**
     * Weak, so this listener does not keep the frame callback alive. If the callback has been
     * collected, FINAL_IMAGE data is dropped silently.
     */
    private final WeakReference<CameraControl.FrameDataListener> callbackRef;
    private final DialogManager.DialogState listenerSettings;
    private final ImageProcessor2.YuvCallback listener;

    /**
     * Fixed at construction from whether the camera supports super resolution. When true,
     * thumbnails are cropped to the current zoom.
     */
    private AtomicBoolean rotateFlag;

    private ProcessListener(CameraActivity2 camera, DialogManager.DialogState settings, CameraControl.FrameDataListener callback, ImageProcessor2.YuvCallback listener) {
      this.cameraHost = camera;
      this.listenerSettings = settings;
      this.callbackRef = new WeakReference(callback);
      this.listener = listener;
      this.rotateFlag = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(camera));
    }

    @Override
    public void onTaskStarted(ImageResult.EventHeader eventHeader) {
    }

    @Override
    public void onTaskSaved(ImageResult.EventHeader eventHeader, Uri uri) {
    }

    @Override
    public void onTaskError(ImageResult.EventHeader eventHeader, ImageResult.ImageEvent imageEvent) {
      // Only two event types are acted on here: FINAL_IMAGE and INTERMEDIATE_YUV. All others are
      // ignored.
      switch(eventHeader.type) {
        case FINAL_IMAGE: {
          // FINAL_IMAGE sets progress to 95. The other steps are 25 for the intermediate
          // thumbnail, 50 for close and 75 for saving.
          cameraHost.setProgress(95);
          CameraControl.FrameDataListener callback = (CameraControl.FrameDataListener)this.callbackRef.get();
          if(callback != null) {
            callback.onFrameData(imageEvent.data);
          }
          break;
        }
        case INTERMEDIATE_YUV: {
          if(this.listener != null) {
            // INTERMEDIATE_YUV events are expected to be YuvEvent instances. The cast throws
            // otherwise.
            ImageResult.YuvEvent event = (ImageResult.YuvEvent)imageEvent;
            // For listeners built by HalImageSaver, this call lands in HalImageSaver.onYuvReady.
            this.listener.onYuvReady(event.data, event.yuvToProcess);
          }
          break;
        }
        default:
          break;
      }
    }

    @Override
    public void onTaskFinished(ImageResult.EventHeader eventHeader, ImageResult.ThumbnailData thumbnailData) {
      switch(eventHeader.type) {
        case FAST_THUMBNAIL:
        {
          // Builds an ARGB bitmap from the packed pixels using the width and height in the event
          // header. The pixel array must hold at least width times height entries.
          Bitmap bitmap = Bitmap.createBitmap(thumbnailData.pixels, eventHeader.size.width, eventHeader.size.height, Bitmap.Config.ARGB_8888);
          Bitmap mirror_bitmap;
          if(this.cameraHost.getParameters().isMirrored()) {
            // Mirrored according to the current orientation before cropping, so the crop applies
            // to the image as the user sees it.
            mirror_bitmap = MirrorUtil.mirrorBitmap(bitmap, this.listenerSettings.getOrientation());
          } else {
            mirror_bitmap = bitmap;
          }

          Bitmap crop_bitmap;
          if (this.rotateFlag.get()) {
            crop_bitmap = SuperResolutionProcessor.cropToZoom(cameraHost.getParameters().getZoom(), mirror_bitmap);
          } else {
            crop_bitmap = mirror_bitmap;
          }

          // The fast thumbnail is passed unrotated together with the orientation, so setThumbnail
          // applies the rotation.
          this.cameraHost.setThumbnail(crop_bitmap, this.listenerSettings.getOrientation());
          break;
        }
        case INTERMEDIATE_THUMBNAIL: {
          Bitmap bitmap = Bitmap.createBitmap(thumbnailData.pixels, eventHeader.size.width, eventHeader.size.height, Bitmap.Config.ARGB_8888);
          // Despite its name, this matrix only rotates. Mirroring is already done by MirrorUtil
          // above.
          Matrix mirror_matrix = new Matrix();
          Bitmap mirror_bitmap;
          if(this.cameraHost.getParameters().isMirrored()) {
            mirror_bitmap = MirrorUtil.mirrorBitmap(bitmap, this.listenerSettings.getOrientation());
          } else {
            mirror_bitmap = bitmap;
          }

          Bitmap crop_bitmap;
          if (this.rotateFlag.get()) {
            crop_bitmap = SuperResolutionProcessor.cropToZoom(cameraHost.getParameters().getZoom(), mirror_bitmap);
          } else {
            crop_bitmap = mirror_bitmap;
          }

          // The intermediate thumbnail is rotated here, because updateThumbnail receives no
          // orientation. For example, an orientation of 90 turns a 400x300 crop into a 300x400
          // bitmap.
          mirror_matrix.postRotate((float)this.listenerSettings.getOrientation());
          // The last argument turns on filtering for the rotated copy.
          Bitmap rotate_bitmap = Bitmap.createBitmap(crop_bitmap, 0, 0, crop_bitmap.getWidth(), crop_bitmap.getHeight(), mirror_matrix, true);
          this.cameraHost.updateThumbnail(rotate_bitmap);

          this.cameraHost.setProgressMessage(R.string.session_processing_image);
          this.cameraHost.setProgress(25);
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Adapter that turns captures and save requests into ImageTasks for the shared ImagePipeline.
   * Every task gets a fresh ProcessListener that points back at the owning HalImageSaver.
   */
  private final class CaptureDispatcher implements ImageProcessor2 {
    private final CameraActivity2 cameraHost;
    private final DialogManager.DialogState listenerSettings;
    private final CameraControl.FrameDataListener frameCallback;
    private final ImagePipeline pipeline;
    private final Rect cropRect;
    private final Executor executor;
    private final ImageProcessor2.YuvCallback listener;
    /**
     * Per-dispatcher flag. It makes the preview stages run for the first capture only, as noted
     * below.
     */
    private boolean firstPass;

    CaptureDispatcher(CameraActivity2 camera, DialogManager.DialogState settings, CameraControl.FrameDataListener callback, ImagePipeline pipeline, Rect cropRect, Executor executor, ImageProcessor2.YuvCallback listener) {
      this.cameraHost = camera;
      this.listenerSettings = settings;
      this.frameCallback = callback;
      this.pipeline = pipeline;
      this.cropRect = cropRect;
      this.executor = executor;
      this.listener = listener;
      this.firstPass = false;
    }

    @Override
    public void processCapture(ImageFrame image, Optional<ImageFrame> optionalImage, ListenableFuture<TotalCaptureResultInfo> capture_result) {
      // The second image is not processed, but it is closed here so its buffer is released.
      if(optionalImage.isPresent()) {
        ImageFrame shadow_image = (ImageFrame)optionalImage.get();
        shadow_image.close();
      }

      Set<ProcessingStage> steps = new HashSet();
      // Only the first capture produces the RGB preview and the early filmstrip entry
      if(!this.firstPass) {
        this.firstPass = true;
        steps.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
        steps.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
      }

      steps.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
      // Every capture asks for a YUV buffer, which later comes back through onYuvReady. The close
      // stage releases the image once all tasks are done with it.
      steps.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

      ImageTask task = null;
      try {
        task = new ImageTask(image, this.listenerSettings, capture_result, this.cropRect);
        // An ImageTask constructor or receiveImage call that throws InterruptedException surfaces
        // to the caller as an unchecked RuntimeException.
        this.pipeline.receiveImage(task, this.executor, steps, this.cameraHost, Optional.of(new HalImageSaver.ProcessListener(this.cameraHost, this.listenerSettings, this.frameCallback, this.listener)));
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void compressAndSave(final byte[] bytes, YuvToProcess yuv) {
      Set<ProcessingStage> steps = new HashSet();
      steps.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

      ImageTask task = null;
      task = new ImageTask(bytes, yuv);
      // The task's start time is stamped at submission, not at capture.
      task.startTime = System.currentTimeMillis();
      try {
        this.pipeline.receiveImage(task, this.executor, steps, this.cameraHost, Optional.of(new HalImageSaver.ProcessListener(this.cameraHost, this.listenerSettings, this.frameCallback, this.listener)));
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * The dispatcher gets this object as its YUV callback, which closes the loop from pipeline
   * output back to onYuvReady. The three pending flags capture, once, which post-processing steps
   * are enabled for this capture.
   */
  public HalImageSaver(ImagePipeline pipeline, Rect cropRect, Executor executor, CameraActivity2 callback, DialogManager.DialogState settings, CameraControl.FrameDataListener frameCallback) {
    this.dispatcher = new CaptureDispatcher(callback, settings, frameCallback, pipeline, cropRect, executor, this);
    this.camera = callback;
    this.ldcPending = new AtomicBoolean(LdcImageProcessor.isCorrectionEnabled(callback));
    this.beautyPending = new AtomicBoolean(BeautifyProcessor.isEnabledFor(callback));
    this.portraitPending = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(callback));
    this.pendingRequests = new HashMap();
    this.pendingResults = new HashMap();
    this.lock = new Object();
    // Camera info from the pipeline. Its only use here is registering the shadow task in
    // startSession.
    this.settings = pipeline.getCameraInfo();
    this.firstFrame = false;
    // Passed to the ImageShadowTask, so the shadow task's timing starts when this saver is
    // constructed.
    this.startTime = System.currentTimeMillis();
  }

  @Override
  public void addFullSizeImage(ImageFrame image, ListenableFuture<TotalCaptureResultInfo> capture_result) {
    if(image != null) {
      if(!this.firstFrame) {
        this.firstFrame = true;
        this.firstTimestamp = image.getTimestamp();
      }

      this.dispatcher.processCapture(image, Optional.absent(), capture_result);
    }
  }

  @Override
  public void close() {
    synchronized (this.lock) {
      if (this.errored) {
        Log2.w(this.logTag, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
        return;
      }
    }
    this.camera.setProgress(50);
  }

  @Override
  public void onYuvReady(final byte[] yuvData, final YuvToProcess yuvToProcess) {
    Log2.d(this.logTag, "onYUVImageAvailable : size = " + yuvData.length + ", yuv_to_process = " + yuvToProcess.toString());

    synchronized (this.lock) {
      if (this.errored) {
        Log2.w(this.logTag, "Processor already error and released before, ignore onYUVImageAvailable");
        return;
      }
      try {
        // Waits up to 3000 ms for the capture result while holding lock, so other callbacks on
        // this object block for that long in the worst case.
        CaptureResultInfo capture_result = yuvToProcess.resultFuture.get(3000L, TimeUnit.MILLISECONDS);
        Integer sensitivity = capture_result.get(CaptureResult.SENSOR_SENSITIVITY);
        // A missing sensitivity gives ISO -1, and the boost is then not applied.
        int iso_value = (sensitivity != null) ? sensitivity.intValue() : -1;

        // The effective ISO includes the post-RAW sensitivity boost (given in percent)
        if (iso_value != -1) {
          Integer post_raw_sensitivity_boost = capture_result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
          if (post_raw_sensitivity_boost != null) {
            // The boost is a percentage. For example, sensitivity 800 with boost 150 gives
            // (int)(800 * 150 / 100.0) = 1200. Integer multiplication happens first, then float
            // division, then truncation.
            iso_value = (int)(iso_value * post_raw_sensitivity_boost.intValue() / 100.0F);
          }
        }

        yuvToProcess.iso = iso_value;
        Long exposure_time = capture_result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // Without an exposure time in the result, exposureTimeNs keeps whatever value it had.
        if (exposure_time != null)
          yuvToProcess.exposureTimeNs = exposure_time.longValue();
      }
      catch (ExecutionException | InterruptedException | TimeoutException ex) {
        // A timeout, interruption or failed future aborts the whole capture. onCaptureError
        // re-enters lock on the same thread, which Java monitors allow.
        Log2.e(this.logTag, "get metadata fail (timestamp "+yuvToProcess.timestamp+"): ", ex);
        onCaptureError();
        return;
      }

      // Only the frame whose timestamp equals that of the first full-size image becomes
      // currentFrame. Other frames still reach the processor or the chain, but their description
      // is not kept.
      yuvToProcess.firstFrame = (yuvToProcess.timestamp == this.firstTimestamp);
      if (yuvToProcess.firstFrame) {
        this.currentFrame = yuvToProcess;
      }

      // If a post-processor is already running, the frame goes to it. Otherwise this YUV is
      // treated as the HAL's finished result and fed straight into onImageProcessed.
      if (this.processor != null) {
        this.processor.addFrame(yuvToProcess, yuvData);
      } else {
        // Runs off the callback thread. The errored check above ensures executor has not yet been
        // nulled by an error path.
        this.executor.execute(new Runnable() {
          @Override
          public void run() {
            Log2.d(logTag, "onYUVImageAvailable : call onProcessDone from thread.");

            if (metadata != null) {
              Integer algorithmType = (Integer)metadata.get((short) -753);
              if (algorithmType != null) {
                // Extra key recording the in-HAL algorithm that produced this frame
                int extra_key = -1;
                // Algorithm types 1 to 5 each map to one extras key. Any other value leaves -1,
                // and nothing is recorded.
                switch (algorithmType.intValue()) {
                  case 1: {
                    extra_key = 1800;
                    break;
                  }
                  case 2: {
                    extra_key = 1802;
                    break;
                  }
                  case 3: {
                    extra_key = 1801;
                    break;
                  }
                  case 4: {
                    extra_key = 1803;
                    break;
                  }
                  case 5: {
                    extra_key = 1804;
                    break;
                  }
                }

                if (extra_key != -1 && currentFrame != null) {
                  // Only the key matters. The value -1 is stored as a marker in the frame's
                  // extras.
                  currentFrame.extras.put(extra_key, -1);
                }
              }
            }

            // An empty result map means no size change and no algorithm marker. onImageProcessed
            // then goes straight to the pending-step chain.
            onImageProcessed(yuvData, new HashMap<>());
          }
        });
      }

      // dumpKey is the fixed simulation flag set in startSession. While it is null before any
      // session, nothing is dumped.
      if (dumpKey != null && FeatureFlags.getInstance().isEnabled(dumpKey)) {
        Log2.d(logTag, String.format("DUMP %s SIMULATION OUTPUT DATA" ,modeName));

        // Compresses at quality 100 using the incoming frame's geometry, which can differ from
        // currentFrame's geometry.
        byte[] out = ImageEncoder.compressToJpeg(yuvData, yuvToProcess.width, yuvToProcess.height, yuvToProcess.rowStride, yuvToProcess.cropRect, 100);

        SessionMediaManager.dumpByteArrayDataToFolder(out, String.format("%d_%s_%s_output.jpg", frameCounter, camera.getTitle(), modeName), camera.getTitle(), true);
      }

      // Appends the mode name to the watermark text of currentFrame, not of the incoming frame.
      if (modeName != null && currentFrame != null && FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
        currentFrame.watermarked = true;
        currentFrame.algorithmInfo.add(String.format("%s: TBD\n", modeName));
      }
    }
  }

  @Override
  public void onSemaphoreReady(Semaphore semaphore) {
  }

  @Override
  public void onCaptureError() {
    synchronized (this.lock) {
      if (this.errored) {
        Log2.w(this.logTag, "Processor already error and released before, ignore onCaptureError.");
      } else {
        Log2.e(logTag, "onCaptureError");
        errored = true;
        final ExecutorService pool = executor;
        executor = null;
        if (pool == null) {
          return;
        }
        pool.execute(new Runnable() {
          public void run() {
            // Teardown runs on the pool, in this order: report failure, close the shadow session,
            // abort and release the processor, then clear metadata and shut the pool down from
            // another thread.
            camera.finishWithFailure(-1);

            if (session != null) {
              // -1 is passed to setResult here, exactly as in the success path.
              session.getListener().setResult(-1);
              session.getListener().finish();
              session = null;
            }

            synchronized (lock) {
              if (processor != null) {
                processor.abort();
                processor.release();
                processor = null;
              }
            }

            // Shutdown is handed to the AsyncTask pool rather than called directly by the pool
            // task currently running.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
              public void run() {
                if (metadata != null) {
                  metadata.clear();
                  metadata = null;
                }
                pool.shutdown();
                Log2.d(logTag, "ExecutorService shutdown");
              }
            });
          }
        });
      }
    }
  }

  @Override
  public void onCaptureStart() {
    synchronized (this.lock) {
      if (this.errored) {
        Log2.w(this.logTag, "Processor already error and released before, ignore onCaptureStart.");
      } else {
        Log2.d(this.logTag, "onCaptureStart");
        if (this.processor != null) {
          this.processor.readyForInputFrame();
        }
      }
    }
  }

  @Override
  public void onImageProcessed(byte[] yuvData, HashMap<Short, Object> resultMap) {
    Log2.d(this.logTag, "onProcessDone: yuvData = " + yuvData.length);

    synchronized (this.lock) {
      if (this.errored) {
        Log2.w(this.logTag, "Processor already error and released before, ignore onProcessDone");
      } else {
        // The processor changed the output size: rebuild the frame description, keeping its extras
        if (resultMap.containsKey((short) -1023)) {
          Size processedSize = (Size)resultMap.get((short) -1023);
          Integer optimalRowStride = (Integer)resultMap.get((short) -1022);

          Log2.d(this.logTag, "onProcessDone: update yuv before = " + this.currentFrame.toString());
          YuvToProcess new_yuv = new YuvToProcess(processedSize.getWidth(), processedSize.getHeight(),
              (optimalRowStride != null && optimalRowStride.intValue() > 0) ? optimalRowStride.intValue() : processedSize.getWidth(),
              this.currentFrame.rotation, this.currentFrame.timestamp, this.currentFrame.resultFuture);
          new_yuv.watermarked = this.currentFrame.watermarked;
          new_yuv.algorithmInfo.addAll(this.currentFrame.algorithmInfo);
          // Watermark lines and extras are moved, not copied. The old frame is emptied, so only
          // the new description holds them.
          this.currentFrame.algorithmInfo.clear();

          new_yuv.extras.putAll(this.currentFrame.extras);
          this.currentFrame.extras.clear();
          this.currentFrame = new_yuv;
          Log2.d(this.logTag, "onProcessDone: update yuv after = " + this.currentFrame.toString());
        }
        // Key -4095 identifies which processor produced this result. Key -767 is its success flag,
        // and a missing flag counts as failure. Key -4094, when present, names the extras key that
        // records 1 for success and 0 for failure.
        if ((resultMap.containsKey((short) -4095)) && (LdcImageProcessor.MARKER.equals(resultMap.get((short) -4095)))) {

          boolean is_ok_ng = (resultMap.containsKey((short) -767)) ? ((Boolean)resultMap.get((short) -767)).booleanValue() : false;

          if (resultMap.containsKey((short) -4094)) {
            currentFrame.extras.put(((Integer)resultMap.get((short) -4094)).intValue(), is_ok_ng ? 1 : 0);
          }

          // With the simulation flag on, the processor's debug text (key -757) and the output as a
          // JPEG are written to the dump folder. The file name carries the step number.
          if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
            Log2.d(this.logTag, "DUMP LDC SIMULATION OUTPUT DATA");
            if (resultMap.containsKey((short) -757)) {
              byte[] debugMessage = (byte[])resultMap.get((short) -757);
              SessionMediaManager.dumpByteArrayDataToFolder(debugMessage, String.format("%d_%s_LDC_sim.txt", this.frameCounter, this.camera.getTitle()), this.camera.getTitle(), true);
            }

            byte[] out = ImageEncoder.compressToJpeg(yuvData, currentFrame.width, currentFrame.height, currentFrame.rowStride, currentFrame.cropRect, 100);

            SessionMediaManager.dumpByteArrayDataToFolder(out, String.format("%d_%s_LDC_%s_output.jpg", frameCounter, camera.getTitle(), is_ok_ng ? "OK" : "FAIL"), camera.getTitle(), true);
          }

          if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
            currentFrame.watermarked = true;
            currentFrame.algorithmInfo.add(String.format("Jiigan - LDC: %s\n", is_ok_ng ? "PASS" : "FAIL"));
          }
        }

        // Same handling for the beautify result. The only difference is that no debug text is
        // dumped.
        if ((resultMap.containsKey((short) -4095)) && (BeautifyProcessor.beautifyKey.equals(resultMap.get((short) -4095)))) {

          boolean is_ok = (resultMap.containsKey((short) -767)) ? ((Boolean)resultMap.get((short) -767)).booleanValue() : false;

          if (resultMap.containsKey((short) -4094)) {
            currentFrame.extras.put(((Integer)resultMap.get((short) -4094)).intValue(), is_ok ? 1 : 0);
          }

          if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
            Log2.d(this.logTag, "DUMP BEAUTY SIMULATION OUTPUT DATA");

            byte[] out = ImageEncoder.compressToJpeg(yuvData, currentFrame.width, currentFrame.height, currentFrame.rowStride, currentFrame.cropRect, 100);

            SessionMediaManager.dumpByteArrayDataToFolder(out, String.format("%d_%s_BEAUTY_%s_output.jpg", this.frameCounter, this.camera.getTitle(), is_ok ? "OK" : "FAIL"), this.camera.getTitle(), true);
          }

          if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
            currentFrame.watermarked = true;
            currentFrame.algorithmInfo.add(String.format("Jiigan - Beauty: %s\n", is_ok ? "PASS" : "FAIL"));
          }
        }
        // For AI super portrait, debug text under key -757 is dumped whether or not a simulation
        // flag is set. It is named after the frame's current size.
        if ((resultMap.containsKey((short) -4095)) && (AISuperPortraitProcessor.algorithmKey.equals(resultMap.get((short) -4095)))) {

          if (resultMap.containsKey((short) -757)) {
            byte[] debugMessage = (byte[])resultMap.get((short) -757);
            SessionMediaManager.dumpByteArrayDataToFolder(debugMessage, String.format("%d_%s_%dx%d.txt", this.frameCounter, this.camera.getTitle(), Integer.valueOf(this.currentFrame.width), Integer.valueOf(this.currentFrame.height)),  this.camera.getTitle(), true);
          }

          boolean is_ok = (resultMap.containsKey((short) -767)) ? ((Boolean)resultMap.get((short) -767)).booleanValue() : false;

          if (resultMap.containsKey((short) -4094)) {
            currentFrame.extras.put(((Integer)resultMap.get((short) -4094)).intValue(), is_ok ? 1 : 0);
          }

          if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
            Log2.d(this.logTag, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");

            byte[] out = ImageEncoder.compressToJpeg(yuvData, currentFrame.width, currentFrame.height, currentFrame.rowStride, currentFrame.cropRect, 100);

            SessionMediaManager.dumpByteArrayDataToFolder(out, String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg", this.frameCounter, this.camera.getTitle(), is_ok ? "OK" : "FAIL"), this.camera.getTitle(), true);
          }

          if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
            currentFrame.watermarked = true;
            currentFrame.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n", is_ok ? "PASS" : "FAIL"));
          }
        }

        // Same pattern for the super resolution marker. This dump file name has no step number, so
        // later dumps overwrite it.
        if ((resultMap.containsKey((short) -4095)) && (SuperResolutionProcessor.sLock.equals(resultMap.get((short) -4095)))) {

          boolean is_ok = (resultMap.containsKey((short) -767)) ? ((Boolean)resultMap.get((short) -767)).booleanValue() : false;

          if (resultMap.containsKey((short) -4094)) {
            currentFrame.extras.put(((Integer)resultMap.get((short) -4094)).intValue(), is_ok ? 1 : 0);
          }

          if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
            Log2.d(this.logTag, "DUMP SUPER-RESOLUTION SIMULATION OUTPUT DATA");

            byte[] out = ImageEncoder.compressToJpeg(yuvData, currentFrame.width, currentFrame.height, currentFrame.rowStride, currentFrame.cropRect, 100);

            SessionMediaManager.dumpByteArrayDataToFolder(out, String.format("%s_SUPER-RESOLUTION_output.jpg", this.camera.getTitle()), this.camera.getTitle(), true);
          }

          if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
            currentFrame.watermarked = true;
            currentFrame.algorithmInfo.add(String.format("Morpho - Super Resolutioin: %s\n", is_ok ? "PASS" : "FAIL"));
          }
        }

        // Captured before any branch, because the final path below nulls the field while its task
        // still needs the pool.
        final ExecutorService pool = this.executor;

        // Each pending post-processing step runs once; the frame is saved when none is left
        synchronized (this.ldcPending) {
          // Steps are tried in fixed order: LDC, beautify, AI super portrait. The first pending
          // one is cleared, scheduled and the method returns. When that step's result arrives here
          // again, the next one is chosen, and after all three the frame is saved.
          if (this.ldcPending.getAndSet(false))
          {
            Log2.d(this.logTag, "onProcessDone: run LDC");
            pool.execute(new Runnable()
            {
              public void run()
              {
                synchronized (HalImageSaver.this.lock) {
                  // An error may arrive between scheduling and running, so errored is checked
                  // again before touching the processor.
                  if (HalImageSaver.this.errored) {
                    return;
                  }
                  if (HalImageSaver.this.processor != null) {
                    // Releases the previous step's processor before building the new one, so at
                    // most one processor is held at a time.
                    HalImageSaver.this.processor.release();
                    HalImageSaver.this.processor = null;
                  }

                  HalImageSaver.this.frameCounter += 1;

                  if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.d(HalImageSaver.this.logTag, "DUMP LDC SIMULATION INPUT DATA");

                    byte[] out = ImageEncoder.compressToJpeg(yuvData, HalImageSaver.this.currentFrame.width, HalImageSaver.this.currentFrame.height, HalImageSaver.this.currentFrame.rowStride, HalImageSaver.this.currentFrame.cropRect, 100);

                    SessionMediaManager.dumpByteArrayDataToFolder(out, String.format("%d_%s_LDC_input.jpg", HalImageSaver.this.frameCounter, HalImageSaver.this.camera.getTitle()), HalImageSaver.this.camera.getTitle(), true);

                  }

                  // This object is passed to the new processor. The output of the previous step
                  // (yuvData) and the current frame description become its input.
                  HalImageSaver.this.processor = new LdcImageProcessor(HalImageSaver.this, HalImageSaver.this.camera);
                  // Call order matters: start with the session metadata, then readyForInputFrame,
                  // then addFrame. This mirrors the onCaptureStart then onYuvReady order used for
                  // a processor that is already running.
                  HalImageSaver.this.processor.start(metadata);
                  HalImageSaver.this.processor.readyForInputFrame();
                  HalImageSaver.this.processor.addFrame(currentFrame, yuvData);
                }
              }
            });
            return;
          }
        }
        synchronized (this.beautyPending) {
          if (this.beautyPending.getAndSet(false))
          {
            Log2.d(this.logTag, "onProcessDone: run beautify");
            pool.execute(new Runnable()
            {
              public void run()
              {
                synchronized (HalImageSaver.this.lock) {
                  if (HalImageSaver.this.errored) {
                    return;
                  }
                  if (HalImageSaver.this.processor != null) {
                    HalImageSaver.this.processor.release();
                    HalImageSaver.this.processor = null;
                  }

                  // Counted before the processor starts, so the output dump of this step carries
                  // the new number.
                  HalImageSaver.this.frameCounter += 1;

                  HalImageSaver.this.processor = new BeautifyProcessor(HalImageSaver.this, HalImageSaver.this.camera);
                  HalImageSaver.this.processor.start(metadata);
                  HalImageSaver.this.processor.readyForInputFrame();
                  HalImageSaver.this.processor.addFrame(currentFrame, yuvData);

                  // Unlike the LDC step, the input dump here is written after addFrame has been
                  // called.
                  if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
                    Log2.d(logTag, "DUMP BEAUTY SIMULATION INPUT DATA");
                    byte[] out = ImageEncoder.compressToJpeg(yuvData, currentFrame.width, currentFrame.height, currentFrame.rowStride, currentFrame.cropRect, 100);
                    SessionMediaManager.dumpByteArrayDataToFolder(out, String.format("%s_BEAUTY_input.jpg", camera.getTitle()), camera.getTitle(), true);
                  }
                }
              }
            });
            return;
          }
        }
        synchronized (this.portraitPending) {
          if (this.portraitPending.getAndSet(false))
          {
            Log2.d(this.logTag, "onProcessDone: run ai super portrait");
            pool.execute(new Runnable()
            {
              public void run()
              {
                synchronized (HalImageSaver.this.lock) {
                  if (HalImageSaver.this.errored) {
                    return;
                  }
                  if (HalImageSaver.this.processor != null) {
                    HalImageSaver.this.processor.release();
                    HalImageSaver.this.processor = null;
                  }

                  HalImageSaver.this.frameCounter += 1;

                  HalImageSaver.this.processor = new AISuperPortraitProcessor(HalImageSaver.this, HalImageSaver.this.camera);
                  HalImageSaver.this.processor.start(metadata);
                  HalImageSaver.this.processor.readyForInputFrame();
                  HalImageSaver.this.processor.addFrame(currentFrame, yuvData);

                  if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
                    Log2.d(HalImageSaver.this.logTag, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");
                    byte[] out = ImageEncoder.compressToJpeg(yuvData, HalImageSaver.this.currentFrame.width, HalImageSaver.this.currentFrame.height, HalImageSaver.this.currentFrame.rowStride, HalImageSaver.this.currentFrame.cropRect, 100);

                    SessionMediaManager.dumpByteArrayDataToFolder(out, String.format("%s_AI-SUPER-PORTRAIT_input.jpg", HalImageSaver.this.camera.getTitle()), HalImageSaver.this.camera.getTitle(), true);
                  }
                }
              }
            });
            return;
          }
        }

        // Claims the executor for the final save. Errors after this point only set errored and
        // skip teardown, because they find no pool.
        this.executor = null;

        pool.execute(new Runnable() {
          public void run() {
            // Requires metadata to still hold a CameraConfig under key -510. Metadata is cleared
            // only later in this task, on the AsyncTask pool.
            CameraConfig cameraConfig = (CameraConfig)metadata.get((short) -510);

            // Records the sensor type and the capture mode ordinal in the saved frame's extras
            // before they go to the save task.
            currentFrame.extras.put(1537, cameraConfig.getSensorType());
            currentFrame.extras.put(1538, camera.getCaptureMode().ordinal());

            // Hands the final YUV and frame description to the dispatcher. The pipeline then
            // compresses and writes them without going through this object again.
            dispatcher.compressAndSave(yuvData, currentFrame);
            camera.setProgressMessage(R.string.session_saving_image);
            camera.setProgress(75);

            if (session != null) {
              // On success the shadow session is finished the same way as on failure, with result
              // -1, and then dropped.
              session.getListener().setResult(-1);
              session.getListener().finish();
              session = null;
            }

            // The last processor is released here, not aborted, since its work is already done.
            synchronized (lock) {
              if (processor != null) {
                processor.release();
                processor = null;
              }
            }

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
              public void run() {
                if (metadata != null) {
                  metadata.clear();
                  metadata = null;
                }
                pool.shutdown();
                Log2.d(logTag, "ExecutorService shutdown");
              }
            });
          }
        });
      }
    }
  }

  @Override
  public void onError(int errorCode) {
    synchronized (this.lock) {
      if (this.errored) {
        Log2.w(this.logTag, "Processor already error and released before, ignore onProcessError : " + errorCode);
      } else {
        Log2.e(this.logTag, "onProcessError: " + errorCode);
        if (processor == null) {
          Log2.e(this.logTag, "onProcessError: " + errorCode + ", callstack: " + Log.getStackTraceString(new Exception()));
        }

        this.errored = true;
        final ExecutorService pool = this.executor;
        this.executor = null;
        if (pool == null) {
          return;
        }
        pool.execute(new Runnable() {
          public void run() {
            // The failure is reported before the processor is aborted and released, and before the
            // pool is shut down on the AsyncTask pool.
            camera.finishWithFailure(-1);

            if (session != null) {
              session.getListener().setResult(-1);
              session.getListener().finish();
              session = null;
            }

            synchronized (lock) {
              if (processor != null) {
                processor.abort();
                processor.release();
                processor = null;
              }
            }

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
              public void run() {
                if (metadata != null) {
                  metadata.clear();
                  metadata = null;
                }
                pool.shutdown();
                Log2.d(logTag, "ExecutorService shutdown");
              }
            });
          }
        });
      }
    }
  }

  @Override
  public void startSession(HashMap<Short, Object> extras) {
    // frameCounter and metadata are written outside lock. Processors started later read metadata
    // through their start call.
    frameCounter = 0;
    metadata = extras;

    synchronized (this.lock) {
      errored = false;

      // Map the in-HAL algorithm type to the mode name used in dumps and watermarks
      Integer algorithmType = (Integer)metadata.get((short) -753);
      if (algorithmType != null) {
        // Algorithm types 1 to 5 set a mode name. An unknown value leaves the previous name, or
        // "UNKNOW" in a new instance. A missing key defaults to the super night name.
        switch (algorithmType.intValue()) {
          case 1: {
            modeName = "AUTO_SUPER_NIGHT_IN_HAL";
            break;
          }
          case 2: {
            modeName = "AUTO_SUPER_NIGHT_TRIPOD_IN_HAL";
            break;
          }
          case 3: {
            modeName = "AUTO_DARK_VISION_IN_HAL";
            break;
          }
          case 4: {
            modeName = "AUTO_RAW_HDR_IN_HAL";
            break;
          }
          case 5: {
            modeName = "AUTO_SUPER_NIGHT_LITE_IN_HAL";
            break;
          }
        }
      }
      else {
        modeName = "AUTO_SUPER_NIGHT_IN_HAL";
      }

      // The AI super portrait simulation flag also controls the dump of the HAL output in
      // onYuvReady.
      dumpKey = "com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION";
      executor = Executors.newCachedThreadPool();
      // The shadow task is created on the executor, not here. Optional can therefore run while
      // session is still null, and teardown checks for that.
      executor.execute(new Runnable() {
        public void run() {
          ImagePipeline.PipelineOptions options = new ImagePipeline.PipelineOptions();
          // One image is expected for this shadow task, matching the single frame that is finally
          // saved.
          options.setCount(1);
          session = new ImageShadowTask(options, camera, startTime, Optional.absent());
          settings.addShadowTask(session);
        }
      });
    }
  }
}
