/*
 * Reads and writes three HDR preferences in default scope. The first is a switch key holding a
 * boolean string, the second is the mode key holding the auto, on, HDR+ or off value, and the
 * third is a button key derived from the other two. The isHdrOff, isHdrOn and isHdrPlus queries
 * compare both the switch key and the mode key with resource strings. updateHdrButtonPref
 * recomputes the button key from them, while applyHdrOption and setHdrMode write the switch and
 * mode keys directly. Also holds two parsers for "a:b" strings.
 */
package app.camera.defaults;

import android.content.Context;
import android.util.SparseArray;

import app.camera2.CameraControl;

import com.hmdglobal.app.camera.R;

import geometry.Size2;

import logging.Log2;

/**
 * Settings util for HDR.
 */
public class HdrSettings {

    private static final Log2.LogTag LOG = new Log2.LogTag("SettingsUtil");
    public static SparseArray<Object> cache = new SparseArray<>(2);

    public static final HdrSettings.HdrOption hdrOffOption = new HdrSettings.HdrOption() {
    };

    public static final HdrSettings.HdrOption hdrOnOption = new HdrSettings.HdrOption() {
    };

    /**
     * This is a mutable pair with public fields, used as the result of parseIntPair.
     */
    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    //Strict handling of invalid data left to the callers.
    public static IntPair parseIntPair(String data) {
        // Example: "12:34" gives (12, 34), "7" gives (7, 0), and "1:2:3" gives (1, 2), because the
        // extra parts are ignored. A non-numeric part throws NumberFormatException, and null data
        // throws NullPointerException.
        String[] params = data.split(":");
        int first = Integer.parseInt(params[0]);
        int second = 0;
        if (params.length > 1) {
            second = Integer.parseInt(params[1]);
        }
        return new IntPair(first, second);
    }

    // return true only when the pref is HDR Off
    public static boolean isHdrOff(Context context, SettingsStore settings) {
        // isOn is true when the switch key holds the boolean false string. The result is true only
        // if, in addition, the mode key equals the off value, so a false switch combined with mode
        // auto returns false.
        boolean ret = false;

        final String onKey = settings.getString("default_scope",
                "pref_camera_hdr_switch_key");
        // If the mode key is unset, the resource default is used. If the switch value is null,
        // equals returns false.
        final String hdrKey = settings.getString("default_scope",
                "pref_camera_hdr_key", context.getString(R.string.pref_camera_hdr_default));
        final boolean isOn =
                context.getString(R.string.pref_boolean_false).equals(onKey);
        final boolean isOff =
                context.getString(R.string.setting_off_value).equals(hdrKey);

        if (isOn && isOff) {
            ret = true;
        }
        return ret;
    }

    // In terms of Prefs not state of control
    public static boolean isHdrOn(Context context, SettingsStore settings) {
        boolean ret = false;

        final String onKey = settings.getString("default_scope",
                "pref_camera_hdr_switch_key");
        final String hdrKey = settings.getString("default_scope",
                "pref_camera_hdr_key", context.getString(R.string.pref_camera_hdr_default));
        // Both tests must pass, so a true switch with mode auto or HDR+ makes this return false.
        final boolean isOn = context.getString(R.string.pref_boolean_true).equals(onKey);
        final boolean isOn_t = context.getString(R.string.setting_on_value).equals(hdrKey);

        if (isOn && isOn_t) {
            ret = true;
        }
        return ret;
    }

    public static boolean isHdrPlus(Context context, SettingsStore settings) {
        boolean ret = false;

        final String onKey = settings.getString("default_scope",
                "pref_camera_hdr_switch_key");
        final String hdrKey = settings.getString("default_scope",
                "pref_camera_hdr_key", context.getString(R.string.pref_camera_hdr_default));
        final boolean isOn = context.getString(R.string.pref_boolean_true).equals(onKey);
        // This matches only the HDR+ value, so the plain on value does not count here.
        final boolean isOn_t = context.getString(R.string.setting_hdr_plus_value).equals(hdrKey);

        if (isOn && isOn_t) {
            ret = true;
        }
        return ret;
    }

    public static Size2 parseSizePair(String data) {
        // Unlike parseIntPair, this never throws on bad input. Example: "1920:1080" gives
        // Size2(1920, 1080), while "1920", "1:2:3" and "a:b" all give null.
        if (data == null) {
            return null;
        }

        String[] params = data.split(":");
        int width;
        int height;
        if (params.length != 2) {
            return null; // we need exact two numbers
        }
        try {
            width = Integer.parseInt(params[0]);
            height = Integer.parseInt(params[1]);
            return new Size2(width, height);
        } catch (NumberFormatException ex) {
            return null; // something went wrong in the parsing
        }
    }

    public static void updateHdrButtonPref(Context context, SettingsStore settings) {
        final String hdrOnKey = settings.getString("default_scope",
                "pref_camera_hdr_switch_key");
        final String hdrOnValue = settings.getString("default_scope",
                "pref_camera_hdr_key", context.getString(R.string.pref_camera_hdr_default));
        // Mapping used for the button key: a true switch with mode auto gives auto, with HDR+
        // gives HDR+, and with any other mode, including off, gives on. A switch that is not true
        // gives off, whatever the mode.
        final boolean isOn = context.getString(R.string.pref_boolean_true).equals(hdrOnKey);
        final boolean isAuto = context.getString(R.string.setting_auto_value).equals(hdrOnValue);
        final boolean isHDRPlus =
                context.getString(R.string.setting_hdr_plus_value).equals(hdrOnValue);
        final String newButtonValue;
        if (isOn) {
            if (isAuto) {
                newButtonValue = context.getString(R.string.setting_auto_value);
            } else if (isHDRPlus) {
                newButtonValue = context.getString(R.string.setting_hdr_plus_value);
            } else {
                newButtonValue = context.getString(R.string.setting_on_value);
            }
        } else {
            newButtonValue = context.getString(R.string.setting_off_value);
        }

        settings.set("default_scope",
                "pref_camera_hdr_button_key",
                newButtonValue);
    }

    public static void applyHdrOption(
            Context context, SettingsStore settings, CameraControl.PhotoRequest.HdrPlusMode mode) {
        Log2.debug(LOG, "updateHDRButtonPrefToValue: " + mode);
        // The switch is set to true whatever the mode is, and the mode and button keys both take
        // mode.getValue(), so the three keys are updated together.
        settings.set("default_scope",
                "pref_camera_hdr_switch_key",
                context.getString(R.string.pref_boolean_true));
        settings.set("default_scope",
                "pref_camera_hdr_key", mode.getValue());

        //update button value too
        settings.set("default_scope",
                "pref_camera_hdr_button_key",
                mode.getValue());
    }

    // hdrMode: 0 auto, 1 on, 2 HDR+, 3 off; other values change nothing
    public static void setHdrMode(Context context, SettingsStore settings, int hdrMode) {
        // Example: hdrMode 2 sets the switch to true and the mode key to the HDR+ value. The
        // button key is not written here; updateHdrButtonPref derives it from the two keys this
        // method sets.
        int id = R.string.setting_off_value;
        switch (hdrMode) {
            case 0:
                settings.set("default_scope",
                        "pref_camera_hdr_switch_key",
                        context.getString(R.string.pref_boolean_true));
                id = R.string.setting_auto_value;
                break;
            case 1:
                settings.set("default_scope",
                        "pref_camera_hdr_switch_key",
                        context.getString(R.string.pref_boolean_true));
                id = R.string.setting_on_value;
                break;
            case 2:
                settings.set("default_scope",
                        "pref_camera_hdr_switch_key",
                        context.getString(R.string.pref_boolean_true));
                id = R.string.setting_hdr_plus_value;
                break;
            case 3:
                settings.set("default_scope",
                        "pref_camera_hdr_switch_key",
                        context.getString(R.string.pref_boolean_false));
                id = R.string.setting_off_value;
                break;
            default:
                // An unknown mode returns before any key is written, so the initial off id is
                // never stored.
                return;
        }
        settings.set("default_scope",
                "pref_camera_hdr_key", context.getString(id));
    }


    /**
     * This interface has no members, so hdrOffOption and hdrOnOption differ only by object
     * identity.
     */
    public interface HdrOption {
    }
}
