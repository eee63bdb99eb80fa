/*
 * One SettingsStore on the Robolectric application holds the value, and the listener sits on a
 * PreferenceValue for the grid lines key. Runnable::run makes the listener run inline during set,
 * so seen is filled before the assertion. Only true is expected: neither the unrelated key nor the
 * write after close adds anything.
 */
package app.camera.defaults;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import common.Releasable;

/** A stored preference change reaches the listeners of its setting until they are released. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceValueTest {

    @Test
    public void changeOfItsKeyRunsTheListenerUntilReleased() {
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        final PreferenceValue<Boolean> gridLines = PreferenceValue.ofBoolean(store, "default_scope", "pref_camera_grid_lines");
        final List<Boolean> seen = new ArrayList<>();
        Releasable handle = gridLines.addListener(() -> seen.add(gridLines.get()), Runnable::run);

        store.set("default_scope", "pref_camera_grid_lines", true);
        // A different key in the same scope must not run the grid lines listener.
        store.set("default_scope", "pref_camera_countdown_duration_back_key", 3);
        handle.close();
        store.set("default_scope", "pref_camera_grid_lines", false);

        assertEquals(Collections.singletonList(true), seen);
    }
}
