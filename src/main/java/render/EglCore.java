/*
 * Sets up EGL on the default display and creates one RGBA8888 context, optionally sharing textures
 * with another context, then creates, binds, swaps, queries and destroys window surfaces with it.
 * The constructor tries GLES 3 when asked and falls back to GLES 2, keeping the config of
 * whichever context it made, because createWindowSurface needs that same config. release() tears
 * down the context and display and resets the fields.
 */
package render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;
import android.graphics.SurfaceTexture;

import logging.Log2;

/**
 * An EGL display, config and context, and the window surfaces made from them.
 */
public class EglCore {
    private static final Log2.LogTag LOG = new Log2.LogTag("EglCore");

    /** The config can render into a video encoder's input surface. */
    public static final int FLAG_RECORDABLE = 1;
    /** Ask for GLES 3 first and fall back to GLES 2. */
    public static final int FLAG_TRY_GLES3 = 2;

    /**
     * Attribute key for a recordable config; it goes into the attribute list only when
     * FLAG_RECORDABLE is set.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * These start as EGL's no-display and no-context markers; the constructor and release()
     * compare against them to tell whether setup got that far.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;

    /**
     * @param sharedContext context to share textures with, or null
     * @param flags         FLAG_RECORDABLE and/or FLAG_TRY_GLES3
     */
    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // version receives the major and minor EGL version; on failure the display is reset so
        // release() skips the teardown calls.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // createContext leaves eglContext untouched when it fails, so the next check falls back to
        // GLES 2 only when the GLES 3 try made nothing or wasn't asked for.
        if ((flags & FLAG_TRY_GLES3) != 0) {
            createContext(sharedContext, flags, 3);
        }
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            createContext(sharedContext, flags, 2);
        }
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create EGL context");
        }
    }

    private void createContext(EGLContext sharedContext, int flags, int glVersion) {
        int renderableType = glVersion == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        // Without FLAG_RECORDABLE the sixth pair starts with EGL_NONE, which ends the list there,
        // so the recordable attribute is left out rather than set.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is asked for; a call that succeeds but matches none leaves numConfigs at
        // 0, which is treated as failure.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            Log2.w(LOG, "no RGBA8888 config for GLES " + glVersion);
            return;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, contextAttribs, 0);
        // The config is stored only together with a context made from it, so a failed GLES 3 try
        // can't leave its config behind for the GLES 2 context.
        if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && context != null) {
            eglConfig = configs[0];
            eglContext = context;
        }
    }

    /** Creates a window surface on a Surface or SurfaceTexture. */
    public EGLSurface createWindowSurface(Object surface) {
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface);
        }
        int[] attribs = {EGL14.EGL_NONE};
        // Uses the config of the context made in the constructor, so the surface matches the
        // context that makeCurrent binds it to.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, attribs, 0);
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS || eglSurface == null) {
            throw new RuntimeException("eglCreateWindowSurface: EGL error 0x" + Integer.toHexString(error));
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface is bound for both drawing and reading.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        // Returns false on failure instead of throwing, leaving the caller to decide what to do.
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /** Queries a surface attribute such as EGL_WIDTH or EGL_HEIGHT. */
    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        // The return value isn't checked, so a failed query returns whatever the array holds, 0
        // unless EGL wrote to it.
        EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
    }

    /** Destroys the context and releases the display; the object can't be used afterwards. */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Nothing is made current before the context is destroyed, so it isn't left bound to
            // this thread.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        // Fields are reset even when the display was never set up, so a second release() skips the
        // EGL calls.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }
}
