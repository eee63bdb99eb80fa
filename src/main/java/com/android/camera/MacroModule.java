/*
 * Provides the photo-capture mode that runs on the macro lens, built by overriding hooks of the
 * photo module. init opens the module with LensType.MACRO and then refreshes the mode UI, and
 * createModuleUi supplies a MacroUi as the view layer. The capabilities it reports switch zoom
 * off, keep flash on and tie availability to whether the module is ready, while filters, HDR,
 * night and beauty are reported as off. While the mode is active it shows a macro toast on resume
 * and on pause, and it consumes the volume keys.
 */
package com.android.camera;

import android.view.KeyEvent;
import android.view.View;

import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import camera.burst.CaptureCallbacksHolder;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.CameraControl;
import app.camera2.CameraControl.PhotoRequest;
import app.sensor.FeatureSupport;
import filter.FilterController;
import prefs.PreferenceController;
import app.camera.defaults.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Most overrides return fixed values, so this mode does not depend on base-class settings for
 * filters, HDR, night, beauty, long press or shutter enabling.
 */
public class MacroModule extends PhotoModule {

    public MacroModule(CameraContext appContext, int moduleId) {
        super(appContext, moduleId);
    }

    public void onShutterButtonFocus2(boolean pressed) {
    }

    @Override
    public FeatureSupport getFeatureSupport() {
        // A new FeatureSupport is built on each call. Only supportsMode and isAvailable read
        // module state, and they read it when queried, not when the object is built; every other
        // answer is a constant.
        return new FeatureSupport() {
            @Override
            public List<PhotoRequest.NightScene> getSupportedSizes() {
                return new ArrayList<>();
            }

            @Override
            public boolean supportsMode(CameraControl.LensType mode) {
                // True only when cameraInfo finds a camera for the requested lens type. For
                // example, asking about MACRO on a device without a macro camera returns false.
                return MacroModule.this.cameraInfo.findCameraByLensType(mode) != null;
            }

            @Override
            public boolean isPanorama() {
                return false;
            }

            @Override
            public boolean isFaceDetecting() {
                return false;
            }

            @Override
            public boolean isSceneMode() {
                return false;
            }

            @Override
            public boolean isSlowMotion() {
                return false;
            }

            @Override
            public boolean isTimeLapse() {
                return false;
            }

            @Override
            public boolean isFlashSupported() {
                return true;
            }

            @Override
            public boolean isZoomSupported() {
                return false;
            }

            @Override
            public boolean isAvailable() {
                // Follows isModuleReady at the moment of the query, so a caller that holds this
                // object sees readiness change over time.
                return MacroModule.this.isModuleReady();
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        };
    }

    @Override
    protected CaptureCallbacksHolder createBurstController(
            OneCameraCaptureSetting captureSetting) {
        return null;
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int w, int h) {
        return null;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        // Starts from the base options, so any field not set here keeps the value the photo module
        // chose.
        CameraAppUI.ModeOptions2 options = super.getModeOptions();
        options.settingsEnabled = true;
        options.showGoogleLens = true;
        // The more-settings entry follows isMoreSettingEnabled each time options are built, not
        // once per session.
        options.showMoreSettings = isMoreSettingEnabled();
        return options;
    }

    @Override
    public ZoomState getZoomState() {
        // Zoom is marked unsupported but available, which matches isZoomSupported returning false
        // in the feature support above.
        ZoomState zoomState = new ZoomState();
        zoomState.supported = false;
        zoomState.available = true;
        return zoomState;
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        // A fresh ModeUiState is built on each call, so fields not set here carry the class
        // defaults instead of base-module values.
        CameraAppUI.ModeUiState options = new CameraAppUI.ModeUiState();
        options.shutterStyle = 1;
        // titleRes and showTitle are set only outside the main mode; otherwise they keep the
        // ModeUiState defaults.
        if (!mainMode) {
            options.titleRes = R.string.pref_macro_lens_title;
            options.showTitle = true;
        }
        return options;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void resume() {
        // The base resume runs first, and the macro toast is shown only after it, with
        // showForDuration.
        super.resume();
        ToastHelper.showForDuration(R.string.macro_toast_msg, ToastHelper.ToastPosition.MAJOR_TOP, -1);
    }

    @Override
    public void pause() {
        // The same message is shown with showAt once the base pause has finished.
        super.pause();
        ToastHelper.showAt(R.string.macro_toast_msg, ToastHelper.ToastPosition.MAJOR_TOP);
    }

    /**
     * Returning true marks the key as handled, so blocked keys and volume keys never reach the
     * photo module's key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // isKeyBlocked is checked first, so it takes precedence over the volume-key rule
        // below.
        if (isKeyBlocked(keyCode)) {
            return true;
        }

        // Volume keys are consumed in this mode.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected int getPrefCameraId() {
        // The camera id is read from the "default_scope" setting under pref_camera_id_key and is
        // not derived from the macro lens.
        return cameraContext.getSettingsManager().getInteger("default_scope", "pref_camera_id_key");
    }

    @Override
    protected boolean isShutterEnableAllowed() {
        return true;
    }

    protected boolean isModeSupported() {
        return true;
    }

    protected PreferenceController getPreferenceController() {
        return null;
    }

    protected FilterController getFilterController() {
        return null;
    }

    protected boolean isFilterAvailable() {
        return false;
    }

    protected boolean isHdrEnabled(SettingsStore settings) {
        return false;
    }

    protected boolean isNightModeEnabled(SettingsStore settings) {
        return false;
    }

    protected boolean isBeautyEnabled(SettingsStore settings) {
        return false;
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View root) {
        // The new MacroUi is stored in uiController and the same instance is returned, so the
        // field and the caller share one object.
        uiController = new MacroUi(activity, root, scheduler);
        return uiController;
    }

    @Override
    public void init(CameraActivity activity, boolean obsoleteReusable, boolean firstActivation) {
        // Passing LensType.MACRO selects the macro camera, and updateModeUi runs only after
        // initModule has returned.
        initModule(activity, obsoleteReusable, firstActivation, CameraControl.LensType.MACRO);
        updateModeUi();
    }

    public void onShutterButtonClick2(ShutterButton.TouchCoordinate event) {
    }

    @Override
    public boolean onShutterButtonLongPressed() {
        // Returning false leaves the long press unhandled in this mode.
        return false;
    }

    @Override
    protected OneCameraCaptureSetting.CaptureMode getModeType() {
        // MACRO is also the capture mode that MacroUi passes to its base class, so module and UI
        // agree.
        return OneCameraCaptureSetting.CaptureMode.MACRO;
    }

    @Override
    protected ButtonManager.ButtonItem getFlashMode() {
        // The flash control for this mode is the TORCH item.
        return ButtonManager.ButtonItem.TORCH;
    }
}
