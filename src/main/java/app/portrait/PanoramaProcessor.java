/*
 * Drives a native panorama engine with camera frames and produces either a stitched image or the
 * last raw frame. startInternal reads its inputs from a parameter map and then configures and
 * starts the engine. Each inputImageInternal call copies the YUV frame into one luma buffer and
 * two chroma buffers, hands over gyroscope samples, and attaches the frame. Once the engine
 * reports a sweep direction, the method sizes a preview bitmap, which later frames update and
 * report through PanoramaCallback. processResultImageInternal ends the engine and delivers the
 * clipped result. The released and aborted flags, each checked under its own lock, turn later
 * calls into no-ops.
 */
package app.portrait;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.android.camera.SessionMediaManager;
import com.morphoinc.app.panoramagp3.MorphoPanoramaGP3;
import com.morphoinc.app.panoramagp3.SensorFusion;
import com.morphoinc.core.MorphoSensorFusion;
import com.morphoinc.utils.NativeMemoryAllocator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.panorama.PanoramaTuningParams;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.ImageSize;
import app.camera3.FeatureFlags;
import app.tuning.MorphoTuningController;
import logging.Log2;

/**
 * The overrides below are the hooks called by ImageProcessor. Their state carries over between
 * frames from startInternal until releaseInternal.
 */
public class PanoramaProcessor extends ImageProcessor {
    private final Log2.LogTag logTag = new Log2.LogTag("PIProcessor");

    /**
     * Set from the start parameters. Every use is null-checked, so a missing callback only
     * silences notifications.
     */
    private PanoramaCallback panoramaCallback;
    private ImageSize previewSize;
    /**
     * offsetX, offsetY and previewScale are computed once, when the preview bitmap is created.
     * getPreviewCenter uses them to map the engine's center into preview pixels.
     */
    private int offsetX;
    private int offsetY;
    private float previewScale;
    /**
     * Besides holding the preview, a non-null value marks that the sweep direction is known and
     * the engine preview is set up. This switches inputImageInternal from setup to update and
     * enables the stitched result path.
     */
    private Bitmap resultBitmap;
    // engine is null until started, and again when its initialization failed.
    private MorphoPanoramaGP3 engine;
    private SensorFusion sensorFusion;
    private int rotationDegrees;

    /**
     * resultBytes is what gets delivered. lastInputBytes keeps the newest raw frame as a fallback
     * result.
     */
    private byte[] resultBytes = null;
    private byte[] lastInputBytes = null;
    private SparseArray<String> cachedNames = null;

    /**
     * Per-frame plane buffers in native memory. They are reused while the size stays the same and
     * are freed in releasePlanes.
     */
    final ByteBuffer[] planeBuffers = new ByteBuffer[3];
    final int[] planeStrides = new int[3];
    final int[] planePixelStrides = new int[3];

    /**
     * Filled by attach once the preview exists. It may come back as NaN, which inputImageInternal
     * rejects.
     */
    final double[] center = new double[2];
    private boolean gravityAligned = false;
    private String dumpSuffix = null;
    /**
     * Each flag also serves as the lock guarding its own reads and writes.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean aborted = new AtomicBoolean(false);
    private final AtomicBoolean movementError = new AtomicBoolean(false);

    /**
     * Read once per instance. It only gates the cleanup of cachedNames in releaseInternal.
     */
    private final boolean simulationEnabled =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION");

    public PanoramaProcessor(ProcessorCallback callback) {
        super(callback, 0, true);
    }

    /**
     * Copies inputSize bytes into a native buffer of exactly capacity bytes. The old buffer is
     * reused only when its capacity matches; otherwise it is freed and a new one allocated. After
     * put, clear() rewinds the position to 0, so the engine reads from the start and the next put
     * also writes from 0. inputSize must not exceed capacity, or put throws.
     */
    private ByteBuffer reuseBuffer(ByteBuffer buffer, byte[] inputData, int inputOffset,
                                   int inputSize, int capacity) {
        if (buffer != null && buffer.capacity() != capacity) {
            NativeMemoryAllocator.freeBuffer(buffer);
            buffer = null;
        }
        if (buffer != null) {
            buffer.put(inputData, inputOffset, inputSize);
            buffer.clear();
        } else {
            buffer = allocateBuffer(inputData, inputOffset, inputSize, capacity);
        }
        return buffer;
    }

    /**
     * Allocates through NativeMemoryAllocator, which holds the memory until freeBuffer is called,
     * then fills and rewinds it like reuseBuffer.
     */
    private ByteBuffer allocateBuffer(byte[] inputData, int inputOffset, int inputSize,
                                      int capacity) {
        ByteBuffer buffer;
        buffer = NativeMemoryAllocator.allocateBuffer(capacity);
        buffer.put(inputData, inputOffset, inputSize);
        buffer.clear();
        return buffer;
    }

    // Sign of the preview offset for the capture direction and the orientation.
    private int getFlipSign(int format, int orientation) {
        // Starts at +1 and flips once per matching rule. With orientation 0 and direction 4, it
        // flips for the direction and again for orientation % 360 == 0, giving +1. With
        // orientation 270 and direction 3, it flips for the direction but not for 90, giving -1.
        int signVal = 1;
        if (orientation % 180 - 0 == 0) {
            if (format == 4 || format == 6) {
                signVal *= -1;
            }
            if (orientation % 360 - 0 == 0) {
                signVal *= -1;
            }
        } else {
            if (format == 3 || format == 6) {
                signVal *= -1;
            }
            if (orientation % 360 - 90 == 0) {
                signVal *= -1;
            }
        }
        return signVal;
    }

    /**
     * Must only run once resultBitmap exists. On a bitmap wider than tall, the two offsets trade
     * axes before scaling. For example, center (1000, 300) with offsetX 290, offsetY 2000 and
     * scale 0.5 gives (1500, 295).
     */
    private PointF getPreviewCenter() {
        boolean isVertical = resultBitmap.getWidth() > resultBitmap.getHeight();
        return new PointF(
                (float) (center[0] + (isVertical ? offsetY : offsetX)) * previewScale,
                (float) (center[1] + (isVertical ? offsetX : offsetY)) * previewScale
        );
    }

    /**
     * Frees each native plane buffer and nulls its slot, so a later reuseBuffer allocates afresh.
     */
    private void releasePlanes() {
        for (int i = 0; i < planeBuffers.length; i++) {
            if (planeBuffers[i] != null) {
                NativeMemoryAllocator.freeBuffer(planeBuffers[i]);
                planeBuffers[i] = null;
            }
        }
    }

    /**
     * Hands buffered gyroscope samples to the engine before each attach. Skipped while either
     * object is missing.
     */
    private void flushSensorData() {
        if (sensorFusion == null || engine == null) {
            return;
        }
        // Only the four-int time output is requested. A nonzero return is logged and processing
        // continues.
        int[] time = new int[4];
        int ret = sensorFusion.getSensorMatrix(null, null, null, time);
        if (ret != 0) {
            Log2.error(logTag,
                    String.format(Locale.US, "SensorFusion.getSensorMatrix error 0x%08X", ret));
        }
        ArrayList<ArrayList<MorphoSensorFusion.SensorData>> data = sensorFusion.getStockData();

        // Samples are passed only once at least one frame has been attached and index 0 holds at
        // least one sample.
        long cnt = engine.getAttachCount();
        int gryoLen = data.get(0).size();
        if (gryoLen > 0 && cnt > 0) {
            ret = engine.setGyroscopeData(
                    data.get(0).toArray(
                            new MorphoSensorFusion.SensorData[gryoLen]));
            if (ret != 0) {
                Log2.error(logTag,
                        String.format(
                                Locale.US, "MPanoramaGP3.setGyroscopeData error 0x%08X", ret));
            }
        }

        // Runs on every call, so samples gathered before the first attach are discarded rather
        // than kept.
        sensorFusion.clearStockData();
    }

    /**
     * Only sets the flag. Later input and result calls see it and return true without touching the
     * engine.
     */
    @Override
    protected void abortInternal() {
        synchronized (aborted) {
            aborted.set(true);
        }
    }

    /**
     * Returns true for frames that are ignored or still in setup. Returns false on a movement
     * error, an attach failure or a NaN center. The first engine-ready frame with a known
     * direction builds the preview, and every later frame updates it.
     */
    @Override
    protected boolean inputImageInternal(YuvToProcess yuvToProcess, byte[] data) {
        // A released processor drops the frame and still returns true, before any engine access.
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

        // A movement error reported by the callback ends the engine in mode 2 and fails this
        // frame. The flag stays set for hasMovementError.
        if (panoramaCallback != null && panoramaCallback.isMovementError()) {
            movementError.set(true);
            if (engine != null) {
                engine.end(2, 0.0);
            }
            Log2.error(logTag, "Movement Error.");
            return false;
        }

        // Fires when a non-null frame follows either no frame or a null one.
        if (lastInputBytes == null && data != null && panoramaCallback != null) {
            Log2.info(logTag, "onFirstFrameDelivery");
            panoramaCallback.onFirstFrame();
        }

        // Stored before the engine check, so processResultImageInternal has a fallback even when
        // the engine failed to start.
        lastInputBytes = data;
        if (engine == null) {
            return true;
        }

        // rowStride is the stride of y and u/v plane.
        int rowStride = yuvToProcess.rowStride;
        // The y plane size includes the padding at the end of each row.
        int ySize = rowStride * yuvToProcess.height;
        // The u/v plane has the same stride with y plane.
        int uvSize = ySize / 2;

        // The u/v plane is interleaved, so the two chroma buffers start at different offsets.
        // The u and v plane only drop the padding on the row end.
        int uvSizeLessPadding = uvSize - (rowStride - yuvToProcess.width);

        // y plane
        planeBuffers[0] = reuseBuffer(planeBuffers[0], data, 0, ySize, ySize);
        // chroma plane with offset 0
        planeBuffers[1] = reuseBuffer(planeBuffers[1], data, ySize,
                uvSizeLessPadding, uvSizeLessPadding);
        // chroma plane with offset 1
        planeBuffers[2] = reuseBuffer(planeBuffers[2], data, ySize + 1,
                uvSizeLessPadding - 1, uvSizeLessPadding);

        // All planes share rowStride, and the chroma buffers read every second byte. For example,
        // with width 1000, rowStride 1024 and height 750: ySize is 768000, uvSize 384000 and
        // chroma capacity 383976. The first chroma buffer copies 383976 bytes from offset 768000,
        // the second 383975 bytes from offset 768001.
        planeStrides[0] = rowStride;
        planeStrides[1] = rowStride;
        planeStrides[2] = rowStride;

        planePixelStrides[0] = 1;
        planePixelStrides[1] = 2;
        planePixelStrides[2] = 2;

        if (gravityAligned) {
            // Gravity is pushed only before the preview exists, on attach counts divisible by 5
            // (0, 5, 10 ...). getGravity must return at least three values.
            if (resultBitmap == null && engine.getAttachCount() % 5 == 0) {
                if (panoramaCallback != null) {
                    float[] gravity = panoramaCallback.getGravity();
                    int ret = engine.setInitialRotationByGravity(gravity[0], gravity[1], gravity[2]);
                    if (ret != 0) {
                        Log2.error(logTag,
                                String.format(Locale.US,
                                        "MPanoramaGP3.setInitialRotationByGravity error 0x%08X",
                                        ret));
                    }
                }
            }
        }

        // Sensor data is handed over before this frame's attach.
        flushSensorData();

        // When dumping is on, each input frame is also saved as a quality-100 JPEG, named by the
        // dump suffix and the frame timestamp.
        if (dumpSuffix != null) {
            byte[] rawData = data;

            byte[] yuvBuffer = ImageEncoder.compressToJpeg(rawData, yuvToProcess.width,
                    yuvToProcess.height, yuvToProcess.rowStride,
                    yuvToProcess.cropRect, 100);

            SessionMediaManager.dumpByteArrayDataToFolder(yuvBuffer,
                    dumpSuffix + "_" + yuvToProcess.timestamp + ".jpg", dumpSuffix, true);
        }

        // center is passed only once the preview exists, and is read back below.
        int ret = engine.attach(
                planeBuffers[0],
                planeBuffers[1],
                planeBuffers[2],
                planeStrides[0],
                planeStrides[1],
                planeStrides[2],
                planePixelStrides[0],
                planePixelStrides[1],
                planePixelStrides[2],
                null,
                resultBitmap != null ? center : null,
                null);

        // An attach failure fails the frame without changing the preview state.
        if (ret != 0) {
            Log2.error(logTag, "MPanoramaGP3.attach error ret = " + ret);
            return false;
        } else {
            if (resultBitmap == null) {
                // While the direction is 0, each frame returns true here and setup is retried on
                // the next frame.
                final int direction = engine.getDirection();
                if (direction == 0) {
                    return true; // Direction not set yet.
                }

                if (panoramaCallback != null) {
                    panoramaCallback.onDirection(direction);
                }

                // A nonzero return is only logged. A zero dimension then skips preview creation
                // for this frame.
                int[] imageSize = new int[2];
                ret = engine.getOutputImageSize(imageSize);
                if (ret != 0) {
                    Log2.error(logTag, "MPanoramaGP3.getClippingRect error ret:" + ret);
                }
                if (imageSize[0] != 0 && imageSize[1] != 0) {
                    final int orientation = rotationDegrees;
                    // Swap width and height.
                    final boolean isWidthAndHeightOpposite =
                            (orientation % 180) == 90;

                    final boolean isLandscapeModeNormal =
                            isWidthAndHeightOpposite && (direction == 3 ||
                                    direction == 4);

                    final boolean isLandscapeModeInverted =
                            !isWidthAndHeightOpposite && (direction == 5 ||
                                    direction == 6);

                    // Landscape means a 90/270 rotation with direction 3 or 4, or a 0/180 rotation
                    // with direction 5 or 6.
                    final boolean isLandscape = isLandscapeModeNormal || isLandscapeModeInverted;

                    final int flip = getFlipSign(direction, orientation);

                    // In landscape, the width is the engine output width and the height is the
                    // rotated frame's height. Otherwise the width is the rotated frame's width and
                    // the height is the engine output height.
                    final int targetVideoWidth = isLandscape ?
                            imageSize[0] : (isWidthAndHeightOpposite
                            ? yuvToProcess.height : yuvToProcess.width);
                    final int targetVideoHeight = isLandscape ?
                            (isWidthAndHeightOpposite
                                    ? yuvToProcess.width : yuvToProcess.height) : imageSize[1];

                    // Preview sides in the rotated frame. The side lying along the growing axis
                    // sets the scale below.
                    final int targetVideoWidthHeightRatio = isWidthAndHeightOpposite
                            ? previewSize.getHeight() : previewSize.getWidth();
                    final int targetVideoHeightWidthRatio = isWidthAndHeightOpposite
                            ? previewSize.getWidth() : previewSize.getHeight();

                    // Example: rotation 90, direction 3, frame 1280x720, engine output 4000x700,
                    // preview 1080x2000. This is landscape with target 4000x1280 and ratio
                    // 2000/4000 = 0.5. The preview becomes 2000x640, offsetX (1280-700)/2 = 290,
                    // offsetY +2000, previewScale 0.5.
                    final float targetRatio = isLandscape
                            ? (targetVideoWidthHeightRatio / (float) targetVideoWidth)
                            : (targetVideoHeightWidthRatio / (float) targetVideoHeight);

                    // Clearing bit 0 rounds each side down to an even number, so 641 becomes 640.
                    final int previewWidth = ((int) ((float) targetVideoWidth * targetRatio))
                            & (~1);
                    final int previewHeight = ((int) ((float) targetVideoHeight * targetRatio))
                            & (~1);

                    // The gap between the frame extent and the output extent across the panorama;
                    // offsetX keeps half of it.
                    final int ox = isLandscape ?
                            (isWidthAndHeightOpposite
                                    ? yuvToProcess.width : yuvToProcess.height) - imageSize[1]
                            : targetVideoWidth - imageSize[0];

                    this.offsetX = ox / 2;
                    // offsetY is a whole preview side signed by getFlipSign, not a half gap like
                    // offsetX.
                    this.offsetY = flip * (isLandscape
                            ? targetVideoWidthHeightRatio : targetVideoHeightWidthRatio);

                    this.previewScale = isLandscape
                            ? ((float) previewWidth / (float) targetVideoWidth)
                            : ((float) previewHeight / (float) targetVideoHeight);

                    Log2.info(logTag, "setPreviewImage: pWidth = " + previewWidth + ", pHeight = "
                            + previewHeight);

                    // resultBitmap is created only on success, so a failure retries the whole
                    // setup on the next frame.
                    ret = engine.setPreviewImage(previewWidth, previewHeight);
                    if (ret != 0) {
                        Log2.error(logTag,
                                String.format(Locale.US, "MSensorFusion.setPreviewImage error ret:0x%08X", ret));
                    } else {
                        resultBitmap = Bitmap.createBitmap(previewWidth, previewHeight,
                                Bitmap.Config.ARGB_8888);
                    }
                }
            } else {
                // A NaN center from attach fails the frame before the preview is drawn or
                // reported.
                if (Double.isNaN(center[0]) || Double.isNaN(center[1])) {
                    Log2.error(logTag, "MPanoramaGP3.attach error. currentCenter: " +
                            center[0] + "x" + center[1]);
                    return false;
                }
                // The bitmap is redrawn in place, and the same object goes to the callback every
                // frame. An update error is logged, but the callback still runs.
                ret = engine.updatePreviewImage(resultBitmap);
                if (ret != 0) {
                    Log2.error(logTag, "MPanoramaGP3.updatePreviewImage error ret:" + ret);
                }
                if (panoramaCallback != null) {
                    panoramaCallback.onPreviewUpdated(resultBitmap, getPreviewCenter());
                }
            }
        }
        return true;
    }

    /**
     * Delivers the stitched image when a preview was created, otherwise the last raw frame.
     * Returns false whenever nothing is delivered, except after an abort, which returns true
     * without delivering.
     */
    @Override
    protected boolean processResultImageInternal() {
        synchronized (aborted) {
            if (aborted.get()) {
                Log2.warn(logTag, "already aborted, ignore processReultImageInternal.");
                return true;
            }
        }

        // Fallback default, replaced only after the stitched image is read successfully.
        resultBytes = lastInputBytes;
        // Without a preview, the engine is not asked to stitch. It is ended in mode 2, and the raw
        // frame is delivered with no extras.
        if (resultBitmap == null) {
            if (resultBytes == null) {
                Log2.warn(logTag, "NO Fallback image");
                return false;
            }
            if (engine != null) {
                engine.end(2, 0.0);
            }
            callback.onImageProcessed(resultBytes, null);
            return true;
        }

        // Noise reduction 0 and unsharp strength 512 are fixed values. Failures are logged and do
        // not stop processing.
        int ret = engine.setNoiseReductionParam(0);
        if (ret != 0) {
            Log2.error(logTag, "MPanoramaGP3.setNoiseReductionParam error ret:" + ret);
        }

        ret = engine.setUnsharpStrength(512);
        if (ret != 0) {
            Log2.error(logTag, String.format(Locale.US,
                    "MPanoramaGP3.setUnsharpStrength error 0x%08X", ret));
        }

        // Progress from the callback is passed to end, or 0 when there is no callback.
        double progress = 0.0;
        if (panoramaCallback != null) {
            progress = panoramaCallback.getProgress();
        }

        // Mode 1 here, versus mode 2 on the fallback paths. A failure is logged, and clipping
        // still proceeds.
        if (engine.end(1, progress) != 0) {
            Log2.error(logTag, "engine process error, use fallback image");
        }

        Rect rect = new Rect();
        ret = engine.getClippingRect(rect);
        if (ret != 0) {
            Log2.error(logTag, "MPanoramaGP3.getClippingRect error ret:" + ret);
        }

        // An empty clip rect, including one left at zero by a failed getClippingRect, returns
        // false with nothing delivered.
        if (rect.width() == 0 || rect.height() == 0) {
            return false;
        }

        ret = engine.createOutputImage(rect);
        if (ret != 0) {
            Log2.error(logTag, "MPanoramaGP3.createOutputImage error ret:" + ret);
            return false;
        }

        // Sized for YVU420 semi-planar: a full luma plane plus half as many interleaved chroma
        // bytes. For example, 4000x700 needs 4200000 bytes.
        byte[] result = new byte[rect.width() * rect.height() * 3 / 2];
        ret = engine.getOutputImage(result, rect);
        if (ret != 0) {
            Log2.error(logTag, "MPanoramaGP3.getImage error ret:" + ret);
            return false;
        }
        resultBytes = result;

        // The byte array carries no dimensions, so the clip width and height travel in extras.
        HashMap<Short, Object> extras = new HashMap<>();
        extras.put((short) -766, rect.width());
        extras.put((short) -765, rect.height());
        Log2.debug(logTag, "MPanoramaGP3.getAttachFps: " + engine.getAttachFps());

        callback.onImageProcessed(resultBytes, extras);
        return true;
    }

    /**
     * Setting released first makes later inputs return early. Then the engine is finished and
     * dropped, the native planes freed and the bitmap recycled. released is never cleared, so
     * inputs stay ignored even if started again.
     */
    @Override
    protected void releaseInternal() {
        synchronized (released) {
            released.set(true);
        }
        if (engine != null) {
            engine.deleteNativeOutputInfo();
            engine.finish(true);
            engine = null;
        }
        releasePlanes();
        lastInputBytes = null;
        resultBytes = null;
        if (resultBitmap != null) {
            // Recycled here, so any callback still holding this preview bitmap must stop drawing
            // it.
            resultBitmap.recycle();
            resultBitmap = null;
        }
        if (simulationEnabled && cachedNames != null) {
            cachedNames.clear();
            cachedNames = null;
        }
    }

    /**
     * Reads inputs from params by negative short keys, then configures and starts the engine. Any
     * nonzero engine return is thrown as a RuntimeException. That, or any cast or unboxing failure
     * inside the try, is caught: the half-built engine is deleted, engine is left null and false
     * is returned. After that, inputImageInternal only records frames.
     */
    @Override
    protected boolean startInternal(HashMap<Short, Object> params) {
        PanoramaTuningParams tuningParams =
                MorphoTuningController.getInstance().getPanoramaTuningParams(
                        (String) params.get((short) -248),
                        (String) params.get((short) -247));

        // Missing tuning falls back to default-constructed parameters.
        if (tuningParams == null) {
            tuningParams = new PanoramaTuningParams();
        }
        gravityAligned = tuningParams.useGravitySensor;

        try {
            ImageSize imageSize = (ImageSize) params.get((short) -255);
            PointF aov = (PointF) params.get((short) -254);
            rotationDegrees = (Integer) params.get((short) -253);
            sensorFusion = (SensorFusion) params.get((short) -252);
            panoramaCallback = (PanoramaCallback) params.get((short) -251);
            previewSize = (ImageSize) params.get((short) -250);

            // The timestamp suffix names the dump folder and is also passed to the engine.
            if (tuningParams.dumpInputImage) {
                dumpSuffix = DateFormat.format(
                        "yyyy-MM-dd_kk-mm-ss", System.currentTimeMillis()).toString();
                Log2.info(logTag, "Dump panorama input image, dir postfix " + dumpSuffix);
            }

            engine = new MorphoPanoramaGP3(tuningParams.dumpInputImage,
                    (String) params.get((short) -249), dumpSuffix);
            MorphoPanoramaGP3.InitParam initParam = new MorphoPanoramaGP3.InitParam();
            initParam.direction = 0;
            initParam.input_width = imageSize.getRawWidth();
            initParam.input_height = imageSize.getRawHeight();
            // Tuned angles of view win when positive. Otherwise the computed ones are used, with
            // the vertical one scaled by 0.8.
            initParam.aovx = tuningParams.aovX > 0 ? tuningParams.aovX : aov.x;
            initParam.aovy = tuningParams.aovY > 0 ? tuningParams.aovY : aov.y * 0.8f;
            initParam.output_rotation = rotationDegrees;
            initParam.goal_angle = 360;
            initParam.input_format = "YVU420_SEMIPLANAR";
            initParam.output_format = "YVU420_SEMIPLANAR";

            Log2.info(logTag, String.format("Panorama version: %s, PanoramaTuningParams (aovx, " +
                                    "aovy): (%.02f, %.02f), from tuning params (%.02f, %.02f), " +
                                    "from calculation (%.02f, %.02f)",
                            MorphoPanoramaGP3.getVersion(), initParam.aovx, initParam.aovy,
                            tuningParams.aovX, tuningParams.aovY, aov.x, aov.y));

            // Native output info is created before initialize, and start runs last with the raw
            // input size, after every setter.
            int ret = engine.createNativeOutputInfo();
            if (ret != 0) {
                throw new RuntimeException(String.format(Locale.US,
                        "MPanoramaGP3.createNativeOutputInfo error ret:0x%08X", ret));
            }

            ret = engine.initialize(initParam);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.initialize error ret:0x%08X", ret));
            }

            engine.setAttachEnabled(true);

            ret = engine.setInputImageFormat("YUV420_SEMIPLANAR");
            if (ret != 0) {
                throw new RuntimeException("MPanoramaGP3.setImageFormat error ret:" + ret);
            }

            ret = engine.setShrinkRatio(tuningParams.shrinkRatio);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setShrinkRatio error ret:0x%08X", ret));
            }

            ret = engine.setCalcseamPixnum(tuningParams.calcSeamPixNum);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setCalcseamPixnum error ret:0x%08X", ret));
            }

            ret = engine.setUseDeform(tuningParams.useDeform);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setUseDeform error ret:0x%08X", ret));
            }

            ret = engine.setUseLuminanceCorrection(tuningParams.useLc);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setUseLuminanceCorrection error ret:0x%08X", ret));
            }

            ret = engine.setSeamsearchRatio(tuningParams.seamSearchRatio);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setSeamsearchRatio error ret:0x%08X", ret));
            }

            ret = engine.setZrotationCoeff(tuningParams.zRotationCoeff);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setZrotationCoeff error ret:0x%08X", ret));
            }

            ret = engine.setDrawThreshold(tuningParams.drawThreshold);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setDrawThreshold error ret:0x%08X", ret));
            }

            ret = engine.setAovGain(1.0);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setAovGain error ret:0x%08X", ret));
            }

            ret = engine.setDistortionCorrectionParam(0.0, 0.0, 0.0, 0.0);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setDistortionCorrectionParam error ret:0x%08X", ret));
            }

            ret = engine.setRotationRatio(0.96);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setRotationRatio error ret:0x%08X", ret));
            }

            ret = engine.setSensorUseMode(0);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setSensorUseMode error ret:0x%08X", ret));
            }

            ret = engine.setProjectionMode(0);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setProjectionMode error ret:0x%08X", ret));
            }

            ret = engine.setMotionDetectionMode(tuningParams.motionDetectionMode);
            if (ret != 0) {
                throw new RuntimeException(String.format(
                        Locale.US, "MPanoramaGP3.setMotionDetectionMode error ret:0x%08X", ret));
            }

            ret = engine.start(imageSize.getRawWidth(), imageSize.getRawHeight());
            if (ret != 0) {
                throw new RuntimeException("MPanoramaGP3.start error ret:" + ret);
            }
        } catch (RuntimeException e) {
            // The native output info is deleted before deleteObject, the same order as
            // deleteNativeOutputInfo before finish in releaseInternal.
            Log2.error(logTag, "init Engine Error: " + e);
            if (engine != null) {
                engine.deleteNativeOutputInfo();
                engine.deleteObject();
                engine = null;
            }
            return false;
        }
        return true;
    }

    /**
     * Set by inputImageInternal when the callback reports a movement error, and never cleared.
     */
    public boolean hasMovementError() {
        return movementError.get();
    }

    /**
     * inputImageInternal polls isMovementError and getGravity and pushes direction, first-frame
     * and preview events. processResultImageInternal reads getProgress.
     */
    public interface PanoramaCallback {
        /**
         * center is in preview bitmap pixels, as computed by getPreviewCenter.
         */
        void onPreviewUpdated(Bitmap previewImage, PointF center);

        double getProgress();

        void onDirection(int direction);

        void onFirstFrame();

        float[] getGravity();

        boolean isMovementError();
    }
}
