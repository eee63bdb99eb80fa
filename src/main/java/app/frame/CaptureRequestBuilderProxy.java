/*
 * Wraps a platform capture request builder, forwarding targets, tags and build, and keeps invalid
 * key values from throwing at callers.
 */
package app.frame;

import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import logging.Log2;

/** #wrapper: around {@link CaptureRequest.Builder} */
public class CaptureRequestBuilderProxy {
  final private static Log2.LogTag TAG = new Log2.LogTag("CapReqBuilderProxy");

  private final CaptureRequest.Builder builder;

  public CaptureRequestBuilderProxy(CaptureRequest.Builder builder) {
    this.builder = builder;
  }

  public void addTarget(Surface target) {
    builder.addTarget(target);
  }

  public CaptureRequest build() {
    return builder.build();
  }

  /**
   * An IllegalArgumentException from the builder is logged and not rethrown. The caller carries
   * on, and a later build() runs with no error reaching it.
   */
  public <T> void setKey(CaptureRequest.Key<T> key, T value) {
    try {
      builder.set(key, value);
    } catch (IllegalArgumentException e) {
      Log2.error(TAG, "CaptureRequest.Builder set error: " + e);
    }
  }

  public void setTag(Object tag) {
    builder.setTag(tag);
  }
}
