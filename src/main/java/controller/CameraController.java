package controller;

import android.content.Context;

import app.camera2.CameraInfo;
import camera.capture.CaptureModeSelector;
import logging.Log2;
import modeedit.ModeModelImpl;

/**
 * The process-wide camera set-up of the screens that run without the camera activity (the mode
 * editor): the mode lists, the capture support level and the cameras, given once by the first
 * screen that needs them.
 */
public final class CameraController {
    private static final Log2.LogTag TAG = new Log2.LogTag("CameraController");

    private static Context appContext;
    private static ModeModelImpl modeModel;
    private static CaptureModeSelector captureModeSelector;
    private static CameraInfo cameraInfo;
    private static boolean secure;

    private CameraController() {
    }

    public static synchronized void initialize(Context context, ModeModelImpl model, CaptureModeSelector selector,
                                               CameraInfo info, boolean isSecure) {
        appContext = context.getApplicationContext();
        modeModel = model;
        captureModeSelector = selector;
        cameraInfo = info;
        secure = isSecure;
        Log2.i(TAG, "initialize: modes = " + model.count() + ", capture level = " + selector.getLevel()
                + ", secure = " + isSecure);
    }
}
