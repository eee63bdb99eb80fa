package app.filter;

/**
 * Colour filter presets. Each family starts with its ORIGINAL preset (no lookup image, the frame
 * as it is), and its other presets follow with their lookup images in the order the renderers
 * count texture slots: the ordinal of a LOG preset is its slot, a STANDARD preset's slot is its
 * ordinal minus 11, where the STANDARD family starts.
 */
public enum FilterPreset {
    ORIGINAL_LOG("original_log", FilterType.LOG, null),
    CINE709_LOG("cine709_log", FilterType.LOG, "cine709.png"),
    NORDIC_LOG("nordic_log", FilterType.LOG, "nordic.png"),
    RETRO_LOG("retro_log", FilterType.LOG, "retro.png"),
    WHIMSICAL_LOG("whimsical_log", FilterType.LOG, "whimsical.png"),
    NATURE_LOG("nature_log", FilterType.LOG, "nature.png"),
    MONOCHROME_LOG("monochrome_log", FilterType.LOG, "monochrome.png"),
    MATERA_LOG("matera_log", FilterType.LOG, "matera.png"),
    WARM_LOG("warm_log", FilterType.LOG, "warm.png"),
    COOL_LOG("cool_log", FilterType.LOG, "cool.png"),
    VIVID_LOG("vivid_log", FilterType.LOG, "vivid.png"),
    ORIGINAL_STD("original_std", FilterType.STANDARD, null),
    /** The log tone curve itself, drawn by the curve renderers. */
    LOG_FORMAT("log_format", FilterType.STANDARD, "log_curve.png"),
    CINE709_STD("cine709_std", FilterType.STANDARD, "cine709.png"),
    NORDIC_STD("nordic_std", FilterType.STANDARD, "nordic.png"),
    RETRO_STD("retro_std", FilterType.STANDARD, "retro.png"),
    WHIMSICAL_STD("whimsical_std", FilterType.STANDARD, "whimsical.png"),
    NATURE_STD("nature_std", FilterType.STANDARD, "nature.png"),
    MONOCHROME_STD("monochrome_std", FilterType.STANDARD, "monochrome.png"),
    MATERA_STD("matera_std", FilterType.STANDARD, "matera.png");

    private final String name;
    private final FilterType type;
    private final String assetName;

    FilterPreset(String name, FilterType type, String assetName) {
        this.name = name;
        this.type = type;
        this.assetName = assetName;
    }

    public String getName() {
        return name;
    }

    public FilterType getType() {
        return type;
    }

    /** The lookup image in the family's asset folder, or null for ORIGINAL. */
    public String getAssetName() {
        return assetName;
    }
}
