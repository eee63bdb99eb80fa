/*
 * Wraps a platform Image as an ImageFrame. The constructor snapshots format, size, timestamp and
 * plane descriptors, so those getters read cached fields and keep working after close(). Only the
 * crop rectangle is read live, under a lock shared with close(), so a read and a close cannot
 * interleave. Equality and hashing use format, width, height and timestamp. As a result, frames
 * from different ImageFrame implementations with the same four values compare equal.
 */
package app.frame;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * #wrapper: implementation of {@link ImageFrame} interface
 */
public class ImageFrameImpl implements ImageFrame {
  /**
   * Guards cropRect and the image against concurrent getCropRect and close calls.
   */
  private final Object lock = new Object();
  private final long timestamp;
  private final int format;
  private final int width;
  private final int height;
  private final Image image;
  private final com.google.common.collect.ImmutableList<ImagePlane> planes;
  /**
   * Last crop rect read from the image. It stays null until the first successful read.
   */
  private Rect cropRect;

  public ImageFrameImpl(Image image) {
    this.image = image;
    format = image.getFormat();
    width = image.getWidth();
    height = image.getHeight();
    timestamp = image.getTimestamp();
    Image.Plane[] planesArray = image.getPlanes();
    // A null plane array becomes an empty list, so getPlanes never returns null.
    if (planesArray == null) {
      planes = com.google.common.collect.ImmutableList.of();
    } else {
      List<ImagePlane> planes = new ArrayList<>(planesArray.length);
      for (int i = 0; i < planesArray.length; i++) {
        planes.add(new ImagePlaneImpl(planesArray[i]));
      }
      this.planes = com.google.common.collect.ImmutableList.copyOf(planes);
    }
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public List<ImagePlane> getPlanes() {
    return planes;
  }

  @Override
  public Rect getCropRect() {
    synchronized (lock) {
      try {
        // Once the image is closed, the platform call throws IllegalStateException. The catch then
        // returns the previous value, which is null if no read succeeded before the close.
        cropRect = image.getCropRect();
      } catch (IllegalStateException e) {
        // the image can no longer be read: keep the last known crop rect
      }
      return cropRect;
    }
  }

  @Override
  public void close() {
    synchronized (lock) {
      image.close();
    }
  }

  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    } else if (!(other instanceof ImageFrame)) {
      return false;
    }
    ImageFrame that = (ImageFrame) other;
    // Example: two frames with the same format, a size of 640 by 480 and timestamp 1000 are equal
    // even if their pixel data differ.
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
  public String toString() {
    return com.google.common.base.MoreObjects.toStringHelper(this)
        .add("format", getFormat())
        .add("timestamp", getTimestamp())
        .add("width", getWidth())
        .add("height", getHeight())
        .toString();
  }

  @Override
  public int getFormat() {
    return format;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  /**
   * Reads a plane's strides and buffer object once, at construction time.
   */
  public class ImagePlaneImpl implements ImagePlane {
    final private int pixelStride;
    final private int rowStride;
    final private ByteBuffer buffer;

    public ImagePlaneImpl(Image.Plane plane) {
      pixelStride = plane.getPixelStride();
      rowStride = plane.getRowStride();
      buffer = plane.getBuffer();
    }

    @Override
    public int getPixelStride() {
      return pixelStride;
    }

    @Override
    public int getRowStride() {
      return rowStride;
    }

    @Override
    public ByteBuffer getBuffer() {
      return buffer;
    }
  }
}
