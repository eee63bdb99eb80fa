/*
 * Checks that the beautify processor strips row padding before the engine sees the frame, and that
 * it hands on its key, flag and image size in the info. Also checks that a video session turns off
 * four photo processors.
 */
package app.portrait;

import static app.portrait.CaptureFixtures.config;
import static app.portrait.CaptureFixtures.frame;
import static app.portrait.CaptureFixtures.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.camera.CameraActivity2;
import app.camera.RecordingConfig;
import app.camera.process.YuvToProcess;

/**
 * A padded frame goes through the beautify engine (the vendor stand-in) with its row padding
 * taken off, and the processor hands on the engine's image with its size. Needs the native
 * stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
public class BeautifyProcessorTest {

    @Test
    public void beautifiedImageIsHandedOnWithoutRowPadding() throws Exception {
        CaptureFixtures.Processed processed = new CaptureFixtures.Processed();
        BeautifyProcessor processor = new BeautifyProcessor(processed,
                CaptureFixtures.session((method, args) -> null));
        // Width 2 with a row stride of 4 leaves two padding bytes per row. Two luma rows plus one
        // chroma row of 4 bytes make 12 bytes, of which 2 x 2 x 3/2 = 6 are pixels.
        YuvToProcess frame = frame(2, 2, 1000L);
        frame.rowStride = 4;
        // The start parameters are key and value pairs, and the frame and its bytes follow as a
        // further pair.
        processed.run(processor, params(-255, 2, -254, 2,
                -510, config(CameraCharacteristics.SENSOR_ORIENTATION, 90)),
                frame, new byte[] {1, 2, 0, 0, 3, 4, 0, 0, 5, 6, 0, 0});

        assertEquals(BeautifyProcessor.beautifyKey, processed.info.get((short) -4095));
        assertEquals(true, processed.info.get((short) -767));
        assertEquals(new Size(2, 2), processed.info.get((short) -1023));
        // The padding zeros are gone and the pixel bytes keep their order.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, processed.image);
    }

    @Test
    public void videoSessionTurnsPhotoProcessingOff() {
        // Only getParameters is answered, with a recording config instead of photo parameters;
        // every other call gets the fixture defaults.
        CameraActivity2 videoSession = CaptureFixtures.session((method, args) ->
                "getParameters".equals(method) ? new RecordingConfig.Builder().build() : null);
        assertFalse(BeautifyProcessor.isEnabledFor(videoSession));
        assertFalse(AISuperPortraitProcessor.isEnabledFor(videoSession));
        assertFalse(LdcImageProcessor.isCorrectionEnabled(videoSession));
        assertFalse(SuperResolutionProcessor.supportsSuperResolution(videoSession));
    }
}
