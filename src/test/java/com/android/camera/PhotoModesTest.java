package com.android.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.camera.util.CameraUtil;

import com.hmdglobal.app.camera.R;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.StandInCamera;
import standin.host.HostDisplay;
import standin.host.HostMediaStore;
import standin.host.HostPhone;
import standin.host.ShadowHostStorageManager;

/**
 * Each photo-family mode, picked in the mode list as the user does, reopens the camera with its
 * module and saves a photo on a shutter tap (panorama: a sweep saves a wide photo).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class,
        ShadowHostStorageManager.class})
public class PhotoModesTest {

    private static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Launches, grants the permissions, taps the mode's name in the mode lists; returns the activity. */
    private static CaptureActivity launchInMode(int modeId) throws Exception {
        return launchInMode(modeId, true);
    }

    /** As above; without the tap, the mode is picked through the call the mode lists make. */
    private static CaptureActivity launchInMode(int modeId, boolean tap) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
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
        pass(1000);

        int mode = app.getResources().getInteger(modeId);
        String name = CameraUtil.getModeName(mode, app);
        if (tap) {
            View item = find(activity.findViewById(R.id.mode_list_view), name);
            if (item == null) {
                item = find(activity.findViewById(R.id.mode_more_list_view), name);
            }
            assertTrue(name, item != null && item.performClick());
        } else {
            activity.getCameraAppUI().onItemChanged(mode);
        }
        for (int t = 0; t < 30 && !((CaptureModule) activity.getCurrentModule()).isModuleReady(); t++) {
            pass(100);
        }
        assertTrue(activity.getCurrentModeIndex() == mode);
        // The new module has its camera open and a preview frame after the preview started.
        assertTrue(((CaptureModule) activity.getCurrentModule()).isModuleReady());
        return activity;
    }

    private static View find(View view, String text) {
        if (text.contentEquals(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription() + "")) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shutter and checks that one more photo, not empty, was saved. */
    private static void shutterSavesPhoto(CaptureActivity activity, long ms) throws Exception {
        int before = photos(activity, false);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        pass(ms);
        assertTrue(photos(activity, true) > before);
    }

    /** The number of saved photos; with check, the last one must be a JPEG file with bytes. */
    private static int photos(CaptureActivity activity, boolean check) {
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            if (check) {
                assertTrue(saved.moveToLast());
                File photo = new File(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertTrue(photo.getName(), photo.getName().endsWith(".jpg") && photo.length() > 0);
            }
            return saved.getCount();
        }
    }

    @Test
    public void pro() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_pro);
        assertTrue(activity.getCurrentModule() instanceof ProCaptureModule);
        shutterSavesPhoto(activity, 2000);
    }

    @Test
    public void night() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_night);
        assertTrue(activity.getCurrentModule() instanceof NightCaptureModule);
        shutterSavesPhoto(activity, 4000);
    }

    @Test
    public void portrait() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_portrait);
        assertTrue(activity.getCurrentModule() instanceof PortraitCaptureModule);
        shutterSavesPhoto(activity, 3000);
    }

    @Test
    public void panorama() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_panorama);
        assertTrue(activity.getCurrentModule() instanceof PanoramaModule);
        // A street four views wide (a view is 900x1200 of it).
        File scene = File.createTempFile("street", ".png");
        BufferedImage street = new BufferedImage(3600, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics g = street.getGraphics();
        Random random = new Random(1);
        for (int x = 0; x < 3600; x += 40) {
            g.setColor(new Color(random.nextInt(0x1000000)));
            g.fillRect(x, 200 + random.nextInt(600), 40, 1000);
        }
        ImageIO.write(street, "png", scene);
        StandInCamera.setInput(scene.getPath());
        // The tap starts the sweep (a burst whose frames go to the stitcher); the user turns the
        // phone 60 degrees right and stops with the volume key.
        int before = photos(activity, false);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        pass(1000);
        assertTrue(((PanoramaModule) activity.getCurrentModule()).isBurstRunning());
        for (int i = 0; i < 100; i++) {
            StandInCamera.turn(0.6f);
            pass(20);
        }
        pass(1000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        for (int t = 0; t < 100 && photos(activity, false) == before; t++) {
            pass(100);
        }
        // The saved panorama is wide: one view (3:4) plus the turn (a view is 54 degrees), less
        // what the stitcher had no time for.
        photos(activity, true);
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertTrue(saved.moveToLast());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)), bounds);
            assertTrue(bounds.outWidth + "x" + bounds.outHeight, bounds.outWidth > 1.2 * bounds.outHeight);
        }
    }

    @Test
    public void macro() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_macro);
        assertTrue(activity.getCurrentModule() instanceof MacroModule);
        shutterSavesPhoto(activity, 2000);
    }

    @Test
    public void flashShot() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_flash_shot);
        assertTrue(activity.getCurrentModule() instanceof FlashShotModule);
        shutterSavesPhoto(activity, 3000);
    }

    /** IQ debug is in no mode list; it is picked through the call the lists make, with its face detection UI. */
    @Test
    public void iqDebug() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_iq_debug, false);
        assertTrue(activity.getCurrentModule() instanceof IqDebugCaptureModule);
        assertTrue(activity.findViewById(R.id.progress_overlay).isShown());
        shutterSavesPhoto(activity, 2000);
    }
}
