package com.android.camera.ui.prosettings;

/**
 * One selectable value of a pro setting, matched by key in ProControlOption and ProArcSeekBar.
 */
public class ProControlItem {
    public enum DisplayType {NONE, ICON, TEXT}

    public final String key;        // The option key.
    public final Object value;      // The option value.
    public final DisplayType displayType; // The type of the item, NONE, ICON, TEXT
    public final Object icon;       // The label shown for the option on the arc.
    public final String title;      // The name to represent the option.
    public final String text;       // The text for info
    public final int iconRes;       // The resource id which represents the option.
    public final boolean showIcon;  // The flag indicating whether the item should display as an icon.
    /**
     * On the arc a special item alone gets level 0, and it drives onActivatedChanged.
     */
    public final boolean isSpecial; // Some item have different display
    public final String extra;      // The extra for this item
    public final boolean disabled;  // The flag indicating whether the control item should disable.

    /**
     * Uses DisplayType.NONE and a null icon, so the arc draws such items as icons, never text.
     */
    public ProControlItem(String key, Object value,
                          String title, String text, int iconRes, boolean showIcon, String extra, boolean isSpecial, boolean disabled) {
        this(key, value, DisplayType.NONE, null, title, text, iconRes, showIcon, extra, isSpecial, disabled);
    }

    public ProControlItem(String key, Object value, DisplayType displayType, Object icon,
                          String title, String text, int iconRes, boolean showIcon, String extra, boolean isSpecial, boolean disabled) {
        this.key = key;
        this.value = value;
        this.displayType = displayType;
        this.icon = icon;
        this.title = title;
        this.text = text;
        this.iconRes = iconRes;
        this.showIcon = showIcon;
        this.isSpecial = isSpecial;
        this.extra = extra;
        this.disabled = disabled;
    }
}
