package app.detect;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * On a phone without the feature that loads the dynamic range checker library (HDR night in app
 * runs the detector all the same), a frame gets a result without a measure instead of killing the
 * detector's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HdrImageDetectorWithoutLibraryTest {

    @Test
    public void frameIsReportedWithoutMeasure() throws Exception {
        FrameFeeder feeder = new FrameFeeder();
        HashMap<Short, Object> result = feeder.feed(new HdrImageDetector(feeder, new HashMap<Short, Object>()),
                new byte[6], FrameFeeder.nv21Info(2));
        assertNull(result.get((short) -255));
    }
}
