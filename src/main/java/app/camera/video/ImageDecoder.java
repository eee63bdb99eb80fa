package app.camera.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Decodes captured JPEG bytes into a smaller bitmap for review.
 */
public final class ImageDecoder {
    private ImageDecoder() {
    }

    /**
     * Decodes data subsampled by sampleSize, turned upright by rotation degrees and mirrored
     * horizontally when mirror is set. Returns null if the bytes can't be decoded.
     */
    public static Bitmap decode(byte[] data, int sampleSize, int rotation, boolean mirror) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null || (rotation % 360 == 0 && !mirror)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
