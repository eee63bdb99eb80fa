package app.camera.process;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import app.camera.CameraActivity2;
import app.camera.buffer.BufferPool;
import app.camera.util.Size;
import app.log.Log2;
import app.log.Log2.LogTag;

/**
 * Renders a thumbnail of the image for the preview filmstrip.
 */
public class PreviewFilmstripTask extends FilmstripTask {

    private final LogTag logger = new LogTag("TaskPreviewFilmstrip");
    private final BufferPool<Integer, ByteBuffer> bufferPool;

    PreviewFilmstripTask(ImageTask proxy,
                         Executor executor,
                         ProcessingScheduler scheduler,
                         CameraActivity2 activity,
                         Size displaySize, BufferPool<Integer, ByteBuffer> bufferPool) {
        // Runs at Speed.AVERAGE and keeps the aspect ratio without an inset.
        super(proxy, executor, scheduler, ImageResult.Speed.AVERAGE, activity, displaySize,
                FilmstripTask.AspectMode.MAINTAIN_ASPECT_NO_INSET);
        this.bufferPool = bufferPool;
    }

    @Override
    public void logProgress(String message) {
        Log2.debug(logger, message);
    }

    @Override
    public void run() {
        ImageTask proxy = task;

        Rect cropRect = computeCropRect(proxy.frame, proxy.cropRegion);
        ImageResult.ImageSize src = buildSourceSize(proxy, cropRect);
        // The factor divides both dimensions; for example a factor of 4 renders a 4000x3000 frame
        // at 1000x750.
        int sizeFactor = computeSubsample(new Size(cropRect.width(), cropRect.height()),targetSize);
        ImageResult.ImageSize dst = buildThumbnailSize(proxy, sizeFactor);

        final ImageResult.EventHeader.Stage stage;
        final int[] pixels;
        try {

            stage = ImageResult.EventHeader.Stage.INTERMEDIATE_THUMBNAIL;
            notifyEvent(timestamp, src, dst, stage);

            logProgress("TIMER_BEGIN Rendering filmstrip YUV buffer available, w=" + proxy.frame.getWidth
                    () / sizeFactor + " h=" + proxy.frame.getHeight() / sizeFactor + " of subsample "
                    + sizeFactor);
            // Reads the frame directly, so rendering must finish before the frame is released.
            pixels = renderThumbnail(proxy.frame, cropRect, sizeFactor);
            logProgress("TIMER_END Rendering filmstrip YUV buffer done.");
        } finally {
            // The frame is released even if rendering throws; in that case no thumbnail is
            // notified.
            Tasks.release(proxy, activity);
        }

        notifyThumbnail(dst, src, pixels, stage);
    }

}
