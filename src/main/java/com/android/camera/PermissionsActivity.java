/*
 * Checks the app's runtime permissions each time it resumes, asks for every missing one in a
 * single request, and finishes with RESULT_OK once camera, audio, storage and media location are
 * granted. Otherwise it shows a non-cancelable error dialog that finishes with RESULT_FIRST_USER.
 * Location is counted only when the record-location setting is on. When location is the only thing
 * missing on the lock screen or during a voice launch, that setting is turned off instead of
 * asking. The needed flags, counts and array indices written by checkPermissions and
 * requestMissingPermissions are read back in onRequestPermissionsResult to match each result to
 * its permission. Notifications are requested on newer versions but never affect the outcome.
 */
package com.android.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import app.camera.defaults.SettingsStore;

import app.camera.util.AssistantController;
import app.camera.util.BaseActivity;

import app.camera3.AppHolder;

public class PermissionsActivity extends BaseActivity {

    private static final Log2.LogTag logTag = new Log2.LogTag("PermissionsActivity");

    /**
     * Only one dialog exists at a time; once it has been created, a screen broadcast will finish
     * the activity.
     */
    private AlertDialog errorDialog;

    /**
     * Set in checkPermissions and raised to true by onRequestPermissionsResult; success requires
     * the camera, audio, storage and media-location flags.
     */
    private boolean cameraGranted;
    private boolean audioGranted;
    private boolean storageGranted;
    private boolean mediaLocationGranted;
    private boolean notificationGranted;
    /**
     * Once true, each later resume shows the error dialog instead of checking and asking again.
     */
    private boolean permissionsRequested;
    /**
     * Which permissions go into the next request; recalculated at the start of each check.
     */
    private boolean cameraNeeded;
    private boolean audioNeeded;
    private boolean locationNeeded;
    private boolean storageNeeded;
    private boolean mediaLocationNeeded;
    private boolean notificationNeeded;

    /**
     * Position of each permission in the request array, used to read its entry in grantResults.
     */
    private int cameraIndex;
    private int audioIndex;
    private int storageIndex;
    private int videoIndex;
    private int mediaLocationIndex;
    private int notificationIndex;
    private int coarseLocationIndex;
    private int fineLocationIndex;

    /**
     * Length of the request array; storage on newer versions and location each count as 2 because
     * two permissions are requested for each.
     */
    private int permissionCount;
    private SettingsStore preferences;

    /**
     * The "needed" flags are cleared and then set here on every check.
     */
    private void checkPermissions() {
        // Clears flags left from an earlier check so they cannot add entries to this request; the
        // granted flags, by contrast, are set one way or the other below.
        cameraNeeded = audioNeeded = locationNeeded = storageNeeded = mediaLocationNeeded = notificationNeeded = false;
        // check for all the permissions every start time
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionCount++;
            cameraNeeded = true;
            cameraGranted = false;
        } else {
            cameraGranted = true;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionCount++;
            audioNeeded = true;
            audioGranted = false;
        } else {
            audioGranted = true;
        }
        // Before TIRAMISU one storage permission is checked; from TIRAMISU on, images and video
        // are both counted and both requested even if only one is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionCount++;
                storageNeeded = true;
                storageGranted = false;
            } else {
                storageGranted = true;
            }
        } else if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
            permissionCount += 2;
            storageNeeded = true;
            storageGranted = false;
        } else {
            storageGranted = true;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionCount++;
            mediaLocationNeeded = true;
            mediaLocationGranted = false;
        } else {
            mediaLocationGranted = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionCount++;
                notificationNeeded = true;
                notificationGranted = false;
            } else {
                notificationGranted = true;
            }
        }
        // If either coarse or fine location is missing, both are requested; there is no granted
        // flag for location because it never blocks success.
        if (preferences.getBoolean("default_scope", "pref_camera_recordlocation_key",
                SettingsStore.toBoolean(getString(R.string.pref_camera_record_location_default)))) {
            if ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                permissionCount += 2;
                locationNeeded = true;
            }
        }

        // Example: on the lock screen with only location missing, locationNeeded is set and the
        // count is 2, so the setting is turned off and the code falls through to
        // finishWithSuccess.
        if (permissionCount != 0) {
            if (isKeyguardLocked() && isActivityOnLockScreen()) {
                if (locationNeeded && permissionCount == 2) {
                    Log2.warn(logTag, "Location Permission is denied when keyguard locked, reset KEY_RECORD_LOCATION to false");
                    preferences.set("default_scope", "pref_camera_recordlocation_key", false);
                } else if (permissionsRequested) {
                    showErrorDialog();
                    return;
                } else {
                    requestMissingPermissions();
                    return;
                }
            } else if (AssistantController.getInstance().isVoiceLaunch()) {
                if (locationNeeded && permissionCount == 2) {
                    Log2.warn(logTag, "Can't request permission when voice control, reset KEY_RECORD_LOCATION to false");
                    preferences.set("default_scope", "pref_camera_recordlocation_key", false);
                } else {
                    Log2.error(logTag, "Can't request permission when voice control, show permission failure message.");
                    showErrorDialog();
                    return;
                }
            } else {
                requestMissingPermissions();
                return;
            }
        }

        // Reached when nothing is missing or when the only gap was location and its setting was
        // turned off.
        finishWithSuccess();
    }

    /**
     * Requests the missing permissions.
     */
    private void requestMissingPermissions() {
        // Filled in the same order checkPermissions counted. Example on TIRAMISU with record
        // location on: if camera and fine location are missing, the array is camera at 0, coarse
        // at 1 and fine at 2, for a count of 3.
        String[] missingPermissions = new String[permissionCount];
        int current = 0;
        if (cameraNeeded) {
            missingPermissions[current] = Manifest.permission.CAMERA;
            cameraIndex = current;
            current++;
        }
        if (audioNeeded) {
            missingPermissions[current] = Manifest.permission.RECORD_AUDIO;
            audioIndex = current;
            current++;
        }
        if (storageNeeded) {
            // Before TIRAMISU storage takes one slot, and after it images and video take two; the
            // increment below covers the last slot in both cases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                missingPermissions[current] = Manifest.permission.READ_EXTERNAL_STORAGE;
                storageIndex = current;
            } else {
                missingPermissions[current] = Manifest.permission.READ_MEDIA_IMAGES;
                storageIndex = current;
                current++;
                missingPermissions[current] = Manifest.permission.READ_MEDIA_VIDEO;
                videoIndex = current;
            }
            current++;
        }
        if (mediaLocationNeeded) {
            missingPermissions[current] = Manifest.permission.ACCESS_MEDIA_LOCATION;
            mediaLocationIndex = current;
            current++;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (notificationNeeded) {
                missingPermissions[current] = Manifest.permission.POST_NOTIFICATIONS;
                notificationIndex = current;
                current++;
            }
        }

        if (locationNeeded) {
            missingPermissions[current] = Manifest.permission.ACCESS_COARSE_LOCATION;
            coarseLocationIndex = current;
            current++;
            missingPermissions[current] = Manifest.permission.ACCESS_FINE_LOCATION;
            fineLocationIndex = current;
            current++;
        }

        Log2.debug(logTag, "requestPermissions count: " + missingPermissions.length);
        // Request code 1; the answer arrives in onRequestPermissionsResult.
        requestPermissions(missingPermissions, 1);
        // Marked after asking, so any resume that follows shows the error dialog rather than
        // repeating the request.
        permissionsRequested = true;
    }

    private void showErrorDialog() {
        // A dialog that is already showing is left alone; any other is dismissed and replaced.
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                return;
            }
            errorDialog.dismiss();
            errorDialog = null;
        }
        errorDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.camera_error_title))
                .setMessage(getResources().getString(R.string.error_permissions))
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back is the only way out besides the button, and it finishes with the
                        // same failure result.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (!isFinishing()) {
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }
                        }
                        // Consumes every key, so keys other than back do nothing while the dialog
                        // is up.
                        return true;
                    }
                }).setPositiveButton(getResources().getString(R.string.dialog_dismiss),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (!isFinishing()) {
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                }
                            }
                        }).show();
    }

    /**
     * The permissions have been granted and back to the previous intent.
     */
    private void finishWithSuccess() {
        // Returns to the caller with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns whether the camera, audio, storage and media location
     * permissions are all granted.
     */
    public static boolean hasAllPermissions(Context context) {
        // Note that this should be updated whenever checkPermissions is
        // updated.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Mirrors the storage checks in checkPermissions; notifications and location are not
        // required here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else if (context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Every required permission is granted.
        return true;
    }

    @Override
    protected void onResumeTasks() {
        // Resetting the count keeps totals from piling up across resumes.
        permissionCount = 0;
        if (!permissionsRequested) {
            checkPermissions();
        } else {
            showErrorDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each result is read at the index recorded when the request was built. An empty
        // grantResults leaves every granted flag unchanged, so any permission that was missing
        // counts as denied.
        Log2.debug(logTag, "onPermissionsResult counts: " + permissions.length + ":" + grantResults.length);
        if (cameraNeeded) {
            if ((grantResults.length > 0)
                    && (grantResults[cameraIndex] == PackageManager.PERMISSION_GRANTED)) {
                cameraGranted = true;
            }
        }
        if (audioNeeded) {
            if ((grantResults.length > 0)
                    && (grantResults[audioIndex] == PackageManager.PERMISSION_GRANTED)) {
                audioGranted = true;
            }
        }
        if (storageNeeded) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if ((grantResults.length > 0)
                        && (grantResults[storageIndex] == PackageManager.PERMISSION_GRANTED)) {
                    storageGranted = true;
                }
            } else {
                if ((grantResults.length > 0)
                        && (grantResults[storageIndex] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[videoIndex] == PackageManager.PERMISSION_GRANTED)) {
                    storageGranted = true;
                }
            }
        }
        if (mediaLocationNeeded) {
            if ((grantResults.length > 0)
                    && (grantResults[mediaLocationIndex] == PackageManager.PERMISSION_GRANTED)) {
                mediaLocationGranted = true;
            }
        }
        // A location denial only turns off the record-location setting; it does not block success.
        if (locationNeeded) {
            if (!((grantResults.length > 0)
                    && (grantResults[coarseLocationIndex] == PackageManager.PERMISSION_GRANTED)
                    && (grantResults[fineLocationIndex] == PackageManager.PERMISSION_GRANTED))) {
                Log2.warn(logTag, "Location Permission is denied, reset KEY_RECORD_LOCATION to false");
                preferences.set("default_scope", "pref_camera_recordlocation_key", false);
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Recorded but left out of the success check below.
            if (notificationNeeded) {
                if ((grantResults.length > 0)
                        && (grantResults[notificationIndex] == PackageManager.PERMISSION_GRANTED)) {
                    notificationGranted = true;
                }
            }
        }
        // Success needs the same four permissions that hasAllPermissions checks.
        if (cameraGranted && audioGranted && storageGranted && mediaLocationGranted) {
            finishWithSuccess();
        } else {
            showErrorDialog();
        }
    }

    /**
     * Registered for screen-off and user-present; it finishes with the failure result only after
     * the error dialog has been created, so a broadcast arriving before that does nothing.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.debug(logTag, "received intent, finishing: " + intent.getAction());
            if (errorDialog != null &&
                    !PermissionsActivity.this.isFinishing()) {
                PermissionsActivity.this.setResult(RESULT_FIRST_USER);
                PermissionsActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreateTasks(Bundle data) {
        setContentView(R.layout.permissions);
        preferences = AppHolder.getInstance().getSettingsStore();
        // The same receiver is registered under two filters, and the single unregisterReceiver
        // call in onDestroyTasks removes both.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
        IntentFilter userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerReceiver(screenReceiver, userPresentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, userPresentFilter);
        }
        // Check if we are in kg locked state
        if (isKeyguardLocked()) {
            // Lets the permission screen appear over the lock screen when the device is locked.
            setShowWhenLocked(true);
        }
    }

    @Override
    protected void onDestroyTasks() {
        Log2.debug(logTag, "onDestroy: unregistering receivers");
        // whatever happens unregister the receiver
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // ignored so destruction still completes.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            // Ignored.
        }
    }
}
