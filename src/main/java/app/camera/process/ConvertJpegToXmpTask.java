/*
 * Saves a frame that already holds JPEG bytes. The single plane is copied into a pooled buffer and
 * the proxy is handed back to the scheduler. The bytes are then copied into an exact-length array,
 * the pooled buffer is released, and the data is notified and saved through the session. The saved
 * bytes are the frame's JPEG as copied; the ExifReader built here goes to saveAndFinish and frame
 * statistics. A failed pool allocation or copy ends the session with failure -1.
 */
package app.camera.process;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.net.Uri;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import app.camera.CameraActivity2;
import com.google.common.base.Optional;
import exif.ExifReader;
import app.frame.CaptureResultInfo;
import app.frame.ImageFrame;
import cache.KeyedCache;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * Copies a JPEG {@link ImageFrame} into a byte array and saves it.
 */
class ConvertJpegToXmpTask extends JpegConvertTask {

    private final LogTag logger = new LogTag("TaskConvertJpegToXMP");

    ConvertJpegToXmpTask(ImageTask proxy,
                         Executor executor,
                         ProcessingScheduler scheduler,
                         CameraActivity2 activity,
                         KeyedCache<Integer, ByteBuffer> bufferPool) {
        super(proxy, executor, scheduler, activity, bufferPool);
    }

    @Override
    public void run() {

        ImageTask proxy = task;

        final Rect cropRect = computeCropRect(proxy.frame, proxy.cropRect);

        final ImageResult.ImageSize sizeSrc, sizeDst;
        // Source and destination sizes share dimensions and crop; only the format label differs.
        sizeSrc = new ImageResult.ImageSize(task.rotation, proxy.frame.getWidth(), proxy.frame.getHeight(),
                proxy.frame.getFormat(), cropRect);
        sizeDst = new ImageResult.ImageSize(task.rotation, proxy.frame.getWidth(), proxy.frame.getHeight(),
                ImageFormat.DEPTH_JPEG, cropRect);
        List<ImageFrame.ImagePlane> planes = proxy.frame.getPlanes();
        final long timestamp = this.timestamp;
        final ImageResult.EventHeader.Type stage = ImageResult.EventHeader.Type.FINAL_IMAGE;
        notifyEvent(timestamp, sizeSrc, sizeDst, stage);
        KeyedCache.Handle<ByteBuffer> target;
        ByteBuffer outBuf;
        try {
            logTimer("TIMER_BEGIN memory allocation");
            // The remaining byte count of the JPEG plane buffer is used, not its capacity.
            int size = planes.get(0).getBuffer().remaining();
            logTimer("IMAGE_SIZE = " + size);

            // get a pooled buffer for mImage
            target = bufferPool.acquire(size);
            outBuf = target.get();
            logTimer("TIMER_END memory allocation");
            if (outBuf == null) {
                Log2.error(logger, "memory allocation failure : " +
                        "require size = " + size);
                session.finishWithFailure(-1);
                target.close();
                return;
            }

            logTimer("TIMER_BEGIN copyByteBufferFromYUV420Image");
            // The returned count is only logged; copyBytes relies on the buffer's position and
            // limit instead.
            final int numBytesRequired = copyPlanes(proxy.frame, outBuf, sizeSrc.height);
            logTimer("numBytesRequired = " + numBytesRequired);
            logTimer("TIMER_END copyByteBufferFromYUV420Image");
        } finally {
            // Runs on every exit from the try, including the early return, so the proxy is always
            // submitted back; proxy.frame is not read after this block.
            scheduler.submit(proxy, executor);
        }

        byte[] data;
        try {
            logTimer("TIMER_BEGIN convertXmpFromByteBuffer Conversion");
            data = copyBytes(outBuf);
            logTimer("TIMER_END convertXmpFromByteBuffer Conversion");
        } catch (Exception ex) {
            Log2.error(logger, "Error when convertXmpFromYUV420Image from buffer : " + ex);
            session.finishWithFailure(-1);
            return;
        } finally {
            // The pooled buffer is released only once its bytes are in a private array.
            target.close();
        }
        notifyResult(timestamp, sizeSrc, sizeDst, data, stage);

        // Optional.absent is passed, so EXIF comes from the destination size and capture result
        // future only.
        ExifReader exif = buildExif(Optional.absent(), sizeDst, proxy.resultFuture);
        session.getFrameStats().setSession(exif);

        final ImageResult.ImageSize snapshotResultDst = sizeDst;
        final ImageResult.ImageSize snapshotResultSrc = sizeSrc;

        // Update metadata
        {
            // notify save result
            final ListenableFuture<Optional<Uri>> futureTask = session
                    .saveAndFinish(data, sizeDst.width, sizeDst.height, sizeDst.rotation
                                    .getDegrees(),
                            -1,
                            exif);

            // A saved event is posted only for a present Uri; save failures are ignored, and the
            // callback runs on the completing thread.
            Futures.addCallback(futureTask, new FutureCallback<Optional<Uri>>() {
                @Override
                public void onSuccess(Optional<Uri> value) {
                    if (value.isPresent()) {
                        notifySaved(timestamp, snapshotResultSrc, snapshotResultDst, value.get(),
                                ImageResult.EventHeader.Type.FINAL_IMAGE);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                }
            }, MoreExecutors.directExecutor());

            // Faces are added only when the capture result is already done, so the task never
            // waits; the capture is reported on every path.
            final Future<? extends CaptureResultInfo> result = proxy.resultFuture;
            if (result.isDone()) {
                try {
                    CaptureResultInfo captureResult = result.get();
                    session.getFrameStats().updateFaces(captureResult);
                } catch (InterruptedException e) {
                    Log2.error(logger,
                            "CaptureResults not added to photoCaptureDoneEvent event due to Interrupted Exception.");
                } catch (ExecutionException e) {
                    Log2.warn(logger,
                            "CaptureResults not added to photoCaptureDoneEvent event due to Execution " +
                                    "Exception.");
                } finally {
                    session.getFrameStats().reportCapture();
                }
            } else {
                Log2.warn(logger, "CaptureResults unavailable to photoCaptureDoneEvent event.");
                session.getFrameStats().reportCapture();
            }

        }
    }

    /**
     * The array length is the buffer's remaining byte count, so only the copied JPEG data is kept.
     */
    private byte[] copyBytes(ByteBuffer outBuf) {
        byte[] data;
        data = new byte[outBuf.remaining()];
        outBuf.get(data);
        // clear resets position and limit so the pooled buffer starts empty for its next user.
        outBuf.clear();
        return data;
    }


    /**
     * Returns -1, copying nothing, for a null frame, a non-JPEG format or a null buffer. Otherwise
     * it copies the remaining bytes of plane 0 and returns the buffer capacity rather than the
     * number copied. put throws BufferOverflowException if the plane holds more bytes than the
     * buffer has room for.
     */
    private int copyPlanes(ImageFrame img, ByteBuffer outBuf, int height) {
        int n_bytes = 0;

        if (img == null)
            return -1;
        if (img.getFormat() != ImageFormat.JPEG)
            return -1;
        if (outBuf == null)
            return -1;
        Log2.debug(logger, "ImageProxy = " + img.getWidth() + "x" + img.getHeight());
        Log2.debug(logger, "img.getPlanes().size() = " + img.getPlanes().size());
        Log2.debug(logger, "img.getFormat() = " + img.getFormat());
        Log2.debug(logger, "origin outBuf = " + outBuf.toString());

        // Take the single JPEG plane out of the image
        ByteBuffer yBuffer = img.getPlanes().get(0).getBuffer();
        Log2.debug(logger, "buffer = " + yBuffer.toString());

        // Clearing first makes the copy start at index 0 whatever the pooled buffer held before.
        outBuf.clear();
        outBuf.put(yBuffer);
        Log2.debug(logger, "outBuf after copy buffer = " + outBuf.toString());
        // After flip the limit equals the bytes copied, which is what copyBytes sizes its array
        // from.
        outBuf.flip();
        n_bytes = outBuf.capacity();
        return n_bytes;
    }

}
