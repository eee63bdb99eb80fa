/*
 * Turns a notification into a call on an image save listener, run on a given executor. The
 * listener is held weakly, so the adapter does not keep it alive. If it has been collected by the
 * time the task runs, the event is logged and dropped.
 */
package app.capture;

import app.camera.CameraActivity2;
import app.camera2.CameraControl;
import app.util.Provider;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import logging.Log2;

class PictureCallbackAdapter {

    private static final Log2.LogTag TAG = new Log2.LogTag("PictureCallbackAdapter");
    private final WeakReference<CameraControl.ImageSaveListener> pictureCallbackRef;
    private final CameraActivity2 updatable;
    private final Executor executor;

    public PictureCallbackAdapter(CameraControl.ImageSaveListener pictureCallback, CameraActivity2 updatable, Executor executor) {
        this.pictureCallbackRef = new WeakReference<>(pictureCallback);
        this.updatable = updatable;
        this.executor = executor;
    }

    public Provider<Void> createExposeCallback() {
        return new Provider<Void>() {
            @Override
            public void update(Void v) {
                // The argument is ignored. Each update queues one task, so the listener runs on
                // the executor, not the caller's thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The reference is read inside the task, which catches a listener cleared
                        // between update and execution.
                        CameraControl.ImageSaveListener pictureCallback = pictureCallbackRef.get();
                        if (pictureCallback != null) {
                            pictureCallback.onImageCaptured(updatable);
                        } else {
                            Log2.e(TAG, "provideQuickExposeUpdatable fail, pictureCallback not available.");
                        }
                    }
                });
            }
        };
    }
}
