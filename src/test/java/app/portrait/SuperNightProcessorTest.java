/*
 * Feeds a two-frame burst through a night processor and checks the merged image and two info
 * entries it hands on. Each frame is a 2x2 NV21 buffer of 6 bytes: 4 luma bytes and 2 chroma
 * bytes.
 */
package app.portrait;

import static app.portrait.CaptureFixtures.config;
import static app.portrait.CaptureFixtures.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.camera.process.YuvToProcess;

/**
 * The night processor hands on the image the night engine (the vendor stand-in) made of all the
 * frames of the burst. Needs the native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuperNightProcessorTest {

    /**
     * Sets the same fixed gains on every frame, so the two frames differ only in timestamp, first
     * and last flags, and pixel bytes.
     */
    private static YuvToProcess frame(long timestamp, boolean first, boolean last) {
        YuvToProcess yuv = CaptureFixtures.frame(2, 2, timestamp);
        yuv.firstFrame = first;
        yuv.lastFrame = last;
        yuv.sensorGain = 2.0f;
        yuv.ispGain = 1.5f;
        yuv.adrcGain = 1.0f;
        return yuv;
    }

    @Test
    public void mergedImageOfTheBurstIsHandedOn() throws Exception {
        CaptureFixtures.Processed processed = new CaptureFixtures.Processed();
        // The first frame has only firstFrame set and the second has only lastFrame set, which
        // makes the pair one complete burst.
        processed.run(new SuperNightProcessor(processed, 2), params(
                -253, config(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK),
                -254, "tuning", -252, 800, -255, 2),
                frame(1000L, true, false), new byte[] {10, 10, 10, 10, 100, 100},
                frame(2000L, false, true), new byte[] {30, 30, 30, 30, 100, 100});

        assertEquals(SuperNightProcessor.sLock, processed.info.get((short) -4095));
        assertEquals(true, processed.info.get((short) -767));
        // Luma 10 and 30 become 20 in the merged image, and the two chroma bytes keep 100.
        assertArrayEquals(new byte[] {20, 20, 20, 20, 100, 100}, processed.image);
    }
}
