/*
 * Decodes JPEG bytes into bitmaps, draws on or transforms them, re-encodes them at quality 100,
 * and forwards finished results to the scheduler's listener hub. addAlgorithmInfo and
 * mirrorOrAddWatermark follow the same path: decode, edit, compress, recycle. Both return the
 * untouched input bytes when decoding or compressing fails, so callers always get JPEG data back.
 * cropJpeg and mirrorJpeg are single-step helpers. Subclasses supply run(), call these helpers,
 * then call submitUriTask to report a saved file.
 */
package app.camera.process;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import app.camera.CameraActivity2;
import app.camera.util.MirrorUtil;
import app.watermark.WatermarkUtil;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * Base class for tasks that encode and post-process JPEG data.
 */
public abstract class BaseJpegTask extends ImageResult {
    private final LogTag logTag = new LogTag("TaskJpegEnc");

    /**
     * Read once from the activity's parameters in the constructor, so a later session change does
     * not affect a task already built.
     */
    protected final boolean enabled;

    public BaseJpegTask(ImageTask task, Executor executor, ProcessingScheduler scheduler,
            Speed speed, CameraActivity2 activity) {
        super(task, executor, scheduler, speed, activity);
        enabled = activity.getParameters().isSessionEnabled();
    }

    /**
     * Writes each entry of algorithmInfo as a numbered line ("0: ...", "1: ...") in the top-left
     * corner, with sizes scaled to the image height. For a 3000-pixel-high image the text is 100
     * px, the left margin 50 px and the line gap about 33 px, so baselines fall at about 133, 267,
     * 400 and so on. An empty list still produces a re-encoded copy.
     */
    protected byte[] addAlgorithmInfo(ImageSize imageSize, byte[] srcJpegData, List<String> algorithmInfo) {

        Log2.i(logTag, "TIMER_BEGIN Add Algorithm Info.");

        Bitmap srcBitmap = null;
        try {
            srcBitmap = BitmapFactory.decodeByteArray(srcJpegData, 0, srcJpegData.length);
        } catch (Exception e) {
            Log2.e(logTag, "decode Source JPEG data fail: " + e);
            return srcJpegData;
        }

        if (srcBitmap == null) {
            Log2.e(logTag, "decode Source JPEG data fail, return original data.");
            return srcJpegData;
        }

        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();

        float textSize = srcHeight/30.0f;
        float border_size = textSize / 2;
        float line_gap_size = textSize/3;

        // A decoded bitmap is immutable by default and a Canvas needs a mutable target, so the
        // pixels are copied onto a fresh ARGB_8888 bitmap of the same size before drawing.
        Bitmap destBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas destCanvas = new Canvas(destBitmap);

        destCanvas.drawBitmap(srcBitmap, 0, 0, null);
        // Recycling the source right after the copy keeps only one full-size bitmap alive while
        // the text is drawn and compressed.
        srcBitmap.recycle();
        srcBitmap = null;

        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAlpha(0x80);

        // A one-pixel black shadow around the white text keeps it readable over light areas of the
        // photo.
        paint.setShadowLayer((float) 1.0, (float) 0.0, (float) 0.0, 0xff000000);

        paint.setColor(0xffffffff);
        paint.setTextSize(textSize);


        for( int i=0; i<algorithmInfo.size(); i++) {
            String tmpInfo =String.format("%d: %s", i, algorithmInfo.get(i));
            destCanvas.drawText(tmpInfo, border_size, (textSize + line_gap_size) * (i+1), paint);
            Log2.d(logTag, "alg_info = " + algorithmInfo.get(i));
        }


        ByteArrayOutputStream jpegOs = null;
        byte[] jpegData = null;
        try {

            jpegOs = new ByteArrayOutputStream();
            // Quality 100 is fixed here, independent of whatever quality produced the source JPEG.
            destBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegOs);
            jpegData = jpegOs.toByteArray();

        } catch (Exception e) {
            Log2.e(logTag, "compress JPEG data fail: " + e);
            return srcJpegData;
        } finally {
            // The stream is closed and the drawing bitmap recycled in finally, so the bitmap is
            // released on both the success and the fallback path.
            try {
                if (jpegOs != null) {
                    jpegOs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (destBitmap != null) {
                    destBitmap.recycle();
                    destBitmap = null;
                }
            }
        }

        Log2.i(logTag, "TIMER_END Add Algorithm Info.");

        return jpegData;
    }


    /**
     * Decodes, cuts out cropRect and re-encodes at the caller's quality. The rectangle must lie
     * inside the decoded image, since Bitmap.createBitmap rejects regions outside the source. For
     * example, a 100x50 rectangle at (10,20) needs an image at least 110 wide and 70 high.
     */
    public byte[] cropJpeg(byte[] srcJpeg, Rect cropRect, int jpegQuality) {
        Bitmap bmpWithBorder = BitmapFactory.decodeByteArray(srcJpeg, 0, srcJpeg.length);
        Bitmap cropped = Bitmap.createBitmap(bmpWithBorder, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.JPEG, jpegQuality, os);
        return os.toByteArray();
    }

    /**
     * Mirror JPEG image.
     * 
     * @param srcJpegData
     *            Jpeg byte array to be mirrored.
     * 
     * @return Mirrored jpeg data.
     */
    public byte[] mirrorJpeg(ImageSize imageSize, byte[] srcJpegData) {

        Log2.i(logTag, "TIMER_BEGIN Mirror JPEG Image.");

        // The rotation in degrees is passed through unchanged; MirrorUtil does the decoding,
        // flipping and encoding.
        int orientation = imageSize.rotation.getDegrees();
        Log2.i(logTag, "orientation = " + orientation);

        byte[] destJpegData = MirrorUtil.mirrorJpeg(srcJpegData,orientation);

        Log2.i(logTag, "TIMER_END Mirror JPEG Image.");

        return destJpegData;

    }

    /**
     * Mirroring runs before watermarking, so the watermark text is drawn on the already mirrored
     * image and is not itself flipped. Both steps get the same rotation in degrees. With both
     * flags false the image is still decoded and re-encoded at quality 100.
     */
    protected byte[] mirrorOrAddWatermark(ImageSize imageSize, byte[] srcJpegData, boolean mirrorOn, boolean watermarkOn) {

        Log2.i(logTag, "TIMER_BEGIN Mirror Or Add Watermark JPEG Image.");

        int orientation = imageSize.rotation.getDegrees();

        Bitmap srcBitmap = null;
        try {
            srcBitmap = BitmapFactory.decodeByteArray(srcJpegData, 0, srcJpegData.length);
        } catch (Exception e) {
            Log2.e(logTag, "decode Source JPEG data fail: " + e);
            return srcJpegData;
        }

        if (srcBitmap == null) {
            Log2.e(logTag, "decode Source JPEG data fail, return original data.");
            return srcJpegData;
        }

        // destBitmap starts as the decoded bitmap and is replaced by each enabled step, so the
        // finally block below recycles whichever bitmap came last.
        Bitmap destBitmap = srcBitmap;


        if (mirrorOn) {
            destBitmap = MirrorUtil.mirrorBitmap(destBitmap, orientation);
        }

        if (watermarkOn) {
            destBitmap = WatermarkUtil.applyTextWatermark(destBitmap, orientation);
        }

        ByteArrayOutputStream jpegOs = null;
        byte[] jpegData = null;
        try {

            jpegOs = new ByteArrayOutputStream();
            destBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegOs);
            jpegData = jpegOs.toByteArray();

        } catch (Exception e) {
            Log2.e(logTag, "compress JPEG data fail: " + e);
            return srcJpegData;
        } finally {
            try {
                if (jpegOs != null) {
                    jpegOs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (destBitmap != null) {
                    destBitmap.recycle();
                    destBitmap = null;
                }
            }
        }

        Log2.i(logTag, "TIMER_END Mirror Or Add Watermark JPEG Image.");

        return jpegData;
    }

    /**
     * Dispatches an {@link ImageResult.ImageEvent} carrying the given JPEG buffer.
     */
    public void submitJpegTask(long captureTimestamp, ImageSize sensorSize,
                                              ImageSize targetSize, byte[] jpegData, EventHeader.Type type) {
        EventHeader eventHeader = new EventHeader(captureTimestamp, sensorSize, targetSize,
                type);
        scheduler.getListenerHub().onTaskError(eventHeader, new ImageEvent(jpegData));
    }

    /**
     * Dispatches the {@link Uri} of a saved image.
     */
    public void submitUriTask(long captureTimestamp, ImageSize sensorSize,
                                              ImageSize targetSize, Uri uri, EventHeader.Type type) {
        // The header repeats the capture timestamp and the given sensor and target sizes, and the
        // Uri goes to the listener hub's onTaskSaved callback.
        EventHeader eventHeader = new EventHeader(captureTimestamp, sensorSize, targetSize,
                type);
        scheduler.getListenerHub().onTaskSaved(eventHeader, uri);
    }
}
