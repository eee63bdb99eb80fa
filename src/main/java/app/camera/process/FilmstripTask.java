package app.camera.process;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;

import app.camera.CameraActivity2;
import app.frame.ImageFrame;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * Renders ARGB pixels of a YUV_420_888 frame, subsampled to about the target size, and reports
 * them as the fast thumbnail of the image.
 */
public class FilmstripTask extends ImageResult {
    private final LogTag logTag = new LogTag("TaskFilmstrip");

    /** How the frame is fitted to the target size. */
    public enum AspectMode {
        /** The whole crop, scaled by one factor; the result is at least the target size. */
        MAINTAIN_ASPECT_NO_INSET
    }

    protected final Size targetSize;
    protected final AspectMode aspectMode;

    public FilmstripTask(ImageTask task, Executor executor, ProcessingScheduler scheduler,
            Speed speed, CameraActivity2 session, Size targetSize, AspectMode aspectMode) {
        super(task, executor, scheduler, speed, session);
        this.targetSize = targetSize;
        this.aspectMode = aspectMode;
    }

    public void log(String message) {
        Log2.d(logTag, message);
    }

    @Override
    public void run() {
        ImageTask task = this.task;
        Rect cropRect = computeCropRect(task.frame, task.cropRect);
        ImageSize src = createImageSize(task, cropRect);
        int subsample = computeSubsample(new Size(cropRect.width(), cropRect.height()), targetSize);
        ImageSize dst = createScaledSize(task, subsample);
        int[] pixels;
        try {
            notifyEvent(timestamp, src, dst, EventHeader.Type.FAST_THUMBNAIL);
            log("TIMER_BEGIN Rendering fast thumbnail, subsample " + subsample);
            pixels = downsample(task.frame, cropRect, subsample);
            log("TIMER_END Rendering fast thumbnail");
        } finally {
            scheduler.submit(task, executor);
        }
        dispatchResult(dst, src, pixels, EventHeader.Type.FAST_THUMBNAIL);
    }

    /**
     * The largest whole factor that keeps both sides of the image at or above the target, at
     * least 1. For example 4000x3000 to 1080x1920 gives 1, 4000x3000 to 160x160 gives 18.
     */
    protected int computeSubsample(Size imageSize, Size target) {
        int factor = Math.min(imageSize.getWidth() / Math.max(1, target.getWidth()),
                imageSize.getHeight() / Math.max(1, target.getHeight()));
        return Math.max(1, factor);
    }

    protected ImageSize createImageSize(ImageTask task, Rect cropRect) {
        return new ImageSize(task.rotation, task.frame.getWidth(), task.frame.getHeight(),
                task.frame.getFormat(), cropRect);
    }

    protected ImageSize createScaledSize(ImageTask task, int subsample) {
        Rect cropRect = computeCropRect(task.frame, task.cropRect);
        return new ImageSize(task.rotation, cropRect.width() / subsample,
                cropRect.height() / subsample, ImageFormat.FLEX_RGBA_8888, null);
    }

    /** ARGB pixels of every subsample-th pixel of the crop, converted from YUV (BT.601). */
    protected int[] downsample(ImageFrame frame, Rect cropRect, int subsample) {
        return toArgb(frame.getPlanes(), cropRect, subsample);
    }

    /** ARGB pixels of every subsample-th pixel of the crop of the Y, U and V planes. */
    static int[] toArgb(List<ImageFrame.ImagePlane> planes, Rect cropRect, int subsample) {
        int width = cropRect.width() / subsample;
        int height = cropRect.height() / subsample;
        int[] pixels = new int[width * height];
        ImageFrame.ImagePlane yPlane = planes.get(0);
        ImageFrame.ImagePlane uPlane = planes.get(1);
        ImageFrame.ImagePlane vPlane = planes.get(2);
        ByteBuffer y = yPlane.getBuffer();
        ByteBuffer u = uPlane.getBuffer();
        ByteBuffer v = vPlane.getBuffer();
        for (int row = 0; row < height; row++) {
            int sy = cropRect.top + row * subsample;
            for (int col = 0; col < width; col++) {
                int sx = cropRect.left + col * subsample;
                int luma = y.get(sy * yPlane.getRowStride() + sx * yPlane.getPixelStride()) & 0xff;
                int cb = (u.get((sy / 2) * uPlane.getRowStride()
                        + (sx / 2) * uPlane.getPixelStride()) & 0xff) - 128;
                int cr = (v.get((sy / 2) * vPlane.getRowStride()
                        + (sx / 2) * vPlane.getPixelStride()) & 0xff) - 128;
                int r = clamp(luma + (int) (1.402f * cr));
                int g = clamp(luma - (int) (0.344f * cb + 0.714f * cr));
                int b = clamp(luma + (int) (1.772f * cb));
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    protected void dispatchResult(ImageSize dst, ImageSize src, int[] pixels,
            EventHeader.Type type) {
        scheduler.getListenerHub().onTaskFinished(new EventHeader(timestamp, src, dst, type),
                new ThumbnailData(pixels));
    }
}
