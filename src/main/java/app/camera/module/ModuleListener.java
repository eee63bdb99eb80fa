package app.camera.module;

/**
 * What a capture-intent module holds for the review states: the result of its last capture
 * (ThumbnailBytes for a photo, ThumbnailUri for a video), set and read through
 * CameraModule.setCallbacks/getCallbacks.
 */
public interface ModuleListener {
}
