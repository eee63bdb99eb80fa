package camera.extension2;

import java.util.HashMap;

import exif.ExifReader;
import app.frame.CaptureResultInfo;
import app.camera.vendor.MetadataApplier;

/**
 * {@link MetadataApplier} that applies no metadata.
 */
public class ProcessingExtension extends MetadataApplier {

  /**
   * Apply EXIF metadata.
   *
   * @param reader  Exif reader.
   * @param info    Capture result info.
   * @param metaMap EXIF metadata stored as a map of tag to value.
   */
  @Override
  public void applyMetadata(ExifReader reader, CaptureResultInfo info, HashMap<Integer, Object> metaMap) {

  }
}
