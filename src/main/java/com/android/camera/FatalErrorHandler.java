/*
 * Turns each fatal camera or storage failure into a log entry, a CaptureReporter call and a
 * user-facing error on the owning activity. Every handler builds a fresh Exception only to capture
 * the current stack. It then picks a Failure constant that supplies the title, message and finish
 * decision, and skips the UI when the activity has been collected. The media storage handler
 * differs: it reports through onTimeElapsed and shows a media storage error built from the title
 * alone.
 */
package com.android.camera;

import android.app.Activity;

import app.camera.capture.CaptureReporter;

import app.camera.util.CameraUtil;

import logging.Log2;

import java.lang.ref.WeakReference;

/**
 * Handler callbacks for Fatal Errors and other failures.
 */
public final class FatalErrorHandler implements FatalErrorCallback {

    private static final Log2.LogTag LOG = new Log2.LogTag("FatalErrorHandler");

    /**
     * Held weakly so the handler does not keep a destroyed activity alive; get() may return null
     * once the activity is collected.
     */
    private final WeakReference<Activity> activityRef;

    public FatalErrorHandler(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void handleStorageUnavailable() {
        Exception exc = new Exception(); // Generate a stack trace for this
        Log2.error(LOG, "Handling Storage Unavailable Failure:", exc);

        // Same onError arguments as every other handler here except the media storage one.
        CaptureReporter.getInstance().onError(10000, null, -1, -1);
        Failure failure = Failure.STORAGE_UNAVAILABLE_FAILURE;
        final boolean doFinish = failure.shouldFinish();

        Activity activity = activityRef.get();
        if (activity != null) {
            // Passes the failure's finish decision and the stack-carrying exception along with the
            // title and message.
            CameraUtil.showFatalError(activity,
                    failure.getTitleRes(),
                    failure.getMessageRes(),
                    doFinish, exc);
        }
    }

    @Override
    public void handleCameraAccessFailure() {
        Exception exc = new Exception(); // Generate a stack trace for this
        Log2.error(LOG, "Handling Camera Access Failure:", exc);

        CaptureReporter.getInstance().onError(10000, null, -1, -1);
        Failure failure = Failure.CANNOT_CONNECT_TO_CAMERA;
        final boolean doFinish = failure.shouldFinish();

        Activity activity = activityRef.get();
        if (activity != null) {
            CameraUtil.showFatalError(activity,
                    failure.getTitleRes(),
                    failure.getMessageRes(),
                    doFinish, exc);
        }
    }

    @Override
    public void handleSystemResourceInvalid() {
        Exception exc = new Exception(); // Generate a stack trace for this
        Log2.error(LOG, "Handling System Resource Invalid Failure:", exc);

        CaptureReporter.getInstance().onError(10000, null, -1, -1);
        Failure failure = Failure.SYSTEM_RESOURCE_INVALID;
        final boolean doFinish = failure.shouldFinish();

        Activity activity = activityRef.get();
        if (activity != null) {
            CameraUtil.showFatalError(activity,
                    failure.getTitleRes(),
                    failure.getMessageRes(),
                    doFinish, exc);
        }
    }

    @Override
    public void handleCameraDisabled() {
        Exception exc = new Exception(); // Generate a stack trace for this
        Log2.error(LOG, "Handling Camera Disabled Failure:", exc);

        CaptureReporter.getInstance().onError(10000, null, -1, -1);
        // Used when camera use is blocked by a security policy.
        Failure failure = Failure.CAMERA_DISABLED_BY_SECURITY_POLICY;
        final boolean doFinish = failure.shouldFinish();

        Activity activity = activityRef.get();
        if (activity != null) {
            CameraUtil.showFatalError(activity,
                    failure.getTitleRes(),
                    failure.getMessageRes(),
                    doFinish, exc);
        }
    }

    @Override
    public void handleMediaStorageFailure() {
        Exception exc = new Exception(); // Generate a stack trace for this
        Log2.error(LOG, "Handling Media Storage Failure:", exc);

        CaptureReporter.getInstance().onTimeElapsed(-4L);
        Failure failure = Failure.MEDIA_STORAGE_FAILURE;
        failure.shouldFinish();

        Activity activity = activityRef.get();
        if (activity != null) {
            // Shows only the failure's title, with no finish flag or exception.
            CameraUtil.showMediaStorageError(activity, failure.getTitleRes());
        }
    }

    @Override
    public void handleCameraOpenFailure() {
        Exception exc = new Exception(); // Generate a stack trace for this
        Log2.error(LOG, "Handling Camera Open Failure:", exc);

        CaptureReporter.getInstance().onError(10000, null, -1, -1);
        // Shares CANNOT_CONNECT_TO_CAMERA with handleCameraAccessFailure, so the user sees the
        // same dialog for both failures.
        Failure failure = Failure.CANNOT_CONNECT_TO_CAMERA;
        final boolean doFinish = failure.shouldFinish();

        Activity activity = activityRef.get();
        if (activity != null) {
            CameraUtil.showFatalError(activity,
                    failure.getTitleRes(),
                    failure.getMessageRes(),
                    doFinish, exc);
        }
    }
}
