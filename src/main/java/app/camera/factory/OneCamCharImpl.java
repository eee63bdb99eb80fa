/*
 * Answers capability questions for one camera by reading a single CameraCharacteristics object. It
 * combines standard camera2 keys, device-specific vendor keys, and a SensorRangeProvider from
 * SensorRangeProviderFactory that supplies some frame-rate, exposure and orientation values. The
 * characteristics and the provider are fixed at construction and shared by every query, and no
 * other state is kept, so the methods can be called in any order. Vendor-key reads sit in
 * try/catch blocks that log and fall back to a default such as false, null, 0, an empty list or a
 * fixed number. Several answers build on others: the continuous-AF checks use hasAfRegions, the
 * AE-compensation bounds use hasAeCompensation, and hasRawOutput uses getRawSizes.
 */
package app.camera.factory;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Capability;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import vendortags.CameraVendorKeys;

import logging.Log2;

import camera.focus.LensDistanceRange;

import range.ImageStream;

import app.camera2.CameraConfig;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.DepthMode;

import app.camera.util.ImageSize;

import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import app.camera.vendor.SensorRangeProvider;
import app.camera.vendor.SensorRangeProviderFactory;

/**
 * Requires API level 21, where the camera2 classes used throughout first appear.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OneCamCharImpl implements CameraConfig {
    private static final Log2.LogTag LOG = new Log2.LogTag("OneCamCharImpl");

    private final CameraCharacteristics characteristics;
    /**
     * Created once per instance by the factory and used by every delegating method, each of which
     * passes it the same characteristics.
     */
    private final SensorRangeProvider charHelper;

    public OneCamCharImpl(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
        this.charHelper = SensorRangeProviderFactory.create();
    }

    @Override
    public boolean isFusionAfSupported() {
        try {
            // A missing key makes get return null, and unboxing null into boolean throws
            // NullPointerException, which the catch turns into false.
            return characteristics.get(CameraVendorKeys.fusionAfSupport);
        } catch (Exception ex) {
            Log2.e(LOG, "Unable to get FUSION_AF_SUPPORT: ", ex);
            return false;
        }
    }

    @Override
    public ImageSize getSuperResolutionPictureSizes() {
        try {
            int[] size = characteristics.get(CameraVendorKeys.superResolutionPictureSizes);
            if(size != null){
                // The vendor array is read as width at index 0 and height at index 1. An array
                // shorter than two throws ArrayIndexOutOfBoundsException, which is logged and ends
                // in null; the other vendor size getters follow the same pattern.
                return new ImageSize(size[0], size[1]);
            }
        } catch (Exception e) {
            Log2.e(LOG, "getSupportedSuperResolutionPictureSizes error : " + e);
        }
        return null;
    }


    @Override
    public int getPixelFormatIndex(){
        return charHelper.getSensorOrientation(characteristics);
    }

    @Override
    public Range<Integer> getFpsRange(){
        return charHelper.getFpsRange(characteristics);
    }


    @Override
    public List<Integer> getAwbModes() {
        // Ints.asList returns a fixed-size list view over the int array, so adding or removing
        // throws UnsupportedOperationException. A missing key passes null, which Ints.asList
        // rejects with NullPointerException.
        return Ints.asList(characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES));
    }

    @Override
    public String getSensorType() {
        try {
            return String.valueOf(characteristics.get(CameraVendorKeys.sensorType));
        } catch (Exception ex) {
            Log2.e(LOG, "Unable to get sensor type", ex);
            return null;
        }
    }


    @Override
    public List<ImageSize> getPictureSizes(int format) {
        StreamConfigurationMap sm;
        try {
            sm = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            // Soft fail
            Log2.e(LOG, "Unable to obtain picture sizes.", e);
            // Returns a new empty list so callers can iterate the result without a null check.
            return new ArrayList<>(0);
        }
        // High-resolution sizes come first, then the regular output sizes. camera2 reports these
        // as separate sets, so the result is their concatenation in that order.
        List<ImageSize> returnSizes = new ArrayList<>();
        for (Size size : sm.getHighResolutionOutputSizes(format)) {
            returnSizes.add(new ImageSize(size));
        }
        for (Size size : sm.getOutputSizes(format)) {
            returnSizes.add(new ImageSize(size));
        }
        return returnSizes;
    }

    @Override
    public List<String> getPhysicalCameraIds() {
        try {
            Set<String> physicalCameraId = characteristics.getPhysicalCameraIds();
            // Copies the set into a new mutable list whose order follows the set's iteration
            // order.
            return new ArrayList<>(physicalCameraId);
        } catch (Exception ex) {
            Log2.e(LOG, "Exception in getPhysicalCameraIds: ", ex);
            return null;
        }
    }

    @Override
    public float getMinimumFocusDistance() {
        Float minimumLens = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A missing value reports 0, the same value camera2 uses for a fixed-focus lens.
        return minimumLens == null ? 0f : minimumLens;
    }

    @Override
    public List<HardwareLevel> getFaceDetectModes() {
        int[] faceDetectModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        // Maps each platform constant to a HardwareLevel: FULL to FULL, SIMPLE to SIMPLE and OFF
        // to NONE. Values matching none of them are dropped, so the list can be shorter than the
        // array; for example {0, 1} gives [NONE, SIMPLE].
        List<HardwareLevel> faceDetectLevels = new ArrayList<HardwareLevel>(faceDetectModes.length);
        for(int i=0;i<faceDetectModes.length;i++)
        {
            if(faceDetectModes[i] == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL) {
                faceDetectLevels.add(HardwareLevel.FULL);
            }
            if(faceDetectModes[i] == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                faceDetectLevels.add(HardwareLevel.SIMPLE);
            }
            if(faceDetectModes[i] == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF) {
                faceDetectLevels.add(HardwareLevel.NONE);
            }
        }
        return faceDetectLevels;
    }

    @Override
    public int getMinExposureCompensation() {
        // Returns -1 when the compensation range is [0, 0]; otherwise it returns the lower bound
        // in steps, for example -12 for [-12, 12].
        if(!hasAeCompensation()){
            return -1;
        }
        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
    }

    @Override
    public Range<Integer>  getPreviewFpsRange() {
        return  charHelper.getExposureCompensationRange(characteristics);
    }

    @Override
    public Size getPixelArraySize() {
        try {
            // Returns null when the read throws. A missing key also yields null, from get itself.
            return characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public boolean supportsContinuousPictureAf() {
        boolean continuousPictureAf = false;
        int[] availableAfModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for (int i = 0; i < availableAfModes.length; i++) {
            if (availableAfModes[i] == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                continuousPictureAf = true;
                break;
            }
        }
        // CONTINUOUS_PICTURE in the mode list is not enough on its own: the result is also false
        // unless at least one AF metering region is supported.
        return continuousPictureAf && hasAfRegions();
    }

    @Override
    public float getExposureCompensationStep() {
        if (!hasAeCompensation()) {
            return -1;
        }
        // The step is a Rational converted to float. For example, a step of 1/3 gives 0.333, so
        // with a range of [-6, 6] the bounds span -2 to +2 EV.
        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    @Override
    public Range<Integer> getPostRawSensitivityBoostRange() {
        Range<Integer> result = null;
        Range<Integer> sensitivityRange = characteristics.get(
                CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
        // The range is returned as is when present; a missing key leaves null.
        if (sensitivityRange != null) {
            result = sensitivityRange;
        }
        return result;
    }

    @Override
    public Range<Long> getExposureTimeRangeNs() {
        // The provider's range takes precedence, and the standard SENSOR_INFO_EXPOSURE_TIME_RANGE,
        // in nanoseconds, is used only when the provider returns null.
        Range<Long> result = charHelper.getExposureTimeRange(characteristics);
        if (result == null) {
            result = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        }
        return result;
    }

    @Override
    public CameraFacing getFacing() {
        // Only LENS_FACING_BACK maps to BACK; every other lens-facing value reports FRONT.
        if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
                CameraMetadata.LENS_FACING_BACK) {
            return CameraFacing.BACK;
        } else {
            return CameraFacing.FRONT;
        }
    }

    @Override
    public byte getCameraLayout() {
        try {
            // The vendor Byte is unboxed, so a missing value throws NullPointerException and the
            // catch returns 0.
            return characteristics.get(CameraVendorKeys.cameraLayout);
        } catch (Exception ex) {
            Log2.e(LOG, "Unable to get platform CAMERA_LAYOUT: ", ex);
            return 0;
        }
    }

    @Override
    public boolean hasAfRegions() {
        final Integer maxAfRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // An absent key and a count of 0 both mean that no AF regions are available.
        return maxAfRegions != null && maxAfRegions > 0;
    }

    @Override
    public int[] getPhysicalCameraIdsForFeature(DepthMode feature) {
        int[] cameraIds = null;
        // Only BACK_REFOCUS and BACK_UW_FUSION have vendor ID lists. Any other feature leaves
        // cameraIds null, so the method returns null.
        switch (feature) {
            case BACK_REFOCUS:
                try {
                    cameraIds = characteristics.get(CameraVendorKeys.bokehPhysicalIds);
                    Log2.d(LOG, "LOGICAL_CAM_PHYSICAL_IDS_BOKEH: " +
                            (cameraIds != null ? Arrays.toString(cameraIds) : null));
                } catch (Exception ex) {
                    Log2.e(LOG, "get LOGICAL_CAM_PHYSICAL_IDS_BOKEH error : " + ex);
                }
                break;
            case BACK_UW_FUSION:
                try {
                    cameraIds = characteristics.get(CameraVendorKeys.uwFusionPhysicalIds);
                    Log2.d(LOG, "LOGICAL_CAM_PHYSICAL_IDS_UW_FUSION: " +
                            (cameraIds != null ? Arrays.toString(cameraIds) : null));
                } catch (Exception ex) {
                    Log2.e(LOG, "get LOGICAL_CAM_PHYSICAL_IDS_UW_FUSION error : " + ex);
                }
                break;
            default:
                break;
        }

        // Every vendor ID must appear, as a decimal string, among the platform's physical camera
        // IDs, and a single miss discards the whole array. For example, vendor {2, 3} against
        // physical IDs ["2", "4"] fails on 3 and returns null.
        boolean isValidIds = true;
        if (cameraIds != null) {
            List<String> physicalCamIds = getPhysicalCameraIds();
            for (int cameraId : cameraIds) {
                if (!physicalCamIds.contains(String.valueOf(cameraId))) {
                    Log2.e(LOG, "getPhysicalCameraIdsForLogicalCamFeature fail" +
                            " for " + feature + ", cameraIds: " + Arrays.toString(cameraIds) +
                            ", cameraId: " + cameraId + " not in physicalCameraIds list.");
                    isValidIds = false;
                    break;
                }
            }
        }
        return isValidIds ? cameraIds : null;
    }

    @Override
    public boolean supportsLogicalMultiCamera() {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (int item : capabilities) {
            if (item == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ImageSize getLogicalCameraPictureSizeLimit() {
        try {
            int[] size = characteristics.get(CameraVendorKeys.logicalPictureSizeLimit);
            if(size != null){
                return new ImageSize(size[0], size[1]);
            }
        } catch (Exception e) {
            Log2.e(LOG, "getLogicalCameraPictureSizesLimit error : " + e);
        }
        return null;
    }

    @Override
    public ImageSize getBsdSizeLimit() {
        try {
            int[] size = characteristics.get(CameraVendorKeys.bsdSizeLimit);
            if(size != null){
                return new ImageSize(size[0], size[1]);
            }
        } catch (Exception e) {
            Log2.e(LOG, "getBSDSizesLimit error : " + e);
        }
        return null;
    }


    @Override
    public List<ImageSize> getOutputSizes(int format) {
        StreamConfigurationMap sm;
        try {
            sm = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            // Soft fail
            Log2.e(LOG, "Unable to obtain picture sizes.", e);
            return new ArrayList<>(0);
        }
        List<ImageSize> returnSizes = new ArrayList<>();
        for (Size size : sm.getOutputSizes(format)) {
            returnSizes.add(new ImageSize(size));
        }
        return returnSizes;
    }



    @Override
    public List<ImageSize> getPreviewSizes() {
        StreamConfigurationMap sm;
        try {
            sm = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            // Soft fail
            Log2.e(LOG, "Unable to obtain preview sizes.", e);
            return new ArrayList<>(0);
        }
        List<ImageSize> returnSizes = new ArrayList<>();
        // Lists the sizes a SurfaceTexture output can receive, which is the surface class passed
        // for preview.
        for (Size size : sm.getOutputSizes(SurfaceTexture.class)) {
            returnSizes.add(new ImageSize(size));
        }
        return returnSizes;
    }

    @Override
    public boolean hasFlash() {
        return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    @Override
    public int getEisFpsLimit() {
        // Defaults to Integer.MAX_VALUE when the vendor key cannot be read, so any fps compares as
        // at or below the limit.
        int value = Integer.MAX_VALUE;
        try {
            value = characteristics.get(CameraVendorKeys.eisFpsLimit);
        } catch (Exception ex) {
            Log2.e(LOG, "Unable to get EIS_FPS_LIMIT: ", ex);
        }
        return value;
    }

    public Size[] getRawSizes() {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        boolean isRaw = false;
        // binarySearch needs a sorted array, hence the sort first; a non-negative index means RAW
        // is listed.
        Arrays.sort(capabilities);
        if(Arrays.binarySearch(capabilities, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW) >= 0) {
            isRaw = true;
        }
        if(isRaw) {
            StreamConfigurationMap sm = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] rawSize = sm.getOutputSizes(ImageFormat.RAW_SENSOR);
            Log2.d(LOG, "getSupportRawSize length: " + rawSize.length);
            for (Size size : rawSize) {
                Log2.d(LOG, "getSupportRawSize: " + size);
            }
            return sm.getOutputSizes(ImageFormat.RAW_SENSOR);
        }
        Log2.d(LOG, "device does not support raw format!");
        // null, not an empty array, signals that the device lacks the RAW capability; hasRawOutput
        // treats both the same way.
        return null;
    }

    @Override
    public boolean supportsAfSceneChange() {
        List<CaptureResult.Key<?>> list = characteristics.getAvailableCaptureResultKeys();
        // True only when capture results can carry the AF scene-change field.
        return list.contains(CaptureResult.CONTROL_AF_SCENE_CHANGE);
    }

    public boolean hasAeCompensation() {
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Compensation counts as unsupported only when both bounds are 0. For example, [-12, 12]
        // gives true and [0, 0] gives false.
        return range.getLower() != 0 || range.getUpper() != 0;
    }

    @Override
    public List<Pair<ImageSize, Range<Integer>>> getHighSpeedVideoSizes() {
        List<Pair<ImageSize, Range<Integer>>> returnSizes = new ArrayList<>();
        StreamConfigurationMap sm;
        try {
            sm = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            Log2.e(LOG, "Unable to obtain constrained high speed video list.", e);
            return new ArrayList<>(0);
        }
        for (Size size : sm.getHighSpeedVideoSizes()) {
            for (Range<Integer> range : sm.getHighSpeedVideoFpsRangesFor(size)) {
                // Keeps only fixed-rate ranges where lower equals upper, paired with their size. A
                // size offering [30, 120] and [120, 120] contributes only the 120-fps pair, and a
                // size with several fixed rates appears once per rate.
                if (range.getLower().equals(range.getUpper())) {
                    returnSizes.add(Pair.create(new ImageSize(size.getWidth(), size.getHeight()), range));
                }
            }
        }
        return returnSizes;
    }

    @Override
    public boolean hasAeRegions() {
        final Integer maxAeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        // An absent key and a count of 0 both mean that no AE regions are available.
        return maxAeRegions != null && maxAeRegions > 0;
    }

    /**
     * AE INACTIVE means freshly reset only where the device runs an auto-exposure routine; without
     * one (AE modes OFF only) the state never leaves INACTIVE, so there is nothing to wait for.
     */
    @Override
    public boolean shouldWaitForAeWhenInactive() {
        int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        // A missing mode list is treated like an OFF-only device.
        if (aeModes == null) {
            return false;
        }
        for (int mode : aeModes) {
            // A single mode other than OFF is enough to need the wait.
            if (mode != CameraMetadata.CONTROL_AE_MODE_OFF) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean supportsNightTripod() {
        // Facing sets the fallback: true for the back camera and false for the front. A readable
        // vendor byte overrides it, and only the value 1 means supported.
        boolean supportsNightTripod = getFacing() == CameraFacing.BACK;
        try {
            byte value = characteristics.get(CameraVendorKeys.nightTripodSupported);
            supportsNightTripod = (value == 1);
        } catch (Exception e) {
            Log2.e(LOG, "Unable to get NIGHT_TRIPOD_SUPPORTED, return " + supportsNightTripod);
        }
        return supportsNightTripod;
    }

    @Override
    public float getMaxDigitalZoom() {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    @Override
    public Rect getActiveArraySize() {
        return characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    @Override
    public SizeF getPhysicalSize() {
        try {
            return characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public int getSensorOrientation() {
        return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    @Override
    public boolean isSupportedFpsForSize(ImageSize size, Range<Integer> range) {
        return charHelper.isRangeSupported(characteristics, size, range);
    }

    @Override
    public boolean supportsDarkVision() {
        boolean defaultSupport = (getFacing() == CameraFacing.BACK);
        boolean supportsDarkVision = false;
        try {
            byte value = characteristics.get(CameraVendorKeys.darkVisionSupported);
            supportsDarkVision = (value == 1);
        } catch (Exception e) {
            Log2.e(LOG, "Unable to get DARK_VISION_SUPPORTED, return " + defaultSupport);
            // Back-facing cameras fall back to supported when the vendor value cannot be read;
            // otherwise only a vendor byte of 1 counts.
            supportsDarkVision = defaultSupport;
        }
        return supportsDarkVision;
    }

    @Override
    public ImageStream getVendorMetadata() {
        // Delegates to LensDistanceRange, which builds the ImageStream from the same
        // characteristics.
        return LensDistanceRange.fromCharacteristics(characteristics);
    }

    @Override
    public boolean supportsAutoNight() {
        boolean supportsAutoNight = false;
        try {
            byte value = characteristics.get(CameraVendorKeys.autoNightSupported);
            // Only a vendor byte of 1 counts. A missing key fails the unboxing and falls back to
            // false.
            supportsAutoNight = (value == 1);
        } catch (Exception ex) {
            Log2.e(LOG, "Unable to get AUTO_NIGHT_SUPPORTED: ", ex);
            return supportsAutoNight;
        }
        return supportsAutoNight;
    }

    @Override
    public int getPlatformRotation() {
        // Defaults to 90 when the vendor value cannot be read.
        int value = 90;
        try {
            value = characteristics.get(CameraVendorKeys.platformRotation);
        } catch (Exception ex) {
            Log2.e(LOG, "Unable to get platform CAMERA_LAYOUT: ", ex);
        }
        return value;
    }


    @Override
    public byte[] getCalibrationData() {
        try {
            return characteristics.get(CameraVendorKeys.calibrationData);
        } catch (Exception e){
            Log2.e(LOG, "getCalibrationData error : " + e);
        }
        // The empty array is returned only when get throws. A key that is simply absent makes get
        // return null, which the try returns as is.
        return new byte[0];
    }

    @Override
    public List<Float> getFocalLengths() {
        // Floats.asList gives a fixed-size view of the float array; a lens with one focal length
        // yields a one-element list.
        return Floats.asList(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS));
    }


    @Override
    public ImageSize getLogicalCropSize() {
        try {
            int[] size = characteristics.get(CameraVendorKeys.logicalCropSize);
            if(size != null){
                return new ImageSize(size[0], size[1]);
            }
        } catch (Exception e) {
            Log2.e(LOG, "getLogicalCameraCropSize error : " + e);
        }
        return null;
    }



    @Override
    public int getMaxAeCompensation() {
        if(!hasAeCompensation()){
            return -1;}
            // Mirrors getMinExposureCompensation: -1 without compensation, otherwise the upper
            // bound, for example 12 for [-12, 12].
            return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper();
       }

    @Override
    public List<ImageSize> getThumbnailSizes(){
        Size[] Sizes;
        try {
            Sizes = characteristics
                    .get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
        } catch (Exception e) {
            // Soft fail
            Log2.e(LOG, "Unable to obtain jpeg thumbnail sizes.", e);
            return new ArrayList<>(0);
        }
        // The camera2 thumbnail list includes a 0x0 entry meaning no thumbnail, so the result
        // carries it too.
        List<ImageSize> returnSizes = new ArrayList<>();
        for (Size size : Sizes) {
            returnSizes.add(new ImageSize(size));
        }
        return returnSizes;
    }

    @Override
    public Range<Integer> getSensitivityRange() {
        return characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    }

    @Override
    public int getYStride() {
        // Defaults to 64 when the vendor value cannot be read.
        int value = 64;
        try {
            value = characteristics.get(CameraVendorKeys.yStride);
        } catch (Exception ex) {
            Log2.e(LOG, "Unable to get platform y_stride: ", ex);
        }
        return value;
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics() {
        // Exposes the wrapped object so callers can read keys this class does not cover.
        return characteristics;
    }

    @Override
    public SparseArray<Capability> getExtendedSceneModeCapabilities() {
        SparseArray<Capability> capsArray = new SparseArray<Capability>();
        Capability[] caps = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EXTENDED_SCENE_MODE_CAPABILITIES);
        if (caps != null) {
            // The array is keyed by extended scene mode, so a mode listed twice keeps its last
            // Capability. A missing key leaves the array empty, and the log below then prints
            // null.
            for (int i = 0; i < caps.length; ++i) {
                capsArray.put(caps[i].getMode(), caps[i]);
            }
        }
        Log2.d(LOG, "CONTROL_AVAILABLE_EXTENDED_SCENE_MODE_CAPABILITIES: " + Arrays.toString(caps));
        return capsArray;
    }

    @Override
    public boolean hasRawOutput() {
        // Get all available RawSize
        Size[] rawSizes = getRawSizes();
        boolean isRawSensor = true;
        // A null array and a zero-length array both mean no RAW output.
        if(rawSizes == null || rawSizes.length < 1) {
            isRawSensor = false;
        }
        return isRawSensor;
    }

    @Override
    public boolean supportsRawHdr() {
        boolean supportsHdrRaw = false;
        try {
            byte value = characteristics.get(CameraVendorKeys.rawHdrSupported);
            // Only a vendor byte of 1 counts; any read failure gives false.
            supportsHdrRaw = (value == 1);
        } catch (Exception ex) {
            Log2.e(LOG, "Unable to get RAW_HDR_SUPPORTED, return False as default");
            return supportsHdrRaw;
        }
        return supportsHdrRaw;
    }

    @Override
    public boolean supportsContinuousVideoAf() {
        boolean continuousVideoAf = false;
        int[] availableAfModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for(int i = 0; i < availableAfModes.length; i++) {
            if (availableAfModes[i] == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                continuousVideoAf = true;
                break;
            }
        }
        // Same rule as the picture variant, applied to CONTINUOUS_VIDEO: the mode must be listed
        // and AF regions must be available.
        return continuousVideoAf && hasAfRegions();
    }

}
