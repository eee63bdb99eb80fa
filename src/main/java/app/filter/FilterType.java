package app.filter;

/**
 * The two preset families: LOG presets read log-encoded frames, STANDARD presets normal ones.
 * Their lookup images live in filters/log/ and filters/standard/ of the assets.
 */
public enum FilterType {
    LOG,
    STANDARD
}
