/*
 * Declares the single entry point that turns a configured session into its capture-side controls.
 * startCamera receives the session's frame server, its reconfigure server, the output surfaces
 * grouped by stream use case and a long list of Setting and BooleanValueProvider holders, and
 * returns a Result that bundles three handles. The holders are passed by reference, so values
 * written into them reach every holder of the same object. Result's first two handle types are the
 * ones DeferredQuickExposeCallback and DeferredFocusListener forward to once their futures
 * complete.
 */
package app.camera.capture2;

import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.Surface;

import java.util.HashMap;
import java.util.List;

import app.camera.focus.FocusListener;
import app.camera2.CameraControl;
import app.capture.QuickExposeCallback;
import app.frame.TotalCaptureResultInfo;
import app.util.Provider;
import async.CompositeDisposable;
import camera.callback.CameraCallbacks;
import camera.control.StreamUseCase;
import frameserver.FrameServer;
import observable.BooleanValueProvider;
import observable.Setting;
import scene.CameraStatus;
import scene.SceneData;

/**
 * Builds the capture side of a camera once its capture session exists: OneCameraInitializer calls
 * it from PreviewStarter's session callback with the session's frame server and the state
 * providers that the metadata dispatcher writes. Returns null when the camera was closed before.
 */
public interface CameraStarter {

    /**
     * What the started camera hands back: the capture command, the metering (tap-to-focus and AE
     * lock) controller and the preview frame callbacks.
     */
    class Result {
        /**
         * The three handles are final and set only in the constructor, so a Result never changes
         * after it is built; the constructor does no null checks, so a field is null exactly when
         * the caller passed null.
         */
        private final QuickExposeCallback quickExposeCallback;
        private final FocusListener focusListener;
        private final CameraCallbacks cameraCallbacks;

        public Result(QuickExposeCallback quickExposeCallback, FocusListener focusListener,
                      CameraCallbacks cameraCallbacks) {
            this.quickExposeCallback = quickExposeCallback;
            this.focusListener = focusListener;
            this.cameraCallbacks = cameraCallbacks;
        }

        /**
         * The accessors return the stored references themselves, so callers share the same
         * controller objects as the implementation that built the Result.
         */
        public QuickExposeCallback quickExposeCallback() {
            return quickExposeCallback;
        }

        public FocusListener focusListener() {
            return focusListener;
        }

        public CameraCallbacks cameraCallbacks() {
            return cameraCallbacks;
        }
    }

    /**
     * The parameter order is the contract: many parameters share a type such as Setting<Integer>,
     * Setting<Float> or BooleanValueProvider<Boolean>, so swapping two of them still compiles but
     * wires the wrong state. A caller must check for a null Result before reading its handles.
     */
    Result startCamera(CompositeDisposable lifetime,
                       FrameServer frameServer,
                       SessionReconfigureServer sessionReconfigureServer,
                       HashMap<StreamUseCase, List<Surface>> streams,
                       Setting<Float> zoomRatio,
                       Setting<Integer> effectFilter,
                       Setting<CameraControl.FocusState> focusState,
                       Setting<Integer> fullFocusResult,
                       Setting<Integer> regularFocusResult,
                       Setting<Integer> flushState,
                       Setting<Integer> flashState,
                       BooleanValueProvider<Integer> oisState,
                       Setting<Long> sensorTime,
                       Setting<Face[]> faces,
                       Setting<MeteringRectangle[]> aeRegions,
                       Setting<MeteringRectangle[]> afRegions,
                       Setting<Boolean> aeLocked,
                       Setting<Float> lensFocusDistance,
                       Setting<Long> exposureTime,
                       Setting<Float> initFrameResult,
                       BooleanValueProvider<Integer> aiScene,
                       Setting<Integer> iso,
                       Setting<Float> fNumber,
                       BooleanValueProvider<Boolean> psnDone,
                       BooleanValueProvider<SceneData> sceneData,
                       BooleanValueProvider<CameraStatus> cameraStatus,
                       BooleanValueProvider<Boolean> focusDone,
                       BooleanValueProvider<Boolean> frameListenerEnabled,
                       BooleanValueProvider<CameraControl.SessionState> sessionState,
                       BooleanValueProvider<Boolean> exposureDoneEnabled,
                       BooleanValueProvider<Boolean> sendRepeatRequestEnabled,
                       Provider<TotalCaptureResultInfo> captureResultProvider,
                       Provider<Boolean> sessionAvailable);
}
