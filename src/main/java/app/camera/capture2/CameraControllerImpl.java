/*
 * Exposes a camera's state streams and commands through the CameraControl interface. Most listener
 * setters bind one listener to one LiveData with setObserver and, given null, call clearObserver
 * on that stream instead; values reach the listener unchanged except in setFocusStateListener and
 * setZoomListener. Commands such as capture, AE lock, focus taps and zoom go straight to
 * quickExposeCallback, controller and zoomRatioLiveData. configureSurfaces asks previewStarter to
 * prepare a session and reports the outcome to a StartListener. close() closes hub, which holds
 * each non-null Releasable passed to setErrorCallback, then forgets the stored PreviewFrameInfo.
 */
package app.camera.capture2;

import android.hardware.camera2.params.Face;
import android.view.Surface;

import app.camera.CameraActivity2;
import camera.callback.CameraCallbacks;
import app.camera.factory.TimestampConverter;
import app.camera.util.Callback;
import app.camera2.CameraControl;
import app.camera2.SessionHandle;
import app.capture.QuickExposeCallback;
import camera.control.StreamUseCase;
import scene.CameraStatus;
import scene.SceneData;
import range.ImageStream;
import async.CompositeDisposable;
import async.LiveData;
import app.camera.observable.ObserverWrapper;
import app.util.Provider;
import common.Releasable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

class CameraControllerImpl implements CameraControl {

	private final CompositeDisposable hub;
	private final QuickExposeCallback quickExposeCallback;
	/**
	 * Receives AE lock toggles through onFocusChanged and tap positions through onFocusMoved.
	 */
	private final app.camera.focus.FocusListener controller;
	private final CameraCallbacks callback;
	private final Executor executor;
	private final CameraFacing facing;
	private final LiveData<Integer> frameLiveData;
	private final LiveData<SceneData> sceneDataLiveData;
	private final LiveData<CameraStatus> cameraStatusLiveData;
	private final LiveData<Boolean> flashLiveData;
	private final LiveData<Boolean> awbLiveData;
	private final LiveData<Integer> aeModeLiveData;
	private final LiveData<Long> timestampLiveData;
	private final LiveData<Integer> sensorLiveData;
	private final LiveData<Face[]> facesLiveData;
	private final LiveData<Long> exposureTimeLiveData;
	private final LiveData<Boolean> previewStateLiveData;
	private final LiveData<SessionState> stateLiveData;
	private final LiveData<Boolean> aeStateLiveData;
	/**
	 * Only written from this class: setZoom pushes each requested ratio into it with update.
	 */
	private final Provider<Float> zoomRatioLiveData;
	private final PreviewStarter previewStarter;
	/**
	 * Fixed at construction and returned as is by getZoom; setZoom does not change it.
	 */
	private final float maxZoom;
	private final ImageStream imageStream;
	private final LiveData<Integer> focusLiveData;
	private final LiveData<Boolean> torchLiveData;
	private final LiveData<Boolean> aeLockLiveData;

	/**
	 * Set by setPreviewDataCallback and reset to null by close().
	 */
	private PreviewFrameInfo session;
	private final LiveData<HashMap<String, Object>> cropRegionLiveData;
	private final LiveData<Integer> afStateLiveData;
	private final LiveData<FocusState> exposureStateLiveData;
	private final LiveData<Integer> zoomLiveData;

	/**
	 * Only stores references; it subscribes nothing and starts nothing, so listeners attach later
	 * through the setters. Some parameters are stored under other names, as the assignments below
	 * show.
	 */
	public CameraControllerImpl(CompositeDisposable hub, QuickExposeCallback quickExposeCallback, app.camera.focus.FocusListener controller, CameraCallbacks callback,
	                     ImageStream imageStream, Executor executor,
	                     LiveData<Integer> afState,
	                     LiveData<FocusState> lensDistance, LiveData<Integer> frameNumber,
	                     LiveData<Boolean> torch,
	                     LiveData<Boolean> aeLockLiveData,
	                     LiveData<Integer> zoomLiveData, LiveData<Integer> sensorLiveData,
	                     LiveData<SceneData> sceneDataLiveData,
	                     LiveData<CameraStatus> cameraStatusLiveData,
	                     LiveData<Boolean> flashLiveData,
	                     LiveData<Boolean> awbLiveData,
	                     LiveData<Integer> aeModeLiveData,
	                     LiveData<Long> timestampLiveData,
	                     LiveData<Integer> frameLiveData,
	                     LiveData<Face[]> faces,
	                     LiveData<Long> exposureTime,
	                     LiveData<Boolean> preview,
	                     LiveData<SessionState> stateLiveData,
	                     LiveData<Boolean> aeStateLiveData,
	                     LiveData<HashMap<String, Object>> cropRegionLiveData,
	                     float maxZoom,
	                     Provider<Float> zoomRatioLiveData, CameraFacing facing,
	                     PreviewStarter previewStarter) {
		this.hub = hub;
		this.executor = executor;
		this.maxZoom = maxZoom;
		this.facing = facing;
		this.quickExposeCallback = quickExposeCallback;
		this.controller = controller;
		this.callback = callback;
		this.imageStream = imageStream;
		this.afStateLiveData = afState;
		// The lensDistance stream becomes exposureStateLiveData, the one setZoomListener observes.
		this.exposureStateLiveData = lensDistance;
		// The frameNumber stream becomes focusLiveData, observed by setCameraEventListener.
		this.focusLiveData = frameNumber;
		this.torchLiveData = torch;
		this.aeLockLiveData = aeLockLiveData;
		this.zoomLiveData = zoomLiveData;
		this.frameLiveData = frameLiveData;
		this.sceneDataLiveData = sceneDataLiveData;
		this.cameraStatusLiveData = cameraStatusLiveData;
		this.flashLiveData = flashLiveData;
		this.awbLiveData = awbLiveData;
		this.aeModeLiveData = aeModeLiveData;
		this.timestampLiveData = timestampLiveData;
		this.sensorLiveData = sensorLiveData;
		this.facesLiveData = faces;
		this.exposureTimeLiveData = exposureTime;
		this.previewStateLiveData = preview;
		this.stateLiveData = stateLiveData;
		this.aeStateLiveData = aeStateLiveData;
		this.cropRegionLiveData = cropRegionLiveData;
		this.zoomRatioLiveData = zoomRatioLiveData;
		this.previewStarter = previewStarter;
	}

	@Override
	public void setIsoListener(IsoListener callback) {
		// A null listener detaches the current observer and returns, so calling with null
		// unsubscribes; the setters below follow the same pattern unless noted.
		if (callback == null) {
			aeModeLiveData.clearObserver();
			return;
		}
		// The callback is wrapped in ObserverWrapper before registration; setSwitchListener,
		// setCameraEventListener, setFocusStateListener and setZoomListener register a bare
		// Callback instead.
		aeModeLiveData.setObserver(new ObserverWrapper<>(new Callback<Integer>() {
			@Override
			public void accept(Integer frame) {
				callback.onIso(frame);
			}
		}));
	}

	@Override
	public void setResultListener(ResultListener callback) {
		if (callback == null) {
			cameraStatusLiveData.clearObserver();
			return;
		}
		cameraStatusLiveData.setObserver(new ObserverWrapper<>(new Callback<CameraStatus>() {
			@Override
			public void accept(CameraStatus result) {
				callback.onResult(result);
			}
		}));
	}

	@Override
	public void setTimestampListener(TimestampListener callback) {
		if (callback == null) {
			// The stream observed is exposureTimeLiveData; each Long it emits reaches onTimestamp.
			exposureTimeLiveData.clearObserver();
			return;
		}
		exposureTimeLiveData.setObserver(new ObserverWrapper<>(new Callback<Long>() {
			@Override
			public void accept(Long timestamp) {
				callback.onTimestamp(timestamp);
			}
		}));
	}

	@Override
	public void setSwitchListener(SwitchListener callback) {
		if (callback == null) {
			torchLiveData.clearObserver();
			return;
		}
		// Registered without ObserverWrapper, so torchLiveData holds the bare Callback.
		torchLiveData.setObserver(new Callback<Boolean>() {
			@Override
			public void accept(Boolean value) {
				callback.onSwitch(value);
			}
		});
	}

	@Override
	public void startCapture(PhotoRequest request, CameraActivity2 activity) {
		// Capture is delegated whole: request and activity go to quickExposeCallback unchanged and
		// nothing is recorded here.
		quickExposeCallback.onQuickExpose(request, activity);
	}

	@Override
	public void setAeLocked(boolean locked) {
		// The lock flag is reported to controller as a focus change; no LiveData is written by
		// this call.
		controller.onFocusChanged(locked);
	}

	@Override
	public void setPreviewFrameListener(PreviewFrameListener callback) {
		// Unlike the other setters this touches no LiveData: the listener, null included, is
		// handed to CameraCallbacks.handleEvent.
		this.callback.handleEvent(callback);
	}

	@Override
	public void close() {
		// Closing hub releases the Releasables gathered by setErrorCallback; LiveData observers
		// set earlier are not cleared by this method.
		hub.close();
		this.session = null;
	}

	@Override
	public void setFocusPoint(float tapX, float tapY, boolean isPreview) {
		// Tap coordinates and the isPreview flag pass through without scaling or range checks.
		controller.onFocusMoved(tapX, tapY, isPreview);
	}

	@Override
	public void setCameraEventListener(CameraEventTag listener) {
		if (listener == null) {
			focusLiveData.clearObserver();
			return;
		}
		focusLiveData.setObserver(new Callback<Integer>() {
			@Override
			public void accept(Integer frame) {
				throw null;
			}
		});
	}

	@Override
	public void setFlagListener(FlagListener callback) {
		if (callback == null) {
			aeLockLiveData.clearObserver();
			return;
		}
		aeLockLiveData.setObserver(new ObserverWrapper<>(new Callback<Boolean>() {
			@Override
			public void accept(Boolean value) {
				callback.onFlagChanged(value);
			}
		}));
	}

	@Override
	public boolean isReady() {
		// Readiness is whatever previewStarter reports; this class keeps no ready flag of its own.
		return previewStarter.isPrepared();
	}

	@Override
	public void setErrorCallback(Releasable callback) {
		// Held by the hub and released with it in close(); null (a module letting go) adds none.
		if (callback != null) {
			hub.add(callback);
		}
	}

	@Override
	public void setFocusListener(FocusListener callback) {
		if (callback == null) {
			// This setter observes zoomLiveData, forwarding each Integer to onFocusChanged.
			zoomLiveData.clearObserver();
			return;
		}
		zoomLiveData.setObserver(new ObserverWrapper<>(new Callback<Integer>() {
			@Override
			public void accept(Integer value) {
				callback.onFocusChanged(value);
			}
		}));
	}

	@Override
	public void setToggleListener(ToggleCallback callback) {
		if (callback == null) {
			previewStateLiveData.clearObserver();
			return;
		}
		previewStateLiveData.setObserver(new ObserverWrapper<>(new Callback<Boolean>() {
			@Override
			public void accept(Boolean value) {
				callback.onToggle(value);
			}
		}));
	}

	@Override
	public float getZoom() {
		// Returns the maxZoom given to the constructor, not the last ratio passed to setZoom.
		return maxZoom;
	}

	@Override
	public void setFaceListener(FaceListener callback) {
		if (callback == null) {
			facesLiveData.clearObserver();
			return;
		}
		facesLiveData.setObserver(new ObserverWrapper<>(new Callback<Face[]>() {
			@Override
			public void accept(Face[] zoom) {
				callback.onFacesDetected(zoom);
			}
		}));
	}

	@Override
	public void setPreviewDataCallback(PreviewFrameInfo handle) {
		// Replaces any earlier handle; null is stored as is, the same state close() leaves behind.
		this.session = handle;
	}

	@Override
	public void setOrientationListener(OrientationListener callback) {
		if (callback == null) {
			sensorLiveData.clearObserver();
			return;
		}
		sensorLiveData.setObserver(new ObserverWrapper<>(new Callback<Integer>() {
			@Override
			public void accept(Integer frame) {
				callback.onOrientation(frame);
			}
		}));
	}

	@Override
	public CameraFacing getFacing() {
		return facing;
	}

	@Override
	public void setCaptureStateListener(CaptureStateListener callback) {
		if (callback == null) {
			stateLiveData.clearObserver();
			return;
		}
		stateLiveData.setObserver(new ObserverWrapper<>(new Callback<SessionState>() {
			@Override
			public void accept(SessionState value) {
				callback.onCaptureState(value);
			}
		}));
	}

	@Override
	public void setAeLockonFocusListener(AeLockonFocusListener callback) {
		if (callback == null) {
			// Observes frameLiveData, the constructor's frameLiveData argument rather than
			// frameNumber.
			frameLiveData.clearObserver();
			return;
		}
		frameLiveData.setObserver(new ObserverWrapper<>(new Callback<Integer>() {
			@Override
			public void accept(Integer frame) {
				callback.onAeLockonFocusChange(frame);
			}
		}));
	}

	@Override
	public void setReadyListener(ReadyListener callback) {
		if (callback == null) {
			aeStateLiveData.clearObserver();
			return;
		}
		aeStateLiveData.setObserver(new ObserverWrapper<>(new Callback<Boolean>() {
			@Override
			public void accept(Boolean value) {
				callback.onReady(value);
			}
		}));
	}

	@Override
	public void setFocusStateListener(FocusStateListener callback) {
		// No null check guards registration: with a null listener an observer is still installed
		// and drops every value, rather than clearing the stream as the other setters do.
		this.afStateLiveData.setObserver(new Callback<Integer>() {
			@Override
			public void accept(Integer value) {
				if (callback != null) {
					// Each raw AF state integer is mapped through TimestampConverter.convert and
					// sent with -1L as the second argument, so this path always passes -1L there.
					callback.onFocusStateChanged(TimestampConverter.convert(value), -1L);
				}
			}
		});
	}

	@Override
	public void setExposureTimeListener(ExposureTimeListener callback) {
		if (callback == null) {
			timestampLiveData.clearObserver();
			return;
		}
		timestampLiveData.setObserver(new ObserverWrapper<>(new Callback<Long>() {
			@Override
			public void accept(Long value) {
				callback.onExposureTime(value);
			}
		}));
	}

	@Override
	public void setSettingsListener(SettingsCallback callback) {
		// Read into a local once, so the null check below covers every later use in this call.
		LiveData<HashMap<String, Object>> cropRegionLiveData = this.cropRegionLiveData;
		// With no stream supplied the call does nothing for null and non-null listeners alike,
		// neither installing nor clearing an observer.
		if (cropRegionLiveData == null) {
			return;
		}
		if (callback == null) {
			cropRegionLiveData.clearObserver();
			return;
		}
		cropRegionLiveData.setObserver(new ObserverWrapper<>(new Callback<HashMap<String, Object>>() {
			@Override
			public void accept(HashMap<String, Object> value) {
				callback.onSettings(value);
			}
		}));
	}

	@Override
	public void setTorchListener(TorchListener callback) {
		if (callback == null) {
			// This setter observes awbLiveData, passing each Boolean to onTorch.
			awbLiveData.clearObserver();
			return;
		}
		awbLiveData.setObserver(new ObserverWrapper<>(new Callback<Boolean>() {
			@Override
			public void accept(Boolean value) {
				callback.onTorch(value);
			}
		}));
	}

	@Override
	public void setAeLockListener(AeLockListener callback) {
		if (callback == null) {
			// This setter observes flashLiveData, passing each Boolean to onAeLock.
			flashLiveData.clearObserver();
			return;
		}
		flashLiveData.setObserver(new ObserverWrapper<>(new Callback<Boolean>() {
			@Override
			public void accept(Boolean value) {
				callback.onAeLock(value);
			}
		}));
	}

	@Override
	public void setMetadataListener(MetadataListener callback) {
		if (callback == null) {
			sceneDataLiveData.clearObserver();
			return;
		}
		sceneDataLiveData.setObserver(new ObserverWrapper<>(new Callback<SceneData>() {
			@Override
			public void accept(SceneData value) {
				callback.onMetadata(value);
			}
		}));
	}

	@Override
	public void configureSurfaces(HashMap<StreamUseCase, List<Surface>> targets, StartListener startListener) {
		// prepareSession may return null; that and a failed future both lead to
		// startListener.attach(this), while only a successful future calls onStart. Example: a
		// null return attaches synchronously, before configureSurfaces returns.
		ListenableFuture<Void> free = previewStarter.prepareSession(targets);
		if (free != null) {
			// directExecutor runs the callback on whichever thread completes the future, or on
			// this thread at once if it is already done, so StartListener may be called from
			// either.
			Futures.addCallback(free, new FutureCallback<Void>() {
				@Override
				public void onFailure(Throwable throwable) {
					// The outer instance is passed because this here is the anonymous
					// FutureCallback.
					startListener.attach(CameraControllerImpl.this);
				}

				@Override
				public void onSuccess(Void aVoid) {
					startListener.onStart();
				}
			}, MoreExecutors.directExecutor());
		} else {
			startListener.attach(this);
		}
	}

	@Override
	public void setZoomListener(ZoomListener callback) {
		if (callback == null) {
			exposureStateLiveData.clearObserver();
			return;
		}
		exposureStateLiveData.setObserver(new Callback<FocusState>() {
			@Override
			public void accept(FocusState value) {
				// Values with isActive false are dropped; an active value forwards its
				// lensDistance with the imageStream given at construction. Example: a FocusState
				// with isActive true and lensDistance d calls onZoomChanged(d, imageStream).
				if (value.isActive) {
					callback.onZoomChanged(value.lensDistance, imageStream);
				}
			}
		});
	}

	@Override
	public void setZoom(float zoomRatio) {
		// The ratio is pushed through the provider with no clamping to maxZoom or other check
		// here.
		this.zoomRatioLiveData.update(zoomRatio);
	}

}
