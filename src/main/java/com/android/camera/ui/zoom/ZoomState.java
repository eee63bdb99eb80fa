/*
 * Holds the zoom setup that ZoomManager hands to ZoomOverlay and ZoomSwitcher: the selected lens
 * type, per-lens click listeners and availability flags, all as public mutable fields. The nested
 * ZoomType maps camera lens types onto zoom lens kinds. The two static helpers snap and format
 * zoom values for labels and buttons.
 */
package com.android.camera.ui.zoom;

import android.view.View;

import com.android.camera.ZoomManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.camera2.CameraControl;

public class ZoomState {
    public ZoomType zoomType = ZoomType.DEFAULT;
    /**
     * ZoomSwitcher adds a wide, macro, 2x or dual button only when the matching listener is
     * non-null; the default 1x button is always added.
     */
    public View.OnClickListener defaultClickListener;
    public View.OnClickListener macroClickListener;
    public View.OnClickListener wideClickListener;
    public View.OnClickListener superResClickListener;
    public View.OnClickListener dualClickListener;
    public View.OnLongClickListener longClickListener;
    public boolean available;
    public boolean locked;
    /**
     * supported turns the overlay on; available lets the switcher pass taps to its buttons; locked
     * disables drag scaling.
     */
    public boolean supported;
    public List<ZoomManager.ZoomUi> zoomListeners = new ArrayList();
    public static final DecimalFormat decimalFormat = new DecimalFormat("#0.0");

    public enum ZoomType {
        DEFAULT,
        WIDE,
        MACRO,
        DUAL;

        public static ZoomType fromLensType(CameraControl.LensType lensType) {
            // Any lens type without its own case maps to DEFAULT.
            switch (lensType) {
                case WIDE:
                    return WIDE;
                case MACRO:
                    return MACRO;
                case DUAL:
                    return DUAL;
                default:
                    return DEFAULT;
            }
        }
    }

    // Snaps values that round to 1.0 or 2.0 onto those exact steps
    public static float normalizeZoom(float value) {
        // Rounds to one decimal first: 0.96 becomes 1.0 and is returned as exactly 1.0, while 1.53
        // rounds to 1.5, is neither step, and is returned unchanged as 1.53.
        float result = ((float) Math.round(value * 10.0f)) / 10.0f;
        if (result == 1.0f || result == 2.0f) {
            return (float) ((int) result);
        }
        return value;
    }

    public static String formatZoom(float zoomValue) {
        // Whole values drop the decimal, e.g. 2.0 gives "2x" and 1.5 gives "1.5x".
        if (zoomValue == ((float) ((int) zoomValue))) {
            return String.format("%dx", new Object[]{Integer.valueOf((int) zoomValue)});
        }
        return String.format("%.1fx", new Object[]{Float.valueOf(zoomValue)});
    }
}
