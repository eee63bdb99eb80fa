/*
 * Photo ready state, holding one capture session through which it reaches the context, preview
 * target, camera, mode UI and an executor for UI work. On entry, a picture stashed on the module
 * as ThumbnailBytes sends the machine straight to review. Otherwise, a ready listener drives the
 * shutter and the mode UI is set up. A ResultEvent plays the shutter sound and takes a picture.
 * The save listener turns a completed capture into a BitmapEvent, which moves to review, and
 * re-enables the shutter on failure. A pause goes to background.
 */
package app.camera.state;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.base.Optional;

import app.camera.CameraActivity2;
import app.camera.module.CameraModule;
import app.camera.module.CaptureSession;
import app.camera.module.ModuleListener;
import app.camera.module.ThumbnailBytes;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.EventHandler;
import app.camera.statemachine.StateContext;
import app.camera2.CameraControl;
import app.model.BitmapEvent;
import app.model.PauseEvent;
import app.model.ResultEvent;
import lifecycle.ComponentHolder;
import logging.Log2;

/**
 * Photo-mode ready state. The shutter is enabled while the camera is ready; a capture request
 * takes the picture, and once it is captured the preview frame is shown for review while the JPEG
 * bytes are still on their way.
 */
public final class ParametersImpl extends BaseState {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateReadyPic");

    /**
     * This capture session is retained for the lifetime of this state; the context, target,
     * camera, mode UI and executor are all reached through it.
     */
    private final ComponentHolder<CaptureSession> cameraHolder;

    private ParametersImpl(StateContext previousState, ComponentHolder<CaptureSession> cameraHolder) {
        super(previousState);
        this.cameraHolder = cameraHolder;
        // Matched by cameraHolder.close() in exit().
        this.cameraHolder.retain();

        addHandler(PauseEvent.class, new EventHandler<PauseEvent>() {
            @Override
            public Optional<StateContext> handle(PauseEvent event) {
                // Background receives the session's context and photo providers as its context and
                // target. It retains them before exit() here releases the session.
                return Optional.of(DiscoverType.create(ParametersImpl.this,
                    ParametersImpl.this.cameraHolder.get().getContextProvider(),
                    ParametersImpl.this.cameraHolder.get().getPhotoProvider()));
            }
        });

        addHandler(ResultEvent.class, new EventHandler<ResultEvent>() {
            @Override
            public Optional<StateContext> handle(ResultEvent event) {
                Log2.debug(LOG_TAG, "take picture");
                // The capture outcome arrives later on saveListener, so this handler keeps the
                // current state.
                ParametersImpl.this.cameraHolder.get().playShutterSound();
                ParametersImpl.this.cameraHolder.get().takePicture(saveListener, event.getResult(), false);
                return StateContext.CONTINUE;
            }
        });

        addHandler(BitmapEvent.class, new EventHandler<BitmapEvent>() {
            @Override
            public Optional<StateContext> handle(BitmapEvent event) {
                // Review starts with the preview bitmap only; the bytes are absent because the
                // JPEG is not yet available at capture time.
                return Optional.of(PhotoReviewState.newInstance(ParametersImpl.this,
                    ParametersImpl.this.cameraHolder, event.getBitmap(), Optional.<byte[]>absent()));
            }
        });
    }

    public static ParametersImpl create(StateContext previousState,
                                        ComponentHolder<CaptureSession> cameraHolder) {
        return new ParametersImpl(previousState, cameraHolder);
    }

    @Override
    public Optional<StateContext> enter() {
        CameraModule cameraModule = cameraHolder.get().getContextProvider().get().getModule();
        // A picture stashed by a pause in review goes straight back to review.
        ModuleListener stashed = cameraModule.getCallbacks();
        // Returning a state from enter() moves the machine on at once, so a stashed picture skips
        // the ready listener and the UI setup below.
        if (stashed instanceof ThumbnailBytes) {
            ThumbnailBytes thumbnail = (ThumbnailBytes) stashed;
            return Optional.of(PhotoReviewState.newInstance(this, cameraHolder,
                thumbnail.getBitmap(), Optional.of(thumbnail.getData())));
        }

        // The ready listener drives the shutter. It is cleared in exit() so later ready callbacks
        // no longer reach this state.
        cameraHolder.get().getVideoProvider().get().getCamera().setReadyListener(readyListener);
        // UI work runs through the session's executor: the mode UI is set up with the legacy
        // store's settings and the camera's zoom, then cleared.
        cameraHolder.get().getSettings().execute(new Runnable() {
            @Override
            public void run() {
                cameraHolder.get().getModeUi().setup(
                    cameraHolder.get().getContextProvider().get().getLegacyStore().getSettings(),
                    cameraHolder.get().getVideoProvider().get().getZoom());
                cameraHolder.get().getModeUi().clear();
            }
        });
        return StateContext.CONTINUE;
    }

    @Override
    public void exit() {
        // The listener is detached before the session reference is released, because reaching the
        // camera needs cameraHolder.get().
        cameraHolder.get().getVideoProvider().get().getCamera().setReadyListener(null);
        cameraHolder.close();
    }

    private final CameraControl.ReadyListener readyListener = new CameraControl.ReadyListener() {
        @Override
        public void onReady(final boolean ready) {
            // Each ready change is posted through the executor; onReady(false) disables the
            // shutter and onReady(true) enables it.
            cameraHolder.get().getSettings().execute(new Runnable() {
                @Override
                public void run() {
                    cameraHolder.get().getModeUi().setShutterEnabled(ready);
                }
            });
        }
    };

    /**
     * A captured picture moves on to review with the last preview frame; a failed one gives the
     * shutter back.
     */
    private final CameraControl.ImageSaveListener saveListener = new CameraControl.ImageSaveListener() {
        @Override
        public void onImageCaptured(CameraActivity2 session) {
            // The preview bitmap is grabbed when the capture completes. It is sent as a
            // BitmapEvent so the move to review happens on the machine's event path.
            Bitmap preview = cameraHolder.get().getContextProvider().get().getLegacyStore()
                    .getCameraAppUI().getPreviewBitmap();
            getContext().dispatch(new BitmapEvent(preview));
        }

        @Override
        public void onCaptureFailed(CameraActivity2 session) {
            Log2.warn(LOG_TAG, "capture failed");
            cameraHolder.get().getSettings().execute(new Runnable() {
                @Override
                public void run() {
                    // Re-enabling the shutter lets the user try again after a failed capture.
                    cameraHolder.get().getModeUi().setShutterEnabled(true);
                }
            });
        }

        // Saving and progress callbacks are ignored by this state.
        @Override
        public void onSaved(Uri resultUri, CameraActivity2 session) {
        }

        @Override
        public void onProgress(CameraActivity2 session, float progress) {
        }
    };
}
