/*
 * Stand-in for the phone's GPU and compositor behind EGL window surfaces, which Robolectric does
 * not have (its EGL14 shadow hands out dummy objects and eglSwapBuffers does nothing): an app that
 * draws a camera frame with GL onto a window surface made from a Surface or SurfaceTexture and
 * swaps it, on a phone, queues that frame on the surface: its SurfaceTexture's frame-available
 * listener hears of it, and a recorder or encoder behind it takes it. Here no shader runs: a swap
 * gives the window the frame of the camera texture that the renderer drew from, as the camera
 * sent it (StandInCamera.swap), so GL-drawn previews and recordings (dual sight, cinema) show the
 * camera's view. List this shadow in @Config(shadows=...).
 */
package standin.host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import standin.camera.StandInCamera;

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
        if (window != null) {
            StandInCamera.swap(window);
        }
        return true;
    }
}
