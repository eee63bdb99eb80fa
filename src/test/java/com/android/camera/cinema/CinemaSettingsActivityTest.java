/*
 * Drives the cinema settings activity under Robolectric to check its two-pane layout, the stored
 * quality choice, the switch from the quality list to the storage list, closing by the home
 * button, and a storage list that reacts to a card after the activity is recreated. The @Before
 * step swaps the AppContext singleton for one built on the current test application and clears
 * AppHolder's instance, so state kept by an earlier test is dropped. Each test idles the main
 * looper after setup and after each interaction, because fragment transactions and click handling
 * are posted there and the assertions read their results.
 */
package com.android.camera.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import app.camera.defaults.SettingsStore;
import app.camera.util.AppContext;
import app.camera3.AppHolder;

import com.hmdglobal.app.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** The cinema settings open on the quality list beside the options, store a choice, switch panes and close. */
@RunWith(RobolectricTestRunner.class)
public class CinemaSettingsActivityTest {

    @Before
    public void freshStore() {
        // The app's context and store are process-wide singletons; each test has a fresh application.
        ReflectionHelpers.setStaticField(AppContext.class, "instance", ReflectionHelpers.callConstructor(AppContext.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));
        // Nulling the holder's static instance discards any holder kept from an earlier test
        // before the test body calls AppHolder.getInstance().
        ReflectionHelpers.setStaticField(AppHolder.class, "instance", null);
    }

    @Test
    public void qualityChoiceIsStoredAndPanesSwitchThenCloses() {
        CinemaSettingsActivity activity = Robolectric.buildActivity(CinemaSettingsActivity.class).setup().get();
        // Fragment transactions committed during setup run on the main looper, so idling it
        // attaches the tagged fragments before they are looked up below.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment quality = fm.findFragmentByTag("SettingsResolution");
        Fragment storage = fm.findFragmentByTag("SettingsStorage");
        // At start both tags resolve: the quality list is shown, and the storage list is added but
        // hidden.
        assertTrue(quality.isVisible());
        assertTrue(storage.isHidden());
        // The options stand above the chosen list, below the toolbar.
        PreferenceFragmentCompat options = (PreferenceFragmentCompat) fm.findFragmentByTag("SettingsOptions");
        Rect toolbarAt = new Rect();
        Rect optionsAt = new Rect();
        Rect qualityAt = new Rect();
        activity.findViewById(R.id.toolbar).getGlobalVisibleRect(toolbarAt);
        options.getView().getGlobalVisibleRect(optionsAt);
        quality.getView().getGlobalVisibleRect(qualityAt);
        // Global visible rects compare screen positions: the options' bottom may not pass the
        // quality list's top, and the toolbar's bottom may not pass the options' top; the <= lets
        // edges touch.
        assertTrue(optionsAt.bottom <= qualityAt.top && toolbarAt.bottom <= optionsAt.top);

        ((RadioButton) ((ViewGroup) quality.getView()).getChildAt(1)).performClick();
        // The click on the second radio button (child index 1) takes effect once the looper runs,
        // so the store should then hold 1, that child's position.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsStore store = AppHolder.getInstance().getSettingsStore();
        // The cinema module reads the quality as an index into its entries.
        assertEquals(1, store.getInteger("default_scope", "pref_cinema_video_resolution_index_key"));
        // The group keeps a single checked button: index 1 is now on and index 0 is off.
        assertTrue(((RadioButton) ((ViewGroup) quality.getView()).getChildAt(1)).isChecked());
        assertFalse(((RadioButton) ((ViewGroup) quality.getView()).getChildAt(0)).isChecked());

        // Calling onPreferenceTreeClick with the save-path preference acts as a tap on that option
        // without needing its row view.
        options.onPreferenceTreeClick(options.findPreference("pref_camera_savepath_key"));
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the save-path option swaps panes: quality is hidden, storage is shown, and the
        // save-path row itself is disabled while its pane is up.
        assertTrue(quality.isHidden());
        assertFalse(storage.isHidden());
        assertFalse(options.findPreference("pref_camera_savepath_key").isEnabled());

        // A RoboMenuItem with id android.R.id.home acts as the toolbar's up button, and handling
        // it must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageListHearsACardAfterTheScreenIsRecreated() {
        ActivityController<CinemaSettingsActivity> controller =
                Robolectric.buildActivity(CinemaSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys and rebuilds the activity as on a configuration change, so the
        // storage fragment found next belongs to the new activity's fragment manager.
        CinemaSettingsActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment storage = activity.getSupportFragmentManager().findFragmentByTag("SettingsStorage");
        ViewGroup list = (ViewGroup) storage.getView();

        // A card is put in: the shown storage list offers it.
        activity.onVolumeChanged(true, "card");
        // The volume callback is called directly on the activity; idling lets any posted list
        // update run before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // More than one child means the list gained an entry beside at least one other, and
            // each row must be visible, not merely present.
            assertTrue(list.getChildCount() > 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
            }
        } finally {
            // The setter is static, so the mounted state it sets is not tied to this activity;
            // resetting it in finally runs even when an assertion fails and keeps later tests from
            // seeing a card.
            CinemaSettingsActivity.setRemovableVolumeMounted(false);
        }
    }
}
