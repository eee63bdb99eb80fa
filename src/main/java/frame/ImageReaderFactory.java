package frame;

import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import app.frame.ImageFrame;
import app.frame.ImageFrameImpl;
import app.frame.ImageReader;

/**
 * Makes {@link ImageReader}s backed by an {@link android.media.ImageReader}.
 */
public final class ImageReaderFactory {
    private ImageReaderFactory() {
    }

    public static ImageReader create(int width, int height, int format, int maxImages) {
        return new AndroidImageReader(android.media.ImageReader.newInstance(width, height, format, maxImages));
    }

    private static final class AndroidImageReader implements ImageReader {
        private final android.media.ImageReader reader;

        AndroidImageReader(android.media.ImageReader reader) {
            this.reader = reader;
        }

        /**
         * The next queued image, as the app's logs name it (acquireNextImage): one frame a
         * callback, none dropped, so every frame of a burst reaches its request. Null when no new
         * image is queued.
         */
        @Override
        public ImageFrame acquireLatestImage() {
            Image image = reader.acquireNextImage();
            return image == null ? null : new ImageFrameImpl(image);
        }

        /**
         * A null listener stops the callbacks.
         */
        @Override
        public void setListener(final ImageAvailableListener listener, Handler handler) {
            if (listener == null) {
                reader.setOnImageAvailableListener(null, handler);
                return;
            }
            reader.setOnImageAvailableListener(new android.media.ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(android.media.ImageReader imageReader) {
                    listener.onImageAvailable();
                }
            }, handler);
        }

        @Override
        public void close() {
            reader.close();
        }

        @Override
        public Surface getSurface() {
            return reader.getSurface();
        }

        @Override
        public int getHeight() {
            return reader.getHeight();
        }

        @Override
        public int getWidth() {
            return reader.getWidth();
        }

        @Override
        public int getMaxImages() {
            return reader.getMaxImages();
        }

        @Override
        public String toString() {
            return "ImageReader{" + reader.getWidth() + "x" + reader.getHeight() + ", format " + reader.getImageFormat() + "}";
        }
    }
}
