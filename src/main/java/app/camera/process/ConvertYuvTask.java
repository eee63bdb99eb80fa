/*
 * Repacks a YUV_420_888 frame into an NV21 layout inside a pooled buffer and hands the proxy back
 * to the scheduler. It copies the bytes into an array and delivers them with a YuvToProcess
 * description through the scheduler's listener hub. The packed bytes are also dumped when a
 * feature flag is on. Nothing is saved here, and a failed allocation or copy ends the session with
 * failure -1.
 */
package app.camera.process;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;

import app.camera.CameraActivity2;
import app.camera3.FeatureFlags;
import app.frame.ImageFrame;
import cache.KeyedCache;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * Converts a YUV_420_888 {@link ImageFrame} into NV21 bytes and posts them.
 */
class ConvertYuvTask extends ImageResult {

    private final LogTag logger = new LogTag("TaskConvertYUV");

    private final KeyedCache<Integer, ByteBuffer> bufferPool;

    ConvertYuvTask(ImageTask proxy,
                   Executor executor,
                   ProcessingScheduler scheduler,
                   CameraActivity2 activity,
                   KeyedCache<Integer, ByteBuffer> bufferPool) {
        super(proxy, executor, scheduler, Speed.FAST, activity);

        this.bufferPool = bufferPool;
    }

    @Override
    public void run() {

        ImageTask proxy = task;
        // The format is set before the sizes are built because sizeDst takes it from yuvToProcess.
        YuvToProcess yuvToProcess = new YuvToProcess(proxy);
        yuvToProcess.format = ImageFormat.NV21;

        final Rect cropRect = computeCropRect(proxy.frame, proxy.cropRect);

        final ImageSize sizeSrc, sizeDst;

        sizeSrc = new ImageSize(task.rotation, proxy.frame.getWidth(), proxy.frame.getHeight(),
                proxy.frame.getFormat(), cropRect);
        sizeDst = new ImageSize(task.rotation, proxy.frame.getWidth(), proxy.frame.getHeight(),
                yuvToProcess.format, cropRect);
        List<ImageFrame.ImagePlane> planes = proxy.frame.getPlanes();

        EventHeader.Type stage;
        KeyedCache.Handle<ByteBuffer> target;
        ByteBuffer outBuf;
        int numBytesRequired;
        try {
            final long timestamp = this.timestamp;
            stage = EventHeader.Type.INTERMEDIATE_YUV;
            notifyEvent(timestamp, sizeSrc, sizeDst, stage);

            log("TIMER_BEGIN memory allocation");
            int rowStride = planes.get(0).getRowStride();
            log("ROW_STRIDE = " + rowStride);
            // NV21 needs the stride-wide luma plane plus half again for chroma; for example height
            // 3000 and stride 4032 give 12,096,000 plus 6,048,000, which is 18,144,000 bytes.
            int size = (int)(sizeSrc.height * rowStride * 1.5f);
            log("IMAGE_SIZE = " + size);
            target = bufferPool.acquire(size);
            outBuf = target.get();
            log("TIMER_END memory allocation");
            if (outBuf == null) {
                Log2.error(logger, "memory allocation failure : " +
                        "require size = " + size);
                session.finishWithFailure(-1);
                target.close();
                return;
            }

            log("TIMER_BEGIN convertYUVFromYUV420Image Conversion");
            numBytesRequired = copyYuvPlanes(proxy.frame, outBuf, rowStride, sizeSrc.height);
            log("numBytesRequired = " + numBytesRequired);
            log("TIMER_END convertYUVFromYUV420Image Conversion");
        } finally {
            // Submitting in finally hands the proxy back even when allocation fails or the copy
            // throws.
            scheduler.submit(proxy, executor);
        }

        byte[] data;
        try {
            log("TIMER_BEGIN byteBuffer.get");
            // The array uses the count from copyYuvPlanes, which is the buffer capacity; a -1
            // makes the allocation throw, and the catch turns that into a session failure.
            data = new byte[numBytesRequired];
            outBuf.get(data);
            log("TIMER_END byteBuffer.get");
        } catch (Exception ex) {
            Log2.error(logger, "Error when get data from buffer : " + ex);
            session.finishWithFailure(-1);
            return;
        } finally {
            // The pooled buffer is released only after its bytes are copied into data.
            target.close();
        }

        postResult(timestamp, sizeSrc, sizeDst, data, yuvToProcess,
                stage);

        if (FeatureFlags.get().isEnabled("com.hmdglobal.camera.DUMP_YUV_INPUT")) {
            session.dumpYuvImage(data, yuvToProcess.width, yuvToProcess.height,
                    yuvToProcess.format, yuvToProcess.timestamp);
        }
    }

    private void log(String message) {
        Log2.debug(logger, message);
    }

    /**
     * The header carries the same sizes and stage as the earlier event, so listeners can match the
     * two.
     */
    public void postResult(long timestamp,
                           final ImageSize sizeSrc, final ImageSize sizeDst, byte[] data, YuvToProcess image,
                           EventHeader.Type stage) {

        final EventHeader header =
                new EventHeader(timestamp, sizeSrc, sizeDst, stage);
        // Post the raw data to the bus.
        scheduler.getListenerHub().onTaskError(header, new YuvEvent(data, image));
    }

    /**
     * Returns -1 without copying for a null frame, a format other than YUV_420_888 or a null
     * buffer. Otherwise it lays out luma from offset 0 and chroma from rowStride * height,
     * rewinds, and returns the buffer capacity.
     */
    private int copyYuvPlanes(ImageFrame img, ByteBuffer outBuf, int rowStride, int height) {
        int n_bytes = 0;

        if (img == null)
            return -1;
        if (img.getFormat() != ImageFormat.YUV_420_888)
            return -1;
        if (outBuf == null)
            return -1;
        Log2.debug(logger, "ImageProxy = " + img.getWidth() + "x" + img.getHeight());
        Log2.debug(logger, "aligned64 size = " + rowStride + "x" + height);
        Log2.debug(logger, "origin outBuf = " + outBuf.toString());

        // Take the Y, U and V planes out of the ImageProxy
        ByteBuffer y_buffer = img.getPlanes().get(0).getBuffer();
        ByteBuffer u_buffer = img.getPlanes().get(1).getBuffer();
        ByteBuffer v_buffer = img.getPlanes().get(2).getBuffer();

        Log2.debug(logger, "y_buffer = " + y_buffer.toString());
        Log2.debug(logger, "u_buffer = " + u_buffer.toString());
        Log2.debug(logger, "v_buffer = " + v_buffer.toString());

        // Chroma starts after the stride-aligned luma plane, V byte first (NV21)
        outBuf.rewind();
        outBuf.put(y_buffer);
        Log2.debug(logger, "outBuf after copy y_buffer = " + outBuf.toString());
        // The chroma offset depends on stride and height, not on how many luma bytes were copied;
        // for example 4032 * 3000 gives 12,096,000.
        outBuf.position(rowStride * height);
        Log2.debug(logger, "outBuf after move to align64 position = " + outBuf.toString());
        // Absolute get(0) reads the first V byte without moving v_buffer; the whole U buffer
        // follows, so the chroma is VU-interleaved only when the U buffer already holds
        // interleaved samples.
        outBuf.put(v_buffer.get(0));
        Log2.debug(logger, "outBuf after copy v_buffer = " + outBuf.toString());
        outBuf.put(u_buffer);
        Log2.debug(logger, "outBuf after copy u_buffer = " + outBuf.toString());
        // Rewinding puts the position back at 0 so run's get reads from the start of the luma
        // plane.
        outBuf.rewind();
        n_bytes = outBuf.capacity();

        return n_bytes;
    }


}
