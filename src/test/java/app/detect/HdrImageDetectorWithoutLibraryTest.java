package app.detect;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera2.CameraControl.PreviewFrameInfo;

/**
 * On a phone without the feature that loads the dynamic range checker library (HDR night in app
 * runs the detector all the same), a frame gets a result without a measure instead of killing the
 * detector's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HdrImageDetectorWithoutLibraryTest {

    @Test
    public void frameIsReportedWithoutMeasure() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        HdrImageDetector detector = new HdrImageDetector(new ImageDetector.DetectorCallback() {
            @Override
            public void onStopped() {
            }

            @Override
            public void onError(int i) {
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
        detector.onFrame(new byte[6], new PreviewFrameInfo(1000L, 0, 2, 2, 2, ImageFormat.NV21, new Rect(0, 0, 2, 2)));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        detector.release();
        assertNull(result.get().get((short) -255));
    }
}
