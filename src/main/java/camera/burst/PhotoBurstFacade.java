/*
 * Runs one photo burst at a time on the main thread through a burst controller set from outside.
 * startBurst moves the state from IDLE to RUNNING, builds a burst photo request from the current
 * session and hands it to the controller. stopBurst moves RUNNING to STOPPING and tells the
 * controller to stop. The controller's completion callback returns the state to IDLE on the main
 * thread and ends the lifecycle. No second burst can start until that completion has run.
 */
package camera.burst;

import android.view.Surface;

import java.util.concurrent.atomic.AtomicReference;

import app.burst.BurstRequest;
import app.camera.CameraActivity2;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.capture.BurstListener;
import async.Scheduler;
import logging.Log2;

/**
 * The burst holder of the photo mode: from startBurst to stopBurst the camera's burst controller
 * streams still frames into the burst processor of the session that the source gives, which
 * saves each of them.
 */
public class PhotoBurstFacade implements CaptureCallbacksHolder {
    private static final Log2.LogTag TAG = new Log2.LogTag("PhotoBurstFacade");

    /**
     * STOPPING keeps isReady false between stopBurst and the completion, so a new burst cannot
     * start while the old one is still finishing.
     */
    private enum State {
        IDLE,
        RUNNING,
        STOPPING
    }

    private final CameraContext context;
    private final BurstLifecycle lifecycle;
    private final CameraControl.ImageSaveListener saveListener;
    private final AtomicReference<State> state = new AtomicReference<>(State.IDLE);
    private final AtomicReference<BurstController> controller = new AtomicReference<>();

    public PhotoBurstFacade(CameraContext context, BurstLifecycle lifecycle,
            CameraControl.ImageSaveListener saveListener) {
        this.context = context;
        this.lifecycle = lifecycle;
        this.saveListener = saveListener;
    }

    @Override
    public void startBurst(CameraActivity2.SessionSource sessionSource, DialogManager.DialogState dialogState,
            CameraControl.CameraFacing facing, int imageOrientation) {
        Scheduler.checkMainThread();
        BurstController burst = controller.get();
        // The compare-and-set is the only way out of IDLE, so a repeated start while a burst runs
        // is logged and ignored, and lifecycle.onStart is not called for it.
        if (burst == null || !state.compareAndSet(State.IDLE, State.RUNNING)) {
            Log2.e(TAG, "Cannot start burst.");
            return;
        }
        CameraActivity2 session = sessionSource.getSession();
        lifecycle.onStart();
        CameraControl.PhotoRequest request = new CameraControl.PhotoRequest(session.getTitle(), imageOrientation,
                session.getLocation(), context.getAndroidContext().getExternalCacheDir(),
                context.getFatalErrorHandler(), saveListener, null, 1f, 0f,
                CameraControl.PhotoRequest.CaptureMode.BURST, false);
        burst.startBurst(request, new BurstRequest(new BurstListener() {
            @Override
            public void startRecording() {
                Log2.i(TAG, "onBurstStarted");
            }

            @Override
            public void onBurstCompleted(BurstController.ErrorCode errorCode) {
                Log2.i(TAG, "onBurstCompleted: errorCode = " + errorCode);
                // Completion may arrive on another thread. It is posted to the main thread so the
                // return to IDLE and lifecycle.onFinish run there, in order with the start and
                // stop calls. It resets from RUNNING or STOPPING alike.
                Scheduler.getInstance().execute(() -> {
                    state.set(State.IDLE);
                    lifecycle.onFinish();
                });
            }
        }), session);
    }

    /** Returns false when no burst was running. */
    @Override
    public boolean stopBurst() {
        Scheduler.checkMainThread();
        if (!state.compareAndSet(State.RUNNING, State.STOPPING)) {
            return false;
        }
        // A burst only reached RUNNING with a controller present, so stop goes to the controller
        // that was set at that time unless it was replaced since.
        controller.get().stop();
        return true;
    }

    @Override
    public void cancel() {
    }

    /** The burst takes the frames of the still capture stream; it needs no surface of its own. */
    @Override
    public Surface getPreviewSurface() {
        return null;
    }

    @Override
    public void setBurstController(BurstController burstController) {
        controller.set(burstController);
    }

    @Override
    public void setCallback(Callback callback) {
    }

    @Override
    public boolean isReady() {
        return state.get() == State.IDLE;
    }

    @Override
    public boolean isRunning() {
        return state.get() == State.RUNNING;
    }

    @Override
    public boolean isAvailable() {
        // This reports only whether a controller has been set; isReady tells whether a burst can
        // start now.
        return controller.get() != null;
    }
}
