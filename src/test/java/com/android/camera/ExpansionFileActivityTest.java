/*
 * Checks how the camera and the expansion screen deal with the app's expansion file, an OBB placed
 * on the shadowed storage service. A good folder holding a guide picture mounts without a dialog,
 * ends the screen with RESULT_OK and serves that picture through ResourceResolver. A file that
 * fails to mount shows an error dialog, and a later camera start asks for the screen again. The
 * fresh application from setUp holds the camera and media permissions, so the camera's start does
 * not stop at the permissions page.
 */
package com.android.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.camera.util.ResourceResolver;

import com.hmdglobal.app.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.host.HostPhone;
import standin.host.ShadowHostStorageManager;

/** The expansion screen mounts the app's expansion file (an OBB on the host's storage service). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHostStorageManager.class, ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class,
        ShadowStandInImage.class})
public class ExpansionFileActivityTest {
    // Set anew for each test by setUp, which runs before every test.
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The resolver is process-wide; each test has a fresh application.
        ReflectionHelpers.setStaticField(ResourceResolver.class, "instance", null);
        HostPhone.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The expansion screen that the camera asked for, or null. */
    private static Intent expansionScreen(Activity camera) {
        // Takes the camera's started-for-result intents one by one, dropping those for other
        // screens, until it meets the expansion screen's intent or the queue is empty.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(camera).getNextStartedActivityForResult()) != null; ) {
            if (asked.intent.getComponent().getClassName().equals(ExpansionFileActivity.class.getName())) {
                return asked.intent;
            }
        }
        return null;
    }

    @Test
    public void theCameraMountsAGoodExpansionFileWithoutAnError() throws Exception {
        File folder = Files.createTempDirectory("expansion").toFile();
        // Three known bytes, read back later to prove that the guide picture comes from the
        // mounted folder.
        Files.write(new File(folder, "guide_image.png").toPath(), new byte[] {1, 2, 3});
        ShadowHostStorageManager.placeObb(app, folder.getPath());
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class).setup().get();

        ExpansionFileActivity screen = Robolectric.buildActivity(ExpansionFileActivity.class, expansionScreen(camera)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A mount that succeeds shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The guides take their picture from the mounted file.
        String picture = ResourceResolver.getInstance().getFilePath(R.drawable.guide_image);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(picture).toPath()));
    }

    @Test
    public void aStartAfterAFailedMountTriesAgain() throws Exception {
        // An empty temporary file stands in the place of the OBB, so the mount fails and the
        // screen shows its error dialog.
        ShadowHostStorageManager.placeObb(app, File.createTempFile("expansion", ".bin").getPath());
        ActivityController<CaptureActivity> camera = Robolectric.buildActivity(CaptureActivity.class).setup();
        Intent asked = expansionScreen(camera.get());
        Robolectric.buildActivity(ExpansionFileActivity.class, asked).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The camera closes on the error; its resume on the way does not show the error again.
        camera.pause();
        // The camera gets RESULT_CANCELED from the screen while paused, as happens when the screen
        // closes on the error.
        shadowOf(camera.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        camera.resume();
        // After that result the resumed camera asks for no new expansion screen.
        assertNull(expansionScreen(camera.get()));

        File folder = Files.createTempDirectory("expansion").toFile();
        Files.write(new File(folder, "guide_image.png").toPath(), new byte[] {1, 2, 3});
        ShadowHostStorageManager.placeObb(app, folder.getPath());
        // A new camera start, now with a good folder placed, asks for the screen again instead of
        // keeping the earlier failure.
        Intent again = expansionScreen(Robolectric.buildActivity(CaptureActivity.class).setup().get());
        assertNotNull(again);
        Robolectric.buildActivity(ExpansionFileActivity.class, again).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ResourceResolver.STATE_MOUNTED, ResourceResolver.getInstance().getMountState());
    }

    @Test
    public void aMissingOrDamagedFileShowsTheErrorThatEndsTheScreen() throws Exception {
        // This test places no OBB, so the screen finds no file and shows its error at once.
        ExpansionFileActivity missing = Robolectric.buildActivity(ExpansionFileActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing the dialog's positive button ends the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());

        File junk = File.createTempFile("expansion", ".bin");
        // Four bytes that are not a mountable folder.
        Files.write(junk.toPath(), new byte[] {0, 1, 2, 3});
        ShadowHostStorageManager.placeObb(app, junk.getPath());
        // Clears the first dialog, so the check that follows can only pass if the second screen
        // shows a dialog of its own.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ExpansionFileActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
