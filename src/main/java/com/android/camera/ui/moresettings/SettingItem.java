/*
 * Enumerates the settings and option values the more-settings panel can show, each with a string
 * value, a title string resource and an icon resource, where -1 marks a missing resource. Static
 * helpers turn stored values into video quality entries, match supported options by their resolved
 * title text, and map icon resource ids back to entries. Several entries share a title or a value,
 * so lookups by those keys are not one-to-one.
 */
package com.android.camera.ui.moresettings;

import android.content.res.Resources;

import com.hmdglobal.app.camera.R;

import java.util.LinkedList;
import java.util.List;

import org.jcodec.common.StringUtils;

public enum SettingItem {
    /**
     * NULL is the first entry with icon -1, so an icon lookup for -1 returns NULL.
     */
    NULL("", -1, -1),
    GRID("", R.string.pref_camera_grid_title, R.drawable.ic_more_grid),
    HD("", -1, R.drawable.ic_more_hd),
    WATERMARK("", R.string.pref_water_mark_title, R.drawable.ic_more_watermark),
    SPIRIT_LEVEL("", R.string.pref_gradienter_title, R.drawable.ic_more_level),
    H_LOG("", R.string.pref_cinema_title_format, R.drawable.ic_more_h_log),
    EIS("", R.string.video_stabilization_on, R.drawable.ic_eis),
    LOCKED_FOLDER("", R.string.locked_folder, R.drawable.ic_locked_folder),

    SETTINGS("", R.string.mode_settings, R.drawable.ic_more_settings),

    Ratio1x1("", R.string.pref_picture_ratio_1x1, R.drawable.ic_ratio_1_1),
    /**
     * All nine 4:3 entries share one title, and Ratio4x3x16F and Ratio4x3x16 share the value "16".
     */
    Ratio4x3("0", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3),
    Ratio4x3x64("64", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3_main_64m),
    Ratio4x3x48("48", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3_main_48m),
    Ratio4x3x32("32", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3_front_32m),
    Ratio4x3x16F("16", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3_front_16m),
    Ratio4x3x16("16", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3_16m),
    Ratio4x3x12("12", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3_12m),
    Ratio4x3x8("8", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3_8m),
    Ratio4x3x4("4", R.string.pref_picture_ratio_4x3, R.drawable.ic_ratio_4_3_4m),
    Ratio16x9("", R.string.pref_picture_ratio_16x9, R.drawable.ic_ratio_16_9),
    RatioFull("", R.string.pref_picture_ratio_full, R.drawable.ic_ratio_full),
    TimerOff("0", R.string.pref_timer_off, R.drawable.ic_panel_timer_off),
    Timer3s("3", R.string.pref_timer_3s, R.drawable.ic_panel_timer_3),
    Timer10s("10", R.string.pref_timer_10s, R.drawable.ic_panel_timer_10),
    /**
     * The 30FPS entries use "1" and the 60FPS entries use "0", which fromHdValue and fromFhdValue
     * rely on.
     */
    VideoHD30FPS("1", R.string.pref_video_quality_hd_30fps, -1),
    VideoHD60FPS("0", R.string.pref_video_quality_hd_60fps, -1),
    VideoFHD30FPS("1", R.string.pref_video_quality_fhd_30fps, -1),
    VideoFHD60FPS("0", R.string.pref_video_quality_fhd_60fps, -1),
    CinemaFPS50("0", R.string.cinema_quality_50m, -1),
    CinemaFPS20("1", R.string.cinema_quality_20m, -1),
    STORAGE_PHONE("0", R.string.pref_camera_savepath_entry_phone, -1),
    STORAGE_SD("1", R.string.pref_camera_savepath_entry_sdcard, -1),
    WHATS_NEW_PAGE("1", R.string.pref_whats_new_page, R.drawable.ic_whats_new_page);

    int titleRes;
    int iconRes;
    String value;

    SettingItem(String value, int titleRes, int iconRes) {
        this.value = value;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getValue() {
        return value;
    }

    /**
     * An empty value gives 30 fps, "1" gives 30 fps, and any other string, such as "0", gives 60
     * fps.
     */
    public static SettingItem fromHdValue(String val) {
        if (StringUtils.isEmpty(val)) {
            return VideoHD30FPS;
        }
        return val.equals(VideoHD30FPS.getValue()) ? VideoHD30FPS : VideoHD60FPS;
    }

    /**
     * Entries come back in declaration order, not the order of supportedList, and are matched by
     * resolved title text, so a supported 4:3 title brings in all nine 4:3 entries. Entries with
     * title -1, such as NULL and HD, are never included.
     */
    public static List<SettingItem> getSupportedItems(List<String> supportedList, Resources resources) {
        List<SettingItem> items = new LinkedList<>();
        for (SettingItem item : values()) {
            if (item.getTitleRes() != -1) {
                String title = resources.getString(item.getTitleRes());
                if (supportedList.contains(title)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static SettingItem findByIconRes(int iconRes) {
        for (SettingItem item : values()) {
            // When icons repeat, the first entry in declaration order wins.
            if (item.getIconRes() == iconRes) {
                return item;
            }
        }
        return NULL;
    }

    /**
     * Unknown ids and -1 resolve to NULL and are dropped; repeated ids give repeated entries, in
     * input order.
     */
    public static List<SettingItem> listFromIconRes(int[] iconResList) {
        List<SettingItem> items = new LinkedList<>();
        for (int iconRes : iconResList) {
            SettingItem item = findByIconRes(iconRes);
            if (item != NULL) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Same rule as fromHdValue, applied to the FHD pair.
     */
    public static SettingItem fromFhdValue(String val) {
        if (StringUtils.isEmpty(val)) {
            return VideoFHD30FPS;
        }
        return val.equals(VideoFHD30FPS.getValue()) ? VideoFHD30FPS : VideoFHD60FPS;
    }
}
