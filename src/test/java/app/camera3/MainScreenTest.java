package app.camera3;

import static com.android.camera.FirstStart.find;
import static com.android.camera.FirstStart.logged;
import static com.android.camera.FirstStart.pass;
import static com.android.camera.FirstStart.pickMode;
import static com.android.camera.FirstStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.camera.CaptureActivity;
import com.android.camera.CaptureModule;
import com.android.camera.FirstStart;
import com.android.camera.MultiToggleImageButton;
import com.android.camera.settings.CameraSettingsActivity;
import com.android.camera.ui.CountDownView;
import com.android.camera.watermark.WatermarkActivity;
import com.android.camera.widget.RoundedThumbnailView;
import com.hmdglobal.app.camera.R;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.camera.defaults.SettingsStore;
import app.camera.util.AppContext;
import contract.WatermarkSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.StandInCamera;

/**
 * The main camera screen of the launched activity: the camera switch key opens the front camera, the
 * flash, timer and HDR toggles store what the capture reads, the timer counts down before the
 * shot, a pinch zooms the preview, a tap focuses where it touches, the grid lines show where both
 * the mode and the setting allow them, the thumbnail shows the saved photo, the ratio picked in
 * the top panel is the next photo's, and the settings and the watermark editor opened from the
 * camera change what it does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class MainScreenTest {

    @Before
    public void freshApp() {
        // The app's context and store are process-wide singletons; each test has a fresh application.
        ReflectionHelpers.setStaticField(AppContext.class, "instance", ReflectionHelpers.callConstructor(AppContext.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));
        ReflectionHelpers.setStaticField(AppHolder.class, "instance", null);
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

    /** The flash toggle's next mode is the one the next photo's capture is built with. */
    @Test
    public void flashToggleSetsTheNextPhotosFlash() throws Exception {
        CaptureActivity activity = launch();
        SettingsStore store = activity.getSettingsStore();
        String before = store.getString("default_scope", "pref_camera_flashmode_back_key");
        MultiToggleImageButton flash = activity.findViewById(R.id.mode_options).findViewById(R.id.flash_toggle_button);
        assertTrue(flash.performClick());
        waitFor("flash mode", 20000, () -> !before.equals(store.getString("default_scope", "pref_camera_flashmode_back_key")));
        String mode = store.getString("default_scope", "pref_camera_flashmode_back_key").toUpperCase();
        shootPhoto(activity);
        assertTrue(mode, ShadowLog.getLogsForTag("ImgCapCmd.Builder").stream()
                .anyMatch(line -> line.msg.equals("init NormalImageCaptureCommand with flashMode: " + mode)));
    }

    /**
     * The settings button of the top panel opens the settings; the long-press choice picked there
     * (burst shots) is what a held shutter does back in the camera.
     */
    @Test
    public void settingsOpenedFromTheCameraChangeTheCamera() throws Exception {
        ActivityController<CaptureActivity> camera = FirstStart.launch(null);
        CaptureActivity activity = camera.get();
        waitFor("preview", 20000, () -> ready(activity));
        tapInPanel(activity, () -> activity.findViewById(R.id.settings_view));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        camera.pause();
        CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class, opened).setup().get();
        RecyclerView rows = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content)).getListView();
        View row = null;
        for (int i = 0; row == null && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            pass(10);
            View title = find(rows, "Long press on shutter");
            row = title == null ? null : rows.findContainingItemView(title);
        }
        assertTrue(row.performClick());
        waitFor("choices", 5000, () -> ShadowDialog.getLatestDialog() != null);
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Burst shots".equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        long shown = logged("CameraAppUI", "First frame arrived");
        settings.finish();
        camera.resume();
        // The camera opens again; the finger waits until the reopened preview has drawn and has run 500 ms (well past
        // the three frames, about 0.1 s, the stand-in camera takes to settle its focus; a new focus report is not
        // awaited, as the module may start listening after it settled), then until the shutter takes presses.
        View shutter = activity.findViewById(R.id.shutter_button);
        waitFor("preview", 20000, () -> ready(activity) && logged("CameraAppUI", "First frame arrived") > shown);
        pass(500);
        waitFor("shutter", 20000, shutter::isEnabled);
        // A finger holds the shutter past the long-press time for a second: the burst's photos are saved.
        long down = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        pass(1000);
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        View count = activity.findViewById(R.id.burst_view);
        waitFor("burst", 30000, () -> lastPhoto(activity) != null && lastPhoto(activity).contains("/Burstshoot/")
                && count.getVisibility() != View.VISIBLE);
        dropPhotos(activity);
    }

    /** The file of the last saved photo; null if none. */
    private static String lastPhoto(CaptureActivity activity) {
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            return saved.moveToLast() ? saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        }
    }

    /** Drops the saved photos: the media stand-in is shared by the tests of this class, and the timer test expects none. */
    private static void dropPhotos(CaptureActivity activity) {
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor saved = activity.getContentResolver().query(images, null, null, null, null)) {
            while (saved.moveToNext()) {
                activity.getContentResolver().delete(ContentUris.withAppendedId(images,
                        saved.getLong(saved.getColumnIndexOrThrow(MediaStore.Images.Media._ID))), null, null);
            }
        }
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
        spread(activity);
        waitFor("zoomed preview", 20000, () -> !before.sameAs(StandInCamera.previewFrame(preview.getSurfaceTexture())));
        // The zoom arc shows around the shutter, not at the top of the screen.
        Rect arc = new Rect();
        Rect shutter = new Rect();
        assertTrue(activity.findViewById(R.id.zoom_seekbar).getGlobalVisibleRect(arc));
        assertTrue(activity.findViewById(R.id.shutter_button).getGlobalVisibleRect(shutter));
        assertTrue(arc.toString(), arc.top < shutter.top && arc.bottom > shutter.bottom);
    }

    /** A pinch while the zoom arc swings away after its idle time brings it back, and it stays. */
    @Test
    public void pinchWhileTheZoomArcHidesShowsItAgain() throws Exception {
        CaptureActivity activity = launch();
        View arc = activity.findViewById(R.id.zoom_seekbar);
        spread(activity);
        waitFor("zoom arc", 20000, arc::isShown);
        // Its idle time over, the arc swings away and takes no touches meanwhile.
        waitFor("arc hiding", 20000, () -> !arc.isEnabled());
        spread(activity);
        pass(1500);
        assertTrue(arc.isShown());
    }

    /** Two fingers on the preview spread apart. */
    private static void spread(CaptureActivity activity) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, 330, 600);
        touch(activity, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 330, 600, 630, 600);
        for (int d = 180; d <= 600; d += 60) {
            pass(50);
            touch(activity, down, MotionEvent.ACTION_MOVE, 480 - d, 600, 480 + d, 600);
        }
        touch(activity, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -120, 600, 1080, 600);
        touch(activity, down, MotionEvent.ACTION_UP, -120, 600);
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

    /**
     * Taps the shutter once it is on: it is off (dimmed) for moments while the camera settles after
     * a restart or a changed setting, and going off drops a tap's click still waiting to run.
     */
    private static void tapShutter(CaptureActivity activity) throws InterruptedException {
        View shutter = activity.findViewById(R.id.shutter_button);
        waitFor("shutter", 20000, shutter::isEnabled);
        assertTrue(shutter.performClick());
    }

    /** Taps the shutter; returns the size of the photo saved (and drops it, as the timer test expects none). */
    private static BitmapFactory.Options shootPhoto(CaptureActivity activity) throws InterruptedException {
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        int before;
        try (Cursor saved = activity.getContentResolver().query(images, null, null, null, null)) {
            before = saved.getCount();
        }
        tapShutter(activity);
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.inJustDecodeBounds = true;
        // The new photo counts once its file is written.
        waitFor("photo", 60000, () -> {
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

    /** A timer item tapped while the highlight still slides to another one is the timer kept. */
    @Test
    public void timerTappedDuringTheHighlightsSlideIsTheOneKept() throws Exception {
        CaptureActivity activity = launch();
        SettingsStore store = activity.getSettingsStore();
        tapPanelItem(activity, R.id.recycler_more_settings_timer, 2);
        ViewGroup timers = activity.findViewById(R.id.recycler_more_settings_timer);
        tap(activity, timers.getChildAt(0).findViewById(R.id.layout_list_more_settings));
        pass(1000);
        assertEquals(1, logged("MoreSettingsManager", "panel item click position = 0"));
        assertEquals(0, store.getInteger("default_scope", "pref_camera_countdown_duration_back_key"));
    }

    /**
     * The top panel's watermark item, with nothing to draw yet, has the user set a personal
     * message in the watermark editor; the next photo of the (black) scene carries it in its lower
     * left corner.
     */
    @Test
    public void watermarkSetFromTheCameraIsDrawnOnTheNextPhoto() throws Exception {
        ActivityController<CaptureActivity> camera = FirstStart.launch(null);
        CaptureActivity activity = camera.get();
        File black = File.createTempFile("black", ".png");
        Bitmap scene = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(black)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StandInCamera.setInput(black.getPath());
        waitFor("preview", 20000, () -> ready(activity));
        tapPanelItem(activity, R.id.recycler_more_settings, 0);
        waitFor("watermark dialog", 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_set) != null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_set).performClick());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        camera.pause();
        WatermarkActivity editor = Robolectric.buildActivity(WatermarkActivity.class, opened).setup().get();
        assertTrue(editor.findViewById(R.id.personal_message_switch).findViewById(R.id.watermark_text).performClick());
        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) message.findViewById(R.id.et_personal_message_dialog)).setText("Hello");
        assertTrue(message.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        WatermarkSettings watermark = AppHolder.getInstance().getWatermarkSettings();
        waitFor("watermark image", 20000, () -> watermark.getWatermarkImagePath() != null
                && BitmapFactory.decodeFile(watermark.getWatermarkImagePath()) != null);
        editor.finish();
        camera.resume();
        waitFor("preview", 20000, () -> ready(activity));
        tapShutter(activity);
        waitFor("photo", 60000, () -> lastPhoto(activity) != null && new File(lastPhoto(activity)).length() > 0);
        // The photo as it is shown: a quarter of its size, turned as its EXIF says.
        BitmapFactory.Options quarter = new BitmapFactory.Options();
        quarter.inSampleSize = 4;
        Bitmap saved = BitmapFactory.decodeFile(lastPhoto(activity), quarter);
        Matrix turn = new Matrix();
        int orientation = new ExifInterface(lastPhoto(activity)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        turn.postRotate(orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0);
        Bitmap photo = Bitmap.createBitmap(saved, 0, 0, saved.getWidth(), saved.getHeight(), turn, true);
        int w = photo.getWidth();
        int h = photo.getHeight();
        assertTrue(lit(photo, 0, h / 2, w / 2, h) > 0);
        assertEquals(0, lit(photo, w / 2, 0, w, h) + lit(photo, 0, 0, w / 2, h / 2));
        dropPhotos(activity);
    }

    /** The pixels brighter than the black of the scene within the given area. */
    private static int lit(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = bitmap.getPixel(x, y);
                count += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 96 ? 1 : 0;
            }
        }
        return count;
    }

    /** Taps the more-settings button, then the item of the panel (a row's item, or a row of the list). */
    private static void tapPanelItem(CaptureActivity activity, int list, int item) throws InterruptedException {
        ViewGroup items = activity.findViewById(list);
        tapInPanel(activity, () -> items.getChildAt(item) == null ? null
                : items.getChildAt(item).findViewById(R.id.layout_list_more_settings));
    }

    /** Taps the more-settings button, then the view of the panel. */
    private static void tapInPanel(CaptureActivity activity, Supplier<View> view) throws InterruptedException {
        String settled = "onPanelStateChanged state = 0, isOpen = true";
        long opened = logged("MoreSettingsManager", settled);
        tap(activity, activity.findViewById(R.id.more_settings_button));
        // The panel slides down; the view is tapped once the slide has ended (the panel tells so).
        waitFor("top panel", 20000, () -> logged("MoreSettingsManager", settled) > opened
                && view.get() != null && view.get().isShown());
        tap(activity, view.get());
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
