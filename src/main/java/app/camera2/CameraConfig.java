/*
 * Read-only description of one camera's capabilities and limits. CameraInfo builds one per camera
 * id from its CameraCharacteristics through OneCamCharImpl and caches it. CameraInfo then reads
 * getFacing, getFocalLengths, getMinimumFocusDistance and getPhysicalCameraIdsForFeature to find
 * cameras, and SessionHandle reads getPreviewSizes and getHighSpeedVideoSizes to pick a preview
 * buffer size.
 */
package app.camera2;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Capability;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import java.util.List;

import app.camera.util.ImageSize;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.DepthMode;
import range.ImageStream;

public interface CameraConfig {

    /**
     * The element type of the getFaceDetectModes list.
     */
    enum HardwareLevel {
        FULL,
        SIMPLE,
        NONE
    }

    boolean isFusionAfSupported();
    ImageSize getSuperResolutionPictureSizes();
    int getPixelFormatIndex();
    Range<Integer> getFpsRange();
    List<Integer> getAwbModes();
    String getSensorType();
    List<ImageSize> getPictureSizes(int format);
    List<String> getPhysicalCameraIds();
    /**
     * CameraInfo's MACRO search keeps the back camera with the largest value above the default's.
     */
    float getMinimumFocusDistance();
    List<HardwareLevel> getFaceDetectModes();
    int getMinExposureCompensation();
    Range<Integer> getPreviewFpsRange();
    Size getPixelArraySize();
    boolean supportsContinuousPictureAf();
    float getExposureCompensationStep();
    Range<Integer> getPostRawSensitivityBoostRange();
    Range<Long> getExposureTimeRangeNs();
    /**
     * CameraInfo compares this with == to find cameras by facing.
     */
    CameraFacing getFacing();
    byte getCameraLayout();
    boolean hasAfRegions();
    /**
     * CameraInfo takes any non-null result to mean the camera has that feature.
     */
    int[] getPhysicalCameraIdsForFeature(DepthMode feature);
    boolean supportsLogicalMultiCamera();
    ImageSize getLogicalCameraPictureSizeLimit();
    ImageSize getBsdSizeLimit();
    List<ImageSize> getOutputSizes(int format);
    /**
     * SessionHandle skips any size larger than 1920x1080.
     */
    List<ImageSize> getPreviewSizes();
    boolean hasFlash();
    int getEisFpsLimit();
    boolean supportsAfSceneChange();
    /**
     * Each pair holds a size and an fps range; SessionHandle uses only the size.
     */
    List<Pair<ImageSize, Range<Integer>>> getHighSpeedVideoSizes();
    boolean hasAeRegions();
    boolean shouldWaitForAeWhenInactive();
    boolean supportsNightTripod();
    float getMaxDigitalZoom();
    Rect getActiveArraySize();
    SizeF getPhysicalSize();
    int getSensorOrientation();
    boolean isSupportedFpsForSize(ImageSize size, Range<Integer> range);
    boolean supportsDarkVision();
    ImageStream getVendorMetadata();
    boolean supportsAutoNight();
    int getPlatformRotation();
    byte[] getCalibrationData();
    /**
     * CameraInfo uses the first element as the lens's focal length, and 0 when the list is empty.
     */
    List<Float> getFocalLengths();
    ImageSize getLogicalCropSize();
    int getMaxAeCompensation();
    List<ImageSize> getThumbnailSizes();
    Range<Integer> getSensitivityRange();
    int getYStride();
    CameraCharacteristics getCameraCharacteristics();
    SparseArray<Capability> getExtendedSceneModeCapabilities();
    boolean hasRawOutput();
    boolean supportsRawHdr();
    boolean supportsContinuousVideoAf();
}
