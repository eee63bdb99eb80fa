/*
 * Defines a capture command on ConvergedImageCapture that overrides none of its hooks, so all
 * capture behaviour comes from the base class. The constructor passes the shared session,
 * pipeline, template, receiver, convergence and flash arguments through to the base and logs one
 * error line under its own tag.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.os.Build;

import java.util.List;

import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.PhotoRequest.CustomParam;
import app.camera2.CameraControl.SessionState;
import app.camera2.OneCameraCaptureSetting;
import logging.Log2;
import logging.Log2.LogTag;
import scene.SceneData;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import app.util.Provider;
import observable.Setting;
import supplier.ValueSupplier;
import app.surface.PipelineFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NightHdrCapture extends ConvergedImageCapture {

	/**
	 * A separate tag, so this command's log lines can be told apart from those of the other night
	 * captures.
	 */
	private final LogTag logTag = new LogTag("NightHDRImageCaptureCommand");

	public NightHdrCapture(
			PipelineFactory pipelineFactory, ImageSize imageSize, CaptureSession session, String cameraId,
			CameraConfig cameraConfig, OneCameraCaptureSetting cameraSetting, ImageReceiver thumbnailImageReceiver,
			int templateType, int captureTemplateType, List<ImageReceiver> builders,
			boolean waitAeConvergence, boolean waitAfConvergence, boolean screenFlashOn,
			Setting<Boolean> useFakeThumbnail, Setting<Integer> afState,
			Setting<Integer> aeState, Setting<Integer> isoSetting,
			Setting<Integer> postRawBoostSetting, Setting<Long> exposureTimeSetting,
			Setting<Float> evSetting, Setting<Face[]> faceSetting, ValueSupplier<Rect> cropRegion,
			ValueSupplier<Float> zoomRatio, Setting<Boolean> lockFocusState,
			Provider<SessionState> sessionStateProvider, Setting<Object> caSceneSetting,
			Setting<Object> caCaptureModeSetting, Setting<SceneData> sceneDataSetting, Setting<CustomParam> customParamSetting) {
		// ConvergedImageCapture takes cameraConfig before pipelineFactory, the reverse of this
		// constructor's order, and takes the session-state provider last.
		super(cameraConfig, pipelineFactory, session, thumbnailImageReceiver, templateType, captureTemplateType,
				builders, waitAeConvergence, waitAfConvergence, screenFlashOn, useFakeThumbnail,
				afState, aeState, lockFocusState,
				cameraSetting, sessionStateProvider);

		Log2.error(logTag, "Not implemented.");
	}

}
