package app.portrait;

import static app.portrait.CaptureFixtures.characteristics;
import static app.portrait.CaptureFixtures.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

import com.arcsoft.common.SpotType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import app.camera.factory.OneCamCharImpl;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageSize;
import app.camera2.CameraControl.CameraRole;
import vendortags.CameraVendorKeys;

/**
 * The main and aux frames of a dual camera portrait go through a registered processor to the
 * portrait engine (the vendor stand-in) with the calibration of the logical camera, and the
 * portrait comes back with its depth map and blur level. Needs the native stand-ins
 * (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class DualCamPortraitProcessorTest {

    private static YuvToProcess frame(long timestamp, CameraRole role) {
        YuvToProcess yuv = CaptureFixtures.frame(4, 2, timestamp);
        yuv.captureStage = role;
        return yuv;
    }

    @Test
    public void mainAndAuxFramesComeBackAsPortraitWithDepth() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("2", characteristics(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 400, 200)));
        shadowOf(manager).addCamera("3", characteristics(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 400, 200)));
        CameraCharacteristics logical = characteristics(
                CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.SENSOR_ORIENTATION, 90,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA},
                CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                "2\u00003\u0000".getBytes(StandardCharsets.UTF_8),
                CameraVendorKeys.calibrationData, new byte[] {1, 2, 3, 4});
        shadowOf(manager).addCamera("0", logical);

        CaptureFixtures.Processed processed = new CaptureFixtures.Processed();
        int registered = ProcessorRegistry.processors.size();
        DualCamPortraitProcessor processor = new DualCamPortraitProcessor(processed, 2);
        assertEquals(registered + 1, ProcessorRegistry.processors.size());

        processed.run(processor, params(-508, new OneCamCharImpl(logical), -509, "product",
                -501, new ImageSize(4, 2), -500, new ImageSize(4, 2), -510, new Rect(0, 0, 400, 200),
                -507, SpotType.SPOT_TYPE_BLUR.getValue(), -505, 0, -502, 0, -506, 4, -504, 100,
                -503, false),
                frame(1000L, CameraRole.AUX), new byte[] {10, 10, 10, 10, 10, 10, 10, 10, 100, 100, 100, 100},
                frame(1001L, CameraRole.MAIN), new byte[] {30, 30, 30, 30, 30, 30, 30, 30, 100, 100, 100, 100});

        HashMap<Short, Object> info = processed.info;
        assertEquals(DualCamPortraitProcessor.LOCK, info.get((short) -4095));
        assertEquals(true, info.get((short) -767));
        assertArrayEquals(new byte[] {20, 20, 20, 20, 20, 20, 20, 20, 100, 100, 100, 100}, processed.image);
        assertEquals(40, info.get((short) -755));
        int depthWidth = (Integer) info.get((short) -765);
        int depthHeight = (Integer) info.get((short) -764);
        assertEquals(depthWidth * depthHeight, ((byte[]) info.get((short) -763)).length);
        assertEquals(registered, ProcessorRegistry.processors.size());
    }
}
