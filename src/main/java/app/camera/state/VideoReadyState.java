/*
 * Keeps the camera ready for video: it passes taps, zoom and preview-size requests to the opened
 * camera, enables or disables the mode UI as the camera reports readiness, starts recordings, and
 * leaves for a result, pause, restart or failure state. Save results come from the picture saver
 * listener as UriEvents and move to ResultRecorder with the URI, a success flag and whether a
 * disconnect happened. enter wires the listeners on the camera and saver, and exit removes them
 * and closes the session holder. Two AtomicBooleans are shared with listener and executor tasks:
 * active guards a deferred ErrorEvent after exit, and disconnected records a TimeoutEvent for the
 * next UriEvent.
 */
package app.camera.state;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import com.android.camera.ui.OverlayView;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CaptureEvents;
import app.camera.util.ImageSize;
import camera.burst.CaptureCallbacksHolder;
import app.camera.module.CameraContext;
import app.camera.module.CameraModule;
import app.camera.module.CaptureSession;
import app.camera.module.DefaultCaptureSession;
import app.camera.module.OpenedCamera;
import app.camera.module.VideoPreviewTarget;
import app.camera.module.ThumbnailUri;
import app.camera.video.VideoModeUi;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera3.FeatureFlags;
import app.model.CancelEvent;
import app.model.ErrorEvent;
import app.model.FocusLostEvent;
import app.model.ImageDataEvent;
import app.model.PauseEvent;
import app.model.RequestEvent;
import app.model.ResetEvent;
import app.model.ResumeEvent;
import app.model.StartEvent;
import app.model.TapPointEvent;
import app.model.TimeoutEvent;
import app.model.UriEvent;
import app.model.ViewEvent;
import app.model.ZoomEvent;
import camera.focus.FocusController;
import camera.util.CameraId;
import app.photo.PhotoUris;
import logging.Log2;
import lifecycle.ComponentHolder;
import com.google.common.base.Optional;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.EventHandler;
import app.camera.statemachine.StateContext;

public final class VideoReadyState extends BaseState
{
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateReadyVid");

    /**
     * Holds false only between enter and exit; the deferred task in the TimeoutEvent handler
     * checks it so that no ErrorEvent is dispatched after the state is left.
     */
    private final AtomicBoolean active;
    private final ComponentHolder<CaptureSession> cameraHolder;
    /**
     * True until the first FocusLostEvent, which then copies the mode UI preview size to the photo
     * provider and unregisters its own handler.
     */
    private boolean initialPending;

    /**
     * Set by TimeoutEvent, read by UriEvent and passed on to ResultRecorder, cleared in exit.
     */
    private final AtomicBoolean disconnected;

    private VideoReadyState(StateContext context, ComponentHolder<CaptureSession> cameraHolder) {
        super(context);

        this.cameraHolder = cameraHolder;
        // Balanced by the close in exit.
        this.cameraHolder.retain();

        initialPending = true;

        active = new AtomicBoolean(true);
        disconnected = new AtomicBoolean(false);

        registerEventHandlers();
    }

    private VideoReadyState(StateContext context,
                            ComponentHolder<CameraContext> contextHolder,
                            ComponentHolder<VideoPreviewTarget> targetHolder,
                            ComponentHolder<OpenedCamera> cameraHolder) {
        super(context);

        // Here the holder is built by DefaultCaptureSession.create with no retain call; exit still
        // closes it.
        this.cameraHolder =
                DefaultCaptureSession.create(contextHolder, targetHolder, cameraHolder);

        initialPending = true;

        active = new AtomicBoolean(true);
        disconnected = new AtomicBoolean(false);

        registerEventHandlers();
    }

    public static VideoReadyState newInstance(ResultRecorder stateContext,
                                              ComponentHolder<CaptureSession> cameraHolder) {
        return new VideoReadyState(stateContext, cameraHolder);
    }

    public static VideoReadyState newInstanceWithModules(GeoLocation stateContext,
                                                         ComponentHolder<CameraContext> contextHolder,
                                                         ComponentHolder<VideoPreviewTarget> targetHolder,
                                                         ComponentHolder<OpenedCamera> cameraHolder) {
        return new VideoReadyState(stateContext, contextHolder, targetHolder, cameraHolder);
    }

    /**
     * Attached to the camera in enter and removed in exit; each reported AF state change goes
     * through applyFocusState.
     */
    private final CameraControl.FocusStateListener focusListener =
            new CameraControl.FocusStateListener() {
                @Override
                public void onFocusStateChanged(CameraControl.AfState state, long frameNumber) {
                    applyFocusState(state);
                }
            };

    private void applyFocusState(CameraControl.AfState state) {
        FocusController controller = cameraHolder.get().getFocusController();

        // PASSIVE_SCAN shows the passive indicator at the preview centre, the four settled passive
        // and active states clear it, and any other state leaves the indicator unchanged.
        switch (state) {
            case PASSIVE_SCAN:
                controller.showPassiveFocusAtCenter();
                break;
            case PASSIVE_FOCUSED:
            case PASSIVE_UNFOCUSED:
            case ACTIVE_FOCUSED:
            case ACTIVE_UNFOCUSED:
                controller.clearFocusIndicator();
                break;
            default:
                break;
        }
    }

    private void registerEventHandlers() {
        addHandler(PauseEvent.class, new EventHandler<PauseEvent>() {
            @Override
            public Optional<StateContext> handle(PauseEvent result) {
                CameraContext cameraContext = cameraHolder.get().getContextProvider().get();
                CameraModule cameraModule = cameraContext.getModule();

                // Only a module that is a RecordingHost has a burst facade; a running burst is
                // stopped before leaving for DiscoverType.
                if (cameraModule instanceof CameraModule.RecordingHost) {
                    CameraModule.RecordingHost recordingHost = ((CameraModule.RecordingHost) cameraModule);
                    if (recordingHost.getBurstFacade() != null && recordingHost.getBurstFacade().isRunning()) {
                        recordingHost.getBurstFacade().stopBurst();
                    }
                }
                return Optional.of(
                    DiscoverType.create(VideoReadyState.this,
                        cameraHolder.get().getContextProvider(),
                        cameraHolder.get().getPhotoProvider()));
            }
        });

        addHandler(FocusLostEvent.class, new EventHandler<FocusLostEvent>() {
            @Override
            public Optional<StateContext> handle(FocusLostEvent result) {
                // One-shot: after the first event the handler removes itself, so later
                // FocusLostEvents are not handled in this state.
                if (initialPending) {
                    initialPending = false;

                    // Pushes the size the mode UI reports, the same call RequestEvent makes with
                    // an explicit size.
                    ImageSize size = cameraHolder.get().getModeUi().getPreviewSize();
                    cameraHolder.get().getPhotoProvider().get().setPreviewSize(size);
                    removeHandler(FocusLostEvent.class);
                }
                return StateContext.CONTINUE;
            }
        });

        addHandler(RequestEvent.class, new EventHandler<RequestEvent>() {
            @Override
            public Optional<StateContext> handle(RequestEvent result) {
                cameraHolder.get().getPhotoProvider().get().setPreviewSize(result.getRequest());
                return StateContext.CONTINUE;
            }
        });

        // StartEvent and ResumeEvent come from videoModeListener: not ready disables the mode UI,
        // ready enables it.
        addHandler(StartEvent.class, burstOffHandler);

        addHandler(ResumeEvent.class, burstOnHandler);

        addHandler(ViewEvent.class, new EventHandler<ViewEvent>() {
            @Override
            public Optional<StateContext> handle(ViewEvent result) {
                // ViewEvent and CancelEvent both end in handleContentUri, which starts a video
                // through the session whatever overlay is passed.
                handleContentUri(result.getView());
                return StateContext.CONTINUE;
            }
        });

        addHandler(CancelEvent.class, new EventHandler<CancelEvent>() {
            @Override
            public Optional<StateContext> handle(CancelEvent result) {
                handleContentUri(null);
                return StateContext.CONTINUE;
            }
        });

        addHandler(ResetEvent.class, new EventHandler<ResetEvent>() {
            @Override
            public Optional<StateContext> handle(ResetEvent result) {
                final CameraContext cameraContext = cameraHolder.get().getContextProvider().get();

                cameraHolder.get().getSettings().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Capture is re-enabled on the settings executor, then a camera is found
                        // again from the reported facing.
                        cameraContext.getLegacyStore().setCaptureEnabled(true);
                    }
                });

                CameraControl.CameraFacing facing = cameraContext.getBackCameraChecker().getFacing();

                CameraId cameraId = cameraContext.getCameraInfo().findFirstCameraFacing(facing);
                CameraConfig configuration;
                try {
                    // The config of the first camera with that facing is loaded; a
                    // CameraException2 here leads to the failure state instead of ItemAttributes.
                    configuration = cameraContext.getCameraInfo().getCameraConfig(cameraId);
                } catch (CameraException2 e) {
                    return Optional.of(CameraPipeline.failure(VideoReadyState.this,
                        cameraHolder.get().getContextProvider()));
                }

                return Optional.of(ItemAttributes.build(VideoReadyState.this,
                    cameraHolder.get().getContextProvider(),
                    cameraHolder.get().getPhotoProvider(),
                    facing,
                    cameraId,
                    configuration));
            }
        });

        addHandler(TapPointEvent.class, new EventHandler<TapPointEvent>() {
            @Override
            public Optional<StateContext> handle(TapPointEvent result) {
                CameraConfig cameraConfig =
                        cameraHolder.get().getVideoProvider().get().getSettings();

                // Taps do nothing on cameras that support neither AF nor AE regions, and taps
                // outside the preview area are logged and dropped.
                if (cameraConfig.hasAfRegions() || cameraConfig.hasAeRegions()) {

                    Point point = result.getPoint();
                    RectF preview = cameraHolder.get().getModeUi().getPreviewArea();

                    if (!preview.contains(point.x, point.y)) {
                        Log2.warn(LOG_TAG, "processEvent() - Doesn't contain in preview area.");
                        return StateContext.CONTINUE;
                    }

                    cameraHolder.get().getFocusController().showActiveFocusAt(point.x, point.y, false);

                    CameraContext cameraContext = cameraHolder.get().getContextProvider().get();

                    // This rotation is taken as degrees by Matrix.setRotate below.
                    int rotation = cameraContext.getSettingsStore().getState().getRotation();

                    float left = preview.left;
                    float top = preview.top;

                    float width = preview.width();
                    float height = preview.height();

                    // Tap position normalized to the preview area, rotated around its center.
                    float[] coords = {
                            (point.x - left) / width,
                            (point.y - top) / height
                    };

                    Matrix transform = new Matrix();

                    // Worked example: preview left 0, top 100, width 1080, height 1440 and a tap
                    // at (270, 460) give (0.25, 0.25); rotating by 90 around (0.5, 0.5) maps it to
                    // (0.75, 0.25); a front camera then mirrors x, so focusAt receives (0.25,
                    // 0.25).
                    transform.setRotate(rotation, 0.5f, 0.5f);
                    transform.mapPoints(coords);

                    CameraControl.CameraFacing facing = cameraConfig.getFacing();

                    // Front camera coordinates are mirrored horizontally after the rotation, not
                    // before it.
                    if (facing == CameraControl.CameraFacing.FRONT) {
                        coords[0] = (1 - coords[0]);
                    }

                    OpenedCamera openedCamera = cameraHolder.get().getVideoProvider().get();
                    // The point is in coordinates normalized to the preview area, not in pixels.
                    openedCamera.focusAt(new PointF(coords[0], coords[1]), false);
                }

                return StateContext.CONTINUE;
            }
        });

        addHandler(ZoomEvent.class, new EventHandler<ZoomEvent>() {
            @Override
            public Optional<StateContext> handle(ZoomEvent result) {
                cameraHolder.get().getVideoProvider().get().setZoom(result.getZoom());
                return StateContext.CONTINUE;
            }
        });

        addHandler(UriEvent.class, new EventHandler<UriEvent>() {
            @Override
            public Optional<StateContext> handle(UriEvent result) {
                Log2.debug(LOG_TAG, "process EventReceivedContentURI");

                // Read once under the lock so that the value logged matches the one passed to
                // ResultRecorder.
                boolean hasEventOnCameraDisconnected;
                synchronized (disconnected) {
                    hasEventOnCameraDisconnected = disconnected.get();
                }
                Log2.warn(LOG_TAG, "hasEventOnCameraDisconnected: " + hasEventOnCameraDisconnected);

                Uri contentUri = result.getUri();
                boolean isSuccess = result.isEnabled();

                Log2.warn(LOG_TAG, "EventReceivedContentURI: contentUri = "
                                + contentUri
                                + ", isSuccess = "
                                + isSuccess);

                CameraContext cameraContext = cameraHolder.get().getContextProvider().get();

                // Leaves for ResultRecorder on success and on failure alike; the outcome and the
                // disconnect travel in the arguments.
                return Optional.of(ResultRecorder.start(
                        VideoReadyState.this,
                        cameraHolder,
                        PhotoUris.resolve(cameraContext.getContext(), contentUri),
                        Optional.of(contentUri),
                        isSuccess,
                        hasEventOnCameraDisconnected));
            }
        });

        addHandler(ErrorEvent.class, new EventHandler<ErrorEvent>() {
            @Override
            public Optional<StateContext> handle(ErrorEvent receivedEvent) {
                // The deferred task set up in the TimeoutEvent handler dispatches this event; the
                // camera is looked up again as in ResetEvent, but capture is not re-enabled.
                Log2.debug(LOG_TAG, "processEventOnCameraAccessPrioritiesChanged");

                CameraContext cameraContext = cameraHolder.get().getContextProvider().get();
                CameraControl.CameraFacing cameraFacing = cameraContext.getBackCameraChecker().getFacing();
                CameraId cameraId = cameraContext.getCameraInfo().findFirstCameraFacing(cameraFacing);

                CameraConfig configuration;
                try {
                    configuration = cameraContext.getCameraInfo().getCameraConfig(cameraId);
                } catch (CameraException2 e) {
                    return Optional.of(CameraPipeline.failure(VideoReadyState.this,
                        cameraHolder.get().getContextProvider()));
                }
                return Optional.of(ItemAttributes.build(VideoReadyState.this,
                    cameraHolder.get().getContextProvider(), cameraHolder.get().getPhotoProvider(), cameraFacing,
                    cameraId, configuration));
            }
        });

        addHandler(TimeoutEvent.class, new EventHandler<TimeoutEvent>() {
            @Override
            public Optional<StateContext> handle(TimeoutEvent receivedEvent) {
                Log2.debug(LOG_TAG, "processEventOnCameraDisconnected");
                // The flag is set before the executor task and the camera close, so a UriEvent
                // handled afterwards reports the disconnect.
                synchronized (disconnected) {
                    disconnected.set(true);
                }
                final CameraContext context = cameraHolder.get().getContextProvider().get();

                cameraHolder.get().getSettings().execute(new Runnable() {
                    @Override
                    public void run() {
                        CameraModule cameraModule = context.getModule();

                        // A running burst is just stopped. Otherwise a one-shot camera access
                        // listener is registered and the camera state reset, and when that
                        // listener fires the task below dispatches ErrorEvent. A module that is
                        // not a RecordingHost gets neither.
                        if (cameraModule instanceof CameraModule.RecordingHost) {
                            CaptureCallbacksHolder sis = ((CameraModule.RecordingHost) cameraModule).getBurstFacade();
                            if (sis != null && sis.isRunning()) {
                                sis.stopBurst();

                                Log2.debug(LOG_TAG, "stopBurst due to onCameraDisconnected");
                            } else {
                                // Skipped once this state has been exited.
                                Runnable onStop = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Locks on active, as the writes in enter and exit do.
                                        synchronized (active) {
                                            if (active.get()) {
                                                return;
                                            }
                                        }
                                        getContext().dispatch(new ErrorEvent());
                                    }
                                };

                                // Registered before resetCameraState is called; exit also clears
                                // all such one-shot listeners, a second guard besides the active
                                // check.
                                context.getLegacyStore().addOneShotCameraAccessPrioritiesChangedListener(onStop);
                                context.getLegacyStore().resetCameraState();
                            }
                        }
                    }
                });

                // Closing the camera and releasing capture resources are done directly here, not
                // inside the executor task above.
                OpenedCamera openedCamera = cameraHolder.get().getVideoProvider().get();
                openedCamera.close();

                context.getLegacyStore().releaseCaptureResources();

                return StateContext.CONTINUE;
            }
        });
    }

    /**
     * Runs when the camera reports not ready: the mode UI is disabled on the settings executor and
     * the state does not change.
     */
    private final EventHandler<StartEvent> burstOffHandler = new EventHandler<StartEvent>() {
        @Override
        public Optional<StateContext> handle(StartEvent result) {
            cameraHolder.get().getSettings().execute(new Runnable() {
                @Override
                public void run() {
                    cameraHolder.get().getModeUi().setEnabled(false);
                }
            });
            return StateContext.CONTINUE;
        }
    };

    /**
     * Runs when the camera reports ready: the mode UI is enabled on the settings executor and the
     * state does not change.
     */
    private final EventHandler<ResumeEvent> burstOnHandler = new EventHandler<ResumeEvent>() {
        @Override
        public Optional<StateContext> handle(ResumeEvent result) {
            cameraHolder.get().getSettings().execute(new Runnable() {
                @Override
                public void run() {
                    cameraHolder.get().getModeUi().setEnabled(true);
                }
            });
            return StateContext.CONTINUE;
        }
    };

    /**
     * Only failure id 2 shows a toast, at the top with a duration of 3; every other id shows
     * nothing.
     */
    private void showRecordingFailToast(int failureMessageId) {
        switch (failureMessageId) {
            case 2:
                ToastHelper.showForDuration(
                        R.string.video_recording_fail_toast,
                        ToastHelper.ToastPosition.TOP,
                        3);
                break;
        }
    }

    private void handleContentUri(OverlayView overlay) {
        cameraHolder.get().takeVideo();
    }

    @Override
    public Optional<StateContext> enter() {
        synchronized (active) {
            // Marks the state as current for the deferred ErrorEvent check, before any listener is
            // attached.
            active.set(false);
        }
        OpenedCamera camera = cameraHolder.get().getVideoProvider().get();
        CameraControl c = camera.getCamera();

        FeatureFlags flags = FeatureFlags.getInstance();
        String flag = "com.hmdglobal.feature.camera.USE_FOCUS_DISTANCE_FEATURE";
        boolean focusDistanceFlag = flags.isEnabled(flag);
        // With the focus-distance feature flag on, the focus controller also receives zoom
        // updates; exit clears the zoom listener in either case.
        if (focusDistanceFlag) {
            c.setZoomListener(cameraHolder.get().getFocusController());
        }

        c.setFocusStateListener(focusListener);
        // videoModeListener turns the camera's readiness into ResumeEvent or StartEvent.
        c.setReadyListener(videoModeListener);
        cameraHolder.get().getPictureSaver().addListener(sessionListener);

        // UI work runs on the settings executor: the video mode UI is started, then set up with
        // the legacy store settings and the camera's current zoom.
        cameraHolder.get().getSettings().execute(new Runnable() {
            @Override
            public void run() {
                ((VideoModeUi) cameraHolder.get().getModeUi()).start();

                cameraHolder.get().getModeUi().setup(
                    cameraHolder
                        .get()
                        .getContextProvider()
                        .get()
                        .getLegacyStore()
                        .getSettings(),
                    cameraHolder.get().getVideoProvider().get().getZoom());
            }
        });

        CameraContext cameraContext = cameraHolder.get().getContextProvider().get();
        CameraModule cameraModule = cameraContext.getModule();
        // Precondition: the module callbacks are null or a ThumbnailUri, since this cast throws
        // ClassCastException for any other type.
        ThumbnailUri contentUri = (ThumbnailUri) cameraModule.getCallbacks();

        // A ThumbnailUri on the module sends the state straight to ResultRecorder with its bitmap
        // and URI, success true and no disconnect; otherwise the mode UI is cleared and the state
        // stays.
        if (contentUri != null) {
            return Optional.of(ResultRecorder.start(this,
                cameraHolder,
                contentUri.getBitmap(),
                Optional.of(contentUri.getUri()),
                true,
                false));
        } else {
            cameraHolder.get().getModeUi().clear();
        }

        return StateContext.CONTINUE;
    }

    private final CameraControl.ReadyListener videoModeListener = new CameraControl.ReadyListener() {
        @Override
        public void onReady(boolean ready) {
            // true dispatches ResumeEvent, which enables the mode UI; false dispatches StartEvent,
            // which disables it.
            getContext().dispatch(ready ? new ResumeEvent() : new StartEvent());
        }
    };

    @Override
    public void exit() {
        synchronized (active) {
            // Set back to true so that a deferred ErrorEvent task running later dispatches
            // nothing.
            active.set(true);
        }

        synchronized (disconnected) {
            disconnected.set(false);
        }

        // Drops one-shot listeners the TimeoutEvent handler may have registered.
        cameraHolder.get().getContextProvider().get().getLegacyStore().clearOneShotCameraAccessPrioritiesChangedListeners();

        CameraControl c = cameraHolder.get().getVideoProvider().get().getCamera();

        // Every camera listener is set to null, including the torch listener, which enter does not
        // set.
        c.setZoomListener(null);

        c.setFocusStateListener(null);

        c.setTorchListener(null);

        c.setReadyListener(null);

        cameraHolder.get().getModeUi().hide();

        cameraHolder.get().getPictureSaver().removeListener(sessionListener);
        // Closes the holder whether it was retained in the constructor or built by
        // DefaultCaptureSession.create.
        cameraHolder.close();
    }

    /**
     * Turns saver results into events: a saved URI becomes a successful UriEvent, a session
     * failure a failed UriEvent plus a toast, and a JPEG an ImageDataEvent without EXIF changes;
     * the other callbacks are empty.
     */
    private final CaptureEvents.Listener sessionListener = new CaptureEvents.Listener() {
        @Override
        public void onUriPending(Uri uri) {

        }

        @Override
        public void onUriQueued(Uri uri) {

        }

        @Override
        public void onUriStarted(Uri uri) {

        }

        @Override
        public void onUriDone(Uri uri) {

        }

        @Override
        public void onUriRetry(Uri uri, int retry) {

        }

        @Override
        public void onUriFailed(Uri uri, int message) {

        }

        @Override
        public void onUriSaved(Uri uri) {
            UriEvent event = new UriEvent(uri, true);
            getContext().dispatch(event);
        }

        @Override
        public void onSessionFailed(Uri uri, int message) {
            Log2.debug(LOG_TAG, "onSessionFailed: failureMessageId = " + message);
            UriEvent event = new UriEvent(uri, false);
            getContext().dispatch(event);
            // The failed UriEvent is dispatched before the toast is requested.
            showRecordingFailToast(message);
        }

        @Override
        public void onUriRemoved(Uri uri) {
        }

        @Override
        public void onThumbnail(Uri uri, Bitmap bitmap, int rotation, long number) {

        }

        @Override
        public void onBitmap(Bitmap bitmap) {

        }

        @Override
        public void onJpeg(byte[] data, int rotation) {
            ImageDataEvent event = new ImageDataEvent(data, rotation);
            getContext().dispatch(event);
        }
    };
}
