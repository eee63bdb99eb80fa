/*
 * Drives PanoBurstSession through one start and stop. A StandInCameraSession and a VideoSession
 * share one JPEG ImageReader, so frames the camera side writes reach the session's input. A
 * FrameSink comes back from the processor factory to record the arguments and frames it receives.
 * The test reads the shared frameCounter provider once during the sweep and again after the
 * listener finishes.
 */
package app.camera.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.ImageFormat;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.camera2.CameraControl;
import app.capture.StandInCameraSession;
import app.capture.StandInCameraSession.BurstRecord;
import app.capture.StandInCameraSession.FrameSink;
import app.frame.ImageReader;
import frame.ImageReaderFactory;
import app.surface.VideoSession;
import camera.burst.BurstController;
import flow.FrameQueue;
import logging.LogFactory;
import observable.BooleanValueProvider;
import observable.Settings2;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;

/**
 * A panorama sweep: the burst session hands the panorama arguments to the processor, streams
 * frames into it at the locked exposure until stopped, and resets the frame counter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class PanoBurstSessionTest {

    @Test
    public void sweepStreamsFramesUntilStopped() throws Exception {
        // The same reader is handed to both sessions below; that sharing is what links camera
        // output to the burst's input.
        final ImageReader jpeg = ImageReaderFactory.create(640, 480, ImageFormat.JPEG, 5);
        StandInCameraSession standIn = new StandInCameraSession(jpeg);
        VideoSession frames = new VideoSession(standIn.lifetime, jpeg, new FrameQueue<>(), new BooleanValueProvider<>(0));
        FrameSink processor = new FrameSink();
        BooleanValueProvider<Integer> frameCounter = new BooleanValueProvider<>(0);
        // The processor factory ignores all four of its arguments and always returns the same
        // FrameSink, so the test can inspect it afterwards.
        PanoBurstSession pano = new PanoBurstSession(
                new camera.capture2.CaptureSession(LogFactory.getDefault(), Executors::newSingleThreadExecutor),
                standIn.server.getHandle(), standIn.requests,
                frames.getInput(), frames.getMetadata(), frames.getFormat(),
                Settings2.of(200), Settings2.of(0), Settings2.of(10000000L),
                Settings2.of(new CameraControl.FocusState(0.5f, false, true)),
                (mode, listener, state, activity) -> processor, () -> { }, frameCounter, null);
        BurstRecord listener = new BurstRecord();

        // The params are mostly nulls, zeros and false; the File given here is what the test later
        // expects to find in the processor's arguments.
        pano.startBurst(new PanoBurstParams("0", "1", "pano", 90, null, new File("/tmp/pano"), null, null, null,
                0f, 0f, false, null, null, 0, null, null, null), () -> listener, null);
        // Waits for frames to arrive before reading the arguments, so the processor has been set
        // up by then.
        assertTrue(processor.frames.await(10, TimeUnit.SECONDS));
        // The output path from the params reaches the processor under the short key given here.
        assertEquals("/tmp/pano", processor.args.get((short) -249));
        assertEquals(Integer.MAX_VALUE, (int) frameCounter.get());
        pano.stop();

        // The listener completes only after stop; started together with ErrorCode.NONE shows a
        // normal run.
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertTrue(listener.started);
        assertEquals(BurstController.ErrorCode.NONE, listener.code);
        assertEquals(0, (int) frameCounter.get());
        standIn.close();
    }
}
