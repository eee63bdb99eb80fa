package app.portrait;

import static app.portrait.CaptureFixtures.config;
import static app.portrait.CaptureFixtures.frame;
import static app.portrait.CaptureFixtures.params;
import static app.portrait.CaptureFixtures.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.bokeh.PanoramaImageProcessor;
import app.camera.process.ImagePipeline;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageSize;
import app.camera3.DialogManager.DialogState;

/**
 * The AI super portrait, super resolution, lens distortion correction and panorama processors
 * each hand on the image their engine (the vendor stand-in) made of their frames. UW fusion runs
 * in ImageSaversTest through the fusion saver. Needs the native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessorsTest {

    private final CaptureFixtures.Processed processed = new CaptureFixtures.Processed();

    private static final byte[] NV21 = {1, 2, 3, 4, 5, 6};

    /** Start parameters of a 2x2 frame, as the savers fill them from the frame. */
    private static HashMap<Short, Object> params2x2() {
        return params(-255, 2, -254, 2, -253, 2, -252, "tuning",
                -510, config(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK,
                        CameraCharacteristics.SENSOR_ORIENTATION, 90,
                        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4, 3)),
                -251, 1.0f, -509, new Rect(0, 0, 4, 3), -511, new Face[0]);
    }

    private void run(ImageProcessor processor) throws Exception {
        processed.run(processor, params2x2(), frame(2, 2, 1000L), NV21.clone());
        assertEquals(true, processed.info.get((short) -767));
    }

    @Test
    public void aiSuperPortraitHandsOnTheFrameItProcessedInPlace() throws Exception {
        run(new AISuperPortraitProcessor(processed, null));

        assertEquals(AISuperPortraitProcessor.algorithmKey, processed.info.get((short) -4095));
        assertEquals(new Size(2, 2), processed.info.get((short) -1023));
        assertArrayEquals(NV21, processed.image);
    }

    @Test
    public void superResolutionBelowTwoTimesZoomHandsOnTheImageDoubled() throws Exception {
        run(new SuperResolutionProcessor(processed, null));

        assertEquals(SuperResolutionProcessor.sLock, processed.info.get((short) -4095));
        assertEquals(new Size(4, 4), processed.info.get((short) -1023));
        assertEquals(4, processed.info.get((short) -1022));
        assertArrayEquals(new byte[] {1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4,
                5, 6, 5, 6, 5, 6, 5, 6}, processed.image);
    }

    @Test
    public void distortionCorrectionHandsOnTheCorrectedFrame() throws Exception {
        run(new LdcImageProcessor(processed, null));

        assertEquals(LdcImageProcessor.MARKER, processed.info.get((short) -4095));
        assertArrayEquals(NV21, processed.image);
    }

    /**
     * The panorama engine finds no sweep in the frames, so the last frame is handed on and the
     * saver saves it as a JPEG.
     */
    @Test
    public void panoramaSaverSavesTheLastFrameWhenNothingWasStitched() throws Exception {
        CaptureFixtures.SavingSession saves = new CaptureFixtures.SavingSession();
        PanoramaImageProcessor saver = new PanoramaImageProcessor(new ImagePipeline(),
                new Rect(0, 0, 64, 48), MoreExecutors.directExecutor(), saves.session(1),
                DialogState.CLOCKWISE_0, null);
        saver.startSession(params(-255, new ImageSize(64, 48), -254, new PointF(60f, 45f),
                -253, 0, -250, new ImageSize(320, 240)));
        saver.onCaptureStart();
        for (long t = 1000L; t <= 2000L; t += 1000L) {
            saver.onYuvReady(new byte[64 * 48 * 3 / 2],
                    new YuvToProcess(64, 48, t, Futures.immediateFuture(result(100))));
        }
        saver.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        Bitmap jpeg = BitmapFactory.decodeByteArray(saves.saved.get(0), 0, saves.saved.get(0).length);
        assertEquals(64, jpeg.getWidth());
        assertEquals(48, jpeg.getHeight());
    }
}
