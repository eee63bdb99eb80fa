/*
 * Lets another app's capture request run inside this camera activity: initModule builds the
 * module's mode UI and a context holder around the request, and a StateMachine drives the capture.
 * The machine starts once, when the activity is resumed and a preview texture exists, whichever
 * comes last. Later resumes only rebind the PreviewTarget to the current texture and send a
 * ResumeEvent. Pause, back and shutter become machine events, as does every Event posted on this
 * host's bus. The paused, started and texture fields carry the state these callbacks share.
 */
package com.android.camera;

import android.graphics.SurfaceTexture;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;

import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.OverlayView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import app.camera.defaults.SettingsStore;
import app.camera.module.CameraModule;
import app.camera.module.CaptureSession;
import app.camera.module.IntentCameraContext;
import app.camera.module.VideoPreviewTarget;
import app.camera.state.DiscoverType;
import app.camera.state.ItemAttributes;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.StateMachine;
import app.camera.util.ImageSize;
import app.camera.video.ModeUi;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.event.Event;
import app.model.DeletedEvent;
import app.model.PauseEvent;
import app.model.ResultEvent;
import app.model.ResumeEvent;
import app.model.ViewEvent;
import async.Scheduler;
import camera.util.CameraId;
import lifecycle.ComponentHolder;
import logging.Log2;
import overlay.OverlayHost;

/**
 * The capture for another app (IMAGE_CAPTURE, VIDEO_CAPTURE): the intent module of the action runs
 * in its state machine, which opens the camera on the preview texture, captures, shows the result
 * for review and answers the caller. The activity's resume and pause, the shutter and the back key
 * come in here as events; the module's done, retake and camera buttons post theirs on this
 * overlay host's bus.
 */
public class CaptureIntentModule extends AbstractCameraMode
        implements OverlayHost, ModeUi.Listener, ShutterButton.ShutterListener, OrientationSource {
    private static final Log2.LogTag TAG = new Log2.LogTag("CaptureIntentModule");

    /**
     * Supplies the mode UI, the option config and the UI state, and is closed in destroy.
     */
    private final CameraModule module;
    private final EventBus eventBus = new EventBus();
    private final StateMachine machine = new StateMachine();
    /**
     * Set only in initModule, so getModeOptions and destroy need initModule to have run first.
     */
    private ComponentHolder<app.camera.module.CameraContext> contextHolder;
    private SurfaceTexture texture;
    private PreviewTarget previewTarget;
    /**
     * Starts true, so startIfReady does nothing until resume; started makes sure machine.start
     * runs only once.
     */
    private boolean paused = true;
    private boolean started = false;

    public CaptureIntentModule(CameraContext appContext, CameraModule module) {
        super(appContext);
        this.module = module;
        // Registering here routes every Event posted on getEventBus to onEvent and on to
        // machine.dispatch.
        eventBus.register(this);
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    /** The events of the module's buttons go to the state machine. */
    @Subscribe
    public void onEvent(Event event) {
        machine.dispatch(event);
    }

    @Override
    public void init(CameraActivity activity, boolean isSecureCamera, boolean isCaptureIntent) {
        initModule(activity, isSecureCamera, isCaptureIntent, CameraControl.LensType.DEFAULT);
    }

    @Override
    public void initModule(CameraActivity activity, boolean isSecureCamera, boolean isCaptureIntent,
            CameraControl.LensType prefLensType) {
        CameraAppUI appUi = activity.getCameraAppUI();
        ModeUi modeUi = module.createModeUi(appUi, activity.getModuleLayoutRoot(),
                activity.getButtonManager(), this);
        // The context starts in the STOPPED session state and bundles the intent, the mode UI, a
        // new scheduler and the activity's services for the states.
        contextHolder = IntentCameraContext.create(activity.getIntent(), modeUi, TAG.toString(),
                Scheduler.create(), activity, CameraControl.SessionState.STOPPED,
                activity.getCameraInfo(), activity.getLocationProvider(), activity.getDialogManager(),
                activity.getSettingsStore(), activity, activity.getFatalErrorHandler(), module);
        appUi.addShutterListener(this);
        activity.setPreviewStatusListener(this);
        // This may be null; onSurfaceTextureAvailable then supplies the texture and calls
        // startIfReady again.
        texture = appUi.getSurfaceTexture();
    }

    /** The camera opens once the activity runs and the preview texture is there. */
    private void startIfReady() {
        // Both orders reach the start: resume before the texture appears, or the texture before
        // resume.
        if (paused || texture == null) {
            return;
        }
        if (!started) {
            started = true;
            previewTarget = new PreviewTarget(texture);
            ComponentHolder<VideoPreviewTarget> target = new ComponentHolder<>(previewTarget);
            // The first state comes from DiscoverType, given an empty BaseState subclass, the
            // context holder and the preview target.
            machine.start(DiscoverType.create(new BaseState(machine) { }, contextHolder, target));
            // The local holder is closed once start returns; the previewTarget field still holds
            // the target for later rebinding.
            target.close();
        } else {
            // On a resume after a pause, the running machine keeps its states and only the target
            // moves to the texture now current.
            previewTarget.setTexture(texture);
        }
        // Sent on the first start and on every later resume.
        machine.dispatch(new ResumeEvent());
    }

    @Override
    public void resume() {
        paused = false;
        startIfReady();
    }

    @Override
    public void pause() {
        paused = true;
        // Before the first start the machine has no state, so it gets no event.
        if (started) {
            machine.dispatch(new PauseEvent());
        }
    }

    @Override
    public void destroy() {
        // Needs initModule to have run, since contextHolder is only set there.
        appContext.getCameraAppUI().removeShutterListener(this);
        module.close();
        contextHolder.close();
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isCaptureIgnored(String action) {
        // Every action is refused while paused, whatever its name.
        return paused;
    }

    /** Back cancels a picture under review; elsewhere the activity leaves with no result. */
    @Override
    public boolean onBackPressed() {
        machine.dispatch(new DeletedEvent());
        // Returning false leaves the back key to the activity after the machine has seen the
        // DeletedEvent.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onShutterButtonPressed(boolean pressed) {
    }

    /** A recording module starts or stops recording; a photo module takes the picture. */
    @Override
    public void onShutterButtonClick() {
        if (module instanceof CameraModule.RecordingHost) {
            machine.dispatch(new ViewEvent(null));
            return;
        }
        // The rotation is read once, at the click, and captured in the options, so a later turn of
        // the device does not change this capture.
        final int rotation = appContext.getDialogManager().getState().getDegrees();
        machine.dispatch(new ResultEvent(new CaptureSession.CaptureOptions() {
            @Override
            public OverlayView getPreviewSource() {
                return null;
            }

            @Override
            public int getRotation() {
                return rotation;
            }
        }));
    }

    @Override
    public void onShutterButtonReleased() {
    }

    @Override
    public void onShutterCoordinate(ShutterButton.TouchCoordinate coordinate) {
    }

    /** The module's options for the camera the context would open now: done, retake, camera. */
    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        app.camera.module.CameraContext context = contextHolder.get();
        CameraControl.CameraFacing facing = context.getBackCameraChecker().getFacing();
        // The camera whose options are shown is the first one with the facing that the back camera
        // checker reports.
        CameraId cameraId = context.getCameraInfo().findFirstCameraFacing(facing);
        CameraConfig config;
        try {
            config = context.getCameraInfo().getCameraConfig(cameraId);
        } catch (CameraException2 e) {
            Log2.e(TAG, "No camera config for " + cameraId, e);
            // If the config lookup fails, the error is logged and empty options are returned
            // instead of an exception.
            return new CameraAppUI.ModeOptions2();
        }
        return module.createUiConfig(new CameraModule.ModuleParams.Builder()
                .withCameraConfig(config)
                .withFacing(facing)
                .withCameraId(cameraId)
                .withDisplayState(ItemAttributes.featureSupport(context, facing, config))
                .withContext(context)
                .withOverlayHost(this)
                .build());
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        return module.getUiOptions();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        texture = surface;
        startIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // With the texture cleared, a later resume waits in startIfReady until
        // onSurfaceTextureAvailable brings a new one.
        texture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        return null;
    }

    @Override
    public View.OnTouchListener getTouchListener() {
        return null;
    }

    @Override
    public boolean shouldAutoAdjustTransform() {
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    @Override
    public void onPreviewFlipped() {
    }

    @Override
    public void onOrientationChanged(int orientation, boolean animate) {
    }

    @Override
    public void onLayoutOrientationChanged(boolean isLandscape) {
    }

    @Override
    public void onPreviewVisibilityChanged(int visibility) {
    }

    @Override
    public void onPreviewUIReady() {
    }

    @Override
    public void onSettingsStoreReady(SettingsStore settingsStore) {
    }

    @Override
    public String getPeekAccessibilityString() {
        return null;
    }

    @Override
    public boolean isMainMode() {
        return false;
    }

    @Override
    public boolean isSecureCameraEnabled() {
        return false;
    }

    @Override
    public void updateProModeUi() {
    }

    /** The preview texture as the states' preview target, sized as they ask. */
    private static final class PreviewTarget implements VideoPreviewTarget {
        /**
         * The surface wraps this texture and is made lazily; previewSize is remembered so that a
         * new texture can get the same buffer size.
         */
        private SurfaceTexture texture;
        private Surface surface;
        private ImageSize previewSize;

        PreviewTarget(SurfaceTexture texture) {
            this.texture = texture;
        }

        @Override
        public void setVideoSize(ImageSize videoSize) {
        }

        /** Binds the target to a new preview texture; the surface on the old one is released. */
        synchronized void setTexture(SurfaceTexture newTexture) {
            // For the same texture, the existing surface stays valid and is kept.
            if (newTexture == texture) {
                return;
            }
            // The old surface is released so that the next getSurface wraps the new texture.
            close();
            texture = newTexture;
            if (previewSize != null) {
                // For example, a 1440x1080 size set earlier is applied again to the new texture's
                // buffers.
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
        }

        @Override
        public synchronized void setPreviewSize(ImageSize previewSize) {
            this.previewSize = previewSize;
            // The buffer size is set on the current texture at once, so a texture must already be
            // bound.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        }

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                // Made on the first call and reused until close or setTexture releases it.
                surface = new Surface(texture);
            }
            return surface;
        }

        @Override
        public synchronized void close() {
            // Calling this twice does no harm; after it, getSurface builds a fresh Surface on the
            // current texture.
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }
}
