/*
 * Thin wrapper over the platform LocaleList: every query, equality check and hash is passed to the
 * PlatformLocaleList it holds.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    /**
     * Built from an empty varargs call, so it wraps a zero-length LocaleList.
     */
    private static final LocaleListCompat EMPTY = of();
    private LocaleListImpl impl;

    private LocaleListCompat(LocaleListImpl impl) {
        this.impl = impl;
    }

    public static LocaleListCompat of(Locale... list) {
        return wrap(new LocaleList(list));
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new PlatformLocaleList(locales));
    }

    public Locale get(int index) {
        return this.impl.get(index);
    }

    public int size() {
        return this.impl.size();
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers are equal when their implementations are equal, which compares the
        // underlying platform lists.
        return (other instanceof LocaleListCompat) && this.impl.equals(((LocaleListCompat) other).impl);
    }

    @Override
    public int hashCode() {
        return this.impl.hashCode();
    }

    @Override
    public String toString() {
        return this.impl.toString();
    }
}
