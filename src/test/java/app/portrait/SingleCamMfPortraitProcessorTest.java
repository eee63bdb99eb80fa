package app.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;

import com.arcsoft.common.SceneType;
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
 * The frames of a multi-frame portrait go through a registered processor to the portrait engine
 * (the vendor stand-in, which merges them) and the merged image comes back with the blur level
 * and the scene of the capture. Needs the native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleCamMfPortraitProcessorTest {

    private static YuvToProcess frame(long timestamp, int index) {
        YuvToProcess yuv = new YuvToProcess(4, 2, timestamp,
                Futures.<TotalCaptureResultInfo>immediateFuture(null));
        yuv.firstFrame = index == 0;
        yuv.captureIndex = index;
        return yuv;
    }

    @Test
    public void mergedPortraitComesBackWithItsBlurLevelAndScene() throws Exception {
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
        params.put((short) -506, 3);
        params.put((short) -254, 4);
        params.put((short) -253, 2);
        params.put((short) -510, new Rect(0, 0, 4, 2));
        params.put((short) -504, 800);
        params.put((short) -503, SceneType.SCENE_NIGHT);

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<byte[]> image = new AtomicReference<>();
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        int registered = ProcessorRegistry.processors.size();
        SingleCamMfPortraitProcessor processor = new SingleCamMfPortraitProcessor(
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
        assertEquals(registered + 1, ProcessorRegistry.processors.size());

        processor.start(params);
        processor.readyForInputFrame();
        processor.addFrame(frame(1000L, 0), new byte[] {10, 10, 10, 10, 10, 10, 10, 10, 100, 100, 100, 100});
        processor.addFrame(frame(2000L, 1), new byte[] {30, 30, 30, 30, 30, 30, 30, 30, 100, 100, 100, 100});
        assertTrue(done.await(5, TimeUnit.SECONDS));
        processor.release();

        HashMap<Short, Object> info = result.get();
        assertEquals(SingleCamMfPortraitProcessor.LOCK, info.get((short) -4095));
        assertEquals(true, info.get((short) -767));
        assertArrayEquals(new byte[] {20, 20, 20, 20, 20, 20, 20, 20, 100, 100, 100, 100}, image.get());
        assertEquals(30, info.get((short) -755));
        assertEquals(SceneType.SCENE_NIGHT.getValue(), info.get((short) -756));
        assertEquals(registered, ProcessorRegistry.processors.size());
    }
}
