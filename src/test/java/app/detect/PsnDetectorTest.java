package app.detect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.camera2.CameraControl.PreviewFrameInfo;

/**
 * A running preview frame goes with its exposure to the low-light solver (the vendor stand-in,
 * which finds no low-light scene) and the detector reports whether to take a multi-frame shot.
 */
@RunWith(RobolectricTestRunner.class)
public class PsnDetectorTest {

    @Test
    public void frameIsReportedWithTheMultiFrameDecision() throws Exception {
        HashMap<Short, Object> config = new HashMap<>();
        config.put((short) -511, "2");
        FrameFeeder feeder = new FrameFeeder();
        PreviewFrameInfo info = FrameFeeder.nv21Info(2);
        info.isoValue = 400;
        info.exposureTime = 10000000L;
        HashMap<Short, Object> result = feeder.feed(new PsnDetector(feeder, config), FrameFeeder.SMALL_FRAME, info);

        assertEquals(0, feeder.error);
        assertEquals(false, result.get((short) -255));
    }
}
