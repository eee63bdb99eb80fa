package app.camera.process;

import android.graphics.Rect;
import android.net.Uri;

import java.util.concurrent.Executor;

import app.camera.CameraActivity2;
import app.camera3.DialogManager.DialogState;
import app.frame.ImageFrame;

/**
 * One processing job of the image pipeline, run on the pipeline's pool of its speed. It works on
 * an {@link ImageTask} and reports through the scheduler's listener hub: started, result data
 * (JPEG or YUV bytes), thumbnail pixels and the Uri of the saved image.
 */
public abstract class ImageResult implements Runnable {

    /** How soon a job must run; each speed has its own pool in the pipeline. */
    public enum Speed {
        FAST,
        AVERAGE,
        SLOW
    }

    /** Geometry of an image: its rotation, size, pixel format and the crop applied to it. */
    public static class ImageSize {
        public final DialogState rotation;
        public final int width;
        public final int height;
        public final int format;
        public final Rect cropRect;

        public ImageSize(DialogState rotation, int width, int height, int format, Rect cropRect) {
            this.rotation = rotation;
            this.width = width;
            this.height = height;
            this.format = format;
            this.cropRect = cropRect;
        }
    }

    /**
     * Says which image an event is about (imageId is the timestamp of the task), from which source
     * geometry, with which result geometry and of which kind.
     */
    public static class EventHeader {
        public enum Type {
            FAST_THUMBNAIL,
            INTERMEDIATE_THUMBNAIL,
            INTERMEDIATE_YUV,
            FINAL_IMAGE
        }

        public final long imageId;
        public final ImageSize source;
        public final ImageSize size;
        public final Type type;

        public EventHeader(long imageId, ImageSize source, ImageSize size, Type type) {
            this.imageId = imageId;
            this.source = source;
            this.size = size;
            this.type = type;
        }
    }

    /** Bytes made by a job: a compressed JPEG. */
    public static class ImageEvent {
        public final byte[] data;

        public ImageEvent(byte[] data) {
            this.data = data;
        }
    }

    /** NV21 bytes of a frame together with its geometry and capture metadata. */
    public static class YuvEvent extends ImageEvent {
        public final YuvToProcess yuvToProcess;

        public YuvEvent(byte[] data, YuvToProcess yuvToProcess) {
            super(data);
            this.yuvToProcess = yuvToProcess;
        }
    }

    /** ARGB pixels of a thumbnail; its size is the header's size. */
    public static class ThumbnailData {
        public final int[] pixels;

        public ThumbnailData(int[] pixels) {
            this.pixels = pixels;
        }
    }

    protected final ImageTask task;
    protected final Executor executor;
    protected final ProcessingScheduler scheduler;
    protected final Speed speed;
    protected final CameraActivity2 session;
    protected final long timestamp;

    public ImageResult(ImageTask task, Executor executor, ProcessingScheduler scheduler, Speed speed,
            CameraActivity2 session) {
        this.task = task;
        this.executor = executor;
        this.scheduler = scheduler;
        this.speed = speed;
        this.session = session;
        this.timestamp = task.timestamp;
    }

    public Speed getSpeed() {
        return speed;
    }

    /**
     * The crop to apply to the frame: the requested crop clipped to the frame, or the whole frame
     * when no crop was asked for or it lies outside the frame.
     */
    protected Rect computeCropRect(ImageFrame frame, Rect cropRect) {
        Rect full = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        if (cropRect == null) {
            return full;
        }
        Rect result = new Rect(cropRect);
        if (!result.intersect(full)) {
            return full;
        }
        return result;
    }

    protected void notifyEvent(long imageId, ImageSize src, ImageSize dst, EventHeader.Type type) {
        scheduler.getListenerHub().onTaskStarted(new EventHeader(imageId, src, dst, type));
    }

    protected void notifyResult(long imageId, ImageSize src, ImageSize dst, byte[] data,
            EventHeader.Type type) {
        scheduler.getListenerHub().onTaskError(new EventHeader(imageId, src, dst, type),
                new ImageEvent(data));
    }

    protected void notifySaved(long imageId, ImageSize src, ImageSize dst, Uri uri,
            EventHeader.Type type) {
        scheduler.getListenerHub().onTaskSaved(new EventHeader(imageId, src, dst, type), uri);
    }
}
