/*
 * Renders a subsampled pixel thumbnail of the cropped frame for the preview filmstrip. run
 * computes the crop and source size, and picks an integer subsample factor from the crop against
 * targetSize. It announces an intermediate-thumbnail event, downsamples into pixels, hands the
 * proxy back to the scheduler, then dispatches the pixels with both sizes.
 */
package app.camera.process;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import app.camera.CameraActivity2;
import android.util.Size;

import cache.KeyedCache;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * Renders a thumbnail of the image for the preview filmstrip.
 */
public class PreviewFilmstripTask extends FilmstripTask {

    private final LogTag logger = new LogTag("TaskPreviewFilmstrip");
    private final KeyedCache<Integer, ByteBuffer> bufferPool;

    PreviewFilmstripTask(ImageTask proxy,
                         Executor executor,
                         ProcessingScheduler scheduler,
                         CameraActivity2 activity,
                         Size displaySize, KeyedCache<Integer, ByteBuffer> bufferPool) {
        super(proxy, executor, scheduler, ImageResult.Speed.AVERAGE, activity, displaySize,
                FilmstripTask.AspectMode.MAINTAIN_ASPECT_NO_INSET);
        this.bufferPool = bufferPool;
    }

    @Override
    public void log(String message) {
        Log2.debug(logger, message);
    }

    @Override
    public void run() {
        ImageTask proxy = task;

        Rect cropRect = computeCropRect(proxy.frame, proxy.cropRect);
        ImageResult.ImageSize src = createImageSize(proxy, cropRect);
        // The factor compares the crop, not the whole frame, against the display target; the same
        // factor scales the destination size.
        int sizeFactor = computeSubsample(new Size(cropRect.width(), cropRect.height()),targetSize);
        ImageResult.ImageSize dst = createScaledSize(proxy, sizeFactor);

        final ImageResult.EventHeader.Type stage;
        final int[] pixels;
        try {

            stage = ImageResult.EventHeader.Type.INTERMEDIATE_THUMBNAIL;
            notifyEvent(timestamp, src, dst, stage);

            // The logged dimensions are the whole frame divided by the factor, not the crop.
            log("TIMER_BEGIN Rendering filmstrip YUV buffer available, w=" + proxy.frame.getWidth
                    () / sizeFactor + " h=" + proxy.frame.getHeight() / sizeFactor + " of subsample "
                    + sizeFactor);
            pixels = downsample(proxy.frame, cropRect, sizeFactor);
            log("TIMER_END Rendering filmstrip YUV buffer done.");
        } finally {
            // Submitted in finally so the proxy goes back to the scheduler even if downsampling
            // throws.
            scheduler.submit(proxy, executor);
        }

        dispatchResult(dst, src, pixels, stage);
    }

}
