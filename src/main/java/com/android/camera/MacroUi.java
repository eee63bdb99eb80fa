/*
 * Builds the view layer for macro mode on top of PhotoUI, using the MACRO capture mode and the
 * macro_module layout. The macro toast is placed with showAt while more settings is visible and
 * with showForDuration otherwise.
 */
package com.android.camera;

import android.view.View;

import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera2.OneCameraCaptureSetting;

import logging.Log2;

import async.Scheduler;

public class MacroUi extends PhotoUI {

    protected static final Log2.LogTag TAG = new Log2.LogTag("MacroUI");

    public MacroUi(CameraActivity activity, View root, Scheduler scheduler) {
        // Only the activity, root view, capture mode and scheduler are passed on; the five other
        // base arguments are null.
        super(activity, root, null, null, null, null, null,
                OneCameraCaptureSetting.CaptureMode.MACRO, scheduler);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.macro_module;
    }

    @Override
    public void onMoreSettingsVisibilityChanged(int showType) {
        // Only VISIBLE takes the showAt path; any other visibility value, such as GONE or
        // INVISIBLE, shows the toast with showForDuration.
        if (showType == View.VISIBLE) {
            ToastHelper.showAt(R.string.macro_toast_msg, ToastHelper.ToastPosition.MAJOR_TOP);
        } else {
            ToastHelper.showForDuration(R.string.macro_toast_msg, ToastHelper.ToastPosition.MAJOR_TOP, -1);
        }
    }
}
