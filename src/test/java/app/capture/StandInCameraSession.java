/*
 * Brings up camera "0" for capture tests through the platform CameraManager, idling Robolectric's
 * main looper so the open and configure callbacks land before their results are read. The opened
 * device and session are then wrapped in the app's request factory and frame server. What must be
 * torn down is tied to one CompositeDisposable and a lazily started reader thread, and close()
 * releases both. Static helpers stream the camera into a surface on a background thread, build a
 * video burst taker that starts such a stream once recording begins, answer feature queries from a
 * list of names, and record burst callbacks and incoming frames with latches a test can wait on.
 */
package app.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import app.bokeh.ImageProcessor;
import app.burst.SurfaceProvider;
import app.burst.VideoBurstTakerImpl;
import app.camera.CameraActivity2;
import app.camera2.CameraControl;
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
import camera.burst.CameraPipeline;
import frameserver.FrameServer;
import logging.LogFactory;
import observable.BooleanValueProvider;
import pool.FairPermitPool;
import router.FrameRouter;
import standin.camera.StandInCamera;

/**
 * Opens the stand-in camera "0" and a capture session on the given readers, as the capture tests
 * drive it: its frame server, request factory and reader pipelines live until {@link #close()}.
 */
public final class StandInCameraSession {
    /**
     * Robolectric's application for the running test; the camera is installed into it and opened
     * through its CameraManager.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handed to the FrameServer and to every FairPermitPool made by pipelines(), so one close()
     * ends them all.
     */
    public final CompositeDisposable lifetime = new CompositeDisposable();
    public final FrameServer server;
    public final CaptureSessionFactory requests;
    /**
     * Started on the first pipelines() call and shared by every router made afterwards; it stays
     * null if pipelines() is never called.
     */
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
        // onOpened is posted to the main looper; idling runs it now, otherwise opened.get() below
        // would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        List<OutputConfiguration> configs = new ArrayList<>();
        // One output per reader, in argument order; with no readers the session is configured with
        // an empty list.
        for (ImageReader output : outputs) {
            configs.add(new OutputConfiguration(output.getSurface()));
        }
        final AtomicReference<CameraCaptureSession> session = new AtomicReference<>();
        // Runnable::run runs the session callbacks on whichever thread delivers them, with no
        // extra hop.
        opened.get().createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configs,
                Runnable::run, new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession s) { session.set(s); }
                    @Override public void onConfigureFailed(CameraCaptureSession s) { }
                }));
        // Idles again so that a configuration callback routed through the main looper has set
        // session before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Both are built only after the device and session exist, since each wraps one of them.
        server = new FrameServer(lifetime, new CameraCaptureSessionImpl(session.get()));
        requests = new CaptureSessionFactory(new CameraDeviceImpl(opened.get()));
    }

    /** The reader's pipelines, with this many frame permits, its frames routed on a reader thread. */
    public PipelineFactory pipelines(ImageReader reader, int permits) {
        // The reader thread is made once; later calls reuse its looper for their routers.
        if (readerThread == null) {
            readerThread = new HandlerThread("reader");
            readerThread.start();
        }
        // Each call makes its own permit pool of the given size, bound to lifetime, and routes the
        // reader's frames on readerThread.
        return new PipelineFactory(new FairPermitPool(permits, lifetime), reader.getSurface(),
                new FrameRouter(reader, new Handler(readerThread.getLooper())));
    }

    public void close() {
        // Lifetime is closed first, then the reader thread quits; quitSafely lets messages already
        // due finish before the looper stops.
        lifetime.close();
        if (readerThread != null) {
            readerThread.quitSafely();
        }
    }

    /**
     * Opens the stand-in back camera and streams into the surface, as a recording's repeating
     * request does; returns once the first frame has reached it.
     */
    public static void stream(Context context, Surface surface) throws Exception {
        StandInCamera.install(context);
        HandlerThread thread = new HandlerThread("camera");
        // Daemon, so this thread, which is never quit, does not keep the JVM running after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        CompletableFuture<CameraDevice> camera = new CompletableFuture<>();
        // Callbacks for this camera arrive on the camera thread's handler rather than the main
        // looper, so no idling is needed here.
        context.getSystemService(CameraManager.class).openCamera("0", new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice opened) { camera.complete(opened); }
            @Override public void onDisconnected(CameraDevice closed) { }
            @Override public void onError(CameraDevice failed, int error) { }
        }, handler);
        // Blocks up to ten seconds for onOpened, throwing TimeoutException if the camera never
        // opens.
        CaptureRequest.Builder request = camera.get(10, TimeUnit.SECONDS).createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        request.addTarget(surface);
        CountDownLatch shot = new CountDownLatch(1);
        camera.get().createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                List.of(new OutputConfiguration(surface)), handler::post, new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession configured) {
                        try {
                            // The repeating request starts only once the session is configured;
                            // its first completed capture releases the latch.
                            configured.setRepeatingRequest(request.build(), new CameraCaptureSession.CaptureCallback() {
                                @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult result) {
                                    shot.countDown();
                                }
                            }, handler);
                        } catch (CameraAccessException e) {
                            // Wrapped as unchecked because the callback cannot throw the checked
                            // exception.
                            throw new IllegalStateException(e);
                        }
                    }
                    @Override public void onConfigureFailed(CameraCaptureSession failed) { }
                }));
        // Waits at most ten seconds; the returned boolean is not checked, so the method also
        // returns if no frame arrived in time.
        shot.await(10, TimeUnit.SECONDS);
    }

    /**
     * A video burst taker whose recordings are of the stand-in back camera: once a recording's
     * recorder has started, the camera streams into its surface (as VideoModule's repeating
     * request does); filming counts down when the first frame has reached it.
     */
    public static VideoBurstTakerImpl filming(Context context, BooleanValueProvider<Boolean> running,
                                              CountDownLatch filming) {
        // Subclasses the real taker, changing only how startBurst builds its listener.
        return new VideoBurstTakerImpl(LogFactory.instance(), running) {
            @Override
            public void startBurst(CameraControl.CaptureInfoBase info, CameraPipeline pipeline, CameraActivity2 activity) {
                // The pipeline's request must be a SurfaceProvider; any other type fails this
                // cast.
                SurfaceProvider recorder = (SurfaceProvider) pipeline.getRequest();
                // The supplied listener forwards to the recorder, so the recorder still gets its
                // own start and completion calls.
                super.startBurst(info, () -> new BurstListener() {
                    @Override public void startRecording() {
                        // The recorder starts before its surface future is waited on, and filming
                        // counts down only after stream() has returned.
                        recorder.startRecording();
                        try {
                            stream(context, recorder.getSurfaceFuture().get());
                        } catch (Exception e) {
                            // Wrapped as unchecked because startRecording declares no checked
                            // exceptions.
                            throw new IllegalStateException(e);
                        }
                        filming.countDown();
                    }
                    @Override public void onBurstCompleted(BurstController.ErrorCode errorCode) {
                        recorder.onBurstCompleted(errorCode);
                    }
                }, activity);
            }
        };
    }

    /** A camera that reports the named optional features (boolean methods) and no other. */
    public static FeatureSupport features(String... supported) {
        // Each boolean method answers whether its name is among supported, so features() with no
        // names answers false to all of them. Any other method gets null, which the proxy turns
        // into a NullPointerException for other primitive return types.
        return (FeatureSupport) Proxy.newProxyInstance(FeatureSupport.class.getClassLoader(),
                new Class<?>[] {FeatureSupport.class}, (proxy, method, args) -> method.getReturnType() == boolean.class
                        ? Arrays.asList(supported).contains(method.getName()) : null);
    }

    /** Hears a burst start and end. */
    public static final class BurstRecord implements BurstListener {
        /**
         * Counted down once, on completion, so a test can wait for the burst's end.
         */
        public final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the burst callbacks may run on a thread other than the test's, which
         * reads these fields.
         */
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
        /**
         * Reaches zero after five frames; later frames leave it at zero.
         */
        public final CountDownLatch frames = new CountDownLatch(5);
        public volatile HashMap<Short, Object> args;

        @Override public void onSemaphoreReady(Semaphore semaphore) { }
        @Override public void onCaptureStart() { }
        @Override public void onCaptureError() { }
        /**
         * Keeps the latest arguments passed to startSession.
         */
        @Override public void startSession(HashMap<Short, Object> parameters) { args = parameters; }
        @Override public void addFullSizeImage(ImageFrame input, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
            // Each frame is closed as soon as it arrives, so the sink holds none.
            input.close();
            frames.countDown();
        }
        @Override public void close() { }
    }
}
