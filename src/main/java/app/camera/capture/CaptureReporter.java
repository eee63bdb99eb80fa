/*
 * Sends camera analytics events through one shared instance. init passes the context to
 * FirebaseUtil. logPhotoCapture and logVideoCapture each pack their arguments into a Bundle under
 * fixed keys. They then pass it to the matching FirebaseUtil report call, together with the
 * capture mode or the two lens-type values. Every other callback has an empty body, so calling it
 * records nothing.
 */
package app.camera.capture;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import exif.ExifReader;
import app.camera.util.FirebaseUtil;
import app.camera2.CameraControl;

import com.android.camera.ui.OverlayView;

import java.util.HashMap;
import java.util.List;

public class CaptureReporter {

    /**
     * Shared instance, created on the first getInstance call and never replaced after that.
     */
    private static CaptureReporter instance;

    public static CaptureReporter getInstance() {
        if (instance == null) {
            instance = new CaptureReporter();
        }
        return instance;
    }

    /**
     * Empty hook. Session start, error, metadata, setting, timing, view and mode callbacks below
     * are accepted but not recorded.
     */
    public void onSessionStart() {
    }

    public void onError(int id, String description, int errorCode, int panicAction) {
    }

    public void onMetadata(HashMap metaData, String data) {
    }

    public void onSettingChanged(int param, Integer newValue) {
    }

    public void onTimeElapsed(long duration) {
    }

    public void onViewStateChanged(OverlayView viewState, Float value) {
    }

    public void onModeChanged(int newMode) {
    }

    /**
     * Passes the context straight to FirebaseUtil. The log methods here do not check whether this
     * has run.
     */
    public void init(Context context) {
        FirebaseUtil.init(context);
    }

    public void onVideoSettings(int caMode, int fpsConfig, boolean supportedDecodingMode, boolean stabilization, boolean isLow, long timeTook) {
    }

    /**
     * Each Bundle key gets the argument written beside it, whatever that parameter is named.
     * PhotoCaptureState.reportCapture fills these parameters by position, so reordering either
     * list moves values to other keys.
     */
    public void logPhotoCapture(
            CameraControl.PhotoRequest.CaptureMode captureMode,
            int cameraID,
            String hardwareLevel,
            ExifReader session,
            boolean AEC,
            boolean AFC,
            float runningEXP,
            String filterName, boolean AWB, Float zoom, Float timeSpent,
            OverlayView viewState, Boolean overlayVisible, List<FaceSnapshot> facesInfo,
            Float focusDistance, Rect cropRect, int faceBeauty, String key,
            CameraControl.LensType filterType, String filterForce, int resolution,
            int superPortriat, boolean flashlight, String monochrome, String sLowPass,
            String isoMode, String sWBToneMapping, String lowPass, boolean cameraFacing,
            String wb, int watermark) {
        // A null list and an empty list both report 0. Any face reports 1, whatever its score.
        boolean faceDetection = facesInfo != null && facesInfo.size() > 0;
        Bundle params = new Bundle();
        params.putBoolean("hdr_algorithm", AFC);
        // zoom is a Float that putFloat unboxes, so a null zoom throws NullPointerException before
        // anything is reported.
        params.putFloat("timer", zoom);
        params.putString("aspect_ratio", key);
        params.putString("flashlight", filterName);
        params.putFloat("zoom", runningEXP);
        params.putInt("face_detection", faceDetection ? 1 : 0);
        params.putInt("face_beauty", faceBeauty);
        params.putString("effect", filterForce);
        params.putInt("strength", resolution);
        params.putInt("super_portrait", superPortriat);
        params.putString("white_balance", monochrome);
        params.putString("iso", sLowPass);
        params.putString("ev", isoMode);
        params.putString("focus", sWBToneMapping);
        params.putString("shutter_speed", lowPass);
        params.putBoolean("front", AEC);
        params.putBoolean("motion", flashlight);
        params.putBoolean("panorama", cameraFacing);
        params.putString("night_mode_setting", wb);
        params.putInt("night_mode_state", watermark);
        FirebaseUtil.reportPhotoCapture(captureMode, filterType, params, session);
    }

    /**
     * Video counterpart of the photo event. PhotoCaptureState.reportRecording supplies these
     * arguments by position, and recordMode and focusMode go to FirebaseUtil beside the Bundle.
     */
    public void logVideoCapture(CameraControl.LensType recordMode, CameraControl.LensType focusMode, String sceneMode, long duration, boolean locationEnabled, boolean exposureLocked, float exposureValue, int width, int height, int fps, long period, String outputPath, boolean hdrEnabled, int iso, boolean manualIso, boolean hasFocusDistance, String isoOverride, boolean stabilization, boolean manualFocus) {
        Bundle params = new Bundle();
        params.putInt("width", width);
        params.putInt("height", height);
        params.putInt("fps", fps);
        params.putString("flashlight", outputPath);
        params.putLong("duration", duration);
        params.putInt("color_grading", iso);
        params.putBoolean("h_log", manualIso);
        params.putBoolean("pro", hasFocusDistance);
        params.putBoolean("grid_lines", hdrEnabled);
        params.putString("storage", isoOverride);
        // Stabilization is sent as the string on or off, not as a boolean.
        params.putString("wind_noise", stabilization ? "on" : "off");
        params.putBoolean("mode", manualFocus);
        params.putBoolean("front", locationEnabled);
        params.putBoolean("front2", exposureLocked);
        FirebaseUtil.reportVideoRecord(recordMode, focusMode, params);
    }
}
