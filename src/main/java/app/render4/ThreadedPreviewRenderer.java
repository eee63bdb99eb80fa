/*
 * Runs a PreviewRenderHandler on its own HandlerThread and chooses a crop, beautify or dual-sight
 * handler by RenderMode. Construction, setOutputSurface and close post a marker through
 * postAndWait and block until the render thread has drained everything queued before it.
 * pendingLocks records waiting keys so close can wake any waiter left behind. The other methods
 * forward to the handler after copying renderer into a local, because close can set the field to
 * null concurrently.
 */
package app.render4;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.android.camera.SecondaryPreview;

import app.camera3.CameraContext;
import app.render5.BeautifyRenderHandler;
import app.render5.CropRenderHandler;
import app.render5.DualSightRenderHandler;
import app.render5.PreviewRenderHandler;
import logging.Log2;

import trace.TraceSession;
import trace.Tracer;
import trace.Tracer2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraControl;

public class ThreadedPreviewRenderer implements SecondaryPreview {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("PRRenderer");
    private final Tracer tracer;
    /**
     * Makes close take effect only once, even if it is called repeatedly or from several threads.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Keys of postAndWait calls currently blocked; shared with releaseUnfinishedLocks.
     */
    private final HashSet<Object> pendingLocks = new HashSet<>();
    private PreviewRenderHandler renderer;
    private HandlerThread renderThread;

    public enum RenderMode {
        NORMAL,
        BEAUTIFY,
        DUAL
    }

    public ThreadedPreviewRenderer (CameraContext context, RenderMode mode, RenderOptions options) {
        tracer = Tracer2.getInstance().getTracer();
        TraceSession session = tracer.createSession(String.format("new %s", LOG_TAG)).start();
        renderThread = new HandlerThread("PRHThread");
        renderThread.start();
        Looper looper = renderThread.getLooper();
        // getLooper returns null only if the thread is no longer alive.
        if (looper == null) {
            throw new RuntimeException("why looper is null?");
        }

        switch (mode) {
            case DUAL:
                renderer = new DualSightRenderHandler(context, looper, options);
                break;
            case BEAUTIFY:
                renderer = new BeautifyRenderHandler(context, looper, options);
                break;
            case NORMAL:
            default:
                renderer = new CropRenderHandler(context, looper, options);
                break;
        }
        // The handler runs messages in order, so once the marker has run, any work the handler
        // queued during its construction has finished before listeners are registered.
        postAndWait(renderer, "PreviewRenderer");

        renderer.registerListener();
        session.stop();
    }

    /**
     * Copies the set and notifies outside the pendingLocks monitor, because postAndWait holds a
     * key before taking pendingLocks, and taking them in the opposite order could deadlock.
     */
    private void releaseUnfinishedLocks() {
        HashSet<Object> snapshot;
        synchronized (pendingLocks) {
            snapshot = new HashSet<>(pendingLocks);
            pendingLocks.clear();
        }
        Iterator<Object> iterator = snapshot.iterator();
        while (iterator.hasNext()) {
            Object lock = iterator.next();
            Log2.info(LOG_TAG, "release unfinished wait lock: " + lock);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    // Posts a marker to the handler and blocks until the handler thread has run it.
    private boolean postAndWait(Handler handler, String tag) {
        // Runtime concatenation builds a new String each call, so every call gets its own monitor
        // object.
        final String key = tag + tag.hashCode();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (key) {
                    key.notifyAll();
                }
            }
        };
        // The key is held while posting, and the runnable can only take it once wait has released
        // it, so its notifyAll cannot be lost before the wait starts.
        synchronized (key) {
             synchronized (pendingLocks) {
                 pendingLocks.add(key);
             }
             handler.post(runnable);
            try {
                // A wake from releaseUnfinishedLocks also ends here and returns true.
                key.wait();
            } catch (InterruptedException e) {
                Log2.warn(LOG_TAG, "waitDone interrupted");
                return false;
            } finally {
                synchronized (pendingLocks) {
                    pendingLocks.remove(key);
                }
            }
            return true;
        }
    }

    @Override
    public void configure(SurfaceConfig config) {
        setOutputSurface(config.getTexture());

        // When settings are supplied, a handler that implements PreviewFrameListener is also
        // registered to receive preview frames.
        if (config.getSettings() != null) {
            if (getRenderer() instanceof CameraControl.PreviewFrameListener) {
                config.getSettings().setPreviewFrameListener((CameraControl.PreviewFrameListener)getRenderer());
            }
        }
    }

    @Override
    public Surface createPreviewSurface(int width, int height) {
        PreviewRenderHandler renderer = this.renderer;
        if (renderer != null) {
            return renderer.getSecondarySurface(width, height);
        }
        return null;
    }


    public PreviewRenderHandler getRenderer() {
        return renderer;
    }

    @Override
    public void close() {
        synchronized (released) {
            if (released.getAndSet(true)) {
                return;
            }
        }

        TraceSession session = tracer.createSession(String.format("close %s", LOG_TAG)).start();

        PreviewRenderHandler renderer = this.renderer;
        if (renderer != null) {
            renderer.unregisterListener();
            // The wait after close lets the handler's queued shutdown work finish before the
            // looper quits, since quit discards pending messages.
            renderer.close();
            postAndWait(renderer, "close");
            this.renderer = null;
        }
        releaseUnfinishedLocks();
        if (renderThread != null) {
            Looper looper = renderThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            renderThread = null;
        }
        session.stop();
    }

    @Override
    public Surface createSurface(int width, int height) {
        PreviewRenderHandler renderer = this.renderer;
        if (renderer != null) {
            return renderer.getPrimarySurface(width, height);
        }
        return null;
    }

    @Override
    public void onSurfaceReady() {
        PreviewRenderHandler renderer = this.renderer;
        if (renderer != null) {
            renderer.releasePrimaryTexture();
        }
    }

    public void setOutputSurface(SurfaceTexture texture) {
        TraceSession session = tracer.createSession(String.format("set output surface %s", LOG_TAG)).start();
        PreviewRenderHandler renderer = this.renderer;
        if (renderer != null) {
            renderer.setOutputSurfaceTexture(texture);
            postAndWait(renderer, "setOutputSurface");
        }
        session.stop();
    }

    @Override
    public void startPreview() {
        PreviewRenderHandler renderer = this.renderer;
        if (renderer != null) {
            renderer.releaseOutputSurface();
        }
    }

    @Override
    public void stopPreview() {
            PreviewRenderHandler renderer = this.renderer;
            if (renderer != null) {
                renderer.releaseSecondaryTexture();
            }
    }

    @Override
    public void setSurface(Surface displaySurface, int orientation) {
        PreviewRenderHandler renderer = getRenderer();
        renderer.setDisplaySurface(displaySurface, orientation);
    }

    /**
     * Defaults: size and rotation 0, mirrored and enabled false. build returns the builder's own
     * instance, so setters called after build still change it.
     */
    public static class RenderOptions {
        private int width;
        private int height;
        private int rotation;
        private boolean mirrored = false;
        private boolean enabled = false;

        private RenderOptions() {

        }

        public boolean isMirrored() {
            return mirrored;
        }

        public int getRotation() {
            return rotation;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public static class RenderOptionsBuilder {
            private RenderOptions options = new RenderOptions();

            public RenderOptions build() {
                return options;
            }

            public RenderOptionsBuilder setMirrored(boolean mirrored) {
                options.mirrored = mirrored;
                return this;
            }

            public RenderOptionsBuilder setRotation(int rotation) {
                options.rotation = rotation;
                return this;
            }

            public RenderOptionsBuilder setSize(int width, int height) {
                options.width = width;
                options.height = height;
                return this;
            }

            public RenderOptionsBuilder setEnabled(boolean enabled) {
                options.enabled = enabled;
                return this;
            }
        }
    }
}
