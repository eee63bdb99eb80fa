/*
 * Declares a releasable second preview target. It is configured with camera settings and a surface
 * texture, creates surfaces of requested sizes, takes a surface with a preview scale, and is
 * started and stopped by its caller. SurfaceConfig is built only through its Builder, whose
 * setters fill one instance that build returns as it is.
 */
package com.android.camera;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.camera2.CameraControl;
import common.Releasable;

public interface SecondaryPreview extends Releasable {

    void configure(SurfaceConfig surfaces);

    void startPreview();

    void stopPreview();

    Surface createPreviewSurface(int width, int height);

    Surface createSurface(int width, int height);

    void onSurfaceReady();

    void setSurface(Surface surface, int previewScale);

    /**
     * Holds the camera settings and the surface texture passed to {@link #configure}.
     */
    class SurfaceConfig {
        private CameraControl settings;
        private SurfaceTexture surfaceTexture;

        /**
         * The private constructor makes the Builder the only way to create a config.
         */
        private SurfaceConfig() {
        }

        public static class Builder {
            private SurfaceConfig config;

            public Builder() {
                config = new SurfaceConfig();
            }

            /**
             * Returns the same instance the setters fill, so with calls made after build still
             * change it.
             */
            public SurfaceConfig build() {
                return config;
            }

            public Builder withSettings(CameraControl settings) {
                config.settings = settings;
                return this;
            }

            public Builder withTexture(SurfaceTexture surface) {
                config.surfaceTexture = surface;
                return this;
            }
        }

        public CameraControl getSettings() {
            return settings;
        }

        public SurfaceTexture getTexture() {
            return surfaceTexture;
        }
    }
}
