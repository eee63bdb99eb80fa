package gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.view.Surface;

import app.core.ThreadPool;
import app.filter.CameraPipeline;
import app.filter.FilterPreset;
import app.render3.GlShaderUtils;
import callback.PreviewListener;
import logging.Logger2;

/**
 * The colour filter engine over a {@link CameraPipeline}: camera frames arrive on its own
 * SurfaceTexture and are drawn on the pipeline's render thread, through the filter preset to the
 * output (preview) surface and through the recording preset to the recorder's surface, which the
 * callers hand over as the "display" surface.
 */
public class GlRenderer {
    private static final String TAG = "GlRenderer";

    private final CameraPipeline pipeline = new CameraPipeline();
    private Handler handler;
    // The render thread's name at prepare: a later renderer's init renames the pipeline's thread.
    private String threadName;
    private PreviewListener listener;

    public void setContext(Context context) {
        pipeline.initWithContext(context);
    }

    /** The preset of the frames drawn to the output (preview) surface. */
    public void setFilter(FilterPreset preset) {
        synchronized (pipeline) {
            pipeline.filter = preset;
            pipeline.filterType = preset.getType();
        }
    }

    /** The orientation of the frames drawn to the output (preview) surface. */
    public void setRotation(int rotation) {
        synchronized (pipeline) {
            pipeline.frameOrientation = rotation;
        }
    }

    /** The size of the camera frames. */
    public void setSize(int width, int height) {
        synchronized (pipeline) {
            pipeline.frameWidth = width;
            pipeline.frameHeight = height;
            pipeline.previewWidth = width;
            pipeline.previewHeight = height;
        }
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
        pipeline.fpsListener = listener;
    }

    /**
     * Starts the render thread, sets up EGL and the filter textures there, and makes the
     * SurfaceTexture the camera draws into; the listener gets it from the render thread.
     */
    public void prepare() {
        threadName = CameraPipeline.threadName;
        handler = ThreadPool.getHandler(threadName);
        handler.post(() -> {
            // With no frame received yet, a pass of the texture runnable only initializes.
            pipeline.textureRunnable.run();
            GLES20.glGenTextures(1, pipeline.previewTexture, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, pipeline.previewTexture[0]);
            GlShaderUtils.checkGlError("glBindTexture");
            SurfaceTexture texture = new SurfaceTexture(pipeline.previewTexture[0]);
            synchronized (pipeline) {
                pipeline.surfaceTexture = texture;
            }
            Logger2.debug(TAG, "prepare:: texture: " + pipeline.previewTexture[0]);
            if (listener != null) {
                listener.onSurfaceTextureCreated(texture);
            }
        });
    }

    /** Starts drawing, with the preview rate measured afresh. */
    public void start() {
        synchronized (pipeline) {
            pipeline.fpsIndex = 0;
            pipeline.running = true;
        }
    }

    /** The preview surface (the screen's texture). */
    public void setOutputSurface(Surface surface, int width, int height) {
        synchronized (pipeline) {
            pipeline.surface = surface;
            pipeline.surfaceWidth = width;
            pipeline.surfaceHeight = height;
        }
    }

    /** The recorder's surface, with the preset and orientation of the frames written to it. */
    public void setDisplaySurface(Surface surface, int width, int height, FilterPreset preset,
            int orientation) {
        synchronized (pipeline) {
            pipeline.encoderSurface = surface;
            pipeline.saveWidth = width;
            pipeline.saveHeight = height;
            pipeline.filterForSave = preset;
            pipeline.encoderOrientation = orientation;
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        synchronized (pipeline) {
            return pipeline.surfaceTexture;
        }
    }

    public void onPreviewStarted() {
        synchronized (pipeline) {
            pipeline.previewEnabled = true;
        }
    }

    /** A new camera frame is on the SurfaceTexture: draws it on the render thread. */
    public void drawFrame() {
        synchronized (pipeline) {
            pipeline.frameReceived = true;
        }
        if (handler != null) {
            handler.post(pipeline.textureRunnable);
        }
    }

    /** Stops drawing and frees the GL objects, the SurfaceTexture and the render thread. */
    public void release() {
        synchronized (pipeline) {
            pipeline.running = false;
        }
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(pipeline.textureRunnable);
        final String name = threadName;
        handler.post(() -> {
            pipeline.deleteTextures(pipeline.textures);
            pipeline.previewRenderer.tearDown();
            pipeline.saveRenderer.tearDown();
            if (pipeline.eglWindow != null) {
                pipeline.eglWindow.release();
                pipeline.eglWindow = null;
            }
            if (pipeline.surfaceTexture != null) {
                pipeline.surfaceTexture.release();
            }
            ThreadPool.release(name);
        });
    }
}
