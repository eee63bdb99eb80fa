package app.portrait;

import static app.portrait.CaptureFixtures.config;
import static app.portrait.CaptureFixtures.frame;
import static app.portrait.CaptureFixtures.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;

import com.arcsoft.common.SpotType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * A portrait frame goes through a registered processor to the portrait engine (the vendor
 * stand-in) and comes back with the blur level of the capture. Needs the native stand-ins
 * (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleCamPortraitProcessorTest {

    @Test
    public void portraitFrameComesBackWithItsBlurLevel() throws Exception {
        CaptureFixtures.Processed processed = new CaptureFixtures.Processed();
        int registered = ProcessorRegistry.processors.size();
        SingleCamPortraitProcessor processor = new SingleCamPortraitProcessor(processed, 1);
        assertEquals(registered + 1, ProcessorRegistry.processors.size());

        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        processed.run(processor, params(-508, config(
                        CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK,
                        CameraCharacteristics.SENSOR_ORIENTATION, 90),
                -509, "product", -507, SpotType.SPOT_TYPE_BLUR.getValue(), -505, 0, -502, 0,
                -506, 5, -254, 4, -253, 2, -510, new Rect(0, 0, 4, 2), -504, 100, -503, false),
                frame(4, 2, 1000L), nv21);

        HashMap<Short, Object> info = processed.info;
        assertEquals(SingleCamPortraitProcessor.LOCK, info.get((short) -4095));
        assertEquals(true, info.get((short) -767));
        assertArrayEquals(nv21, (byte[]) info.get((short) -766));
        // Without tuning data the strength is the user's level times ten.
        assertEquals(50, info.get((short) -760));
        assertEquals(50, info.get((short) -755));
        assertEquals(registered, ProcessorRegistry.processors.size());
    }
}
