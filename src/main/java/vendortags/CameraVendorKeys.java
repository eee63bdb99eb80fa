/*
 * Declares typed camera characteristics keys with vendor names, which callers pass to
 * CameraCharacteristics.get to read what the camera HAL reports for one camera. Each key pairs its
 * name string with the Java class the value is read as, so every reader gets that exact type back.
 * The shown tests build camera configurations through the layout key. The class holds only
 * constants and cannot be instantiated.
 */
package vendortags;

import android.hardware.camera2.CameraCharacteristics;

/**
 * Vendor camera characteristics keys that the camera HAL reports for each camera: sensor and
 * layout facts, size limits, physical cameras of the logical ones, and the night features it
 * supports (a byte of 1 for supported).
 */
public final class CameraVendorKeys {
    /**
     * Read as a boxed Integer. CameraCharacteristics.get gives null when the HAL does not report
     * the key, so callers must check for null before unboxing.
     */
    public static final CameraCharacteristics.Key<Integer> sensorType =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.sensor.type", Integer.class);
    /**
     * A single Byte rather than an int. The image saver tests set it to 0 or 2 when they build a
     * camera configuration.
     */
    public static final CameraCharacteristics.Key<Byte> cameraLayout =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.layout", Byte.class);
    /**
     * Integer key: a reader must box and check for null in the same way as for the sensor type.
     */
    public static final CameraCharacteristics.Key<Integer> platformRotation =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.platform.rotation", Integer.class);
    /**
     * Integer key, read per camera like the others.
     */
    public static final CameraCharacteristics.Key<Integer> yStride =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.platform.y_stride", Integer.class);
    /**
     * Comes back as a raw byte array of the HAL's own layout; this class gives it no structure.
     */
    public static final CameraCharacteristics.Key<byte[]> calibrationData =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.calibration.data", byte[].class);
    /**
     * The only Boolean key here, so it reads true or false directly. The night and raw HDR flags
     * below are bytes to compare with 1.
     */
    public static final CameraCharacteristics.Key<Boolean> fusionAfSupport =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.fusion_af.supported", Boolean.class);
    /**
     * Integer key; it is absent (null) when the HAL does not report it.
     */
    public static final CameraCharacteristics.Key<Integer> eisFpsLimit =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.eis.fps_limit", Integer.class);
    /** Sizes are {width, height}. */
    public static final CameraCharacteristics.Key<int[]> superResolutionPictureSizes =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.super_resolution.picture_size", int[].class);
    /**
     * An int array like the other size keys. Its values are used as the HAL lists them, with no
     * check on length here.
     */
    public static final CameraCharacteristics.Key<int[]> logicalPictureSizeLimit =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.logical.picture_size_limit", int[].class);
    /**
     * Same int array form as the picture size limit above.
     */
    public static final CameraCharacteristics.Key<int[]> logicalCropSize =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.logical.crop_size", int[].class);
    /**
     * Same int array form as the other size keys; the name is used as it stands.
     */
    public static final CameraCharacteristics.Key<int[]> bsdSizeLimit =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.bsd.size_limit", int[].class);
    /** Ids of the physical cameras that the logical camera joins for bokeh and for UW fusion. */
    public static final CameraCharacteristics.Key<int[]> bokehPhysicalIds =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.bokeh.physical_ids", int[].class);
    /**
     * Holds the physical ids for the UW fusion case, in the same int array form as the bokeh ids.
     */
    public static final CameraCharacteristics.Key<int[]> uwFusionPhysicalIds =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.uw_fusion.physical_ids", int[].class);
    /**
     * A Byte flag: 1 means supported, and null means the HAL does not report the feature at all.
     */
    public static final CameraCharacteristics.Key<Byte> nightTripodSupported =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.night.tripod_supported", Byte.class);
    /**
     * Byte flag with the same reading as the tripod flag: compare the value with 1 after a null
     * check.
     */
    public static final CameraCharacteristics.Key<Byte> darkVisionSupported =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.night.dark_vision_supported", Byte.class);
    /**
     * Byte flag, read like the other night flags.
     */
    public static final CameraCharacteristics.Key<Byte> autoNightSupported =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.night.auto_supported", Byte.class);
    /**
     * Byte flag for raw HDR support. It is a separate key from the raw HDR request setting that
     * callers put in the preview request.
     */
    public static final CameraCharacteristics.Key<Byte> rawHdrSupported =
            new CameraCharacteristics.Key<>("com.hmdglobal.camera.rawhdr.supported", Byte.class);

    /**
     * A private constructor, so the class cannot be created or extended; its keys are reached
     * statically.
     */
    private CameraVendorKeys() {
    }
}
