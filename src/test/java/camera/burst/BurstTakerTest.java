package camera.burst;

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
 * A held shutter: the burst taker streams camera frames into the processor until it is stopped,
 * then reports a complete burst.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class BurstTakerTest {

    @Test
    public void heldShutterTakesASeries() throws Exception {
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
        BooleanValueProvider<Integer> ringSize = new BooleanValueProvider<>(0);
        BurstTaker taker = new BurstTaker(
                new camera.capture2.CaptureSession(LogFactory.getDefault(), Executors::newSingleThreadExecutor),
                server.getHandle(), new CaptureSessionFactory(new CameraDeviceImpl(device.get())),
                frames.getInput(), frames.getMetadata(), frames.getFormat(),
                Settings2.of(2), Settings2.of(100), Settings2.of(5000L), Settings2.of(true),
                (mode, listener, state, activity) -> processor, () -> { },
                ringSize, new BooleanValueProvider<>(false));
        Listener listener = new Listener();

        taker.startBurst(new CameraControl.PhotoRequest("burst", 0, null, null, null, null, null, 1f, 0f,
                CameraControl.PhotoRequest.CaptureMode.NORMAL, false), () -> listener, null);
        assertTrue(processor.series.await(10, TimeUnit.SECONDS));
        assertEquals(Integer.MAX_VALUE, (int) ringSize.get());
        taker.stop();

        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertTrue(listener.started);
        assertEquals(BurstController.ErrorCode.NONE, listener.code);
        assertEquals(0, (int) ringSize.get());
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


    /** Takes the burst's JPEGs; a series is five of them. */
    private static final class Processor implements ImageProcessor {
        final CountDownLatch series = new CountDownLatch(5);

        @Override public void onSemaphoreReady(Semaphore semaphore) { }
        @Override public void onCaptureStart() { }
        @Override public void onCaptureError() { }
        @Override public void startSession(HashMap<Short, Object> parameters) { }
        @Override public void addFullSizeImage(ImageFrame input, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
            input.close();
            series.countDown();
        }
        @Override public void close() { }
    }
}
