/*
 * Mirrors camera images given either as Bitmaps or as JPEG bytes. Both paths build a Matrix that
 * flips horizontally, or vertically for 90 or 270 degrees, and copy the pixels into a new filtered
 * Bitmap. The JPEG path decodes, flips and re-encodes at quality 100, and returns the input bytes
 * on any failure.
 */
package app.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import logging.Log2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MirrorUtil {
    private static final Log2.LogTag logger = new Log2.LogTag("MirrorUtil");

    /**
     * On success the input is recycled and a new Bitmap is returned, so callers must use only the
     * return value. A null input gives null.
     */
    public static Bitmap mirrorBitmap(Bitmap originalBitmap, int degrees) {
        if (originalBitmap == null) {
            Log2.error(logger, "originalBitmap is null, return originalBitmap.");
            return null;
        } else {
            try {
                Matrix matrix = new Matrix();
                // For 90/270 degree orientations the image is flipped along the other axis
                if (degrees != 90 && degrees != 270) {
                    matrix.preScale(-1.0f, 1.0f);
                } else {
                    matrix.preScale(1.0f, -1.0f);
                }
                Bitmap mirrorBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                originalBitmap.recycle();
                return mirrorBitmap;
            } catch (Exception exception) {
                Log2.error(logger, "decode Source Bitmap fail: " + exception);
                // Returns the input unchanged when creating the mirrored copy throws.
                return originalBitmap;
            }
        }
    }

    /**
     * degress works like degrees in mirrorBitmap: any value other than 90 or 270 flips
     * horizontally.
     */
    public static byte[] mirrorJpeg(byte[] orginalImage, int degress) {
        Bitmap originalBitmap = null;
        Bitmap mirrorBitmap;
        try {
            // decodeByteArray returns null rather than throwing for undecodable data, which the
            // next check handles.
            originalBitmap = BitmapFactory.decodeByteArray(orginalImage, 0, orginalImage.length);
            if (originalBitmap == null) {
                Log2.error(logger, "decode Source JPEG data fail, return non-mirror data.");
                return orginalImage;
            }
            Matrix matrix = new Matrix();
            if (degress == 90 || degress == 270) {
                matrix.preScale(1.0f, -1.0f);
            } else {
                matrix.preScale(-1.0f, 1.0f);
            }
            mirrorBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        } catch (Exception exception) {
            Log2.error(logger, "decode Source JPEG data fail: " + exception);
            return orginalImage;
        } finally {
            // The decoded source is recycled whether the copy succeeded or threw, so only
            // mirrorBitmap survives into the encoding step.
            if (originalBitmap != null) {
                originalBitmap.recycle();
            }
        }

        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // The output is encoded from pixels alone, so metadata in the input JPEG is not
            // carried over.
            mirrorBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            return outputStream.toByteArray();
        } catch (Exception exception) {
            Log2.error(logger, "compress JPEG data fail: " + exception);
            return orginalImage;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Recycled only after toByteArray has copied the encoded bytes, so the returned array
            // stays valid.
            if (mirrorBitmap != null) {
                mirrorBitmap.recycle();
            }
        }
    }
}
