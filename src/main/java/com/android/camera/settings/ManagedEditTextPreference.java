package com.android.camera.settings;

import android.content.Context;

import androidx.preference.EditTextPreference;

import app.camera3.AppHolder;

/**
 * A text entry whose value lives in the app's SettingsStore (default scope).
 */
public class ManagedEditTextPreference extends EditTextPreference {

    public ManagedEditTextPreference(Context context) {
        super(context);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return AppHolder.getInstance().getSettingsStore()
                .getString("default_scope", getKey(), defaultReturnValue);
    }

    @Override
    protected boolean persistString(String value) {
        AppHolder.getInstance().getSettingsStore().set("default_scope", getKey(), value);
        return true;
    }
}
