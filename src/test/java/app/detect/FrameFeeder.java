package app.detect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.camera2.CameraControl.PreviewFrameInfo;

/**
 * Feeds one preview frame to a running detector and waits (idling the main looper, where some
 * detectors report) until it reports a result or an error.
 */
class FrameFeeder implements ImageDetector.DetectorCallback {
    /** A 2x2 NV21 frame: one very dark pixel, two very bright ones. */
    static final byte[] SMALL_FRAME = {0, 100, (byte) 250, (byte) 250, 0, 0};

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile HashMap<Short, Object> result;

    static PreviewFrameInfo nv21Info(int size) {
        return new PreviewFrameInfo(1000L, 0, size, size, size, ImageFormat.NV21, new Rect(0, 0, size, size));
    }

    /** Starts the detector, feeds it the frame, waits for its report, releases it and returns the result. */
    HashMap<Short, Object> feed(ImageDetector detector, byte[] frame, PreviewFrameInfo info) throws InterruptedException {
        detector.start();
        detector.onFrame(frame, info);
        long deadline = System.currentTimeMillis() + 10000;
        while (done.getCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("detector reported nothing", done.getCount() == 0);
        detector.release();
        return result;
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onError(int i) {
        done.countDown();
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onResult(HashMap<Short, Object> info) {
        result = info;
        done.countDown();
    }
}
