package com.android.camera;

import com.hmdglobal.app.camera.R;

/**
 * Handles the failures after which the camera cannot go on: each shows the user the dialog of
 * its {@link Failure}.
 */
public interface FatalErrorCallback {

    /** A fatal failure: the title and message of its dialog, and whether the activity ends. */
    enum Failure {
        STORAGE_UNAVAILABLE_FAILURE(R.string.camera_error_title, R.string.error_storage_unavailable, true),
        CANNOT_CONNECT_TO_CAMERA(R.string.camera_error_title, R.string.error_cannot_connect_camera, true),
        SYSTEM_RESOURCE_INVALID(R.string.camera_error_title, R.string.error_system_resource_invalid, true),
        CAMERA_DISABLED_BY_SECURITY_POLICY(R.string.camera_error_title, R.string.error_camera_disabled, true),
        MEDIA_STORAGE_FAILURE(R.string.error_media_storage_failure, 0, false);

        private final int titleRes;
        private final int messageRes;
        private final boolean finish;

        Failure(int titleRes, int messageRes, boolean finish) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.finish = finish;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getMessageRes() {
            return messageRes;
        }

        public boolean shouldFinish() {
            return finish;
        }
    }

    void handleStorageUnavailable();

    void handleCameraAccessFailure();

    void handleSystemResourceInvalid();

    void handleCameraDisabled();

    void handleMediaStorageFailure();

    void handleCameraOpenFailure();
}
