/*
 * Maps the integer scene codes 0 to 3 to unknown, normal, HDR and night constants, and back again
 * through getValue.
 */
package com.arcsoft.common;

import android.util.Log;

/**
 * This is the Scene Type Enum
 */

public enum SceneType {

    SCENE_UNKNOWN(0),
    SCENE_NORMAL(1),
    SCENE_HDR(2),
    SCENE_NIGHT(3);

    private final int mValue;
    private static final String TAG = "SceneType";

    private SceneType(int value) {
        mValue = value;
    }

    /**
     * Compares the value against each constant in turn, so 2 returns SCENE_HDR and 3 returns
     * SCENE_NIGHT.
     */
    public static SceneType fromValue(int value) {

        SceneType sceneType = SCENE_UNKNOWN;

        if (SCENE_UNKNOWN.getValue() == value) {

            sceneType = SCENE_UNKNOWN;

        }
        else if (SCENE_NORMAL.getValue() == value) {

            sceneType = SCENE_NORMAL;

        }
        else if (SCENE_HDR.getValue() == value) {

            sceneType = SCENE_HDR;

        }
        else if (SCENE_NIGHT.getValue() == value) {

            sceneType = SCENE_NIGHT;

        }
        else {

            // Any other value, such as 4 or -1, is logged and returns SCENE_UNKNOWN instead of
            // throwing.
            Log.e(TAG,    "Not a valid SceneType: " + value +  ", use default: SCENE_UNKNOWN" );
        }

        return sceneType;
    }


    public int getValue() {
        return mValue;
    }


}
