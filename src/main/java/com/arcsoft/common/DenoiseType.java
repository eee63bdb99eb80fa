/*
 * Maps the integer denoise codes 0 and 1 to quality-first and performance-first constants, and
 * back again through getValue.
 */
package com.arcsoft.common;

import android.util.Log;

/**
 * This is the Denoise Type Enum
 */

public enum DenoiseType {

    QUALITY_FIRST(0),
    PERFORMANCE_FIRST(1);

    private final int mValue;
    private static final String TAG = "DenoiseType";

    private DenoiseType(int value) {
        mValue = value;
    }

    public static DenoiseType fromValue(int value) {

        DenoiseType denoiseType = QUALITY_FIRST;

        if (QUALITY_FIRST.getValue() == value) {

            denoiseType = QUALITY_FIRST;

        }
        else if (PERFORMANCE_FIRST.getValue() == value) {

            denoiseType = PERFORMANCE_FIRST;

        }
        else {

            // Any other value, for example 5, is logged and returns QUALITY_FIRST rather than
            // throwing.
            Log.e(TAG,    "Not a valid DenoiseType: " + value +  ", use default: QUALITY_FIRST" );
        }

        return denoiseType;
    }


    public int getValue() {
        return mValue;
    }


}
