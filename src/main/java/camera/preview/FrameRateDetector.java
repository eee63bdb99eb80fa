/*
 * Counts completed preview capture results, and on every 300th logs the frames per second since
 * the previous report, or since the first frame, then starts a new window. The first window's
 * clock starts at the first callback.
 */
package camera.preview;

import android.hardware.camera2.TotalCaptureResult;

import logging.Log2;
import logging.LogWriter;

import app.session.CaptureListener;

/** Logs the preview frame rate every 300 frames. */
public final class FrameRateDetector extends CaptureListener {
  private final LogWriter logger;
  private int frameCount;
  private long startTimeMillis;
  private boolean firstFrame;

  public FrameRateDetector(LogWriter.LoggerFactory loggerFactory) {
    this.frameCount = 0;
    this.startTimeMillis = 0;
    this.firstFrame = true;
    this.logger = loggerFactory.create(new Log2.LogTag("FrameRateDetector"));
  }

  @Override
  public void onCaptureCompleted(TotalCaptureResult result) {
    if (firstFrame) {
      firstFrame = false;
      startTimeMillis = System.currentTimeMillis();
    }
    frameCount++;
    if (frameCount % 300 == 0) {
      long endTimeMillis = System.currentTimeMillis();
      // A zero start time skips the log line but still restarts the window.
      if (startTimeMillis != 0L) {
        int delta_millis = (int)(endTimeMillis - startTimeMillis);
        // Example: 300 frames over 10000 ms gives 30.0 fps. A delta of 0 ms yields Infinity
        // through float division rather than an exception.
        float fps = (frameCount * 1000.0f)/delta_millis;
        logger.info("[Preview] fps = " + fps + " in last " + delta_millis + " millisecond.");
      }
      startTimeMillis = endTimeMillis;
      frameCount = 0;
    }
  }
}
