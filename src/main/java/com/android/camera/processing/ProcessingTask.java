package com.android.camera.processing;

import android.content.Context;
import android.location.Location;

import app.camera.CameraActivity2;
import app.camera3.CameraContext;

/**
 * A unit of work run by the processing queue (app.device.CameraInfo): prepared, processed and
 * released on the queue's thread, one task at a time.
 */
public interface ProcessingTask {

    /** What a task reports when it is done: whether it succeeded, and for which session. */
    class Result {
        public final boolean success;
        public final CameraActivity2 session;

        public Result(boolean success, CameraActivity2 session) {
            this.success = success;
            this.session = session;
        }
    }

    void prepare();

    Location getLocation();

    Result process(Context context, CameraContext cameraContext, CameraActivity2 activity);

    String getName();

    CameraActivity2 getActivity();

    void release();
}
