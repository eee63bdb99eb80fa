package camera.control;

import android.graphics.Rect;

import java.util.List;

import app.camera.util.ImageSize;
import app.camera2.CameraConfig;

/**
 * Picks the picture size a camera puts out in a format for a wanted size, and the centred crop of
 * that picture that has the wanted aspect ratio (the savers crop the picture with it).
 */
public class SizeResolver {
    private final CameraConfig config;

    public SizeResolver(CameraConfig config) {
        this.config = config;
    }

    /**
     * The wanted size when the camera offers it; else the largest offered size of the same aspect
     * ratio; else the largest offered size. With no offered sizes the wanted size is kept.
     */
    public SizeSelection resolve(ImageSize wanted, int format) {
        List<ImageSize> sizes = config.getPictureSizes(format);
        ImageSize picture = null;
        ImageSize largest = null;
        for (ImageSize size : sizes) {
            if (size.equals(wanted)) {
                picture = size;
                break;
            }
            if (largest == null || size.area() > largest.area()) {
                largest = size;
            }
            if (Math.abs(size.aspectRatio() - wanted.aspectRatio()) < 0.01f
                    && (picture == null || size.area() > picture.area())) {
                picture = size;
            }
        }
        if (picture == null) {
            picture = largest != null ? largest : wanted;
        }
        return new SizeSelection(picture, crop(new Rect(0, 0, picture.getWidth(), picture.getHeight()), wanted));
    }

    /** The largest centred rectangle of the area with the wanted aspect ratio. */
    private static Rect crop(Rect array, ImageSize wanted) {
        float ratio = wanted.aspectRatio();
        int width = array.width();
        int height = array.height();
        if ((float) width / height > ratio) {
            width = Math.round(height * ratio);
        } else {
            height = Math.round(width / ratio);
        }
        int left = array.left + (array.width() - width) / 2;
        int top = array.top + (array.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    public static class SizeSelection {
        private final ImageSize pictureSize;
        private final Rect cropSize;

        SizeSelection(ImageSize pictureSize, Rect cropSize) {
            this.pictureSize = pictureSize;
            this.cropSize = cropSize;
        }

        public ImageSize getPictureSize() {
            return pictureSize;
        }

        public Rect getCropSize() {
            return cropSize;
        }

        @Override
        public String toString() {
            return "picture " + pictureSize + ", crop " + cropSize;
        }
    }
}
