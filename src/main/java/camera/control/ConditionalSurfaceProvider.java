/*
 * Gives out one fixed Surface while a Boolean setting reads true, and null while it reads false.
 */
package camera.control;

import android.view.Surface;

import core.ImageReference;
import observable.Setting;

import surface.SurfaceSource;

public class ConditionalSurfaceProvider implements SurfaceSource {
    private final Setting<Boolean> enabledSupplier;
    private final Surface surface;

    public ConditionalSurfaceProvider(Surface surface, Setting<Boolean> enabledSupplier) {
        this.surface = surface;
        this.enabledSupplier = enabledSupplier;
    }

    @Override
    public Surface acquireSurface(ImageReference<Long> streamReference) {
        // The stream reference is closed on both paths, before the setting is read, so callers
        // must not use it afterward.
        streamReference.close();
        if (this.enabledSupplier.get().booleanValue()) {
            return this.surface;
        }
        return null;
    }
}
