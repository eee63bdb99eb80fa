/*
 * Lists bokeh spot shapes, each pairing a lowercase text name with an integer code. fromValue
 * turns a code back into a constant. getString and getValue expose the two parts to callers.
 */
package com.arcsoft.common;

import android.util.Log;

/**
 * This is the Spot Type Enum
 */

public enum SpotType {

    /**
     * The codes run from 0 to 10 in declaration order, and each one is distinct, so fromValue can
     * match at most one constant.
     */
    SPOT_TYPE_BLUR("blur", 0),
    SPOT_TYPE_HEART("heart", 1),
    SPOT_TYPE_STAR("star", 2),
    SPOT_TYPE_BIOTAR("biotar", 3),
    SPOT_TYPE_CREAMY("creamy", 4),
    SPOT_TYPE_BATIS("batis", 5),
    SPOT_TYPE_BUTTERFLY("butterfly", 6),
    SPOT_TYPE_FLAKE("flake", 7),
    SPOT_TYPE_WATERDROP("waterdrop", 8),
    SPOT_TYPE_SPIN("spin", 9),
    SPOT_TYPE_RADIAL("radial", 10);

    private final int mValue;
    private final String mString;
    private static final String TAG = "SpotType";

    /**
     * The name parameter is stored separately, because the enum's own name() would return the
     * constant identifier, such as SPOT_TYPE_HEART, rather than "heart".
     */
    private SpotType(String name, int value) {
        mString = name;
        mValue = value;
    }

    /**
     * Compares the value against each constant in turn. For example, 7 passes eight checks and
     * returns SPOT_TYPE_FLAKE.
     */
    public static SpotType fromValue(int value) {

        SpotType spotType = SPOT_TYPE_BLUR;

        if (SPOT_TYPE_BLUR.getValue() == value) {

            spotType = SPOT_TYPE_BLUR;

        }
        else if (SPOT_TYPE_HEART.getValue() == value) {

            spotType = SPOT_TYPE_HEART;

        }
        else if (SPOT_TYPE_STAR.getValue() == value) {

            spotType = SPOT_TYPE_STAR;

        }
        else if (SPOT_TYPE_BIOTAR.getValue() == value) {

            spotType = SPOT_TYPE_BIOTAR;

        }
        else if (SPOT_TYPE_CREAMY.getValue() == value) {

            spotType = SPOT_TYPE_CREAMY;

        }
        else if (SPOT_TYPE_BATIS.getValue() == value) {

            spotType = SPOT_TYPE_BATIS;

        }
        else if (SPOT_TYPE_BUTTERFLY.getValue() == value) {

            spotType = SPOT_TYPE_BUTTERFLY;

        }
        else if (SPOT_TYPE_FLAKE.getValue() == value) {

            spotType = SPOT_TYPE_FLAKE;

        }
        else if (SPOT_TYPE_WATERDROP.getValue() == value) {

            spotType = SPOT_TYPE_WATERDROP;

        }
        else if (SPOT_TYPE_SPIN.getValue() == value) {

            spotType = SPOT_TYPE_SPIN;

        }
        else if (SPOT_TYPE_RADIAL.getValue() == value) {

            spotType = SPOT_TYPE_RADIAL;

        }
        else {

            // Any code outside 0 to 10, such as 11 or -1, is logged and yields SPOT_TYPE_BLUR
            // rather than an exception.
            Log.e(TAG,    "Not a valid SpotType: " + value +  ", use default: SPOT_TYPE_BLUR" );
        }

        return spotType;
    }

    /**
     * Returns the lowercase label given at construction, for example "waterdrop" for
     * SPOT_TYPE_WATERDROP.
     */
    public String getString() { return mString;}
    public int    getValue()  { return mValue;}


}
