/*
 * Describes one frame of an image stream: format, size, timestamp, crop rectangle, and per-plane
 * buffers with pixel and row strides. close() releases the frame.
 */
package app.frame;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.List;

import common.Releasable;

/** Abstraction class for an Image Frame in a stream */
public interface ImageFrame extends Releasable {
  int getFormat();
  int getWidth();
  int getHeight();
  long getTimestamp();
  List<ImagePlane> getPlanes();
  Rect getCropRect();
  @Override
  void close();

  public interface ImagePlane {
    int getPixelStride();
    int getRowStride();
    ByteBuffer getBuffer();
  }
}
