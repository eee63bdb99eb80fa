/*
 * Base for image reader decorators. Every ImageReader call, including toString, is forwarded to
 * the wrapped reader, so subclasses override just the calls they change.
 */
package app.frame;

import android.os.Handler;
import android.view.Surface;

/** #wrapper: delegates the {@link ImageReader} interface */
public abstract class ImageReaderWrapper implements ImageReader {
  final private ImageReader reader;

  public ImageReaderWrapper(ImageReader reader) {
    this.reader = reader;
  }

  @Override
  public ImageFrame acquireLatestImage() {
    return reader.acquireLatestImage();
  }

  @Override
  public void setListener(ImageAvailableListener listener, Handler handler) {
    reader.setListener(listener, handler);
  }

  @Override
  public void close() {
    reader.close();
  }

  @Override
  public Surface getSurface() {
    return reader.getSurface();
  }

  @Override
  public int getHeight() {
    return reader.getHeight();
  }

  @Override
  public int getWidth() {
    return reader.getWidth();
  }

  @Override
  public int getMaxImages() {
    return reader.getMaxImages();
  }


  @Override
  public String toString() {
    return reader.toString();
  }
}
