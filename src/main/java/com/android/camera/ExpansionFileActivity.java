/*
 * Checks that the expansion resource file is present and mountable before the camera continues.
 * checkExpansionFile asks the ResourceResolver singleton whether the file exists and, if so,
 * starts a mount that reports back through onMountStateChanged. A successful mount sets RESULT_OK
 * and finishes. A missing file, or any state other than STATE_MOUNTED, shows a non-cancelable
 * error dialog. Its button or the back key finishes the activity without setting a result, so the
 * default cancelled result is returned.
 */
package com.android.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import app.camera.util.BaseActivity;
import app.camera.util.ResourceResolver;

import com.hmdglobal.app.camera.R;

import logging.Log2;

public class ExpansionFileActivity extends BaseActivity implements ResourceResolver.OnMountListener {
    private static final Log2.LogTag tag = new Log2.LogTag("ExpansionFileUI");

    private void showErrorDialog() {
        Log2.e(tag, "expansion file is not exist or is damaged, finish camera app.");
        // setCancelable(false) stops outside taps from closing the dialog. That leaves the dismiss
        // button and the back-key handler as the only ways out, and both finish the activity.
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.expansion_file_error_dialog_title)).setMessage(getResources().getString(R.string.expansion_file_error_dialog_content)).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key so no other key
                // reaches the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ExpansionFileActivity.this.finish();
                }
                return true;
            }
        }).setPositiveButton(getResources().getString(R.string.dialog_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExpansionFileActivity.this.finish();
            }
        }).show();
    }

    @Override
    protected void checkExpansionFile() {
        ResourceResolver resolver = ResourceResolver.getInstance(getApplicationContext());
        // A missing file goes straight to the error dialog; the end of a mount comes to
        // onMountStateChanged.
        if (!resolver.isExpansionAvailable()) {
            Log2.e(tag, "expansion file is not exist.");
        } else {
            Log2.d(tag, "try to mount expansion file");
            resolver.mount(this);
            return;
        }
        showErrorDialog();
    }

    /** A good mount goes back to the camera; a failed one is a damaged file. */
    @Override
    public void onMountStateChanged(int state) {
        // Every state other than STATE_MOUNTED is treated as a failure, not only one specific
        // error state.
        if (state != ResourceResolver.STATE_MOUNTED) {
            showErrorDialog();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreateTasks(Bundle savedInstanceState) {
        // Only the layout is set here. No expansion check happens until checkExpansionFile runs.
        setContentView(R.layout.expansion_file_activity);
    }

    @Override
    protected void onDestroyTasks() {
    }
}
