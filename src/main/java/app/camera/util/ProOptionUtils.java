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

/**
 * Builds the option lists for the pro-mode controls (EV, shutter, focus, ISO, white balance) from
 * resource arrays, filtered by what CameraConfig reports.
 */
public class ProOptionUtils {
    private static final Log2.LogTag logger = new Log2.LogTag("ProOptionUtils");

    /**
     * Returns the item nearest to str from the adjacent pair that brackets it, so the list must be
     * sorted ascending by numeric value. A tie goes to the upper item: with values 100 and 200,
     * "150" gives 200 and "140" gives 100. A value outside the list, a list with fewer than two
     * items, or a non-numeric str or item value all give null.
     */
    public static ProControlItem findApproximated2(List<ProControlItem> list, String str) {
        if (list == null) {
            return null;
        }
        int i = 0;
        try {
            double parseDouble = Double.parseDouble(str);
            while (true) {
                int i2 = i;
                if (i2 >= list.size() - 1) {
                    break;
                }
                double valueOf = Double.valueOf(list.get(i2).value.toString());
                int i3 = i2 + 1;
                double valueOf2 = Double.valueOf(list.get(i3).value.toString());
                if (parseDouble >= valueOf && parseDouble <= valueOf2) {
                    if (Math.abs(parseDouble - valueOf) < Math.abs(parseDouble - valueOf2)) {
                        return list.get(i2);
                    }
                    return list.get(i3);
                }
                i = i2 + 1;
            }
            return null;
        } catch (NumberFormatException unused) {
            StringBuilder sb = new StringBuilder();
            sb.append("findApproximated() - value: ");
            sb.append(str);
            Log2.warn(logger, sb.toString());
            return null;
        }
    }

    /**
     * Scans in order and returns the first item whose key equals str. Gives null when the list is
     * null or nothing matches.
     */
    public static ProControlItem findByKey(List<ProControlItem> list, String str) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            ProControlItem proControlItem = list.get(i);
            if (proControlItem.key.equals(str)) {
                return proControlItem;
            }
        }
        return null;
    }

    /**
     * Keys are compensation indices (EV divided by the step), and labels are the EV text from the
     * array. When min and max are equal, EV cannot be adjusted and the list is empty.
     */
    public static List<ProControlItem> buildEvOptions(Context context, CameraConfig cameraConfig, String str) {
        List<ProControlItem> arrayList = new ArrayList<>();
        int maxEv = cameraConfig.getMaxAeCompensation();
        int minEv = cameraConfig.getMinExposureCompensation();
        float evStep = cameraConfig.getExposureCompensationStep();
        if (maxEv == minEv) {
            return arrayList;
        }
        List<String> loadStringArray = loadStringArray(context, R.array.manual_ev_values);
        for (int i = 0; i < loadStringArray.size(); i++) {
            String str2 = loadStringArray.get(i);
            float parseFloat = Float.parseFloat(str2);
            float f = parseFloat / evStep;
            // Rounds away from zero, so a value between steps lands on the outer step. With step
            // 1/3, "0.7" gives 2.1 and index 3, and "-0.7" gives -2.1 and index -3.
            int ceil = (int) (parseFloat > 0.0f ? Math.ceil((double) f) : Math.floor((double) f));
            if (ceil >= minEv && ceil <= maxEv) {
                String valueOf = String.valueOf(ceil);
                // Only positive indices get a "+" for display; 0 and negatives keep the array
                // text.
                if (ceil > 0) {
                    str2 = "+" + str2;
                }
                // Selected when str equals the index string, not the EV text.
                arrayList.add(new ProControlItem(valueOf, str2, ProControlItem.DisplayType.TEXT, str2, "EV", str2, R.drawable.ev_normal, false, str2, false, str.equals(valueOf)));
            }
        }
        return arrayList;
    }

    /**
     * Mode 0 reads the photo array and any other mode reads the general one. There are no options
     * when the range is missing or fixed.
     */
    public static List<ProControlItem> buildShutterSpeedOptions(Context context, CameraConfig cameraConfig, String str, int mode) {
        List<ProControlItem> arrayList = new ArrayList<>();
        Range<Long> exposureRange = cameraConfig.getExposureTimeRangeNs();
        if (!(exposureRange == null || exposureRange.getLower().equals(exposureRange.getUpper()))) {
            Resources resources = context.getResources();
            String string = resources.getString(R.string.pref_manual_et_auto);
            String string2 = resources.getString(R.string.pro_mode_arc_auto_label);
            String string3 = resources.getString(R.string.pro_mode_arc_auto);
            List<String> loadStringArray = loadStringArray(context, mode == 0 ? R.array.manual_et_values_photo : R.array.manual_et_values);
            for (int i = 0; i < loadStringArray.size(); i++) {
                String str2 = loadStringArray.get(i);
                // The AUTO entry is keyed by the auto preference string, so str must equal that
                // string for it to be selected.
                if (CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(str2)) {
                    arrayList.add(new ProControlItem(string, Integer.valueOf(0), ProControlItem.DisplayType.TEXT, string2, "S", string2, R.drawable.shutterspeed_normal, false, string3, true, str.equals(string)));
                } else {
                    // Values are seconds, either whole or written as a fraction; convert to nanoseconds.
                    String[] split = str2.split("/");
                    // Entries must be integers or integer fractions, or parseInt throws. "1/250"
                    // gives 1e9 / 250 = 4,000,000 ns and "2" gives 2e9 ns. The key is the double's
                    // text, for example "4000000.0".
                    double parseInt = ((double) Integer.parseInt(split[0])) * Math.pow(10.0d, 9.0d);
                    if (split.length > 1) {
                        parseInt /= (double) Integer.parseInt(split[1]);
                    }
                    // The bounds are compared in nanoseconds.
                    if (parseInt <= ((double) exposureRange.getUpper().longValue()) && parseInt >= ((double) exposureRange.getLower().longValue())) {
                        // Manual entries are always built unselected.
                        arrayList.add(new ProControlItem(String.valueOf(parseInt), Double.valueOf(parseInt), ProControlItem.DisplayType.TEXT, str2, "S", str2, R.drawable.shutterspeed_normal, false, str2, false, false));
                    }
                }
            }
        }
        return arrayList;
    }

    public static List<ProControlItem> buildFocusOptions(Context context, CameraConfig cameraConfig, String str) {
        Resources resources = context.getResources();
        String string = resources.getString(R.string.pref_manual_focus_mode_auto);
        String string2 = resources.getString(R.string.pro_mode_arc_auto);
        String string3 = resources.getString(R.string.pro_mode_arc_auto_focus);
        String string4 = resources.getString(R.string.pro_mode_arc_manual_focus);
        String string5 = resources.getString(R.string.pro_mode_arc_focus_mode_precent1);
        String string6 = resources.getString(R.string.pro_mode_arc_focus_mode_precent2);
        // Zero or less means no adjustable focus, so the list stays empty.
        float focusDistance = cameraConfig.getMinimumFocusDistance() - 0.0f;
        List<ProControlItem> arrayList = new ArrayList<>();
        if (focusDistance > 0.0f) {
            arrayList.add(new ProControlItem(string, Integer.valueOf(0), ProControlItem.DisplayType.TEXT, string3, "F", string3, R.drawable.focus_normal, false, string2, true, str.equals(string)));
            // Adds 88 steps from focusDistance down toward zero. With 10, i=0 gives 10 and i=87
            // gives about 0.114. With AUTO and the final 0.0 entry, the list holds 90 items.
            for (int i = 0; i + 1 < 89; i++) {
                float f = ((float) (i + 0)) / 88.0f;
                float f2 = focusDistance * (1.0f - f);
                arrayList.add(new ProControlItem(Float.toString(f2), Float.valueOf(f2), ProControlItem.DisplayType.TEXT, string5, "F", string4, R.drawable.focus_normal, false, string4, false, false));
            }
            // The loop stops one step short of zero, so the 0.0 end point is added here with its
            // own label.
            arrayList.add(new ProControlItem(Float.toString(0.0f), Float.valueOf(0.0f), ProControlItem.DisplayType.TEXT, string6, "F", string4, R.drawable.focus_normal, false, string4, false, false));
        }
        return arrayList;
    }

    public static List<ProControlItem> buildIsoOptions(Context context, CameraConfig cameraConfig, String str, int mode) {
        List<ProControlItem> arrayList = new ArrayList<>();
        Range<Integer> isoRange = cameraConfig.getSensitivityRange();
        if (!(isoRange == null || isoRange.getLower().equals(isoRange.getUpper()))) {
            Range<Integer> boostRange = cameraConfig.getPostRawSensitivityBoostRange();
            // The boost upper bound is a percentage, so max ISO scales by it: upper 3200 with
            // boost 800 gives 3200 * 800 / 100 = 25600. Without a boost range, the sensor upper
            // bound applies.
            Integer maxIso = boostRange == null ? isoRange.getUpper() : Integer.valueOf(isoRange.getUpper().intValue() * boostRange.getUpper().intValue()) / 100;
            Resources resources = context.getResources();
            String string = resources.getString(R.string.pref_manual_iso_auto);
            String string2 = resources.getString(R.string.pro_mode_arc_auto_label);
            String string3 = resources.getString(R.string.pro_mode_arc_auto);
            List<String> loadStringArray = loadStringArray(context, mode == 0 ? R.array.manual_iso_values_photo : R.array.manual_iso_values);
            for (int i = 0; i < loadStringArray.size(); i++) {
                String str3 = loadStringArray.get(i);
                // Matches the AUTO marker text from the array, while the item itself is keyed by
                // the auto preference string.
                if (CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(str3)) {
                    arrayList.add(new ProControlItem(string, Integer.valueOf(0), ProControlItem.DisplayType.TEXT, string2, "ISO", string2, R.drawable.iso_normal, false, string3, true, str.equals(string)));
                } else {
                    int parseInt = Integer.parseInt(str3);
                    // Entries above the boosted max or below the sensor minimum are dropped.
                    if (parseInt <= maxIso.intValue() && parseInt >= isoRange.getLower().intValue()) {
                        arrayList.add(new ProControlItem(str3, Integer.valueOf(parseInt), ProControlItem.DisplayType.TEXT, str3, "ISO", str3, R.drawable.iso_normal, false, str3, false, str.equals(str3)));
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Entries that are not resource references come back as 0. The TypedArray is recycled even if
     * reading throws.
     */
    private static List<Integer> loadResourceIds(Context context, int i) {
        List<Integer> arrayList = new ArrayList<>();
        TypedArray typedArray = null;
        try {
            typedArray = context.getResources().obtainTypedArray(i);
            for (int i2 = 0; i2 < typedArray.length(); i2++) {
                arrayList.add(Integer.valueOf(typedArray.getResourceId(i2, 0)));
            }
            return arrayList;
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    private static List<String> loadStringArray(Context pContext, int id) {
        List<String> arrayList = new ArrayList<>();
        TypedArray typedArray = null;
        try {
            typedArray = pContext.getResources().obtainTypedArray(id);
            for (int i = 0; i < typedArray.length(); i++) {
                arrayList.add(typedArray.getString(i));
            }
            return arrayList;
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    /**
     * Auto and any other unlisted mode return 0, meaning no icon.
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
     * The value, icon and description arrays are read by the same index, so the other two must be
     * at least as long as the value array. Only modes the camera lists as supported are kept.
     */
    public static List<ProControlItem> buildWhiteBalanceOptions(Context context, CameraConfig cameraConfig, String str) {
        Resources resources = context.getResources();
        List<Integer> supportedValues = cameraConfig.getAwbModes();
        String string = resources.getString(R.string.pref_manual_awb_auto);
        String string2 = resources.getString(R.string.pro_mode_arc_auto_label);
        List<ProControlItem> arrayList = new ArrayList<>();
        List<String> loadStringArray = loadStringArray(context, R.array.manual_awb_values);
        List<Integer> loadResourceIds = loadResourceIds(context, R.array.manual_awb_icons);
        List<String> loadStringArray2 = loadStringArray(context, R.array.manual_awb_descriptions);
        for (int i = 0; i < loadStringArray.size(); i++) {
            String str2 = loadStringArray.get(i);
            if (supportedValues.contains(CameraControl.PhotoRequest.WhiteBalance.toCameraValue(str2))) {
                // The auto entry is recognised by matching the auto preference text and gets the
                // auto label.
                if (str2.equals(string)) {
                    arrayList.add(new ProControlItem(str2, Integer.valueOf(0), ProControlItem.DisplayType.TEXT, string2, "WB", string2, loadResourceIds.get(i).intValue(), false, loadStringArray2.get(i), true, str2.equals(str)));
                } else {
                    arrayList.add(new ProControlItem(str2, Integer.valueOf(0), "WB", loadStringArray2.get(i), loadResourceIds.get(i).intValue(), true, loadStringArray2.get(i), false, str2.equals(str)));
                }
            }
        }
        return arrayList;
    }

    /**
     * Compares against the raw AUTO marker, not the AUTO item's key from buildShutterSpeedOptions.
     */
    public static boolean isAutoShutterSpeed(String str) {
        return CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(str);
    }

    /**
     * True when either string equals the auto focus preference.
     */
    public static boolean isAutoFocusMode(Context context, String str, String str2) {
        String string = context.getResources().getString(R.string.pref_manual_focus_mode_auto);
        return string.equals(str) || string.equals(str2);
    }
}
