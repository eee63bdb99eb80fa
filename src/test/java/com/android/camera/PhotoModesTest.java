package com.android.camera;

import static com.android.camera.FirstStart.find;
import static com.android.camera.FirstStart.pass;
import static com.android.camera.FirstStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import app.camera.util.CameraUtil;

import com.android.camera.ui.DectectionView;
import com.android.camera.ui.ToastOverlay;
import com.android.camera.ui.prosettings.ProControlOption;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.hmdglobal.app.camera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.StandInCamera;
import standin.host.HostFeatures;
import standin.host.ShadowHostStorageManager;

/**
 * Each photo-family mode, picked in the mode list as the user does, reopens the camera with its
 * module and saves a photo on a shutter tap (panorama: a sweep saves a wide photo).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class,
        ShadowHostStorageManager.class})
public class PhotoModesTest {

    /** Launches, grants the permissions, taps the mode's name in the mode list or under More; returns the activity. */
    private static CaptureActivity launchInMode(int modeId) throws Exception {
        return launchInMode(modeId, true);
    }

    /** As above; without the tap, the mode is picked through the call the mode lists make. */
    private static CaptureActivity launchInMode(int modeId, boolean tap) throws Exception {
        CaptureActivity activity = FirstStart.launch(null).get();
        Application app = RuntimeEnvironment.getApplication();
        pass(1000);

        int mode = app.getResources().getInteger(modeId);
        String name = CameraUtil.getModeName(mode, app);
        if (tap) {
            View item = find(activity.findViewById(R.id.mode_list_view), name);
            if (item == null) {
                // The other modes are in the list that the mode list's More entry opens.
                assertTrue(find(activity.findViewById(R.id.mode_list_view), "More").performClick());
                View more = activity.findViewById(R.id.mode_more_list_view);
                assertTrue(more.isShown());
                item = find(more, name);
            }
            assertTrue(name, item != null && item.performClick());
        } else {
            activity.getCameraAppUI().onItemChanged(mode);
        }
        until(() -> ((CaptureModule) activity.getCurrentModule()).isModuleReady());
        assertTrue(activity.getCurrentModeIndex() == mode);
        // The new module has its camera open and a preview frame after the preview started.
        assertTrue(((CaptureModule) activity.getCurrentModule()).isModuleReady());
        return activity;
    }

    private static String lastPhoto;

    /** The developer's switch and the faces in view that a test sets are its own. */
    @After
    public void clearSwitches() {
        System.clearProperty(HostFeatures.PROPERTY);
        System.clearProperty(StandInCamera.FACES_PROPERTY);
    }

    /** Taps the shutter and checks that one more photo, not empty, was saved; returns its file. */
    private static String shutterSavesPhoto(CaptureActivity activity, long ms) throws Exception {
        int before = photos(activity, false);
        assertTrue(activity.findViewById(R.id.shutter_button).performClick());
        pass(ms);
        until(() -> photos(activity, false) != before);
        assertTrue(photos(activity, true) > before);
        return lastPhoto;
    }

    /**
     * The number of saved photos (a placeholder not yet written counts once it has bytes); with
     * check, the last one must be a JPEG file with bytes.
     */
    private static int photos(CaptureActivity activity, boolean check) {
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            if (check) {
                assertTrue(saved.moveToLast());
                lastPhoto = saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                assertTrue(lastPhoto, lastPhoto.endsWith(".jpg") && new File(lastPhoto).length() > 0);
            }
            int written = 0;
            for (saved.moveToPosition(-1); saved.moveToNext(); ) {
                written += new File(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length() > 0 ? 1 : 0;
            }
            return written;
        }
    }

    @Test
    public void pro() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_pro);
        assertTrue(activity.getCurrentModule() instanceof ProCaptureModule);
        // Each item opens the ruler; a finger on its ring slides to the right (higher values).
        View ruler = activity.findViewById(R.id.pro_option_seekbar);
        for (int id : new int[] {R.id.iso_control_item, R.id.et_control_item, R.id.awb_control_item, R.id.mf_control_item}) {
            ProControlOption item = activity.findViewById(id);
            String value = item.getValue();
            for (int t = 0; t < 50 && !(item.isSelected() && ruler.isShown()); t++) {
                if (!item.isSelected()) {
                    item.performClick();
                }
                pass(100);
            }
            slide(ruler);
            for (int t = 0; t < 50 && value.equals(item.getValue()); t++) {
                pass(100);
            }
        }
        String iso = ((ProControlOption) activity.findViewById(R.id.iso_control_item)).getValue();
        ExifInterface exif = new ExifInterface(shutterSavesPhoto(activity, 3000));
        assertTrue(iso, Integer.parseInt(iso) > 100);
        assertEquals(iso, exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
        assertTrue(exif.getAttributeDouble(ExifInterface.TAG_SUBJECT_DISTANCE, 0) > 0);
    }

    /** A finger put on the shown ruler's ring (from its top down, at the middle) slides to the right. */
    private static void slide(View ruler) throws InterruptedException {
        assertTrue(ruler.isShown());
        int y = 0;
        while (y < ruler.getHeight() && !touch(ruler, MotionEvent.ACTION_DOWN, ruler.getWidth() / 2, y)) {
            y += 10;
        }
        touch(ruler, MotionEvent.ACTION_MOVE, ruler.getWidth() * 5 / 6, y);
        touch(ruler, MotionEvent.ACTION_UP, ruler.getWidth() * 5 / 6, y);
        pass(300);
    }

    private static boolean touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        try {
            return view.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    /**
     * The in-app night engine shoots one frame per entry of the tuning's EV table; the progress
     * spinner turns until the photo is saved, which finishes the overlay, so a second shot is taken
     * and saved too.
     */
    @Test
    public void night() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_night);
        assertTrue(activity.getCurrentModule() instanceof NightCaptureModule);
        int before = photos(activity, false);
        for (int shot = before + 1; shot <= before + 2; shot++) {
            ShadowLog.clear();
            assertTrue(activity.findViewById(R.id.shutter_button).performClick());
            for (int t = 0; t < 500 && !logged("ConvergedImageCaptureCommand", "3st ImageProxy get.*"); t++) {
                pass(10);
            }
            // The merge takes longer than the progress stages: the spinner turns until the save
            // (3 s on the clock, at once for the merge, a step at a time for the screen's frames).
            for (int t = 0; t < 300; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            }
            for (int t = 0; t < 100 && photos(activity, false) < shot; t++) {
                pass(100);
            }
            assertEquals(shot, photos(activity, true));
            // As a user, the next shot waits until the spinner has stopped (the save stops it as it
            // turns, or, coming in the flash's moment after the last stage, skips its turning).
            for (int t = 0; t < 300 && !logged("TwoStageAnimate", "processDone"); t++) {
                pass(100);
            }
        }
        assertTrue(logged("NightArcsoftImageCaptureCommand", "capture 3th image.*"));
        assertTrue(logged("TwoStageAnimate", "finishProgress, .*") && logged("TwoStageAnimate", "processDone"));
        // The back camera's photo is not mirrored: turned upright (EXIF 6), the pattern's first
        // bar, white, is on the left and its last, black, on the right.
        assertEquals(6, new ExifInterface(lastPhoto).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        Bitmap photo = BitmapFactory.decodeFile(lastPhoto);
        assertTrue(Color.red(photo.getPixel(photo.getWidth() / 6, photo.getHeight() - 20)) > 200);
        assertTrue(Color.red(photo.getPixel(photo.getWidth() / 6, 20)) < 50);
    }

    /** Night mode shows the faces the camera finds in the face view. */
    @Test
    public void nightShowsFaces() throws Exception {
        System.setProperty(StandInCamera.FACES_PROPERTY, "400,500,800,1000");
        CaptureActivity activity = launchInMode(R.integer.camera_mode_night);
        DectectionView faces = activity.findViewById(R.id.detection_view);
        assertTrue(until(faces::hasFaces));
    }

    private static boolean logged(String tag, String pattern) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The secondary button opens the blur ruler, the beautify icon the beauty ring; the photo goes
     * through the in-app bokeh engine with the picked levels and carries its depth map in XMP.
     */
    @Test
    public void portrait() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_portrait);
        assertTrue(activity.getCurrentModule() instanceof PortraitCaptureModule);
        assertTrue(activity.findViewById(R.id.secondary_container).performClick());
        pass(500);
        slide(activity.findViewById(R.id.portrait_level_seekbar));
        assertTrue(activity.findViewById(R.id.portrait_beautify_icon).performClick());
        pass(500);
        slide(activity.findViewById(R.id.beauty_level_seekbar));
        assertTrue(activity.getSettingsStore().getInteger("default_scope", "pref_beauty_level") > 0);
        String photo = shutterSavesPhoto(activity, 4000);
        String xmp = new String(java.nio.file.Files.readAllBytes(new File(photo).toPath()), "ISO-8859-1");
        assertTrue(logged("MCBokehImageProcessor", "blur_level = ([6-9]|10)"));
        assertTrue(xmp.contains("GDepth:Width=\"1000\""));
        assertTrue(xmp.contains("GDepth:Data=\"iVBOR"));
    }

    @Test
    public void panorama() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_panorama);
        assertTrue(activity.getCurrentModule() instanceof PanoramaModule);
        // A street four views wide (a view is 900x1200 of it).
        File scene = File.createTempFile("street", ".png");
        Bitmap street = Bitmap.createBitmap(3600, 1200, Bitmap.Config.ARGB_8888);
        street.eraseColor(Color.BLACK);
        Canvas g = new Canvas(street);
        Paint paint = new Paint();
        Random random = new Random(1);
        for (int x = 0; x < 3600; x += 40) {
            paint.setColor(0xff000000 | random.nextInt(0x1000000));
            int top = 200 + random.nextInt(600);
            g.drawRect(x, top, x + 40, top + 1000, paint);
        }
        try (FileOutputStream out = new FileOutputStream(scene)) {
            street.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StandInCamera.setInput(scene.getPath());
        // The tap starts the sweep (a burst whose frames go to the stitcher); the user turns the
        // phone 60 degrees left and taps the shutter again to stop; then turns back and sweeps
        // 60 degrees right.
        for (float step : new float[] {-0.6f, 0.6f}) {
            int before = photos(activity, false);
            // The shutter ignores presses until the camera is ready for the next capture.
            boolean[] pressed = {false};
            until(() -> pressed[0] || (pressed[0] = activity.findViewById(R.id.shutter_button).performClick()));
            assertTrue(pressed[0]);
            until(() -> ((PanoramaModule) activity.getCurrentModule()).isBurstRunning());
            assertTrue(((PanoramaModule) activity.getCurrentModule()).isBurstRunning());
            for (int i = 0; i < 100; i++) {
                StandInCamera.turn(step);
                pass(20);
            }
            pass(1000);
            assertTrue(activity.findViewById(R.id.shutter_button).performClick());
            until(() -> photos(activity, false) != before);
            // The saved panorama is wide: one view (3:4) plus the turn (a view is 54 degrees),
            // less what the stitcher had no time for.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            assertEquals(before + 1, photos(activity, true));
            BitmapFactory.decodeFile(lastPhoto, bounds);
            assertTrue(bounds.outWidth + "x" + bounds.outHeight, bounds.outWidth > 1.2 * bounds.outHeight);
            StandInCamera.turn(-100 * step);
            pass(1000);
        }
    }

    /** The macro lens, the camera that focuses closest, takes the photo: it has that sensor's size. */
    @Test
    public void macro() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_macro);
        assertTrue(activity.getCurrentModule() instanceof MacroModule);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shutterSavesPhoto(activity, 2000), size);
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        CameraCharacteristics macro = null;
        for (String id : cameras.getCameraIdList()) {
            CameraCharacteristics camera = cameras.getCameraCharacteristics(id);
            if (macro == null || camera.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
                    > macro.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)) {
                macro = camera;
            }
        }
        assertEquals(macro.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width(),
                Math.max(size.outWidth, size.outHeight));
    }

    /**
     * With the IQ debug switch, IQ debug is in the mode list and shows the faces the camera finds
     * in the face view; its photo, shown as EXIF says, stands upright (portrait) as the phone was held.
     */
    @Test
    public void iqDebug() throws Exception {
        // IQ debug is a developer's switch, not in the phone's feature set.
        System.setProperty(HostFeatures.PROPERTY, "com.hmdglobal.camera.ENABLE_IQ_DEBUG");
        System.setProperty(StandInCamera.FACES_PROPERTY, "400,500,800,1000");
        CaptureActivity activity = launchInMode(R.integer.camera_mode_iq_debug);
        assertTrue(activity.getCurrentModule() instanceof IqDebugCaptureModule);
        DectectionView faces = activity.findViewById(R.id.detection_view);
        until(faces::hasFaces);
        assertTrue(faces.hasFaces());
        String path = shutterSavesPhoto(activity, 2000);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        // EXIF orientations 5 to 8 turn the picture by a quarter.
        boolean turned = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) >= 5;
        assertTrue((turned ? size.outHeight : size.outWidth) < (turned ? size.outWidth : size.outHeight));
    }

    /** IQ debug's face view keeps showing faces once its UI has started. */
    @Test
    public void iqDebugShowsFacesAfterStart() throws Exception {
        System.setProperty(HostFeatures.PROPERTY, "com.hmdglobal.camera.ENABLE_IQ_DEBUG");
        System.setProperty(StandInCamera.FACES_PROPERTY, "400,500,800,1000");
        CaptureActivity activity = launchInMode(R.integer.camera_mode_iq_debug);
        DectectionView faces = activity.findViewById(R.id.detection_view);
        assertTrue(until(faces::hasFaces));
        ((CaptureModule) activity.getCurrentModule()).moduleUi.onStart();
        pass(500);
        assertTrue(until(faces::hasFaces));
    }

    /** With "Save location" on and its permission granted, a photo's media row carries the phone's GPS fix. */
    @Test
    public void photoCarriesTheLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CaptureActivity activity = launchInMode(R.integer.camera_mode_photo, false);
        activity.getSettingsStore().set("default_scope", "pref_camera_recordlocation_key", true);
        shutterSavesPhoto(activity, 2000);
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[] {MediaStore.Images.ImageColumns.LATITUDE}, null, null, null)) {
            assertTrue(saved.moveToLast());
            assertEquals(60.1699, saved.getDouble(0), 1e-4);
        }
    }

    /** A QR code in the scene is framed on the photo preview with its card; a tap on the card opens its address. */
    @Test
    public void qrCode() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_photo, false);
        File input = qrCodeScene();
        // The card is tapped while it shows (Robolectric plays its whole fade-out within one idle).
        shadowOf(activity).clearNextStartedActivities();
        ToastOverlay overlay = activity.getCameraAppUI().getToastOverlay();
        StateListener tapper = shown -> {
            if (shown && shadowOf(activity).peekNextStartedActivity() == null) {
                overlay.findViewById(R.id.toast_info_card).performClick();
            }
        };
        overlay.addOverlayListener(tapper);
        StandInCamera.setInput(input.getPath());
        DectectionView frames = activity.findViewById(R.id.detection_view);
        until(() -> frames.hasBarCodes() && shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(frames.hasBarCodes());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/hello", opened.getDataString());
        // A card that the detector posts late shows in the next test's set-up, without this activity.
        overlay.removeOverlayListener(tapper);
    }

    /** Once a code's card has faded out by itself, scene detection labels the blue sky that comes into view. */
    @Test
    public void sceneLabelAfterTheCodesCardFades() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_photo, false);
        File codeInput = qrCodeScene();
        File skyInput = skyScene();
        ToastOverlay overlay = activity.getCameraAppUI().getToastOverlay();
        boolean[] cardShown = {false};
        overlay.addOverlayListener(shown -> cardShown[0] |= shown);
        StandInCamera.setInput(codeInput.getPath());
        until(() -> cardShown[0]);
        assertTrue(cardShown[0]);
        StandInCamera.setInput(skyInput.getPath());
        until(() -> overlay.findViewById(R.id.toast_info_card) == null && find(overlay, "Blue sky") != null);
        assertTrue(find(overlay, "Blue sky") != null);
    }

    /** Scene detection labels a blue sky in view, and the photo preview shows the sky's scene. */
    @Test
    public void sceneLabel() throws Exception {
        CaptureActivity activity = launchInMode(R.integer.camera_mode_photo, false);
        StandInCamera.setInput(skyScene().getPath());
        until(() -> find(activity.getCameraAppUI().getToastOverlay(), "Blue sky") != null);
        assertTrue(find(activity.getCameraAppUI().getToastOverlay(), "Blue sky") != null);
    }

    /** A white scene with a QR code of an address in its middle. */
    private static File qrCodeScene() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("https://example.com/hello", BarcodeFormat.QR_CODE, 600, 600);
        Bitmap scene = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.WHITE);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 600; x++) {
                scene.setPixel(300 + x, 500 + y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File input = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(input)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return input;
    }

    /** A scene of blue sky only. */
    private static File skyScene() throws Exception {
        Bitmap sky = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        sky.eraseColor(0xff4a90e0);
        File input = File.createTempFile("sky", ".png");
        try (FileOutputStream out = new FileOutputStream(input)) {
            sky.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return input;
    }
}
