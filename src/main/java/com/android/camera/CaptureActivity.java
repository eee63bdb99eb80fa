/*
 * Runs the camera activity for a capture request but refuses split-screen use. If the activity
 * starts in or moves into multi-window mode, it shows a centred toast, returns RESULT_CANCELED
 * with an empty intent and finishes. onCreateTasks sets multiWindowBlocked, and onDestroyTasks
 * reads it to know whether the parent's setup ran.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.android.camera.widget.ToastWrapper;
import com.hmdglobal.app.camera.R;

import logging.Log2;

public class CaptureActivity extends CameraActivity {
    private boolean multiWindowBlocked = false;

    /**
     * The toast is centred, and the caller sees a cancel.
     */
    private void toastAndFinishSplitScreen() {
        ToastWrapper toast = ToastWrapper.makeText(this, R.string.unsupport_split_screen, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The log tag is assigned before the parent attaches the base context, so the field is
        // already set for every later lifecycle step.
        this.log = new Log2.LogTag("CaptureActivity");
        super.attachBaseContext(base);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Entering multi-window mode ends the activity without calling the parent. Leaving it is
        // passed to the parent as usual.
        if (isInMultiWindowMode) {
            toastAndFinishSplitScreen();
        } else {
            super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        }
    }

    @Override
    public void setTheme(int resid) {
        // Whatever theme id is requested, Theme_Camera is applied instead.
        super.setTheme(R.style.Theme_Camera);
    }

    @Override
    public void onCreateTasks(Bundle icicle) {
        if (isInMultiWindowMode()) {
            this.multiWindowBlocked = true;
            toastAndFinishSplitScreen();
            return;
        }
        this.multiWindowBlocked = false;
        super.onCreateTasks(icicle);
    }

    @Override
    public void onDestroyTasks() {
        // Teardown is skipped whenever creation was blocked, because super.onCreateTasks never ran
        // then.
        if (!this.multiWindowBlocked) {
            super.onDestroyTasks();
        }
    }
}
