package app.camera.util;

/**
 * The three sensor values that make up one exposure: ISO, post-RAW sensitivity boost and exposure
 * time in nanoseconds.
 */
public class EVInfo {
  public final int iso;
  public final int postRawSensitivityBoost;
  public final long exposureTime;

  public EVInfo(int iso, int postRawSensitivityBoost, long exposureTime) {
    this.iso = iso;
    this.postRawSensitivityBoost = postRawSensitivityBoost;
    this.exposureTime = exposureTime;
  }

  @Override
  public String toString() {
    return "iso = " + iso + ", postRawSensitivityBoost = " + postRawSensitivityBoost
        + ", exposureTime = " + exposureTime;
  }
}
