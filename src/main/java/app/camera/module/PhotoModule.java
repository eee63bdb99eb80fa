/*
 * Implements the photo capture-intent mode. Picture size and capture settings are requested for
 * the PHOTO_INTENT capture mode. The mode bar shows intent toggles plus Done and Retake buttons
 * whose clicks post events on the overlay host's event bus. It uses the default mode UI and hands
 * out a new burst facade on each request; it does not implement RecordingHost, so takeVideo
 * returns without acting for it.
 */
package app.camera.module;

import android.view.View;

import com.android.camera.ButtonManager;
import com.android.camera.ButtonManager.ActionButton;
import com.android.camera.ButtonManager.ButtonItem;
import com.android.camera.ButtonManager.IndexListener;

import overlay.OverlayHost;

import app.camera.util.ImageSize;
import app.camera.video.DefaultModeUi;
import app.camera.video.ModeUi;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraAppUI;
import app.camera3.CameraAppUI.ModeOptions2;
import app.camera3.CameraAppUI.ModeUiState;
import app.model.ResetEvent;
import app.model.ShownEvent;
import app.model.StopEvent;
import app.sensor.FeatureSupport;

import camera.burst.CaptureCallbacksHolder;
import camera.burst.VideoControllerFactory;

public final class PhotoModule extends BaseCameraModule {
    @Override
    public ImageSize createIntent(ModuleParams moduleParams) throws CameraException2 {
        // Needs context, cameraId and facing in the params; resolution errors propagate as
        // CameraException2.
        return moduleParams.getContext().getResolutionManager().getPictureSizeForMode(moduleParams.getCameraId(), moduleParams.getFacing(), OneCameraCaptureSetting.CaptureMode.PHOTO_INTENT);
    }

    @Override
    public ModeOptions2 createUiConfig(ModuleParams moduleParams) {
        final FeatureSupport displayState = moduleParams.getDisplayState();
        final OverlayHost overlayHost = moduleParams.getOverlayHost();
        CameraFacing facing = moduleParams.getFacing();
        ModeOptions2 modeOptions = new ModeOptions2();
        // The intent toggle is enabled only while displayState reports busy, and any index change
        // posts a ResetEvent.
        modeOptions.putToggleOption(ButtonItem.CAMERA_INTENT, new ModeOptions2.ToggleOption.Builder().setEnabled(displayState.isBusy()).setIndexListener(new IndexListener() {
            @Override
            public void onIndexChanged(int i) {
                overlayHost.getEventBus().post(new ResetEvent());
            }
        }).build());
        // Grid lines and more-settings are hidden and the settings marked hidden, while the
        // mode-options flag stays on.
        modeOptions.showGridLines = false;
        modeOptions.showMoreSettings = false;
        modeOptions.showModeOptionsFlag = true;
        modeOptions.settingsHidden = true;
        // BACK selects the back countdown and flash items; any other facing, null included,
        // selects the front ones.
        modeOptions.putToggleOption(facing == CameraFacing.BACK ? ButtonItem.COUNTDOWN_INTENT_BACK : ButtonItem.COUNTDOWN_INTENT_FRONT, new ModeOptions2.ToggleOption.Builder().setEnabled(true).build());
        // Flash is enabled when displayState reports available or time-lapse.
        modeOptions.putToggleOption(facing == CameraFacing.BACK ? ButtonItem.FLASH_BACK : ButtonItem.FLASH_FRONT, new ModeOptions2.ToggleOption.Builder().setEnabled(displayState.isAvailable() || displayState.isTimeLapse()).build());
        // Done posts a ShownEvent and Retake posts a StopEvent; both ignore the clicked view.
        modeOptions.putButtonOption(ActionButton.DONE, new ModeOptions2.ButtonOption.Builder().setEnabled(true).setListener(view -> onDoneClicked(overlayHost, view)).build());
        modeOptions.putButtonOption(ActionButton.RETAKE, new ModeOptions2.ButtonOption.Builder().setEnabled(true).setListener(view -> onRetakeClicked(overlayHost, view)).build());
        return modeOptions;
    }

    private static void onDoneClicked(OverlayHost overlayHost, View view) {
        overlayHost.getEventBus().post(new ShownEvent());
    }

    private static void onRetakeClicked(OverlayHost overlayHost, View view) {
        overlayHost.getEventBus().post(new StopEvent());
    }

    @Override
    public ModeUiState getUiOptions() {
        ModeUiState modeUiState = new ModeUiState();
        // Builds a new state on each call, with shutterStyle set to 1 and all other fields as the
        // constructor leaves them.
        modeUiState.shutterStyle = 1;
        return modeUiState;
    }

    @Override
    public OneCameraCaptureSetting createCaptureParams(ModuleParams moduleParams) {
        // Passes null as the third argument and takes the settings store from the legacy context.
        return OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.PHOTO_INTENT, moduleParams.getCaptureRequest(), null, moduleParams.getContext().getLegacyStore().getSettingsStore(), moduleParams.getDisplayState(), moduleParams.getModeTag(), moduleParams.getFacing());
    }

    @Override
    public ModeUi createModeUi(CameraAppUI cameraAppUI, View view, ButtonManager buttonManager, ModeUi.Listener listener) {
        return new DefaultModeUi(cameraAppUI, view, buttonManager, listener);
    }

    @Override
    public void close() {
        // Adds nothing, since the base close is empty.
        super.close();
    }

    @Override
    public CaptureCallbacksHolder createBurstFacade(ModuleParams moduleParams) {
        // Nothing here stores the facade, so each call yields a separate instance.
        return new VideoControllerFactory.BurstFacade();
    }
}
