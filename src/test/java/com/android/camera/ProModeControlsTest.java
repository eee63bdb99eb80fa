/*
 * Launches the capture activity, switches it to pro mode and drives the pro controls as a user
 * would, then checks what was stored and what the pro module builds from it. turnToEnd selects an
 * option, which shows the one arc seek bar the options share. It then pushes that arc to its end
 * and drains the main looper so the change is handled before any assertion. The first test
 * compares the stored ISO and white balance with the option label and the capture setting. The
 * second flips the RAW toggle and checks its stored flag and label.
 */
package com.android.camera;

import static com.android.camera.FirstStart.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import com.android.camera.ui.prosettings.ProArcSeekBar;
import com.android.camera.ui.prosettings.ProControlOption;
import com.hmdglobal.app.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;

/** In pro mode, turning the ISO and white balance arcs changes what the pro capture is set up with. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class ProModeControlsTest {

    /** Taps the option and turns the shared arc to the end, as a drag along the ruler does. */
    private static void turnToEnd(CaptureActivity activity, int optionId) {
        View option = activity.findViewById(optionId);
        // The arc is a single view found by one id, so the option has to be selected by its click
        // first; otherwise the level set below goes to whichever option was selected before.
        option.performClick();
        ProArcSeekBar arc = activity.findViewById(R.id.pro_option_seekbar);
        assertEquals(View.VISIBLE, arc.getVisibility());
        // Level 100 is the far end of the arc, the same place a drag to the end of the ruler
        // reaches.
        arc.onLevelChanged(100);
        // Runs the main-thread work the level change posted, so the setting is stored before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void arcChoicesAreWhatTheProCaptureReads() throws Exception {
        CaptureActivity activity = FirstStart.launch(null).get();
        pass(500);

        // The mode index comes from the same integer resource the mode list uses.
        activity.onModeSelected(activity.getResources().getInteger(R.integer.camera_mode_pro));
        pass(500);
        // The cast throws if the mode switch has not taken effect after the wait above.
        ProCaptureModule pro = (ProCaptureModule) activity.getCurrentModule();

        turnToEnd(activity, R.id.iso_control_item);
        turnToEnd(activity, R.id.awb_control_item);

        String iso = activity.getSettingsStore().getString(activity.getModuleScope(), "pref_manual_pro_iso_key");
        // The stored value is passed as the message, so a failure shows it; digits only means a
        // numeric ISO was picked rather than a named mode.
        assertTrue(iso, iso.matches("\\d+"));
        assertEquals(iso, ((ProControlOption) activity.findViewById(R.id.iso_control_item)).getValue());
        // Built fresh from the module's camera id, so it reflects the settings as stored at this
        // point.
        OneCameraCaptureSetting setting = pro.createCaptureSetting(pro.cameraId);
        assertEquals(iso, setting.getIsoMode().get());
        // The last white balance the camera offers, not the auto one at the start of the arc.
        String wb = activity.getSettingsStore().getString(activity.getModuleScope(), "pref_manual_pro_white_balance_mode_key");
        assertTrue(wb, !CameraControl.PhotoRequest.WhiteBalance.AUTO.getValue().equals(wb));
        // parse turns the stored string into the enum value that the capture setting holds.
        assertEquals(CameraControl.PhotoRequest.WhiteBalance.parse(wb), setting.getWhiteBalanceSetting().get());
    }

    @Test
    public void tappingRawFlipsItsSettingAndShowsIt() throws Exception {
        CaptureActivity activity = FirstStart.launch(null).get();
        pass(500);

        activity.onModeSelected(activity.getResources().getInteger(R.integer.camera_mode_pro));
        pass(500);
        MultiToggleImageButton raw = activity.findViewById(R.id.raw_button);
        assertEquals(View.VISIBLE, raw.getVisibility());
        // The starting value is read rather than assumed, so the test holds whatever the default
        // is.
        boolean before = activity.getSettingsStore().getBoolean("default_scope", "pref_pro_raw");

        raw.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(!before, activity.getSettingsStore().getBoolean("default_scope", "pref_pro_raw"));
        // The label follows the new state: starting from false, the expected description is "RAW
        // on".
        assertEquals(before ? "RAW off" : "RAW on", String.valueOf(raw.getContentDescription()));
        assertTrue(raw.getDrawable() != null);
    }
}
