/*
 * Picks the capture request to build for a photo module, testing video first, then burst, and
 * otherwise the default request. The video and burst branches first report their kind, "video" or
 * "burst", through FirebaseUtil. The timestamp and the dialog state are fixed at construction, so
 * each factory describes one request.
 */
package com.android.camera;

import app.camera.util.FirebaseUtil;
import app.camera3.DialogManager;
import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;

class ProcessorFactory implements CameraActivity2.RequestFactory {
    final PhotoModule photoModule;
    final long timestamp;
    final DialogManager.DialogState dialogState;

    ProcessorFactory(PhotoModule module, long timestamp, DialogManager.DialogState dialogState) {
        this.photoModule = module;
        this.timestamp = timestamp;
        this.dialogState = dialogState;
    }

    @Override
    public CameraActivity2 createRequest() {
        // A module that is both in video mode and in burst mode takes the video branch.
        if (PhotoModule.isVideoMode(photoModule)) {
            FirebaseUtil.reportLongPressShutter("video");
            return PhotoModule.createVideoRequest(photoModule, timestamp, dialogState);
        } else if (PhotoModule.isBurstMode(photoModule)) {
            FirebaseUtil.reportLongPressShutter("burst");
            // The burst parameters carry the module as the callback, its burst event callback, the
            // session flag and the construction timestamp.
            PhotoCaptureParameters params =
                    new PhotoCaptureParameters.PhotoCaptureParametersBuilder()
                            .setSessionEnabled(SessionMediaManager.isSessionEnabled())
                            .setCallback(photoModule)
                            .setBurstEvents(PhotoModule.getBurstCallback(photoModule))
                            .setTimestamp(timestamp)
                            .build();
            return PhotoModule.createBurstRequest(photoModule, params);
        } else {

            // The default branch does not use the timestamp or the dialog state.
            return photoModule.createDefaultCaptureRequest();
        }
    }
}
