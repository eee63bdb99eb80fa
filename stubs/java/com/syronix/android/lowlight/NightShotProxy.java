package com.syronix.android.lowlight;

import android.content.Context;

/**
 * Stand-in for the vendor's night selfie engine: set-up succeeds and, as it never processes
 * anything, it never reports progress.
 */
public class NightShotProxy {
    public interface ProgressCallback {
        void onProgress();
    }

    private static final NightShotProxy INSTANCE = new NightShotProxy();

    private ProgressCallback progressCallback;

    public static NightShotProxy getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String modelPath) {
    }

    public void setProgressCallback(ProgressCallback callback) {
        progressCallback = callback;
    }

    public void release() {
    }
}
