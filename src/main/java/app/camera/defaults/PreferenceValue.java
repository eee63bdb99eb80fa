/*
 * Exposes one typed entry of a SettingsStore, named by scope and key, as an observable Setting.
 * Each get reads the store directly. A listener passed to addListener is wrapped so that its
 * callback runs on the given executor only for changes to this key. Closing the returned handle
 * removes the wrapper from the store again.
 */
package app.camera.defaults;

import java.util.concurrent.Executor;

import common.Releasable;
import observable.Setting;

/**
 * A Setting backed by a value stored in a {@link SettingsStore}.
 */
public final class PreferenceValue<T> implements Setting<T> {
    private final SettingsStore settings;
    private final String scope;
    private final String key;
    /**
     * Selects which SettingsStore getter get calls; the three factories only ever pass Integer,
     * String or Boolean.
     */
    private final Class<T> valueType;

    private PreferenceValue(SettingsStore settings, String scope, String key, Class<T> valueType) {
        this.settings = settings;
        this.scope = scope;
        this.key = key;
        this.valueType = valueType;
    }

    public static PreferenceValue<Boolean> ofBoolean(SettingsStore settings, String scope, String key) {
        return new PreferenceValue<>(settings, scope, key, Boolean.class);
    }

    public static PreferenceValue<Integer> ofInteger(SettingsStore settings, String scope, String key) {
        return new PreferenceValue<>(settings, scope, key, Integer.class);
    }

    public static PreferenceValue<String> ofString(SettingsStore settings, String scope, String key) {
        return new PreferenceValue<>(settings, scope, key, String.class);
    }

    @Override
    public Releasable addListener(Runnable listener, Executor executor) {
        // The wrapper is both the store listener and the returned Releasable, so closing it
        // removes exactly the instance added here.
        PreferenceListener preferenceListener = new PreferenceListener(listener, executor);
        settings.addListener(preferenceListener);
        return preferenceListener;
    }

    @Override
    public T get() {
        // Dispatches on the recorded class; any other type falls through to the
        // IllegalStateException below.
        if (valueType.equals(Integer.class)) {
            return (T) Integer.valueOf(settings.getInteger(scope, key));
        } else if (valueType.equals(String.class)) {
            String value = settings.getString(scope, key);
            return value == null ? null : (T) value;
        } else if (valueType.equals(Boolean.class)) {
            return (T) Boolean.valueOf(settings.getBoolean(scope, key));
        }
        throw new IllegalStateException("T must be one of {Integer, Boolean, String}");
    }

    private class PreferenceListener implements SettingsStore.PreferenceListener, Releasable {
        private final Runnable callback;
        private final Executor executor;

        private PreferenceListener(Runnable callback, Executor executor) {
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public void close() {
            settings.removeListener(this);
        }

        @Override
        public void onPreferenceChanged(SettingsStore settings, String key) {
            // Only the key is compared, not the scope, so a change to the same key in any scope
            // runs the callback.
            if (!PreferenceValue.this.key.equals(key)) {
                return;
            }
            executor.execute(callback);
        }
    }
}
