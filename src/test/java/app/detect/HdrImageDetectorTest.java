package app.detect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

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
        FrameFeeder feeder = new FrameFeeder();
        PreviewFrameInfo info = FrameFeeder.nv21Info(2);
        info.isoValue = 400;
        info.faceCount = 1;
        HashMap<Short, Object> result = feeder.feed(new HdrImageDetector(feeder, new HashMap<Short, Object>()),
                FrameFeeder.SMALL_FRAME, info);

        // A quarter of the pixels is very dark, half of them very bright.
        assertArrayEquals(new int[] {250, 250, 500, 500}, (int[]) result.get((short) -255));
        assertEquals(400, result.get((short) -254));
        assertEquals(1, result.get((short) -253));
    }
}
