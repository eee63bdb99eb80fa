package app.camera.defaults;

import android.os.Bundle;

import app.camera.util.DisplayUtil;

/**
 * Dialog fragment for the preference with the given key.
 */
public class AlertDialogFragment extends d1.a_2 {

    /**
     * The preference key travels in the arguments Bundle under "key".
     */
    public static AlertDialogFragment newInstance(String key) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        f.o1(args);
        return f;
    }

    @Override
    public void G0() {
        super.G0();
        DisplayUtil.resizeDialogWidth(E1(), J());
    }
}
