package com.android.camera.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.camera.util.AppContext;
import app.camera3.AppHolder;
import contract.WatermarkSettings;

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

/** A personal message typed in the editor is filtered, kept and shown; a picked style is kept and drawn. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkActivityTest {

    @Before
    public void freshStore() {
        // The app's context and store are process-wide singletons; each test has a fresh application.
        ReflectionHelpers.setStaticField(AppContext.class, "instance", ReflectionHelpers.callConstructor(AppContext.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));
        ReflectionHelpers.setStaticField(AppHolder.class, "instance", null);
    }

    private static WatermarkSwitch personalSwitch(WatermarkActivity activity) {
        return activity.findViewById(R.id.personal_message_switch);
    }

    @Test
    public void personalMessageIsFilteredKeptAndShown() {
        WatermarkActivity activity = Robolectric.buildActivity(WatermarkActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        personalSwitch(activity).findViewById(R.id.watermark_text).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_personal_message_dialog);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        // Blank text keeps OK off; refused characters are dropped and the hint names the allowed ones.
        input.setText("   ");
        assertFalse(ok.isEnabled());
        input.setText("Hi");
        input.append("_there é!");
        assertEquals("Hithere !", input.getText().toString());
        assertEquals(activity.getString(R.string.watermark_personal_message_support_char),
                ((TextView) dialog.findViewById(R.id.hint_title)).getText().toString());
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WatermarkSettings settings = AppHolder.getInstance().getWatermarkSettings();
        assertEquals("Hithere !", settings.getPersonalMessageContent());
        assertTrue(settings.isPersonalMessageEnabled());
        assertTrue(personalSwitch(activity).isChecked());

        // A style picked from the grid is kept and drawn over the preview with the text.
        WatermarkArtGridLayout grid = activity.findViewById(R.id.art_grid_layout);
        WatermarkArtItemView style = (WatermarkArtItemView) grid.getChildAt(2);
        style.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(style.getType().styleId, settings.getTextWatermarkNumber());
        FrameLayout preview = activity.findViewById(R.id.watermark_preview_area);
        assertEquals(style.getType().styleId, preview.getChildAt(preview.getChildCount() - 1).getTag());

        // A new editor shows the kept text.
        WatermarkActivity again = Robolectric.buildActivity(WatermarkActivity.class).setup().get();
        assertEquals("Hithere !", ((TextView) personalSwitch(again).findViewById(R.id.message)).getText().toString());
        assertTrue(personalSwitch(again).isChecked());
    }
}
