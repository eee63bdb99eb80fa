/*
 * Declares the image source the app reads from: a Surface to target, the latest-image accessor, an
 * availability listener delivered on a Handler, and the reader's size and image capacity.
 */
package app.frame;

import android.os.Handler;
import android.view.Surface;

import common.Releasable;

/**
 * Interface for {@link android.media.ImageReader}.
 */
public interface ImageReader extends Releasable {

  interface ImageAvailableListener {
    void onImageAvailable();
  }
  ImageFrame acquireLatestImage();
  void setListener(ImageAvailableListener listener, Handler handler);
  @Override
  void close();
  Surface getSurface();
  int getHeight();
  int getWidth();
  int getMaxImages();
}
