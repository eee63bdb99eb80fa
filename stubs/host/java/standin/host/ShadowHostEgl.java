/*
 * Stand-in for the phone's GPU and compositor behind EGL window surfaces, which Robolectric does
 * not have (its EGL14 shadow hands out dummy objects and eglSwapBuffers does nothing): an app that
 * draws a camera frame with GL onto a window surface made from a Surface or SurfaceTexture and
 * swaps it, on a phone, queues that frame on the surface's SurfaceTexture, whose frame-available
 * listener then hears of it. Here a swap passes the frame through as drawn: the SurfaceTexture
 * behind the window's surface gets frame-available (no pixels are drawn). List this shadow in
 * @Config(shadows=...).
 */
package standin.host;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class ShadowHostEgl extends ShadowEGL14 {
    // Robolectric's EGLSurfaces all share one handle (and so are equal), hence by identity.
    private static final Map<EGLSurface, Object> windows = new IdentityHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                      int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
        synchronized (windows) {
            windows.put(surface, window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window;
        synchronized (windows) {
            window = windows.get(surface);
        }
        SurfaceTexture texture = window instanceof SurfaceTexture ? (SurfaceTexture) window
                : window instanceof Surface ? ShadowHostSurface.textureOf((Surface) window) : null;
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
        return true;
    }
}
