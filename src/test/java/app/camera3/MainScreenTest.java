package app.camera3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.CaptureActivity;
import com.android.camera.MultiToggleImageButton;
import com.android.camera.PermissionsActivity;
import com.android.camera.ui.CountDownView;
import com.android.camera.ui.zoom.ZoomArcSeekBar;
import com.android.camera.widget.RoundedThumbnailView;
import com.hmdglobal.app.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.camera.defaults.SettingsStore;

import java.util.concurrent.TimeUnit;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.StandInCamera;
import standin.host.HostDisplay;
import standin.host.HostMediaStore;
import standin.host.HostPhone;

/**
 * The main camera screen of the launched activity: the flash, timer and HDR toggles store what the
 * capture reads, the timer counts down before the shot, the zoom bar zooms the preview, and the
 * grid lines show where both the mode and the setting allow them, the thumbnail shows the saved
 * photo, and the ratio picked in the top panel is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class MainScreenTest {

    private static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static CaptureActivity launch() throws Exception {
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
        pass(1500);
        return activity;
    }

    @Test
    public void flashToggleStoresTheNextMode() throws Exception {
        CaptureActivity activity = launch();
        SettingsStore store = activity.getSettingsStore();
        String before = store.getString("default_scope", "pref_camera_flashmode_back_key");
        MultiToggleImageButton flash = activity.findViewById(R.id.mode_options).findViewById(R.id.flash_toggle_button);
        assertTrue(flash.performClick());
        pass(300);
        assertNotEquals(before, store.getString("default_scope", "pref_camera_flashmode_back_key"));
    }

    @Test
    public void zoomBarZoomsThePreview() throws Exception {
        CaptureActivity activity = launch();
        TextureView preview = activity.findViewById(R.id.preview_content);
        Bitmap before = StandInCamera.previewFrame(preview.getSurfaceTexture());
        ZoomArcSeekBar bar = activity.findViewById(R.id.zoom_seekbar);
        bar.onLevelChanged(bar.getLevel() + 40);
        pass(500);
        Bitmap after = StandInCamera.previewFrame(preview.getSurfaceTexture());
        assertFalse(before.sameAs(after));
    }

    private static void pickMode(CaptureActivity activity, String name) throws InterruptedException {
        ViewGroup modes = activity.findViewById(R.id.mode_list_view);
        for (int i = 0; i < modes.getChildCount(); i++) {
            if (name.contentEquals(modes.getChildAt(i).getContentDescription())) {
                assertTrue(modes.getChildAt(i).performClick());
            }
        }
        pass(3000);
    }

    @Test
    public void timerCountsDownThenCaptures() throws Exception {
        CaptureActivity activity = launch();
        pickMode(activity, "Portrait");
        SettingsStore store = activity.getSettingsStore();
        // The phone's timer is a row of the more-settings panel: off, 3 s, 10 s.
        tapPanelItem(activity, R.id.recycler_more_settings_timer, 1);
        int seconds = store.getInteger("default_scope", "pref_camera_countdown_duration_back_key");
        assertTrue(seconds > 0);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        pass(500);
        CountDownView countDown = activity.findViewById(R.id.count_down_view);
        assertTrue(countDown.isCountingDown());
        assertFalse(savedPhoto(activity));
        pass(seconds * 1000L + 2500);
        assertFalse(countDown.isCountingDown());
        assertTrue(savedPhoto(activity));
    }

    /** Opens the more-settings panel and taps an item of one of its rows. */
    private static void tapPanelItem(CaptureActivity activity, int row, int item) throws InterruptedException {
        assertTrue(activity.findViewById(R.id.more_settings_button).performClick());
        pass(500);
        // The panel's rows get no size on the host display, so the row is laid out here.
        ViewGroup items = activity.findViewById(row);
        items.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 400, 80);
        assertTrue(items.getChildAt(item).findViewById(R.id.layout_list_more_settings).performClick());
        pass(300);
    }

    private static boolean savedPhoto(CaptureActivity activity) {
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            return saved.moveToFirst();
        }
    }

    @Test
    public void thumbnailShowsTheSavedPhoto() throws Exception {
        CaptureActivity activity = launch();
        RoundedThumbnailView thumbnail = activity.findViewById(R.id.rounded_thumbnail_view);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        pass(3000);
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor saved = activity.getContentResolver().query(images, null, null, null, null)) {
            assertTrue(saved.moveToLast());
            assertEquals(ContentUris.withAppendedId(images,
                    saved.getLong(saved.getColumnIndexOrThrow(MediaStore.Images.Media._ID))), thumbnail.getCurrentUri());
        }
        assertTrue(thumbnail.getDrawable() != null);
        // The media stand-in is shared by the tests of this class; the timer test expects it empty.
        activity.getContentResolver().delete(thumbnail.getCurrentUri(), null, null);
    }

    @Test
    public void hdrToggleSetsTheModeTheCaptureReads() throws Exception {
        CaptureActivity activity = launch();
        pickMode(activity, "Portrait");
        SettingsStore store = activity.getSettingsStore();
        String button = store.getString("default_scope", "pref_camera_hdr_button_key");
        assertTrue(activity.findViewById(R.id.mode_options).findViewById(R.id.hdr_toggle_button).performClick());
        pass(300);
        assertNotEquals(button, store.getString("default_scope", "pref_camera_hdr_button_key"));
        assertEquals(store.getString("default_scope", "pref_camera_hdr_button_key"),
                store.getString("default_scope", "pref_camera_hdr_key"));
    }

    @Test
    public void ratioItemOfTheTopPanelStoresTheRatio() throws Exception {
        CaptureActivity activity = launch();
        pickMode(activity, "Night");
        // The ratio row's items are 1:1, 4:3, 16:9 and full.
        tapPanelItem(activity, R.id.recycler_more_settings_ratio, 2);
        pass(700);
        assertEquals("16:9", activity.getSettingsStore().getString("default_scope", "pref_camera_picture_ratio_back_key"));
    }

    @Test
    public void gridLinesShowWhereTheModeAllowsThem() throws Exception {
        CaptureActivity activity = launch();
        activity.getSettingsStore().set("default_scope", "pref_camera_grid_lines", true);
        pickMode(activity, "Portrait");
        View grid = activity.findViewById(R.id.grid_lines);
        assertTrue(grid.getVisibility() == View.VISIBLE);
        pickMode(activity, "Photo");
        assertTrue(grid.getVisibility() == View.GONE);
    }
}
