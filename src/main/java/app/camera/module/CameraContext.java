/*
 * Declares the collaborators a camera module reaches through one object: the launching intent, the
 * active module, settings and resolution helpers, camera info, location, mode UI, error handler,
 * Android context, a scheduler and a handler. It extends Releasable, so the owner closes it once.
 */
package app.camera.module;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.camera.FatalErrorHandler;

import app.camera.defaults.BackCameraChecker;
import app.camera.defaults.ResolutionManager;
import app.camera.defaults.SettingsStore;
import app.camera.video.ModeUi;
import app.camera2.CameraInfo;
import app.camera2.CameraControl.SessionState;
import app.camera3.DialogManager;
import app.camera3.LocationProvider;

import common.Releasable;
import async.Scheduler;

public interface CameraContext extends Releasable {
    Intent getIntent();

    CameraModule getModule();

    BackCameraChecker getBackCameraChecker();

    CameraInfo getCameraInfo();

    LocationProvider getLocationProvider();

    ModeUi getModeUi();

    ResolutionManager getResolutionManager();

    /**
     * Gives the app-level context that other code still goes through, for example to reach the app
     * UI focus ring and the settings store.
     */
    @Deprecated
    app.camera3.CameraContext getLegacyStore();

    SettingsStore getDeviceSettings();

    SessionState getSessionState();

    FatalErrorHandler getFatalErrorHandler();

    Context getContext();

    /**
     * Despite the name, this returns a Scheduler; DefaultCaptureSession posts UI work to it with
     * execute.
     */
    Scheduler getSettings();

    /**
     * Despite the name, this returns a DialogManager; DefaultCaptureSession reads orientation
     * degrees from its state.
     */
    DialogManager getSettingsStore();

    Handler getHandler();

}
