package com.google.android.apps.photos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.camera3.AppHolder;

/** The photos app's deeplink asks to save locations; enabling it, with the permission granted, turns the setting on. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkDialogActivityTest {

    @Test
    public void enableTurnsOnTheLocationSetting() {
        DeeplinkDialogActivity activity = Robolectric.buildActivity(DeeplinkDialogActivity.class).setup().get();
        assertFalse(AppHolder.getInstance().getSettingsStore().getBoolean("default_scope", "pref_camera_recordlocation_key", false));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertTrue(activity.isFinishing());
        assertTrue(AppHolder.getInstance().getSettingsStore().getBoolean("default_scope", "pref_camera_recordlocation_key", false));
    }
}
