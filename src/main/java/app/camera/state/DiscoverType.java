/*
 * Background state, built by every other state on a pause with only the context and preview-target
 * holders. A resume reads the current facing, finds the first camera with that facing and its
 * configuration, and hands them to the opening state. A configuration error leads to the fatal
 * state instead. While paused, a camera whose open completes late arrives as a StateEvent and is
 * closed at once.
 */
package app.camera.state;

import com.google.common.base.Optional;

import app.camera.module.CameraContext;
import app.camera.module.VideoPreviewTarget;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.EventHandler;
import app.camera.statemachine.StateContext;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.model.ResumeEvent;
import app.model.StateEvent;
import camera.util.CameraId;
import lifecycle.ComponentHolder;
import logging.Log2;

/**
 * Background state: the activity is paused and the camera is closed. On resume the camera of the
 * current facing is opened again.
 */
public final class DiscoverType extends BaseState {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateBackground");

    private final ComponentHolder<CameraContext> contextHolder;
    private final ComponentHolder<VideoPreviewTarget> targetHolder;

    private DiscoverType(StateContext previousState,
                         ComponentHolder<CameraContext> contextHolder,
                         ComponentHolder<VideoPreviewTarget> targetHolder) {
        super(previousState);
        this.contextHolder = contextHolder;
        // Matched by close() in exit().
        this.contextHolder.retain();
        this.targetHolder = targetHolder;
        // Both holders are kept alive while paused so the opening state built on resume can retain
        // them before exit() here releases this state's references.
        this.targetHolder.retain();

        addHandler(ResumeEvent.class, new EventHandler<ResumeEvent>() {
            @Override
            public Optional<StateContext> handle(ResumeEvent event) {
                Log2.debug(LOG_TAG, "resume");
                CameraContext cameraContext = DiscoverType.this.contextHolder.get();
                // The facing comes from the back-camera checker, so a resume reopens the side that
                // was in use, taking the first camera id found with that facing.
                CameraControl.CameraFacing facing = cameraContext.getBackCameraChecker().getFacing();
                CameraId cameraId = cameraContext.getCameraInfo().findFirstCameraFacing(facing);
                CameraConfig configuration;
                try {
                    configuration = cameraContext.getCameraInfo().getCameraConfig(cameraId);
                } catch (CameraException2 e) {
                    // A camera whose configuration cannot be read sends the machine to the fatal
                    // state instead of opening anything.
                    return Optional.of(CameraPipeline.failure(DiscoverType.this,
                        DiscoverType.this.contextHolder));
                }
                return Optional.of(ItemAttributes.build(DiscoverType.this,
                    DiscoverType.this.contextHolder, DiscoverType.this.targetHolder,
                    facing, cameraId, configuration));
            }
        });

        // A camera whose open was still running when the activity paused is closed at once.
        addHandler(StateEvent.class, new EventHandler<StateEvent>() {
            @Override
            public Optional<StateContext> handle(StateEvent event) {
                // Only the camera carried in the event is closed; returning CONTINUE leaves the
                // machine in this background state.
                event.getState().close();
                return StateContext.CONTINUE;
            }
        });
    }

    public static DiscoverType create(StateContext previousState,
                                      ComponentHolder<CameraContext> contextHolder,
                                      ComponentHolder<VideoPreviewTarget> targetHolder) {
        return new DiscoverType(previousState, contextHolder, targetHolder);
    }

    @Override
    public void exit() {
        // Each close matches one retain in the constructor. A next state built in a handler has
        // already retained its own references, because it is constructed before this exit runs.
        contextHolder.close();
        targetHolder.close();
    }
}
