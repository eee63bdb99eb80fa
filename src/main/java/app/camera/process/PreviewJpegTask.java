/*
 * Builds a downsampled preview from the task's cropped frame, reports it as an intermediate
 * thumbnail, and chains a JpegConvertTask for the same frame. In run the event is announced first,
 * the pixels are downsampled, and the follow-up task is registered with the scheduler.
 * scheduler.submit is then called in a finally block before the pixel data is dispatched.
 */
package app.camera.process;

import android.graphics.Rect;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import app.camera.CameraActivity2;
import cache.KeyedCache;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * A FilmstripTask that produces a JPEG thumbnail image.
 */
public class PreviewJpegTask extends FilmstripTask {
    private final LogTag logTag = new LogTag("TaskPreviewChJpg");

    /**
     * Held only so it can be passed on to the chained JpegConvertTask.
     */
    private final KeyedCache<Integer, ByteBuffer> bufferCache;

    PreviewJpegTask(ImageTask task, Executor executor, ProcessingScheduler scheduler,
                    CameraActivity2 activity, Size size, KeyedCache<Integer, ByteBuffer> bufferCache) {
        super(task, executor, scheduler, Speed.AVERAGE, activity, size,
                AspectMode.MAINTAIN_ASPECT_NO_INSET);
        this.bufferCache = bufferCache;
    }

    @Override
    public void log(String message) {
        Log2.i(logTag, message);
    }

    @Override
    public void run() {
        ImageTask task = this.task;

        Rect cropRect = computeCropRect(task.frame, task.cropRect);

        ImageSize sensorSize = createImageSize(task, cropRect);

        // The subsample factor comes from the cropped size against the target size; with a factor
        // of 4, a 4000x3000 frame is logged as 1000x750.
        int subsample = computeSubsample(new Size(cropRect.width(), cropRect.height()), targetSize);

        ImageSize chPreviewSize = createScaledSize(task, subsample);

        int[] data;
        try {
            notifyEvent(timestamp, sensorSize, chPreviewSize, EventHeader.Type.INTERMEDIATE_THUMBNAIL);

            log("TIMER_BEGIN Rendering preview YUV buffer available, w=" + task.frame.getWidth() / subsample + " h=" + task.frame.getHeight() / subsample + " of subsample " + subsample);
            data = downsample(task.frame, cropRect, subsample);
            log("TIMER_END Rendering preview YUV buffer done.");

            // chain another task
            JpegConvertTask nextTask = new JpegConvertTask(task, executor, scheduler, session, bufferCache);
            scheduler.shouldProcess(task, nextTask);
        } finally {
            // Runs whether or not downsampling throws; on an exception, dispatchResult below is
            // never reached.
            scheduler.submit(task, executor);
        }

        dispatchResult(chPreviewSize, sensorSize, data, EventHeader.Type.INTERMEDIATE_THUMBNAIL);
    }

}
