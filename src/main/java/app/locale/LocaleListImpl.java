/*
 * Minimal view of a locale list. unwrap exposes the backing object so that implementations can
 * compare one another.
 */
package app.locale;

import java.util.Locale;

interface LocaleListImpl {
    Locale get(int i);

    int size();

    Object unwrap();
}
