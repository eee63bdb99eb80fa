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
import app.camera2.CameraControl.PhotoRequest;
import app.sensor.FeatureSupport;
import filter.FilterController;
import prefs.PreferenceController;
import app.camera.defaults.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo mode bound to the MACRO lens type. Zoom, filters, HDR, night and beauty are reported off
 * here, and the shutter callbacks below do nothing.
 */
public class MacroModule extends PhotoModule {

    public MacroModule(CameraContext appContext, int moduleId) {
        super(appContext, moduleId);
    }

    @Override
    public void onShutterButtonFocus2(boolean pressed) {
    }

    @Override
    public FeatureSupport getModeCapabilities() {
        // A new capabilities object is built on each call. supportsMode and isAvailable read the
        // module's state when they are queried, not when the object is built.
        return new FeatureSupport() {
            @Override
            public List<PhotoRequest.Scene.NightScene> getSupportedSizes() {
                return new ArrayList<>();
            }

            @Override
            public boolean supportsMode(PhotoRequest.LensType mode) {
                // A lens type counts as supported only when the selector returns a camera for it.
                return MacroModule.this.cameraSelector.getCamera(mode) != null;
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
                return MacroModule.this.moduleState.isReady();
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        };
    }

    @Override
    protected CaptureCallbacksHolder createMacroController(
            OneCameraCaptureSetting captureSetting) {
        return null;
    }

    @Override
    protected SecondaryPreview createSizeConfig(int w, int h) {
        return null;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        CameraAppUI.ModeOptions2 options = super.getModeOptions();
        options.settingsEnabled = true;
        options.showGoogleLens = true;
        options.showMoreSettings = isMoreSettingEnabled();
        return options;
    }

    @Override
    public ZoomState getZoomConfig() {
        ZoomState zoomState = new ZoomState();
        // Zoom is reported as unsupported yet available, matching isZoomSupported() returning
        // false above.
        zoomState.supported = false;
        zoomState.available = true;
        return zoomState;
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState options = new CameraAppUI.ModeUiState();
        options.styleRes = 1;
        // previewHeight and hasSwipe are set only when the lens preference is unavailable;
        // otherwise they keep the ModeUiState defaults.
        if (!lensPrefAvailable) {
            options.previewHeight = R.string.pref_macro_lens_title;
            options.hasSwipe = true;
        }
        return options;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void resume() {
        super.resume();
        // The toast is shown only after the parent has resumed. pause() below switches it to
        // showAt once the parent has paused.
        ToastHelper.showForDuration(R.string.macro_toast_msg, ToastHelper.ToastPosition.MAJOR_TOP, -1);
    }

    @Override
    public void pause() {
        super.pause();
        ToastHelper.showAt(R.string.macro_toast_msg, ToastHelper.ToastPosition.MAJOR_TOP);
    }

    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        // shouldConsumeKey is checked first, so it takes precedence over the volume-key rule
        // below.
        if (shouldConsumeKey(keyCode)) {
            return true;
        }

        // Volume keys are consumed in this mode.
        switch (keyCode) {
            // Returning true without calling super keeps volume keys from reaching the PhotoModule
            // handling.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyDownEvent(keyCode, event);
        }
    }

    @Override
    protected int getPrefCameraId() {
        // The camera id comes from the app-wide "pref_camera_id_key" value rather than a
        // module-scoped setting.
        return CameraApp2.getInstance().getInt("pref_camera_id_key");
    }

    @Override
    protected boolean isCaptureSupported() {
        return true;
    }

    @Override
    protected boolean isModeSupported() {
        return true;
    }

    @Override
    protected PreferenceController getPreferenceController() {
        return null;
    }

    @Override
    protected FilterController getFilterController() {
        return null;
    }

    @Override
    protected boolean isFilterAvailable() {
        return false;
    }

    @Override
    protected boolean isHdrEnabled(SettingsStore settings) {
        return false;
    }

    @Override
    protected boolean isNightModeEnabled(SettingsStore settings) {
        return false;
    }

    @Override
    protected boolean isBeautyEnabled(SettingsStore settings) {
        return false;
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View root) {
        // The UI is stored in uiController as well as returned, so both refer to the same MacroUi.
        uiController = new MacroUi(activity, root, scheduler);
        return uiController;
    }

    @Override
    public void onModeActivated(CameraActivity activity, boolean obsoleteReusable, boolean firstActivation) {
        // Activation uses the MACRO lens type. The mode UI is refreshed only after activation has
        // run.
        activateModule(activity, obsoleteReusable, firstActivation, PhotoRequest.LensType.MACRO);
        updateModeUi();
    }

    @Override
    public void onShutterButtonClick2(ShutterButton.ButtonEvent event) {
    }

    @Override
    public void onShutterButtonLongPressed2() {
    }

    @Override
    protected OneCameraCaptureSetting.CaptureMode getModeType() {
        return OneCameraCaptureSetting.CaptureMode.MACRO;
    }

    @Override
    protected ButtonManager.ButtonItem getFlashMode() {
        // The flash button in this mode is the torch item.
        return ButtonManager.ButtonItem.TORCH;
    }
}
