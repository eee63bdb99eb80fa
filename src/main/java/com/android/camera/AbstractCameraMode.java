package com.android.camera;

import android.view.KeyEvent;

import app.camera.defaults.SettingsStore;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import module.ModeSpec;

/**
 * A capture mode as the camera activity drives it: created for a mode index, initialised once,
 * then resumed and paused with the activity and destroyed when the mode is left. Key, back and
 * orientation events of the activity are handed to it.
 */
public abstract class AbstractCameraMode implements ModeSpec {
    protected final CameraContext appContext;

    public AbstractCameraMode(CameraContext appContext) {
        this.appContext = appContext;
    }

    public abstract void init(CameraActivity activity, boolean isSecureCamera, boolean isCaptureIntent);

    public abstract void initModule(CameraActivity activity, boolean isSecureCamera, boolean isCaptureIntent,
                                    CameraControl.LensType prefLensType);

    public abstract void resume();

    public abstract void pause();

    public abstract void destroy();

    public abstract boolean isPaused();

    /** Whether a shutter action coming from outside the module (key, activity) is to be ignored. */
    public abstract boolean isCaptureIgnored(String action);

    public abstract boolean onBackPressed();

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public abstract boolean onKeyUp(int keyCode, KeyEvent event);

    public abstract void onOrientationChanged(int orientation, boolean animate);

    public abstract void onLayoutOrientationChanged(boolean isLandscape);

    public abstract void onPreviewVisibilityChanged(int visibility);

    public abstract void onPreviewUIReady();

    public abstract void onSettingsStoreReady(SettingsStore settingsStore);

    public abstract String getPeekAccessibilityString();

    public abstract boolean isMainMode();

    public abstract boolean isSecureCameraEnabled();

    public abstract void updateProModeUi();

    @Override
    public boolean shouldRestoreSwipe() {
        return true;
    }
}
