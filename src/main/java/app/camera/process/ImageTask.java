package app.camera.process;

import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;

import app.camera3.DialogManager.DialogState;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;

/**
 * One image handed to the image pipeline: either a captured frame (held until every job of the
 * pipeline has released it) or NV21 bytes already taken out of a frame, with their geometry,
 * rotation and the future of the capture result.
 */
public class ImageTask {
    /** The captured frame, or null when the task carries bytes. */
    public final ImageFrame frame;
    /** NV21 bytes of a processed image, or null when the task carries a frame. */
    public final byte[] data;
    /** Geometry and metadata of the bytes, or null when the task carries a frame. */
    public final YuvToProcess yuvToProcess;

    public final DialogState rotation;
    public final ListenableFuture<TotalCaptureResultInfo> resultFuture;
    public Rect cropRect;
    /** Identifies the image in the pipeline's events. */
    public long timestamp;
    /** Wall-clock time the task was handed to the pipeline, for timing. */
    public long startTime;
    /** Index of the frame within its burst; 0 outside a burst. */
    public final int burstIndex;
    /** Extra capture values keyed by tag, written into EXIF. */
    public final HashMap<Integer, Object> extras;

    public ImageTask(ImageFrame frame, DialogState rotation,
            ListenableFuture<TotalCaptureResultInfo> resultFuture, Rect cropRect) {
        this(frame, rotation, resultFuture, cropRect, 0);
    }

    public ImageTask(ImageFrame frame, DialogState rotation,
            ListenableFuture<TotalCaptureResultInfo> resultFuture, Rect cropRect, int burstIndex) {
        this.frame = frame;
        this.data = null;
        this.yuvToProcess = null;
        this.rotation = rotation;
        this.resultFuture = resultFuture;
        this.cropRect = cropRect;
        this.timestamp = frame.getTimestamp();
        this.burstIndex = burstIndex;
        this.extras = new HashMap<>();
    }

    public ImageTask(byte[] data, YuvToProcess yuvToProcess) {
        this.frame = null;
        this.data = data;
        this.yuvToProcess = yuvToProcess;
        this.rotation = yuvToProcess.rotation;
        this.resultFuture = yuvToProcess.resultFuture;
        this.cropRect = yuvToProcess.cropRect;
        this.timestamp = yuvToProcess.timestamp;
        this.burstIndex = 0;
        this.extras = yuvToProcess.extras;
    }
}
