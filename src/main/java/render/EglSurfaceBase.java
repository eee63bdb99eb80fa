/*
 * Wraps one EGL window surface created through an EglCore and forwards make-current, swap, size
 * query and release to it. createSurface must come before the other calls, and release returns the
 * object to its empty state so createSurface can run again.
 */
package render;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * Common base class for EGL surfaces.
 */
public class EglSurfaceBase {
    protected static final String TAG = "b";

    // EglCore object we're associated with.
    protected EglCore eglCore;

    /**
     * EGL_NO_SURFACE means none is attached; createSurface refuses any other value.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * A negative width or height means unknown, so the getters ask EGL on each call.
     */
    private int width = -1;
    private int height = -1;

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public void createSurface(Object surface) {
        if (this.eglSurface == EGL14.EGL_NO_SURFACE) {
            this.eglSurface = this.eglCore.createWindowSurface(surface);
            return;
        }
        throw new IllegalStateException("surface already created");
    }

    public int getWidth() {
        if (this.width < 0) {
            return this.eglCore.querySurface(this.eglSurface, EGL14.EGL_WIDTH);
        }
        return this.width;
    }

    public int getHeight() {
        if (this.height < 0) {
            return this.eglCore.querySurface(this.eglSurface, EGL14.EGL_HEIGHT);
        }
        return this.height;
    }

    public void makeCurrent() {
        this.eglCore.makeCurrent(this.eglSurface);
    }

    public boolean swapBuffers() {
        boolean swapped = this.eglCore.swapBuffers(this.eglSurface);
        if (!swapped) {
            // Failure is logged and returned rather than thrown; the caller decides what to do.
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return swapped;
    }

    /**
     * Releases the EGL surface.
     * <p>
     * After calling this we no longer have an associated surface.
     */
    public void release() {
        this.eglCore.releaseSurface(this.eglSurface);
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.height = -1;
        this.width = -1;
    }
}
