package app.camera.defaults;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's settings, kept in SharedPreferences as strings. A scope names the file a value lives
 * in: "default_scope" is the app's default preferences, the same file the settings screens read,
 * and any other scope (see getCameraScope) is a file of its own. Defaults and allowed values are
 * registered per key and apply in every scope. Booleans are stored as "1" and "0".
 */
public class SettingsStore {
    private static final String DEFAULT_SCOPE = "default_scope";
    private static final String CAMERA_SCOPE_PREFIX = "_preferences_camera_";

    /**
     * Told the key of every value written or removed, in any scope.
     */
    public interface PreferenceListener {
        void onPreferenceChanged(SettingsStore settingsStore, String key);
    }

    private final Context context;
    private final SharedPreferences defaultPreferences;
    private final Map<String, SharedPreferences> scopes = new HashMap<>();
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Map<String, String[]> possibleValues = new ConcurrentHashMap<>();
    private final List<PreferenceListener> listeners = new CopyOnWriteArrayList<>();
    // SharedPreferences holds its change listeners weakly, so this one is kept in a field.
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    for (PreferenceListener listener : listeners) {
                        listener.onPreferenceChanged(SettingsStore.this, key);
                    }
                }
            };

    public SettingsStore(Context context) {
        this.context = context.getApplicationContext();
        defaultPreferences = this.context.getSharedPreferences(
                this.context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        defaultPreferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * The scope holding the values of one camera.
     */
    public static String getCameraScope(String cameraId) {
        return CAMERA_SCOPE_PREFIX + cameraId;
    }

    /**
     * True only for the stored form of true, "1"; null and any other text are false.
     */
    public static boolean toBoolean(String value) {
        return "1".equals(value);
    }

    public static String convertBoolean(boolean value) {
        return value ? "1" : "0";
    }

    public SharedPreferences getSharedPreferences() {
        return defaultPreferences;
    }

    private SharedPreferences preferencesFor(String scope) {
        if (scope == null || DEFAULT_SCOPE.equals(scope)) {
            return defaultPreferences;
        }
        synchronized (scopes) {
            SharedPreferences preferences = scopes.get(scope);
            if (preferences == null) {
                preferences = context.getSharedPreferences(scope, Context.MODE_PRIVATE);
                preferences.registerOnSharedPreferenceChangeListener(changeListener);
                scopes.put(scope, preferences);
            }
            return preferences;
        }
    }

    public void addListener(PreferenceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PreferenceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers the default and the allowed values of a key. The default is what reads return
     * while nothing is stored; the allowed values are what the index methods count in.
     */
    public void setStringDefaults(String key, String defaultValue, String[] values) {
        if (defaultValue == null) {
            defaults.remove(key);
        } else {
            defaults.put(key, defaultValue);
        }
        if (values != null) {
            possibleValues.put(key, values);
        }
    }

    public void setIntDefaults(String key, int defaultValue, int[] values) {
        String[] strings = null;
        if (values != null) {
            strings = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                strings[i] = Integer.toString(values[i]);
            }
        }
        setStringDefaults(key, Integer.toString(defaultValue), strings);
    }

    /**
     * The registered default of a key, or null when none is registered.
     */
    public String getStringDefault(String key) {
        return defaults.get(key);
    }

    public int getIntegerDefault(String key) {
        return Integer.parseInt(defaults.get(key));
    }

    /**
     * The stored value, else the key's registered default, else null.
     */
    public String getString(String scope, String key) {
        return preferencesFor(scope).getString(key, defaults.get(key));
    }

    /**
     * The stored value, else the given default (the registered one is not consulted).
     */
    public String getString(String scope, String key, String defaultValue) {
        return preferencesFor(scope).getString(key, defaultValue);
    }

    /**
     * 0 when neither a value nor a default is there.
     */
    public int getInteger(String scope, String key) {
        String value = getString(scope, key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public int getInteger(String scope, String key, int defaultValue) {
        String value = getString(scope, key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public boolean getBoolean(String scope, String key) {
        return toBoolean(getString(scope, key));
    }

    public boolean getBoolean(String scope, String key, boolean defaultValue) {
        String value = getString(scope, key, null);
        return value == null ? defaultValue : toBoolean(value);
    }

    public void set(String scope, String key, String value) {
        preferencesFor(scope).edit().putString(key, value).apply();
    }

    public void set(String scope, String key, boolean value) {
        set(scope, key, convertBoolean(value));
    }

    public void set(String scope, String key, int value) {
        set(scope, key, Integer.toString(value));
    }

    /**
     * Whether a value is stored; a registered default does not count.
     */
    public boolean isSet(String scope, String key) {
        return preferencesFor(scope).contains(key);
    }

    public void remove(String scope, String key) {
        preferencesFor(scope).edit().remove(key).apply();
    }

    /**
     * Stores the registered default; with none registered the stored value is removed.
     */
    public void setToDefault(String scope, String key) {
        String defaultValue = defaults.get(key);
        if (defaultValue == null) {
            remove(scope, key);
        } else {
            set(scope, key, defaultValue);
        }
    }

    /**
     * Position of the current value among the key's allowed values; -1 when it is not among them
     * or the key has none registered.
     */
    public int getIndexOfCurrentValue(String scope, String key) {
        String[] values = possibleValues.get(key);
        if (values == null) {
            return -1;
        }
        return Arrays.asList(values).indexOf(getString(scope, key));
    }

    public void setValueByIndex(String scope, String key, int index) {
        set(scope, key, possibleValues.get(key)[index]);
    }
}
