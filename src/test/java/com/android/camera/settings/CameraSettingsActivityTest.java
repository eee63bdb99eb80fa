/*
 * Opens the camera settings activity under Robolectric and checks that taps on its rows write the
 * values the camera code reads back through SettingsStore, CameraDefaults and LocationProvider,
 * including side effects such as HDR turning the back flash off and location tagging being
 * switched off when the phone's location services stay off. The @Before step gives each test a new
 * AppContext on the current application, clears AppHolder, and registers the camera defaults, so
 * each screen opens on a default-filled store. Rows are reached through tapRow, which scrolls the
 * preference list until a row with the given title is bound and clicks it, then idles the main
 * looper so the click's handlers have run before the store is read.
 */
package com.android.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;
import app.camera.util.AppContext;
import app.camera3.AppHolder;
import app.camera3.LocationProvider;

import com.hmdglobal.app.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.host.HostPhone;

/** The settings screen shows its rows, and a tap stores the value where the capture reads it. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsActivityTest {

    @Before
    public void freshStore() {
        // The app's context and store are process-wide singletons; each test has a fresh application.
        ReflectionHelpers.setStaticField(AppContext.class, "instance", ReflectionHelpers.callConstructor(AppContext.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));
        ReflectionHelpers.setStaticField(AppHolder.class, "instance", null);
        // The camera registers the defaults before its settings can be opened.
        CameraDefaults.restoreDefaults(AppHolder.getInstance().getSettingsStore(),
                RuntimeEnvironment.getApplication(), new Intent());
    }

    /**
     * Builds and fully sets up a new activity, runs pending main-looper work so its preference
     * fragment is attached, and returns that fragment; each call makes a separate activity.
     */
    private static CameraSettingsActivity.SettingsFragment open() {
        CameraSettingsActivity activity = Robolectric.buildActivity(CameraSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return CameraSettingsActivity.getSettingsFragment(activity);
    }

    /** Taps the row whose title is the given text, as the user does. */
    private static void tapRow(CameraSettingsActivity.SettingsFragment fragment, CharSequence title) {
        // A RecyclerView binds only rows near its visible window, so the loop scrolls to each
        // adapter position in turn and then searches the attached children for the title; a row
        // far down the list has no view until scrolled to.
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                TextView text = row.findViewById(android.R.id.title);
                // Titles are compared as strings because a preference title is a CharSequence that
                // may carry styling; children without an android.R.id.title view are skipped.
                if (text != null && title.toString().equals(text.getText().toString())) {
                    row.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Reaching here means no bound row at any position carried the title, so the test fails
        // naming it.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void mirrorRowTapIsStoredAndReadByTheCapture() {
        CameraSettingsActivity.SettingsFragment fragment = open();
        SettingsStore store = AppHolder.getInstance().getSettingsStore();
        // The registered defaults leave mirroring on, so one tap must turn it off.
        assertTrue(CameraDefaults.isMirrorKeyEnabled(store));

        Preference mirror = fragment.findPreference("pref_camera_mirror_key");
        tapRow(fragment, mirror.getTitle());

        // The switch stores its state as the string "0", which CameraDefaults.isMirrorKeyEnabled
        // then reads as off.
        assertEquals("0", store.getString("default_scope", "pref_camera_mirror_key"));
        assertFalse(CameraDefaults.isMirrorKeyEnabled(store));
        // Shown again on a new screen as stored.
        assertFalse(((ManagedSwitchPreference) open().findPreference("pref_camera_mirror_key")).isChecked());
    }

    @Test
    public void turningHdrOnWithHdrSetToOnTurnsTheBackFlashOff() {
        SettingsStore store = AppHolder.getInstance().getSettingsStore();
        // Preset state: HDR mode on, the HDR switch off and the back flash on, so the tap below
        // turns the switch on and should force the flash off.
        store.set("default_scope", "pref_camera_hdr_key", "on");
        store.set("default_scope", "pref_camera_hdr_switch_key", false);
        store.set("default_scope", "pref_camera_flashmode_back_key", "on");
        CameraSettingsActivity.SettingsFragment fragment = open();

        tapRow(fragment, fragment.findPreference("pref_camera_hdr_switch_key").getTitle());

        // After the tap the switch stores "1", the flash key has been rewritten to "off", and the
        // summary shows the on-HDR string resource.
        assertEquals("1", store.getString("default_scope", "pref_camera_hdr_switch_key"));
        assertEquals("off", store.getString("default_scope", "pref_camera_flashmode_back_key"));
        assertEquals(fragment.getString(R.string.on_hdr_setting),
                fragment.findPreference("pref_camera_hdr_switch_key").getSummary().toString());
    }

    @Test
    public void locationOnFromTheDeeplinkIsTurnedOffWhenItsServicesStayOff() {
        SettingsStore store = AppHolder.getInstance().getSettingsStore();
        // As the photos deeplink leaves it: tagging on, permissions granted; the phone's location is off.
        store.set("default_scope", "pref_camera_recordlocation_key", true);
        // With permissions granted but the location manager reporting location off, opening the
        // screen leaves an AlertDialog up, whose negative button is pressed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        CameraSettingsActivity.SettingsFragment fragment = open();
        ManagedSwitchPreference location = fragment.findPreference("pref_camera_recordlocation_key");
        assertTrue(location.isChecked());

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining that dialog must uncheck the preference already on screen and store "0".
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(location.isChecked());
        assertEquals("0", store.getString("default_scope", "pref_camera_recordlocation_key"));
        // Without the QR feature its row is gone.
        assertNull(fragment.findPreference("pref_camera_qrcode_scan_key"));

        // The same on the video resolution screen, which shows only its own rows.
        store.set("default_scope", "pref_camera_recordlocation_key", true);
        // The pref_screen_extra value opens the video resolution screen instead of the main list;
        // the key was set back to true just before, and declining this screen's dialog must again
        // leave "0".
        Robolectric.buildActivity(CameraSettingsActivity.class,
                new Intent().putExtra("pref_screen_extra", "pref_video_resolution_screen")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", store.getString("default_scope", "pref_camera_recordlocation_key"));
    }

    @Test
    public void locationRowDecidesWhetherCapturesCarryTheLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The phone's GPS has a fix.
        HostPhone.install(RuntimeEnvironment.getApplication());
        // No store value is preset here, so the first tap must turn tagging on and the second turn
        // it off.
        CameraSettingsActivity.SettingsFragment fragment = open();
        Preference location = fragment.findPreference("pref_camera_recordlocation_key");

        tapRow(fragment, location.getTitle());
        // A new LocationProvider is built after each tap so it reads the setting as it stands: a
        // fix while tagging is on, null once it is off.
        assertNotNull(new LocationProvider(RuntimeEnvironment.getApplication()).getLocation());
        tapRow(fragment, location.getTitle());
        assertNull(new LocationProvider(RuntimeEnvironment.getApplication()).getLocation());
    }

    @Test
    public void longPressChoiceStoresWhatItsLabelSays() {
        CameraSettingsActivity.SettingsFragment fragment = open();
        // The long-press row shows a summary before any choice is made.
        assertNotNull(fragment.findPreference("pref_camera_long_press_on_shutter_key").getSummary());
        tapRow(fragment, fragment.findPreference("pref_camera_long_press_on_shutter_key").getTitle());
        // The row opens an androidx AlertDialog with a choice list; the loop clicks the entry
        // whose label is "Burst shots", passing its position as the item id too.
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Burst shots".equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The store holds the entry value "burst", not the label that was clicked.
        assertEquals("burst", AppHolder.getInstance().getSettingsStore()
                .getString("default_scope", "pref_camera_long_press_on_shutter_key"));
    }

    @Test
    public void settingsOpenedAfterTheLockScreenCameraAskForLocation() {
        // The lock screen camera's settings, then the settings of the camera used as usual.
        Robolectric.buildActivity(CameraSettingsActivity.class,
                new Intent().putExtra("secure_camera", true)).setup().pause().stop().destroy();
        // The secure-camera activity has gone through pause, stop and destroy before this ordinary
        // one is built, so whatever state it left behind is carried into this screen.
        CameraSettingsActivity activity = Robolectric.buildActivity(CameraSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CameraSettingsActivity.SettingsFragment fragment = CameraSettingsActivity.getSettingsFragment(activity);

        tapRow(fragment, fragment.findPreference("pref_camera_recordlocation_key").getTitle());
        // Tapping the location row here must issue a runtime permission request;
        // getLastRequestedPermission stays null if the activity never asked.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }
}
