package com.android.camera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;

import com.hmdglobal.app.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.database.Cursor;

import app.tuning.MorphoTuningController;
import app.tuning.TuningController;
import app.tuning.TuningController2;
import app.tuning.TuningController3;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.ShadowStandInMediaCodec;
import standin.camera.ShadowStandInMediaMuxer;
import standin.camera.ShadowStandInMediaRecorder;
import standin.camera.StandInCamera;
import standin.host.HostDisplay;
import standin.host.HostMediaStore;
import standin.host.HostPhone;

/**
 * The launcher activity asks for the permissions, opens the camera through the app's opener, shows
 * the preview and the photo mode's UI with the tuning data loaded, and a shutter tap saves a photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class,
        ShadowStandInMediaRecorder.class, ShadowStandInMediaCodec.class, ShadowStandInMediaMuxer.class})
public class CaptureActivityLaunchTest {

    private static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void launchesWithPreviewAndModeUiAndShutterSavesPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);

        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        assertTrue(asked.getComponent().getClassName().equals(PermissionsActivity.class.getName()));

        // The user grants what PermissionsActivity asks; the camera activity resumes.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertTrue(permissions.isFinishing());
        controller.pause().resume();
        FirstStart.skipWhatsNew(controller);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostDisplay.attachTextures(activity.getWindow().getDecorView()));
        pass(1500);

        TextureView preview = activity.findViewById(R.id.preview_content);
        assertNotNull(StandInCamera.previewFrame(preview.getSurfaceTexture()));
        // The photo mode's UI (capture_module) stands in the module layout.
        assertTrue(activity.getCurrentModule() instanceof PhotoModule);
        // The tuning data that night, portrait and the scene checker read loaded as the app started.
        assertTrue(TuningController.getInstance().isLoaded() && TuningController2.getInstance().isLoaded()
                && TuningController3.getInstance().isReady() && MorphoTuningController.getInstance().isReady());
        View countDown = activity.findViewById(R.id.count_down_view);
        View moduleUi = (View) countDown.getParent();
        assertTrue(moduleUi.getParent() == activity.findViewById(R.id.module_layout) && moduleUi.isShown());

        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        pass(2000);
        try (Cursor saved = app.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertTrue(new File(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length() > 0);
        }
    }
}
