/*
 * Runnable that stop() and finish() post to the recorder's handler; on that looper thread it
 * cancels any running speed transition, detaches its listeners and clears the recorder's
 * speedAnimator field, only logging failures.
 */
package app.cyvitor;

import android.animation.ValueAnimator;
import android.util.Log;

 public class SpeedAnimatorCanceller implements Runnable {

  private final DirectorRecorder recorder;

  public SpeedAnimatorCanceller(DirectorRecorder recorder) {
  this.recorder = recorder;
  }

  @Override
  public void run() {
  ValueAnimator speedAnimator = recorder.speedAnimator;
  if (speedAnimator != null) {
  try {
  if (speedAnimator.isRunning()) {
  recorder.speedAnimator.cancel();
  }
  recorder.speedAnimator.removeAllUpdateListeners();
  recorder.speedAnimator.removeAllListeners();
  recorder.speedAnimator = null;
  } catch (Exception e) {
  Log.v("DirectorEngine","SpeedValueAnimator.cancel error: " + e);
  }
  }
  }
  }
