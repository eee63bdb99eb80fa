/*
 * Runs ImagePipeline.receiveImage on a direct executor with a chosen set of processing stages. The
 * CameraActivity2 session comes from CaptureFixtures.session, whose handler gets each method name
 * with its arguments. Only saveAndFinish, and in the second test finishWithFailure, are acted on;
 * every other call gets null. The first test sends saveAndFinish into a real MediaSaver over
 * Robolectric's content resolver, then checks the inserted row, the bytes written and their EXIF.
 * The second only records the width, height and orientation passed to saveAndFinish.
 */
package app.camera.process;

import static app.portrait.CaptureFixtures.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.CameraActivity2;
import app.camera3.DialogManager.DialogState;
import app.camera3.MediaSaver;
import app.portrait.CaptureFixtures;
import app.portrait.CaptureFixtures.YuvFrame;
import exif.ExifReader;

/**
 * A YUV still frame handed to the pipeline to be compressed and written comes out as a JPEG of
 * its crop, saved by the media saver as a file with EXIF from its rotation and capture result and
 * a MediaStore row; the frame is closed once the job is done with it and the listener hears the
 * saved Uri. (The session is a stand-in that hands the save to the media saver.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePipelineTest {

    @Test
    public void stillFrameIsSavedAsJpegWithExif() throws Exception {
        // Robolectric's shadow resolver records each insert and lets the test choose where writes
        // to a given Uri go.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final MediaSaver mediaSaver = new MediaSaver(resolver);
        // The first MediaStore row of the test; what the saver writes to it is kept here.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registered before the save runs, so the bytes the saver writes for that row end up in
        // written.
        shadowOf(resolver).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);
        final AtomicReference<Uri> savedUri = new AtomicReference<>();
        // The handler's arguments are read by position: index 0 is the JPEG bytes, 1 to 3 are
        // width, height and orientation as the row checks confirm, and 5 is the ExifReader.
        CameraActivity2 session = CaptureFixtures.session((method, args) -> {
            if (!method.equals("saveAndFinish")) {
                return null;
            }
            final SettableFuture<Optional<Uri>> future = SettableFuture.create();
            mediaSaver.saveImage((byte[]) args[0], "IMG_1", null, 1000L, null,
                    (Integer) args[1], (Integer) args[2], (Integer) args[3],
                    (ExifReader) args[5], new MediaSaver.SaveCallback() {
                        @Override public void onMediaSaved(Uri uri) { future.set(Optional.of(uri)); }
                        @Override public void onMediaIgnored() { future.set(Optional.<Uri>absent()); }
                    });
            // Completes with the saved Uri, or with absent when the saver ignores the media.
            return future;
        });

        // A 64x48 frame whose closed flag is checked right after receiveImage returns.
        YuvFrame frame = new YuvFrame(64, 48, 1234L);
        // Rotation CLOCKWISE_90, a capture result that reports ISO 400 (as the EXIF check
        // confirms), and a crop of the left half, 32x48.
        ImageTask task = new ImageTask(frame, DialogState.CLOCKWISE_90,
                Futures.immediateFuture(result(400)), new Rect(0, 0, 32, 48));
        final CountDownLatch saved = new CountDownLatch(1);
        ImagePipeline pipeline = new ImagePipeline();
        // With a direct executor the stages run on this thread, so the frame is already closed
        // when the call returns; the save is still waited for through the latch.
        pipeline.receiveImage(task, MoreExecutors.directExecutor(),
                EnumSet.of(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK,
                        ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE,
                        ProcessingStage.BLOCK_UNTIL_ALL_TASKS_RELEASE),
                session, Optional.<ProcessingListener>of(new ProcessingListener() {
                    @Override public void onTaskStarted(ImageResult.EventHeader header) { }
                    @Override public void onTaskError(ImageResult.EventHeader header, ImageResult.ImageEvent event) { }
                    @Override public void onTaskFinished(ImageResult.EventHeader header, ImageResult.ThumbnailData data) { }
                    @Override public void onTaskSaved(ImageResult.EventHeader header, Uri uri) {
                        // Only the FINAL_IMAGE event counts, so the latch is released once, for
                        // the final image.
                        if (header.type == ImageResult.EventHeader.Type.FINAL_IMAGE) {
                            savedUri.set(uri);
                            saved.countDown();
                        }
                    }
                }));

        assertTrue(frame.closed.get());
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
        // Exactly one MediaStore row is inserted for the one frame.
        assertEquals(1, inserts.size());
        assertNotNull(savedUri.get());
        ContentValues row = inserts.get(0).getContentValues();
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        // Width and height are the crop's 32x48, not the frame's 64x48; the 90 degree turn goes in
        // the orientation column rather than into swapped dimensions.
        assertEquals(Integer.valueOf(32), row.getAsInteger(MediaStore.Images.ImageColumns.WIDTH));
        assertEquals(Integer.valueOf(48), row.getAsInteger(MediaStore.Images.ImageColumns.HEIGHT));
        assertEquals(Integer.valueOf(90), row.getAsInteger(MediaStore.Images.ImageColumns.ORIENTATION));
        assertEquals("DCIM/Camera", row.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        byte[] file = written.toByteArray();
        ExifReader read = new ExifReader();
        read.readExif(file);
        // EXIF orientation 6 is the standard code for a 90 degree clockwise turn, matching the 90
        // in the row.
        assertEquals(Integer.valueOf(6), read.getTagIntValue(ExifReader.TAG_ORIENTATION));
        // The ISO of the capture result reaches the file's EXIF.
        assertEquals(Integer.valueOf(400), read.getTagIntValue(ExifReader.TAG_ISO));
        // Decoding the written bytes shows they are a JPEG at the crop's unrotated size.
        Bitmap jpeg = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(32, jpeg.getWidth());
        assertEquals(48, jpeg.getHeight());
    }

    @Test
    public void croppedPortraitIsSavedWithTheSizeOfItsCrop() throws Exception {
        // Holds width, height and orientation in that order, as given to saveAndFinish.
        final int[] saved = new int[3];
        final CountDownLatch done = new CountDownLatch(1);
        CameraActivity2 session = CaptureFixtures.session((method, args) -> {
            if (method.equals("saveAndFinish")) {
                saved[0] = (Integer) args[1];
                saved[1] = (Integer) args[2];
                saved[2] = (Integer) args[3];
                done.countDown();
                return Futures.immediateFuture(Optional.of(Uri.parse("content://saved")));
            }
            // A failure also releases the latch, so the wait ends at once; the array then stays
            // all zero and the assertion below fails.
            if (method.equals("finishWithFailure")) {
                done.countDown();
            }
            return null;
        });
        // Same rotation and ISO-400 result as the first test; the crop is set after construction
        // to the left 32x48 half.
        YuvToProcess yuv = new YuvToProcess(64, 48, 64, DialogState.CLOCKWISE_90, 1234L,
                Futures.immediateFuture(result(400)));
        yuv.cropRect.set(0, 0, 32, 48);
        // NV21 takes width*height*3/2 bytes: 64*48 = 3072 luma plus 1536 chroma, 4608 in all.
        byte[] nv21 = new byte[64 * 48 * 3 / 2];
        // 128 in every byte gives a mid-grey frame with neutral chroma.
        Arrays.fill(nv21, (byte) 128);
        // The first two arrays have the same content but are separate arrays; the remaining
        // arguments are zeros, nulls and false.
        BokehImageToProcess task = new BokehImageToProcess(nv21.clone(), nv21, 0, 0, null, null,
                0, 0, 0, 0, 0, false, yuv);
        // Only the bokeh compression stage is requested, with no listener.
        new ImagePipeline().receiveImage(task, MoreExecutors.directExecutor(),
                EnumSet.of(ProcessingStage.COMPRESS_BOKEH_TO_XMP_AND_WRITE_TO_DISK), session,
                Optional.<ProcessingListener>absent());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The stored pixels are the 32x48 crop, turned by the orientation given beside them.
        assertArrayEquals(new int[] {32, 48, 90}, saved);
    }
}
