/*
 * Checks one still capture from start to finish. A StandInCameraSession opens camera "0" with a
 * 640x480 JPEG reader as its only output. A SimpleImageCaptureCommand, built from that session's
 * frame server, request factory and reader pipelines, is run with a Processor that records what it
 * receives. The test expects run2 to have handed a frame to the processor by the time it returns.
 * It then checks that the frame is JPEG, that the capture result's thumbnail size is the 4:3 one,
 * and that the result's sensor timestamp matches the frame's.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bokeh.ImageProcessor;
import app.camera.defaults.SettingsStore;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.frame.ImageFrame;
import app.frame.ImageReader;
import frame.ImageReaderFactory;
import app.frame.TotalCaptureResultInfo;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;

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
        // The same reader backs the session output and the pipeline below, so the JPEG the camera
        // writes comes back through this reader's router.
        final ImageReader jpeg = ImageReaderFactory.create(640, 480, ImageFormat.JPEG, 2);
        StandInCameraSession standIn = new StandInCameraSession(jpeg);
        SettingsStore store = new SettingsStore(standIn.app);
        // PHOTO mode at 4000x3000, which is a 4:3 size. features() with no names makes every
        // boolean feature query answer false.
        OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.PHOTO,
                new ImageSize(4000, 3000), null, store, StandInCameraSession.features(), "default_scope", CameraControl.CameraFacing.BACK);

        SimpleImageCaptureCommand command = new SimpleImageCaptureCommand(config(), standIn.server.getHandle(),
                standIn.requests, standIn.pipelines(jpeg, 2), false,
                CameraDevice.TEMPLATE_STILL_CAPTURE, setting);
        Processor processor = new Processor();
        // The first argument is a no-op; only what reaches the processor is checked.
        command.run2(value -> { }, processor);

        // This is checked right after run2 returns, so the frame must already have been delivered
        // by then.
        assertNotNull(processor.frame);
        assertEquals(ImageFormat.JPEG, processor.frame.getFormat());
        TotalCaptureResultInfo result = processor.result.get(5, TimeUnit.SECONDS);
        // 4000x3000 is 4:3, as is 320x240 from config(), while 256x144 is 16:9, so the 4:3
        // thumbnail is the one expected.
        assertEquals(new Size(320, 240), result.get(CaptureResult.JPEG_THUMBNAIL_SIZE));
        // Equal timestamps tie the delivered JPEG to the result of the same request.
        assertEquals(processor.frame.getTimestamp(), (long) result.get(CaptureResult.SENSOR_TIMESTAMP));
        standIn.close();
    }

    /** Exposure compensation -12..12 in 1/6 EV; thumbnails 320x240 (4:3) and 256x144. */
    private static CameraConfig config() {
        // A dynamic proxy answers only the four getters below; any other CameraConfig call throws,
        // so the command may use no other.
        return (CameraConfig) Proxy.newProxyInstance(CameraConfig.class.getClassLoader(),
                new Class<?>[] {CameraConfig.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMinExposureCompensation": return -12;
                        case "getMaxAeCompensation": return 12;
                        // Steps of 1/6 EV from -12 to 12 span -2 to +2 EV.
                        case "getExposureCompensationStep": return 1f / 6;
                        case "getThumbnailSizes": return Arrays.asList(new ImageSize(256, 144), new ImageSize(320, 240));
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    // Keeps the frame and result future it is given, so the test can read them after run2 returns.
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
