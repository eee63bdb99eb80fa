/*
 * Extends BurstListener with a future-delivered Surface and a check for whether it is ready.
 */
package app.burst;

import android.view.Surface;

import app.capture.BurstListener;

public interface SurfaceProvider extends BurstListener {
    com.google.common.util.concurrent.ListenableFuture<Surface> getSurfaceFuture();

    boolean isSurfaceReady();
}
