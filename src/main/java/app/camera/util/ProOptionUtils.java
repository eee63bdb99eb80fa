/*
 * Builds the option lists for manual camera controls (exposure compensation, shutter speed, focus
 * distance, ISO and white balance). Most builders read candidate values from string-array
 * resources and keep only those the CameraConfig reports as supported or in range. Items count as
 * selected when their key equals selectedKey. Manual shutter-speed and focus items are never
 * flagged, and the auto and manual shutter and focus keys follow different formats, so lookups
 * with findByKey must use those exact key strings. Small helpers look items up by key or nearest
 * value, map white-balance values to icons and recognise auto values.
 */
package app.camera.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Range;

import com.android.camera.ui.prosettings.ProControlItem;
import com.hmdglobal.app.camera.R;
import logging.Log2;

import java.util.ArrayList;
import java.util.List;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;

public class ProOptionUtils {
    private static final Log2.LogTag logger = new Log2.LogTag("ProOptionUtils");

    /**
     * Returns the item nearest to value from the adjacent pair that brackets it, so the list must be
     * sorted ascending by numeric value. A tie goes to the upper item: with values 100 and 200,
     * "150" gives 200 and "140" gives 100. A value outside the list, a list with fewer than two
     * items, or a non-numeric value or item value all give null.
     */
    public static ProControlItem findApproximated(List<ProControlItem> list, String value) {
        if (list == null) {
            return null;
        }
        int i = 0;
        try {
            double target = Double.parseDouble(value);
            while (true) {
                // Each pass reads a pair, so the loop stops one short of the end. An empty or
                // one-item list ends here at once.
                if (i >= list.size() - 1) {
                    break;
                }
                double lower = Double.valueOf(list.get(i).value.toString());
                int next = i + 1;
                double upper = Double.valueOf(list.get(next).value.toString());
                if (target >= lower && target <= upper) {
                    if (Math.abs(target - lower) < Math.abs(target - upper)) {
                        return list.get(i);
                    }
                    return list.get(next);
                }
                i = next;
            }
            return null;
        } catch (NumberFormatException unused) {
            StringBuilder sb = new StringBuilder();
            sb.append("findApproximated() - value: ");
            sb.append(value);
            Log2.warn(logger, sb.toString());
            return null;
        }
    }

    /**
     * Scans in order and returns the first item whose key equals the given key. Gives null when the
     * list is null or nothing matches.
     */
    public static ProControlItem findByKey(List<ProControlItem> list, String key) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            ProControlItem proControlItem = list.get(i);
            if (proControlItem.key.equals(key)) {
                return proControlItem;
            }
        }
        return null;
    }

    /**
     * The key of each item is its step index as a string, and the label is the resource text,
     * given a plus sign when positive.
     */
    public static List<ProControlItem> buildEvOptions(Context context, CameraConfig cameraConfig, String selectedKey) {
        List<ProControlItem> options = new ArrayList<>();
        int maxEv = cameraConfig.getMaxAeCompensation();
        int minEv = cameraConfig.getMinExposureCompensation();
        float evStep = cameraConfig.getExposureCompensationStep();
        // Equal limits mean compensation cannot be adjusted, so no options are offered.
        if (maxEv == minEv) {
            return options;
        }
        List<String> evTexts = loadStringArray(context, R.array.manual_ev_values);
        for (int i = 0; i < evTexts.size(); i++) {
            String evText = evTexts.get(i);
            float ev = Float.parseFloat(evText);
            float steps = ev / evStep;
            // Rounds away from zero. With a step of 1/3, 0.5 EV gives 1.5 and then 2, and -0.5 EV
            // gives -1.5 and then -2. Zero gives 0.
            int index = (int) (ev > 0.0f ? Math.ceil((double) steps) : Math.floor((double) steps));
            // minEv and maxEv are compared as step counts, the same unit as index.
            if (index >= minEv && index <= maxEv) {
                String key = String.valueOf(index);
                if (index > 0) {
                    evText = "+" + evText;
                }
                // Selected when selectedKey equals the index string, not the EV text.
                options.add(new ProControlItem(key, evText, ProControlItem.DisplayType.TEXT, evText, "EV", evText, R.drawable.ev_normal, false, evText, false, selectedKey.equals(key)));
            }
        }
        return options;
    }

    /**
     * The auto entry comes first wherever it appears in the array. Each other entry is kept only
     * if its duration falls inside the camera's exposure-time range.
     */
    public static List<ProControlItem> buildShutterSpeedOptions(Context context, CameraConfig cameraConfig, String selectedKey, int mode) {
        List<ProControlItem> options = new ArrayList<>();
        Range<Long> exposureRange = cameraConfig.getExposureTimeRangeNs();
        // A null range or one whose ends are equal means shutter speed is fixed, and the list is
        // returned empty.
        if (!(exposureRange == null || exposureRange.getLower().equals(exposureRange.getUpper()))) {
            Resources resources = context.getResources();
            String autoKey = resources.getString(R.string.pref_manual_et_auto);
            String autoLabel = resources.getString(R.string.pro_mode_arc_auto_label);
            String autoName = resources.getString(R.string.pro_mode_arc_auto);
            // Mode 0 selects the photo array, and any other mode selects the general one.
            List<String> exposureTexts = loadStringArray(context, mode == 0 ? R.array.manual_et_values_photo : R.array.manual_et_values);
            for (int i = 0; i < exposureTexts.size(); i++) {
                String exposureText = exposureTexts.get(i);
                // The AUTO entry is keyed by the auto preference string, so selectedKey must equal that
                // string for it to be selected.
                if (CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(exposureText)) {
                    options.add(new ProControlItem(autoKey, Integer.valueOf(0), ProControlItem.DisplayType.TEXT, autoLabel, "S", autoLabel, R.drawable.shutterspeed_normal, false, autoName, true, selectedKey.equals(autoKey)));
                } else {
                    // Values are seconds, either whole or written as a fraction; convert to nanoseconds.
                    String[] split = exposureText.split("/");
                    // "1/250" gives 1e9 / 250 = 4,000,000 ns and "2" gives 2e9 ns. Entries must be
                    // whole numbers or whole-number fractions, or parseInt throws.
                    double nanos = ((double) Integer.parseInt(split[0])) * Math.pow(10.0d, 9.0d);
                    if (split.length > 1) {
                        nanos /= (double) Integer.parseInt(split[1]);
                    }
                    if (nanos <= ((double) exposureRange.getUpper().longValue()) && nanos >= ((double) exposureRange.getLower().longValue())) {
                        // The key is the double printed as text, so 4,000,000 ns is keyed
                        // "4000000.0".
                        options.add(new ProControlItem(String.valueOf(nanos), Double.valueOf(nanos), ProControlItem.DisplayType.TEXT, exposureText, "S", exposureText, R.drawable.shutterspeed_normal, false, exposureText, false, false));
                    }
                }
            }
        }
        return options;
    }

    /**
     * Yields an auto item, 88 manual distances and a final 0 entry. A minimum focus distance of 0
     * or less gives an empty list.
     */
    public static List<ProControlItem> buildFocusOptions(Context context, CameraConfig cameraConfig, String selectedKey) {
        Resources resources = context.getResources();
        String autoKey = resources.getString(R.string.pref_manual_focus_mode_auto);
        String autoName = resources.getString(R.string.pro_mode_arc_auto);
        String autoFocusLabel = resources.getString(R.string.pro_mode_arc_auto_focus);
        String manualFocusLabel = resources.getString(R.string.pro_mode_arc_manual_focus);
        String nearLabel = resources.getString(R.string.pro_mode_arc_focus_mode_precent1);
        String farLabel = resources.getString(R.string.pro_mode_arc_focus_mode_precent2);
        float focusDistance = cameraConfig.getMinimumFocusDistance() - 0.0f;
        List<ProControlItem> options = new ArrayList<>();
        if (focusDistance > 0.0f) {
            options.add(new ProControlItem(autoKey, Integer.valueOf(0), ProControlItem.DisplayType.TEXT, autoFocusLabel, "F", autoFocusLabel, R.drawable.focus_normal, false, autoName, true, selectedKey.equals(autoKey)));
            // i runs from 0 to 87, stepping down by one 88th each time. A minimum focus distance
            // of 10 gives 10, about 9.886, and so on down to about 0.114.
            for (int i = 0; i + 1 < 89; i++) {
                float fraction = ((float) (i + 0)) / 88.0f;
                float distance = focusDistance * (1.0f - fraction);
                options.add(new ProControlItem(Float.toString(distance), Float.valueOf(distance), ProControlItem.DisplayType.TEXT, nearLabel, "F", manualFocusLabel, R.drawable.focus_normal, false, manualFocusLabel, false, false));
            }
            // Zero is added on its own with the far label, closing the range the loop stops short
            // of.
            options.add(new ProControlItem(Float.toString(0.0f), Float.valueOf(0.0f), ProControlItem.DisplayType.TEXT, farLabel, "F", manualFocusLabel, R.drawable.focus_normal, false, manualFocusLabel, false, false));
        }
        return options;
    }

    /**
     * Works like the shutter-speed builder, but the key of each manual item is the ISO text
     * itself, so it can be selected.
     */
    public static List<ProControlItem> buildIsoOptions(Context context, CameraConfig cameraConfig, String selectedKey, int mode) {
        List<ProControlItem> options = new ArrayList<>();
        Range<Integer> isoRange = cameraConfig.getSensitivityRange();
        if (!(isoRange == null || isoRange.getLower().equals(isoRange.getUpper()))) {
            Range<Integer> boostRange = cameraConfig.getPostRawSensitivityBoostRange();
            // Treats the boost range top as a percentage of sensor ISO. A sensor top of 3200 with
            // a boost top of 200 gives a ceiling of 6400. Without a boost range, the sensor top
            // applies.
            Integer maxIso = boostRange == null ? isoRange.getUpper() : Integer.valueOf(isoRange.getUpper().intValue() * boostRange.getUpper().intValue()) / 100;
            Resources resources = context.getResources();
            String autoKey = resources.getString(R.string.pref_manual_iso_auto);
            String autoLabel = resources.getString(R.string.pro_mode_arc_auto_label);
            String autoName = resources.getString(R.string.pro_mode_arc_auto);
            List<String> isoTexts = loadStringArray(context, mode == 0 ? R.array.manual_iso_values_photo : R.array.manual_iso_values);
            for (int i = 0; i < isoTexts.size(); i++) {
                String isoText = isoTexts.get(i);
                if (CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(isoText)) {
                    options.add(new ProControlItem(autoKey, Integer.valueOf(0), ProControlItem.DisplayType.TEXT, autoLabel, "ISO", autoLabel, R.drawable.iso_normal, false, autoName, true, selectedKey.equals(autoKey)));
                } else {
                    // Any non-auto entry must be a plain integer, or parseInt throws.
                    int iso = Integer.parseInt(isoText);
                    // The lower bound is the sensor minimum, while the upper bound includes the
                    // boost.
                    if (iso <= maxIso.intValue() && iso >= isoRange.getLower().intValue()) {
                        options.add(new ProControlItem(isoText, Integer.valueOf(iso), ProControlItem.DisplayType.TEXT, isoText, "ISO", isoText, R.drawable.iso_normal, false, isoText, false, selectedKey.equals(isoText)));
                    }
                }
            }
        }
        return options;
    }

    /**
     * A TypedArray entry that is not a resource reference yields 0.
     */
    private static List<Integer> loadResourceIds(Context context, int id) {
        List<Integer> ids = new ArrayList<>();
        TypedArray typedArray = null;
        try {
            typedArray = context.getResources().obtainTypedArray(id);
            for (int i = 0; i < typedArray.length(); i++) {
                ids.add(Integer.valueOf(typedArray.getResourceId(i, 0)));
            }
            return ids;
        } finally {
            // Recycling in finally returns the TypedArray even when reading throws. The returned
            // list is a separate copy, so it stays usable afterwards.
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    private static List<String> loadStringArray(Context pContext, int id) {
        List<String> strings = new ArrayList<>();
        TypedArray typedArray = null;
        try {
            typedArray = pContext.getResources().obtainTypedArray(id);
            for (int i = 0; i < typedArray.length(); i++) {
                strings.add(typedArray.getString(i));
            }
            return strings;
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    /**
     * Any parsed value not listed, including any auto mode, gives 0 rather than a drawable id.
     */
    public static int getWhiteBalanceIcon(String value) {
        switch (CameraControl.PhotoRequest.WhiteBalance.parse(value)) {
            case INCANDESCENT:
                return R.drawable.wb_incandenscent;
            case FLUORESCENT:
                return R.drawable.wb_fluorescent;
            case DAYLIGHT:
                return R.drawable.wb_daylight;
            case CLOUDY_DAYLIGHT:
                return R.drawable.wb_cloudy;
            case SHADE:
                return R.drawable.wb_shade;
            default:
                return 0;
        }
    }

    /**
     * Values, icons and descriptions are parallel arrays read by the same index, so they must have
     * the same length and order.
     */
    public static List<ProControlItem> buildWhiteBalanceOptions(Context context, CameraConfig cameraConfig, String selectedKey) {
        Resources resources = context.getResources();
        List<Integer> supportedValues = cameraConfig.getAwbModes();
        String autoKey = resources.getString(R.string.pref_manual_awb_auto);
        String autoLabel = resources.getString(R.string.pro_mode_arc_auto_label);
        List<ProControlItem> options = new ArrayList<>();
        List<String> wbValues = loadStringArray(context, R.array.manual_awb_values);
        List<Integer> wbIcons = loadResourceIds(context, R.array.manual_awb_icons);
        List<String> wbDescriptions = loadStringArray(context, R.array.manual_awb_descriptions);
        for (int i = 0; i < wbValues.size(); i++) {
            String wbValue = wbValues.get(i);
            // Drops any mode whose camera value is not among the camera's supported AWB modes.
            if (supportedValues.contains(CameraControl.PhotoRequest.WhiteBalance.toCameraValue(wbValue))) {
                // Auto is shown as a text item with the auto label. Other modes use the icon-based
                // constructor and the description as name.
                if (wbValue.equals(autoKey)) {
                    options.add(new ProControlItem(wbValue, Integer.valueOf(0), ProControlItem.DisplayType.TEXT, autoLabel, "WB", autoLabel, wbIcons.get(i).intValue(), false, wbDescriptions.get(i), true, wbValue.equals(selectedKey)));
                } else {
                    options.add(new ProControlItem(wbValue, Integer.valueOf(0), "WB", wbDescriptions.get(i), wbIcons.get(i).intValue(), true, wbDescriptions.get(i), false, wbValue.equals(selectedKey)));
                }
            }
        }
        return options;
    }

    /**
     * Checks the same AUTO text that the shutter-speed builder looks for in its resource array,
     * not the auto key it assigns.
     */
    public static boolean isAutoShutterSpeed(String value) {
        return CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(value);
    }

    /**
     * True when either argument equals the focus auto preference, the same key as the auto focus
     * item. Null arguments just compare false.
     */
    public static boolean isAutoFocusMode(Context context, String first, String second) {
        String autoKey = context.getResources().getString(R.string.pref_manual_focus_mode_auto);
        return autoKey.equals(first) || autoKey.equals(second);
    }
}
