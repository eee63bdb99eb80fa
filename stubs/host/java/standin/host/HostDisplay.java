/*
 * Stand-in for the phone's display compositor, which Robolectric does not have: a TextureView gets
 * its SurfaceTexture when the system first draws it with hardware layers, and its listener hears
 * onSurfaceTextureAvailable. Under Robolectric nothing draws with hardware layers, so the host calls
 * attachTextures after the looper runs: every laid out, shown TextureView without a texture gets a
 * new SurfaceTexture and its listener is told, as on a phone; each frame a camera sends to that
 * texture then reaches the listener's onSurfaceTextureUpdated on the main thread, as when the
 * system draws the new frame (ShadowHostTextureView draws it in the view). The display is a
 * 1080x2400 xxhdpi phone screen (the qualifiers in robolectric.properties). install() has the
 * window manager place each window as a phone's does, at its requested size and gravity (a dialog
 * in the middle of the screen): Robolectric puts every window at the top left corner otherwise.
 */
package standin.host;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

public final class HostDisplay {
    private HostDisplay() {}

    public static void install() {
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
    }

    /** Gives the shown TextureViews under root their SurfaceTexture; true if any got one. */
    public static boolean attachTextures(View root) {
        boolean attached = false;
        if (root instanceof TextureView && root.isShown() && root.getWidth() > 0 && root.getHeight() > 0) {
            TextureView view = (TextureView) root;
            if (view.getSurfaceTexture() == null) {
                SurfaceTexture texture = new SurfaceTexture(false);
                texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
                view.setSurfaceTexture(texture);
                texture.setOnFrameAvailableListener(t -> {
                    if (view.getSurfaceTextureListener() != null && view.getSurfaceTexture() == t) {
                        view.getSurfaceTextureListener().onSurfaceTextureUpdated(t);
                    }
                }, new Handler(Looper.getMainLooper()));
                if (view.getSurfaceTextureListener() != null) {
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                }
                attached = true;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                attached |= attachTextures(group.getChildAt(i));
            }
        }
        return attached;
    }
}
