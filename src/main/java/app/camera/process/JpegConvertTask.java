package app.camera.process;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.camera.CameraActivity2;
import app.camera3.AppHolder;
import app.camera.util.ExifWriter;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import cache.KeyedCache;
import exif.ExifReader;
import logging.Log2;
import logging.Log2.LogTag;
import util.MediaXmpReader;

/**
 * Compresses the image of an {@link ImageTask} to a JPEG and saves it through the session with an
 * EXIF header made from the capture result. A JPEG frame is saved as it is; a YUV_420_888 frame or
 * the NV21 bytes of a task are converted to ARGB within the task's crop and compressed.
 */
public class JpegConvertTask extends BaseJpegTask {
    private final LogTag logTag = new LogTag("TaskJpegConvert");

    /** How long EXIF waits for the capture result. */
    private static final long RESULT_TIMEOUT_MS = 3000;

    private static final String CAMERA_NS = "http://ns.google.com/photos/1.0/camera/";

    protected final KeyedCache<Integer, ByteBuffer> bufferPool;
    /** Whether the saved JPEG gets XMP: when the session has a special type to mark it with. */
    protected final boolean xmpEnabled;

    public JpegConvertTask(ImageTask task, Executor executor, ProcessingScheduler scheduler,
            CameraActivity2 session, KeyedCache<Integer, ByteBuffer> bufferPool) {
        super(task, executor, scheduler, Speed.SLOW, session);
        this.bufferPool = bufferPool;
        CameraActivity2.SessionCallback parameters = session.getParameters();
        xmpEnabled = parameters != null && parameters.getSpecialType() != null;
    }

    /**
     * The crop within a width x height image: the requested crop clipped to it, or the whole image
     * when none was asked for or it lies outside.
     */
    protected Rect scaleRect(int width, int height, Rect cropRect) {
        Rect full = new Rect(0, 0, width, height);
        if (cropRect == null) {
            return full;
        }
        Rect result = new Rect(cropRect);
        return result.intersect(full) ? result : full;
    }

    /**
     * The JPEG with an XMP that holds the session's special type (xmp) and, for a capture whose
     * depth data is still to be added (depth), GCamera:DepthPending. On failure the JPEG is
     * returned as it was.
     */
    protected byte[] addMetadata(ImageSize size, byte[] jpeg, boolean xmp, boolean depth) {
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(CAMERA_NS, "GCamera");
            XMPMeta meta = XMPMetaFactory.create();
            if (xmp) {
                meta.setProperty(CAMERA_NS, "SpecialTypeID", session.getParameters().getSpecialType());
            }
            if (depth) {
                meta.setPropertyBoolean(CAMERA_NS, "DepthPending", true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (MediaXmpReader.writeXmp(new ByteArrayInputStream(jpeg), out, meta)) {
                return out.toByteArray();
            }
        } catch (XMPException e) {
            Log2.w(logTag, "addMetadata: " + e);
        }
        return jpeg;
    }

    protected byte[] addXmpOnly(ImageSize size, byte[] jpeg) {
        return addMetadata(size, jpeg, true, false);
    }

    /**
     * The JPEG turned clockwise by degrees and encoded again; the JPEG as it was when it cannot be
     * decoded.
     */
    protected byte[] addRotation(ImageSize size, byte[] jpeg, int degrees) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            Log2.w(logTag, "addRotation: cannot decode " + size.width + "x" + size.height);
            return jpeg;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rotated.compress(Bitmap.CompressFormat.JPEG, jpegQuality(), out);
        return out.toByteArray();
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
        final byte[] encoded;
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
                    encoded = new byte[buffer.remaining()];
                    buffer.get(encoded);
                } else if (frame.getFormat() == ImageFormat.YUV_420_888) {
                    dst = new ImageSize(task.rotation, cropRect.width(), cropRect.height(),
                            ImageFormat.JPEG, cropRect);
                    notifyEvent(timestamp, src, dst, EventHeader.Type.FINAL_IMAGE);
                    logTimer("TIMER_BEGIN compress YUV_420_888");
                    encoded = compress(frame.getPlanes(), cropRect);
                    logTimer("TIMER_END compress YUV_420_888");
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
            encoded = compress(nv21Planes(task.data, yuv.rowStride, yuv.height), cropRect);
            logTimer("TIMER_END compress NV21");
        }
        if (encoded == null) {
            session.finishWithFailure(-1);
            return;
        }
        // A mirrored session's photo is flipped, and the watermark of the watermark settings is
        // drawn on it, before it is saved.
        boolean mirror = session.getParameters().isMirrored();
        boolean watermark = AppHolder.getInstance().getWatermarkSettings().isWatermarkEnabled();
        final byte[] jpeg = mirror || watermark ? mirrorOrAddWatermark(dst, encoded, mirror, watermark) : encoded;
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

    /**
     * The crop of the Y, U and V planes as a JPEG: converted to ARGB and compressed as a bitmap.
     */
    private byte[] compress(List<ImageFrame.ImagePlane> planes, Rect cropRect) {
        int[] pixels = FilmstripTask.toArgb(planes, cropRect, 1);
        Bitmap bitmap = Bitmap.createBitmap(pixels, cropRect.width(), cropRect.height(),
                Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality(), out)) {
                Log2.e(logTag, "JPEG compression failed");
                return null;
            }
        } finally {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /** The planes of NV21 bytes: Y, then V and U interleaved at half resolution. */
    private static List<ImageFrame.ImagePlane> nv21Planes(byte[] nv21, int rowStride, int height) {
        final ByteBuffer buffer = ByteBuffer.wrap(nv21);
        final int chroma = rowStride * height;
        return Arrays.asList(plane(buffer, 0, rowStride, 1),
                plane(buffer, chroma + 1, rowStride, 2),
                plane(buffer, chroma, rowStride, 2));
    }

    private static ImageFrame.ImagePlane plane(final ByteBuffer buffer, final int offset,
            final int rowStride, final int pixelStride) {
        return new ImageFrame.ImagePlane() {
            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                ByteBuffer view = buffer.duplicate();
                view.position(offset);
                return view.slice();
            }
        };
    }

    /**
     * EXIF of the image: the given tags or none, with its orientation and, when the capture result
     * comes within 3 s, its ISO and shutter speed.
     */
    protected ExifReader buildExif(Optional<ExifReader> exifFromSource, ImageSize size,
            ListenableFuture<TotalCaptureResultInfo> resultFuture) {
        ExifReader exif = exifFromSource.isPresent() ? exifFromSource.get() : new ExifReader();
        Optional<TotalCaptureResultInfo> result = Optional.absent();
        if (resultFuture != null) {
            try {
                result = Optional.fromNullable(resultFuture.get(RESULT_TIMEOUT_MS,
                        TimeUnit.MILLISECONDS));
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                Log2.w(logTag, "EXIF without capture result: " + e);
            }
        }
        new ExifWriter(exif).write(Optional.of(size), result, task.extras,
                Optional.fromNullable(session.getLocation()));
        return exif;
    }
}
