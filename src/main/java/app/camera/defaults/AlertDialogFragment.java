/*
 * Opens the list preference dialog for the preference whose key is passed in, and resizes the
 * dialog's width each time the fragment starts.
 */
package app.camera.defaults;

import android.os.Bundle;

import app.camera.util.DisplayUtil;

/**
 * Dialog fragment for the preference with the given key.
 */
public class AlertDialogFragment extends androidx.preference.ListPreferenceDialogFragmentCompat {

    /**
     * The base class looks the preference up by the "key" argument, so that argument must be set
     * before the fragment is shown.
     */
    public static AlertDialogFragment newInstance(String key) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayUtil.resizeDialogWidth(getDialog(), getResources());
    }
}
