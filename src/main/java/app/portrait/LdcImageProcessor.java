/*
 * Runs lens distortion correction on one captured YUV frame through an external engine, within the
 * start, input, process and release steps of its base frame processor. startInternal must run
 * first: it builds the engine config and model path, creates the engine, and gives it face
 * rectangles and a crop rectangle derived from the sensor active array and the output size.
 * inputImageInternal then passes the frame to the engine and keeps a reference to it.
 * processResultImageInternal keeps runs at least 100 ms apart through a shared timestamp, runs the
 * engine, and hands the corrected or original bytes with a tagged result map to the callback. The
 * aborted flag makes input and processing return early, the released flag does so for input, and
 * an optional simulation mode gathers a text log of the parameters into the result map.
 */
package app.portrait;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.text.TextUtils;
import android.util.SparseArray;

import com.arcsoft.common.FaceRect;
import com.megvii.common.Size;
import com.megvii.distortionCorrection.ConfigUtil;
import com.megvii.distortionCorrection.JiiganLDC;
import com.megvii.distortionCorrection.WUndistortConfig;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.face.Camera2FaceConverter;
import app.camera.face.FaceData;
import app.camera.process.YuvToProcess;
import app.camera.util.AppContext;
import app.camera.util.ImageSize;
import app.camera.util.UnsetLongs;
import app.camera2.CameraConfig;
import app.camera3.FeatureFlags;
import logging.Log2;

public class LdcImageProcessor extends StridedFrameProcessor {
  private final Log2.LogTag logTag = new Log2.LogTag("LDCImageProcessor");

  /**
   * Shared identity object put into every result map under key -4095, so a receiver can compare
   * against this exact instance.
   */
  public static final Object MARKER = new Object();
  private JiiganLDC ldcEngine;
  /**
   * Static, so creating and releasing engines is serialized across all instances of this
   * processor, not just within one.
   */
  private static final Object engineLock = new Object();

  private String modelDir;
  private CameraConfig cameraParams;
  private boolean initFailed;
  private SparseArray<String> simulationLog = null;
  private StringBuilder simulationBuffer = null;
  /**
   * Buffer passed to the engine's process call and then to the callback; it is sized to the
   * incoming frame in inputImageInternal.
   */
  private byte[] inputCopy = null;
  /**
   * Incoming frame kept only between input and processing, so it can be sent on unchanged if
   * correction fails.
   */
  private byte[] rawInput = null;

  private final AtomicBoolean released = new AtomicBoolean(false);
  private final AtomicBoolean aborted = new AtomicBoolean(false);

  private final boolean simulationEnabled =
      FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION");
  private final boolean watermarkEnabled =
      FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK");

  public LdcImageProcessor(ImageProcessor.ProcessorCallback config, CameraActivity2 activity) {
    super(config, activity);
  }

  /**
   * Shifts input in place so its left and top become 0, then trims the longer side around the
   * centre to match aspectRatio. Example: 4000x3000 with 16:9 gives sensorRatio 1.333 < 1.778, so
   * dy = 4000 / 1.778 = 2250 and rows 375 to 2625 are kept. Equal ratios return the whole
   * rectangle.
   */
  private Rect cropToAspectRatio(Rect input, float aspectRatio) {
    float sensorRatio = (float) input.width() / (float) input.height();
    input.offset(-input.left, -input.top);
    Rect output = new Rect(input);
    if (sensorRatio < aspectRatio) {
      int dy = (int) ((float) input.width() / aspectRatio);
      output.top = input.centerY() - dy / 2;
      output.bottom = input.centerY() + dy / 2;
    } else if (sensorRatio > aspectRatio) {
      int dx = (int) ((float) input.height() * aspectRatio);
      output.left = input.centerX() - dx / 2;
      output.right = input.centerX() + dx / 2;
    }
    return output;
  }

  @Override
  protected void abortInternal() {
    // Synchronized on the flag so a check-and-return in the other methods cannot interleave with
    // setting it.
    synchronized (aborted) {
      aborted.set(true);
    }
  }

  @Override
  protected boolean inputImageInternal(YuvToProcess zsdImageToEncode,
                                       byte[] convertCmdBuffer) {
    // Returning true rather than false reports the skipped frame as handled instead of as an
    // error.
    synchronized (released) {
      if (released.get()) {
        Log2.error(logTag, "already released, ignore inputImageInternal.");
        return true;
      }
    }

    synchronized (aborted) {
      if (aborted.get()) {
        Log2.warn(logTag, "already aborted, ignore inputImageInternal.");
        return true;
      }
    }

    // Allocated before the engine call so the buffer exists even when addInputImage fails;
    // processing then falls back to rawInput.
    inputCopy = new byte[convertCmdBuffer.length];
    rawInput = convertCmdBuffer;

    // exif module info depends on the camera index
    String moduleParam = "camera_params";
    String cameraIndex = cameraParams.getSensorType();
    // Sensor type "2" selects the second parameter set and "3" the third; null or any other value
    // keeps the default.
    if (cameraIndex != null && "2".equals(cameraIndex)) {
      moduleParam = "camera_params_second";
    } else if (cameraIndex != null && "3".equals(cameraIndex)) {
      moduleParam = "camera_params_third";
    }
    Log2.info(logTag, "inputImageInternal: exif_module_info = " + moduleParam);

    boolean ret = ldcEngine.addInputImage(
        convertCmdBuffer,
        zsdImageToEncode.width,
        zsdImageToEncode.height,
        zsdImageToEncode.rowStride,
        zsdImageToEncode.format,
        zsdImageToEncode.rotation.getDegrees(),
        moduleParam
    );

    if (simulationEnabled) {
      // The index is always 0, so each call overwrites the single log entry rather than adding one
      // per frame.
      String key = String.format("[CAMERA_INDEX: %d]", 0);
      String value = String.format("dimemsion: %dx%d", zsdImageToEncode.width,
          zsdImageToEncode.height);
      String value1 = String.format("img_row_stride: %d", zsdImageToEncode.rowStride);
      String value2 = String.format("img_format: %d", zsdImageToEncode.format);
      String value3 = String.format("rotation: %d", zsdImageToEncode.rotation.getDegrees());
      String value4 = String.format("crop: %s", zsdImageToEncode.cropRect.toString());
      String value5 = String.format("exif_module_info: %s", moduleParam);

      simulationLog.put(0, "\n" + key + "\n" + value + "\n" + value1 + "\n" + value2
          + "\n" + value3 + "\n" + value4 + "\n" + value5 + "\n");
    }

    return ret;
  }

  @Override
  protected boolean processResultImageInternal() {
    synchronized (aborted) {
      if (aborted.get()) {
        Log2.warn(logTag, "already aborted, ignore processReultImageInternal.");
        return true;
      }
    }

    // Last run time shared by all processors through the lock on UnsetLongs.UNSET_EXPOSURE.
    long gLDCProcessTime = 0;
    synchronized (UnsetLongs.UNSET_EXPOSURE) {
      gLDCProcessTime = UnsetLongs.UNSET_EXPOSURE.get();
    }
    long currentProcessTime = System.currentTimeMillis();
    int count = 0;
    // wait until at least 100ms have passed since the last LDC run, at most 10 times
    while (currentProcessTime < gLDCProcessTime + 100 && count < 10) {
      count++;
      try {
        Log2.error(logTag, "sleep = 100ms, ldcProcessTime = " + gLDCProcessTime
            + ", currentProcessTime = " + currentProcessTime);
        Thread.sleep(100);
        currentProcessTime = System.currentTimeMillis();
        synchronized (UnsetLongs.UNSET_EXPOSURE) {
          gLDCProcessTime = UnsetLongs.UNSET_EXPOSURE.get();
        }
      } catch (InterruptedException e) {
        Log2.error(logTag, "try sleep error = "+e);
      }
    }
    // Rechecked inside the lock because another processor may have stored a later time after the
    // unlocked read; the stored value only ever moves forward here.
    if (currentProcessTime > gLDCProcessTime) {
      synchronized (UnsetLongs.UNSET_EXPOSURE) {
        if (currentProcessTime > UnsetLongs.UNSET_EXPOSURE.get()) {
          gLDCProcessTime = currentProcessTime;
          Log2.info(logTag, "gLDCProcessTime.update = " + gLDCProcessTime);
          UnsetLongs.UNSET_EXPOSURE.update(gLDCProcessTime);
        }
      }
    }

    boolean rectifyOk = ldcEngine.process(inputCopy);
    if (!rectifyOk) {
      // A failed run leaves inputCopy unusable, so the unmodified frame is delivered instead and
      // the map below still reports the failure.
      inputCopy = rawInput;  // key to handle rectify process error
    }
    // Dropping the reference here means a later failure cannot resend a frame from an earlier
    // call.
    rawInput = null;

    final HashMap<Short, Object> map = new HashMap<Short, Object>();
    // Key -767 carries whether correction succeeded, so receivers can tell a corrected frame from
    // a passed-through one.
    map.put((short) -767, rectifyOk);
    map.put((short) -4095, MARKER);
    map.put((short) -4094, 1806);
    // The log is only attached when startInternal finished, since a failed start may leave the
    // buffer and log uncreated.
    if (simulationEnabled && !initFailed) {
      for (int i = 0; i < simulationLog.size(); i++) {
        String log = simulationLog.get(simulationLog.keyAt(i));
        simulationBuffer.append(log);
      }
      String fullLog = simulationBuffer.toString();
      Log2.debug(logTag, "Simulation Data = \n" + fullLog);
      byte[] arrays = fullLog.getBytes(Charset.forName("UTF-8"));
      map.put((short) -757, arrays);
    }
    callback.onImageProcessed(inputCopy, map);
    return true;
  }

  @Override
  protected void releaseInternal() {
    // Set first so that an input arriving during teardown is refused before the engine reference
    // is cleared.
    synchronized (released) {
      released.set(true);
    }

    // Release goes under the static engineLock so it cannot overlap engine creation or release in
    // another instance.
    if (ldcEngine != null) {
      synchronized (engineLock) {
        ldcEngine.release();
      }
      ldcEngine = null;
    }

    inputCopy = null;
    rawInput = null;
    if (simulationEnabled) {
      simulationBuffer = null;
      if (simulationLog != null) {
        simulationLog.clear();
        simulationLog = null;
      }
    }
  }

  @Override
  protected boolean startInternal(HashMap<Short, Object> params) {
    try {
      // Key -252 holds the model directory and -510 the camera configuration; a missing or
      // wrong-typed value surfaces as an exception caught below.
      modelDir = (String) params.get((short) -252);
      cameraParams = (CameraConfig) params.get((short) -510);

      WUndistortConfig mParams = new WUndistortConfig();

      Context context = AppContext.getInstance().getContext();
      if (context != null) {
        // external module params
        if (ConfigUtil.isExternalModuleParamsExisted(context)) {
          Log2.info(logTag, "Init external module params: E");
          mParams = ConfigUtil.getExternalModuleParams();
          Log2.info(logTag, "Init external module params: X");
        }
        // model existed, pick up automatically
        String modelPath = ConfigUtil.isModelExisted(context);
        // No model found, so one copy from the app is attempted and the lookup repeated; if it is
        // still empty, the config keeps its own model_path.
        if (TextUtils.isEmpty(modelPath)) {
          // check internal to copy model
          ConfigUtil.doCopyModel(context);
          modelPath = ConfigUtil.isModelExisted(context);
        }
        if (!TextUtils.isEmpty(modelPath)) {
          mParams.model_path = modelPath;
          Log2.info(logTag, "modelPath: " + modelPath);
        }
      }

      synchronized (engineLock) {
        ldcEngine = new JiiganLDC(mParams);
      }

      // below are input execution parameteres
      Face[] faceDetectList = (Face[]) params.get((short) -511);
      Log2.info(logTag, "Raw Faces: " + Arrays.toString(faceDetectList));

      CameraConfig cameraConfigInStartInternal = cameraParams;
      // Keys -508 and -507 override the camera config and crop region used for face conversion
      // only; the engine crop below always uses -510 and -509.
      if (params.containsKey((short) -508)) {
        cameraConfigInStartInternal = (CameraConfig) params.get((short) -508);
      }
      Rect cropRegion = (Rect) params.get((short) -509);
      if (params.containsKey((short) -507)) {
        cropRegion = (Rect) params.get((short) -507);
      }
      Log2.info(logTag, "crop_region_for_face: "+cropRegion);

      Camera2FaceConverter converter = new Camera2FaceConverter(cameraConfigInStartInternal);
      // Faces are mapped into picture coordinates of the output size (keys -255 width, -254
      // height) with scale 1.0.
      List<FaceData> faceDatas = converter.convertPicture(
          faceDetectList,
          new ImageSize(
              (int) params.get((short) -255),
              (int) params.get((short) -254)),
          cropRegion,
          1.0);

      FaceRect[] faceRects = null;
      // Faces are passed to the engine only when at least one exists; otherwise setFaces is not
      // called and faceRects stays null for the log.
      if(faceDatas.size() > 0){
        faceRects = new FaceRect[faceDatas.size()];
        for (int i = 0; i < faceDatas.size(); i++) {
          Rect face = faceDatas.get(i).bounds;

          FaceRect faceRect = new FaceRect();
          faceRects[i] = faceRect;
          faceRects[i].left = face.left;
          faceRects[i].top = face.top;
          faceRects[i].right = face.right;
          faceRects[i].bottom = face.bottom;
        }
        Log2.info(logTag, "FaceRects: " + Arrays.toString(faceRects));
        ldcEngine.setFaces(faceRects);
      }

      // crop region
      Rect originalCropRegion = cameraParams.getActiveArraySize();
      Rect inputCropRegion = (Rect) params.get((short) -509);

      Size originalSize = new Size();
      originalSize.width = originalCropRegion.width();
      originalSize.height = originalCropRegion.height();

      ImageSize outputSize = new ImageSize(
          (int) params.get((short) -255),
          (int) params.get((short) -254));
      // The engine gets the active array size and a centred crop of it matching the output aspect
      // ratio; cropToAspectRatio also moves the active array rectangle to the origin.
      Rect cropRect = cropToAspectRatio(originalCropRegion, outputSize.aspectRatio());
      ldcEngine.setCropRect(originalSize, cropRect);

      // for simulation
      if (simulationEnabled) {
        simulationBuffer = new StringBuilder();
        simulationBuffer.append("Jiigan LDC Algorithm").append("\n");
        simulationBuffer.append(ldcEngine.getVersion()).append("\n");
        simulationBuffer.append("Use tuning_data: ").append(mParams.tuning_data != null)
            .append("\n");
        simulationBuffer.append("Use model_path: ").append(mParams.model_path).append("\n");

        if (faceRects != null) {
          simulationBuffer.append("faceRects: ").append("\n");
          for (int i = 0; i < faceRects.length; i++) {
            simulationBuffer.append("    ").append(faceRects[i].toString()).append("\n");
          }
        }
        simulationBuffer.append("originalSize: ")
            .append(String.format("%dx%d", originalSize.width, originalSize.height)).append("\n");
        simulationBuffer.append("cropRegion: ")
            .append(String.format("{ %d, %d, %d, %d}",
                inputCropRegion.left, inputCropRegion.top,
                inputCropRegion.right, inputCropRegion.bottom)).append("\n");

        // Created last, so a failure earlier in start leaves it null; inputImageInternal fills it
        // per frame.
        simulationLog = new SparseArray<String>();
      }
    } catch (Exception ex) {
      Log2.error(logTag, "init Engine Error: "+ex);
      // Any exception, including a missing or wrong-typed parameter, lands here; the partly built
      // engine is released so later calls find no engine.
      initFailed = true;
      if (ldcEngine != null) {
        synchronized (engineLock) {
          ldcEngine.release();
        }
        ldcEngine = null;
      }
      return false;
    }

    return true;
  }

  /**
   * Returns false unless the activity's parameters are photo capture parameters, in which case
   * their own LDC setting decides.
   */
  public static boolean isCorrectionEnabled(CameraActivity2 activity) {
    if (!(activity.getParameters() instanceof PhotoCaptureParameters)) {
      return false;
    }

    PhotoCaptureParameters params = (PhotoCaptureParameters) activity.getParameters();
    return params.isLdcEnabled();
  }
}
