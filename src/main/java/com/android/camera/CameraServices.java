package com.android.camera;

import android.content.Context;

import app.camera.DefaultPictureSaver;
import app.camera.ExternalStorageImpl;
import app.camera.PictureSaver;

/**
 * The services the capture modes share across the process: the maker of the capture sessions and
 * the listener that learns which module is ready to take a remote shutter press.
 */
public class CameraServices {
    private static CameraServices instance;

    private final PictureSaver captureSessionManager;
    private final RemoteShutterListener remoteShutterListener = new RemoteShutterListener();

    private CameraServices(Context context) {
        captureSessionManager = new DefaultPictureSaver(context, ExternalStorageImpl.create(context));
    }

    public static synchronized CameraServices getInstance(Context context) {
        if (instance == null) {
            instance = new CameraServices(context.getApplicationContext());
        }
        return instance;
    }

    public PictureSaver getCaptureSessionManager() {
        return captureSessionManager;
    }

    public RemoteShutterListener getRemoteShutterListener() {
        return remoteShutterListener;
    }
}
