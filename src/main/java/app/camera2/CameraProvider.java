package app.camera2;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import app.camera.util.AppContext;

/**
 * Hands out the one CameraInfo of the app, made on first use from the system camera service.
 */
public class CameraProvider {
    private static CameraInfo instance;

    private CameraProvider() {
    }

    public static synchronized CameraInfo getInstance() throws CameraException {
        if (instance == null) {
            Context context = AppContext.getInstance().getContext();
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                throw new CameraException("Unable to get the camera service");
            }
            instance = new CameraInfo(cameraManager);
        }
        return instance;
    }

    /**
     * The preview size selector of the camera described by config.
     */
    public static SessionHandle createPreviewSizeSelector(CameraConfig config, OneCameraCaptureSetting setting) {
        return new SessionHandle(config);
    }
}
