/*
 * Inflates the camera preference XML straight through a PreferenceManager, with no activity, and
 * checks that its two-state switches read and write the shared SettingsStore. A string default of
 * "1" registered for the AI scene key makes that switch show checked while the store still reports
 * the key unset, and the grid-lines switch, with no default registered here, shows unchecked.
 * Changing the switches then writes "1" and "0" strings under the default scope.
 */
package com.android.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import app.camera.defaults.SettingsStore;
import app.camera.util.AppContext;
import app.camera3.AppHolder;

import com.hmdglobal.app.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen's switches show and store the "1"/"0" values that the camera reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagedSwitchPreferenceTest {

    @Test
    public void screenSwitchesShowRegisteredDefaultsAndStoreOneOrZero() {
        Context context = RuntimeEnvironment.getApplication();
        // AppContext.init binds the singleton context before AppHolder builds its store; the plain
        // Application set by @Config keeps the app's own startup from running first.
        AppContext.init(context);
        SettingsStore store = AppHolder.getInstance().getSettingsStore();
        store.setStringDefaults("pref_camera_ai_scene_key", "1", null);

        PreferenceScreen screen = new PreferenceManager(context)
                .inflateFromResource(context, R.xml.camera_preferences, null);
        TwoStatePreference aiScene = screen.findPreference("pref_camera_ai_scene_key");
        TwoStatePreference gridLines = screen.findPreference("pref_camera_grid_lines");

        // Shown as the camera reads it, without the default being written.
        assertTrue(aiScene.isChecked());
        // isSet being false proves the checked state came from the registered default, not from a
        // write during inflation.
        assertFalse(store.isSet("default_scope", "pref_camera_ai_scene_key"));
        assertFalse(gridLines.isChecked());

        // setChecked alone stores the value; no click or looper idle is needed before the reads
        // below.
        gridLines.setChecked(true);
        aiScene.setChecked(false);

        assertEquals("1", store.getString("default_scope", "pref_camera_grid_lines"));
        assertEquals("0", store.getString("default_scope", "pref_camera_ai_scene_key"));
    }
}
