/*
 * Asks whether to turn on location tagging for photos and stores the record-location setting as
 * true once both location permissions are held. onCreate shows the dialog, and Enable checks the
 * permissions, requesting both if either is missing. Every path ends in finish: cancel, the back
 * key, permissions already held, a grant, or either button of the permission-denied dialog.
 */
package com.google.android.apps.photos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import app.camera.util.CameraUtil;

import app.camera3.AppHolder;

public class DeeplinkDialogActivity extends Activity {
    private static final Log2.LogTag LOGGER = new Log2.LogTag("DeeplinkDialogActivity");
    /**
     * Matched in onRequestPermissionsResult; requestPermissions passes the same value as the
     * literal 1.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSON = 1;

    private void ensureLocationPermissions() {
        String permissionNames[];
        // 0 is PackageManager.PERMISSION_GRANTED. Both must be held; otherwise both are requested
        // together, so the result arrives as one callback.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == 0 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
            saveLocationPreference(true);
            finish();
            return;
        }
        permissionNames = new String[2];
        permissionNames[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
        permissionNames[1] = Manifest.permission.ACCESS_FINE_LOCATION;
        requestPermissions(permissionNames, 1);
    }


    private void saveLocationPreference(boolean isEnabled) {
        // Stores the boolean under the record-location key in the default scope of the app-wide
        // settings store; this class only ever passes true.
        AppHolder.getInstance().getSettingsStore().set("default_scope", "pref_camera_recordlocation_key", isEnabled);
    }

    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gp_deeplink_title).setMessage(R.string.gp_deeplink_desc).setPositiveButton(R.string.gp_deeplink_enable_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DeeplinkDialogActivity.onEnableClicked(DeeplinkDialogActivity.this);
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DeeplinkDialogActivity.this.finish();
            }
        });
        Dialog dialog = builder.create();
        // The two buttons and the back key close the dialog, and each outcome goes through finish.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                DeeplinkDialogActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Static helper called by the positive button's listener; it runs the permission check on the
     * given activity.
     */
    static  void onEnableClicked(DeeplinkDialogActivity deeplinkDialogActivity) {
        deeplinkDialogActivity.ensureLocationPermissions();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos_location_dialog);
        showLocationDialog();
    }

    /**
     * -1 is PackageManager.PERMISSION_DENIED. An empty grantResults counts as not permitted. On
     * denial the preference is left unchanged.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Null arrays or another request code are ignored and leave the activity open. Example:
        // grantResults {0, -1} stops the loop at index 1, allpermitted becomes false, and the
        // denial dialog is shown.
        if (grantResults != null && permissions != null && REQUEST_CODE_LOCATION_PERMISSON == requestCode) {
            boolean allpermitted = grantResults.length > 0;
            for (int result : grantResults) {
                if (-1 == result) {
                    allpermitted = false;
                    break;
                }
            }
            if (allpermitted) {
                saveLocationPreference(true);
                finish();
                return;
            }
            // Both callbacks of the denial dialog finish the activity, so either choice closes it.
            CameraUtil.showPermissionDeniedDialog(this, new Runnable() {
                public void run() {
                    DeeplinkDialogActivity.this.finish();
                }
            }, new Runnable() {
                public void run() {
                    DeeplinkDialogActivity.this.finish();
                }
            });
        }
    }


}
