package com.syronix.android.lowlight;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the vendor's low-light file helper: names the tuning and model files in the app's
 * files folder. No model ships with the app, so nothing is copied.
 */
public class SyroNixUtils {
    public static String getXMLPath(Context context) {
        return new File(context.getFilesDir(), "lowlight.xml").getPath();
    }

    public static String copyModelBin(Context context) {
        return new File(context.getFilesDir(), "lowlight.bin").getPath();
    }

    public static String copyModel(Context context) {
        return context.getFilesDir().getPath();
    }
}
