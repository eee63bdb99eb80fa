/*
 * Holds the view state of one row in the more-settings list: the setting it shows, its display
 * mode, enabled and selected flags, an index and an optional subtitle. The adapter reads these
 * when binding, and the enabled and selected flags drive the row's activated and selected states.
 * ItemGroup bundles a list of option settings with a default and a fallback setting.
 */
package com.android.camera.ui.moresettings;

import java.util.List;

public class MoreSettingsItem {

    private MoreSettingsType mode;
    private SettingItem setting;
    private int index;
    private boolean selected;
    private boolean enabled;
    private String subtitle;

    public MoreSettingsItem(SettingItem setting, boolean enabled, MoreSettingsType mode) {
        this.setting = setting;
        this.enabled = enabled;
        this.mode = mode;
        this.selected = false;
        // New items start unselected, with index -1 until setIndex is called, and a null subtitle.
        this.index = -1;
    }

    /**
     * Same as the three-argument constructor but with a subtitle, which the adapter shows as the
     * label for HD.
     */
    public MoreSettingsItem(SettingItem setting, boolean enabled, MoreSettingsType mode, String subtitle) {
        this.setting = setting;
        this.enabled = enabled;
        this.mode = mode;
        this.subtitle = subtitle;
        this.selected = false;
        this.index = -1;
    }

    public SettingItem getSetting() {
        return setting;
    }

    public int getIndex() {
        return index;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public MoreSettingsType getMode() {
        return mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public static class ItemGroup {

        /**
         * Only options has a getter; defaultSetting and fallbackSetting are reached through
         * package access.
         */
        List<SettingItem> options;
        SettingItem defaultSetting;
        SettingItem fallbackSetting;

        ItemGroup(List<SettingItem> options, SettingItem defaultSetting, SettingItem fallbackSetting) {
            this.options = options;
            this.defaultSetting = defaultSetting;
            this.fallbackSetting = fallbackSetting;
        }

        public List<SettingItem> getOptions() {
            return options;
        }
    }
}
