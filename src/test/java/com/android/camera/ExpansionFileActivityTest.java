package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import app.camera.util.ResourceResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileActivityTest {

    @Test
    public void missingExpansionFileShowsErrorDialogWhoseButtonFinishes() {
        ExpansionFileActivity activity = Robolectric.buildActivity(ExpansionFileActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMountShowsTheDialogOnlyWhenItFails() {
        ExpansionFileActivity mounted = Robolectric.buildActivity(ExpansionFileActivity.class).create().get();
        mounted.onMountStateChanged(ResourceResolver.STATE_MOUNTED);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(mounted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mounted).getResultCode());
        ExpansionFileActivity failed = Robolectric.buildActivity(ExpansionFileActivity.class).create().get();
        failed.onMountStateChanged(ResourceResolver.STATE_ERROR);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
