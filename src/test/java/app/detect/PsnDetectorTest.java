package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.camera2.CameraControl.PreviewFrameInfo;

/**
 * A running preview frame goes with its exposure to the low-light solver (the vendor stand-in,
 * which finds no low-light scene) and the detector reports whether to take a multi-frame shot.
 */
@RunWith(RobolectricTestRunner.class)
public class PsnDetectorTest {

    @Test
    public void frameIsReportedWithTheMultiFrameDecision() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        final AtomicInteger error = new AtomicInteger();
        HashMap<Short, Object> config = new HashMap<>();
        config.put((short) -511, "2");
        PsnDetector detector = new PsnDetector(new ImageDetector.DetectorCallback() {
            @Override
            public void onStopped() {
            }

            @Override
            public void onError(int i) {
                error.set(i);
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
        }, config);
        detector.start();
        PreviewFrameInfo info = new PreviewFrameInfo(1000L, 0, 2, 2, 2, ImageFormat.NV21,
                new Rect(0, 0, 2, 2));
        info.isoValue = 400;
        info.exposureTime = 10000000L;
        detector.onFrame(new byte[] {0, 100, (byte) 250, (byte) 250, 0, 0}, info);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        detector.release();

        assertEquals(0, error.get());
        assertEquals(false, result.get().get((short) -255));
    }
}
