package app.camera.process;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.util.Rational;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.camera.CameraActivity2;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import cache.KeyedCache;
import exif.ExifReader;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * Compresses the image of an {@link ImageTask} to a JPEG and saves it through the session with an
 * EXIF header made from the capture result. A JPEG frame is saved as it is; a YUV_420_888 frame or
 * the NV21 bytes of a task are compressed, cropped to the task's crop.
 */
public class JpegConvertTask extends ImageResult {
    private final LogTag logTag = new LogTag("TaskJpegConvert");

    /** How long EXIF waits for the capture result. */
    private static final long RESULT_TIMEOUT_MS = 3000;

    protected final KeyedCache<Integer, ByteBuffer> bufferPool;

    public JpegConvertTask(ImageTask task, Executor executor, ProcessingScheduler scheduler,
            CameraActivity2 session, KeyedCache<Integer, ByteBuffer> bufferPool) {
        super(task, executor, scheduler, Speed.SLOW, session);
        this.bufferPool = bufferPool;
    }

    protected void logTimer(String message) {
        Log2.d(logTag, message);
    }

    protected int jpegQuality() {
        return 95;
    }

    @Override
    public void run() {
        ImageTask task = this.task;
        final ImageSize src;
        final ImageSize dst;
        final byte[] jpeg;
        if (task.frame != null) {
            ImageFrame frame = task.frame;
            Rect cropRect = computeCropRect(frame, task.cropRect);
            src = new ImageSize(task.rotation, frame.getWidth(), frame.getHeight(),
                    frame.getFormat(), cropRect);
            try {
                if (frame.getFormat() == ImageFormat.JPEG) {
                    dst = new ImageSize(task.rotation, frame.getWidth(), frame.getHeight(),
                            ImageFormat.JPEG, cropRect);
                    notifyEvent(timestamp, src, dst, EventHeader.Type.FINAL_IMAGE);
                    ByteBuffer buffer = frame.getPlanes().get(0).getBuffer();
                    buffer.rewind();
                    jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                } else if (frame.getFormat() == ImageFormat.YUV_420_888) {
                    dst = new ImageSize(task.rotation, cropRect.width(), cropRect.height(),
                            ImageFormat.JPEG, cropRect);
                    notifyEvent(timestamp, src, dst, EventHeader.Type.FINAL_IMAGE);
                    jpeg = compressFrame(frame, cropRect);
                } else {
                    Log2.e(logTag, "unsupported format: " + frame.getFormat());
                    session.finishWithFailure(-1);
                    return;
                }
            } finally {
                // The bytes are copied or compressed; the frame is no longer needed.
                scheduler.submit(task, executor);
            }
        } else {
            YuvToProcess yuv = task.yuvToProcess;
            Rect cropRect = new Rect(0, 0, yuv.width, yuv.height);
            if (task.cropRect == null || !cropRect.intersect(task.cropRect)) {
                cropRect.set(0, 0, yuv.width, yuv.height);
            }
            src = new ImageSize(task.rotation, yuv.width, yuv.height, ImageFormat.NV21, cropRect);
            dst = new ImageSize(task.rotation, cropRect.width(), cropRect.height(),
                    ImageFormat.JPEG, cropRect);
            notifyEvent(timestamp, src, dst, EventHeader.Type.FINAL_IMAGE);
            logTimer("TIMER_BEGIN compress NV21");
            YuvImage image = new YuvImage(task.data, ImageFormat.NV21, yuv.width, yuv.height,
                    new int[] {yuv.rowStride, yuv.rowStride});
            jpeg = compress(image, cropRect);
            logTimer("TIMER_END compress NV21");
        }
        if (jpeg == null) {
            session.finishWithFailure(-1);
            return;
        }
        notifyResult(timestamp, src, dst, jpeg, EventHeader.Type.FINAL_IMAGE);

        ExifReader exif = buildExif(Optional.<ExifReader>absent(), dst, task.resultFuture);
        session.getFrameStats().setSession(exif);
        ListenableFuture<Optional<Uri>> saved = session.saveAndFinish(jpeg,
                dst.width, dst.height, dst.rotation.getDegrees(), -1, exif);
        Futures.addCallback(saved, new FutureCallback<Optional<Uri>>() {
            @Override
            public void onSuccess(Optional<Uri> uri) {
                if (uri.isPresent()) {
                    notifySaved(timestamp, src, dst, uri.get(), EventHeader.Type.FINAL_IMAGE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log2.e(logTag, "save failed: " + t);
            }
        }, MoreExecutors.directExecutor());

        if (task.resultFuture != null && task.resultFuture.isDone()) {
            try {
                session.getFrameStats().updateFaces(task.resultFuture.get());
            } catch (InterruptedException | ExecutionException e) {
                Log2.w(logTag, "CaptureResults not added to photoCaptureDoneEvent event: " + e);
            }
        }
        session.getFrameStats().reportCapture();
    }

    /** NV21 of the frame, compressed within the crop. */
    private byte[] compressFrame(ImageFrame frame, Rect cropRect) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        logTimer("TIMER_BEGIN convert YUV_420_888 to NV21");
        byte[] bytes = new byte[width * height * 3 / 2];
        toNv21(frame, bytes);
        logTimer("TIMER_END convert YUV_420_888 to NV21");
        return compress(new YuvImage(bytes, ImageFormat.NV21, width, height, null), cropRect);
    }

    /** Y plane then interleaved V,U at half resolution, read through the planes' strides. */
    static void toNv21(ImageFrame frame, byte[] out) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        ImageFrame.ImagePlane yPlane = frame.getPlanes().get(0);
        ImageFrame.ImagePlane uPlane = frame.getPlanes().get(1);
        ImageFrame.ImagePlane vPlane = frame.getPlanes().get(2);
        ByteBuffer y = yPlane.getBuffer();
        ByteBuffer u = uPlane.getBuffer();
        ByteBuffer v = vPlane.getBuffer();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            int base = row * yPlane.getRowStride();
            for (int col = 0; col < width; col++) {
                out[pos++] = y.get(base + col * yPlane.getPixelStride());
            }
        }
        for (int row = 0; row < height / 2; row++) {
            int uBase = row * uPlane.getRowStride();
            int vBase = row * vPlane.getRowStride();
            for (int col = 0; col < width / 2; col++) {
                out[pos++] = v.get(vBase + col * vPlane.getPixelStride());
                out[pos++] = u.get(uBase + col * uPlane.getPixelStride());
            }
        }
    }

    private byte[] compress(YuvImage image, Rect cropRect) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!image.compressToJpeg(cropRect, jpegQuality(), out)) {
            Log2.e(logTag, "compressToJpeg failed");
            return null;
        }
        return out.toByteArray();
    }

    /**
     * EXIF of the image: the given tags or none, with its orientation and, when the capture result
     * comes within 3 s, its ISO and shutter speed.
     */
    protected ExifReader buildExif(Optional<ExifReader> exifFromSource, ImageSize size,
            ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        ExifReader exif = exifFromSource.isPresent() ? exifFromSource.get() : new ExifReader();
        exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION,
                ExifReader.getOrientationValue(size.rotation.getDegrees(), false)));
        if (resultFuture == null) {
            return exif;
        }
        try {
            TotalCaptureResultInfo result = resultFuture.get(RESULT_TIMEOUT_MS,
                    TimeUnit.MILLISECONDS);
            Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if (iso != null) {
                exif.setTag(exif.buildTag(ExifReader.TAG_ISO, iso));
            }
            Long exposureNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (exposureNs != null && exposureNs > 0) {
                // APEX shutter speed value: -log2 of the exposure time in seconds.
                double apex = -Math.log(exposureNs / 1e9) / Math.log(2);
                exif.setTag(exif.buildTag(ExifReader.TAG_SHUTTER_SPEED,
                        new Rational((int) Math.round(apex * 1000), 1000)));
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log2.w(logTag, "EXIF without capture result: " + e);
        }
        return exif;
    }
}
