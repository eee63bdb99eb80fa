package app.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.util.Size;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.bokeh.PanoramaImageProcessor;
import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.capture.PhotoCaptureState;
import app.camera.factory.OneCamCharImpl;
import app.camera.process.ImagePipeline;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageSize;
import app.camera3.DialogManager.DialogState;
import app.frame.TotalCaptureResultImpl;
import app.frame.TotalCaptureResultInfo;

/**
 * The AI super portrait, super resolution, lens distortion correction and panorama processors
 * each hand on the image their engine (the vendor stand-in) made of their frames. UW fusion runs
 * in ImageSaversTest through the fusion saver. Needs the native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessorsTest {

    private final CountDownLatch done = new CountDownLatch(1);
    private final AtomicReference<byte[]> image = new AtomicReference<>();
    private final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
    private final ImageProcessor.ProcessorCallback callback = new ImageProcessor.ProcessorCallback() {
        @Override
        public void onImageProcessed(byte[] processed, HashMap<Short, Object> info) {
            image.set(processed);
            result.set(info);
            done.countDown();
        }

        @Override
        public void onError(int errorCode) {
            done.countDown();
        }
    };

    private static final byte[] NV21 = {1, 2, 3, 4, 5, 6};

    private static OneCamCharImpl config() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4, 3));
        return new OneCamCharImpl(characteristics);
    }

    /** Start parameters of a 2x2 frame, as the savers fill them from the frame. */
    private static HashMap<Short, Object> params() {
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -255, 2);
        params.put((short) -254, 2);
        params.put((short) -253, 2);
        params.put((short) -252, "tuning");
        params.put((short) -510, config());
        params.put((short) -251, 1.0f);
        params.put((short) -509, new Rect(0, 0, 4, 3));
        params.put((short) -511, new Face[0]);
        return params;
    }

    private void run(ImageProcessor processor, HashMap<Short, Object> params) throws Exception {
        processor.start(params);
        processor.readyForInputFrame();
        processor.addFrame(new YuvToProcess(2, 2, 1000L,
                Futures.<TotalCaptureResultInfo>immediateFuture(null)), NV21.clone());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        processor.release();
        assertEquals(true, result.get().get((short) -767));
    }

    @Test
    public void aiSuperPortraitHandsOnTheFrameItProcessedInPlace() throws Exception {
        run(new AISuperPortraitProcessor(callback, null), params());

        assertEquals(AISuperPortraitProcessor.algorithmKey, result.get().get((short) -4095));
        assertEquals(new Size(2, 2), result.get().get((short) -1023));
        assertArrayEquals(NV21, image.get());
    }

    @Test
    public void superResolutionBelowTwoTimesZoomHandsOnTheImageDoubled() throws Exception {
        run(new SuperResolutionProcessor(callback, null), params());

        assertEquals(SuperResolutionProcessor.sLock, result.get().get((short) -4095));
        assertEquals(new Size(4, 4), result.get().get((short) -1023));
        assertEquals(4, result.get().get((short) -1022));
        assertArrayEquals(new byte[] {1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4,
                5, 6, 5, 6, 5, 6, 5, 6}, image.get());
    }

    @Test
    public void distortionCorrectionHandsOnTheCorrectedFrame() throws Exception {
        run(new LdcImageProcessor(callback, null), params());

        assertEquals(LdcImageProcessor.MARKER, result.get().get((short) -4095));
        assertArrayEquals(NV21, image.get());
    }

    /**
     * The panorama engine finds no sweep in the frames, so the last frame is handed on and the
     * saver saves it as a JPEG.
     */
    @Test
    public void panoramaSaverSavesTheLastFrameWhenNothingWasStitched() throws Exception {
        final AtomicReference<byte[]> saved = new AtomicReference<>();
        final PhotoCaptureParameters parameters =
                new PhotoCaptureParameters.PhotoCaptureParametersBuilder().build();
        final PhotoCaptureState stats = new PhotoCaptureState();
        CameraActivity2 session = (CameraActivity2) Proxy.newProxyInstance(
                CameraActivity2.class.getClassLoader(), new Class<?>[] {CameraActivity2.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "saveAndFinish":
                            saved.set((byte[]) args[0]);
                            done.countDown();
                            return Futures.immediateFuture(Optional.of(Uri.parse("content://saved")));
                        case "finishWithFailure":
                            done.countDown();
                            return null;
                        case "getTitle":
                            return "PANO_1";
                        case "getParameters":
                            return parameters;
                        case "getFrameStats":
                            return stats;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == int.class ? 0
                                    : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        PanoramaImageProcessor saver = new PanoramaImageProcessor(new ImagePipeline(),
                new Rect(0, 0, 64, 48), MoreExecutors.directExecutor(), session,
                DialogState.CLOCKWISE_0, null);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -255, new ImageSize(64, 48));
        params.put((short) -254, new PointF(60f, 45f));
        params.put((short) -253, 0);
        params.put((short) -250, new ImageSize(320, 240));
        saver.startSession(params);
        saver.onCaptureStart();
        for (long t = 1000L; t <= 2000L; t += 1000L) {
            saver.onYuvReady(new byte[64 * 48 * 3 / 2], new YuvToProcess(64, 48, t,
                    Futures.<TotalCaptureResultInfo>immediateFuture(new TotalCaptureResultImpl(
                            TotalCaptureResultBuilder.newBuilder()
                                    .set(CaptureResult.SENSOR_SENSITIVITY, 100).build()))));
        }
        saver.close();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        Bitmap jpeg = BitmapFactory.decodeByteArray(saved.get(), 0, saved.get().length);
        assertEquals(64, jpeg.getWidth());
        assertEquals(48, jpeg.getHeight());
    }
}
