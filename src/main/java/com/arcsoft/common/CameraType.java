/*
 * Maps the integer camera codes 0 and 1 to rear and front enum constants, and back again through
 * getValue.
 */
package com.arcsoft.common;

import android.util.Log;

/**
 * This is the Camera Type Enum
 */

public enum CameraType {

    CAMERA_REAR(0),
    CAMERA_FRONT(1);

    private final int mValue;
    private static final String TAG = "CameraType";

    private CameraType(int value) {
        mValue = value;
    }

    public static CameraType fromValue(int value) {

        CameraType cameraType = CAMERA_REAR ;

        if (CAMERA_REAR.getValue() == value) {

            cameraType = CAMERA_REAR;

        }
        else if (CAMERA_FRONT.getValue() == value) {

            cameraType = CAMERA_FRONT;

        }
        else {

            // Any other value, such as 2 or -1, is logged and falls back to CAMERA_REAR instead of
            // throwing.
            Log.e(TAG,    "Not a valid CameraType: " + value +  ", use default: CameraType" );
        }

        return cameraType;
    }


    public int getValue() {
        return mValue;
    }


}
