/*
 * Checks the lock-screen camera activity and split-screen refusal under Robolectric, with camera
 * and media shadows. setUp hooks HostPhone and HostApps into the application and grants every
 * permission the activities use before any activity is built. The first test registers a
 * HostMediaStore provider and inserts one image before launch. It takes a photo with the camera
 * key and records a video, then reads the review intent that each thumbnail tap starts to see
 * which items it opens. The second test sets multi-window mode before one activity is created and
 * enters it on a running one, expecting both to finish cancelled.
 */
package com.android.camera;

import static com.android.camera.FirstStart.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.hmdglobal.app.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.ShadowStandInMediaCodec;
import standin.camera.ShadowStandInMediaMuxer;
import standin.camera.ShadowStandInMediaRecorder;
import standin.host.HostApps;
import standin.host.HostDisplay;
import standin.host.HostMediaStore;
import standin.host.HostPhone;
import standin.host.ShadowHostStorageManager;

/** The lock-screen camera takes photos and videos over the lock screen and opens only them; both camera activities refuse split screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class,
        ShadowStandInMediaRecorder.class, ShadowStandInMediaCodec.class, ShadowStandInMediaMuxer.class,
        ShadowHostStorageManager.class})
public class SecureCameraActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        HostApps.install(app);
        // Granted before any test builds its activity, so no permission request interrupts the
        // launch.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void secureCameraTakesPhotosAndItsGalleryShowsOnlyThem() throws Exception {
        // The activity's saves and the insert below go through this one provider registered under
        // the MediaStore authority.
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        Uri pictures = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // This row comes before the camera's own, so its id must never appear in the secure-mode
        // id lists checked below, which hold only 2 and then 2 and 3.
        app.getContentResolver().insert(pictures, new ContentValues()); // taken before the phone was locked
        SecureCameraActivity activity = Robolectric.buildActivity(SecureCameraActivity.class,
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // attachTextures must report true for the preview surfaces to exist; the pass after it
        // gives the camera time to start.
        assertTrue(HostDisplay.attachTextures(activity.getWindow().getDecorView()));
        pass(1000);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertFalse(activity.isLockedFolderAvailable());
        View thumbnail = activity.findViewById(R.id.rounded_thumbnail_view);
        // Nothing taken yet: the thumbnail opens nothing.
        thumbnail.performClick();
        // Null means the tap started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        KeyEvent camera = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA);
        // True means the activity consumed the key-down; the key-up below completes the press.
        assertTrue(activity.dispatchKeyEvent(camera));
        activity.dispatchKeyEvent(KeyEvent.changeAction(camera, KeyEvent.ACTION_UP));
        // Polls at most 100 times, 100 ms each, about 10 seconds, and stops as soon as the secure
        // list holds the photo.
        for (int i = 0; i < 100 && activity.getCameraAppUI().getSecureMedia().isEmpty(); i++) {
            pass(100);
        }
        thumbnail.performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", review.getAction());
        assertTrue(review.getBooleanExtra("com.google.android.apps.photos.api.secure_mode", false));
        // The ids list exactly the photo just taken and not the earlier image.
        assertArrayEquals(new long[] {2}, review.getLongArrayExtra("com.google.android.apps.photos.api.secure_mode_ids"));

        // A video recorded next joins them, and the thumbnail reviews it.
        activity.getCameraAppUI().onItemChanged(app.getResources().getInteger(R.integer.camera_mode_video));
        VideoModule video = (VideoModule) activity.getCurrentModule();
        // Waits until the video module's camera is ready, so the shutter click starts a recording.
        for (int i = 0; i < 100 && !video.isModuleReady(); i++) {
            pass(100);
        }
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        // isBurstRunning turns true once recording has started; the 1500 ms pass then records
        // before the second click stops it.
        for (int i = 0; i < 100 && !video.isBurstRunning(); i++) {
            pass(100);
        }
        pass(1500);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        // Waits until the video has joined the photo in the secure list.
        for (int i = 0; i < 100 && activity.getCameraAppUI().getSecureMedia().size() < 2; i++) {
            pass(100);
        }
        thumbnail.performClick();
        review = shadowOf(activity).getNextStartedActivity();
        // The review now opens the newest item, the video.
        assertTrue(review.getData().toString().contains("/video/"));
        assertArrayEquals(new long[] {2, 3}, review.getLongArrayExtra("com.google.android.apps.photos.api.secure_mode_ids"));
    }

    @Test
    public void splitScreenIsRefusedAtStartAndWhenEntered() {
        // Built without setup, so multi-window mode is set before onCreate runs.
        ActivityController<SecureCameraActivity> secure = Robolectric.buildActivity(SecureCameraActivity.class);
        shadowOf(secure.get()).setInMultiWindowMode(true);
        secure.setup();
        assertTrue(secure.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(secure.get()).getResultCode());
        // Finishing during creation leaves the activity without its camera UI.
        assertNull(secure.get().getCameraAppUI());
        secure.destroy();

        // Created outside split screen, this activity starts normally and is refused only when
        // multi-window mode is entered.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertFalse(capture.isFinishing());
        capture.onMultiWindowModeChanged(true, new Configuration());
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
