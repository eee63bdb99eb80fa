/*
 * Builds the runtime state and helper objects for one opened camera and assembles them into a
 * CameraControllerImpl, which getOneCamera returns. The constructor first creates many value
 * providers, most wrapped in a LiveData that delivers on the given scheduler, and registers each
 * with the disposable so they are released together. It then builds a MetadataDispatcher that
 * reads those providers through AppContainer readers, a CameraPipeline on its own handler, and a
 * PreviewStarter. When the PreviewStarter reports a created session, its callback builds a
 * FrameServer and a SessionReconfigureServer, calls CameraStarter.startCamera with the writable
 * providers, and completes three futures behind deferred callback wrappers that the controller
 * already holds.
 */
package app.camera.capture2;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.Capability;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Surface;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import async.AppContainer;
import observable.BooleanValueProvider;
import async.CompositeDisposable;
import async.HandlerFactory;
import async.LiveData;
import common.Releasable;
import async.Scheduler;
import observable.Setting;
import async.TaskExecutor;

import camera.callback.CameraCallbacks;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import app.capture.QuickExposeCallback;

import app.frame.CameraDeviceProxy;
import app.frame.CaptureSession;

import app.camera3.FeatureFlags;

import app.camera.focus.FocusListener;

import range.ImageStream;

import logging.Log2;

import scene.SceneData;

import frameserver.FrameServer;

import camera.control.StreamUseCase;

import trace.TraceSession;
import trace.Tracer2;

import app.tuning.TuningController2;
import app.tuning.TuningListener;
import app.tuning.TuningScope;

import app.camera.util.ImageSize;

import java.util.HashMap;
import java.util.List;

/**
 * Sets up the state providers, the metadata callback, the capture session creator and the preview starter
 * of one camera and assembles them into a {@link CameraControl}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OneCameraInitializer {

    /**
     * Tag for this initializer's log lines; the anonymous tuning listener reaches it through the
     * static getLogTag.
     */
    private final Log2.LogTag logTag = new Log2.LogTag("InitOneCamFactory");
    /**
     * Assigned once, as the constructor's last real step; if any earlier step throws, the
     * constructor throws and no instance is handed out.
     */
    private final CameraControllerImpl oneCamera;

    /**
     * Everything built here is registered with disposable, while cameraDisposable is only passed
     * on to the controller. surfaceMap and surfaceIdMap go to PreviewStarter, and surfaceIdMap
     * also goes to each SessionReconfigureServer.
     */
    public OneCameraInitializer(CompositeDisposable cameraDisposable,
                                CompositeDisposable disposable,
                                ImageSize previewSize,
                                CameraStarter discoverType,
                                OneCameraCaptureSetting captureSetting,
                                CameraConfig cameraConfig,
                                boolean isImageCaptureIntent,
                                CameraDeviceProxy cameraDeviceProxy,
                                HashMap<StreamUseCase, List<Surface>> surfaceMap,
                                HashMap<Surface, String> surfaceIdMap,
                                Setting<Boolean> zslDisabled,
                                Scheduler scheduler) throws Exception {
        Tracer2 tracer = Tracer2.getInstance();
        // The trace covers the whole constructor; the finally block stops it even when a step
        // throws.
        TraceSession traceSession = tracer.startTrace("InitializedOneCameraFactory Init");
        try {

        // Late binding: the controller gets the three deferred wrappers right away, but the
        // objects they forward to exist only after startCamera returns inside onSessionCreated.
        // Until then, or for good if startCamera returns null, the futures stay unset.
        SettableFuture<QuickExposeCallback> quickExposeLateBinding = SettableFuture.create();
        DeferredQuickExposeCallback commandCaptureExposure = new DeferredQuickExposeCallback(quickExposeLateBinding);
        SettableFuture<FocusListener> audio1FocusLateBinding = SettableFuture.create();
        DeferredFocusListener focusListener = new DeferredFocusListener(audio1FocusLateBinding);
        SettableFuture<CameraCallbacks> cameraCallbacksLateBinding = SettableFuture.create();
        DeferredCameraSession eventsMonitor = new DeferredCameraSession(cameraCallbacksLateBinding);

        // Starts at 1.0 and gets no LiveData; the same instance goes both to startCamera and to
        // the controller, next to the separately computed maxZoomRatioValue.
        BooleanValueProvider<Float> maxZoomRatioProvider = new BooleanValueProvider<>(1.0f);
        BooleanValueProvider<Integer> maxZoomSteps = new BooleanValueProvider<>(0);
        // Each LiveData wraps one provider and delivers its values on the scheduler; adding it to
        // disposable ties its lifetime to this camera.
        LiveData<Integer> maxZoomStepsLiveData = new LiveData(maxZoomSteps, scheduler);
        disposable.add(maxZoomStepsLiveData);
        BooleanValueProvider<CameraControl.FocusState> focusStateProvider = new BooleanValueProvider<>(new CameraControl.FocusState(0.0f, false, false));
        LiveData<CameraControl.FocusState> focusStateLiveData = new LiveData(focusStateProvider, scheduler);
        disposable.add(focusStateLiveData);

        BooleanValueProvider<Integer> callbackTimestampProvider = new BooleanValueProvider<>(0);
        LiveData<Integer> callbackTimestampLiveData = new LiveData(callbackTimestampProvider, scheduler);
        disposable.add(callbackTimestampLiveData);
        BooleanValueProvider<Boolean> performanceLoggingProvider = new BooleanValueProvider<>(false);
        LiveData<Boolean> performanceLogLiveData = new LiveData(performanceLoggingProvider, scheduler);
        disposable.add(performanceLogLiveData);
        BooleanValueProvider<Boolean> powerHintProvider = new BooleanValueProvider<>(false);
        // Registered only so it is disposed; no reference to this LiveData is kept, while the
        // provider itself is passed to startCamera.
        disposable.add(new LiveData(powerHintProvider, scheduler));
        BooleanValueProvider<Boolean> hdrPlusLiveEnabledProvider = new BooleanValueProvider<>(false);
        // True when any one of the three capture-setting checks holds; otherwise the HDR live
        // value starts and stays at false unless the updater below is wired.
        Boolean hdrPlusEnabled = captureSetting.isSecondaryEnabled()
                || captureSetting.getCaptureMode().supportsAutoNightInHal()
                || captureSetting.getCaptureMode().supportsHdrMode();
        if (hdrPlusEnabled) {
            CameraControl.PhotoRequest.HdrPlusMode mode = (CameraControl.PhotoRequest.HdrPlusMode) captureSetting.getHdrModeSetting().get();
            // Initial HDR live value: true for ON or HDR_PLUS, false for any other mode. For
            // example, with HDR support and the setting on AUTO, it starts at false.
            hdrPlusLiveEnabledProvider.update(CameraControl.PhotoRequest.HdrPlusMode.ON.equals(mode) || CameraControl.PhotoRequest.HdrPlusMode.HDR_PLUS.equals(mode));
        }
        LiveData<Boolean> hdrPlusLiveEnabled = new LiveData(hdrPlusLiveEnabledProvider, scheduler);
        disposable.add(hdrPlusLiveEnabled);

        BooleanValueProvider<Integer> nightModeCount = new BooleanValueProvider<>(0);
        LiveData<Integer> nightModeCountLiveData = new LiveData(nightModeCount, scheduler);
        disposable.add(nightModeCountLiveData);
        BooleanValueProvider<Integer> nightModeIntentProvider = new BooleanValueProvider<>(1);
        LiveData<Integer> nightModeIntentLiveData = new LiveData(nightModeIntentProvider, scheduler);
        disposable.add(nightModeIntentLiveData);
        // The last-YUV providers start at -1 (ISO at 100, frame number at 0, the object-like ones
        // at null). Several have no LiveData at all and are seen only through the dispatcher's
        // readers and by startCamera.
        BooleanValueProvider<Integer> lastYuvResultUserCount = new BooleanValueProvider<>(-1);
        BooleanValueProvider<Float> lastYuvResultMean = new BooleanValueProvider<>(-1.0f);
        BooleanValueProvider<Integer> lastYuvResultLongAverage = new BooleanValueProvider<>(-1);
        LiveData<Integer> lastYuvResultLongAverageLiveData = new LiveData(lastYuvResultLongAverage, scheduler);
        disposable.add(lastYuvResultLongAverageLiveData);
        BooleanValueProvider<Integer> lastYuvResultExposureTime = new BooleanValueProvider<>(-1);
        BooleanValueProvider<Integer> lastYuvResultIso = new BooleanValueProvider<>(100);
        BooleanValueProvider<Integer> lastYuvResultFocusState = new BooleanValueProvider<>(-1);
        LiveData<Integer> lastYuvResultFocusStateLiveData = new LiveData(lastYuvResultFocusState, scheduler);
        disposable.add(lastYuvResultFocusStateLiveData);
        BooleanValueProvider<Long> lastYuvResultFrameNumber = new BooleanValueProvider(0L);
        LiveData lastYuvResultFrameNumberLiveData = new LiveData(lastYuvResultFrameNumber, scheduler);
        disposable.add(lastYuvResultFrameNumberLiveData);
        BooleanValueProvider lastYuvResultListenerObject = new BooleanValueProvider<>(null);
        LiveData lastYuvResultObjectLiveData = new LiveData(lastYuvResultListenerObject, scheduler);
        disposable.add(lastYuvResultObjectLiveData);
        BooleanValueProvider lastYuvResultListenerDrop = new BooleanValueProvider<>(null);
        BooleanValueProvider lastYuvResultInfo = new BooleanValueProvider<>(null);

        BooleanValueProvider<Integer> mHdrPlusSwitcherCallback = new BooleanValueProvider<>(0);
        BooleanValueProvider<Boolean> mHdrRankLock = new BooleanValueProvider<>(false);
        LiveData<Boolean> mHdrRankLockLiveData = new LiveData(mHdrRankLock, scheduler);
        disposable.add(mHdrRankLockLiveData);
        // Seeded with the HDR live value just computed, so before any update, AUTO resolves to the
        // same value as the initial check.
        BooleanValueProvider<Boolean> autoHdrPlusProvider = new BooleanValueProvider<>(hdrPlusLiveEnabledProvider.get());
        // The night mode ISO state starts at MAX_VALUE and is taken from the tuning data once that is loaded.
        BooleanValueProvider<Integer> flipMode = new BooleanValueProvider<>(Integer.MAX_VALUE);

        // Same object as hdrPlusLiveEnabledProvider; the updater writes through this name and
        // startCamera receives it.
        final BooleanValueProvider finalHdrPlusLiveEnabled = hdrPlusLiveEnabledProvider;
        // The tuning listener and the HDR updater are wired only for modes that support auto night
        // in the HAL. For other modes, the HDR live value keeps its initial value from here on.
        if (captureSetting.getCaptureMode().supportsAutoNightInHal()) {
            // The listener is registered only when the feature is absent; with it present,
            // flipMode stays at Integer.MAX_VALUE as far as this code goes.
            if (!FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED")) {
                final TuningListener tuningListener = new TuningListener() {
                    @Override
                    public void onTuningReady(TuningScope scope) {
                        Log2.log(getLogTag(OneCameraInitializer.this), "onTuningDataUpdated: " + scope);
                        // getMax is queried only once tuning reports loaded; otherwise the
                        // callback only logs and flipMode keeps its previous value.
                        if (TuningController2.getInstance().isLoaded()) {
                            flipMode.update(TuningController2.getInstance().getMax(cameraDeviceProxy.getId(), cameraConfig.getSensorType()));
                            Log2.log(getLogTag(OneCameraInitializer.this), "force_night_mode_iso_state: " + flipMode.get());
                        }
                    }
                };
                TuningController2.getInstance().addListener(tuningListener);
                // Removes the listener from the process-wide TuningController2 when disposable is
                // closed, so the singleton stops calling into this camera's state.
                disposable.add(new Releasable() {
                    @Override
                    public void close() {
                        TuningController2.getInstance().removeListener(tuningListener);
                    }
                });
            }

            // Recomputes the HDR live value from the current setting. ON and HDR_PLUS give true,
            // AUTO copies autoHdrPlusProvider, OFF gives false, and any other value leaves it
            // unchanged.
            final Runnable hdrPlusUpdater = new Runnable() {
                @Override
                public void run() {
                    switch ((CameraControl.PhotoRequest.HdrPlusMode) captureSetting.getHdrModeSetting().get()) {
                        case ON:
                        case HDR_PLUS:
                            finalHdrPlusLiveEnabled.update(true);
                            break;
                        case AUTO:
                            finalHdrPlusLiveEnabled.update((Boolean) autoHdrPlusProvider.get());
                            break;
                        case OFF:
                            finalHdrPlusLiveEnabled.update(false);
                            break;
                    }
                }
            };
            // Both registrations use a direct executor, so the updater runs on whichever thread
            // changed the auto value or the setting. The returned registrations are disposed with
            // everything else.
            disposable.add(autoHdrPlusProvider.addListener(hdrPlusUpdater, MoreExecutors.directExecutor()));
            disposable.add(captureSetting.getHdrModeSetting().addListener(hdrPlusUpdater, MoreExecutors.directExecutor()));
        }

        // Scene data starts at SceneData.EMPTY rather than null.
        BooleanValueProvider sceneDataProvider = new BooleanValueProvider(SceneData.EMPTY);
        LiveData sceneDataLiveData = new LiveData(sceneDataProvider, scheduler);
        disposable.add(sceneDataLiveData);
        BooleanValueProvider props = new BooleanValueProvider<>(null);
        LiveData ae2023tContainInfoLiveData = new LiveData(props, scheduler);
        disposable.add(ae2023tContainInfoLiveData);
        BooleanValueProvider<Boolean> ae2023tFrameDataBreakLocal = new BooleanValueProvider(false);
        LiveData ae2023tContainInfoBreakLiveData = new LiveData(ae2023tFrameDataBreakLocal, scheduler);
        disposable.add(ae2023tContainInfoBreakLiveData);
        BooleanValueProvider<Long> ae2023tInfoRunTimeProvider = new BooleanValueProvider<>(0L);
        LiveData ae2023tInfoRunTimeLiveData = new LiveData(ae2023tInfoRunTimeProvider, scheduler);
        disposable.add(ae2023tInfoRunTimeLiveData);
        BooleanValueProvider<Float> ae2023tMsProvider = new BooleanValueProvider<>(0.0f);
        disposable.add(new LiveData(ae2023tMsProvider, scheduler));
        BooleanValueProvider<Long> ae2023tDebugProvider = new BooleanValueProvider<>(0L);
        disposable.add(new LiveData(ae2023tDebugProvider, scheduler));
        BooleanValueProvider<Float> ae2023tDebug = new BooleanValueProvider<>(0.0f);
        disposable.add(new LiveData(ae2023tDebug, scheduler));
        BooleanValueProvider<Boolean> afDebugProvider2 = new BooleanValueProvider<>(false);
        LiveData afDebugLiveData2 = new LiveData(afDebugProvider2, scheduler);
        disposable.add(afDebugLiveData2);
        BooleanValueProvider<CameraControl.SessionState> sessionControlProvider = new BooleanValueProvider<>(CameraControl.SessionState.STOPPED);
        LiveData<CameraControl.SessionState> sessionControlLiveData = new LiveData(sessionControlProvider, scheduler);
        disposable.add(sessionControlLiveData);
        BooleanValueProvider<Boolean> afDebugProvider3 = new BooleanValueProvider<>(false);
        LiveData afDebugLiveData3 = new LiveData(afDebugProvider3, scheduler);
        disposable.add(afDebugLiveData3);
        // This provider always exists and is passed to startCamera, but its LiveData and reader
        // are created only when the debug flag is enabled.
        BooleanValueProvider afDebugProvider4 = new BooleanValueProvider<>(null);
        FeatureFlags featureFlags = FeatureFlags.getInstance();
        LiveData afDebugLiveData4;
        if (featureFlags.isEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
            afDebugLiveData4 = new LiveData(afDebugProvider4, scheduler);
            disposable.add(afDebugLiveData4);
        } else {
            // With the flag off, afDebugLiveData4 is null; the reader at the AppContainer step is
            // then null too, so the dispatcher and the controller both receive null.
            afDebugLiveData4 = null;
        }

        traceSession.mark("all state buffer ready");

        // By default the warm-up id is the device's own id; only image-capture intents may swap it
        // for a physical id.
        String cameraIdForWarmUp = cameraDeviceProxy.getId();
        // When warmup logicalCameraId, just pick one physical cameraId to warmup.
        if (isImageCaptureIntent) {
            traceSession.checkpoint();
            List<String> physicalCameraIds = cameraConfig.getPhysicalCameraIds();
            // With a null or empty physical id list, the device id is kept.
            if (physicalCameraIds != null && physicalCameraIds.size() > 0) {
                // Index 0 is used for any capture mode not listed below and when the feature
                // lookup yields no ids.
                int mainCameraIndex = 0;
                switch (captureSetting.getCaptureMode()) {
                    case LOGIC_CAM_PORTRAIT_IN_APP:
                    case LOGIC_CAM_MF_PORTRAIT_IN_APP:
                    case LOGIC_CAM_PORTRAIT_IN_HAL:
                        int[] depthIds = cameraConfig.getPhysicalCameraIdsForFeature(CameraControl.DepthMode.BACK_REFOCUS);
                        if (depthIds != null && depthIds.length > 0) {
                            // Looks up the first depth id as a string in the physical list. For
                            // example, with ids ["2","3","4"] and depth ids {3}, the index is 1
                            // and warm-up uses "3".
                            mainCameraIndex = physicalCameraIds.indexOf(String.valueOf(depthIds[0]));
                            break;
                        } else {
                            break;
                        }
                    case LOGICAL_CAM_UW_FUSION_IN_APP:
                        int[] fusionDepthIds = cameraConfig.getPhysicalCameraIdsForFeature(CameraControl.DepthMode.BACK_UW_FUSION);
                        if (fusionDepthIds != null && fusionDepthIds.length > 0) {
                            mainCameraIndex = physicalCameraIds.indexOf(String.valueOf(fusionDepthIds[0]));
                            break;
                        } else {
                            break;
                        }
                }
                Log2.log(this.logTag, "main_cam_index in physicalCameraIds = " + mainCameraIndex);
                cameraIdForWarmUp = physicalCameraIds.get(mainCameraIndex);
            }
            Log2.log(this.logTag, "replace cameraIdForWarmUp with physicalCameraIds = " + cameraIdForWarmUp);
            traceSession.mark("replace cameraIdForWarmUp done");
        }

        // The dispatcher gets read-side wrappers over the same provider instances that startCamera
        // later receives, so both share these values; afDebugReader4 follows the debug flag.
        AppContainer maxZoomStepsReader = new AppContainer(maxZoomSteps);
        AppContainer focusStateReader = new AppContainer(focusStateProvider);
        AppContainer callbackTimestampReader = new AppContainer(callbackTimestampProvider);
        AppContainer autoHdrPlusReader = new AppContainer(autoHdrPlusProvider);
        AppContainer nightModeCountReader = new AppContainer(nightModeCount);
        AppContainer lastYuvResultUserCountReader = new AppContainer(lastYuvResultUserCount);
        AppContainer lastYuvResultMeanReader = new AppContainer(lastYuvResultMean);
        AppContainer lastYuvResultLongAverageReader = new AppContainer(lastYuvResultLongAverage);
        AppContainer lastYuvResultExposureTimeReader = new AppContainer(lastYuvResultExposureTime);
        AppContainer lastYuvResultIsoReader = new AppContainer(lastYuvResultIso);
        AppContainer lastYuvResultFocusStateReader = new AppContainer(lastYuvResultFocusState);
        AppContainer lastYuvResultFrameNumberReader = new AppContainer(lastYuvResultFrameNumber);
        AppContainer lastYuvResultListenerObjectReader = new AppContainer(lastYuvResultListenerObject);
        AppContainer lastYuvResultListenerDropReader = new AppContainer(lastYuvResultListenerDrop);
        AppContainer lastYuvResultInfoReader = new AppContainer(lastYuvResultInfo);
        AppContainer hdrPlusSwitcherCallbackReader = new AppContainer(mHdrPlusSwitcherCallback);
        AppContainer hdrRankLockReader = new AppContainer(mHdrRankLock);
        AppContainer afDebugReader4 = afDebugLiveData4 == null ? null : new AppContainer(afDebugProvider4);
        AppContainer ae2023tInfoRunTimeReader = new AppContainer(ae2023tInfoRunTimeProvider);
        AppContainer ae2023tMsReader = new AppContainer(ae2023tMsProvider);
        AppContainer ae2023tDebugReader = new AppContainer(ae2023tDebugProvider);
        AppContainer ae2023tDebugReader2 = new AppContainer(ae2023tDebug);
        // Built with the warm-up id rather than the device id; the same instance is later passed
        // to startCamera as its state listener.
        MetadataDispatcher stateListener = new MetadataDispatcher(captureSetting,
                cameraIdForWarmUp,
                cameraConfig,
                flipMode,
                maxZoomStepsReader,
                focusStateReader,
                callbackTimestampReader,
                autoHdrPlusReader,
                nightModeCountReader,
                lastYuvResultUserCountReader,
                lastYuvResultMeanReader,
                lastYuvResultLongAverageReader,
                lastYuvResultExposureTimeReader,
                lastYuvResultIsoReader,
                lastYuvResultFocusStateReader,
                lastYuvResultFrameNumberReader,
                lastYuvResultListenerObjectReader,
                lastYuvResultListenerDropReader,
                lastYuvResultInfoReader,
                hdrPlusSwitcherCallbackReader,
                hdrRankLockReader,
                afDebugReader4,
                ae2023tInfoRunTimeReader,
                ae2023tMsReader,
                ae2023tDebugReader,
                ae2023tDebugReader2);
        disposable.add(stateListener);
        traceSession.mark("metadataCallback ready");

        // A dedicated handler, whose lifetime follows disposable, backs the TaskExecutor that
        // CameraPipeline uses for its listener callbacks.
        Handler previewHandlerFactory = (new HandlerFactory()).create(disposable, "CaptureSessionHandler");
        TaskExecutor listenerExecutor = new TaskExecutor(previewHandlerFactory, disposable);
        CameraPipeline cameraPipeline = new CameraPipeline(cameraDeviceProxy, zslDisabled, listenerExecutor);
        traceSession.mark("CaptureSessionCreator ready");

        // PreviewStarter owns session creation; the callback below runs once a session exists and
        // performs the rest of camera start-up.
        PreviewStarter previewStarter = new PreviewStarter(surfaceMap, surfaceIdMap, cameraPipeline, cameraConfig,
                captureSetting, previewSize,
                new PreviewStarter.SessionCallback() {
                    @Override
                    public void onSessionCreated(CaptureSession session, HashMap<StreamUseCase, List<Surface>> map,
                                                 List<InputConfiguration> inputs,
                                                 List<OutputConfiguration> outputs) {
                        final TraceSession startCameraTrace = Tracer2.getInstance().startTrace("CameraStarter.startCamera");

                        // Wraps the new session; it and the reconfigure server are registered with
                        // disposable so they are released with the camera.
                        final FrameServer captureSessionProxy = new FrameServer(disposable, session);
                        disposable.add(captureSessionProxy, 0);
                        startCameraTrace.mark("updateCameraCaptureSessionProxy inited");

                        // Uses the map, inputs and outputs reported for this session, not the
                        // surfaceMap given to the constructor.
                        SessionReconfigureServer sessionReconfigureServer = new SessionReconfigureServer(cameraPipeline, cameraConfig,
                                captureSetting, captureSessionProxy, map, inputs, outputs, surfaceIdMap);
                        disposable.add(sessionReconfigureServer);
                        startCameraTrace.mark("sessionReconfigureServer inited");
                        // The writable side of the shared state is handed over here; the
                        // controller only holds the LiveData views made from the same providers.
                        CameraStarter.Result discoveryResult = discoverType.startCamera(disposable,
                                captureSessionProxy, sessionReconfigureServer, map,
                                maxZoomRatioProvider, maxZoomSteps, focusStateProvider,
                                callbackTimestampProvider, lastYuvResultExposureTime,
                                lastYuvResultFocusState, lastYuvResultIso, mHdrPlusSwitcherCallback,
                                lastYuvResultFrameNumber, lastYuvResultListenerObject, lastYuvResultListenerDrop,
                                lastYuvResultInfo, mHdrRankLock, ae2023tMsProvider,
                                ae2023tDebugProvider, ae2023tDebug, nightModeIntentProvider,
                                lastYuvResultUserCount, lastYuvResultMean, finalHdrPlusLiveEnabled,
                                sceneDataProvider, props, ae2023tFrameDataBreakLocal, afDebugProvider2,
                                sessionControlProvider, performanceLoggingProvider, powerHintProvider,
                                stateListener, afDebugProvider3);
                        // A null result leaves all three futures unset, so the deferred wrappers
                        // held by the controller never get a delegate.
                        if (discoveryResult != null) {
                            quickExposeLateBinding.set(discoveryResult.quickExposeCallback());
                            audio1FocusLateBinding.set(discoveryResult.focusListener());
                            cameraCallbacksLateBinding.set(discoveryResult.cameraCallbacks());
                        }
                        startCameraTrace.stop();
                    }
                });
        disposable.add(previewStarter);
        traceSession.mark("PreviewStarter ready");


        // The starting value is the maximum digital zoom; only the cases below may lower or
        // replace it.
        float maxZoomRatioValue = cameraConfig.getMaxDigitalZoom();

        // Logical multi-camera modes take the upper zoom ratio of their matching zoom capability.
        SparseArray zoomCapabilities;
        // Portrait modes take the upper zoom bound of the continuous-bokeh capability when the
        // camera lists it; otherwise they keep the digital maximum.
        switch (captureSetting.getCaptureMode()) {
            case LOGIC_CAM_PORTRAIT_IN_APP:
            case LOGIC_CAM_PORTRAIT_IN_HAL:
            case LOGIC_CAM_MF_PORTRAIT_IN_APP:
                zoomCapabilities = cameraConfig.getExtendedSceneModeCapabilities();
                if (zoomCapabilities.contains(CameraMetadata.CONTROL_EXTENDED_SCENE_MODE_BOKEH_CONTINUOUS)) {
                    Capability capability = (Capability) zoomCapabilities.get(CameraMetadata.CONTROL_EXTENDED_SCENE_MODE_BOKEH_CONTINUOUS);
                    maxZoomRatioValue = capability.getZoomRatioRange().getUpper().floatValue();
                }
                break;
            case LOGICAL_CAM_UW_FUSION_IN_APP:
                zoomCapabilities = cameraConfig.getExtendedSceneModeCapabilities();
                // Same lookup under another extended-scene-mode key for the ultra-wide fusion
                // mode.
                if (zoomCapabilities.contains(4096)) {
                    Capability fusionCapability = (Capability) zoomCapabilities.get(4096);
                    maxZoomRatioValue = fusionCapability.getZoomRatioRange().getUpper().floatValue();
                    break;
                }
                break;
            default:
                // Video modes are capped at 3.0. For example, a digital maximum of 8.0 becomes
                // 3.0, while 2.0 stays 2.0.
                if (captureSetting.getCaptureMode().isVideoFamily()) {
                    maxZoomRatioValue = Math.min(maxZoomRatioValue, 3.0f);
                    break;
                }
                break;
        }
        traceSession.mark("maxZoom ready");
        traceSession.checkpoint();

        ImageStream imageStream = cameraConfig.getVendorMetadata();
        CameraControl.CameraFacing defaultFacing = cameraConfig.getFacing();

        // The controller receives the deferred wrappers, the LiveData views, the computed zoom cap
        // with the writable zoom-ratio provider, the facing, vendor metadata and the
        // PreviewStarter.
        oneCamera = new CameraControllerImpl(cameraDisposable,
                commandCaptureExposure, focusListener, eventsMonitor, imageStream,
                scheduler, maxZoomStepsLiveData, focusStateLiveData, callbackTimestampLiveData,
                performanceLogLiveData, hdrPlusLiveEnabled, nightModeCountLiveData, nightModeIntentLiveData,
                sceneDataLiveData, ae2023tContainInfoLiveData, ae2023tContainInfoBreakLiveData,
                mHdrRankLockLiveData, lastYuvResultFocusStateLiveData, lastYuvResultFrameNumberLiveData,
                lastYuvResultLongAverageLiveData, lastYuvResultObjectLiveData, ae2023tInfoRunTimeLiveData,
                afDebugLiveData2, sessionControlLiveData, afDebugLiveData3, afDebugLiveData4,
                maxZoomRatioValue, maxZoomRatioProvider, defaultFacing, previewStarter);
        traceSession.mark("GenericOneCameraImpl ready");
        } finally {
            traceSession.stop();
        }
    }

    /**
     * Static accessor so the anonymous tuning listener can log with this initializer's tag.
     */
    static Log2.LogTag getLogTag(OneCameraInitializer initializer) {
        return initializer.logTag;
    }

    /**
     * Returns the controller assembled in the constructor; it is set whenever construction
     * completed without throwing.
     */
    public CameraControl getOneCamera() {
        return oneCamera;
    }
}
