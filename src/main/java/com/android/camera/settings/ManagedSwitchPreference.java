package com.android.camera.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.camera.defaults.SettingsStore;
import app.camera3.AppHolder;

/**
 * A switch whose value lives in the app's SettingsStore (default scope), stored as "1" or "0" like
 * every other boolean setting the camera reads.
 */
public class ManagedSwitchPreference extends SwitchPreferenceCompat {

    public ManagedSwitchPreference(Context context) {
        super(context);
    }

    public ManagedSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected SettingsStore getSettingsStore() {
        return AppHolder.getInstance().getSettingsStore();
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        // With nothing stored, the default registered in the store, which the camera reads too.
        String value = getSettingsStore().getString("default_scope", getKey());
        return value == null ? defaultReturnValue : SettingsStore.toBoolean(value);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        // As in the base class, a value equal to the one read is not written.
        if (value != getPersistedBoolean(!value)) {
            getSettingsStore().set("default_scope", getKey(), value);
        }
        return true;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // The base class reads nothing for a key that is not stored and has no XML default.
        setChecked(getPersistedBoolean(isChecked()));
    }
}
