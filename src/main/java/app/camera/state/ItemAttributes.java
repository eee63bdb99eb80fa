/*
 * Camera-opening state, built on resume or on a retake after a disconnect. It receives the facing,
 * camera id and configuration already resolved. In enter(), the module turns these into a capture
 * size and capture settings, and the legacy store's opener opens the camera. The opener reports
 * back only through openListener.attachTo, which dispatches a StateEvent. That event's handler
 * wraps the camera in an OpenedCamera holder and moves to the preview-starting state. A module
 * that cannot size the capture sends the machine to the fatal state. A pause before the camera
 * opens goes to background, which then closes the late camera itself.
 */
package app.camera.state;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import app.camera.defaults.SettingsStore;
import app.camera.module.CameraContext;
import app.camera.module.CameraModule;
import app.camera.module.OpenedCamera;
import app.camera.module.OpenedCameraImpl;
import app.camera.module.VideoPreviewTarget;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.EventHandler;
import app.camera.statemachine.StateContext;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;
import app.capture.DefaultSensorInfo;
import app.model.PauseEvent;
import app.model.StateEvent;
import app.sensor.FeatureSupport;
import camera.util.CameraId;
import lifecycle.ComponentHolder;
import logging.Log2;

/**
 * Opening-camera state. The module resolves the capture size and settings for the camera, the
 * legacy store's camera opener opens it, and once it is open the preview is started.
 */
public final class ItemAttributes extends BaseState {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateOpenCam");

    private final ComponentHolder<CameraContext> contextHolder;
    private final ComponentHolder<VideoPreviewTarget> targetHolder;
    private final CameraControl.CameraFacing facing;
    private final CameraId cameraId;
    private final CameraConfig configuration;
    /**
     * These fields are set in enter() and kept because the StateEvent handler reads them later,
     * after the camera has opened.
     */
    private ImageSize captureSize;
    private OneCameraCaptureSetting captureSetting;
    /** The opened camera, once opened; this state's reference is dropped in exit(). */
    private ComponentHolder<OpenedCamera> cameraHolder;

    private ItemAttributes(StateContext previousState,
                           ComponentHolder<CameraContext> contextHolder,
                           ComponentHolder<VideoPreviewTarget> targetHolder,
                           CameraControl.CameraFacing facing,
                           CameraId cameraId,
                           CameraConfig configuration) {
        super(previousState);
        this.contextHolder = contextHolder;
        // Matched by close() in exit().
        this.contextHolder.retain();
        this.targetHolder = targetHolder;
        this.targetHolder.retain();
        this.facing = facing;
        this.cameraId = cameraId;
        this.configuration = configuration;

        addHandler(PauseEvent.class, new EventHandler<PauseEvent>() {
            @Override
            public Optional<StateContext> handle(PauseEvent event) {
                // A pause before the open completes leaves cameraHolder null. The camera that
                // opens afterwards reaches the background state's StateEvent handler, which closes
                // it.
                return Optional.of(DiscoverType.create(ItemAttributes.this,
                    ItemAttributes.this.contextHolder, ItemAttributes.this.targetHolder));
            }
        });

        addHandler(StateEvent.class, new EventHandler<StateEvent>() {
            @Override
            public Optional<StateContext> handle(StateEvent event) {
                Log2.debug(LOG_TAG, "camera opened");
                // The CameraControl in the event is wrapped with the id, facing and configuration,
                // and with the size and setting resolved in enter(). The holder is stored so
                // exit() can drop this state's reference once GeoLocation has retained its own.
                cameraHolder = OpenedCameraImpl.create(event.getState(), ItemAttributes.this.cameraId,
                        ItemAttributes.this.facing, ItemAttributes.this.configuration, captureSize,
                        captureSetting);
                return Optional.of(GeoLocation.create(ItemAttributes.this,
                    ItemAttributes.this.contextHolder, ItemAttributes.this.targetHolder, cameraHolder));
            }
        });
    }

    public static ItemAttributes build(StateContext previousState,
                                       ComponentHolder<CameraContext> contextHolder,
                                       ComponentHolder<VideoPreviewTarget> targetHolder,
                                       CameraControl.CameraFacing facing,
                                       CameraId cameraId,
                                       CameraConfig configuration) {
        return new ItemAttributes(previousState, contextHolder, targetHolder, facing, cameraId,
            configuration);
    }

    @Override
    public Optional<StateContext> enter() {
        CameraContext cameraContext = contextHolder.get();
        CameraModule module = cameraContext.getModule();
        // The builder carries the configuration, facing, id and context. It also carries a mode
        // tag taken from the settings scope of the id string, and the feature support built below.
        CameraModule.ModuleParams.Builder builder = new CameraModule.ModuleParams.Builder()
                .withCameraConfig(configuration)
                .withFacing(facing)
                .withCameraId(cameraId)
                .withModeTag(SettingsStore.getCameraScope(cameraId.getIdString()))
                .withDisplayState(featureSupport(cameraContext, facing, configuration))
                .withContext(cameraContext);
        try {
            // The module resolves the capture size. If that throws, the error is logged and the
            // machine goes to the fatal state before any camera is opened.
            captureSize = module.createIntent(builder.build());
        } catch (CameraException2 e) {
            Log2.error(LOG_TAG, "No capture size for camera " + cameraId, e);
            return Optional.of(CameraPipeline.failure(this, contextHolder));
        }
        // The same builder is reused with the size added, so params holds everything above plus
        // the capture request.
        CameraModule.ModuleParams params = builder.withCaptureRequest(captureSize).build();
        captureSetting = module.createCaptureParams(params);
        // A recording module's burst facade records with these capture params.
        builder.withCaptureParams(captureSetting);

        // The opener gets the module's burst facade built from params, the open listener and the
        // fatal error handler. Success comes back only through openListener.attachTo.
        cameraContext.getLegacyStore().getCameraOpener().open(cameraId, captureSetting,
                cameraContext.getHandler(), cameraContext.getSettings(),
                DefaultSensorInfo.create(cameraContext.getSettingsStore(), configuration),
                module.createBurstFacade(params), openListener, cameraContext.getFatalErrorHandler());
        return StateContext.CONTINUE;
    }

    /**
     * Only attachTo acts here. It wraps the opened CameraControl in a StateEvent and dispatches
     * it, so the camera is taken over in the StateEvent handler on the machine's event path; the
     * other callbacks are ignored.
     */
    private final CameraControl.StateListener openListener = new CameraControl.StateListener() {
        @Override
        public void onStarting() {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onConverged() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void attachTo(CameraControl cameraControl) {
            getContext().dispatch(new StateEvent(cameraControl));
        }
    };

    /** Flash on the back camera when it has one; the camera switch when there is a front camera. */
    public static FeatureSupport featureSupport(final CameraContext cameraContext,
            final CameraControl.CameraFacing facing, final CameraConfig configuration) {
        return new FeatureSupport() {
            @Override
            public boolean isAvailable() {
                // For example, BACK with flash gives true, but FRONT with flash gives false, while
                // isFlashSupported below still reports true for that front camera.
                return facing == CameraControl.CameraFacing.BACK && configuration.hasFlash();
            }

            @Override
            public boolean isBusy() {
                return cameraContext.getCameraInfo().hasCameraFacing(CameraControl.CameraFacing.FRONT);
            }

            @Override
            public boolean supportsMode(CameraControl.LensType lensType) {
                // The lens, zoom, panorama, face detection, slow motion, time-lapse and scene
                // queries all report unsupported, and the size list is a new empty list on each
                // call.
                return false;
            }

            @Override
            public boolean isZoomSupported() {
                return false;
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
            public boolean isSlowMotion() {
                return false;
            }

            @Override
            public boolean isTimeLapse() {
                return false;
            }

            @Override
            public List<CameraControl.PhotoRequest.NightScene> getSupportedSizes() {
                return new ArrayList<>();
            }

            @Override
            public boolean isFlashSupported() {
                return configuration.hasFlash();
            }

            @Override
            public boolean isSceneMode() {
                return false;
            }
        };
    }

    @Override
    public void exit() {
        // cameraHolder is still null when the state is left before the camera opened, for example
        // on a pause or after a capture-size failure.
        if (cameraHolder != null) {
            cameraHolder.close();
        }
        contextHolder.close();
        targetHolder.close();
    }
}
