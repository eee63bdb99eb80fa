package app.camera2;

import android.util.Pair;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;

import app.camera.util.ImageSize;

/**
 * Picks the preview buffer size of a camera for a picture size: the largest preview size of the
 * picture's aspect ratio that fits in 1920x1080, else the fitting size of the nearest ratio, else
 * the smallest size. Slow-motion capture picks among the high-speed video sizes instead.
 */
public class SessionHandle {
    private static final int MAX_LONG_SIDE = 1920;
    private static final int MAX_SHORT_SIDE = 1080;

    private final CameraConfig config;

    public SessionHandle(CameraConfig config) {
        this.config = config;
    }

    public ImageSize selectPreviewBufferSize(OneCameraCaptureSetting.CaptureMode mode, ImageSize pictureSize,
                                             boolean highSpeed) {
        List<ImageSize> candidates = new ArrayList<>();
        if (highSpeed) {
            for (Pair<ImageSize, Range<Integer>> entry : config.getHighSpeedVideoSizes()) {
                candidates.add(entry.first);
            }
        } else {
            candidates.addAll(config.getPreviewSizes());
        }
        float target = ratio(pictureSize);
        ImageSize best = null;
        float bestDiff = Float.MAX_VALUE;
        ImageSize smallest = null;
        for (ImageSize size : candidates) {
            if (smallest == null || size.area() < smallest.area()) {
                smallest = size;
            }
            if (size.getLongSide() > MAX_LONG_SIDE || size.getShortSide() > MAX_SHORT_SIDE) {
                continue;
            }
            float diff = Math.abs(ratio(size) - target);
            if (diff < 0.01f) {
                diff = 0f;
            }
            if (best == null || diff < bestDiff || (diff == bestDiff && size.area() > best.area())) {
                best = size;
                bestDiff = diff;
            }
        }
        return best != null ? best : smallest;
    }

    private static float ratio(ImageSize size) {
        return (float) size.getLongSide() / size.getShortSide();
    }
}
