package app.cyvitor;

import android.view.Surface;

/**
 * A persistent encoder input surface; close releases it.
 */
public class InputSurface {
    private final Surface surface;

    InputSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    public void close() {
        surface.release();
    }
}
