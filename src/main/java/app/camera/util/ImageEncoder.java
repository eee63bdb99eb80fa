package app.camera.util;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import logging.Log2;

import java.io.ByteArrayOutputStream;

/**
 * Compresses NV21 bytes to JPEG. The chroma rows follow the luma rows and use the same row
 * stride, so a padded frame is read as is.
 */
public class ImageEncoder {
    private static final Log2.LogTag logger = new Log2.LogTag("ImageEncoder");

    /**
     * Returns the JPEG of the crop area, or null when compression fails. A null crop takes the
     * whole image.
     */
    public static byte[] compressToJpeg(byte[] nv21, int width, int height, int rowStride,
            Rect cropRect, int quality) {
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height,
                new int[] {rowStride, rowStride});
        Rect crop = cropRect != null ? cropRect : new Rect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!image.compressToJpeg(crop, quality, out)) {
            Log2.error(logger, "compressToJpeg failed: " + width + "x" + height);
            return null;
        }
        return out.toByteArray();
    }
}
