/*
 * Builds the camera controller for a logical multi-camera that captures from two physical cameras
 * at the same time. It reads each physical camera's configuration and best picture size, and picks
 * a main and an auxiliary camera for the capture mode. It then creates one capture image reader
 * per camera, plus an optional preview analysis reader, and records which stream use case and
 * physical camera each surface belongs to. Session setup is deferred to a CameraStarter closure
 * that OneCameraInitializer receives together with the maps. When that closure runs, it wires up
 * the preview request, frame checkers, picture command, burst controller and readiness signal.
 * Everything is registered in a lifetime/resources disposable pair, so closing the lifetime
 * releases the readers, clears the maps and raises the closed flag that the starter checks.
 */
package app.camera.factory;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.view.Surface;

import core.RingBuffer;
import async.CompositeDisposable;
import async.HandlerFactory;
import common.Releasable;
import async.Scheduler;
import app.util.Provider;
import common.ValueHolder;
import observable.Setting;
import observable.Settings2;
import camera.burst.BurstTaker;
import camera.burst.BurstController;
import camera.burst.CaptureCallbacksHolder;
import app.capture.ImageCaptureCommandFactory2;
import app.capture.QuickExposeCallback;
import app.capture.SensorInfo;
import camera.capture.CaptureModeSelector;
import app.camera.checker.AispChecker;
import app.camera.checker.FusionStateChecker;
import app.camera.checker.GyroMotionChecker;
import app.camera.checker.HdrLevelChecker;
import app.camera.checker.LabelSceneChecker;
import app.camera.checker.NightModeStateChecker;
import app.camera.checker.QrCodeChecker;
import app.camera.checker.QuickThumbStateChecker;
import camera.capture2.CaptureSession;
import camera.capture2.PreviewCommandFactory;
import app.camera3.FeatureFlags;
import camera.preview.FrameRateDetector;
import app.frame.CameraDeviceProxy;
import app.frame.CaptureSessionFactory;
import app.frame.CloseWhenDoneImageReader;
import app.frame.LoggingImageReader;
import app.frame.ImageReader;
import frame.ImageReaderFactory;
import app.frame.TotalCaptureResultInfo;
import app.session.CaptureRequestBuilder;
import frameserver.FrameServer;
import app.session.CaptureCallbacks;
import app.session.ImageData;
import flow.FrameQueue;
import supplier.ValueSupplier;
import geometry.Size2;
import camera.util.CameraId;
import app.surface.PipelineFactory;
import app.surface.VideoSession;
import logging.Log2;
import logging.LogFactory;
import app.camera2.CameraControl;
import app.camera2.CameraConfig;
import app.camera2.CameraInfo;
import app.camera2.CameraProvider;
import app.camera2.OneCameraCaptureSetting;
import camera.callback.CameraCallbacks;
import camera.callback.PreviewDataDistImpl;
import app.burst.PreviewBurstTaker;
import app.bokeh.ImageProcessor;
import trace.TraceSession;
import trace.Tracer2;
import scene.SceneData;
import scene.CameraStatus;
import observable.BooleanValueProvider;
import app.camera.defaults.SizeUtils;
import app.camera.capture2.CameraStarter;
import app.camera.capture2.SessionReconfigureServer;
import app.camera.capture2.OneCameraInitializer;
import camera.control.ConditionalSurfaceProvider;
import camera.control.CropRegionSupplier;
import camera.control.FixedSurfaceProvider;
import camera.control.BusyFlagSupplier;
import camera.control.PreviewRequestConfigurator;
import camera.control.StreamUseCase;
import app.camera.util.GyroUtil;
import app.camera.util.ImageSize;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each create call builds its own readers, maps and lifetime from local variables, and the fields
 * are set only in the constructor, so one factory instance can serve several create calls.
 */
@TargetApi(21)
public class LogicalOneCameraFactory implements OneCameraFactory {
    /**
     * Output format passed to the main and auxiliary capture readers.
     */
    private final int captureFormat;
    /**
     * Its getSensorValue result is used for JPEG_ORIENTATION, the preview configurator, every
     * frame checker and the picture command.
     */
    private final SensorInfo cameraSettings;
    private final Log2.LogTag logger = new Log2.LogTag("LogicalOneCameraFactory");
    /**
     * Second format argument given to every reader this factory creates, including the preview
     * analysis reader.
     */
    private final int previewFormat;

    public LogicalOneCameraFactory(int captureFormat, int previewFormat, SensorInfo cameraSettings) {
        this.captureFormat = captureFormat;
        this.previewFormat = previewFormat;
        this.cameraSettings = cameraSettings;
    }

    /**
     * Does all stream preparation synchronously and returns the camera produced by
     * OneCameraInitializer. It throws RuntimeException when the logical configuration reports no
     * physical camera ids or fewer than two, and also when any per-camera config or size lookup
     * throws.
     */
    @Override
    public CameraControl create(final CameraDeviceProxy cameraDevice, final CameraConfig cameraConfig, CaptureModeSelector.CaptureMode captureMode, final Scheduler executor, final ImageSize desiredPictureSize, final ImageProcessor.ProcessorFactory mainImageProcessorFactory, ImageProcessor.ProcessorFactory thumbnailImageProcessorFactory, final OneCameraCaptureSetting captureSetting, final CaptureCallbacksHolder captureCallbackHolder) throws Exception {
        // Left unassigned here; every branch of the mode switch below assigns it before it is
        // read.
        int aux_cam_index;
        // Each preparation stage is marked on this trace; the final try/finally stops it once the
        // initializer returns or throws.
        TraceSession traceSession = Tracer2.getInstance().start("createOneCamera");
        // Root disposable for the whole camera; the starter's command executor and preview
        // distributor hang off it, not off a session lifetime.
        final CompositeDisposable lifetime = new CompositeDisposable();
        // Flips to TRUE when the lifetime closes, so startCamera and the initializer can tell that
        // a start request arrived after teardown.
        final ValueHolder<Boolean> lifetimeClosed = new ValueHolder<>(Boolean.FALSE);
        lifetime.add(new Releasable() {
            @Override
            public void close() {
                lifetimeClosed.update(Boolean.TRUE);
            }
        });
        // Nested inside lifetime, so closing lifetime also closes these readers and map-clearing
        // hooks; it is also handed to OneCameraInitializer on its own.
        final CompositeDisposable resources = new CompositeDisposable();
        lifetime.add(resources);
        // Filled with one capture surface per physical camera and, if enabled, the preview reader
        // surface; the initializer uses it to configure session outputs.
        final HashMap<StreamUseCase, List<Surface>> streamUseCaseToInputSurfaceMap = new HashMap<>();
        // Only the two capture reader surfaces are entered here, each keyed to the physical camera
        // id it must be routed to.
        final HashMap<Surface, String> surfaceToCameraIdMap = new HashMap<>();
        resources.add(new Releasable() {
            @Override
            public void close() {
                streamUseCaseToInputSurfaceMap.clear();
                surfaceToCameraIdMap.clear();
            }
        });
        traceSession.mark("Preparing Physical Camera information");
        // The two capture streams need two distinct physical cameras, so a missing list or one
        // with fewer than two ids aborts creation before any reader is allocated.
        List<String> physicalCameraIds = cameraConfig.getPhysicalCameraIds();
        if (physicalCameraIds == null) {
            Log2.e(this.logger, "physicalCameraIds not available.");
            throw new RuntimeException("physicalCameraIds not available.");
        }
        Log2.d(this.logger, "physicalCameraIds = " + physicalCameraIds);
        if (physicalCameraIds.size() < 2) {
            Log2.e(this.logger, "physicalCameraIds.size is less than 2.");
            throw new RuntimeException("physicalCameraIds.size is less than 2.");
        }
        // Keyed by the id string of each physical camera; read back for the chosen main and aux
        // ids to size their readers.
        final HashMap<String, ImageSize> pyshicalCameraIdPictureSizeMap = new HashMap<>();
        resources.add(new Releasable() {
            @Override
            public void close() {
                pyshicalCameraIdPictureSizeMap.clear();
            }
        });
        // Per-camera configurations, of which only the main and aux entries are used later, by the
        // checkers and the picture command.
        final HashMap<String, CameraConfig> cameraConfigMap = new HashMap<>();
        resources.add(new Releasable() {
            @Override
            public void close() {
                cameraConfigMap.clear();
            }
        });
        Log2.d(this.logger, "desired pictureSize = " + desiredPictureSize.toString());
        // Any failure while looking up configs or sizes is logged with its stack trace and
        // rethrown as a RuntimeException carrying the exception's text.
        try {
            CameraInfo cameraInfo = CameraProvider.getInstance();
            int i = 0;
            // For each physical camera, pick the best YUV_420_888 size that is not larger than the
            // desired picture size. For a desired 4000x3000, a 4000x3000 or 3264x2448 size can
            // qualify, but 4608x3456 cannot.
            while (i < physicalCameraIds.size()) {
                CameraId pyshicalCameraId = CameraId.fromString((String) physicalCameraIds.get(i));
                CameraConfig pyshicalcameraConfig = cameraInfo.getCameraConfig(pyshicalCameraId);
                cameraConfigMap.put(pyshicalCameraId.getIdString(), pyshicalcameraConfig);
                List<ImageSize> availableSizes = SizeUtils.filterSizesNotLargerThan(
                        pyshicalcameraConfig.getPictureSizes(ImageFormat.YUV_420_888), desiredPictureSize);
                // Chooses among only the sizes that passed the filter, aiming at the desired width
                // and height.
                ImageSize pyshicalCameraPictureSize = SizeUtils.findBestSize(new Size2(desiredPictureSize.getWidth(), desiredPictureSize.getHeight()), availableSizes, false);
                Log2.d(this.logger, "pyshicalCameraId = " + pyshicalCameraId + ", pyshicalCameraPictureSize = " + pyshicalCameraPictureSize);
                pyshicalCameraIdPictureSizeMap.put(pyshicalCameraId.getIdString(), pyshicalCameraPictureSize);
                i++;
            }
        } catch (Exception e) {
            Log2.e(this.logger, "Exception: " + Log.getStackTraceString(e));
            throw new RuntimeException("Exception: " + e);
        }
        // Pick the main and aux physical cameras from the logical feature mapping, defaulting to the first two ids.
        int main_cam_index = 0;
        // Switches on the capture mode from captureSetting, not on the captureMode parameter. For
        // example, with ids ["2","3","4"] and a refocus mapping {3, 2}, main_cam_index becomes 1
        // and aux_cam_index 0. A null mapping, one shorter than two, or a non-portrait, non-fusion
        // mode keeps main at 0 and aux at 1.
        switch (captureSetting.getCaptureMode()) {
            case LOGIC_CAM_PORTRAIT_IN_APP:
            case LOGIC_CAM_MF_PORTRAIT_IN_APP:
            case LOGIC_CAM_PORTRAIT_IN_HAL:
                // The feature mapping holds numeric ids, so each is turned into a string before it
                // is searched for in the string id list.
                int[] refocusInfo = cameraConfig.getPhysicalCameraIdsForFeature(CameraControl.DepthMode.BACK_REFOCUS);
                if (refocusInfo != null && refocusInfo.length >= 2) {
                    main_cam_index = physicalCameraIds.indexOf(String.valueOf(refocusInfo[0]));
                    aux_cam_index = physicalCameraIds.indexOf(String.valueOf(refocusInfo[1]));
                    // Leaving the switch here skips the index-1 fallback for aux.
                    break;
                }
                aux_cam_index = 1;
                break;
            case LOGICAL_CAM_UW_FUSION_IN_APP:
                int[] uwFusionInfo = cameraConfig.getPhysicalCameraIdsForFeature(CameraControl.DepthMode.BACK_UW_FUSION);
                if (uwFusionInfo != null && uwFusionInfo.length >= 2) {
                    main_cam_index = physicalCameraIds.indexOf(String.valueOf(uwFusionInfo[0]));
                    aux_cam_index = physicalCameraIds.indexOf(String.valueOf(uwFusionInfo[1]));
                    break;
                }
                aux_cam_index = 1;
                break;
            default:
                aux_cam_index = 1;
                break;
        }
        Log2.d(this.logger, "main_cam_index = " + main_cam_index + ", aux_cam_index = " + aux_cam_index);
        // The indices are resolved back to id strings, which key every later lookup and are passed
        // to the checkers, the preview command factory and the picture command.
        final String mainCameraId = (String) physicalCameraIds.get(main_cam_index);
        final String auxCameraId = (String) physicalCameraIds.get(aux_cam_index);
        Log2.d(this.logger, "mainCameraId = " + mainCameraId + ", auxCameraId = " + auxCameraId);
        final CameraConfig mainCameraCfg = (CameraConfig) cameraConfigMap.get(mainCameraId);
        final CameraConfig auxCameraCfg = (CameraConfig) cameraConfigMap.get(auxCameraId);
        traceSession.mark("Physical Camera information ready");
        traceSession.mark("Preparing LOGICAL_MAIN_CAPTURE InputSurface");
        final ImageSize mainImageSize = (ImageSize) pyshicalCameraIdPictureSizeMap.get(mainCameraId);
        Log2.d(this.logger, "mainImageSize = " + mainImageSize);
        // Sized to the main camera's own best picture size rather than the logical one. It is
        // wrapped first with logging and then with close-when-done behaviour, and registered in
        // resources so that closing releases it.
        final ImageReader mainImageReader = new CloseWhenDoneImageReader(new LoggingImageReader(ImageReaderFactory.create(mainImageSize.getWidth(), mainImageSize.getHeight(), this.captureFormat, this.previewFormat), LogFactory.getDefault()));
        resources.add(mainImageReader);
        // Each capture stream use case maps to a single surface, and that same surface is tied to
        // its physical camera so the session can route it.
        streamUseCaseToInputSurfaceMap.put(StreamUseCase.LOGICAL_MAIN_CAPTURE, Arrays.asList(new Surface[]{mainImageReader.getSurface()}));
        surfaceToCameraIdMap.put(mainImageReader.getSurface(), mainCameraId);
        traceSession.mark("LOGICAL_MAIN_CAPTURE InputSurface ready");
        traceSession.mark("Preparing LOGICAL_AUX_CAPTURE InputSurface");
        final ImageSize auxImageSize = (ImageSize) pyshicalCameraIdPictureSizeMap.get(auxCameraId);
        Log2.d(this.logger, "auxImageSize = " + auxImageSize);
        // Built the same way as the main reader, but at the aux camera's picture size, which may
        // differ from the main one.
        final ImageReader auxImageReader = new CloseWhenDoneImageReader(new LoggingImageReader(ImageReaderFactory.create(auxImageSize.getWidth(), auxImageSize.getHeight(), this.captureFormat, this.previewFormat), LogFactory.getDefault()));
        resources.add(auxImageReader);
        streamUseCaseToInputSurfaceMap.put(StreamUseCase.LOGICAL_AUX_CAPTURE, Arrays.asList(new Surface[]{auxImageReader.getSurface()}));
        surfaceToCameraIdMap.put(auxImageReader.getSurface(), auxCameraId);
        traceSession.mark("LOGICAL_AUX_CAPTURE InputSurface ready");
        traceSession.mark("preparing PreviewSize");
        // The preview buffer size comes from the logical camera's config and the desired picture
        // size; the slow-motion-only flag of the mode is passed along. The result sizes the
        // preview reader and is handed to the initializer.
        ImageSize pickPreviewSize = CameraProvider.createPreviewSizeSelector(cameraConfig, captureSetting).selectPreviewBufferSize(captureSetting.getCaptureMode(), desiredPictureSize, captureSetting.getCaptureMode().isSlowMotionOnly());
        traceSession.mark("pickPreviewSize = " + pickPreviewSize);
        ImageReader previewImageReader = null;
        // A preview analysis reader is created only when at least one frame-consuming feature is
        // on and the requested mode is not LEGACY_JPEG. It has no physical camera entry, and,
        // unlike the capture readers, it is not wrapped with logging or close-when-done behaviour.
        if ((captureSetting.isSecondaryEnabled() || captureSetting.getSceneDetectionSwitch().get() || captureSetting.getQrScanEnabled().get() || captureSetting.isSceneDetectEnabled() || captureSetting.isNightSelfieActive()) && captureMode != CaptureModeSelector.CaptureMode.LEGACY_JPEG) {
            traceSession.mark("preparing PREVIEW_IMAGE_READER InputSurface");
            previewImageReader = ImageReaderFactory.create(pickPreviewSize.getWidth(), pickPreviewSize.getHeight(), 35, this.previewFormat);
            resources.add(previewImageReader);
            streamUseCaseToInputSurfaceMap.put(StreamUseCase.PREVIEW_IMAGE_READER, Arrays.asList(new Surface[]{previewImageReader.getSurface()}));
            traceSession.mark("PREVIEW_IMAGE_READER InputSurface ready");
        }
        traceSession.mark("preparing CameraStarter");
        // Effectively final copy, which the anonymous starter needs in order to capture the
        // possibly-null reader.
        final ImageReader previewReader = previewImageReader;
        // Per-session setup. Most objects built here are registered with sessionLifetime so they
        // end with that session, while the command executor and preview distributor live as long
        // as the camera lifetime.
        CameraStarter cameraStarter = new CameraStarter() {
            @Override
            public CameraStarter.Result startCamera(CompositeDisposable sessionLifetime, FrameServer frameServer, SessionReconfigureServer sessionCallbacks, HashMap<StreamUseCase, List<Surface>> streams, Setting<Float> zoomRatio,
                    Setting<Integer> flashSetting, Setting<CameraControl.FocusState> sceneMode, Setting<Integer> aeState, Setting<Integer> flashState, Setting<Integer> afState,
                    Setting<Integer> aeMode, BooleanValueProvider<Integer> hdrSetting, Setting<Long> exposureTime, Setting<Face[]> faces,
                    Setting<MeteringRectangle[]> aeRegions, Setting<MeteringRectangle[]> afRegions, Setting<Boolean> flashRequired, Setting<Float> focusDistance,
                    Setting<Long> frameDuration, Setting<Float> brightness, BooleanValueProvider<Integer> hdrLevel, Setting<Integer> hdrState, Setting<Float> luxValue,
                    BooleanValueProvider<Boolean> aispActive, BooleanValueProvider<SceneData> sceneStatus, BooleanValueProvider<CameraStatus> sceneData, BooleanValueProvider<Boolean> ignoredFlag,
                    BooleanValueProvider<Boolean> quickThumbnailReady, BooleanValueProvider<CameraControl.SessionState> captureStatus, BooleanValueProvider<Boolean> previewActive, BooleanValueProvider<Boolean> capturing,
                    Provider<TotalCaptureResultInfo> metadataConsumer, Provider<Boolean> readyListener) {
                // A start that arrives after the camera lifetime has closed would leak the frame
                // server, so it is closed here and null is returned instead of a Result.
                if (lifetimeClosed.get()) {
                    Log2.i(logger, "cameraLifetime already close when startCamera, close frameServer now.");
                    frameServer.close();
                    return null;
                }
                // Runs camera commands on executors produced on demand by this supplier, each a
                // cached thread pool.
                final CaptureSession commandExecutor = new CaptureSession(LogFactory.getDefault(), new ValueSupplier<ExecutorService>() {
                    @Override
                    public ExecutorService get() {
                        return Executors.newCachedThreadPool();
                    }
                });
                // Tied to the camera-wide lifetime, so the executor survives session
                // reconfigurations and is closed only when the camera closes.
                lifetime.add(new Releasable() {
                    @Override
                    public void close() {
                        Log2.i(logger, "close CameraCommandExecutor E.");
                        commandExecutor.close();
                        Log2.i(logger, "close CameraCommandExecutor X.");
                    }
                });
                CameraCallbacks previewDataDist;
                // With a preview reader, its frames go to PreviewDataDistImpl on a dedicated
                // "PreviewDistHandler" handler owned by the lifetime. The distributor then fans
                // those frames out to every listener passed to handleEvent.
                if (previewReader != null) {
                    PreviewDataDistImpl previewDist = new PreviewDataDistImpl(previewReader, captureStatus, cameraConfig.getSensorOrientation());
                    previewDataDist = previewDist;
                    previewReader.setListener(previewDist, new HandlerFactory().create(lifetime, "PreviewDistHandler", 10));
                    lifetime.add(previewDist, 0);
                } else {
                    previewDataDist = new CameraCallbacks() {
                        @Override
                        public void handleEvent(CameraControl.PreviewFrameListener listener) {}

                        @Override
                        public ImageSize getFrameSize() {
                            return new ImageSize(0, 0);
                        }

                        @Override
                        public int getFrameFormat() {
                            return 0;
                        }
                    };
                }
                // Holds up to 1000 capture results from the repeating request and is closed with
                // the session.
                RingBuffer metadataBuffer = new RingBuffer<>(1000);
                sessionLifetime.add(metadataBuffer);
                ImageData requestBuilder = new ImageData(new CaptureSessionFactory(cameraDevice));
                requestBuilder.addCallback(CaptureCallbacks.forResults(metadataBuffer));
                // Preview texture surfaces are always-on outputs; when the stream map has no
                // PREVIEW_TEXTURE key, this step is skipped.
                List<Surface> previewSurfaces = streams.get(StreamUseCase.PREVIEW_TEXTURE);
                if (previewSurfaces != null) {
                    for (Surface surface : previewSurfaces) {
                        requestBuilder.addStream(new FixedSurfaceProvider(surface));
                    }
                }
                Set<StreamUseCase> streamKeys = streams.keySet();
                StreamUseCase previewReaderStream = StreamUseCase.PREVIEW_IMAGE_READER;
                // The surface that matches this factory's preview reader is attached through a
                // ConditionalSurfaceProvider gated by a BusyFlagSupplier built from
                // captureSetting. Any other surface under that key is attached unconditionally.
                if (streamKeys.contains(previewReaderStream)) {
                    for (Surface surface : streams.get(previewReaderStream)) {
                        ImageReader reader = previewReader;
                        requestBuilder.addStream(reader != null && surface == reader.getSurface() ? new ConditionalSurfaceProvider(surface, new BusyFlagSupplier(captureSetting))
                                : new FixedSurfaceProvider(surface));
                    }
                }
                requestBuilder.addCallback(CaptureCallbacks.forResults(metadataConsumer));
                // Written by the night-mode checkers and read by the preview configurator and the
                // burst takers.
                ValueHolder<Boolean> nightModeActive = new ValueHolder<>(Boolean.FALSE);
                // Shared by the night-mode checkers, the gyro checker and BurstTaker.
                ValueHolder<Boolean> motionStable = new ValueHolder<>(Boolean.FALSE);
                app.session.CaptureSession frameServerHandle = frameServer.getHandle();
                // Derives the crop region from the logical camera's active array size and the live
                // zoom ratio. It is shared by the preview configurator and the picture command, so
                // both use the same crop.
                CropRegionSupplier cropRegionSupplier = new CropRegionSupplier(cameraConfig.getActiveArraySize(), zoomRatio);
                // Set by GyroMotionChecker when one is created, and read by the preview
                // configurator.
                ValueHolder<Boolean> gyroActive = new ValueHolder<>(Boolean.FALSE);
                // Central preview controller that ties the request builder, command executor and
                // shared flags together. Its request action, request builder, focus listener and
                // AE regions are reused by the burst takers, the picture command and the Result.
                PreviewRequestConfigurator previewConfigurator = new PreviewRequestConfigurator(sessionLifetime, cameraDevice.getId(), cameraConfig, frameServerHandle, requestBuilder, commandExecutor,
                        new PreviewCommandFactory(frameServerHandle, mainCameraId, captureSetting.getCaptureMode(), capturing), captureSetting, zoomRatio, hdrSetting,
                        captureStatus, previewActive, capturing, gyroActive, nightModeActive, cropRegionSupplier, cameraSettings.getSensorValue(), 1);
                // JPEG orientation is fixed from the sensor value at session start, not per
                // capture.
                requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, cameraSettings.getSensorValue());
                if (FeatureFlags.getInstance().isPropertyEnabled("com.hmdglobal.camera.ENABLE_FPS_DEBUG")) {
                    requestBuilder.addCallback(new FrameRateDetector(LogFactory.getDefault()));
                }
                // Runs the preview request action once, after all outputs and callbacks have been
                // added, so the first request already includes them.
                previewConfigurator.getRequestAction().run();
                // Raw holders filled by HdrLevelChecker when it exists and read by the picture
                // command; otherwise they stay null.
                ValueHolder aispResult = new ValueHolder<>(null);
                ValueHolder aispState = new ValueHolder<>(null);
                // Each frame checker below follows the same pattern: it is built from the shared
                // settings, registered with the preview distributor to receive frames, and added
                // to sessionLifetime so it stops with the session.
                if (captureSetting.isSecondaryEnabled()) {
                    HdrLevelChecker aispChecker = new HdrLevelChecker(mainCameraId, mainCameraCfg, captureStatus, aispActive, aispResult, aispState, aeState, afState, luxValue, flashRequired, exposureTime, aeMode, faces,
                            cameraSettings.getSensorValue(), captureSetting, previewDataDist.getFrameSize(), previewDataDist.getFrameFormat());
                    previewDataDist.handleEvent(aispChecker);
                    sessionLifetime.add(aispChecker);
                }
                // Seeded from the current scene status's customParam; shared between the scene
                // checker and the picture command.
                ValueHolder currentScene = new ValueHolder<>(sceneStatus.get().customParam);
                if (captureSetting.getSceneDetectionSwitch().get()) {
                    LabelSceneChecker sceneChecker = new LabelSceneChecker(cameraDevice.getId(), cameraConfig, afState, luxValue, faces, sceneMode, sceneData, sceneStatus, currentScene, cameraSettings.getSensorValue(), captureSetting,
                            previewDataDist.getFrameSize(), previewDataDist.getFrameFormat());
                    previewDataDist.handleEvent(sceneChecker);
                    sessionLifetime.add(sceneChecker);
                }
                // QR scanning runs only on back-facing cameras, using the main physical camera's
                // config.
                if (captureSetting.getQrScanEnabled().get() && cameraConfig.getFacing() == CameraControl.CameraFacing.BACK) {
                    QrCodeChecker qrCodeChecker = new QrCodeChecker(mainCameraId, mainCameraCfg, sceneData, cameraSettings.getSensorValue(), captureSetting, previewDataDist.getFrameSize(), previewDataDist.getFrameFormat());
                    previewDataDist.handleEvent(qrCodeChecker);
                    sessionLifetime.add(qrCodeChecker);
                }
                if (captureSetting.getCaptureMode().isUwFusion()) {
                    FusionStateChecker hdrLevelChecker = new FusionStateChecker(cameraDevice.getId(), cameraConfig, hdrLevel, hdrState, luxValue);
                    previewDataDist.handleEvent(hdrLevelChecker);
                    sessionLifetime.add(hdrLevelChecker);
                }
                // The && binds tighter than ||, so with auto night off but in-app night on, this
                // first branch still runs. The night checkers are added only to sessionLifetime
                // and are not given to the preview distributor.
                if (captureSetting.isAutoNightEnabled() && cameraConfig.supportsAutoNight() || captureSetting.isNightInAppEnabled()) {
                    NightModeStateChecker nightModeChecker = new NightModeStateChecker(cameraDevice.getId(), cameraConfig, aeState, flashRequired, luxValue, frameDuration, brightness, captureStatus, nightModeActive, motionStable, true, false,
                            cameraConfig.supportsDarkVision() && FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.NIGHT_DARK_VISION_SUPPORTED"), false,
                            captureSetting);
                    sessionLifetime.add(nightModeChecker);
                } else if (captureSetting.getCaptureMode().supportsPortraitScene() && !captureSetting.isSecondaryEnabled()
                        && FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED")) {
                    NightModeStateChecker nightModeChecker = new NightModeStateChecker(cameraDevice.getId(), cameraConfig, aeState, flashRequired, luxValue, frameDuration, brightness, captureStatus, nightModeActive, motionStable, true, false, false,
                            false, captureSetting);
                    sessionLifetime.add(nightModeChecker);
                }
                if (captureSetting.isAiSuperPortraitSupported()) {
                    sessionLifetime.add(new AispChecker(cameraDevice.getId(), cameraConfig.getSensorType(), focusDistance, captureSetting));
                }
                // Gyro motion checking is skipped for front cameras and for devices without a
                // gyroscope; when skipped, gyroActive and motionStable keep their FALSE start
                // values.
                if (cameraConfig.getFacing() != CameraControl.CameraFacing.FRONT && GyroUtil.isGyroscopeAvailable()) {
                    sessionLifetime.add(new GyroMotionChecker(hdrSetting, gyroActive, motionStable));
                }
                if (captureSetting.getCaptureMode().supportsCaptureFrames() && FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.USE_QUICK_THUMBNAIL")) {
                    sessionLifetime.add(new QuickThumbStateChecker(cameraDevice.getId(), cameraConfig.getSensorType(), luxValue, quickThumbnailReady));
                }
                // Shared count of outstanding images, updated by both capture streams and read by
                // BurstTaker.
                ValueHolder<Integer> pendingImageCount = new ValueHolder<>(0);
                // Capture-start timestamps of the main and aux streams' requests.
                FrameQueue<Long> captureTimeline = new FrameQueue<>();
                sessionLifetime.add(captureTimeline);
                // Both capture streams share one timeline and one pending counter, so main and aux
                // frames can be matched. Their pipelines feed the picture command.
                VideoSession mainImageStream = new VideoSession(sessionLifetime, mainImageReader, captureTimeline, pendingImageCount);
                PipelineFactory mainImageSource = mainImageStream.getPipeline();
                VideoSession auxImageStream = new VideoSession(sessionLifetime, auxImageReader, captureTimeline, pendingImageCount);
                PipelineFactory auxImageSource = auxImageStream.getPipeline();
                CaptureRequestBuilder.ImageReceiver requestBuilderFactory = previewConfigurator.getRequestBuilder();
                // Builds the dual-camera picture command from both readers' pipelines and sizes,
                // the main and aux configs, and the live 3A and scene settings. Only its command
                // factory is kept.
                QuickExposeCallback pictureTaker = ImageCaptureCommandFactory2.create(LogFactory.getDefault(), executor, commandExecutor, cameraDevice.getId(), mainCameraId, auxCameraId, cameraConfig, mainCameraCfg, auxCameraCfg, captureSetting,
                        mainImageProcessorFactory, frameServer.getRequestProcessor(), sessionCallbacks, requestBuilderFactory, mainImageSize, auxImageSize, mainImageSource,
                        auxImageSource, desiredPictureSize, flashSetting, aeState, capturing, flashState, aeMode, exposureTime, luxValue, aispActive, aispResult, aispState, sceneStatus,
                        currentScene, faces, quickThumbnailReady, hdrLevel, hdrState, cropRegionSupplier, zoomRatio, captureSetting.getFlashModeSetting(), cameraSettings.getSensorValue(),
                        previewConfigurator.getAeRegions(), aeRegions, afRegions, captureStatus).getCommandFactory();
                // With no holder, no burst controller is built. With scene detection on, bursts
                // are taken from preview frames, and any change to nightModeActive re-runs the
                // preview request action directly on the calling thread. Otherwise a BurstTaker on
                // the main stream is built if bursts are enabled; if not, the holder is given
                // null.
                if (captureCallbackHolder != null) {
                    BurstController burstTaker;
                    if (captureSetting.isSceneDetectEnabled()) {
                        sessionLifetime.add(nightModeActive.addListener(previewConfigurator.getRequestAction(), com.google.common.util.concurrent.MoreExecutors.directExecutor()));
                        PreviewBurstTaker previewBurstTaker = new PreviewBurstTaker(LogFactory.getDefault(), nightModeActive);
                        burstTaker = previewBurstTaker;
                        previewDataDist.handleEvent(previewBurstTaker);
                        sessionLifetime.add(previewBurstTaker);
                    } else {
                        burstTaker = captureSetting.isBurstEnabled()
                                ? new BurstTaker(commandExecutor, frameServer.getRequestProcessor(), requestBuilderFactory, mainImageStream.getInput(),
                                mainImageStream.getMetadata(), mainImageStream.getFormat(), flashState, aeMode, exposureTime, flashRequired,
                                mainImageProcessorFactory, previewConfigurator.getRequestAction(), pendingImageCount, motionStable) : null;
                    }
                    captureCallbackHolder.setBurstController(burstTaker);
                }
                // Counters of images received on each capture reader, combined below with the
                // frame server's availability.
                final Setting mainImageCount = mainImageStream.getCounter();
                final Setting auxImageCount = auxImageStream.getCounter();
                final Setting frameServerAvailable = frameServer.getAvailability();
                final Object readyLock = new Object();
                // Ready once both capture readers hold an image and the frame server is available.
                sessionLifetime.add(Settings2.bind(Settings2.combine(Arrays.asList(new Setting<?>[]{mainImageCount, auxImageCount, frameServerAvailable}), new ValueSupplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        Log2.d(logger, "ready_lock sync E");
                        synchronized (readyLock) {
                            Log2.d(logger, "ready_lock sync X");
                            int intValue = (Integer) mainImageCount.get();
                            boolean atLeastOneImageAvailable;
                            if (intValue >= 1 && ((Integer) auxImageCount.get()).intValue() >= 1) {
                                atLeastOneImageAvailable = true;
                            } else {
                                atLeastOneImageAvailable = false;
                            }
                            boolean booleanValue = (Boolean) frameServerAvailable.get();
                            Log2.d(logger,
                                    "frameServerAvailable = " + booleanValue + ", atLeastOneImageAvailable = " + atLeastOneImageAvailable);
                            return atLeastOneImageAvailable && booleanValue;
                        }
                    }
                }), readyListener));
                return new CameraStarter.Result(pictureTaker, previewConfigurator.getFocusListener(), previewDataDist);
            }
        };
        traceSession.mark("CameraStarter ready");
        cameraConfig.getCameraCharacteristics().getAvailableCaptureRequestKeys();
        cameraConfig.getCameraCharacteristics().getAvailableCaptureResultKeys();
        cameraConfig.getFacing();
        try {
            traceSession.mark("preparing InitializedOneCameraFactory");
            // Hands both disposables, the preview size, the starter, the stream and surface maps
            // and the closed flag to the initializer, which builds the camera returned to the
            // caller.
            return new OneCameraInitializer(lifetime, resources, pickPreviewSize, cameraStarter, captureSetting, cameraConfig, true, cameraDevice, streamUseCaseToInputSurfaceMap, surfaceToCameraIdMap, lifetimeClosed, executor).getOneCamera();
        } finally {
            traceSession.mark("InitializedOneCameraFactory inited");
            traceSession.stop();
        }
    }
}
