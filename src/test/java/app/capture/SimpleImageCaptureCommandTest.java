package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bokeh.ImageProcessor;
import app.camera.defaults.SettingsStore;
import app.camera.util.AppContext;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.frame.CameraCaptureSessionImpl;
import app.frame.CameraDeviceImpl;
import app.frame.CaptureSessionFactory;
import app.frame.ImageFrame;
import app.frame.ImageReader;
import frame.ImageReaderFactory;
import app.frame.TotalCaptureResultInfo;
import app.surface.PipelineFactory;
import async.CompositeDisposable;
import frameserver.FrameServer;
import app.sensor.FeatureSupport;
import pool.FairPermitPool;
import router.FrameRouter;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.StandInCamera;

/**
 * The simple command builds its still request, sends it to the camera and hands the camera's
 * JPEG, with the request's result, to the image processor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class SimpleImageCaptureCommandTest {

    @Test
    public void stillRequestReachesTheCameraAndItsJpegTheProcessor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        StandInCamera.install(app);
        CameraManager manager = app.getSystemService(CameraManager.class);
        final AtomicReference<CameraDevice> device = new AtomicReference<>();
        manager.openCamera("0", new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) { device.set(camera); }
            @Override public void onDisconnected(CameraDevice camera) { }
            @Override public void onError(CameraDevice camera, int error) { }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();

        final ImageReader jpeg = ImageReaderFactory.create(640, 480, ImageFormat.JPEG, 2);
        final AtomicReference<CameraCaptureSession> session = new AtomicReference<>();
        device.get().createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                Collections.singletonList(new OutputConfiguration(jpeg.getSurface())), Runnable::run,
                new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession s) { session.set(s); }
                    @Override public void onConfigureFailed(CameraCaptureSession s) { }
                }));
        shadowOf(Looper.getMainLooper()).idle();

        HandlerThread readerThread = new HandlerThread("reader");
        readerThread.start();
        CompositeDisposable lifetime = new CompositeDisposable();
        FrameServer server = new FrameServer(lifetime, new CameraCaptureSessionImpl(session.get()));
        PipelineFactory pipelines = new PipelineFactory(new FairPermitPool(2, lifetime), jpeg.getSurface(),
                new FrameRouter(jpeg, new Handler(readerThread.getLooper())));
        SettingsStore store = new SettingsStore(app);
        OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.PHOTO,
                new ImageSize(4000, 3000), null, store, noFeatures(), "default_scope", CameraControl.CameraFacing.BACK);

        SimpleImageCaptureCommand command = new SimpleImageCaptureCommand(config(), server.getHandle(),
                new CaptureSessionFactory(new CameraDeviceImpl(device.get())), pipelines, false,
                CameraDevice.TEMPLATE_STILL_CAPTURE, setting);
        Processor processor = new Processor();
        command.run2(value -> { }, processor);

        assertNotNull(processor.frame);
        assertEquals(ImageFormat.JPEG, processor.frame.getFormat());
        TotalCaptureResultInfo result = processor.result.get(5, TimeUnit.SECONDS);
        assertEquals(new Size(320, 240), result.get(CaptureResult.JPEG_THUMBNAIL_SIZE));
        assertEquals(processor.frame.getTimestamp(), (long) result.get(CaptureResult.SENSOR_TIMESTAMP));
        lifetime.close();
        readerThread.quitSafely();
    }

    /** Exposure compensation -12..12 in 1/6 EV; thumbnails 320x240 (4:3) and 256x144. */
    private static CameraConfig config() {
        return (CameraConfig) Proxy.newProxyInstance(CameraConfig.class.getClassLoader(),
                new Class<?>[] {CameraConfig.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMinExposureCompensation": return -12;
                        case "getMaxAeCompensation": return 12;
                        case "getExposureCompensationStep": return 1f / 6;
                        case "getThumbnailSizes": return Arrays.asList(new ImageSize(256, 144), new ImageSize(320, 240));
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** A camera that reports no optional feature. */
    private static FeatureSupport noFeatures() {
        return (FeatureSupport) Proxy.newProxyInstance(FeatureSupport.class.getClassLoader(),
                new Class<?>[] {FeatureSupport.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }


    private static final class Processor implements ImageProcessor {
        ImageFrame frame;
        ListenableFuture<TotalCaptureResultInfo> result;

        @Override public void onSemaphoreReady(Semaphore semaphore) { }
        @Override public void onCaptureStart() { }
        @Override public void onCaptureError() { }
        @Override public void startSession(HashMap<Short, Object> parameters) { }
        @Override public void addFullSizeImage(ImageFrame input, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
            frame = input;
            result = resultFuture;
        }
        @Override public void close() { }
    }
}
