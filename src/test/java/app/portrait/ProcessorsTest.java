package app.portrait;

import static app.portrait.CaptureFixtures.params;
import static app.portrait.CaptureFixtures.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;

import app.bokeh.PanoramaImageProcessor;
import app.camera.process.ImagePipeline;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageSize;
import app.camera3.DialogManager.DialogState;

/**
 * The panorama saver saves the frame it was given when its engine stitched nothing. UW fusion
 * runs in ImageSaversTest through the fusion saver. Needs the native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessorsTest {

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
