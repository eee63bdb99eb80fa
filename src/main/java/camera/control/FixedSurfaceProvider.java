/*
 * Returns the same Surface from every acquireSurface call, closing the passed image reference
 * first.
 */
package camera.control;

import android.view.Surface;

import core.ImageReference;

import surface.SurfaceSource;

public class FixedSurfaceProvider implements SurfaceSource {
    private final Surface surface;

    public FixedSurfaceProvider(Surface surface) {
        this.surface = surface;
    }

    @Override
    public Surface acquireSurface(ImageReference<Long> imageReference) {
        imageReference.close();
        return this.surface;
    }
}
