/*
 * Decides whether the camera ID saved for intent captures points at the back or the front camera.
 * The constructor reads the default camera ID from resources and asks the camera configuration
 * whether that camera faces front. It then assigns IDs 0 and 1 to back and front so that the
 * default ID lands on its real facing. getFacing maps the stored ID through that assignment, and
 * falls back to the default camera's facing for any other value.
 */
package app.camera.defaults;

import android.content.res.Resources;

import com.hmdglobal.app.camera.R;

import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera3.CameraContext;

import camera.util.CameraId;

/**
 * Check if using back camera.
 */
public class BackCameraChecker {
    private final String defaultScope;
    private final String cameraIdKey;
    private final SettingsStore settings;
    private final int backCameraId;
    private final int frontCameraId;
    private final int defaultCameraId;

    public BackCameraChecker(Resources res, SettingsStore settings, CameraContext cameraContext) {
        this.settings = settings;
        defaultScope = "default_scope";
        cameraIdKey = "pref_intent_camera_id_key";

        // Integer.parseInt throws NumberFormatException if the resource string is not an integer,
        // which would abort construction.
        defaultCameraId = Integer.parseInt(res.getString(R.string.pref_camera_id_default));
        boolean defaultIsFront = false;
        // If the configuration lookup throws CameraException2, defaultIsFront stays false and the
        // default camera is treated as back-facing.
        try {
            defaultIsFront = cameraContext.getCameraInfo().getCameraConfig(CameraId.fromInt(defaultCameraId)).getFacing()
                    == CameraControl.CameraFacing.FRONT;
        } catch (CameraException2 e) {
            e.printStackTrace();
        }

        // Worked cases: default 1 facing front gives back 0 and front 1. Default 1 facing back
        // gives front 0 and back 1. Default 0 facing front gives front 0 and back 1. Default 0
        // facing back gives back 0 and front 1.
        if (defaultCameraId == 1 ? !defaultIsFront : defaultIsFront) {
            frontCameraId = 0;
            backCameraId = 1;
        } else {
            backCameraId = 0;
            frontCameraId = 1;
        }
    }

    /** properly handle the default facing rules. */
    private CameraControl.CameraFacing getDefaultFacing() {
        if (defaultCameraId == backCameraId) {
            return CameraControl.CameraFacing.BACK;
        } else {
            return CameraControl.CameraFacing.FRONT;
        }
    }

    /** Get the current facing direction. */
    public CameraControl.CameraFacing getFacing() {
        // Any stored ID other than the two assigned values, for example 2, takes the default
        // facing branch.
        int cameraId = settings.getInteger(defaultScope,
                cameraIdKey);
        if (cameraId == backCameraId) {
            return CameraControl.CameraFacing.BACK;
        } else if (cameraId == frontCameraId) {
            return CameraControl.CameraFacing.FRONT;
        } else {
            return getDefaultFacing();
        }
    }

    public boolean isBackCamera() {
        return getFacing() == CameraControl.CameraFacing.BACK;
    }

    @Override
    public String toString() {
        return isBackCamera() ? "Back Camera" : "Front Camera";
    }
}
