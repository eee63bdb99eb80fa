package app.camera.state;

import com.google.common.base.Optional;

import app.camera.module.CameraContext;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.StateContext;
import lifecycle.ComponentHolder;
import logging.Log2;

/**
 * The user accepted the picture: its JPEG bytes go back to the intent's caller (the legacy
 * store's frame consumer writes them to the requested output or returns a small bitmap, and
 * finishes the activity).
 */
public final class ImageSaver extends BaseState {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateSavePic");

    private final ComponentHolder<CameraContext> contextHolder;
    private final byte[] photoData;

    private ImageSaver(StateContext previousState, ComponentHolder<CameraContext> contextHolder,
                       byte[] photoData) {
        super(previousState);
        this.contextHolder = contextHolder;
        this.photoData = photoData;
    }

    public static ImageSaver saveBytes(StateContext previousState,
                                       ComponentHolder<CameraContext> contextHolder, byte[] photoData) {
        return new ImageSaver(previousState, contextHolder, photoData);
    }

    @Override
    public Optional<StateContext> enter() {
        Log2.debug(LOG_TAG, "saving " + photoData.length + " bytes");
        contextHolder.get().getLegacyStore().getFrameConsumer().accept(photoData);
        return StateContext.CONTINUE;
    }
}
