package app.detect;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera2.CameraControl.PreviewFrameInfo;

/**
 * A running NV21 preview frame goes to the image labeler (the ML Kit stand-in, which has no model
 * and finds no label) and the detector reports the labels with the frame they came from.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLabelDetectorTest {

    @Test
    public void labelsAreReportedWithTheirFrame() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        ImageLabelDetector detector = new ImageLabelDetector(new ImageDetector.DetectorCallback() {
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
                result.set(info);
                done.countDown();
            }
        }, new HashMap<Short, Object>());
        detector.start();
        PreviewFrameInfo info = new PreviewFrameInfo(1000L, 0, 2, 2, 2, ImageFormat.NV21,
                new Rect(0, 0, 2, 2));
        detector.onFrame(new byte[] {0, 100, (byte) 250, (byte) 250, 0, 0}, info);
        for (int i = 0; i < 50 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.await(1, TimeUnit.SECONDS));
        detector.release();

        assertTrue(((List<?>) result.get().get((short) -255)).isEmpty());
        assertSame(info, result.get().get((short) -254));
    }
}
