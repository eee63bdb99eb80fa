package app.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;

import com.arcsoft.common.SpotType;
import com.google.common.util.concurrent.Futures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
 * A portrait frame goes through a registered processor to the portrait engine (the vendor
 * stand-in) and comes back with the blur level of the capture. Needs the native stand-ins
 * (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleCamPortraitProcessorTest {

    @Test
    public void portraitFrameComesBackWithItsBlurLevel() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                .set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                .set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -508, new OneCamCharImpl(characteristics));
        params.put((short) -509, "product");
        params.put((short) -507, SpotType.SPOT_TYPE_BLUR.getValue());
        params.put((short) -505, 0);
        params.put((short) -502, 0);
        params.put((short) -506, 5);
        params.put((short) -254, 4);
        params.put((short) -253, 2);
        params.put((short) -510, new Rect(0, 0, 4, 2));
        params.put((short) -504, 100);
        params.put((short) -503, false);

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        int registered = ProcessorRegistry.processors.size();
        SingleCamPortraitProcessor processor = new SingleCamPortraitProcessor(
                new ImageProcessor.ProcessorCallback() {
                    @Override
                    public void onImageProcessed(byte[] image, HashMap<Short, Object> info) {
                        result.set(info);
                        done.countDown();
                    }

                    @Override
                    public void onError(int errorCode) {
                        done.countDown();
                    }
                }, 1);
        assertEquals(registered + 1, ProcessorRegistry.processors.size());

        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        processor.start(params);
        processor.readyForInputFrame();
        processor.addFrame(new YuvToProcess(4, 2, 1000L,
                Futures.<TotalCaptureResultInfo>immediateFuture(null)), nv21);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        processor.release();

        HashMap<Short, Object> info = result.get();
        assertEquals(SingleCamPortraitProcessor.LOCK, info.get((short) -4095));
        assertEquals(true, info.get((short) -767));
        assertArrayEquals(nv21, (byte[]) info.get((short) -766));
        // Without tuning data the strength is the user's level times ten.
        assertEquals(50, info.get((short) -760));
        assertEquals(50, info.get((short) -755));
        assertEquals(registered, ProcessorRegistry.processors.size());
    }
}
