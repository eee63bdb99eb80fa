/*
 * Carries one YUV frame's size, row stride, rotation, crop rectangle, timestamp and pending
 * capture result, plus mutable capture and multi-frame metadata for later processing steps. The
 * shorter constructors fill in defaults by delegating to the full one. The ImageTask constructor
 * reads size and stride from the task's frame instead. The metadata fields start at -1, zero or
 * false and are not changed anywhere in this class, so those defaults remain until a caller
 * assigns them.
 */
package app.camera.process;

import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.camera3.DialogManager.DialogState;
import app.frame.TotalCaptureResultInfo;

public class YuvToProcess {

    public final long timestamp;
    public final DialogManager.DialogState rotation;
    public final ListenableFuture<TotalCaptureResultInfo> resultFuture;
    public final Rect cropRect;

    public int width;
    public int height;

    public int rowStride; // yuv row stride
    public int format;

    // 图像原始数据信息
    public long exposureTimeNs = -1L;
    public long frameDurationNs = -1L;
    public int iso = -1;
    public int flashMode = -1;
    public boolean aeLocked = false;
    public boolean flashOn = false;
    public float zoom = 0.0f;
    public int focusMode = -1;
    public float focusX = 0.0f;
    public float focusY = 0.0f;
    public float exposureCompensation = 0.0f;
    public float brightness = 0.0f;
    public CameraControl.CameraRole captureStage = CameraControl.CameraRole.MAIN;
    public boolean useHdr = false;

    // 多帧处理信息
    public int captureIndex = 0;
    public long cacheKey = -1L;
    public float evValue = 0.0f;
    public boolean firstFrame = false;
    public boolean lastFrame = false;
    public boolean watermarked = false;
    public float sensorGain = 0.0f;
    public float ispGain = 0.0f;
    public float adrcGain = 0.0f;
    public float luxIndex = 0.0f;

    /**
     * Both collections start empty and are created per instance, so callers can add to them
     * without a null check.
     */
    public List<String> algorithmInfo = new ArrayList<String>();
    public HashMap<Integer, Object> extras = new HashMap<Integer, Object>();

    public YuvToProcess(int imgWidth, int imgHeight, int imgRowStride, DialogState rotation,
            long timestamp, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        this.rotation = rotation;
        this.resultFuture = resultFuture;

        // The crop covers the whole image; for 4000x3000 it is (0,0)-(4000,3000).
        this.cropRect = new Rect(0,0,imgWidth,imgHeight);
        this.timestamp = timestamp;
        rowStride = imgRowStride;

        width = imgWidth;
        height = imgHeight;
    }

    public YuvToProcess(int imgWidth, int imgHeight, DialogState rotation, long timestamp,
            ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        // Uses the width as row stride, so rows are taken to have no padding: a 1920-wide frame
        // gets stride 1920.
        this(imgWidth, imgHeight, imgWidth, rotation, timestamp, resultFuture);
    }

    public YuvToProcess(int imgWidth, int imgHeight, long timestamp,
            ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        this(imgWidth, imgHeight, DialogState.CLOCKWISE_0, timestamp, resultFuture);
    }

    public YuvToProcess(ImageTask task) {
        rotation = task.rotation;
        resultFuture = task.resultFuture;
        // Keeps the task's own Rect object rather than a copy, so a change made through either
        // reference is seen by both.
        cropRect = task.cropRect;
        timestamp = task.timestamp;
        // The stride comes from plane 0, which for YUV frames is the luma plane.
        rowStride = task.frame.getPlanes().get(0).getRowStride();

        width = task.frame.getWidth();
        height = task.frame.getHeight();
    }

    @Override
    protected void finalize() throws Throwable {
        extras.clear();
        super.finalize();
    }

    @Override
    public String toString() {
        // Only geometry and timestamp are printed; the metadata fields are left out.
        return new StringBuilder()
                .append("YUVToProcess{")
                .append("timestamp: ").append(timestamp)
                .append(", img_width: ").append(width)
                .append(", img_height: ").append(height)
                .append(", rotation: ").append(rotation)
                .append(", crop: ").append(cropRect.toString())
                .append(", img_row_stride: ").append(rowStride)
                .append("}")
                .toString();
    }
}
