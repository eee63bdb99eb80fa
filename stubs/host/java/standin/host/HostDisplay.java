/*
 * Stand-in for the phone's display compositor, which Robolectric does not have: a TextureView gets
 * its SurfaceTexture when the system first draws it with hardware layers, and its listener hears
 * onSurfaceTextureAvailable. Under Robolectric nothing draws with hardware layers, so the host calls
 * attachTextures after the looper runs: every laid out, shown TextureView without a texture gets a
 * new SurfaceTexture and its listener is told, as on a phone; each frame a camera sends to that
 * texture then reaches the listener's onSurfaceTextureUpdated on the main thread, as when the
 * system draws the new frame (ShadowHostTextureView draws it in the view). Robolectric's windows
 * have no surface, so nothing draws their views: drawFrame, called as the clock passes in StartApp
 * and in the tests (FirstStart.pass), draws each shown window that changed, once a display frame,
 * as a phone's renderer does. Both pause Robolectric's Choreographer first, so that frames come as
 * the clock passes them: a running one moves the clock on for each frame asked for, and a drawn
 * AnimatedVectorDrawable that restarts itself (cinema's rotation hint) would hold an idle of the
 * looper for ever. The display is a
 * 1080x2400 xxhdpi phone screen (the qualifiers in robolectric.properties). install() has the
 * window manager place each window as a phone's does, at its requested size and gravity (a dialog
 * in the middle of the screen): Robolectric puts every window at the top left corner otherwise.
 */
package standin.host;

import android.graphics.Picture;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class HostDisplay {
    private static final long FRAME_MS = 16;
    private static long drawnAt = -FRAME_MS;
    private static final Set<View> drawn = Collections.newSetFromMap(new WeakHashMap<>());
    // Whether drawFrame is drawing: a TextureView then draws no frame (ShadowHostTextureView), as the
    // compositor, not the window's drawing, puts the texture's pixels on the screen.
    static boolean framing;

    private HostDisplay() {}

    public static void install() {
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
    }

    /**
     * Once a display frame of the clock has passed since the last, draws each shown window that
     * changed since it was drawn (or was never drawn) into a Picture, so that what views work out
     * while drawing (onDraw's bounds, computeScroll's steps) follows the clock, and a view that
     * invalidates itself again is drawn on the next frame.
     */
    public static void drawFrame() {
        long now = SystemClock.uptimeMillis();
        if (now >= drawnAt && now - drawnAt < FRAME_MS) {
            return;
        }
        drawnAt = now;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow() && root.getWidth() > 0
                    && (root.isDirty() || drawn.add(root))) {
                Picture picture = new Picture();
                framing = true;
                try {
                    root.draw(picture.beginRecording(root.getWidth(), root.getHeight()));
                } finally {
                    framing = false;
                }
                picture.endRecording();
            }
        }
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
