package app.camera3;

import static com.android.camera.FirstStart.find;
import static com.android.camera.FirstStart.pass;
import static com.android.camera.FirstStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.CaptureActivity;
import com.android.camera.CaptureModule;
import com.android.camera.FirstStart;
import com.android.camera.MultiToggleImageButton;
import com.android.camera.ui.CountDownView;
import com.android.camera.widget.RoundedThumbnailView;
import com.hmdglobal.app.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.camera.defaults.SettingsStore;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.StandInCamera;

/**
 * The main camera screen of the launched activity: the camera switch key opens the front camera, the
 * flash, timer and HDR toggles store what the capture reads, the timer counts down before the
 * shot, a pinch zooms the preview, a tap focuses where it touches, the grid lines show where both
 * the mode and the setting allow them, the thumbnail shows the saved photo, and the ratio picked in
 * the top panel is the next photo's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class MainScreenTest {

    /**
     * The app's settings are kept for the whole class: each test starts on the back camera, at the
     * default ratio and without a timer.
     */
    @Before
    public void startFromDefaults() {
        SettingsStore store = AppHolder.getInstance().getSettingsStore();
        for (String key : new String[] {"pref_camera_id_key", "pref_camera_picture_ratio_back_key",
                "pref_camera_countdown_duration_back_key", "pref_camera_grid_lines"}) {
            store.remove("default_scope", key);
        }
    }

    /** The mode has its camera open and shows its preview. */
    private static boolean ready(CaptureActivity activity) {
        return ReflectionHelpers.<Boolean>callInstanceMethod(activity.getCurrentModule(), "isModuleReady");
    }

    private static CaptureActivity launch() throws Exception {
        CaptureActivity activity = FirstStart.launch(null).get();
        waitFor("preview", 20000, () -> ready(activity));
        return activity;
    }

    @Test
    public void flashToggleStoresTheNextMode() throws Exception {
        CaptureActivity activity = launch();
        SettingsStore store = activity.getSettingsStore();
        String before = store.getString("default_scope", "pref_camera_flashmode_back_key");
        MultiToggleImageButton flash = activity.findViewById(R.id.mode_options).findViewById(R.id.flash_toggle_button);
        assertTrue(flash.performClick());
        waitFor("flash mode", 20000, () -> !before.equals(store.getString("default_scope", "pref_camera_flashmode_back_key")));
    }

    /** Sends one touch event through the activity's window: the action, then x, y of each finger down. */
    private static void touch(CaptureActivity activity, long downTime, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
            at[i].pressure = 1;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, fingers, at,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsThePreview() throws Exception {
        CaptureActivity activity = launch();
        TextureView preview = activity.findViewById(R.id.preview_content);
        Bitmap before = StandInCamera.previewFrame(preview.getSurfaceTexture());
        // Two fingers on the preview spread apart.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, 330, 600);
        touch(activity, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 330, 600, 630, 600);
        for (int d = 180; d <= 600; d += 60) {
            pass(50);
            touch(activity, down, MotionEvent.ACTION_MOVE, 480 - d, 600, 480 + d, 600);
        }
        touch(activity, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -120, 600, 1080, 600);
        touch(activity, down, MotionEvent.ACTION_UP, -120, 600);
        waitFor("zoomed preview", 20000, () -> !before.sameAs(StandInCamera.previewFrame(preview.getSurfaceTexture())));
        // The zoom arc shows around the shutter, not at the top of the screen.
        Rect arc = new Rect();
        Rect shutter = new Rect();
        assertTrue(activity.findViewById(R.id.zoom_seekbar).getGlobalVisibleRect(arc));
        assertTrue(activity.findViewById(R.id.shutter_button).getGlobalVisibleRect(shutter));
        assertTrue(arc.toString(), arc.top < shutter.top && arc.bottom > shutter.bottom);
    }

    /** A tap on the 4:3 preview, which fills the screen's width from the top, focuses at that point of the picture. */
    @Test
    public void tapFocusesAtTheTouchedPoint() throws Exception {
        CaptureActivity activity = launch();
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, 270, 405);
        touch(activity, down, MotionEvent.ACTION_UP, 270, 405);
        // The point the focus controller meters and focuses at, as it logs it.
        waitFor("focus", 20000, () -> ShadowLog.getLogsForTag("FocusController").stream()
                .anyMatch(line -> line.msg.startsWith("focus at (0.25, 0.28125)")));
    }

    /** A finger taps the shown part of the view. */
    private static void tap(CaptureActivity activity, View view) throws InterruptedException {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY());
        pass(50);
        touch(activity, down, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY());
    }

    /** Taps the mode's name in the mode list, or taps More and then the name in the list that opens. */
    private static void pickMode(CaptureActivity activity, String name) throws InterruptedException {
        View item = find(activity.findViewById(R.id.mode_list_view), name);
        if (item == null) {
            tap(activity, find(activity.findViewById(R.id.mode_list_view), "More"));
            View more = activity.findViewById(R.id.mode_more_list_view);
            waitFor("more modes", 20000, more::isShown);
            item = find(more, name);
        }
        tap(activity, item);
        Object before = activity.getCurrentModule();
        waitFor(name, 20000, () -> activity.getCurrentModule() != before && ready(activity));
    }


    /** Taps the shutter; returns the size of the photo saved (and drops it, as the timer test expects none). */
    private static BitmapFactory.Options shootPhoto(CaptureActivity activity) throws InterruptedException {
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        int before;
        try (Cursor saved = activity.getContentResolver().query(images, null, null, null, null)) {
            before = saved.getCount();
        }
        tap(activity, activity.findViewById(R.id.shutter_button));
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.inJustDecodeBounds = true;
        // The new photo counts once its file is written.
        waitFor("photo", 20000, () -> {
            try (Cursor saved = activity.getContentResolver().query(images, null, null, null, null)) {
                if (saved.getCount() > before && saved.moveToLast()) {
                    BitmapFactory.decodeFile(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)), photo);
                }
                return photo.outWidth > 0 && activity.getContentResolver().delete(ContentUris.withAppendedId(images,
                        saved.getLong(saved.getColumnIndexOrThrow(MediaStore.Images.Media._ID))), null, null) > 0;
            }
        });
        return photo;
    }

    /**
     * The side key (key code 400) clicks the camera toggle, which opens the front camera: the next
     * photo has the front sensor's size.
     */
    @Test
    public void cameraSwitchKeyTakesFrontCameraPhotos() throws Exception {
        CaptureActivity activity = launch();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 400)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 400)));
        CaptureModule module = (CaptureModule) activity.getCurrentModule();
        waitFor("front camera", 20000, () -> module.getZoomState().available && ready(activity));
        BitmapFactory.Options photo = shootPhoto(activity);
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        for (String id : cameras.getCameraIdList()) {
            CameraCharacteristics camera = cameras.getCameraCharacteristics(id);
            if (camera.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                assertEquals(camera.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width(), photo.outWidth);
            }
        }
    }

    /**
     * Photo mode shows its top controls (on the phone, settings, timer and ratio are in the
     * more-settings panel) and the mode edit button; its timer counts down before the shot.
     */
    @Test
    public void timerCountsDownThenCaptures() throws Exception {
        CaptureActivity activity = launch();
        View options = activity.findViewById(R.id.mode_options);
        for (int id : new int[] {R.id.more_settings_button, R.id.camera_toggle_button, R.id.flash_toggle_button}) {
            assertTrue(options.findViewById(id).isShown() && options.findViewById(id).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.mode_edit_btn).isShown());
        SettingsStore store = activity.getSettingsStore();
        // The phone's timer is a row of the more-settings panel: off, 3 s, 10 s.
        tapPanelItem(activity, R.id.recycler_more_settings_timer, 1);
        waitFor("timer", 20000, () -> store.getInteger("default_scope", "pref_camera_countdown_duration_back_key") > 0);
        int seconds = store.getInteger("default_scope", "pref_camera_countdown_duration_back_key");
        // The cancel button shows in the shutter's place while the count runs, and only then.
        View cancel = activity.findViewById(R.id.shutter_cancel_button);
        assertFalse(cancel.isShown());
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        CountDownView countDown = activity.findViewById(R.id.count_down_view);
        waitFor("count down", 5000, countDown::isCountingDown);
        assertTrue(cancel.isShown());
        assertFalse(savedPhoto(activity));
        waitFor("photo after the count down", seconds * 1000L + 20000, () -> savedPhoto(activity));
        assertFalse(countDown.isCountingDown());
    }

    /** Taps the more-settings button, then the item of the panel (a row's item, or a row of the list). */
    private static void tapPanelItem(CaptureActivity activity, int list, int item) throws InterruptedException {
        tap(activity, activity.findViewById(R.id.more_settings_button));
        ViewGroup items = activity.findViewById(list);
        // The panel slides down; the item is tapped where it stays.
        int[] last = {-1};
        waitFor("top panel", 5000, () -> {
            int[] at = {-1, -1};
            if (items.getChildAt(item) != null && items.getChildAt(item).isShown()) {
                items.getChildAt(item).getLocationOnScreen(at);
            }
            boolean still = at[1] >= 0 && at[1] == last[0];
            last[0] = at[1];
            return still;
        });
        tap(activity, items.getChildAt(item).findViewById(R.id.layout_list_more_settings));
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
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        waitFor("thumbnail", 20000, () -> {
            try (Cursor saved = activity.getContentResolver().query(images, null, null, null, null)) {
                return saved.moveToLast() && ContentUris.withAppendedId(images, saved.getLong(
                        saved.getColumnIndexOrThrow(MediaStore.Images.Media._ID))).equals(thumbnail.getCurrentUri());
            }
        });
        assertTrue(thumbnail.getDrawable() != null);
        // A tap on it has the gallery review that photo.
        shadowOf(activity).clearNextStartedActivities();
        tap(activity, thumbnail);
        waitFor("gallery", 5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", review.getAction());
        assertEquals(thumbnail.getCurrentUri(), review.getData());
        // The media stand-in is shared by the tests of this class; the timer test expects it empty.
        activity.getContentResolver().delete(thumbnail.getCurrentUri(), null, null);
    }

    @Test
    public void hdrToggleSetsTheModeTheCaptureReads() throws Exception {
        CaptureActivity activity = launch();
        // Photo, on the back camera with its flash, offers HDR too.
        assertTrue(activity.findViewById(R.id.hdr_toggle_button).isShown());
        pickMode(activity, "Portrait");
        SettingsStore store = activity.getSettingsStore();
        String button = store.getString("default_scope", "pref_camera_hdr_button_key");
        assertTrue(activity.findViewById(R.id.mode_options).findViewById(R.id.hdr_toggle_button).performClick());
        waitFor("HDR", 5000, () -> !button.equals(store.getString("default_scope", "pref_camera_hdr_button_key")));
        assertEquals(store.getString("default_scope", "pref_camera_hdr_button_key"),
                store.getString("default_scope", "pref_camera_hdr_key"));
    }

    @Test
    public void ratioItemOfTheTopPanelSetsTheNextPhotosRatio() throws Exception {
        CaptureActivity activity = launch();
        // The ratio row's items are 1:1, 4:3, 16:9 and full.
        tapPanelItem(activity, R.id.recycler_more_settings_ratio, 2);
        waitFor("ratio", 5000, () -> "16:9".equals(
                activity.getSettingsStore().getString("default_scope", "pref_camera_picture_ratio_back_key")));
        // The camera restarts at the new size: its preview frames are 16:9 too.
        TextureView preview = activity.findViewById(R.id.preview_content);
        waitFor("16:9 preview", 20000, () -> {
            Bitmap frame = StandInCamera.previewFrame(preview.getSurfaceTexture());
            return ready(activity) && frame.getWidth() * 9 == frame.getHeight() * 16;
        });
        BitmapFactory.Options photo = shootPhoto(activity);
        assertEquals(16 / 9f, Math.max(photo.outWidth, photo.outHeight) / (float) Math.min(photo.outWidth, photo.outHeight), 0.01f);
    }

    @Test
    public void gridLinesShowWhereTheModeAllowsThem() throws Exception {
        CaptureActivity activity = launch();
        // The grid row of the top panel's list (watermark, grid, level, what's new) shows the lines at once.
        tapPanelItem(activity, R.id.recycler_more_settings, 1);
        View grid = activity.findViewById(R.id.grid_lines);
        waitFor("grid", 5000, () -> grid.getVisibility() == View.VISIBLE);
        pickMode(activity, "Panorama");
        assertTrue(grid.getVisibility() == View.GONE);
        // More's list, opened again, closes when a mode of the main strip is picked.
        tap(activity, find(activity.findViewById(R.id.mode_list_view), "More"));
        waitFor("more modes", 20000, activity.findViewById(R.id.mode_more_list_view)::isShown);
        pickMode(activity, "Photo");
        assertFalse(activity.findViewById(R.id.mode_more_list_view).isShown());
    }
}
