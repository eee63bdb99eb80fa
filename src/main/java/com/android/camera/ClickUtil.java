package com.android.camera;

import logging.Log2;

public class ClickUtil {
    private static final Log2.LogTag log = new Log2.LogTag("ClickUtil");

    private static final long CLICK_THROTTLED_DURATION_MS = 1000;

    private static long lastClickTime = 0;

    public static boolean isFastClick() {
        return isFastClick(CLICK_THROTTLED_DURATION_MS);
    }

    /**
     * Checks whether this click follows the last accepted click within the given interval.
     *
     * @return true if there are two clicks occurred in short interval.
     */
    public static boolean isFastClick(long clickMinimumInterval) {
        long time = System.currentTimeMillis();
        // lastClickTime moves only on accepted clicks, so with 1000 ms, clicks at 0, 600 and 1100
        // give accept, reject, accept. abs also rejects backward clock jumps.
        if (Math.abs(time - lastClickTime) < clickMinimumInterval) {
            Log2.info(log, "detect fast double click");
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Sets the time of the last accepted click; 0 lets the next click through.
     */
    public static void setLastClickTime(long time) {
        lastClickTime = time;
    }

}
