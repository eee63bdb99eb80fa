/*
 * Declares a releasable target that takes the video and preview sizes and provides a Surface.
 */
package app.camera.module;

import android.view.Surface;

import app.camera.util.ImageSize;

import common.Releasable;

public interface VideoPreviewTarget extends Releasable {
    void setVideoSize(ImageSize videoSize);
    void setPreviewSize(ImageSize previewSize);
    Surface getSurface();
}
