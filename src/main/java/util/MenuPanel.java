package util;

import android.content.Context;

/**
 * Sizes of the system bars that panels lay themselves out around.
 */
public class MenuPanel {

    /** Height of the status bar in pixels, 0 where the system gives none. */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
