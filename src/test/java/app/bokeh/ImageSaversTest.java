package app.bokeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;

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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.capture.PhotoCaptureState;
import app.camera.factory.OneCamCharImpl;
import app.camera.process.ImagePipeline;
import app.camera2.CameraControl.CameraRole;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera3.DialogManager.DialogState;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultImpl;
import vendortags.CameraVendorKeys;
import app.frame.TotalCaptureResultInfo;

/**
 * The image savers take the frames of a capture through the image pipeline to YUV, run their own
 * rule on them and hand the result back to the pipeline, which encodes it and saves it through the
 * capture session. (The session is a stand-in that keeps what it is asked to save.) Needs the
 * native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSaversTest {

    /** What the session stand-in was asked to save. */
    private final List<byte[]> saved = new ArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private final List<String> savedBy = new ArrayList<>();
    private final CountDownLatch sessionFinished = new CountDownLatch(1);

    @Test
    public void halSaverSavesTheFrameAsJpegTaggedWithItsAlgorithm() throws Exception {
        HalImageSaver saver = new HalImageSaver(new ImagePipeline(), new Rect(0, 0, 64, 48),
                MoreExecutors.directExecutor(), session(1), DialogState.CLOCKWISE_0, null);
        HashMap<Short, Object> params = params();
        params.put((short) -753, 2);
        saver.startSession(params);
        saver.onCaptureStart();
        saver.addFullSizeImage(new YuvFrame(64, 48, 1000L), Futures.immediateFuture(result(200)));
        saver.close();

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saved.size());
        Bitmap jpeg = BitmapFactory.decodeByteArray(saved.get(0), 0, saved.get(0).length);
        assertEquals(64, jpeg.getWidth());
        assertEquals(48, jpeg.getHeight());
        // Tripod super night in the HAL is tagged with its own key.
        assertEquals(-1, saver.currentFrame.extras.get(1802));
        assertEquals(200, saver.currentFrame.iso);
    }


    @Test
    public void rawSaverSavesOnlyTheNewestRawAndYuvFrames() throws Exception {
        RawImageSaver saver = new RawImageSaver(new ImagePipeline(), new Rect(0, 0, 64, 48),
                MoreExecutors.directExecutor(), session(2), DialogState.CLOCKWISE_0, null);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -508, config());
        saver.startSession(params);
        YuvFrame older = new YuvFrame(64, 48, 1000L);
        YuvFrame raw = new YuvFrame(ImageFormat.RAW_SENSOR, 64, 48, 2000L);
        saver.addFullSizeImage(older, Futures.immediateFuture(result(100)));
        saver.addFullSizeImage(new YuvFrame(64, 48, 2000L), Futures.immediateFuture(result(100)));
        saver.addFullSizeImage(raw, Futures.immediateFuture(result(100)));
        assertTrue(older.closed.get());
        saver.close();

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("saveRawData", "saveAndFinish"), savedBy);
        assertEquals(64 * 48, saved.get(0).length);
    }

    @Test
    public void burstSaverSavesEachFrameUpToItsLimitThenFinishes() throws Exception {
        BurstYuvImageSaver saver = new BurstYuvImageSaver(new ImagePipeline(), new Rect(0, 0, 64, 48),
                MoreExecutors.directExecutor(), session(20), DialogState.CLOCKWISE_0, null);
        saver.startSession(new HashMap<Short, Object>());
        YuvFrame extra = new YuvFrame(64, 48, 100000L);
        for (int i = 0; i < 20; i++) {
            saver.addFullSizeImage(new YuvFrame(64, 48, 1000L * (i + 1)),
                    Futures.immediateFuture(result(100)));
        }
        saver.addFullSizeImage(extra, Futures.immediateFuture(result(100)));
        assertTrue(extra.closed.get());
        saver.close();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertTrue(sessionFinished.await(5, TimeUnit.SECONDS));
        assertEquals(20, saved.size());
    }

    @Test
    public void mfnrSaverMergesTheBurstIntoOneSavedImage() throws Exception {
        MfnrImageSaver saver = new MfnrImageSaver(new ImagePipeline(), new Rect(0, 0, 64, 48),
                MoreExecutors.directExecutor(), session(1), DialogState.CLOCKWISE_0, null);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -241, config());
        params.put((short) -255, 2);
        params.put((short) -254, 64);
        params.put((short) -253, 48);
        params.put((short) -251, ImageFormat.NV21);
        params.put((short) -245, new ArrayList<>(Arrays.asList(0f, -2f)));
        saver.startSession(params);
        saver.onCaptureStart();
        saver.addFullSizeImage(new YuvFrame(64, 48, 1000L), Futures.immediateFuture(result(100)));
        saver.addFullSizeImage(new YuvFrame(64, 48, 2000L), Futures.immediateFuture(result(100)));
        saver.close();

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saved.size());
        assertEquals(1, saver.yuv_base.extras.get(1800));
        assertEquals("[0.0, -2.0]", saver.yuv_base.extras.get(1539));
    }

    @Test
    public void superNightSaverTagsFramesWithTheirEvAndSavesTheMerge() throws Exception {
        SuperNightImageSaver saver = new SuperNightImageSaver(new ImagePipeline(),
                new Rect(0, 0, 64, 48), MoreExecutors.directExecutor(), session(1),
                DialogState.CLOCKWISE_0, null);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -255, 2);
        params.put((short) -253, config());
        params.put((short) -254, "tuning");
        params.put((short) -252, 800);
        params.put((short) -251, new ArrayList<>(Arrays.asList(0f, -2f)));
        saver.startSession(params);
        saver.onCaptureStart();
        saver.addFullSizeImage(new YuvFrame(64, 48, 1000L), Futures.immediateFuture(result(100)));
        saver.addFullSizeImage(new YuvFrame(64, 48, 2000L), Futures.immediateFuture(result(100)));
        saver.close();

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saved.size());
        assertEquals(0f, saver.currentImage.evValue, 0f);
        assertEquals(0, saver.currentImage.captureIndex);
    }

    @Test
    public void flashBurstSaverSavesEveryFrameOnItsOwn() throws Exception {
        FlashBurstImageSaver saver = new FlashBurstImageSaver(new ImagePipeline(),
                new Rect(0, 0, 64, 48), MoreExecutors.directExecutor(), session(2),
                DialogState.CLOCKWISE_0, null);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -241, config());
        params.put((short) -255, 1);
        params.put((short) -245, new ArrayList<>(Arrays.asList(0f)));
        params.put((short) -1279, 2);
        params.put((short) -254, 64);
        params.put((short) -253, 48);
        params.put((short) -251, ImageFormat.NV21);
        saver.startSession(params);
        saver.onCaptureStart();
        saver.addFullSizeImage(new YuvFrame(64, 48, 1000L), Futures.immediateFuture(result(100)));
        saver.addFullSizeImage(new YuvFrame(64, 48, 2000L), Futures.immediateFuture(result(100)));
        saver.close();

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(2, saved.size());
    }


    @Test
    public void fusionSaverFusesMainAndAuxFramesIntoOneSavedImage() throws Exception {
        ImageFusionProcessor saver = new ImageFusionProcessor(new ImagePipeline(),
                MoreExecutors.directExecutor(), session(1), DialogState.CLOCKWISE_0, null);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -507, new ArrayList<>(Arrays.asList(0f)));
        params.put((short) -506, false);
        params.put((short) -255, 2);
        params.put((short) -495, 1);
        params.put((short) -494, 700);
        params.put((short) -510, config((byte) 0));
        params.put((short) -504, config((byte) 0));
        params.put((short) -502, config((byte) 2));
        saver.startSession(params);
        saver.onCaptureStart();
        saver.addImageForRole(new YuvFrame(64, 48, 1000L), Futures.immediateFuture(result(100)),
                CameraRole.MAIN);
        saver.addImageForRole(new YuvFrame(64, 48, 1001L), Futures.immediateFuture(result(100)),
                CameraRole.AUX);
        saver.close();

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saved.size());
        assertEquals(1, saver.currentFrame.extras.get(1807));
        assertEquals(CameraRole.MAIN, saver.currentFrame.captureStage);
    }

    private static HashMap<Short, Object> params() {
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -510, config());
        return params;
    }

    private static OneCamCharImpl config() {
        return config((byte) 0);
    }

    private static OneCamCharImpl config(byte layout) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraVendorKeys.cameraLayout, layout);
        return new OneCamCharImpl(characteristics);
    }

    /** A capture session stand-in that keeps the JPEGs it is asked to save. */
    private CameraActivity2 session(final int expected) {
        final PhotoCaptureParameters parameters =
                new PhotoCaptureParameters.PhotoCaptureParametersBuilder().build();
        final PhotoCaptureState stats = new PhotoCaptureState();
        return (CameraActivity2) Proxy.newProxyInstance(CameraActivity2.class.getClassLoader(),
                new Class<?>[] {CameraActivity2.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "saveAndFinish":
                        case "saveRawData":
                            synchronized (saved) {
                                saved.add((byte[]) args[0]);
                                savedBy.add(method.getName());
                                if (saved.size() == expected) {
                                    finished.countDown();
                                }
                            }
                            return Futures.immediateFuture(Optional.of(Uri.parse("content://saved")));
                        case "finishWithFailure":
                            finished.countDown();
                            return null;
                        case "finish":
                            sessionFinished.countDown();
                            return null;
                        case "getParameters":
                            return parameters;
                        case "getFrameStats":
                            return stats;
                        case "getCaptureMode":
                            return CaptureMode.NORMAL;
                        case "getTitle":
                            return "IMG_1";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == int.class ? 0
                                    : method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    static TotalCaptureResultInfo result(int iso) {
        return new TotalCaptureResultImpl(TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100).build());
    }

    /** A YUV_420_888 frame with a gradient luma and grey chroma in three planes. */
    static final class YuvFrame implements ImageFrame {
        final int width;
        final int height;
        final long timestamp;
        final int format;
        final AtomicBoolean closed = new AtomicBoolean();
        final List<ImagePlane> planes;

        YuvFrame(int width, int height, long timestamp) {
            this(ImageFormat.YUV_420_888, width, height, timestamp);
        }

        YuvFrame(int format, int width, int height, long timestamp) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            byte[] y = new byte[width * height];
            for (int i = 0; i < y.length; i++) {
                y[i] = (byte) (i % width * 4);
            }
            byte[] chroma = new byte[width * height / 4];
            Arrays.fill(chroma, (byte) 128);
            planes = Arrays.asList(plane(y, width), plane(chroma, width / 2), plane(chroma.clone(), width / 2));
        }

        private static ImagePlane plane(final byte[] bytes, final int rowStride) {
            return new ImagePlane() {
                @Override public int getPixelStride() { return 1; }
                @Override public int getRowStride() { return rowStride; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public List<ImagePlane> getPlanes() { return planes; }
        @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
        @Override public void close() { closed.set(true); }
    }
}
