package camera.extension2;

import android.hardware.camera2.CaptureResult;
import android.util.Pair;
import android.util.Size;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.frame.TotalCaptureResultInfo;
import app.camera.vendor.CaptureResultParser;

/**
 * {@link CaptureResultParser} that reports default values.
 */
public class RequestExtension extends CaptureResultParser {

  /**
   * Parse the meta data with specific key.
   *
   * @param key CaptureResult key
   * @param val Value associated with the key.
   * @return Always null.
   */
  @Override
  public Pair<String, Object> parseResult(CaptureResult.Key key, Object val) {
    // Every key is left unparsed, whatever its value.
    return null;
  }

  /**
   * Get mandatory keys.
   *
   * @return An empty set.
   */
  @Override
  public Set<CaptureResult.Key> getRequiredKeys() {
    // A new set is built on each call, so a caller that changes it does not affect later calls.
    return new HashSet<>();
  }

  /**
   * Get optional keys.
   *
   * @return An empty set.
   */
  @Override
  public Set<CaptureResult.Key> getOptionalKeys() {
    // Also a fresh empty set per call.
    return new HashSet<>();
  }

  /**
   * Get supported keys.
   *
   * @return An empty set.
   */
  @Override
  public Set<CaptureResult.Key> getSupportedKeys() {
    // No key is reported as supported, so there is nothing to look up.
    return new HashSet<>();
  }

  /**
   * Get additional preview size according to picture aspect ratio.
   *
   * @param request            Meta info of Request.
   * @param pictureAspectRatio The picture aspect ratio.
   * @return Always null.
   */
  @Override
  public Pair<Size, int[]> getPreviewSize(HashMap<String, Object> request, Size pictureAspectRatio) {
    // No extra preview size is offered for any aspect ratio.
    return null;
  }

  /**
   * Get additional picture size according to picture aspect ratio.
   *
   * @param request            Meta info of Request.
   * @param pictureAspectRatio The picture aspect ratio.
   * @return Always null.
   */
  @Override
  public Pair<Size, int[]> getPictureSize(HashMap<String, Object> request, Size pictureAspectRatio) {
    // No extra picture size is offered for any aspect ratio.
    return null;
  }

  /**
   * Get additional scene mode.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public String getSceneMode(HashMap<String, Object> request) {
    return null;
  }

  /**
   * Get additional WhiteBalance info.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public String getWhiteBalance(HashMap<String, Object> request) {
    return null;
  }

  /**
   * Get the metadata value for a tag.
   *
   * @param tag    Metadata tag.
   * @param result Capture result.
   * @return Always null.
   */
  @Override
  public Object getMetadataValue(short tag, TotalCaptureResultInfo result) {
    // The tag and result are ignored.
    return null;
  }

  /**
   * Get AF mode of the current camera.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public String getAfMode(HashMap<String, Object> request) {
    return null;
  }

  /**
   * Get AE mode of the current camera.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public String getAeMode(HashMap<String, Object> request) {
    return null;
  }

  /**
   * Get the version.
   *
   * @return Always 0.
   */
  @Override
  public int getVersion() {
    // Callers comparing versions see the lowest possible value.
    return 0;
  }

  /**
   * Get scaler crop region.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public int[] getCropRegion(HashMap<String, Object> request) {
    // This is null and not an empty array, so callers must check before indexing.
    return null;
  }

  /**
   * Get zoom range of the current camera as (min, max).
   *
   * @return Always (0, 0).
   */
  @Override
  public Pair<Integer, Integer> getZoomRange() {
    // Min equals max, so the range has zero width.
    return new Pair<>(0, 0);
  }

  /**
   * Get exposure range of the current camera as (min, max).
   *
   * @return Always (0, 0).
   */
  @Override
  public Pair<Integer, Integer> getExposureRange() {
    // Same zero-width pair as the zoom range.
    return new Pair<>(0, 0);
  }

  /**
   * Get ISO range of the current camera as (min, max).
   *
   * @return Always (0, 0).
   */
  @Override
  public Pair<Integer, Integer> getIsoRange() {
    // Same zero-width pair as the zoom range.
    return new Pair<>(0, 0);
  }

  /**
   * Get focus mode of the current camera.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public String getFocusMode(HashMap<String, Object> request) {
    return null;
  }

  /**
   * Get color mode of the current camera.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public String getColorMode(HashMap<String, Object> request) {
    return null;
  }

  /**
   * Get noise mode of the current camera.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public String getNoiseMode(HashMap<String, Object> request) {
    return null;
  }

  /**
   * Get HDR mode of the current camera.
   *
   * @param request Meta info of Request.
   * @return Always null.
   */
  @Override
  public String getHdrMode(HashMap<String, Object> request) {
    return null;
  }
}
