/*
 * Declares the contract between the app and a camera controller: startCapture takes a
 * PhotoRequest, other methods set zoom, focus point and exposure lock, configureSurfaces hands
 * over surfaces grouped by StreamUseCase, and each setter registers one callback interface for one
 * kind of event such as zoom, ISO, faces, metadata, focus or session state. Alongside sit the
 * value types passed through it, chiefly PhotoRequest, which extends CaptureInfoBase, and
 * PreviewFrameInfo. Most nested enums tie each constant to a fixed string, byte or number and
 * offer a lookup that throws IllegalArgumentException when nothing matches.
 */
package app.camera2;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.location.Location;
import android.net.Uri;
import android.view.Surface;

import app.camera.CameraActivity2;
import camera.control.StreamUseCase;
import com.android.camera.FatalErrorHandler;
import scene.CameraStatus;
import scene.SceneData;
import range.ImageStream;
import common.Releasable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public interface CameraControl {

    /**
     * Tags a camera with a byte id, 0 for MAIN and 1 for AUX; unlike LensType below it offers no
     * reverse lookup from an id back to a constant.
     */
    enum CameraRole {
        MAIN((byte) 0),
        AUX((byte) 1);
        private final Byte id;

        CameraRole(Byte role) {
            id = role;
        }

        public Byte getId() {
            return id;
        }
    }

    enum LensType {
        DEFAULT((byte) 0),
        TELE((byte) 1),
        WIDE((byte) 2),
        MULTIPLE((byte) 3),
        MACRO((byte) 4),
        DUAL((byte) 5);
        private final Byte id;

        LensType(Byte role) {
            id = role;
        }

        /**
         * Tests the given byte against each constant's id in declaration order; the boxed Byte
         * from getId is unboxed for each == test, so the comparison is numeric rather than by
         * reference. For example fromId((byte) 2) fails DEFAULT and TELE and returns WIDE on the
         * third test, while any byte outside 0..5 falls through every branch and throws
         * IllegalArgumentException.
         */
        public static LensType fromId(byte id) {
            if (id == DEFAULT.getId()) {
                return DEFAULT;
            } else if (id == TELE.getId()) {
                return TELE;
            } else if (id == WIDE.getId()) {
                return WIDE;
            } else if (id == MULTIPLE.getId()) {
                return MULTIPLE;
            } else if (id == MACRO.getId()) {
                return MACRO;
            } else if (id == DUAL.getId()) {
                return DUAL;
            }

            throw new IllegalArgumentException("Not a valid byte");
        }

        public Byte getId() {
            return id;
        }
    }

    /**
     * Receives the new zoom factor together with the ImageStream it applies to, so one listener
     * can tell changes on different streams apart.
     */
    public interface ZoomListener {
        void onZoomChanged(float value, ImageStream source);
    }

    public interface TimestampListener {
        void onTimestamp(long timestamp);
    }

    public interface IsoListener {
        void onIso(int isoValue);
    }

    public interface ExposureTimeListener {
        void onExposureTime(long exposureTimeValue);
    }

    public enum AfState {
        INACTIVE, ACTIVE_SCAN, ACTIVE_FOCUSED, ACTIVE_UNFOCUSED, PASSIVE_SCAN, PASSIVE_FOCUSED, PASSIVE_UNFOCUSED
    }

    public interface ResultListener {
        void onResult(CameraStatus result);

    }

    public interface FaceListener {
        void onFacesDetected(Face[] faceRects);
    }

    public interface AeLockListener {
        void onAeLock(boolean isLock);
    }

    /**
     * Reports the autofocus state as an AfState with a lens distance typed as long, whereas
     * FocusState below keeps its distance as a float.
     */
    public interface FocusStateListener {
        void onFocusStateChanged(AfState afState, long lensDistance);
    }

    public interface MetadataListener {
        void onMetadata(SceneData results);
    }

    /**
     * Immutable snapshot of a lens distance and two focus flags, with value-based equals and
     * hashCode so two snapshots built from the same fields compare equal and can serve as map
     * keys.
     */
    class FocusState {
        public final float lensDistance;
        public final boolean isActive;
        public final boolean isFocus;

        public FocusState(float lensDistance, boolean isActive, boolean isFocus) {
            this.lensDistance = lensDistance;
            this.isActive = isActive;
            this.isFocus = isFocus;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses getClass rather than instanceof, so an instance of a subclass of FocusState
            // never equals a plain FocusState even with identical fields.
            if (o == null || getClass() != o.getClass()) return false;

            FocusState that = (FocusState) o;

            // Float.compare is used instead of == so the result matches Float.equals: two NaN
            // distances count as equal, and 0.0f and -0.0f count as different.
            if (Float.compare(that.lensDistance, lensDistance) != 0) return false;
            if (isActive != that.isActive) return false;
            return isFocus == that.isFocus;
        }

        @Override
        public int hashCode() {
            // A distance equal to +0.0f hashes to 0; because -0.0f == +0.0f is true in float
            // comparison, -0.0f also takes this branch, which is allowed since equal hashes are
            // only required for equal objects.
            int result = (lensDistance != +0.0f ? Float.floatToIntBits(lensDistance) : 0);
            // The two flags are added rather than weighted, so (isActive true, isFocus false) and
            // (false, true) share a hash code while equals still tells them apart. Example:
            // distance 0 with both flags true gives 31 * 0 + 1 + 1 = 2.
            result = 31 * result + (isActive ? 1 : 0) + (isFocus ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "FocusState{" +
                    "lensDistance=" + lensDistance +
                    ", isActive=" + isActive +
                    ", isFocus=" + isFocus +
                    '}';
        }
    }


    /**
     * Handed to configureSurfaces together with the surfaces; besides onStart it declares attach,
     * which receives the CameraControl it is bound to.
     */
    public interface StartListener {
        void onStart();

        void attach(CameraControl cameraControl);

    }

    public interface ReadyListener {
        void onReady(boolean isReady);
    }

    /**
     * Receives the SessionState values declared further down in this interface.
     */
    public interface CaptureStateListener {
        void onCaptureState(CameraControl.SessionState useCaseState);
    }

    /**
     * Declares one callback for each SessionState except STOPPING, plus attachTo for binding the
     * listener to a CameraControl.
     */
    public interface StateListener {
        void onStarting();

        void onStarted();

        void onConverged();

        void onStopped();

        void attachTo(CameraControl cameraControl);

    }

    /**
     * Carried by PhotoRequest as its callback field; every method receives a CameraActivity2,
     * onSaved also gets the Uri of the stored result and onProgress a float progress value.
     */
    public interface ImageSaveListener {
        void onImageCaptured(CameraActivity2 cameraActivity);

        void onCaptureFailed(CameraActivity2 cameraActivity);

        void onSaved(Uri resultUri, CameraActivity2 cameraActivity);

        void onProgress(CameraActivity2 cameraActivity, float progress);
    }

    /**
     * Carried by PhotoRequest as frameCallback and hands over a raw byte array for each delivered
     * frame.
     */
    public interface FrameDataListener {
        void onFrameData(byte[] frameData);
    }


    /**
     * Pairs each raw preview buffer with a PreviewFrameInfo describing its size, stride, format
     * and crop; the two boolean queries let the listener report whether it is currently capturing
     * or previewing.
     */
    public interface PreviewFrameListener {
        void onPreviewFrame(byte[] previewData, PreviewFrameInfo previewFrameInfo);

        boolean isCapturing();

        boolean isPreviewing();
    }

    /**
     * Delivers settings as a map from string keys to untyped Object values, so each receiver has
     * to cast a value to the type it expects.
     */
    public interface SettingsCallback {
        void onSettings(HashMap<String, Object> result);
    }

    public interface ToggleCallback {
        void onToggle(boolean isOn);
    }

    public interface FocusListener {
        void onFocusChanged(int value);
    }

    public interface AeLockonFocusListener {
        void onAeLockonFocusChange(int state);
    }

    public interface OrientationListener {
        void onOrientation(int orientation);
    }

    public interface TorchListener {
        void onTorch(boolean value);
    }

    public interface SwitchListener {
        void onSwitch(Boolean value);
    }

    public interface FlagListener {
        void onFlagChanged(boolean flag);
    }


    /**
     * Entry point for a capture: the PhotoRequest carries the output file, settings, zoom,
     * exposure value, mode and both callbacks through which results come back, and the activity is
     * passed alongside it.
     */
    void startCapture(PhotoRequest photoRequest, CameraActivity2 cameraActivity);

    void setZoom(float value);

    float getZoom();

    void setFocusPoint(float x, float y, boolean isTouch);

    void setAeLocked(boolean value);

    void setPreviewDataCallback(PreviewFrameInfo previewFrameInfo);

    void setFocusStateListener(FocusStateListener focusStateListener);

    void setMetadataListener(MetadataListener metadataListener);

    void setFaceListener(FaceListener faceListener);

    void setAeLockListener(AeLockListener aeLockListener);

    void setResultListener(ResultListener resultListener);

    void setZoomListener(ZoomListener zoomListener);

    /**
     * The parameter type is the empty CameraEventTag interface, so any object implementing it is
     * accepted.
     */
    void setCameraEventListener(CameraEventTag listener);

    void setTimestampListener(TimestampListener timestampListener);

    void setErrorCallback(Releasable callback);

    void setSettingsListener(SettingsCallback captureRequestOptionsSettingsCallback);

    void setToggleListener(ToggleCallback toggleCallback);

    void setFocusListener(FocusListener focusListener);

    void setOrientationListener(OrientationListener orientationListener);

    void setTorchListener(TorchListener torchListener);

    void setSwitchListener(SwitchListener switchListener);

    /**
     * Surfaces are grouped by StreamUseCase with a list per key, so one use case can feed several
     * surfaces; the StartListener travels with them in the same call.
     */
    void configureSurfaces(HashMap<StreamUseCase, List<Surface>> surfaces, StartListener startListener);

    boolean isReady();

    void setIsoListener(IsoListener isoListener);

    void setExposureTimeListener(ExposureTimeListener exposureTimeListener);

    void setFlagListener(FlagListener flagListener);

    void setPreviewFrameListener(PreviewFrameListener previewFrameListener);

    void setCaptureStateListener(CaptureStateListener captureStateListener);

    void setReadyListener(ReadyListener readyListener);

    void close();

    /**
     * Returns FRONT or BACK, the two constants of CameraFacing declared below.
     */
    CameraFacing getFacing();


    void setAeLockonFocusListener(AeLockonFocusListener aeLockonFocusListener);

    /**
     * Declared in the order STARTING, STARTED, CONVERGED, STOPPING, STOPPED; this is the type
     * CaptureStateListener receives.
     */
    enum SessionState {
        STARTING,
        STARTED,
        CONVERGED,
        STOPPING,
        STOPPED
    }

    enum DepthMode {
        BACK_REFOCUS,
        BACK_OPTICAL_ZOOM,
        BACK_UW_FUSION
    }

    /**
     * Describes one preview buffer. The constructor fixes timestamp, orientation, width, height,
     * row stride, pixel format and crop rectangle as final fields, while the fields after them are
     * mutable and start at defaults: -1 for ISO, exposure time and AWB mode, false for hasFlash, 0
     * for faceCount, and 0 for sensorId since it has no initializer.
     */
    class PreviewFrameInfo {
        public final long timestamp;
        public final int orientation;
        public final int width;
        public final int height;
        /**
         * Stored separately from width because the length of a buffer row in memory can differ
         * from the pixel width of the image.
         */
        public final int rowStride;
        public final int format;
        public final Rect cropRect;
        public int isoValue = -1;
        public long exposureTime = -1;
        public int awbMode = -1;
        public boolean hasFlash = false;
        public int faceCount = 0;
        public int sensorId;

        public PreviewFrameInfo(long timestamp, int orientation, int width, int height,
                                int rowStride, int format, Rect cropRect) {
            this.timestamp = timestamp;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.rowStride = rowStride;
            this.format = format;
            this.cropRect = cropRect;
        }

        @Override
        public String toString() {
            // Calls cropRect.toString() directly, so a null cropRect makes this method throw
            // NullPointerException. Only timestamp, orientation, size, row stride, crop, ISO and
            // exposure time are printed; format, awbMode, hasFlash, faceCount and sensorId are
            // left out.
            return "PreviewDataInfo{" +
                    "timestamp: " + timestamp +
                    ", orientation: " + orientation +
                    ", width: " + width +
                    ", height: " + height +
                    ", row_stride: " + rowStride +
                    ", cropRect: " + cropRect.toString() +
                    ", iso_value: " + isoValue +
                    ", exposure_time: " + exposureTime +
                    '}';
        }
    }

    /**
     * Marker interface with no methods, used in this file only as the parameter type of
     * setCameraEventListener.
     */
    interface CameraEventTag {
    }

    /**
     * Holds the output file, title, index and location shared by capture requests; being abstract,
     * it is only instantiated through a subclass such as PhotoRequest.
     */
    abstract class CaptureInfoBase {
        public final File file;
        public final String title;
        public final int index;
        public final Location location;

        public CaptureInfoBase(String title, int index, Location location, File file) {
            this.title = title;
            this.index = index;
            this.location = location;
            this.file = file;
        }
    }

    /**
     * Every field is final, so a request cannot change once built; a different zoom, mode or
     * callback needs a new instance.
     */
    class PhotoRequest extends CaptureInfoBase {
        /**
         * Capture settings are kept in a field of type FatalErrorHandler, filled from the
         * captureSettings argument.
         */
        public final FatalErrorHandler settings;
        public final float zoom;
        public final float exposureValue;
        public final CaptureMode mode;
        public final boolean useHdr;
        public final ImageSaveListener callback;
        public final FrameDataListener frameCallback;

        /**
         * Arguments run file-related values first, then settings and the two callbacks, then zoom,
         * exposure value, mode and HDR flag; zoom and exposureValue are both float, so swapping
         * them compiles without error and must be guarded against at each call site.
         */
        public PhotoRequest(String title, int index, Location location, File file,
                            FatalErrorHandler captureSettings, ImageSaveListener callback, FrameDataListener frameDataListener,
                            float zoom, float exposureValue, CaptureMode mode, boolean useHdr) {
            super(title, index, location, file);
            this.settings = captureSettings;
            this.frameCallback = frameDataListener;
            this.callback = callback;
            this.zoom = zoom;
            this.exposureValue = exposureValue;
            this.mode = mode;
            this.useHdr = useHdr;
        }

        /**
         * Lists the capture modes a request can select; isNotAutoNightPhoto is the only behavior
         * attached to them.
         */
        public static enum CaptureMode {
            NORMAL, VIDEO, HYPER_LAPSE, DIV_TIMELAPSE, DIV_HYPERLAPSE,
            HDR, MFNR, NIGHT_IN_APP_ARCSOFT, NIGHT_IN_APP_MORPHO, NIGHT_IN_APP_SYRONIX, NIGHT_IN_APP_SYRONIX_HDR, NIGHT_IN_HAL,
            RAW_HDR_IN_HAL, MULTI_CAM_BOKEH_IN_APP, MULTI_CAM_MF_BOKEH_IN_APP, MULTI_CAM_NORMAL_UW_FUSION_IN_APP,
            MULTI_CAM_HDR_UW_FUSION_IN_APP, MULTI_CAM_MFNR_UW_FUSION_IN_APP, MULTI_CAM_NIGHT_MORPHO_UW_FUSION_IN_APP,
            MULTI_CAM_BOKEH_IN_HAL, SINGLE_CAM_BOKEH, SINGLE_CAM_MF_BOKEH, SINGLE_ALGO, PROFESSIONAL, RAW, BURST,
            PANORAMA, AUTO_NIGHT_PHOTO_IN_HAL, FLASH_SHOT, FLASH_BURST;

            /**
             * Returns true for every mode except AUTO_NIGHT_PHOTO_IN_HAL; for example NIGHT_IN_HAL
             * and NORMAL both give true.
             */
            public boolean isNotAutoNightPhoto() {
                return this != AUTO_NIGHT_PHOTO_IN_HAL;
            }
        }

        public enum FlashMode {
            AUTO("auto"), OFF("off"), ON("on"), TORCH("torch");

            private final String value;

            FlashMode(String value) {
                this.value = value;
            }

            /**
             * Calls equals on each constant's own string, so a null argument does not throw
             * NullPointerException but falls through to the IllegalArgumentException. Matching is
             * exact and case-sensitive: "torch" returns TORCH while "Torch" throws.
             */
            public static FlashMode parse(String value) {
                if (AUTO.getValue().equals(value)) {
                    return AUTO;
                }
                if (OFF.getValue().equals(value)) {
                    return OFF;
                }
                if (ON.getValue().equals(value)) {
                    return ON;
                }
                if (TORCH.getValue().equals(value)) {
                    return TORCH;
                }
                throw new IllegalArgumentException("Not a valid setting");
            }

            public String getValue() {
                return value;
            }
        }

        public enum HdrPlusMode {
            AUTO("auto"), OFF("off"), ON("on"), HDR_PLUS("hdr_plus");

            private final String value;

            HdrPlusMode(String value) {
                this.value = value;
            }

            /**
             * Same exact-match scheme as FlashMode.parse; "hdr_plus" is the only accepted string
             * containing an underscore.
             */
            public static HdrPlusMode parse(String value) {
                if (AUTO.getValue().equals(value)) {
                    return AUTO;
                }
                if (OFF.getValue().equals(value)) {
                    return OFF;
                }
                if (ON.getValue().equals(value)) {
                    return ON;
                }
                if (HDR_PLUS.getValue().equals(value)) {
                    return HDR_PLUS;
                }
                throw new IllegalArgumentException("Not a valid setting");
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * The string after "ev" repeats a sign once per step: "ev++" is EV_P2, "ev---" is EV_M3
         * and "ev0" is ZERO, while the two fallback constants add a "_fallback" suffix to a single
         * sign.
         */
        public enum ExposureCompensation {
            ZERO("ev0"),
            EV_P4("ev++++"),
            EV_P3("ev+++"),
            EV_P2("ev++"),
            EV_P1("ev+"),
            EV_M1("ev-"),
            EV_M2("ev--"),
            EV_M3("ev---"),
            EV_M4("ev----"),
            EV_P_FALLBACK("ev+_fallback"),
            EV_M_FALLBACK("ev-_fallback");

            private final String value;

            ExposureCompensation(String value) {
                this.value = value;
            }

            /**
             * Checks all eleven strings in declaration order and, unlike FlashMode.parse, puts the
             * rejected value in the exception message; parse("ev+++++") throws because no constant
             * has five signs.
             */
            public static ExposureCompensation parse(String value) {
                if (ZERO.getValue().equals(value)) {
                    return ZERO;
                }
                if (EV_P4.getValue().equals(value)) {
                    return EV_P4;
                }
                if (EV_P3.getValue().equals(value)) {
                    return EV_P3;
                }
                if (EV_P2.getValue().equals(value)) {
                    return EV_P2;
                }
                if (EV_P1.getValue().equals(value)) {
                    return EV_P1;
                }
                if (EV_M1.getValue().equals(value)) {
                    return EV_M1;
                }
                if (EV_M2.getValue().equals(value)) {
                    return EV_M2;
                }
                if (EV_M3.getValue().equals(value)) {
                    return EV_M3;
                }
                if (EV_M4.getValue().equals(value)) {
                    return EV_M4;
                }
                if (EV_P_FALLBACK.getValue().equals(value)) {
                    return EV_P_FALLBACK;
                }
                if (EV_M_FALLBACK.getValue().equals(value)) {
                    return EV_M_FALLBACK;
                }
                throw new IllegalArgumentException("Not a valid setting: " + value);
            }

            public String getValue() {
                return value;
            }
        }

        public enum MeteringMode {
            FRAME_AVERAGE("frame_average"), CENTER_WEIGHTED("center_weighted"), SPOT_METERING("spot_metering");

            private final String value;

            MeteringMode(String value) {
                this.value = value;
            }

            /**
             * Accepts only the three exact strings; anything else, including null, throws
             * IllegalArgumentException naming the value.
             */
            public static MeteringMode parse(String value) {
                if (FRAME_AVERAGE.getValue().equals(value)) {
                    return FRAME_AVERAGE;
                }
                if (CENTER_WEIGHTED.getValue().equals(value)) {
                    return CENTER_WEIGHTED;
                }
                if (SPOT_METERING.getValue().equals(value)) {
                    return SPOT_METERING;
                }
                throw new IllegalArgumentException("Not a valid setting: " + value);
            }

            public String getValue() {
                return value;
            }
        }

        public enum WhiteBalance {
            AUTO("auto"), DAYLIGHT("daylight"), CLOUDY_DAYLIGHT("cloudy_daylight"), SHADE("shade"),
            FLUORESCENT("fluorescent"), INCANDESCENT("incandescent");

            private final String value;

            WhiteBalance(String value) {
                this.value = value;
            }

            // Maps a white balance setting to its camera2 AWB mode value
            public static int toCameraValue(String value) {
                // Example: "daylight" fails the AUTO test and returns 5 on the second check. Each
                // number is tied to its string here rather than to the enum's declaration order,
                // so reordering the constants does not change what this method returns.
                if (AUTO.getValue().equals(value)) {
                    return 1;
                }
                if (DAYLIGHT.getValue().equals(value)) {
                    return 5;
                }
                if (CLOUDY_DAYLIGHT.getValue().equals(value)) {
                    return 6;
                }
                if (SHADE.getValue().equals(value)) {
                    return 8;
                }
                if (FLUORESCENT.getValue().equals(value)) {
                    return 3;
                }
                if (INCANDESCENT.getValue().equals(value)) {
                    return 2;
                }
                throw new IllegalArgumentException("Not a valid setting" + value);
            }

            /**
             * Accepts the same six strings as toCameraValue; a new white balance has to be added
             * to both methods, otherwise one would throw for a string the other accepts.
             */
            public static WhiteBalance parse(String value) {
                if (AUTO.getValue().equals(value)) {
                    return AUTO;
                }
                if (DAYLIGHT.getValue().equals(value)) {
                    return DAYLIGHT;
                }
                if (CLOUDY_DAYLIGHT.getValue().equals(value)) {
                    return CLOUDY_DAYLIGHT;
                }
                if (SHADE.getValue().equals(value)) {
                    return SHADE;
                }
                if (FLUORESCENT.getValue().equals(value)) {
                    return FLUORESCENT;
                }
                if (INCANDESCENT.getValue().equals(value)) {
                    return INCANDESCENT;
                }
                throw new IllegalArgumentException("Not a valid setting" + value);
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * Has a single AUTO constant and no parse method; ZoomMode and IsoMode below follow the
         * same shape.
         */
        public enum StabilizationMode {
            AUTO("auto");

            private final String value;

            StabilizationMode(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * Unlike the surrounding enums, its constants carry no string value and it has no parse or
         * getValue.
         */
        public enum HdrMode {
            NORMAL, HDR, NIGHT
        }

        public enum ZoomMode {
            AUTO("auto");

            private final String value;

            ZoomMode(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        public enum IsoMode {
            AUTO("auto");

            private final String value;

            IsoMode(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * ToggleState, ToggleOption and ToggleSetting accept the same three strings "auto", "off"
         * and "on" but are distinct types, so a value parsed as one cannot be passed where another
         * is expected.
         */
        public enum ToggleState {
            AUTO("auto"), OFF("off"), ON("on");

            private final String value;

            ToggleState(String state) {
                value = state;
            }

            public static ToggleState parse(String value) {
                if (AUTO.getValue().equals(value)) {
                    return AUTO;
                }
                if (OFF.getValue().equals(value)) {
                    return OFF;
                }
                if (ON.getValue().equals(value)) {
                    return ON;
                }
                throw new IllegalArgumentException("Not a valid setting");
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * Has string values but, unlike FlashMode, no parse method for turning a string back into
         * a constant.
         */
        public enum NightScene {
            SUPER_NIGHT("super_night"), DARK_VISION("dark_vision"), TRIPOD("tripod"), AUTO("auto");

            private final String value;

            NightScene(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * Ten numbered slots whose strings are "param_" followed by one digit.
         */
        public enum CustomParam {
            PARAM_0("param_0"),
            PARAM_1("param_1"),
            PARAM_2("param_2"),
            PARAM_3("param_3"),
            PARAM_4("param_4"),
            PARAM_5("param_5"),
            PARAM_6("param_6"),
            PARAM_7("param_7"),
            PARAM_8("param_8"),
            PARAM_9("param_9");

            private final String value;

            CustomParam(String value) {
                this.value = value;
            }

            /**
             * Matches exactly, so "param_10" or "PARAM_1" throws IllegalArgumentException rather
             * than mapping to a slot.
             */
            public static CustomParam parse(String value) {
                if (PARAM_0.getValue().equals(value)) {
                    return PARAM_0;
                }
                if (PARAM_1.getValue().equals(value)) {
                    return PARAM_1;
                }
                if (PARAM_2.getValue().equals(value)) {
                    return PARAM_2;
                }
                if (PARAM_3.getValue().equals(value)) {
                    return PARAM_3;
                }
                if (PARAM_4.getValue().equals(value)) {
                    return PARAM_4;
                }
                if (PARAM_5.getValue().equals(value)) {
                    return PARAM_5;
                }
                if (PARAM_6.getValue().equals(value)) {
                    return PARAM_6;
                }
                if (PARAM_7.getValue().equals(value)) {
                    return PARAM_7;
                }
                if (PARAM_8.getValue().equals(value)) {
                    return PARAM_8;
                }
                if (PARAM_9.getValue().equals(value)) {
                    return PARAM_9;
                }
                throw new IllegalArgumentException("Not a valid setting");
            }

            public String getValue() {
                return value;
            }
        }

        public enum ToggleOption {
            AUTO("auto"), OFF("off"), ON("on");

            private final String value;

            ToggleOption(String state) {
                value = state;
            }

            public static ToggleOption parse(String value) {
                if (AUTO.getValue().equals(value)) {
                    return AUTO;
                }
                if (OFF.getValue().equals(value)) {
                    return OFF;
                }
                if (ON.getValue().equals(value)) {
                    return ON;
                }
                throw new IllegalArgumentException("Not a valid setting");
            }

            public String getValue() {
                return value;
            }
        }

        public enum ToggleSetting {
            AUTO("auto"), OFF("off"), ON("on");

            private final String value;

            ToggleSetting(String state) {
                value = state;
            }

            public static ToggleSetting parse(String value) {
                if (AUTO.getValue().equals(value)) {
                    return AUTO;
                }
                if (OFF.getValue().equals(value)) {
                    return OFF;
                }
                if (ON.getValue().equals(value)) {
                    return ON;
                }
                throw new IllegalArgumentException("Not a valid setting");
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * Each constant carries an int equal to its declaration position, from 0 for OFF to 8 for
     * AQUA.
     */
    public static enum ColorEffect {
        OFF(0),
        MONO(1),
        NEGATIVE(2),
        SOLARIZE(3),
        SEPIA(4),
        POSTERIZE(5),
        WHITEBOARD(6),
        BLACKBOARD(7),
        AQUA(8);

        private final int value;

        ColorEffect(int value) {
            this.value = value;
        }

        /**
         * Scans values() linearly and returns the first constant with the given int; fromValue(4)
         * returns SEPIA, and any value outside 0..8 throws IllegalArgumentException with the value
         * in the message.
         */
        public static ColorEffect fromValue(int value) {
            for (ColorEffect m : ColorEffect.values()) {
                if (m.getValue() == value) {
                    return m;
                }
            }
            throw new IllegalArgumentException("Not a valid EffectMode value: " + value);
        }

        /**
         * Builds a new array on every call, in declaration order, so a caller may modify it
         * without affecting later calls; with the current constants it holds 0 through 8.
         */
        public static int[] getValues() {
            ColorEffect[] effectModes = ColorEffect.values();
            int[] values = new int[effectModes.length];
            for (int i = 0; i < effectModes.length; i++) {
                values[i] = effectModes[i].getValue();
            }

            return values;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CameraFacing {FRONT, BACK}

    /**
     * Each speed has a display label and a float multiplier; SPEED_AUTO uses -1 as its multiplier,
     * which makes it the smallest number in any comparison on getMultiplier.
     */
    public static enum SlowMotionSpeed {
        SPEED_AUTO("auto", -1f),
        SPEED_HALF("0.5X", 0.5f),
        SPEED_1X("1X", 1f),
        SPEED_5X("5X", 5f),
        SPEED_10X("10X", 10f),
        SPEED_15X("15X", 15f),
        SPEED_20X("20X", 20f),
        SPEED_25X("25X", 25f),
        SPEED_30X("30X", 30f),
        SPEED_60X("60X", 60f),
        SPEED_120X("120X", 120f),
        SPEED_240X("240X", 240f),
        SPEED_480X("480X", 480f),
        SPEED_960X("960X", 960f);

        /**
         * Static fields of an enum are initialized after all its constants are constructed, so
         * SPEED_30X already exists when this runs and the limit is 30f.
         */
        private static final float previewSpeedLimit = SPEED_30X.getMultiplier();
        private final String label;
        private final float multiplier;

        SlowMotionSpeed(String label, float multiplier) {
            this.label = label;
            this.multiplier = multiplier;
        }

        /**
         * Calls equals on the argument, so a null label throws NullPointerException instead of
         * IllegalArgumentException. Matching is exact: "0.5X" returns SPEED_HALF but "0.5x"
         * throws. Testing SPEED_AUTO last does not change any result because the labels are all
         * distinct.
         */
        public static SlowMotionSpeed fromLabel(String label) {
            if (label.equals(SPEED_HALF.getLabel())) {
                return SPEED_HALF;
            }
            if (label.equals(SPEED_1X.getLabel())) {
                return SPEED_1X;
            }
            if (label.equals(SPEED_5X.getLabel())) {
                return SPEED_5X;
            }
            if (label.equals(SPEED_10X.getLabel())) {
                return SPEED_10X;
            }
            if (label.equals(SPEED_15X.getLabel())) {
                return SPEED_15X;
            }
            if (label.equals(SPEED_20X.getLabel())) {
                return SPEED_20X;
            }
            if (label.equals(SPEED_25X.getLabel())) {
                return SPEED_25X;
            }
            if (label.equals(SPEED_30X.getLabel())) {
                return SPEED_30X;
            }
            if (label.equals(SPEED_60X.getLabel())) {
                return SPEED_60X;
            }
            if (label.equals(SPEED_120X.getLabel())) {
                return SPEED_120X;
            }
            if (label.equals(SPEED_240X.getLabel())) {
                return SPEED_240X;
            }
            if (label.equals(SPEED_480X.getLabel())) {
                return SPEED_480X;
            }
            if (label.equals(SPEED_960X.getLabel())) {
                return SPEED_960X;
            }
            if (label.equals(SPEED_AUTO.getLabel())) {
                return SPEED_AUTO;
            }

            throw new IllegalArgumentException("Not a valid string: " + label);
        }

        public float getMultiplier() {
            return multiplier;
        }

        public boolean isAuto() {
            return this == SPEED_AUTO;
        }

        /**
         * True only for SPEED_HALF and SPEED_1X, the two speeds with a multiplier of 1 or below
         * other than SPEED_AUTO.
         */
        public boolean isSlowest() {
            return this == SPEED_HALF || this == SPEED_1X;
        }

        /**
         * SPEED_AUTO is excluded by identity because its -1 multiplier would otherwise pass the
         * limit test. Example: SPEED_30X gives 30 <= 30 and is previewable, SPEED_60X gives 60 >
         * 30 and is not.
         */
        public boolean isPreviewable() {
            return this != SPEED_AUTO && this.getMultiplier() <= previewSpeedLimit;
        }

        public String getLabel() {
            return label;
        }
    }
}
