package app.camera.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bokeh.ImageProcessor;
import app.camera.util.AppContext;
import app.camera2.CameraControl;
import app.capture.BurstListener;
import app.frame.CameraCaptureSessionImpl;
import app.frame.CameraDeviceImpl;
import app.frame.CaptureSessionFactory;
import app.frame.ImageFrame;
import app.frame.ImageReader;
import frame.ImageReaderFactory;
import app.frame.TotalCaptureResultInfo;
import app.surface.VideoSession;
import async.CompositeDisposable;
import camera.burst.BurstController;
import flow.FrameQueue;
import frameserver.FrameServer;
import logging.LogFactory;
import observable.BooleanValueProvider;
import observable.Settings2;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.StandInCamera;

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
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        StandInCamera.install(app);
        final AtomicReference<CameraDevice> device = new AtomicReference<>();
        app.getSystemService(CameraManager.class).openCamera("0", new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) { device.set(camera); }
            @Override public void onDisconnected(CameraDevice camera) { }
            @Override public void onError(CameraDevice camera, int error) { }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        final ImageReader jpeg = ImageReaderFactory.create(640, 480, ImageFormat.JPEG, 5);
        final AtomicReference<CameraCaptureSession> session = new AtomicReference<>();
        device.get().createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                Collections.singletonList(new OutputConfiguration(jpeg.getSurface())), Runnable::run,
                new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession s) { session.set(s); }
                    @Override public void onConfigureFailed(CameraCaptureSession s) { }
                }));
        shadowOf(Looper.getMainLooper()).idle();

        CompositeDisposable lifetime = new CompositeDisposable();
        FrameServer server = new FrameServer(lifetime, new CameraCaptureSessionImpl(session.get()));
        VideoSession frames = new VideoSession(lifetime, jpeg, new FrameQueue<>(), new BooleanValueProvider<>(0));
        Processor processor = new Processor();
        BooleanValueProvider<Integer> frameCounter = new BooleanValueProvider<>(0);
        PanoBurstSession pano = new PanoBurstSession(
                new camera.capture2.CaptureSession(LogFactory.getDefault(), Executors::newSingleThreadExecutor),
                server.getHandle(), new CaptureSessionFactory(new CameraDeviceImpl(device.get())),
                frames.getInput(), frames.getMetadata(), frames.getFormat(),
                Settings2.of(200), Settings2.of(0), Settings2.of(10000000L),
                Settings2.of(new CameraControl.FocusState(0.5f, false, true)),
                (mode, listener, state, activity) -> processor, () -> { }, frameCounter, null);
        Listener listener = new Listener();

        pano.startBurst(new PanoBurstParams("0", "1", "pano", 90, null, new File("/tmp/pano"), null, null, null,
                0f, 0f, false, null, null, 0, null, null, null), () -> listener, null);
        assertTrue(processor.frames.await(10, TimeUnit.SECONDS));
        assertEquals("/tmp/pano", processor.args.get((short) -249));
        assertEquals(Integer.MAX_VALUE, (int) frameCounter.get());
        pano.stop();

        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertTrue(listener.started);
        assertEquals(BurstController.ErrorCode.NONE, listener.code);
        assertEquals(0, (int) frameCounter.get());
        lifetime.close();
    }

    private static final class Listener implements BurstListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean started;
        volatile BurstController.ErrorCode code;

        @Override public void startRecording() { started = true; }
        @Override public void onBurstCompleted(BurstController.ErrorCode errorCode) {
            code = errorCode;
            done.countDown();
        }
    }


    /** Takes the sweep's frames; five make a sweep. */
    private static final class Processor implements ImageProcessor {
        final CountDownLatch frames = new CountDownLatch(5);
        volatile HashMap<Short, Object> args;

        @Override public void onSemaphoreReady(Semaphore semaphore) { }
        @Override public void onCaptureStart() { }
        @Override public void onCaptureError() { }
        @Override public void startSession(HashMap<Short, Object> parameters) { args = parameters; }
        @Override public void addFullSizeImage(ImageFrame input, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
            input.close();
            frames.countDown();
        }
        @Override public void close() { }
    }
}
