package callback;

import android.graphics.SurfaceTexture;

/**
 * What a colour filter engine reports: the texture the camera is to draw into, the measured
 * preview rate, and each frame put on the display and on the output surface.
 */
public interface PreviewListener {
    void onSurfaceTextureCreated(SurfaceTexture texture);

    void onPreviewFps(float fps);

    void onPreviewFrame(long timestamp);

    void onSaveFrame(long timestamp);
}
