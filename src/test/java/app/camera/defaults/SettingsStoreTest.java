/*
 * The first two tests each make a fresh SettingsStore on the Robolectric application. They check
 * stored values through the store's getters, a PreferenceValue and the raw SharedPreferences. The
 * third test calls SizeUtils.findBestSize alone and needs no store.
 */
package app.camera.defaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.camera.util.ImageSize;
import geometry.Size2;

/** A setting written through the store is read by PreferenceValue and by the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {

    @Test
    public void valueSetInOnePlaceIsReadInAnother() {
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        PreferenceValue<Boolean> gridLines = PreferenceValue.ofBoolean(store, "default_scope", "pref_camera_grid_lines");
        assertFalse(gridLines.get());

        store.set("default_scope", "pref_camera_grid_lines", true);

        assertTrue(gridLines.get());
        // The raw SharedPreferences keeps the value as a String, read here with default "0" and
        // turned back into a boolean by toBoolean.
        assertTrue(SettingsStore.toBoolean(store.getSharedPreferences().getString("pref_camera_grid_lines", "0")));
        // A camera scope is a file of its own.
        assertFalse(store.isSet(SettingsStore.getCameraScope("1"), "pref_camera_grid_lines"));
    }

    @Test
    public void registeredDefaultIsReadUntilAValueIsStoredAndIndexesCountInAllowedValues() {
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        // Default 0 with allowed values {0, 3, 10}; until a value is stored, reads give the
        // default and isSet stays false.
        store.setIntDefaults("pref_camera_countdown_duration_back_key", 0, new int[] {0, 3, 10});
        assertEquals(0, store.getInteger("default_scope", "pref_camera_countdown_duration_back_key"));
        assertFalse(store.isSet("default_scope", "pref_camera_countdown_duration_back_key"));

        // Index 2 picks the third allowed value, 10. setToDefault then brings the index back to 0,
        // the position of the default 0.
        store.setValueByIndex("default_scope", "pref_camera_countdown_duration_back_key", 2);

        assertEquals(10, store.getInteger("default_scope", "pref_camera_countdown_duration_back_key"));
        assertEquals(2, store.getIndexOfCurrentValue("default_scope", "pref_camera_countdown_duration_back_key"));
        store.setToDefault("default_scope", "pref_camera_countdown_duration_back_key");
        assertEquals(0, store.getIndexOfCurrentValue("default_scope", "pref_camera_countdown_duration_back_key"));
    }

    @Test
    public void pictureSizeWithRatioToleranceIsTheLargestOfTheRatio() {
        // Sizes listed from small to large, two of them 4:3.
        ImageSize best = SizeUtils.findBestSize(new Size2(4, 3), Arrays.asList(new ImageSize(640, 480),
                new ImageSize(1920, 1080), new ImageSize(4000, 3000)), true);

        // With ratio tolerance on, 1920x1080 (16:9) is left out, and 4000x3000 beats 640x480 as
        // the larger 4:3 size.
        assertEquals(new ImageSize(4000, 3000), best);
    }
}
