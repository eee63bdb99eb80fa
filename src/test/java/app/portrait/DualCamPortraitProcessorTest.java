package app.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

import com.arcsoft.common.SpotType;
import com.google.common.util.concurrent.Futures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.factory.OneCamCharImpl;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageSize;
import app.camera2.CameraControl.CameraRole;
import app.frame.TotalCaptureResultInfo;
import vendortags.CameraVendorKeys;

/**
 * The main and aux frames of a dual camera portrait go through a registered processor to the
 * portrait engine (the vendor stand-in) with the calibration of the logical camera, and the
 * portrait comes back with its depth map and blur level. Needs the native stand-ins
 * (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class DualCamPortraitProcessorTest {

    private static CameraCharacteristics physical() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                .set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 400, 200));
        return characteristics;
    }

    private static YuvToProcess frame(long timestamp, CameraRole role) {
        YuvToProcess yuv = new YuvToProcess(4, 2, timestamp,
                Futures.<TotalCaptureResultInfo>immediateFuture(null));
        yuv.captureStage = role;
        return yuv;
    }

    @Test
    public void mainAndAuxFramesComeBackAsPortraitWithDepth() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("2", physical());
        shadowOf(manager).addCamera("3", physical());
        CameraCharacteristics logical = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(logical);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                "2\u00003\u0000".getBytes(StandardCharsets.UTF_8));
        shadow.set(CameraVendorKeys.calibrationData, new byte[] {1, 2, 3, 4});
        shadowOf(manager).addCamera("0", logical);

        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -508, new OneCamCharImpl(logical));
        params.put((short) -509, "product");
        params.put((short) -501, new ImageSize(4, 2));
        params.put((short) -500, new ImageSize(4, 2));
        params.put((short) -510, new Rect(0, 0, 400, 200));
        params.put((short) -507, SpotType.SPOT_TYPE_BLUR.getValue());
        params.put((short) -505, 0);
        params.put((short) -502, 0);
        params.put((short) -506, 4);
        params.put((short) -504, 100);
        params.put((short) -503, false);

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<byte[]> image = new AtomicReference<>();
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        int registered = ProcessorRegistry.processors.size();
        DualCamPortraitProcessor processor = new DualCamPortraitProcessor(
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
        processor.addFrame(frame(1000L, CameraRole.AUX), new byte[] {10, 10, 10, 10, 10, 10, 10, 10, 100, 100, 100, 100});
        processor.addFrame(frame(1001L, CameraRole.MAIN), new byte[] {30, 30, 30, 30, 30, 30, 30, 30, 100, 100, 100, 100});
        assertTrue(done.await(5, TimeUnit.SECONDS));
        processor.release();

        HashMap<Short, Object> info = result.get();
        assertEquals(DualCamPortraitProcessor.LOCK, info.get((short) -4095));
        assertEquals(true, info.get((short) -767));
        assertArrayEquals(new byte[] {20, 20, 20, 20, 20, 20, 20, 20, 100, 100, 100, 100}, image.get());
        assertEquals(40, info.get((short) -755));
        int depthWidth = (Integer) info.get((short) -765);
        int depthHeight = (Integer) info.get((short) -764);
        assertEquals(depthWidth * depthHeight, ((byte[]) info.get((short) -763)).length);
        assertEquals(registered, ProcessorRegistry.processors.size());
    }
}
