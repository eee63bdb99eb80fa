/*
 * Host: the phone's YUV to JPEG encoder behind android.graphics.YuvImage.compressToJpeg (libjpeg on
 * a phone). Robolectric binds no native code for it, so compressToJpeg returns false and writes
 * nothing. This shadow does the native part plainly: the NV21 or YUY2 pixels of the rectangle
 * (full-range YCbCr, as JPEG takes them) become an ARGB bitmap, which Bitmap.compress (Robolectric's
 * native graphics) writes as a JPEG of the given quality.
 */
package standin.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowHostYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma;
                int cb;
                int cr;
                if (format == ImageFormat.NV21) {
                    // A Y plane, then V and U interleaved at half resolution.
                    int chroma = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                    luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                    cr = yuv[chroma] & 0xff;
                    cb = yuv[chroma + 1] & 0xff;
                } else {
                    // YUY2: Y0 U Y1 V for each pair of pixels.
                    int pair = offsets[0] + y * strides[0] + (x / 2) * 4;
                    luma = yuv[pair + (x % 2) * 2] & 0xff;
                    cb = yuv[pair + 1] & 0xff;
                    cr = yuv[pair + 3] & 0xff;
                }
                int r = clamp(luma + 1.402 * (cr - 128));
                int g = clamp(luma - 0.344136 * (cb - 128) - 0.714136 * (cr - 128));
                int b = clamp(luma + 1.772 * (cb - 128));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            bitmap.recycle();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
