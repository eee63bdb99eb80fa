package app.render3;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.HashMap;

import logging.Logger2;

/**
 * An EGL context with an offscreen pbuffer and a window surface per output surface (a Surface or
 * SurfaceTexture), made when first used. The context is recordable, so a video encoder's input
 * surface can be an output. All calls must come from the thread that renders.
 */
public class EglWindow {
    private static final String TAG = "EglWindow";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface pbuffer = EGL14.EGL_NO_SURFACE;
    private final HashMap<Object, EGLSurface> windows = new HashMap<>();

    private void ensureContext() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            return;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0);
        config = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        Logger2.debug(TAG, "ensureContext:: context: " + context);
    }

    /**
     * Makes the offscreen surface width x height (at least 1x1) and makes it current, so GL calls
     * work before any window exists.
     */
    public void setSize(int width, int height) {
        ensureContext();
        if (pbuffer != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, pbuffer);
        }
        int[] attribs = {
                EGL14.EGL_WIDTH, Math.max(1, width),
                EGL14.EGL_HEIGHT, Math.max(1, height),
                EGL14.EGL_NONE
        };
        pbuffer = EGL14.eglCreatePbufferSurface(display, config, attribs, 0);
        bindContext();
    }

    /** Makes the window surface of surface unless it exists. */
    public void create(Object surface) {
        ensureContext();
        if (!windows.containsKey(surface)) {
            int[] attribs = {EGL14.EGL_NONE};
            windows.put(surface, EGL14.eglCreateWindowSurface(display, config, surface, attribs, 0));
        }
    }

    public void makeCurrent(Object surface) {
        if (surface == null) {
            bindContext();
            return;
        }
        create(surface);
        EGLSurface window = windows.get(surface);
        EGL14.eglMakeCurrent(display, window, window, context);
    }

    public void swapBuffers(Object surface) {
        EGLSurface window = windows.get(surface);
        if (window != null) {
            EGL14.eglSwapBuffers(display, window);
        }
    }

    /** The time, in nanoseconds, that the next frame swapped to surface is stamped with. */
    public void setPresentationTime(long nanos, Object surface) {
        EGLSurface window = windows.get(surface);
        if (window != null) {
            EGLExt.eglPresentationTimeANDROID(display, window, nanos);
        }
    }

    /** Makes the offscreen surface current. */
    public void bindContext() {
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context);
    }

    public void unbindContext() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
    }

    public void release() {
        if (display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        unbindContext();
        for (EGLSurface window : windows.values()) {
            EGL14.eglDestroySurface(display, window);
        }
        windows.clear();
        if (pbuffer != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, pbuffer);
            pbuffer = EGL14.EGL_NO_SURFACE;
        }
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
