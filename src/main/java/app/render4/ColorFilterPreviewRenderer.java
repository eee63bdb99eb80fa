/*
 * Applies a color lookup filter to camera preview frames through a GlRenderer. The constructor
 * configures and starts the renderer, and its frame callback wraps the renderer's SurfaceTexture
 * in a Surface to complete surfaceFuture, which getOutputSurface and createSurface block on. Each
 * frame arrival then triggers drawFrame under the shared lock. When GPU rendering is enabled, the
 * filtered output goes into a ThreadedPreviewRenderer surface, and that renderer draws to the
 * display. chooseLut picks the filter from settings at construction, in setSurface and on each
 * change to one of three cinema preferences; close unregisters, cancels the future and releases
 * everything.
 */
package app.render4;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.android.camera.SecondaryPreview;
import com.google.common.util.concurrent.SettableFuture;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraContext;
import app.camera.defaults.SettingsStore;
import logging.Log2;
import gl.GlRenderer;
import callback.PreviewListener;
import app.filter.FilterPreset;

public class ColorFilterPreviewRenderer implements SecondaryPreview, SurfaceTexture.OnFrameAvailableListener, SettingsStore.PreferenceListener {

    /**
     * Indexed by the pref_cinema_filter_level setting: level 3 selects WHIMSICAL_STD, while an
     * out-of-range level such as 9 or -1 falls back to index 0, CINE709_STD.
     */
    private static final FilterPreset[] FILTERS = {
            FilterPreset.CINE709_STD,
            FilterPreset.NORDIC_STD,
            FilterPreset.RETRO_STD,
            FilterPreset.WHIMSICAL_STD,
            FilterPreset.NATURE_STD,
            FilterPreset.MONOCHROME_STD,
            FilterPreset.MATERA_STD};
    private final Log2.LogTag log = new Log2.LogTag("ColorFilterPreviewRenderer");
    /**
     * Parsed from a resource string, so a non-numeric resource makes the constructor throw
     * NumberFormatException.
     */
    private final int defaultLevel;
    /**
     * Guards glRenderer and surfaceFuture across the constructor, GL callbacks, frame listener,
     * settings listener and close, so none of them sees a half-built or released renderer.
     */
    private final Object lock = new Object();
    private final CameraContext cameraHost;
    private int width;
    private int height;
    private int rotation;
    private SurfaceTexture inputTexture;
    private ThreadedPreviewRenderer previewRenderer;
    private GlRenderer glRenderer;
    private String filterType;
    /**
     * Completed by onSurfaceTextureCreated; close cancels it so a caller blocked in
     * getOutputSurface returns null instead of waiting forever.
     */
    private SettableFuture<Surface> surfaceFuture = SettableFuture.create();

    public ColorFilterPreviewRenderer(CameraContext cameraHost, int width, int height, int rotation,
                                      boolean enableGpuRender) {
        this.cameraHost = cameraHost;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.defaultLevel = Integer.parseInt(cameraHost.getContext()
                .getString(R.string.pref_cinema_filter_level_default));
        // The threaded renderer writes into inputTexture, and in setSurface the GL renderer's
        // display target becomes that renderer's surface.
        if (enableGpuRender) {
            previewRenderer = new ThreadedPreviewRenderer(
                    cameraHost, ThreadedPreviewRenderer.RenderMode.NORMAL,
                    new ThreadedPreviewRenderer.RenderOptions.RenderOptionsBuilder()
                            .setSize(width, height)
                            .setRotation(rotation)
                            .setEnabled(true)
                            .build());
            inputTexture = new SurfaceTexture(false);
            previewRenderer.setOutputSurface(inputTexture);
        }
        // All setters run before prepare and start while the lock is held; callbacks also take the
        // lock, so they block until setup is complete.
        synchronized (lock) {
            glRenderer = new GlRenderer();
            glRenderer.setContext(cameraHost.getContext());
            glRenderer.setFilter(chooseLut(cameraHost.getSettings(), true));
            glRenderer.setRotation(rotation);
            glRenderer.setSize(width, height);
            glRenderer.setListener(frameCallback);
            glRenderer.prepare();
            glRenderer.start();
        }
        // Registered last and removed first in close, so preference changes only reach a
        // constructed renderer.
        cameraHost.getSettings().addListener(this);
    }

    /**
     * Also records filterType as a side effect. With h_log and lut_color both on, the preview call
     * (true) gives CINE709_STD, but setSurface passes false and gets LOG_FORMAT.
     */
    private FilterPreset chooseLut(SettingsStore settings,
                                   boolean choosePreviewLut) {
        FilterPreset lut;
        if (settings.getBoolean("default_scope", "pref_cinema_h_log")) {
            filterType = "CINEMA_LOG_TYPE";
            if (settings.getBoolean("default_scope", "pref_cinema_lut_color") && choosePreviewLut) {
                lut = FilterPreset.CINE709_STD;
            } else {
                lut = FilterPreset.LOG_FORMAT;
            }
        } else {
            filterType = "CINEMA_TYPE";
            int lutIndex = settings.getInteger("default_scope", "pref_cinema_filter_level",
                    defaultLevel);
            if (lutIndex < 0 || lutIndex >= FILTERS.length) lutIndex = 0;
            lut = FILTERS[lutIndex];
        }
        return lut;
    }

    private PreviewListener frameCallback = new PreviewListener() {
        @Override
        public void onSaveFrame(long timestamp) {
        }

        @Override
        public void onSurfaceTextureCreated(SurfaceTexture texture) {
            synchronized (lock) {
                if (glRenderer == null) {
                    return;
                }
                // The buffer is sized to the constructor's width and height before it is wrapped,
                // so producers write frames at that size.
                texture.setDefaultBufferSize(width, height);
                texture.setOnFrameAvailableListener(ColorFilterPreviewRenderer.this);
                Surface surface = new Surface(texture);
                // Unblocks getOutputSurface; a later set on an already completed or cancelled
                // future has no effect.
                surfaceFuture.set(surface);
            }
        }

        @Override
        public void onPreviewFps(float v) {

        }

        @Override
        public void onPreviewFrame(long timestamp) {

        }
    };

    public String getFilterType() {
        return filterType;
    }

    @Override
    public void configure(SurfaceConfig config) {
        synchronized (lock) {
            if (glRenderer != null) {
                // For rotation 90 with width 1920 and height 1080, the output surface is given
                // 1080x1920; rotations 0 and 180 keep 1920x1080.
                if (rotation % 180 == 0) {
                    Log2.info(log, "Original height and width for openGL renderer");
                    glRenderer.setOutputSurface(new Surface(config.getTexture()), width, height);
                } else {
                    Log2.info(log, "Swap height and width only for openGL");
                    glRenderer.setOutputSurface(new Surface(config.getTexture()), height, width);
                }
            }
        }
    }

    @Override
    public Surface createPreviewSurface(int width, int height) {
        return null;
    }

    @Override
    public Surface createSurface(int width, int height) {
        return getOutputSurface();
    }

    @Override
    public void close() {
        // Order under the lock: cancel the future, detach the frame listener so no drawFrame races
        // the release, release the GL renderer, then the threaded renderer, then its input
        // texture.
        cameraHost.getSettings().removeListener(this);
        synchronized (lock) {
            surfaceFuture.cancel(true);
            if (glRenderer != null) {
                SurfaceTexture texture = glRenderer.getSurfaceTexture();
                if (texture != null) {
                    texture.setOnFrameAvailableListener(null);
                }
                glRenderer.release();
                glRenderer = null;
            }
            if (previewRenderer != null) {
                previewRenderer.close();
                previewRenderer = null;
            }
            if (inputTexture != null) {
                inputTexture.release();
                inputTexture = null;
            }
        }
    }

    @Override
    public void onSurfaceReady() {

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            if (glRenderer != null) {
                glRenderer.drawFrame();
            }
        }
    }

    @Override
    public void startPreview() {
        synchronized (lock) {
            if (glRenderer != null) {
                glRenderer.onPreviewStarted();
            }
        }
        if (previewRenderer != null) {
            previewRenderer.startPreview();
        }
    }

    @Override
    public void stopPreview() {

    }

    @Override
    public void setSurface(Surface displaySurface, int orientation) {
        synchronized (lock) {
            if (glRenderer != null) {
                Surface previewSurface = previewRenderer == null ? displaySurface :
                        previewRenderer.createSurface(width, height);
                // Passes false to chooseLut, so in log mode the display path gets LOG_FORMAT even
                // when the preview filter is CINE709_STD.
                glRenderer.setDisplaySurface(previewSurface, width, height,
                        chooseLut(cameraHost.getSettings(), false), orientation);
            }
        }
        // Runs outside the lock, after the GL renderer has its target.
        if (previewRenderer != null) {
            previewRenderer.setSurface(displaySurface, orientation);
        }
    }

    /**
     * Blocks until the GL surface exists; returns null if the future was cancelled, the wait was
     * interrupted or the computation failed.
     */
    public Surface getOutputSurface() {
        try {
            return surfaceFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPreferenceChanged(SettingsStore settings, String key) {
        // Only these three keys affect the filter; other preference changes are ignored.
        if ("pref_cinema_h_log".equals(key) || "pref_cinema_lut_color".equals(key) || "pref_cinema_filter_level".equals(key)) {
            synchronized (lock) {
                if (glRenderer != null) {
                    glRenderer.setFilter(chooseLut(settings, true));
                }
            }
        }
    }
}
