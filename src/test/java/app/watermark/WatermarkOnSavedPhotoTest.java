package app.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.android.camera.watermark.widget.WatermarkArtView;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.capture.PhotoCaptureState;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.AppContext;
import app.camera3.AppHolder;
import app.frame.TotalCaptureResultImpl;
import app.frame.TotalCaptureResultInfo;
import app.watermark2.WatermarkStyle;
import contract.WatermarkSettings;

/**
 * A text watermark in an art style with its logo, saved from its view as the settings' watermark
 * image, is drawn in the lower left corner of a photo the image pipeline saves while the
 * watermark is on; a mirrored (selfie) session's photo is flipped first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkOnSavedPhotoTest {

    @Test
    public void watermarkIsDrawnOnSavedPhoto() throws Exception {
        // The context the app's watermark code was set up with.
        Context context = AppContext.getInstance().getContext();
        WatermarkSettings settings = AppHolder.getInstance().getWatermarkSettings();
        settings.setWatermarkEnabled(true);
        settings.setPersonalMessageEnabled(true);
        WatermarkArtView view = WatermarkUtil.createWatermarkView(context,
                WatermarkStyle.DEFAULT_ART_TEXT.styleId);
        view.updateContent(false, true, "Hello", 0, null);
        WatermarkUtil.saveTextWatermarkAsync(context, view.getViewBitmap(), 0);
        File image = new File(settings.getWatermarkImagePath());
        for (int i = 0; i < 100 && BitmapFactory.decodeFile(image.getPath()) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(BitmapFactory.decodeFile(image.getPath()));

        // A black photo of 320x240 with a white block in its upper left corner.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        Arrays.fill(nv21, 320 * 240, nv21.length, (byte) 128);
        for (int y = 0; y < 60; y++) {
            Arrays.fill(nv21, y * 320, y * 320 + 80, (byte) 255);
        }
        final AtomicReference<byte[]> saved = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ImagePipeline pipeline = new ImagePipeline();
        pipeline.receiveImage(new ImageTask(nv21, new YuvToProcess(320, 240, 1000L,
                        Futures.<TotalCaptureResultInfo>immediateFuture(
                                new TotalCaptureResultImpl(TotalCaptureResultBuilder.newBuilder().build())))),
                MoreExecutors.directExecutor(), EnumSet.of(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK),
                session(saved, done), Optional.absent());
        assertTrue(done.await(5, TimeUnit.SECONDS));

        Bitmap photo = BitmapFactory.decodeByteArray(saved.get(), 0, saved.get().length);
        assertNotNull(photo);
        assertEquals(320, photo.getWidth());
        // Mirrored: the block is in the upper right. The watermark is drawn on the mirrored photo
        // in the lower left, 1/32 of the short side from the edges; the rest stays black.
        assertEquals(80 * 60, lit(photo, 240, 0, 320, 60), 200);
        assertEquals(0, lit(photo, 0, 0, 160, 120));
        assertTrue(lit(photo, 0, 120, 160, 240) > 0);
        assertEquals(0, lit(photo, 160, 120, 320, 240));
    }

    /** The pixels brighter than the black of the photo within the given area. */
    private static int lit(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 96) {
                    count++;
                }
            }
        }
        return count;
    }

    private static CameraActivity2 session(final AtomicReference<byte[]> saved, final CountDownLatch done) {
        final PhotoCaptureParameters parameters =
                new PhotoCaptureParameters.PhotoCaptureParametersBuilder().setMirror(true).build();
        final PhotoCaptureState stats = new PhotoCaptureState();
        return (CameraActivity2) Proxy.newProxyInstance(CameraActivity2.class.getClassLoader(),
                new Class<?>[] {CameraActivity2.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "saveAndFinish":
                            saved.set((byte[]) args[0]);
                            done.countDown();
                            return Futures.immediateFuture(Optional.of(Uri.parse("content://saved")));
                        case "getParameters":
                            return parameters;
                        case "getFrameStats":
                            return stats;
                        default:
                            return method.getReturnType() == int.class ? 0
                                    : method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }
}
