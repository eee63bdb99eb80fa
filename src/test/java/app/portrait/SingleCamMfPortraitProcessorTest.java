/*
 * Checks a two-frame portrait run from end to end. Each frame is a 4x2 NV21 buffer of 12 bytes: 8
 * luma bytes and 4 chroma bytes. CaptureFixtures builds the parameter map, the processor is fed
 * both frames, and the test then inspects the resulting info map and image. Constructing the
 * processor adds one entry to ProcessorRegistry, and the run is expected to remove it again, so
 * the registry size is compared before and after.
 */
package app.portrait;

import static app.portrait.CaptureFixtures.config;
import static app.portrait.CaptureFixtures.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;

import com.arcsoft.common.SceneType;
import com.arcsoft.common.SpotType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.camera.process.YuvToProcess;

/**
 * The frames of a multi-frame portrait go through a registered processor to the portrait engine
 * (the vendor stand-in, which merges them) and the merged image comes back with the blur level
 * and the scene of the capture. Needs the native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleCamMfPortraitProcessorTest {

    /**
     * Builds a 4x2 fixture frame. Only index 0 is flagged as the first frame of the capture, and
     * captureIndex carries the frame's place in the series.
     */
    private static YuvToProcess frame(long timestamp, int index) {
        YuvToProcess yuv = CaptureFixtures.frame(4, 2, timestamp);
        yuv.firstFrame = index == 0;
        yuv.captureIndex = index;
        return yuv;
    }

    @Test
    public void mergedPortraitComesBackWithItsBlurLevelAndScene() throws Exception {
        CaptureFixtures.Processed processed = new CaptureFixtures.Processed();
        // The size is read before construction so that the later checks count only this processor,
        // whatever else is already registered.
        int registered = ProcessorRegistry.processors.size();
        SingleCamMfPortraitProcessor processor = new SingleCamMfPortraitProcessor(processed, 2);
        assertEquals(registered + 1, ProcessorRegistry.processors.size());

        // Two frames are fed, as many as the count given to the constructor. Each frame is
        // followed by its own NV21 bytes.
        processed.run(processor, params(-508, config(
                        CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK,
                        CameraCharacteristics.SENSOR_ORIENTATION, 90),
                -509, "product", -507, SpotType.SPOT_TYPE_BLUR.getValue(), -505, 0, -502, 0,
                -506, 3, -254, 4, -253, 2, -510, new Rect(0, 0, 4, 2), -504, 800,
                -503, SceneType.SCENE_NIGHT),
                frame(1000L, 0), new byte[] {10, 10, 10, 10, 10, 10, 10, 10, 100, 100, 100, 100},
                frame(2000L, 1), new byte[] {30, 30, 30, 30, 30, 30, 30, 30, 100, 100, 100, 100});

        HashMap<Short, Object> info = processed.info;
        assertEquals(SingleCamMfPortraitProcessor.LOCK, info.get((short) -4095));
        assertEquals(true, info.get((short) -767));
        // Worked example: luma 10 and 30 become 20 in all eight luma bytes, while the four chroma
        // bytes are 100 in both inputs and stay 100.
        assertArrayEquals(new byte[] {20, 20, 20, 20, 20, 20, 20, 20, 100, 100, 100, 100}, processed.image);
        assertEquals(30, info.get((short) -755));
        assertEquals(SceneType.SCENE_NIGHT.getValue(), info.get((short) -756));
        // Back to the starting size, so the processor is no longer registered once the run has
        // finished.
        assertEquals(registered, ProcessorRegistry.processors.size());
    }
}
