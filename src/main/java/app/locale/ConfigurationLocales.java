/*
 * Wraps the locale list of an Android Configuration in a LocaleListCompat.
 */
package app.locale;

import android.content.res.Configuration;

public final class ConfigurationLocales {
    public static LocaleListCompat fromConfiguration(Configuration config) {
        return LocaleListCompat.wrap(config.getLocales());
    }
}
