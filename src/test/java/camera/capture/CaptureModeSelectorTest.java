package camera.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import camera.capture.CaptureModeSelector.CaptureMode;

import org.junit.Test;

public class CaptureModeSelectorTest {

    @Test
    public void codeIsOrdinalPlusOneAndOthersAreAbsent() {
        for (CaptureMode mode : CaptureMode.values()) {
            assertEquals(mode, CaptureMode.fromCode(mode.ordinal() + 1).get());
        }
        assertFalse(CaptureMode.fromCode(0).isPresent());
        assertFalse(CaptureMode.fromCode(CaptureMode.values().length + 1).isPresent());
    }
}
