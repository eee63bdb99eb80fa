package app.camera.state;

import com.google.common.base.Optional;

import app.camera.module.CameraContext;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.StateContext;
import lifecycle.ComponentHolder;
import logging.Log2;

/**
 * Fatal state: the camera could not be reached. It reports the failure through the context's
 * fatal error handler and handles no further events.
 */
public final class CameraPipeline extends BaseState {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateFatal");

    private final ComponentHolder<CameraContext> contextHolder;

    private CameraPipeline(StateContext previousState, ComponentHolder<CameraContext> contextHolder) {
        super(previousState);
        this.contextHolder = contextHolder;
    }

    public static CameraPipeline failure(StateContext previousState,
                                         ComponentHolder<CameraContext> contextHolder) {
        return new CameraPipeline(previousState, contextHolder);
    }

    @Override
    public Optional<StateContext> enter() {
        Log2.error(LOG_TAG, "Camera access failed");
        contextHolder.get().getFatalErrorHandler().handleCameraAccessFailure();
        return StateContext.CONTINUE;
    }
}
