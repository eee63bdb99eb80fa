package app.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

/**
 * Decodes a thumbnail from an image stream.
 */
final class BitmapDecoder {
  private BitmapDecoder() {
  }

  /**
   * Decodes the width x height image with the largest power-of-two subsampling that still covers
   * targetWidth x targetHeight and keeps at most maxPixels, then rotates it upright by orientation.
   * Returns null if the stream can't be decoded.
   */
  static Bitmap decodeScaled(InputStream stream, int width, int height, int targetWidth,
      int targetHeight, int orientation, int maxPixels) {
    int sampleSize = 1;
    while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
      sampleSize *= 2;
    }
    while ((long) (width / sampleSize) * (height / sampleSize) > maxPixels) {
      sampleSize *= 2;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
    if (bitmap == null || orientation % 360 == 0) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(orientation);
    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
        matrix, true);
    if (rotated != bitmap) {
      bitmap.recycle();
    }
    return rotated;
  }
}
