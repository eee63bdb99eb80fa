package camera.burst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.ImageFormat;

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
import flow.FrameQueue;
import logging.LogFactory;
import observable.BooleanValueProvider;
import observable.Settings2;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;

/**
 * A held shutter: the burst taker streams camera frames into the processor until it is stopped,
 * then reports a complete burst.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class BurstTakerTest {

    @Test
    public void heldShutterTakesASeries() throws Exception {
        final ImageReader jpeg = ImageReaderFactory.create(640, 480, ImageFormat.JPEG, 5);
        StandInCameraSession standIn = new StandInCameraSession(jpeg);
        VideoSession frames = new VideoSession(standIn.lifetime, jpeg, new FrameQueue<>(), new BooleanValueProvider<>(0));
        FrameSink processor = new FrameSink();
        BooleanValueProvider<Integer> ringSize = new BooleanValueProvider<>(0);
        // The processor factory ignores its mode, listener, state and activity arguments and
        // always returns the test's FrameSink.
        BurstTaker taker = new BurstTaker(
                new camera.capture2.CaptureSession(LogFactory.getDefault(), Executors::newSingleThreadExecutor),
                standIn.server.getHandle(), standIn.requests,
                frames.getInput(), frames.getMetadata(), frames.getFormat(),
                Settings2.of(2), Settings2.of(100), Settings2.of(5000L), Settings2.of(true),
                (mode, listener, state, activity) -> processor, () -> { },
                ringSize, new BooleanValueProvider<>(false));
        BurstRecord listener = new BurstRecord();

        // The listener supplier always returns the same BurstRecord, so the test can check what
        // the burst reported on it.
        taker.startBurst(new CameraControl.PhotoRequest("burst", 0, null, null, null, null, null, 1f, 0f,
                CameraControl.PhotoRequest.CaptureMode.NORMAL, false), () -> listener, null);
        assertTrue(processor.frames.await(10, TimeUnit.SECONDS));
        // Checked while frames are still streaming, before stop is called.
        assertEquals(Integer.MAX_VALUE, (int) ringSize.get());
        taker.stop();

        // Completion is awaited after stop, because the burst only ends once it has been stopped.
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertTrue(listener.started);
        assertEquals(BurstController.ErrorCode.NONE, listener.code);
        assertEquals(0, (int) ringSize.get());
        standIn.close();
    }
}
