/*
 * Receives camera error reports and ignores them; the constructor keeps nothing.
 */
package app.camera.util;

import android.app.Activity;

public class CameraErrorHandler {

    public CameraErrorHandler(Activity activity) {
        super();
    }

    public void onError(int errorCode, Exception parent) {
    }
}
