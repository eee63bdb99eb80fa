package util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device facts the camera UI lays itself out by.
 */
public class DeviceUtil {

    /**
     * The screen size class of the current configuration (one of Configuration.SCREENLAYOUT_SIZE_*);
     * it changes when the app moves to a screen of another size.
     */
    public static int getScreenConfig(Context context) {
        return context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
