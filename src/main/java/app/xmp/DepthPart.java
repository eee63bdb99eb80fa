package app.xmp;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * The depth map of a portrait as a grey PNG (near is white), written into the XMP of a container
 * file as GDepth:Data.
 */
public class DepthPart extends JpegPart {
    public DepthPart(byte[] depth, int width, int height) {
        super(toPng(depth, width, height));
    }

    private static byte[] toPng(byte[] depth, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                row[x] = 0xff000000 | (depth[y * width + x] & 0xff) * 0x010101;
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
