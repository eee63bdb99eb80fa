package app.camera.process;

import android.content.Context;
import android.location.Location;

import app.camera.CameraActivity2;
import app.camera3.CameraContext;
import com.android.camera.processing.ProcessingTask;
import logging.Log2;
import com.google.common.base.Optional;

/**
 * Placeholder task that waits for the pipeline to signal it and then reports success.
 */
public class ImageShadowTask implements ProcessingTask {
    private static final Log2.LogTag TAG = new Log2.LogTag("ImageShadowTask");
    private final ImagePipeline.PipelineOptions listener;
    private final CameraActivity2 activity;
    private final Runnable callback;
    private final long timestamp;

    /**
     * An empty Optional leaves callback null, so getCallback callers must check.
     */
    public ImageShadowTask(ImagePipeline.PipelineOptions listener, CameraActivity2 activity,
                                     long timestamp, Optional<Runnable> runnable) {
        this.listener = listener;
        this.activity = activity;
        this.timestamp = timestamp;
        this.callback = runnable.isPresent() ? runnable.get() : null;
    }

    @Override
    public void prepare() {
        // do nothing for shadow task
    }

    @Override
    public Location getLocation() {
        // do nothing for shadow task
        return null;
    }

    @Override
    public ProcessingTask.Result process(Context context, CameraContext cameraContext, CameraActivity2 Activity) {
        // Wait for processing task awake.
        try {
            // Blocks the processing thread until the pipeline options release it; there is no
            // timeout.
            this.listener.await();
        } catch (InterruptedException e) {
            Log2.warn(TAG, "Image Shadow task Interrupted.");
            Thread.currentThread().interrupt();
            return new Result(false, activity);
        }
        // An interrupt ends the wait early and reports failure. The result carries the
        // constructor's activity, not the method argument.
        return new Result(true, activity);
    }

    @Override
    public String getName() {
        // This task has no name; callers get null.
        return null;
    }

    @Override
    public CameraActivity2 getActivity() {
        return activity;
    }

    @Override
    public void release() {
        // do nothing for shadow task
    }

    public ImagePipeline.PipelineOptions getListener() {
        return listener;
    }

    public Runnable getCallback() {
        return callback;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
