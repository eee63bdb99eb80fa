/*
 * Writes the HDR switch, HDR mode and back-camera flash preferences into a SettingsStore under one
 * scope. It then creates a PHOTO OneCameraCaptureSetting over that store for a back camera and
 * reads its HDR and flash settings. Changing the stored switch after create and reading again
 * checks that a later change to the store is seen through getHdrModeSetting().get().
 */
package app.camera2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.camera.defaults.SettingsStore;
import app.camera.util.AppContext;
import app.camera.util.ImageSize;
import app.sensor.FeatureSupport;

/** The photo capture settings follow the stored HDR switch and mode and the flash preference. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OneCameraCaptureSettingTest {

    @Test
    public void photoHdrAndFlashFollowTheStoredPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        SettingsStore store = new SettingsStore(app);
        store.set("default_scope", "pref_camera_hdr_switch_key", true);
        store.set("default_scope", "pref_camera_hdr_key", "hdr_plus");
        // The flash key is the back camera's, matching the BACK facing passed to create.
        store.set("default_scope", "pref_camera_flashmode_back_key", "auto");

        // The store, the same "default_scope" and BACK facing tie this setting to the preferences
        // written above.
        OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(
                OneCameraCaptureSetting.CaptureMode.PHOTO, new ImageSize(4000, 3000), null, store,
                new FlashAndHdrDevice(), "default_scope", CameraControl.CameraFacing.BACK);

        assertEquals(CameraControl.PhotoRequest.HdrPlusMode.HDR_PLUS, setting.getHdrModeSetting().get());
        assertEquals(CameraControl.PhotoRequest.FlashMode.AUTO, setting.getFlashModeSetting().get());
        store.set("default_scope", "pref_camera_hdr_switch_key", false);
        // With the switch off the mode reads OFF even though "hdr_plus" is still stored, so the
        // switch decides before the stored mode.
        assertEquals(CameraControl.PhotoRequest.HdrPlusMode.OFF, setting.getHdrModeSetting().get());
    }

    /** A camera with flash whose HDR preferences apply; nothing else. */
    private static class FlashAndHdrDevice implements FeatureSupport {
        @Override public boolean isAvailable() { return true; }
        @Override public boolean isBusy() { return false; }
        @Override public boolean supportsMode(CameraControl.LensType lensType) { return false; }
        @Override public boolean isZoomSupported() { return false; }
        @Override public boolean isPanorama() { return false; }
        @Override public boolean isFaceDetecting() { return false; }
        @Override public boolean isSlowMotion() { return false; }
        @Override public boolean isTimeLapse() { return false; }
        @Override public List<CameraControl.PhotoRequest.NightScene> getSupportedSizes() { return null; }
        /**
         * Flash support and isAvailable are the only features answered true; every other check
         * answers false or null.
         */
        @Override public boolean isFlashSupported() { return true; }
        @Override public boolean isSceneMode() { return false; }
    }
}
