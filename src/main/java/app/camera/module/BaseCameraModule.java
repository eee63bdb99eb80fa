/*
 * Provides the shared base for camera modules. It keeps the listener given to setCallbacks and
 * returns it from getCallbacks, does nothing on close, and answers false to canSwitch. A static
 * factory turns a name into a new module.
 */
package app.camera.module;

import app.camera2.CameraControl.CameraFacing;

public abstract class BaseCameraModule implements CameraModule {
    private ModuleListener callbacks;

    @Override
    public void close() {
    }

    /**
     * Only the exact strings "VideoModule" and "PhotoModule" match, so any other name returns
     * null. A null name makes the string switch throw NullPointerException.
     */
    public static CameraModule create(String name) {
        switch (name) {
            case "VideoModule":
                return new VideoModule();
            case "PhotoModule":
                return new PhotoModule();
            default:
                return null;
        }
    }

    @Override
    public void setCallbacks(ModuleListener moduleListener) {
        this.callbacks = moduleListener;
    }

    @Override
    public boolean canSwitch(CameraFacing cameraFacing, app.camera3.CameraContext appCameraContext) {
        return false;
    }

    @Override
    public ModuleListener getCallbacks() {
        return this.callbacks;
    }
}
