/*
 * Callbacks marking the start and finish of a burst.
 */
package camera.burst;

public interface BurstLifecycle {
  void onStart();
  void onFinish();
}
