package app.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import app.bokeh.ImageProcessor;
import app.camera.util.AppContext;
import app.frame.CameraCaptureSessionImpl;
import app.frame.CameraDeviceImpl;
import app.frame.CaptureSessionFactory;
import app.frame.ImageFrame;
import app.frame.ImageReader;
import app.frame.TotalCaptureResultInfo;
import app.sensor.FeatureSupport;
import app.surface.PipelineFactory;
import async.CompositeDisposable;
import camera.burst.BurstController;
import frameserver.FrameServer;
import pool.FairPermitPool;
import router.FrameRouter;
import standin.camera.StandInCamera;

/**
 * Opens the stand-in camera "0" and a capture session on the given readers, as the capture tests
 * drive it: its frame server, request factory and reader pipelines live until {@link #close()}.
 */
public final class StandInCameraSession {
    public final Application app = RuntimeEnvironment.getApplication();
    public final CompositeDisposable lifetime = new CompositeDisposable();
    public final FrameServer server;
    public final CaptureSessionFactory requests;
    private HandlerThread readerThread;

    public StandInCameraSession(ImageReader... outputs) throws Exception {
        AppContext.init(app);
        StandInCamera.install(app);
        final AtomicReference<CameraDevice> opened = new AtomicReference<>();
        app.getSystemService(CameraManager.class).openCamera("0", new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) { opened.set(camera); }
            @Override public void onDisconnected(CameraDevice camera) { }
            @Override public void onError(CameraDevice camera, int error) { }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        List<OutputConfiguration> configs = new ArrayList<>();
        for (ImageReader output : outputs) {
            configs.add(new OutputConfiguration(output.getSurface()));
        }
        final AtomicReference<CameraCaptureSession> session = new AtomicReference<>();
        opened.get().createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configs,
                Runnable::run, new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession s) { session.set(s); }
                    @Override public void onConfigureFailed(CameraCaptureSession s) { }
                }));
        shadowOf(Looper.getMainLooper()).idle();
        server = new FrameServer(lifetime, new CameraCaptureSessionImpl(session.get()));
        requests = new CaptureSessionFactory(new CameraDeviceImpl(opened.get()));
    }

    /** The reader's pipelines, with this many frame permits, its frames routed on a reader thread. */
    public PipelineFactory pipelines(ImageReader reader, int permits) {
        if (readerThread == null) {
            readerThread = new HandlerThread("reader");
            readerThread.start();
        }
        return new PipelineFactory(new FairPermitPool(permits, lifetime), reader.getSurface(),
                new FrameRouter(reader, new Handler(readerThread.getLooper())));
    }

    public void close() {
        lifetime.close();
        if (readerThread != null) {
            readerThread.quitSafely();
        }
    }

    /** A camera that reports the named optional features (boolean methods) and no other. */
    public static FeatureSupport features(String... supported) {
        return (FeatureSupport) Proxy.newProxyInstance(FeatureSupport.class.getClassLoader(),
                new Class<?>[] {FeatureSupport.class}, (proxy, method, args) -> method.getReturnType() == boolean.class
                        ? Arrays.asList(supported).contains(method.getName()) : null);
    }

    /** Hears a burst start and end. */
    public static final class BurstRecord implements BurstListener {
        public final CountDownLatch done = new CountDownLatch(1);
        public volatile boolean started;
        public volatile BurstController.ErrorCode code;

        @Override public void startRecording() { started = true; }
        @Override public void onBurstCompleted(BurstController.ErrorCode errorCode) {
            code = errorCode;
            done.countDown();
        }
    }

    /** Takes a burst's frames, closing each, and the session's arguments; five frames make a series. */
    public static final class FrameSink implements ImageProcessor {
        public final CountDownLatch frames = new CountDownLatch(5);
        public volatile HashMap<Short, Object> args;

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
