/*
 * Opens the deeplink dialog activity and drives its dialog. The positive button leads to a
 * location permission request, and granting it turns on location tagging in the settings store and
 * finishes the activity. Back on the dialog also finishes it.
 */
package com.google.android.apps.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

@RunWith(RobolectricTestRunner.class)
public class DeeplinkDialogActivityTest {

    @Test
    public void enableAsksLocationAndGrantTurnsOnLocationTagging() {
        DeeplinkDialogActivity activity = Robolectric.buildActivity(DeeplinkDialogActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is run so the request made from the button's handler is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // new int[2] holds two zeros, and zero is PERMISSION_GRANTED, so both location permissions
        // count as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        // The key is read from the default scope with false as the fallback, so true means the
        // grant wrote it.
        assertTrue(AppHolder.getInstance().getSettingsStore()
                .getBoolean("default_scope", "pref_camera_recordlocation_key", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheDialogClosesTheActivity() {
        DeeplinkDialogActivity activity = Robolectric.buildActivity(DeeplinkDialogActivity.class).setup().get();
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        // Back on the dialog is the only input given, and the activity still ends up finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
