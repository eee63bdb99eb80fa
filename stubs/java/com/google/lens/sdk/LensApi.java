package com.google.lens.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for the Google Lens SDK's LensApi, which no registry serves. There is no Lens app on
 * this host, so a launch is not made and the callback is told so.
 */
public class LensApi {

    /** The status reported when Lens is not available on the device. */
    public static final int LENS_AVAILABILITY_UNAVAILABLE = 2;

    public interface LensLaunchStatusCallback {
        void onLaunchStatusFetched(int status);
    }

    private final Context context;

    public LensApi(Context context) {
        this.context = context;
    }

    public void launchLensActivity(Activity activity, LensLaunchStatusCallback callback) {
        callback.onLaunchStatusFetched(LENS_AVAILABILITY_UNAVAILABLE);
    }
}
