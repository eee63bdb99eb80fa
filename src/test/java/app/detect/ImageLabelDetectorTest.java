package app.detect;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import app.camera2.CameraControl.PreviewFrameInfo;

/**
 * A running NV21 preview frame goes to the image labeler (the ML Kit stand-in, which has no model
 * and finds no label) and the detector reports the labels with the frame they came from.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLabelDetectorTest {

    @Test
    public void labelsAreReportedWithTheirFrame() throws Exception {
        FrameFeeder feeder = new FrameFeeder();
        PreviewFrameInfo info = FrameFeeder.nv21Info(2);
        HashMap<Short, Object> result = feeder.feed(new ImageLabelDetector(feeder, new HashMap<Short, Object>()),
                FrameFeeder.SMALL_FRAME, info);

        assertTrue(((List<?>) result.get((short) -255)).isEmpty());
        assertSame(info, result.get((short) -254));
    }
}
