package app.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;

import com.google.common.util.concurrent.Futures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.factory.OneCamCharImpl;
import app.camera.process.YuvToProcess;
import app.frame.TotalCaptureResultInfo;

/**
 * The night processor hands on the image the night engine (the vendor stand-in) made of all the
 * frames of the burst. Needs the native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuperNightProcessorTest {

    private static YuvToProcess frame(long timestamp, boolean first, boolean last) {
        YuvToProcess yuv = new YuvToProcess(2, 2, timestamp,
                Futures.<TotalCaptureResultInfo>immediateFuture(null));
        yuv.firstFrame = first;
        yuv.lastFrame = last;
        yuv.sensorGain = 2.0f;
        yuv.ispGain = 1.5f;
        yuv.adrcGain = 1.0f;
        return yuv;
    }

    @Test
    public void mergedImageOfTheBurstIsHandedOn() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                .set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -253, new OneCamCharImpl(characteristics));
        params.put((short) -254, "tuning");
        params.put((short) -252, 800);
        params.put((short) -255, 2);

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<byte[]> image = new AtomicReference<>();
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        SuperNightProcessor processor = new SuperNightProcessor(
                new ImageProcessor.ProcessorCallback() {
                    @Override
                    public void onImageProcessed(byte[] processed, HashMap<Short, Object> info) {
                        image.set(processed);
                        result.set(info);
                        done.countDown();
                    }

                    @Override
                    public void onError(int errorCode) {
                        done.countDown();
                    }
                }, 2);
        processor.start(params);
        processor.readyForInputFrame();
        processor.addFrame(frame(1000L, true, false), new byte[] {10, 10, 10, 10, 100, 100});
        processor.addFrame(frame(2000L, false, true), new byte[] {30, 30, 30, 30, 100, 100});
        assertTrue(done.await(5, TimeUnit.SECONDS));
        processor.release();

        assertEquals(SuperNightProcessor.sLock, result.get().get((short) -4095));
        assertEquals(true, result.get().get((short) -767));
        assertArrayEquals(new byte[] {20, 20, 20, 20, 100, 100}, image.get());
    }
}
