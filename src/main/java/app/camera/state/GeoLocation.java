/*
 * Preview-starting state, entered from the opening state with the context, preview-target and
 * opened-camera holders, each retained here. enter() starts the preview on the target's surface,
 * and the camera's start callback comes back as a ReadyEvent dispatched to the machine. That event
 * picks the next state by module type: a recording host goes to the video ready state with the raw
 * camera holder. Any other module gets a new capture session and the photo ready state. A pause
 * goes to background, dropping the camera reference in exit().
 */
package app.camera.state;

import com.google.common.base.Optional;

import app.camera.module.CameraContext;
import app.camera.module.CameraModule;
import app.camera.module.CaptureSession;
import app.camera.module.DefaultCaptureSession;
import app.camera.module.OpenedCamera;
import app.camera.module.VideoPreviewTarget;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.EventHandler;
import app.camera.statemachine.StateContext;
import app.camera2.CameraControl;
import app.model.PauseEvent;
import app.model.ReadyEvent;
import lifecycle.ComponentHolder;
import logging.Log2;

/**
 * Starting-preview state: the opened camera streams into the preview target. When the preview
 * runs, a recording module goes to the video ready state and any other to the photo ready state.
 */
public final class GeoLocation extends BaseState {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateStartPrev");

    private final ComponentHolder<CameraContext> contextHolder;
    private final ComponentHolder<VideoPreviewTarget> targetHolder;
    /**
     * This is the opened camera built by the opening state. It is retained here and either passed
     * on to the video ready state or wrapped in a new capture session.
     */
    private final ComponentHolder<OpenedCamera> cameraHolder;

    private GeoLocation(StateContext previousState,
                        ComponentHolder<CameraContext> contextHolder,
                        ComponentHolder<VideoPreviewTarget> targetHolder,
                        ComponentHolder<OpenedCamera> cameraHolder) {
        super(previousState);
        this.contextHolder = contextHolder;
        // Matched by close() in exit().
        this.contextHolder.retain();
        this.targetHolder = targetHolder;
        this.targetHolder.retain();
        this.cameraHolder = cameraHolder;
        this.cameraHolder.retain();

        addHandler(PauseEvent.class, new EventHandler<PauseEvent>() {
            @Override
            public Optional<StateContext> handle(PauseEvent event) {
                // Background receives only context and target. This state's camera reference is
                // released in exit(), so the camera is not carried into the paused state.
                return Optional.of(DiscoverType.create(GeoLocation.this,
                    GeoLocation.this.contextHolder, GeoLocation.this.targetHolder));
            }
        });

        addHandler(ReadyEvent.class, new EventHandler<ReadyEvent>() {
            @Override
            public Optional<StateContext> handle(ReadyEvent event) {
                Log2.debug(LOG_TAG, "preview started");
                // Only the module's type selects the branch. A recording host gets the camera
                // holder directly, with no capture session.
                if (GeoLocation.this.contextHolder.get().getModule() instanceof CameraModule.RecordingHost) {
                    return Optional.of(VideoReadyState.newInstanceWithModules(GeoLocation.this,
                        GeoLocation.this.contextHolder, GeoLocation.this.targetHolder,
                        GeoLocation.this.cameraHolder));
                }
                // A photo module gets a capture session built from all three holders; the photo
                // ready state retains it before the creator's reference is dropped below.
                ComponentHolder<CaptureSession> sessionHolder = DefaultCaptureSession.create(
                        GeoLocation.this.contextHolder, GeoLocation.this.targetHolder,
                        GeoLocation.this.cameraHolder);
                ParametersImpl next = ParametersImpl.create(GeoLocation.this, sessionHolder);
                // The ready state holds its own reference now.
                sessionHolder.close();
                return Optional.of(next);
            }
        });
    }

    public static GeoLocation create(StateContext previousState,
                                     ComponentHolder<CameraContext> contextHolder,
                                     ComponentHolder<VideoPreviewTarget> targetHolder,
                                     ComponentHolder<OpenedCamera> cameraHolder) {
        return new GeoLocation(previousState, contextHolder, targetHolder, cameraHolder);
    }

    @Override
    public Optional<StateContext> enter() {
        // The preview streams into the target's surface. The listener only dispatches a
        // ReadyEvent, so the transition runs in the ReadyEvent handler on the machine's event path
        // rather than inside the camera callback.
        cameraHolder.get().startPreview(targetHolder.get().getSurface(),
                new CameraControl.StartListener() {
                    @Override
                    public void onStart() {
                        getContext().dispatch(new ReadyEvent());
                    }

                    @Override
                    public void attach(CameraControl cameraControl) {
                    }
                });
        return StateContext.CONTINUE;
    }

    @Override
    public void exit() {
        // These three closes balance the three retains in the constructor, and the states created
        // in the handlers have retained what they need before this runs.
        cameraHolder.close();
        contextHolder.close();
        targetHolder.close();
    }
}
