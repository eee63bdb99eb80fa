/*
 * Checks under Robolectric that PermissionsActivity asks for the camera and microphone permissions
 * when it starts, and that once they are granted and the result is delivered it finishes with
 * RESULT_OK.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void asksForTheMissingPermissionsAndSucceedsWhenTheyAreGranted() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // setup() takes the activity through create, start and resume, so any request made on the
        // way is the shadow's last recorded one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        // The grant is recorded in the shadow application as well as passed to the callback, so
        // the closing hasAllPermissions check can see the permissions as held.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // One PERMISSION_GRANTED entry for each requested permission keeps the result array as
        // long as the permissions array it is paired with.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(PermissionsActivity.hasAllPermissions(activity));
    }
}
