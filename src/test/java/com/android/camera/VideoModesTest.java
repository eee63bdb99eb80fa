package com.android.camera;

import static com.android.camera.FirstStart.logged;
import static com.android.camera.FirstStart.pass;
import static com.android.camera.FirstStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;
import android.util.Range;

import com.hmdglobal.app.camera.R;
import com.android.camera.widget.RoundedThumbnailView;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.ShadowStandInMediaCodec;
import standin.camera.ShadowStandInMediaMuxer;
import standin.camera.ShadowStandInMediaRecorder;
import standin.host.HostPhone;
import standin.host.ShadowHostEgl;
import standin.host.ShadowHostStorageManager;

/** Each video mode, picked from the mode list, records from the shutter under its own rule. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class,
        ShadowStandInMediaRecorder.class, ShadowStandInMediaCodec.class, ShadowStandInMediaMuxer.class,
        ShadowHostStorageManager.class, ShadowHostEgl.class})
public class VideoModesTest {
    private CaptureActivity activity;

    /** Launches with the permissions granted and picks the mode from the mode list. */
    private <T> T launchInMode(int modeRes, Class<T> type) throws Exception {
        launch(null);
        long focused = focused();
        activity.getCameraAppUI().onItemChanged(RuntimeEnvironment.getApplication().getResources().getInteger(modeRes));
        T module = type.cast(ready());
        // The mode's camera has focused and its controls have faded in again: they take taps.
        View options = activity.findViewById(R.id.mode_options_overlay);
        until(() -> focused() > focused && options.getAlpha() == 1f);
        return module;
    }

    /** How often the app's camera has reported that it focused. */
    private static long focused() {
        return logged("CaptureModule", "AF status is state:PASSIVE_FOCUSED");
    }

    /** The current module, once ready. */
    private CaptureModule ready() throws InterruptedException {
        CaptureModule module = (CaptureModule) activity.getCurrentModule();
        until(module::isModuleReady);
        return module;
    }

    /** Taps the shown view with that text under the given view, as a finger does. */
    private void tapText(int under, String text) throws InterruptedException {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.findViewById(under).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(found.get(0).isShown() && found.get(0).performClick());
        pass(300);
    }

    /** Picks a mode as a user does: the mode list's More entry, then the mode in the More list. */
    private CaptureModule pickFromMore(String name) throws InterruptedException {
        Object before = activity.getCurrentModule();
        tapText(R.id.mode_list_view, "More");
        tapText(R.id.mode_more_list_view, name);
        until(() -> activity.getCurrentModule() != before);
        return ready();
    }

    /** Launches for the intent (null: from the launcher) with the permissions granted. */
    private void launch(Intent intent) throws Exception {
        activity = FirstStart.launch(intent).get();
        pass(1000);
    }

    /** A finger taps the shutter on the screen. */
    private void tapShutter() throws InterruptedException {
        Rect shown = new Rect();
        assertTrue(activity.findViewById(R.id.shutter_button).getGlobalVisibleRect(shown));
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        pass(50);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
    }

    /** A finger taps the view where it shows on the screen. */
    private void touch(View view) throws InterruptedException {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        pass(500);
    }

    /** Taps the shutter, records for ms, taps it again; returns the recorded video file once saved. */
    private File record(long ms) throws Exception {
        return record(ms, false);
    }

    /** As record(ms); with earlyTap, a second tap follows the first at once (too early to stop). */
    private File record(long ms, boolean earlyTap) throws Exception {
        CaptureModule module = (CaptureModule) activity.getCurrentModule();
        tapShutter();
        if (earlyTap) {
            tapShutter();
        }
        until(module::isBurstRunning);
        assertTrue(module.isBurstRunning());
        pass(ms);
        tapShutter();
        until(() -> !module.isBurstRunning());
        // The recording is saved once the thumbnail shows it.
        assertThumbnailShows(last(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)));
        return lastVideo();
    }

    /** The file of the last saved video. */
    private File lastVideo() {
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            return new File(saved.moveToLast() ? saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : "");
        }
    }

    /** The mode's own capture setting: its capture mode and the fixed frame rate of its recording. */
    private static void assertSetting(VideoModule module, OneCameraCaptureSetting.CaptureMode mode, int rate) {
        OneCameraCaptureSetting setting = module.createCaptureSetting(module.cameraId);
        assertEquals(mode, setting.getCaptureMode());
        assertEquals(rate, module.captureRate);
        assertEquals(rate > 0 ? new Range<>(rate, rate) : null, setting.getPreviewFpsRange().get());
    }

    /** The movie's length in seconds, as a player reads it. */
    private static double seconds(MovieBox movie) {
        return (double) movie.getDuration() / movie.getTimescale();
    }

    @Test
    public void videoRecords() throws Exception {
        VideoModule video = launchInMode(R.integer.camera_mode_video, VideoModule.class);
        assertSetting(video, OneCameraCaptureSetting.CaptureMode.VIDEO, 0);
        // Recorded upright with the back camera: players turn it a quarter turn to show it. A tap
        // right after the start is too early to stop it.
        File first = record(1500, true);
        MovieBox movie = MP4Util.parseMovie(first);
        assertTrue(movie.getVideoTrack().getTrackHeader().isOrientation90());
        assertTrue(seconds(movie) >= 1.5 && seconds(movie) < 4);
        // A second after the stop, the shutter starts a second recording.
        pass(1000);
        assertNotEquals(first, record(1500));
    }

    /** The phone turned to landscape while a video records: the recording time turns with it. */
    @Test
    public void recordingTimeTurnsWithThePhone() throws Exception {
        VideoModule video = launchInMode(R.integer.camera_mode_video, VideoModule.class);
        TextView time = activity.findViewById(R.id.recording_area);
        tapShutter();
        until(() -> time.isShown() && time.getText().length() > 0);
        assertEquals(0f, time.getRotation(), 0f);
        HostPhone.tilt(activity, -9.8f, 0f, 0f);
        until(() -> time.getRotation() != 0f);
        assertEquals(-90f, time.getRotation(), 0f);
        tapShutter();
        until(() -> !video.isBurstRunning());
    }

    /**
     * The front camera's preview is mirrored, as a selfie's; with the mirror setting on (its
     * default) its recording is mirrored too, as its thumbnail shows it.
     */
    @Test
    public void frontCameraRecordsMirroredAsItsPreview() throws Exception {
        launchInMode(R.integer.camera_mode_video, VideoModule.class);
        TextureView preview = activity.findViewById(R.id.preview_content);
        Bitmap back = preview.getBitmap();
        touch(activity.findViewById(R.id.camera_toggle_button));
        until(() -> shows(preview.getBitmap(), back, true));
        assertTrue(shows(preview.getBitmap(), back, true));
        File video = record(1500);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(activity, Uri.fromFile(video));
        assertTrue(shows(retriever.getFrameAtTime(), back, true));
    }

    /**
     * The front camera's mirrored recording writes through its own muxer: when its file can't be
     * opened (its folder is a file), the start fails at once instead of recording for nothing and
     * hanging at the stop.
     */
    @Test
    public void frontCameraRecordingWithoutAFileFailsAtOnce() throws Exception {
        VideoModule video = launchInMode(R.integer.camera_mode_video, VideoModule.class);
        touch(activity.findViewById(R.id.camera_toggle_button));
        until(() -> video.captureMode == OneCameraCaptureSetting.CaptureMode.VIDEO_MIRROR && video.isModuleReady());
        File folder = new File(System.getProperty("standin.media.dir", "target/host-media"), "DCIM/Camera");
        File aside = new File(folder.getPath() + ".aside");
        assertTrue(!folder.exists() || folder.renameTo(aside));
        try {
            assertTrue(folder.getParentFile().isDirectory() || folder.getParentFile().mkdirs());
            assertTrue(folder.createNewFile());
            tapShutter();
            pass(1500);
            assertFalse(video.isBurstRunning());
        } finally {
            assertTrue(folder.delete() && (!aside.exists() || aside.renameTo(folder)));
        }
    }

    /** Whether the picture shows what the other one does (mirrored or not), at a few points apart. */
    private static boolean shows(Bitmap picture, Bitmap other, boolean mirrored) {
        for (float[] at : new float[][] {{0.25f, 0.3f}, {0.75f, 0.3f}, {0.5f, 0.85f}}) {
            int a = picture.getPixel((int) (at[0] * picture.getWidth()), (int) (at[1] * picture.getHeight()));
            int b = other.getPixel((int) ((mirrored ? 1 - at[0] : at[0]) * other.getWidth()), (int) (at[1] * other.getHeight()));
            for (int shift = 0; shift <= 16; shift += 8) {
                if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 48) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Another app asks for a video: the recording is reviewed, and done returns its uri. */
    @Test
    public void videoCaptureIntentReturnsTheRecording() throws Exception {
        launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        pass(1000);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        pass(2000);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        until(() -> !activity.findViewById(R.id.shutter_button).isShown());
        pass(2000);
        assertTrue(activity.findViewById(R.id.done_button).performClick());
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("video/mp4", activity.getContentResolver().getType(shadowOf(activity).getResultIntent().getData()));
    }

    @Test
    public void longTorchRecordingOverheatsAndTheTorchComesBackAfterLowBattery() throws Exception {
        VideoModule video = launchInMode(R.integer.camera_mode_video, VideoModule.class);
        MultiToggleImageButton torch = activity.findViewById(R.id.mode_options).findViewById(R.id.torch_toggle_button);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        until(() -> video.isBurstRunning() && torch.isShown() && torch.isEnabled() && torch.hasOnClickListeners());
        // The torch's timer starts when the camera's flash mode has changed and its listeners heard it.
        AtomicBoolean lit = new AtomicBoolean();
        video.flashMode.addListener(() -> lit.set(true), video.scheduler);
        assertTrue(torch.performClick());
        assertEquals("torch", activity.getSettingsStore().getString("default_scope", "pref_camera_video_flashmode_key"));
        until(lit::get);
        // The torch overheats after ten minutes on the clock.
        int timeout = activity.getResources().getInteger(R.integer.torch_overheat_timeout);
        shadowOf(Looper.getMainLooper()).idleFor(timeout, TimeUnit.MILLISECONDS);
        pass(50);
        assertTrue(video.isBurstRunning());
        assertFalse(torch.isClickEnabled());
        assertEquals("off", activity.getSettingsStore().getString("default_scope", "pref_camera_video_flashmode_key"));
        // The battery runs low and recovers while the torch is still overheated.
        for (int level : new int[] {5, 4, 80}) {
            activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
            pass(50);
            assertFalse(torch.isClickEnabled());
        }
        shadowOf(Looper.getMainLooper()).idleFor(timeout, TimeUnit.MILLISECONDS);
        assertTrue(torch.isClickEnabled());
    }

    @Test
    public void slowMotionRecordsAtHighSpeed() throws Exception {
        SlowMotionModule slow = launchInMode(R.integer.camera_mode_slow_motion, SlowMotionModule.class);
        assertSetting(slow, OneCameraCaptureSetting.CaptureMode.SLOW_MOTION, 240);
        // Taken at 240 fps and played at 30: eight times as long as recorded.
        assertTrue(seconds(MP4Util.parseMovie(record(1500))) >= 8 * 1.5);
    }

    @Test
    public void hyperlapseRecordsSpedUp() throws Exception {
        HyperLapseCaptureModule hyper = launchInMode(R.integer.camera_mode_hyperlapse, HyperLapseCaptureModule.class);
        // A finger on the right end of the speed arc, shown on entry, picks 30x, the speed the capture runs at.
        Rect arc = new Rect();
        assertTrue(activity.findViewById(R.id.hyperlapse_all_speed_seekbar).getGlobalVisibleRect(arc));
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, arc.right - 153, arc.top + 160, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, arc.right - 153, arc.top + 160, 0));
        pass(300);
        String speed = activity.getSettingsStore().getString("default_scope", "pref_hyperlapse_video_speed");
        assertEquals("30X", speed);
        assertEquals(CameraControl.SlowMotionSpeed.fromLabel(speed),
                hyper.createCaptureSetting(hyper.cameraId).getVideoSpeedSetting().get());
        // The mode records no sound: the microphone is never read.
        AtomicBoolean heard = new AtomicBoolean();
        ShadowAudioRecord.setSourceProvider(microphone -> {
            heard.set(true);
            return new ShadowAudioRecord.AudioRecordSource() { };
        });
        assertTrue(record(1500).length() > 0);
        assertFalse(heard.get());
    }

    @Test
    public void timelapseRecords() throws Exception {
        launch(null);
        // Reached through More, after another mode of its list; in it, More opens its list again.
        pickFromMore("Slow motion");
        DivTimeLapseCaptureModule lapse = (DivTimeLapseCaptureModule) pickFromMore("Time-lapse");
        tapText(R.id.mode_list_view, "More");
        assertTrue(activity.findViewById(R.id.mode_more_list_view).isShown());
        assertSetting(lapse, OneCameraCaptureSetting.CaptureMode.DIV_TIMELAPSE, lapse.captureRate);
        // The speed arc opens by itself over the preview; a finger on its left end picks the lowest speed.
        Rect arc = new Rect();
        assertTrue(activity.findViewById(R.id.hyperlapse_all_speed_seekbar).getGlobalVisibleRect(arc));
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, arc.left + 153, arc.top + 160, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, arc.left + 153, arc.top + 160, 0));
        pass(300);
        assertEquals("30X", activity.getSettingsStore().getString("default_scope", "pref_div_timelapse_video_speed"));
        assertEquals(CameraControl.SlowMotionSpeed.SPEED_30X,
                lapse.createCaptureSetting(lapse.cameraId).getVideoSpeedSetting().get());
        assertTrue(record(1500).length() > 0);
    }

    /** Dual sight is ready once both cameras, back and front, have shown a preview frame; it records. */
    @Test
    public void dualSightRecordsBothCameras() throws Exception {
        DualSightModule2 dual = launchInMode(R.integer.camera_mode_dual_sight, DualSightModule2.class);
        assertEquals(2, dual.previewStates.length);
        assertTrue(dual.isModuleReady());
        File sized = record(1500);
        assertTrue(sized.length() > 0);
        // Once the recording has stopped, the screen may turn off again.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without a record size the recording takes the preview's size, in the same shape: held
        // upright, both are taller than wide.
        pass(1000);
        dual.burstController.setSize(0, 0);
        File unsized = record(1500);
        for (File video : new File[] {sized, unsized}) {
            Size size = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta()
                    .getVideoCodecMeta().getSize();
            assertTrue(size.getWidth() < size.getHeight());
        }
    }

    @Test
    public void cinemaRecords() throws Exception {
        // Cinema records only with the phone held landscape, which the accelerometer tells.
        CinemaModule2 cinema = launchInMode(R.integer.camera_mode_cinema, CinemaModule2.class);
        tapShutter();
        pass(1000);
        assertFalse(cinema.isBurstRunning());
        HostPhone.tilt(activity, -9.8f, 0f, 0f);
        until(() -> !cinema.controls.isRotationHintVisible());
        assertTrue(record(1500).length() > 0);
        // The lower quality picked in cinema's own settings panel is the next recording's.
        View panel = activity.findViewById(R.id.module_layout);
        assertTrue(panel.findViewById(R.id.more_settings_button).performClick());
        pass(500);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        panel.findViewById(R.id.recycler_more_settings_cinema_fps).findViewsWithText(found, "20Mbps", View.FIND_VIEWS_WITH_TEXT);
        touch(found.get(0));
        until(() -> activity.getSettingsStore().getInteger("default_scope", "pref_cinema_video_resolution_index_key") == 1);
        // The module restarts at the picked quality before the next recording.
        until(() -> cinema.profile != null && cinema.profile.videoBitRate == 20000000);
        pass(1000);
        ready();
        assertTrue(record(1500).length() > 0);
        assertEquals(20000000, cinema.profile.videoBitRate);
        // A filter picked by touch on the filter arc (its third icon, Retro) is the stored level
        // that the filter renderer draws with.
        until(() -> !activity.findViewById(R.id.information_area_recording_time).isShown());
        ready();
        touch(activity.findViewById(R.id.filter_button));
        until(() -> activity.findViewById(R.id.filter_icon_seekbar).isShown());
        int[] arc = new int[2];
        activity.findViewById(R.id.filter_icon_seekbar).getLocationInWindow(arc);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, arc[0] + 389, arc[1] + 86, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, arc[0] + 389, arc[1] + 86, 0));
        until(() -> activity.getSettingsStore().getInteger("default_scope", "pref_cinema_filter_level") == 2);
        assertEquals(2, activity.getSettingsStore().getInteger("default_scope", "pref_cinema_filter_level"));
        // The reset item is one control's size, not the rest of the control column over the preview.
        assertTrue(activity.findViewById(R.id.reset_control_item).getHeight()
                <= activity.getResources().getDimensionPixelSize(R.dimen.pro_control_item_size));
    }

    /** Action cam records with the wide lens, the back camera of the shortest focal length, at no fixed rate. */
    @Test
    public void actionCamRecordsWithTheWideLens() throws Exception {
        ActionCamCaptureModule action = launchInMode(R.integer.camera_mode_action_cam, ActionCamCaptureModule.class);
        assertSetting(action, OneCameraCaptureSetting.CaptureMode.ACTION_CAM, 0);
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        float widest = Float.MAX_VALUE;
        for (String id : cameras.getCameraIdList()) {
            CameraCharacteristics camera = cameras.getCameraCharacteristics(id);
            if (camera.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                widest = Math.min(widest, camera.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0]);
            }
        }
        assertEquals(widest, cameras.getCameraCharacteristics(action.cameraId.getIdString())
                .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0], 0f);
        assertTrue(record(1500).length() > 0);
    }

    /** Presses the shutter as a finger does and holds it past the long-press time; gives the press time. */
    private long pressShutter() {
        long down = SystemClock.uptimeMillis();
        activity.findViewById(R.id.shutter_button).dispatchTouchEvent(
                MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        return down;
    }

    private void releaseShutter(long down) throws Exception {
        activity.findViewById(R.id.shutter_button).dispatchTouchEvent(
                MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        pass(1500);
    }

    /** The last saved item of the table. */
    private Uri last(Uri table) {
        try (Cursor saved = activity.getContentResolver().query(table, null, null, null, null)) {
            assertTrue(saved.moveToLast());
            return ContentUris.withAppendedId(table, saved.getLong(saved.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
        }
    }

    /** The thumbnail shows a picture, and its tap reviews the item. */
    private void assertThumbnailShows(Uri item) throws Exception {
        RoundedThumbnailView thumbnail = activity.findViewById(R.id.rounded_thumbnail_view);
        until(() -> thumbnail.getDrawable() != null && item.equals(thumbnail.getCurrentUri()));
        assertTrue(thumbnail.getDrawable() != null);
        assertEquals(item, thumbnail.getCurrentUri());
    }

    /** The saved photos whose file is under the given folder, with bytes. */
    private int photos(String folder) {
        int count = 0;
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            while (saved.moveToNext()) {
                File file = new File(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                count += file.getPath().contains(folder) && file.length() > 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void heldShutterTakesABurstOrAVideoAsTheSettingSays() throws Exception {
        PhotoModule photo = launchInMode(R.integer.camera_mode_photo, PhotoModule.class);
        activity.getSettingsStore().set("default_scope", "pref_camera_long_press_on_shutter_key", "burst");
        long down = pressShutter();
        // The count is on screen until the burst's images are saved; the finger holds on once it counts
        // the first (the stand-in's first full-size frame takes the host's time to draw).
        View count = activity.findViewById(R.id.burst_view);
        until(() -> count.getVisibility() == View.VISIBLE && !"0".contentEquals(((TextView) count).getText()));
        pass(500);
        assertEquals(View.VISIBLE, count.getVisibility());
        releaseShutter(down);
        until(() -> count.getVisibility() != View.VISIBLE);
        pass(500);
        // Several photos in the burst's folder, as many as the count on screen; the release ended the burst.
        int burst = photos("DCIM/Camera/Burstshoot/");
        assertTrue(burst > 1);
        assertEquals(String.valueOf(burst), ((TextView) count).getText().toString());
        assertTrue(!photo.isBurstRunning() && photos("") == burst);
        assertThumbnailShows(last(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)));

        activity.getSettingsStore().set("default_scope", "pref_camera_long_press_on_shutter_key", "video");
        down = pressShutter();
        until(photo::isBurstRunning);
        pass(1500);
        releaseShutter(down);
        // The release saved the recording; the photo camera is back and took no photo.
        until(() -> photo.captureMode == OneCameraCaptureSetting.CaptureMode.PHOTO && photo.isModuleReady());
        assertThumbnailShows(last(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)));
        File video = lastVideo();
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
        assertTrue(photo.isModuleReady() && !photo.isBurstRunning());
        assertEquals(burst, photos(""));
        // A press shorter than a long press takes one ordinary photo.
        tapShutter();
        until(() -> photos("") != burst);
        assertEquals(burst + 1, photos(""));
        assertEquals(burst, photos("DCIM/Camera/Burstshoot/"));
        assertThumbnailShows(last(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)));
    }
}
