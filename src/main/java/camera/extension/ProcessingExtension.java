/*
 * Metadata applier whose only override does nothing, leaving the EXIF reader, capture info and
 * sensitive-tag map untouched.
 */
package camera.extension;

import java.util.HashMap;

import app.frame.CaptureResultInfo;

import app.camera.vendor.MetadataApplier;

import exif.ExifReader;

public class ProcessingExtension extends MetadataApplier {
    @Override
    public void applyMetadata(ExifReader tiffReader, CaptureResultInfo captureResultInfo, HashMap<Integer, Object> unparsedSensitiveTagsToData) {

    }
}
