/*
 * Video review state, entered after a recording with the session, the thumbnail, an optional video
 * URI, a success flag and whether the camera disconnected. enter() clears any result stashed on
 * the module and shows the thumbnail. Done sets the activity result from the success flag and URI,
 * then finishes. Delete goes to the cancel state. Retake returns to the video ready state, or
 * reopens the camera through the opening state if it was disconnected. A pause stashes the
 * thumbnail and URI on the module before going to background.
 */
package app.camera.state;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.base.Optional;

import app.camera.module.CameraContext;
import app.camera.module.CaptureSession;
import app.camera.module.ThumbnailUri;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.EventHandler;
import app.camera.statemachine.StateContext;
import app.camera.video.PhotoModeUi;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.model.DeletedEvent;
import app.model.PauseEvent;
import app.model.ShownEvent;
import app.model.StopEvent;
import camera.util.CameraId;
import lifecycle.ComponentHolder;
import logging.Log2;

/**
 * Review state after a recording. It shows the video's thumbnail; Done returns the video's URI to
 * the caller, Retake goes back to recording (reopening the camera after a disconnect), and a pause
 * keeps the result on the module for the next start.
 */
public final class ResultRecorder extends BaseState {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateReviewVid");

    private final ComponentHolder<CaptureSession> cameraHolder;
    private final Bitmap thumbnail;
    /**
     * The URI may be absent. isSuccess and videoUri together decide the result of Done, and
     * cameraDisconnected decides how Retake continues.
     */
    private final Optional<Uri> videoUri;
    private final boolean isSuccess;
    private final boolean cameraDisconnected;

    private ResultRecorder(StateContext previousState,
                           ComponentHolder<CaptureSession> cameraHolder,
                           Bitmap thumbnail,
                           Optional<Uri> videoUri,
                           boolean isSuccess,
                           boolean cameraDisconnected) {
        super(previousState);
        this.cameraHolder = cameraHolder;
        // Matched by cameraHolder.close() in exit().
        this.cameraHolder.retain();
        this.thumbnail = thumbnail;
        this.videoUri = videoUri;
        this.isSuccess = isSuccess;
        this.cameraDisconnected = cameraDisconnected;

        addHandler(PauseEvent.class, new EventHandler<PauseEvent>() {
            @Override
            public Optional<StateContext> handle(PauseEvent event) {
                // The thumbnail and URI, null when absent, are stashed on the module as a
                // ThumbnailUri for the next start; enter() clears the stash again.
                ResultRecorder.this.cameraHolder.get().getContextProvider().get().getModule()
                        .setCallbacks(new ThumbnailUri(ResultRecorder.this.thumbnail,
                            ResultRecorder.this.videoUri.orNull()));
                return Optional.of(DiscoverType.create(ResultRecorder.this,
                    ResultRecorder.this.cameraHolder.get().getContextProvider(),
                    ResultRecorder.this.cameraHolder.get().getPhotoProvider()));
            }
        });

        addHandler(DeletedEvent.class, new EventHandler<DeletedEvent>() {
            @Override
            public Optional<StateContext> handle(DeletedEvent event) {
                // Delete passes only the context holder, since the cancel state just answers the
                // intent and finishes.
                return Optional.of(AfterDeleteState.create(ResultRecorder.this,
                    ResultRecorder.this.cameraHolder.get().getContextProvider()));
            }
        });

        addHandler(ShownEvent.class, new EventHandler<ShownEvent>() {
            @Override
            public Optional<StateContext> handle(ShownEvent event) {
                Activity activity = ResultRecorder.this.cameraHolder.get().getContextProvider().get()
                        .getLegacyStore().getActivity();
                // For example, success with a URI gives RESULT_OK with the URI as data and read
                // permission granted. Success with no URI, or any failed recording, gives
                // RESULT_CANCELED.
                if (ResultRecorder.this.isSuccess && ResultRecorder.this.videoUri.isPresent()) {
                    Intent result = new Intent();
                    result.setData(ResultRecorder.this.videoUri.get());
                    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.setResult(Activity.RESULT_OK, result);
                } else {
                    activity.setResult(Activity.RESULT_CANCELED);
                }
                // finish() follows setResult in both branches, so the result chosen above is the
                // one delivered.
                activity.finish();
                return StateContext.CONTINUE;
            }
        });

        addHandler(StopEvent.class, new EventHandler<StopEvent>() {
            @Override
            public Optional<StateContext> handle(StopEvent event) {
                Log2.debug(LOG_TAG, "processEventTapOnRetakeVideoButton");
                // With the camera still connected, Retake returns to the video ready state on the
                // same session.
                if (!ResultRecorder.this.cameraDisconnected) {
                    return Optional.of(VideoReadyState.newInstance(ResultRecorder.this,
                        ResultRecorder.this.cameraHolder));
                }
                // The camera was closed by the disconnect: it is opened again with the current
                // facing.
                CameraContext cameraContext = ResultRecorder.this.cameraHolder.get().getContextProvider().get();
                CameraControl.CameraFacing facing = cameraContext.getBackCameraChecker().getFacing();
                // This uses the same lookup as on resume: the facing from the back-camera checker,
                // the first camera with that facing, then its configuration.
                CameraId cameraId = cameraContext.getCameraInfo().findFirstCameraFacing(facing);
                CameraConfig configuration;
                try {
                    configuration = cameraContext.getCameraInfo().getCameraConfig(cameraId);
                } catch (CameraException2 e) {
                    // An unreadable configuration ends in the fatal state.
                    return Optional.of(CameraPipeline.failure(ResultRecorder.this,
                        ResultRecorder.this.cameraHolder.get().getContextProvider()));
                }
                // The photo provider becomes the opening state's preview target. That state
                // retains both holders before exit() here releases the session.
                return Optional.of(ItemAttributes.build(ResultRecorder.this,
                    ResultRecorder.this.cameraHolder.get().getContextProvider(),
                    ResultRecorder.this.cameraHolder.get().getPhotoProvider(),
                    facing, cameraId, configuration));
            }
        });
    }

    public static ResultRecorder start(StateContext previousState,
                                       ComponentHolder<CaptureSession> cameraHolder,
                                       Bitmap thumbnail,
                                       Optional<Uri> videoUri,
                                       boolean isSuccess,
                                       boolean cameraDisconnected) {
        return new ResultRecorder(previousState, cameraHolder, thumbnail, videoUri, isSuccess,
            cameraDisconnected);
    }

    @Override
    public Optional<StateContext> enter() {
        // Clears the result stashed by an earlier pause so it is not replayed.
        cameraHolder.get().getContextProvider().get().getModule().setCallbacks(null);
        // The thumbnail is shown through the session's executor; the cast requires the session's
        // mode UI to be a PhotoModeUi.
        cameraHolder.get().getSettings().execute(new Runnable() {
            @Override
            public void run() {
                ((PhotoModeUi) cameraHolder.get().getModeUi()).showBitmap(thumbnail);
            }
        });
        return StateContext.CONTINUE;
    }

    @Override
    public void exit() {
        // This releases the single retain taken in the constructor.
        cameraHolder.close();
    }
}
