package hdr;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import com.android.camera.settings.SlipeSwitchPreference;
import com.hmdglobal.app.camera.R;

/**
 * Listener of the HDR switch in the settings screen. A user flip writes the switch value, "1" or
 * "0", to the settings; a tap on the row flips the switch.
 */
public class HdrSwitchListener implements SlipeSwitchPreference.CheckedListener {
    private final Context context;
    private final SharedPreferences preferences;

    public HdrSwitchListener(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Changes not made by a user press, such as binding the stored state, write nothing.
        if (!button.isPressed()) {
            return;
        }
        write(isChecked);
    }

    @Override
    public void onClick(View widget) {
        String on = context.getString(R.string.pref_boolean_true);
        String current = preferences.getString("pref_camera_hdr_switch_key",
                context.getString(R.string.pref_camera_hdr_switch_default));
        write(!on.equals(current));
    }

    private void write(boolean on) {
        preferences.edit().putString("pref_camera_hdr_switch_key",
                on ? context.getString(R.string.pref_boolean_true) : "0").apply();
    }
}
