/*
 * Static helpers for the more-settings panel. They turn resource arrays and stored preferences
 * into MoreSettingsItem or SettingItem lists, track which item is selected, and write timer
 * choices back. Stored values go through the CameraContext settings store under a scope string
 * that getScopeKey derives from a button's scope, so getTimerMode and setTimerIndex read and write
 * the same entry. Video-quality lists depend on the camera's profile and frame-rate support, as
 * reported by VideoUtils. maybeShowWatermarkDialog lets a watermark request through only when some
 * watermark content is switched on.
 */
package com.android.camera.ui.moresettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.ArrayMap;
import android.view.View;

import com.android.camera.ButtonManager;
import com.android.camera.CameraActivity;
import com.android.camera.ui.CameraDialog;
import com.android.camera.ui.RotateLayout;
import com.hmdglobal.app.camera.R;

import logging.Log2;

import app.camera.util.VideoUtils;
import app.camera3.AppHolder;
import app.camera3.CameraContext;
import camera.util.CameraId;
import contract.WatermarkSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MoreSettingsUtils {
    private static final Log2.LogTag log = new Log2.LogTag("MoreSettingsHelper");

    /**
     * True when at least one of device information, personal message or handwriting image is
     * enabled in the shared watermark settings.
     */
    private static boolean isFeatureSupported() {
        WatermarkSettings settings = AppHolder.getInstance().getWatermarkSettings();
        return settings.isDeviceInformationEnabled() ||  settings.isPersonalMessageEnabled() ||  settings.isHardwritingImageEnabled();
    }

    /**
     * Returns the index of the first enabled item, so enabled flags false, false, true give 2.
     */
    public static int indexOfSelected(List<MoreSettingsItem> itemList) {
        if (itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
                if (itemList.get(i).isEnabled()) {
                    return i;
                }
            }
        }
        // A null list, an empty list and a list with nothing enabled all give 0, the same result
        // as a selected first item.
        return 0;
    }

    public static List<MoreSettingsItem> getFrontFpsOptions(Resources resources, String value, CameraId cameraId) {
        return getVideoQualities(resources, cameraId, value, MoreSettingsType.FPS_FRONT);
    }

    /**
     * Reads the typed-array resource into plain ids and swaps any id that is a key in blackResMap
     * for its mapped value. A null map leaves every id unchanged, entries that are not resources
     * read as 0, and the array is recycled on every path.
     */
    public static int[] getResourceIds(Resources res, int resId, HashMap<Integer, Integer> blackResMap) {
        TypedArray ta = null;
        try {
            ta = res.obtainTypedArray(resId);
            int[] ids = new int[ta.length()];
            for (int i = 0; i < ta.length(); ++i) {
                Integer id = blackResMap == null? null : blackResMap.get(ta.getResourceId(i, 0));
                if (id == null) {
                    ids[i] = ta.getResourceId(i, 0);
                } else {
                    ids[i] = id;
                }
            }
            return ids;
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    public static List<MoreSettingsItem> getRearFpsOptions(Resources resources, String value, CameraId cameraId) {
        return getVideoQualities(resources, cameraId, value, MoreSettingsType.FPS_REAR);
    }

    /**
     * Icon follows the title resource: 1:1, 4:3 and 16:9 have their own drawables, and every other
     * ratio falls back to the full-screen icon.
     */
    public static int getRatioIcon(SettingItem item) {
        int icon = R.drawable.ic_panel_ratio_full;
        if(item.getTitleRes() == R.string.pref_picture_ratio_1x1) {
            icon = R.drawable.ic_panel_ratio_1x1;
        } else if(item.getTitleRes() == R.string.pref_picture_ratio_4x3) {
            icon = R.drawable.ic_panel_ratio_4x3;
        } else if(item.getTitleRes() == R.string.pref_picture_ratio_16x9) {
            icon = R.drawable.ic_panel_ratio_16x9;
        }
        return icon;
    }

    /**
     * Builds the ratio picker group from one item per distinct title, sorted by SettingItem's
     * natural order, plus the 4:3 entries with the largest and smallest numeric values.
     */
    public static MoreSettingsItem.ItemGroup buildRatioSelection(List<SettingItem> items) {
        List<SettingItem> ratios4By3 = new ArrayList<>();
        Map<Integer, SettingItem> pickerItemMap = new ArrayMap<>();
        for(SettingItem item : items) {
            // Items that share a title collapse to the last one put, while ratios4By3 keeps every
            // 4:3 item, duplicates included.
            pickerItemMap.put(item.getTitleRes(), item);
            if(item.getTitleRes() == R.string.pref_picture_ratio_4x3)
                ratios4By3.add(item);
        }
        List<SettingItem> ratios = new ArrayList<>(pickerItemMap.values());
        Collections.sort(ratios);

        SettingItem max4By3 = null;
        SettingItem min4By3 = null;
        // Values are parsed as integers, so a non-numeric 4:3 value throws. Values "12" and "48"
        // give max 48 and min 12, and with no 4:3 items both stay null.
        if (ratios4By3.size() != 0) {
            for (SettingItem item : ratios4By3) {
                if (max4By3 == null
                        || Integer.parseInt(item.getValue()) > Integer.parseInt(max4By3.getValue())) {
                    max4By3 = item;
                }
                if (min4By3 == null
                        || Integer.parseInt(item.getValue()) < Integer.parseInt(min4By3.getValue())) {
                    min4By3 = item;
                }
            }
        }

        return new MoreSettingsItem.ItemGroup(ratios, max4By3, min4By3);
    }

    /**
     * Camera and module scopes come from the current context, global uses a fixed key, and any
     * other scope yields null.
     */
    public static String getScopeKey(CameraContext cameraContext, ButtonManager.ButtonScope scope) {
        switch (scope) {
            case CAMERA:
                return cameraContext.getCameraScope();
            case MODULE:
                return cameraContext.getModuleScope();
            case GLOBAL:
                return "default_scope";
            default:
                return null;
        }
    }

    /**
     * Maps a stored countdown of 3 to Timer3s and 10 to Timer10s. Any other value, or a context
     * without its settings store or resources, gives TimerOff.
     */
    public static SettingItem getTimerMode(CameraContext cameraContext, ButtonManager.ButtonItem button) {
        if (cameraContext == null || cameraContext.getSettingsStore() == null || cameraContext.getResources() == null) {
            return SettingItem.TimerOff;
        }

        String scope = getScopeKey(cameraContext, button.scope);
        int timerSeconds = cameraContext.getSettingsStore().getInteger(scope, button.prefKey);

        switch ((int)timerSeconds) {
            case 3:
                return SettingItem.Timer3s;
            case 10:
                return SettingItem.Timer10s;
            default:
                return SettingItem.TimerOff;
        }
    }

    /**
     * Lists the selectable video qualities for the camera, tags each with fpsType, and enables
     * only the item that is the same instance as the one value resolves to.
     */
    public static List<MoreSettingsItem> getVideoQualities(Resources resources, CameraId cameraId, String value,
                                                           MoreSettingsType fpsType) {
        List<MoreSettingsItem> items = new ArrayList<>();
        try {
            // A camera with the profile VideoUtils checks for uses the FHD arrays and FHD value
            // parsing, and other cameras use the HD ones. In both cases the array without 60 fps
            // is used when the frame-rate range is not supported at that size.
            boolean fhdMode = VideoUtils.hasProfile(cameraId.getLegacyId());
            Log2.i(log, "getVideoQuality, cameraId = " + cameraId);
            int id;
            SettingItem current;
            if (fhdMode) {
                boolean isFpsRangeSupport = VideoUtils.isFpsRangeSupported(cameraId.getIdString(), VideoUtils.fhdSize, VideoUtils.frameRateRange);
                Log2.i(log, "getVideoQuality fhd supported ! fps range supported = " + isFpsRangeSupport);
                id = isFpsRangeSupport ? R.array.pref_video_fhd_quality_index_entries :
                        R.array.pref_video_fhd_quality_index_entries_without_60fps;
                current = SettingItem.fromFhdValue(value);
            } else {
                boolean isFpsRangeSupport = VideoUtils.isFpsRangeSupported(cameraId.getIdString(), VideoUtils.hdSize, VideoUtils.frameRateRange);
                Log2.i(log, "getVideoQuality hd supported ! fps range supported = " + isFpsRangeSupport);
                id = isFpsRangeSupport ? R.array.pref_video_hd_quality_index_entries :
                        R.array.pref_video_hd_quality_index_entries_without_60fps;
                current = SettingItem.fromHdValue(value);
            }
            String[] videoQualityArray = resources.getStringArray(id);
            List<String> videoQualities = new LinkedList<>();
            for (String quality : videoQualityArray) {
                // Keeps the text after the first space, so "A B" becomes "B". An entry with no
                // space stays whole because indexOf gives -1 and the substring starts at 0.
                videoQualities.add(quality.substring(quality.indexOf(" ") + 1));
            }
            List<SettingItem> settings = SettingItem.getSupportedItems(videoQualities, resources);
            for (SettingItem setting : settings) {
                items.add(new MoreSettingsItem(setting, setting == current, fpsType));
            }
        } catch (Exception e) {
            Log2.e(log, "getVideoQuality Exception =" + e);
            return new ArrayList<>();
        }
        return items;
    }

    /**
     * Enables only the items that are the same reference as itemSelected and disables the rest, so
     * an itemSelected that is not in the list leaves every item disabled. The adapter is refreshed
     * only when one is given.
     */
    public static void selectItem(MoreSettingsItem itemSelected, List<MoreSettingsItem> items, MoreSettingsAdapter adapter) {
        for (MoreSettingsItem item : items) {
            item.setEnabled(itemSelected == item);
        }
        if (adapter != null) {
            adapter.updateItems(items);
        }
    }

    /**
     * Stores the value at position index of pref_countdown_duration under the button's scope and
     * key. A missing context part, or an index past the end of the array, leaves the store
     * untouched.
     */
    public static void setTimerIndex(CameraContext cameraContext, ButtonManager.ButtonItem button, int index) {
        if (cameraContext == null || cameraContext.getSettingsStore() == null || cameraContext.getResources() == null) {
            return;
        }

        Resources resources = cameraContext.getResources();
        int[] timerIndexEntryValues = resources.getIntArray(R.array.pref_countdown_duration);
        if (timerIndexEntryValues.length <= index) {
            return;
        }

        String scope = getScopeKey(cameraContext, button.scope);
        cameraContext.getSettingsStore().set(scope, button.prefKey, timerIndexEntryValues[index]);
    }

    /**
     * Returns true only when a watermark is requested and some watermark content is enabled. A
     * request with nothing enabled shows a dialog that offers to open the watermark settings, then
     * returns false. With no request it returns false without checking.
     */
    public static boolean maybeShowWatermarkDialog(Activity activity, boolean requestImmediately) {
        if (requestImmediately && !isFeatureSupported()) {
            CameraDialog cameraDialog = new CameraDialog(activity, 0) {
                private static void onSetClicked(Activity activity, Dialog dialog, View v) {
                    // Settings open only from a CameraActivity, and from any other activity the
                    // Set button just dismisses the dialog.
                    if (activity instanceof CameraActivity) {
                        ((CameraActivity) activity).openWatermarkSettings();
                    }
                    dialog.dismiss();
                }
                private static void onCancelClicked(Dialog dialog, View v) {
                    dialog.dismiss();
                }

                @Override
                protected int getLayoutId() {
                    return R.layout.dialog_watermark;
                }

                @Override
                protected void bindView(Dialog dialog, View view, int orientation) {
                    View rotateLayout = view.findViewById(R.id.rotatelayout);
                    if (rotateLayout instanceof RotateLayout) {
                        ((RotateLayout) rotateLayout).setOrientation(orientation, false);
                    }
                    view.findViewById(R.id.btn_set).setOnClickListener(v -> onSetClicked(activity, dialog, v));
                    view.findViewById(R.id.btn_cancel).setOnClickListener(v -> onCancelClicked(dialog, v));
                }
            };
            cameraDialog.show();
            return false;
        }
        return requestImmediately;
    }
};
