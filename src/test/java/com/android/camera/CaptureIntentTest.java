package com.android.camera;

import static com.android.camera.FirstStart.pass;
import static com.android.camera.FirstStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.android.camera.ui.CountDownView;
import com.hmdglobal.app.camera.R;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.ShadowStandInMediaCodec;
import standin.camera.ShadowStandInMediaMuxer;
import standin.camera.ShadowStandInMediaRecorder;
import standin.host.HostMediaStore;
import standin.host.ShadowHostStorageManager;

/**
 * Another app asks for a picture: the shot is shown for review, a retake gives the shutter back,
 * done returns the picture (written upright to the caller's EXTRA_OUTPUT), and back from the
 * review returns RESULT_CANCELED. The assistant's voice launch opens the asked camera and takes
 * one picture after the asked timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class,
        ShadowStandInMediaRecorder.class, ShadowStandInMediaCodec.class, ShadowStandInMediaMuxer.class,
        ShadowHostStorageManager.class})
public class CaptureIntentTest {
    /** The photos in the phone's media store before the test's launch. */
    private static int before;

    /** Opens the camera for the intent, through the permissions and what's new. */
    private static CaptureActivity open(Intent intent) throws Exception {
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        before = photos();
        return FirstStart.launch(intent).get();
    }

    /**
     * Takes a picture once the intent's capture UI (no mode list) shows the shutter on; the review
     * then shows it in place of the shutter.
     */
    private static void shoot(CaptureActivity activity) throws Exception {
        View shutter = activity.findViewById(R.id.shutter_button);
        View modes = activity.findViewById(R.id.mode_list_view);
        assertTrue(until(() -> modes.getVisibility() == View.GONE && shutter.isShown() && shutter.isEnabled()));
        assertTrue(shutter.performClick());
        assertTrue(until(() -> !shutter.isShown()));
    }

    @Test
    public void retakeThenDoneReturnsTheNewPictureUpright() throws Exception {
        File output = File.createTempFile("picture", ".jpg");
        CaptureActivity activity = open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));
        shoot(activity);
        assertTrue(activity.findViewById(R.id.retake_button).performClick());
        shoot(activity);
        assertTrue(activity.findViewById(R.id.done_button).performClick());
        assertTrue(until(activity::isFinishing));
        // The app keeps its shots in the phone's media store too: their saves end here, not in the next test.
        assertTrue(until(() -> photos() == before + 2));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Upright as the phone was held: portrait once EXIF orientations 5 to 8 turn it a quarter.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getPath(), size);
        boolean turned = new ExifInterface(output.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) >= 5;
        assertTrue((turned ? size.outHeight : size.outWidth) < (turned ? size.outWidth : size.outHeight));
    }

    @Test
    public void backFromTheReviewCancels() throws Exception {
        CaptureActivity activity = open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        shoot(activity);
        activity.onBackPressed();
        assertTrue(until(activity::isFinishing));
        assertTrue(until(() -> photos() == before + 1));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Another app asks for a video into its file: done returns that file, the recording in it. */
    @Test
    public void videoDoneReturnsTheCallersOutput() throws Exception {
        File output = File.createTempFile("video", ".mp4");
        CaptureActivity activity = open(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));
        View done = activity.findViewById(R.id.done_button);
        View shutter = activity.findViewById(R.id.shutter_button);
        // A tap a moment after the shutter comes on starts the recording (as in VideoModesTest); one
        // right after the start is too early to stop it.
        assertTrue(until(() -> shutter.isShown() && shutter.isEnabled()));
        pass(1000);
        assertTrue(shutter.performClick());
        pass(2000);
        assertTrue(shutter.performClick());
        // Reviewed once the recording is saved, a whole movie, in the caller's file.
        assertTrue(until(() -> movie(output) != null));
        assertTrue(until(() -> !shutter.isShown()));
        assertTrue(done.performClick());
        assertTrue(until(activity::isFinishing));

        assertEquals(Uri.fromFile(output), shadowOf(activity).getResultIntent().getData());
    }

    /** "Take a selfie in 5 seconds": the front camera opens and, after the count, takes one picture, of its size. */
    @Test
    public void voiceLaunchTakesOnePictureWithTheAskedCamera() throws Exception {
        // The user granted the camera its permissions before (a voice launch cannot ask).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        CaptureActivity activity = open(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .putExtra("isVoiceQuery", true).putExtra("com.google.assistant.extra.USE_FRONT_CAMERA", true)
                .putExtra("com.google.assistant.extra.TIMER_DURATION_SECONDS", 5));
        // The shot waits for a count down from the asked 5 s.
        CountDownView countDown = activity.findViewById(R.id.count_down_view);
        assertTrue(until(countDown::isCountingDown));
        assertTrue(photos() == before && Integer.parseInt(countDown.getText().toString()) > 3);
        assertTrue(until(() -> photos() > before));
        pass(1000);
        assertEquals(before + 1, photos());
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertTrue(saved.moveToLast());
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)), size);
            assertEquals(3264 * 2448, size.outWidth * size.outHeight);
        }
    }

    private static MovieBox movie(File file) {
        try {
            return MP4Util.parseMovie(file);
        } catch (Exception e) {
            return null;
        }
    }

    private static int photos() {
        try (Cursor saved = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            return saved.getCount();
        }
    }
}
