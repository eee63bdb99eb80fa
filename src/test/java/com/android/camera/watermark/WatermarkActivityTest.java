/*
 * Runs the watermark editor and the camera settings screen in Robolectric, against a store that is
 * reset before each test. The first test types a personal message into the editor's dialog and
 * checks the input filter and the OK button's enabled state. It then saves, picks a style from the
 * grid and checks that the style reaches the settings and the top of the preview. Finally it
 * checks that a second editor reads the same text back. The second test taps the watermark switch
 * in settings while nothing is set, then follows the dialog this raises to the editor.
 */
package com.android.camera.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.camera.util.AppContext;
import app.camera3.AppHolder;
import contract.WatermarkSettings;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.camera.settings.CameraSettingsActivity;
import com.android.camera.watermark.widget.WatermarkArtGridLayout;
import com.android.camera.watermark.widget.WatermarkArtItemView;
import com.android.camera.watermark.widget.WatermarkSwitch;
import com.hmdglobal.app.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A personal message typed in the editor is filtered, kept and shown; a picked style is kept and
 * drawn. The settings' watermark switch, flipped with nothing to draw, leads to the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class WatermarkActivityTest {

    @Before
    public void freshStore() {
        // The app's context and store are process-wide singletons; each test has a fresh application.
        ReflectionHelpers.setStaticField(AppContext.class, "instance", ReflectionHelpers.callConstructor(AppContext.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));
        // The context is replaced first and the holder cleared second, so the holder is not the
        // one kept from an earlier test's application.
        ReflectionHelpers.setStaticField(AppHolder.class, "instance", null);
    }

    private static WatermarkSwitch personalSwitch(WatermarkActivity activity) {
        return activity.findViewById(R.id.personal_message_switch);
    }

    @Test
    public void personalMessageIsFilteredKeptAndShown() {
        WatermarkActivity activity = Robolectric.buildActivity(WatermarkActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the text part of the personal message switch opens the message dialog read
        // below.
        personalSwitch(activity).findViewById(R.id.watermark_text).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_personal_message_dialog);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled while the field is empty.
        assertFalse(ok.isEnabled());
        // Blank text keeps OK off; refused characters are dropped and the hint names the allowed ones.
        input.setText("   ");
        // Spaces alone count as blank, so OK stays off.
        assertFalse(ok.isEnabled());
        input.setText("Hi");
        input.append("_there é!");
        // Appending "_there é!" to "Hi" drops the underscore and the accented letter but keeps the
        // space and the exclamation mark, leaving "Hithere !".
        assertEquals("Hithere !", input.getText().toString());
        assertEquals(activity.getString(R.string.watermark_personal_message_support_char),
                ((TextView) dialog.findViewById(R.id.hint_title)).getText().toString());
        // Once the field holds non-blank allowed text, OK turns on.
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The looper is run so any work queued by OK finishes before the store is read.
        shadowOf(Looper.getMainLooper()).idle();

        WatermarkSettings settings = AppHolder.getInstance().getWatermarkSettings();
        assertEquals("Hithere !", settings.getPersonalMessageContent());
        assertTrue(settings.isPersonalMessageEnabled());
        // The editor's switch turns on to match the enabled state now kept in settings.
        assertTrue(personalSwitch(activity).isChecked());

        // A style picked from the grid is kept and drawn over the preview with the text.
        WatermarkArtGridLayout grid = activity.findViewById(R.id.art_grid_layout);
        WatermarkArtItemView style = (WatermarkArtItemView) grid.getChildAt(2);
        // A nonzero width shows the grid has been laid out, so the click below lands on a sized
        // view.
        assertTrue(style.getWidth() > 0);
        style.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The style's id is what the settings keep as the text watermark number.
        assertEquals(style.getType().styleId, settings.getTextWatermarkNumber());
        FrameLayout preview = activity.findViewById(R.id.watermark_preview_area);
        // The last child of the preview area, the one drawn on top, carries the picked style's id
        // as its tag.
        assertEquals(style.getType().styleId, preview.getChildAt(preview.getChildCount() - 1).getTag());

        // A new editor shows the kept text.
        WatermarkActivity again = Robolectric.buildActivity(WatermarkActivity.class).setup().get();
        // A second editor reads the kept text and enabled state back from the store.
        assertEquals("Hithere !", ((TextView) personalSwitch(again).findViewById(R.id.message)).getText().toString());
        assertTrue(personalSwitch(again).isChecked());
    }

    @Test
    public void watermarkSwitchWithNothingSetAsksToSetItFirst() {
        CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content)).getListView();
        View row = null;
        // Only rows currently bound are children of the list; the loop keeps the last row whose
        // title matches the watermark preference title.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && title.getText().toString().equals(settings.getString(R.string.pref_water_mark_title))) {
                row = list.getChildAt(i);
            }
        }
        // A finger on the switch, not on the rest of the row.
        View toggle = row.findViewById(androidx.preference.R.id.switchWidget);
        int[] at = new int[2];
        toggle.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time and sit at the switch's centre in window coordinates;
            // sending them through the decor view routes them to whatever view is under that
            // point, as a finger would.
            settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + toggle.getWidth() / 2f, at[1] + toggle.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.Set_the_watermark_first),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog shows and the watermark stays off, since nothing is set to draw yet.
        assertFalse(AppHolder.getInstance().getWatermarkSettings().isWatermarkEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the watermark editor from settings.
        assertEquals(WatermarkActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
