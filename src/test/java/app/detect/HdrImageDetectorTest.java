package app.detect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera2.CameraControl.PreviewFrameInfo;

import standin.host.HostFeatures;

/**
 * A running preview frame is measured by the dynamic range checker (the vendor stand-in) and the
 * detector reports the measure with the frame's ISO and face count. Needs the native stand-ins
 * (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class HdrImageDetectorTest {

    @Test
    public void frameMeasureIsReportedWithIsoAndFaceCount() throws Exception {
        HostFeatures.declare(RuntimeEnvironment.getApplication(), "com.hmdglobal.feature.camera.AUTO_NIGHT_IN_HAL_SUPPORTED");
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        HdrImageDetector detector = new HdrImageDetector(new ImageDetector.DetectorCallback() {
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
        info.isoValue = 400;
        info.faceCount = 1;
        detector.onFrame(new byte[] {0, 100, (byte) 250, (byte) 250, 0, 0}, info);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        detector.release();

        // A quarter of the pixels is very dark, half of them very bright.
        assertArrayEquals(new int[] {250, 250, 500, 500}, (int[]) result.get().get((short) -255));
        assertEquals(400, result.get().get((short) -254));
        assertEquals(1, result.get().get((short) -253));
    }
}
