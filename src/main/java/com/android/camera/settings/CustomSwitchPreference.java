package com.android.camera.settings;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The brightness boost switch of the settings screen; stored like every managed switch.
 */
public class CustomSwitchPreference extends ManagedSwitchPreference {

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
