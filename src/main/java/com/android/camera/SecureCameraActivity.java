/*
 * A CameraActivity that refuses to run in multi-window mode. It shows a centered toast and
 * finishes with RESULT_CANCELED both when created in that mode and when it later enters it. It
 * always uses one fixed theme, and it skips the parent's destroy work when creation was cut short.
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

public class SecureCameraActivity extends CameraActivity {

    /**
     * True when onCreateTasks finished early, so onDestroyTasks must not tear down setup the
     * parent never did.
     */
    private boolean splitScreenBlocked = false;

    private void toastAndFinishSplitScreen() {
        ToastWrapper toast = ToastWrapper.makeText(this, R.string.unsupport_split_screen, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Assigned before the parent's attachBaseContext runs.
        this.log = new Log2.LogTag("SecureCameraActivity");
        super.attachBaseContext(base);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        if (isInMultiWindowMode) {
            toastAndFinishSplitScreen();
        } else {
            super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        }
    }

    @Override
    public void setTheme(int resid){
        // Ignores the requested resource and always applies Theme_Camera.
        super.setTheme(R.style.Theme_Camera);
    }

    @Override
    public void onCreateTasks(Bundle savedState) {
        if (isInMultiWindowMode()){
            splitScreenBlocked = true;
            toastAndFinishSplitScreen();
            return;
        } else {
            splitScreenBlocked = false;
            super.onCreateTasks(savedState);
        }
    }

    @Override
    public void onDestroyTasks() {
        if (splitScreenBlocked){
            // Parent creation never ran, so there is nothing for it to destroy.
            return;
        }
        super.onDestroyTasks();
    }
}
