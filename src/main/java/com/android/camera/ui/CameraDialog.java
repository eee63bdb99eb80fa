/*
 * Base dialog whose content is re-inflated from a subclass layout whenever the camera's dialog
 * manager reports a new orientation. When created inside a CameraActivity and tracked, it
 * registers as a listener and reads the current orientation before the first build, and dismiss
 * unregisters it. Subclasses supply the layout id and bind views against the stored orientation.
 */
package com.android.camera.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.camera.CameraActivity;

import app.camera3.DialogManager;

public abstract class CameraDialog extends Dialog
        implements DialogManager.DialogListener {

    protected final Context context;
    /**
     * Degrees last reported by the dialog manager; stays 0 when the context is not a
     * CameraActivity or tracking is off.
     */
    protected int orientation = 0;

    public CameraDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    public void onOrientationChanged(DialogManager manager, DialogManager.DialogState state) {
        orientation = state.getOrientation();
        rebuildContent();
    }

    /**
     * Hides a showing dialog, replaces its content with a fresh inflation bound for the current
     * orientation, and sizes the window to wrap content, centred. It then reshows the dialog 10 ms
     * later through the new view's message queue.
     */
    protected void rebuildContent() {
        boolean isOpen = isShowing();
        if (isOpen) {
            hide();
        }
        View view = LayoutInflater.from(context).inflate(getLayoutId(), null);
        bindView(this, view, orientation);
        setContentView(view);
        this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        this.getWindow().setAttributes(attrs);
        this.getWindow().setGravity(Gravity.CENTER);

        if (isOpen) {
            view.postDelayed(this::show, 10);
        }
    }

    protected abstract int getLayoutId();

    protected abstract void bindView(Dialog dialog, View view, int orientation);

    /**
     * Subclasses return false to skip listener registration and the initial orientation read.
     */
    protected boolean isActivityTracked() {
        return true;
    }

    @Override
    public void dismiss() {
        if (context instanceof CameraActivity && isActivityTracked()) {
            ((CameraActivity) context).getDialogManager().removeListener(this);
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context instanceof CameraActivity && isActivityTracked()) {
            ((CameraActivity) context).getDialogManager().addListener(this);
            // Reads the manager's orientation before rebuildContent so the first inflation is
            // bound for it.
            orientation = ((CameraActivity) context).getDialogManager().getState().getOrientation();
        }
        rebuildContent();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
