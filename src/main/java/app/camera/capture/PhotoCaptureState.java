/*
 * Accumulates the settings and results of one capture and forwards them to the shared
 * CaptureReporter. Setters run as values become known. updateFaces copies faces and focus distance
 * out of a CaptureResultInfo, and checkNonAuto latches a flag once any non-AUTO setting is seen.
 * reportCapture sends a photo event, timed from markStart, when a camera id was set or markPending
 * ran. reportRecording sends a video event only after setRecordConfig. Several fields are written
 * by more than one setter (orientation, resolution, recordMode, outputPath, exposureValue,
 * locationEnabled, hdrEnabled), so the last call before a report wins.
 */
package app.camera.capture;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.SystemClock;

import exif.ExifReader;
import app.camera2.CameraControl;
import app.frame.CaptureResultInfo;

import com.android.camera.ui.OverlayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoCaptureState {

    protected String sceneMode;
    protected long duration;
    /**
     * Set only by markPending. On its own it is enough for reportCapture to send, and its value is
     * also passed along inside the report.
     */
    protected boolean pendingUpdate;
    protected String exposureCompensation;
    protected CameraControl.PhotoRequest.CaptureMode captureMode;
    /**
     * Boxed flags start false because the report methods pass them where primitives are expected.
     * Every setter stores a non-null value, so unboxing never meets null.
     */
    protected Boolean locationEnabled = false;
    protected Boolean exposureLocked = false;
    protected int width;
    protected int height;
    protected boolean stabilization;
    protected Boolean hasFocusDistance = false;
    protected boolean manualIso;
    protected int grading;
    /**
     * Starts at zero because both report methods unbox it.
     */
    protected Float exposureValue = new Float(0);
    protected int fps;
    protected int exposure;
    protected OverlayView viewState;
    protected Boolean hasPanorama;
    /**
     * Becomes true only in setRecordConfig and is never cleared, so reportRecording stays silent
     * until then.
     */
    protected boolean isReady = false;
    protected String colorEffect;
    protected List<FaceSnapshot> faces;
    protected Float focusDistance;
    protected Rect cropRegion;
    protected String awbMode;
    protected Boolean hdrEnabled = false;
    /**
     * Starts at zero because logPhotoCapture unboxes the zoom it receives.
     */
    protected Float zoomValue = new Float(0);
    protected String resolution;
    protected CameraControl.LensType focusMode;
    protected String deviceName;
    protected String flashMode;
    protected CameraControl.LensType recordMode;
    protected ExifReader session;
    protected HashMap<Integer, Object> parameters;
    protected String filterName;
    protected Integer cameraId;
    protected String cameraName;
    protected int orientation;
    protected int zoomLevel;
    protected boolean flashOn;
    protected String isoOverride;
    protected String aeMode;
    protected String outputPath;
    protected boolean manualFocus;
    protected long startTime;
    protected Integer cameraIndex;
    protected int iso;
    /**
     * Latched by checkNonAuto. No code here sets it back to false.
     */
    protected boolean nonAuto = false;
    /**
     * Taken from the singleton, so every state object reports through the same CaptureReporter.
     */
    protected final CaptureReporter reporter;

    public PhotoCaptureState() {
        // fps stays -1 until setRecordConfig supplies a frame rate.
        fps = -1;
        stabilization = false;
        reporter = CaptureReporter.getInstance();
    }

    public void markPending() {
        pendingUpdate = true;
    }

    /**
     * Boxes the primitive arguments into their fields. After this call cameraId is non-null, which
     * alone lets reportCapture send.
     */
    public void setCameraParams(CameraControl.PhotoRequest.CaptureMode captureMode, int cameraId, String deviceName, boolean locationEnabled, boolean hasFocusDistance, float exposureValue, String outputPath, boolean hdrEnabled, float zoom, OverlayView viewState, Boolean hasPan, Rect cropRegion) {
        this.captureMode = captureMode;
        this.cameraId = Integer.valueOf(cameraId);
        this.deviceName = deviceName;
        this.locationEnabled = locationEnabled;
        this.hasFocusDistance = hasFocusDistance;
        this.exposureValue = Float.valueOf(exposureValue);
        this.outputPath = outputPath;
        this.hdrEnabled = Boolean.valueOf(hdrEnabled);
        this.zoomValue = Float.valueOf(zoom);
        this.viewState = viewState;
        this.hasPanorama = hasPan;
        this.cropRegion = cropRegion;
    }

    public void setResolution(int orientation, String resolution, CameraControl.LensType recordMode) {
        this.orientation = orientation;
        this.resolution = resolution;
        this.recordMode = recordMode;
    }

    /**
     * Compares white balance, stabilization, zoom and ISO with each enum's AUTO string, ignoring
     * case, then compares exposure compensation with "0". The first difference sets nonAuto.
     * Example: all four matching AUTO with ec "1" still sets it. wb must be non-null, and later
     * strings are read only while earlier ones match, so a null there throws NullPointerException.
     */
    public void checkNonAuto(String wb, String stab, String zoom, String iso, String ec) {
        if (!wb.equalsIgnoreCase(CameraControl.PhotoRequest.WhiteBalance.AUTO.toString())) {
            nonAuto = true;
        } else if (!stab.equalsIgnoreCase(CameraControl.PhotoRequest.StabilizationMode.AUTO.toString())) {
            nonAuto = true;
        } else if (!zoom.equalsIgnoreCase(CameraControl.PhotoRequest.ZoomMode.AUTO.toString())) {
            nonAuto = true;
        } else if (!iso.equalsIgnoreCase(CameraControl.PhotoRequest.IsoMode.AUTO.toString())) {
            nonAuto = true;
        } else if (!ec.equals("0")) {
            nonAuto = true;
        }
    }

    public void setIso(int iso, boolean manualIso, String isoOverride) {
        this.iso = iso;
        this.manualIso = manualIso;
        this.isoOverride = isoOverride;
    }

    public void setFocus(CameraControl.LensType focusMode, boolean exposureLocked, boolean manualFocus) {
        this.focusMode = focusMode;
        this.exposureLocked = exposureLocked;
        this.manualFocus = manualFocus;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /** What a still capture decided at request time: flash, picture ratio and lens. */
    public void decorateAtTimeCaptureRequestExtra(boolean flashOn, String resolution, CameraControl.LensType recordMode) {
        this.flashOn = flashOn;
        this.resolution = resolution;
        this.recordMode = recordMode;
    }

    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }

    public void setCameraInfo(String cameraName, int cameraIndex) {
        this.cameraName = cameraName;
        this.cameraIndex = cameraIndex;
    }

    /**
     * Replaces the face list on each call. A result without STATISTICS_FACES clears it to null,
     * and an empty array gives an empty list.
     */
    public void updateFaces(CaptureResultInfo result) {
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        if (faces == null) {
            this.faces = null;
        } else {
            this.faces = new ArrayList<FaceSnapshot>(faces.length);
            for (Face face : faces) {
                this.faces.add(FaceSnapshot.of(face));
            }
        }
        // Read on every call, so focusDistance becomes null when the result lacks
        // LENS_FOCUS_DISTANCE.
        this.focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
    }

    public void setModes(String ae, String wb, String fln, String flm, String cem) {
        this.aeMode = ae;
        this.awbMode = wb;
        this.exposureCompensation = fln;
        this.flashMode = flm;
        this.colorEffect = cem;
    }

    /**
     * Also overwrites the orientation that setResolution stores. reportCapture sends whichever was
     * set last.
     */
    public void setFilter(int orientation, String filterName, int exposureValue) {
        this.orientation = orientation;
        this.filterName = filterName;
        this.exposure = exposureValue;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The only setter that makes isReady true, which reportRecording requires.
     */
    public void setRecordConfig(CameraControl.LensType recordMode, boolean locationEnabled, float exposureValue, int width, int height, int fps, String outputPath, boolean hdrEnabled, boolean stabilization) {
        this.recordMode = recordMode;
        this.locationEnabled = locationEnabled;
        this.exposureValue = exposureValue;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.outputPath = outputPath;
        this.hdrEnabled = hdrEnabled;
        this.isReady = true;
        this.stabilization = stabilization;
    }

    /** The capture extras (sensor values and the like) of the photo. */
    public void setParameters(HashMap<Integer, Object> parameters) {
        this.parameters = parameters;
    }

    public void setSession(ExifReader session) {
        this.session = session;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * elapsedRealtime counts milliseconds since boot, including deep sleep, so measured spans are
     * unaffected by wall-clock changes.
     */
    public long currentTime() {
        return SystemClock.elapsedRealtime();
    }

    public boolean hasCameraId() {
        return this.cameraId != null;
    }

    public boolean isReady() {
        return this.isReady;
    }

    public void markStart() {
        this.startTime = currentTime();
    }

    public void reportCapture() {
        // Seconds since markStart: startTime 1000 ms and now 3500 ms give 2.5. Without markStart,
        // startTime is 0 and this becomes the time since boot.
        float elapsed = ((float) (currentTime() - this.startTime)) / 1000f;
        // Sends when a camera id was set or markPending ran. In the second case cameraId may still
        // be null and is reported as -1, as is a missing cameraIndex.
        if (hasCameraId() || this.pendingUpdate) {
            // Arguments match logPhotoCapture's parameters by position, so this order decides the
            // Bundle key for each value. For example, locationEnabled fills the AEC slot, which is
            // written under front.
            reporter.logPhotoCapture(
                    captureMode,
                    cameraId != null ? cameraId : -1,
                    deviceName,
                    session,
                    locationEnabled,
                    hasFocusDistance,
                    exposureValue,
                    outputPath,
                    hdrEnabled,
                    zoomValue,
                    elapsed,
                    viewState,
                    hasPanorama,
                    faces,
                    focusDistance,
                    cropRegion,
                    orientation,
                    resolution,
                    recordMode,
                    filterName,
                    exposure,
                    zoomLevel,
                    flashOn,
                    aeMode,
                    awbMode,
                    exposureCompensation,
                    flashMode,
                    colorEffect,
                    pendingUpdate,
                    cameraName,
                    cameraIndex != null ? cameraIndex : -1
            );
        }
    }

    public void reportRecording() {
        // Sends nothing until setRecordConfig has run. nonAuto travels in the slot that
        // logVideoCapture writes under pro.
        if (isReady()) {
            reporter.logVideoCapture(
                    recordMode,
                    focusMode,
                    sceneMode,
                    duration,
                    locationEnabled,
                    exposureLocked,
                    exposureValue,
                    width,
                    height,
                    fps,
                    grading,
                    outputPath,
                    hdrEnabled,
                    iso,
                    manualIso,
                    nonAuto,
                    isoOverride,
                    stabilization,
                    manualFocus
            );
        }
    }
}
