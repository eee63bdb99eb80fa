package com.android.camera;

import static com.android.camera.FirstStart.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.android.camera.ui.TopPanel;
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
 * the preview and the photo mode's UI with the tuning data loaded, laid out as on a phone, and a
 * shutter tap saves a photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class,
        ShadowStandInMediaRecorder.class, ShadowStandInMediaCodec.class, ShadowStandInMediaMuxer.class})
public class CaptureActivityLaunchTest {

    /** Where the shown view lies on the screen. */
    private static Rect shown(CaptureActivity activity, int id) {
        Rect shown = new Rect();
        assertTrue(activity.findViewById(id).getGlobalVisibleRect(shown));
        return shown;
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
        TextureView preview = activity.findViewById(R.id.preview_content);
        waitFor("preview", 20000, () -> StandInCamera.previewFrame(preview.getSurfaceTexture()) != null
                && activity.findViewById(R.id.shutter_button).isEnabled());
        // The photo mode's UI (capture_module) stands in the module layout.
        assertTrue(activity.getCurrentModule() instanceof PhotoModule);
        // The tuning data that night, portrait and the scene checker read loaded as the app started.
        assertTrue(TuningController.getInstance().isLoaded() && TuningController2.getInstance().isLoaded()
                && TuningController3.getInstance().isReady() && MorphoTuningController.getInstance().isReady());
        View countDown = activity.findViewById(R.id.count_down_view);
        View moduleUi = (View) countDown.getParent();
        assertTrue(moduleUi.getParent() == activity.findViewById(R.id.module_layout) && moduleUi.isShown());

        // Laid out as on a phone: the top controls over the preview's top, the shutter below the
        // preview with the thumbnail beside it, the mode list under them; the top controls take
        // their touches (the panel of the more-settings button opens).
        RectF area = activity.getCameraAppUI().getPreviewArea();
        Rect more = shown(activity, R.id.more_settings_button);
        Rect shutter = shown(activity, R.id.shutter_button);
        Rect thumbnail = shown(activity, R.id.rounded_thumbnail_view);
        assertTrue(area.top <= more.top && more.bottom < area.centerY() && shutter.top >= area.bottom);
        assertTrue(thumbnail.right < shutter.left && thumbnail.centerY() == shutter.centerY());
        assertTrue(shown(activity, R.id.mode_list_view).top >= shutter.bottom);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, more.centerX(), more.centerY(), 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, more.centerX(), more.centerY(), 0));
        TopPanel panel = activity.findViewById(R.id.layout_top_panel);
        waitFor("top panel", 5000, panel::getOpen);

        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        waitFor("photo", 20000, () -> {
            try (Cursor saved = app.getContentResolver().query(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
                return saved.moveToFirst()
                        && new File(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length() > 0;
            }
        });
    }
}
