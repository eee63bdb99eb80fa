/*
 * Callback for a state change that carries a flash-enabled flag.
 */
package com.android.camera;

public interface StateListener {
    void onStateChanged(boolean flashEnabled);
}
