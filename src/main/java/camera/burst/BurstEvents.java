/*
 * Callbacks for each burst frame by index and for burst completion.
 */
package camera.burst;

public interface BurstEvents {
  void onFrame(int frameIndex);
  void onDone();
}
