package com.android.camera;

import static com.android.camera.FirstStart.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hmdglobal.app.camera.R;

import org.junit.Test;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;
import android.content.Context;
import app.camera.util.AppContext;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.camera.defaults.SettingsStore;
import app.camera3.AppHolder;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.host.HostPhone;

/** On a launched CaptureActivity: a low battery locks the flash; a volume key takes a photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class PowerAndVolumeKeyTest {

    // The 1500 ms pass gives the launch time to settle before a test acts on the current module.
    private static CaptureActivity launch() throws Exception {
        CaptureActivity activity = FirstStart.launch(null).get();
        pass(1500);
        return activity;
    }

    // The flag handed to HostPhone.battery is level > 50, so it is false for the levels 4, 5, 10
    // and 50 used here and true for 80.
    private static void battery(CaptureActivity activity, int level) throws InterruptedException {
        HostPhone.battery(activity, level, level > 50);
        pass(100);
    }

    @Before
    public void freshApp() {
        // The app's context and store are process-wide singletons; each test has a fresh application.
        ReflectionHelpers.setStaticField(AppContext.class, "instance", ReflectionHelpers.callConstructor(AppContext.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));
        // Clearing the field leaves no holder from an earlier test's application in place for
        // AppHolder.getInstance to return.
        ReflectionHelpers.setStaticField(AppHolder.class, "instance", null);
    }

    @Test
    public void lowBatteryLocksFlashUntilBatteryRecovers() throws Exception {
        CaptureActivity activity = launch();
        SettingsStore settings = AppHolder.getInstance().getSettingsStore();
        // Flash starts as "on", so the check after the drop shows that the low battery changed the
        // stored mode.
        settings.set("default_scope", "pref_camera_flashmode_back_key", "on");
        MultiToggleImageButton flash = activity.findViewById(R.id.mode_options).findViewById(R.id.flash_toggle_button);
        // Toasts fade out at once under the host's frames; the test notes each toast view shown.
        List<View> toasts = new ArrayList<>();
        activity.getCameraAppUI().getToastOverlay().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                toasts.add(child);
            }

            // Removals are ignored, because only the fact that a toast was shown matters, and it
            // may already be gone by the time of the check.
            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        battery(activity, 5);
        assertTrue(((CaptureModule) activity.getCurrentModule()).flashController.isSensorActive());
        assertFalse(flash.isClickEnabled());
        assertNotEquals("on", settings.getString("default_scope", "pref_camera_flashmode_back_key"));
        assertTrue(toasts.stream().anyMatch(toast -> toast instanceof TextView
                && activity.getString(R.string.flash_disabled_toast).contentEquals(((TextView) toast).getText())));

        // A further drop to 4 comes before the recovery to 80, and the toggle is checked as
        // clickable only after 80.
        battery(activity, 4);
        battery(activity, 80);
        assertTrue(flash.isClickEnabled());
    }

    @Test
    public void chargingWhileTheCameraIsAwayFreesTheFlash() throws Exception {
        // The controller is kept, not just the activity, so the test can pause and resume it
        // around a battery change.
        ActivityController<CaptureActivity> camera = FirstStart.launch(null);
        pass(1500);
        MultiToggleImageButton flash = camera.get().findViewById(R.id.mode_options).findViewById(R.id.flash_toggle_button);
        battery(camera.get(), 10);
        assertFalse(flash.isClickEnabled());
        // The charge to 50 arrives while the activity is paused, and the resume with its 500 ms
        // pass must still lift the lock.
        camera.pause();
        battery(camera.get(), 50);
        camera.resume();
        pass(500);
        assertTrue(flash.isClickEnabled());
    }

    @Test
    public void volumeKeyTakesAPhoto() throws Exception {
        CaptureActivity activity = launch();
        int before = photos(activity);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(activity.dispatchKeyEvent(down));
        // changeAction keeps KEYCODE_VOLUME_DOWN, so the down and up pair forms one complete key
        // press.
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
        pass(2000);
        assertEquals(before + 1, photos(activity));
    }

    private static int photos(CaptureActivity activity) {
        try (Cursor saved = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            // All rows are counted, whether or not their files have bytes yet, so the 2000 ms pass
            // must cover the save.
            return saved.getCount();
        }
    }
}
