package render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface.
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurface;


    /**
     * The SurfaceTexture is not kept, so releaseAll() never releases it.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        createSurface(surfaceTexture);
    }

    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when releaseAll() is
     * called.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    /**
     * The EGL surface goes first, then the Surface only if this object owns it. Nulling the field
     * prevents a second Surface release.
     */
    public void releaseAll() {
        release();
        Surface surface = this.surface;
        if (surface != null) {
            if (this.releaseSurface) {
                surface.release();
            }
            this.surface = null;
        }
    }
}
