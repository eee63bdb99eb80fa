/*
 * Adapts an android.os.LocaleList to LocaleListImpl by passing each call on to the wrapped list.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

final class PlatformLocaleList implements LocaleListImpl {
    private final LocaleList list;

    PlatformLocaleList(LocaleList locales) {
        this.list = locales;
    }

    @Override // app.locale.LocaleListImpl
    public Object unwrap() {
        return this.list;
    }

    @Override // app.locale.LocaleListImpl
    public Locale get(int index) {
        return this.list.get(index);
    }

    @Override // app.locale.LocaleListImpl
    public int size() {
        return this.list.size();
    }

    @Override
    public boolean equals(Object other) {
        // Compares the wrapped list with the other implementation's unwrapped object, so wrappers
        // around equal platform lists are equal. This agrees with hashCode below.
        return other instanceof LocaleListImpl && this.list.equals(((LocaleListImpl) other).unwrap());
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public String toString() {
        return this.list.toString();
    }
}
