/*
 * Base for frame decorators. Every ImageFrame call goes to the delegate, and subclasses override
 * only what they change. equals and hashCode go through this object's getters, so overriding
 * getTimestamp, for instance, also changes equality and hashing.
 */
package app.frame;

import android.graphics.Rect;

import java.util.List;

/** #wrapper: delegates the {@link ImageFrame} interface. */
public abstract class ImageFrameWrapper implements ImageFrame {
  final private ImageFrame delegate;

  public ImageFrameWrapper(ImageFrame delegate) {
    this.delegate = delegate;
  }

  @Override
  public long getTimestamp() {
    return delegate.getTimestamp();
  }

  @Override
  public List<ImagePlane> getPlanes() {
    return delegate.getPlanes();
  }

  @Override
  public Rect getCropRect() {
    return delegate.getCropRect();
  }

  @Override
  public void close() {
    delegate.close();
  }

  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    } else if (!(other instanceof ImageFrame)) {
      return false;
    }
    ImageFrame that = (ImageFrame) other;
    // Accepts any ImageFrame, wrapped or not, that has the same format, size and timestamp.
    return that.getFormat() == this.getFormat()
        && that.getWidth() == this.getWidth()
        && that.getHeight() == this.getHeight()
        && that.getTimestamp() == this.getTimestamp();
  }

  @Override
  public int hashCode() {
    return com.google.common.base.Objects.hashCode(getFormat(), getWidth(), getHeight(), getTimestamp());
  }

  @Override
  public int getFormat() {
    return delegate.getFormat();
  }

  @Override
  public int getHeight() {
    return delegate.getHeight();
  }

  @Override
  public int getWidth() {
    return delegate.getWidth();
  }

  @Override
  public String toString() {
    return com.google.common.base.MoreObjects.toStringHelper(this)
        .add("timestamp", getTimestamp())
        .add("width", getWidth())
        .add("height", getHeight())
        .toString();
  }

}
