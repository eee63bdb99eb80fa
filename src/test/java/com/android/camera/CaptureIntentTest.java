package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.hmdglobal.app.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.host.HostDisplay;
import standin.host.HostMediaStore;
import standin.host.HostPhone;

/**
 * Another app asks for a picture: the shot is shown for review, done returns it (written to the
 * caller's EXTRA_OUTPUT), and back from the review returns RESULT_CANCELED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class CaptureIntentTest {

    private static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Opens the camera for the intent, through the permissions, and takes a picture. */
    private static CaptureActivity shootFor(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        CaptureActivity activity = controller.get();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostDisplay.attachTextures(activity.getWindow().getDecorView()));
        pass(2000);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        pass(3000);
        return activity;
    }

    @Test
    public void doneReturnsThePictureInTheCallersOutput() throws Exception {
        File output = File.createTempFile("picture", ".jpg");
        CaptureActivity activity = shootFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));
        assertTrue(activity.findViewById(R.id.done_button).performClick());
        pass(500);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] jpeg = Files.readAllBytes(output.toPath());
        assertTrue(jpeg.length > 0 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
    }

    @Test
    public void backFromTheReviewCancels() throws Exception {
        CaptureActivity activity = shootFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        activity.onBackPressed();
        pass(500);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
