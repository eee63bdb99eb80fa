/*
 * Keeps the first image added after start and, on stop, writes it to the descriptor as a JPEG,
 * optionally with an Exif segment, in place of HEIF encoding.
 */
package androidx.heifwriter;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;

/**
 * Stands in for androidx.heifwriter, which the registry does not serve. This host has no HEIF
 * encoder, so the primary image (index 0) is written as a JPEG at the given quality, turned by the
 * given rotation, with the Exif block added for it as its APP1 segment, when the writer stops.
 */
public final class HeifWriter implements AutoCloseable {
    public static final int INPUT_MODE_BUFFER = 0;
    public static final int INPUT_MODE_BITMAP = 2;

    private final FileDescriptor fd;
    private final int width;
    private final int height;
    private final int inputMode;
    private final int rotation;
    private final int quality;
    private Bitmap primary;
    private byte[] exif;
    private boolean started;

    private HeifWriter(Builder builder) {
        this.fd = builder.fd;
        this.width = builder.width;
        this.height = builder.height;
        this.inputMode = builder.inputMode;
        this.rotation = builder.rotation;
        this.quality = builder.quality;
    }

    public void start() {
        started = true;
    }

    /** Adds one image given as planar YUV 4:2:0 (I420) data of the writer's size. */
    public void addYuvBuffer(int format, byte[] data) {
        // The format argument is ignored here, whereas the library's writer rejects any format
        // other than YUV_420_888.
        checkInput(INPUT_MODE_BUFFER);
        int frame = width * height;
        int[] argb = new int[frame];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y / 2) * (width / 2) + x / 2;
                int lum = data[y * width + x] & 0xff;
                int u = (data[frame + c] & 0xff) - 128;
                int v = (data[frame + frame / 4 + c] & 0xff) - 128;
                int r = clamp(lum + (int) (1.402f * v));
                int g = clamp(lum - (int) (0.344f * u + 0.714f * v));
                int b = clamp(lum + (int) (1.772f * u));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        addImage(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
    }

    public void addBitmap(Bitmap bitmap) {
        checkInput(INPUT_MODE_BITMAP);
        addImage(bitmap);
    }

    /** The block starts with "Exif\0\0" followed by the TIFF header. */
    public void addExifData(int imageIndex, byte[] exifData, int offset, int length) {
        if (!started) {
            throw new IllegalStateException("Writer is not started");
        }
        if (imageIndex == 0) {
            exif = new byte[length];
            System.arraycopy(exifData, offset, exif, 0, length);
        }
    }

    /** Writes the file; the timeout is not needed because the writing happens here. */
    public void stop(long timeoutMs) throws Exception {
        if (!started) {
            throw new IllegalStateException("Writer is not started");
        }
        started = false;
        if (primary == null) {
            throw new IllegalStateException("No image was added");
        }
        Bitmap image = primary;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            image = Bitmap.createBitmap(primary, 0, 0, primary.getWidth(), primary.getHeight(), matrix, true);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        byte[] bytes = jpeg.toByteArray();
        try (FileOutputStream out = new FileOutputStream(fd)) {
            if (exif != null && exif.length + 2 <= 0xffff && bytes.length > 2) {
                // SOI, then the Exif APP1 segment, then the rest of the JPEG.
                out.write(bytes, 0, 2);
                out.write(new byte[] {(byte) 0xff, (byte) 0xe1,
                        (byte) ((exif.length + 2) >> 8), (byte) (exif.length + 2)});
                out.write(exif);
                out.write(bytes, 2, bytes.length - 2);
            } else {
                out.write(bytes);
            }
        }
    }

    @Override
    public void close() {
        primary = null;
        exif = null;
    }

    private void addImage(Bitmap bitmap) {
        // Only the first image is kept and later ones are dropped without error, while the library
        // adds each image to the output file.
        if (primary == null) {
            primary = bitmap;
        }
    }

    private void checkInput(int mode) {
        if (inputMode != mode) {
            throw new IllegalStateException("Not valid in input mode " + inputMode);
        }
        if (!started) {
            throw new IllegalStateException("Writer is not started");
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    public static final class Builder {
        private final FileDescriptor fd;
        private final int width;
        private final int height;
        private final int inputMode;
        private int rotation;
        private int quality = 100;

        public Builder(FileDescriptor fd, int width, int height, int inputMode) {
            this.fd = fd;
            this.width = width;
            this.height = height;
            this.inputMode = inputMode;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public HeifWriter build() {
            return new HeifWriter(this);
        }
    }
}
