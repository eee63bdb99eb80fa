package com.android.camera.settings;

import android.content.Context;
import android.util.AttributeSet;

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
        return getSettingsStore().getBoolean("default_scope", getKey(), defaultReturnValue);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        getSettingsStore().set("default_scope", getKey(), value);
        return true;
    }
}
