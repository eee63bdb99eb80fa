/*
 * Defines the contract a capture mode implements and the parameter bundle its factory methods
 * take. A caller fills one ModuleParams through its Builder and passes it to the module's create
 * methods to get a picture size, capture settings, UI options and a burst facade. createModeUi
 * wires the mode's UI from its own arguments. A module that records also implements RecordingHost,
 * and DefaultCaptureSession checks for that before it toggles video.
 */
package app.camera.module;

import android.media.CamcorderProfile;
import android.view.View;

import com.android.camera.ButtonManager;

import overlay.OverlayHost;

import camera.util.CameraId;
import app.camera.util.ImageSize;
import app.camera.video.ModeUi;
import app.camera.video.RecordListener;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraAppUI;
import app.camera3.CameraAppUI.ModeOptions2;
import app.camera3.CameraAppUI.ModeUiState;
import app.sensor.FeatureSupport;

import camera.burst.CaptureCallbacksHolder;

import common.Releasable;

public interface CameraModule extends Releasable {
    /**
     * Returns the object whose startBurst and stopBurst drive recording; PhotoModule builds a new
     * one on every call.
     */
    CaptureCallbacksHolder createBurstFacade(ModuleParams moduleParams);

    /**
     * Despite its name, this returns a picture size: PhotoModule asks the resolution manager,
     * which may throw CameraException2.
     */
    ImageSize createIntent(ModuleParams moduleParams) throws CameraException2;

    /**
     * PhotoModule reads captureRequest, context, displayState, modeTag and facing from the params,
     * so those must be set before this call.
     */
    OneCameraCaptureSetting createCaptureParams(ModuleParams moduleParams);

    ModeUi createModeUi(CameraAppUI cameraAppUI, View view, ButtonManager buttonManager, ModeUi.Listener listener);

    /**
     * Builds the toggle and button options for the mode bar; PhotoModule needs displayState,
     * overlayHost and facing in the params.
     */
    ModeOptions2 createUiConfig(ModuleParams moduleParams);

    ModuleListener getCallbacks();

    ModeUiState getUiOptions();

    void setCallbacks(ModuleListener moduleListener);

    /**
     * BaseCameraModule answers false; DefaultCaptureSession uses the result as the recording
     * config's location flag.
     */
    boolean canSwitch(CameraFacing cameraFacing, app.camera3.CameraContext appCameraContext);

    /**
     * Inputs for one module call. The constructor is private, so instances come only from Builder,
     * and any field the builder never sets stays null.
     */
    public static class ModuleParams {
        private CameraConfig cameraConfig;
        private CameraFacing facing;
        private CameraId cameraId;
        private String modeTag;
        private OneCameraCaptureSetting captureParams;
        private FeatureSupport displayState;
        private ImageSize captureRequest;
        private CameraContext context;
        private OverlayHost overlayHost;

        private ModuleParams() {
        }

        /**
         * Every with method writes straight into the one ModuleParams made in the constructor and
         * returns this builder for chaining.
         */
        public static class Builder {
            private ModuleParams params;

            public Builder() {
                this.params = new ModuleParams();
            }

            /**
             * Returns the same object the builder keeps writing to, so a with call made after
             * build still changes the params already handed out.
             */
            public ModuleParams build() {
                return this.params;
            }

            public Builder withCameraConfig(CameraConfig cameraConfig) {
                ModuleParams.setCameraConfig(this.params, cameraConfig);
                return this;
            }

            public Builder withFacing(CameraFacing cameraFacing) {
                ModuleParams.setFacing(this.params, cameraFacing);
                return this;
            }

            public Builder withCameraId(CameraId cameraId) {
                ModuleParams.setCameraId(this.params, cameraId);
                return this;
            }

            public Builder withModeTag(String modeTag) {
                ModuleParams.setModeTag(this.params, modeTag);
                return this;
            }

            public Builder withCaptureParams(OneCameraCaptureSetting oneCameraCaptureSetting) {
                ModuleParams.setCaptureParams(this.params, oneCameraCaptureSetting);
                return this;
            }

            public Builder withDisplayState(FeatureSupport displayState) {
                ModuleParams.setDisplayState(this.params, displayState);
                return this;
            }

            public Builder withCaptureRequest(ImageSize imageSize) {
                ModuleParams.setCaptureRequest(this.params, imageSize);
                return this;
            }

            public Builder withContext(CameraContext cameraContext) {
                ModuleParams.setContext(this.params, cameraContext);
                return this;
            }

            public Builder withOverlayHost(OverlayHost overlayHost) {
                ModuleParams.setOverlayHost(this.params, overlayHost);
                return this;
            }
        }

        /**
         * These static setters are package-private so that the nested Builder can write the
         * private fields; other classes in this package can also change a built instance through
         * them.
         */
        static void setCameraConfig(ModuleParams moduleParams, CameraConfig cameraConfig) {
            moduleParams.cameraConfig = cameraConfig;
        }

        static void setFacing(ModuleParams moduleParams, CameraFacing cameraFacing) {
            moduleParams.facing = cameraFacing;
        }

        static void setCameraId(ModuleParams moduleParams, CameraId cameraId) {
            moduleParams.cameraId = cameraId;
        }

        static void setModeTag(ModuleParams moduleParams, String modeTag) {
            moduleParams.modeTag = modeTag;
        }

        static void setCaptureParams(ModuleParams moduleParams, OneCameraCaptureSetting oneCameraCaptureSetting) {
            moduleParams.captureParams = oneCameraCaptureSetting;
        }

        static void setDisplayState(ModuleParams moduleParams, FeatureSupport featureSupport) {
            moduleParams.displayState = featureSupport;
        }

        static void setCaptureRequest(ModuleParams moduleParams, ImageSize imageSize) {
            moduleParams.captureRequest = imageSize;
        }

        static void setContext(ModuleParams moduleParams, CameraContext cameraContext) {
            moduleParams.context = cameraContext;
        }

        static void setOverlayHost(ModuleParams moduleParams, OverlayHost overlayHost) {
            moduleParams.overlayHost = overlayHost;
        }

        public CameraConfig getCameraConfig() {
            return this.cameraConfig;
        }

        public CameraFacing getFacing() {
            return this.facing;
        }

        public CameraId getCameraId() {
            return this.cameraId;
        }

        public String getModeTag() {
            return this.modeTag;
        }

        public OneCameraCaptureSetting getCaptureParams() {
            return this.captureParams;
        }

        public FeatureSupport getDisplayState() {
            return this.displayState;
        }

        public ImageSize getCaptureRequest() {
            return this.captureRequest;
        }

        public CameraContext getContext() {
            return this.context;
        }

        public OverlayHost getOverlayHost() {
            return this.overlayHost;
        }
    }

    /**
     * Extra interface for modules that record. takeVideo returns early when the active module does
     * not implement it, and the frame size from getProfile sets the size of the video session.
     */
    public interface RecordingHost {
        CaptureCallbacksHolder getBurstFacade();

        CamcorderProfile getProfile();

        void setRecordListener(RecordListener recordListener);
    }

}
