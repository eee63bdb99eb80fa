package app.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.google.common.util.concurrent.Futures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.factory.OneCamCharImpl;
import app.camera.process.YuvToProcess;
import app.frame.TotalCaptureResultInfo;

/**
 * A padded frame goes through the beautify engine (the vendor stand-in) with its row padding
 * taken off, and the processor hands on the engine's image with its size. Needs the native
 * stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class BeautifyProcessorTest {

    @Test
    public void beautifiedImageIsHandedOnWithoutRowPadding() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                .set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -255, 2);
        params.put((short) -254, 2);
        params.put((short) -510, new OneCamCharImpl(characteristics));
        final PhotoCaptureParameters parameters =
                new PhotoCaptureParameters.PhotoCaptureParametersBuilder().build();
        CameraActivity2 session = (CameraActivity2) Proxy.newProxyInstance(
                CameraActivity2.class.getClassLoader(), new Class<?>[] {CameraActivity2.class},
                (proxy, method, args) -> method.getName().equals("getParameters") ? parameters : null);

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<byte[]> image = new AtomicReference<>();
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        BeautifyProcessor processor = new BeautifyProcessor(new ImageProcessor.ProcessorCallback() {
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
        }, session);
        processor.start(params);
        processor.readyForInputFrame();
        YuvToProcess frame = new YuvToProcess(2, 2, 1000L,
                Futures.<TotalCaptureResultInfo>immediateFuture(null));
        frame.rowStride = 4;
        processor.addFrame(frame, new byte[] {1, 2, 0, 0, 3, 4, 0, 0, 5, 6, 0, 0});
        assertTrue(done.await(5, TimeUnit.SECONDS));
        processor.release();

        assertEquals(BeautifyProcessor.beautifyKey, result.get().get((short) -4095));
        assertEquals(true, result.get().get((short) -767));
        assertEquals(new Size(2, 2), result.get().get((short) -1023));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, image.get());
    }
}
