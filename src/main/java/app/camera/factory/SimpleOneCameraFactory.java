/*
 * Builds a camera control for one opened device in two stages. First it creates the image readers:
 * a still reader, an optional RAW_SENSOR reader and an optional YUV preview-analysis reader. It
 * records their surfaces in a map keyed by stream use case, along with the burst or video surface
 * from the callbacks holder. It then defines a CameraStarter whose startCamera, given a frame
 * server and many shared state settings, does the rest. It wires the command executor, preview
 * request configurator, scene and state checkers, capture command, burst controller and a
 * readiness binding, and registers per-start objects on the lifetime it is passed. Objects that
 * must outlive one start hang on cameraLifetime, which also owns readerLifetime and the closed
 * flag; OneCameraInitializer receives both lifetimes, the map and the starter and returns the
 * camera.
 */
package app.camera.factory;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.view.Surface;

import app.bokeh.ImageProcessor;
import camera.burst.BurstTaker;
import camera.burst.BurstController;
import camera.burst.CaptureCallbacksHolder;
import camera.callback.CameraCallbacks;
import camera.callback.PreviewDataDistImpl;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraProvider;
import app.camera2.OneCameraCaptureSetting;
import app.capture.CaptureCommandProvider;
import app.capture.ImageCaptureCommandFactory;
import app.capture.QuickExposeCallback;
import app.capture.SensorInfo;
import app.camera.checker.AispChecker;
import app.camera.checker.GyroMotionChecker;
import app.camera.checker.HdrLevelChecker;
import app.camera.checker.LabelSceneChecker;
import app.camera.checker.NightModeStateChecker;
import app.camera.checker.PsnChecker;
import app.camera.checker.QrCodeChecker;
import app.camera.checker.QuickThumbStateChecker;
import com.google.common.util.concurrent.MoreExecutors;
import camera.capture2.PreviewCommandFactory;
import camera.control.BusyFlagSupplier;
import camera.control.ConditionalSurfaceProvider;
import camera.control.CropRegionSupplier;
import camera.control.FixedSurfaceProvider;
import camera.control.PreviewRequestConfigurator;
import camera.control.StreamUseCase;
import observable.BooleanValueProvider;
import async.CompositeDisposable;
import async.HandlerFactory;
import common.Releasable;
import core.RingBuffer;
import async.Scheduler;
import observable.Setting;
import observable.Settings2;
import app.util.Provider;
import app.camera3.FeatureFlags;
import app.frame.CameraDeviceProxy;
import app.frame.CloseWhenDoneImageReader;
import app.frame.LoggingImageReader;
import app.frame.CaptureSessionFactory;
import app.frame.ImageReader;
import frame.ImageReaderFactory;
import app.frame.TotalCaptureResultInfo;
import supplier.ValueSupplier;
import logging.Log2;
import logging.LogFactory;
import camera.capture.CaptureModeSelector;
import app.camera.panorama.PanoBurstSession;
import camera.preview.FrameRateDetector;
import scene.CameraStatus;
import scene.SceneData;
import app.session.CaptureCallbacks;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import frameserver.FrameServer;
import flow.FrameQueue;
import app.session.ImageData;
import app.camera.capture2.CameraStarter;
import app.camera.capture2.OneCameraInitializer;
import app.camera.capture2.SessionReconfigureServer;
import app.surface.PipelineFactory;
import app.surface.VideoSession;
import app.burst.PreviewBurstTaker;
import app.burst.VideoBurstTakerImpl;
import trace.TraceSession;
import trace.Tracer2;
import app.camera.util.GyroUtil;
import app.camera.util.ImageSize;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds only the four values fixed at construction; each create call builds its own readers,
 * lifetimes and stream map, so calls share no per-camera state.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SimpleOneCameraFactory implements OneCameraFactory {
    private final Log2.LogTag logger = new Log2.LogTag("SimpleOneCameraFactory");

    /**
     * Image format of the still-capture reader, passed unchanged to ImageReaderFactory.create
     * together with the picture size.
     */
    private final int format;
    /**
     * Buffer count used for every reader this factory creates: still, raw and YUV preview alike.
     */
    private final int maxImages;
    /**
     * Its getSensorValue result is set as JPEG_ORIENTATION and passed to the request configurator,
     * the checkers and the capture command.
     */
    private final SensorInfo settings;
    /**
     * Read once here from the constructor's capture setting, so the raw reader and raw pipeline
     * follow this value even if the setting passed to create differs.
     */
    private final boolean rawEnabled;

    /**
     * Only isProfessionEnabled is read from captureSetting; the setting object itself is not kept.
     */
    public SimpleOneCameraFactory(int format, int maxImages, SensorInfo settings, OneCameraCaptureSetting captureSetting) {
        this.format = format;
        this.maxImages = maxImages;
        this.settings = settings;
        this.rawEnabled = captureSetting.isProfessionEnabled();
    }

    /**
     * Creates readers and the starter eagerly but defers all session wiring to the starter's
     * startCamera callback; the returned control comes from OneCameraInitializer.
     */
    @Override
    public CameraControl create(final CameraDeviceProxy device, final CameraConfig config,
                                final CaptureModeSelector.CaptureMode mode,
                                final Scheduler scheduler, final ImageSize pictureSize,
                                final ImageProcessor.ProcessorFactory processorFactory,
                                final ImageProcessor.ProcessorFactory secondaryProcessorFactory,
                                final OneCameraCaptureSetting captureSetting,
                                final CaptureCallbacksHolder burstCallbacksHolder) throws Exception {
        // Trace stages are marked through the method; the session is stopped in the finally block
        // around the initializer.
        final TraceSession trace = Tracer2.getInstance().begin("createOneCamera");

        // Root lifetime for the whole camera: closing it flips closed, closes the readers and the
        // command executor, and releases the preview distribution handler.
        final CompositeDisposable cameraLifetime = new CompositeDisposable();

        // Starts false and becomes true only through the releaser below; startCamera checks it
        // first and the capture command provider also receives it.
        final BooleanValueProvider<Boolean> closed = new BooleanValueProvider<Boolean>(false);
        cameraLifetime.add(new Releasable() {
            @Override
            public void close() {
                closed.update(true);
            }
        });
        // Nested in cameraLifetime so closing the camera also closes every reader; it is also
        // passed separately to OneCameraInitializer.
        final CompositeDisposable readerLifetime = new CompositeDisposable();
        cameraLifetime.add(readerLifetime);

        // Maps each stream use case to its output surfaces. Cleared when readerLifetime closes,
        // so the map must not be used after that.
        final HashMap<StreamUseCase, List<Surface>> streams = new HashMap<StreamUseCase, List<Surface>>();
        readerLifetime.add(new Releasable() {
            @Override
            public void close() {
                streams.clear();
            }
        });

    // part.1 - Setup Flat Output Images.

        // Single capture
        @SuppressWarnings("resource")
        final ImageReader singleCapture;
        trace.mark("preparing SINGLE_CAPTURE InputSurface");
        // Wraps the factory reader, sized to pictureSize with this factory's format and maxImages,
        // first in a logging reader and then in a close-when-done reader.
        singleCapture = new CloseWhenDoneImageReader(new LoggingImageReader(ImageReaderFactory.create(pictureSize.getWidth(), pictureSize.getHeight(), format, maxImages)
                , LogFactory.instance()));
        // Owned by readerLifetime, so the still reader lives as long as the readers rather than a
        // single camera start.
        readerLifetime.add(singleCapture);
        {
            final StreamUseCase captureStream = StreamUseCase.SINGLE_CAPTURE;

            // The reader is created in every mode, but its surface is mapped only outside slow
            // motion; singleCaptureVideoSession below still uses the reader itself either way.
            if (captureSetting.getCaptureMode().isNotSlowMotion()) {
                streams.put(captureStream, Arrays.asList(singleCapture.getSurface()));
            }
        }
        trace.mark("SINGLE_CAPTURE InputSurface ready");

        // Raw capture
        @SuppressWarnings("resource")
        final ImageReader rawCapture;
        // Uses the constructor's flag; the raw reader shares pictureSize and maxImages with the
        // still reader but always uses RAW_SENSOR.
        if (rawEnabled) {
            trace.mark("preparing RAW_CAPTURE InputSurface");
            rawCapture = new CloseWhenDoneImageReader(new LoggingImageReader(ImageReaderFactory.create(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.RAW_SENSOR, maxImages)
                    , LogFactory.instance()));
            readerLifetime.add(rawCapture);

            final StreamUseCase captureStream = StreamUseCase.RAW_CAPTURE;
            streams.put(captureStream, Arrays.asList(rawCapture.getSurface()));
            trace.mark("RAW_CAPTURE InputSurface ready");
        } else {
            // A null here makes rawCapture_copy null, so no raw VideoSession or pipeline is built
            // and the raw count used for readiness becomes a constant 1.
            rawCapture = null;
        }

        // Preview
        trace.mark("preparing PreviewSize");
        // The selector is built from config and the capture setting; the slow-motion-only flag is
        // passed alongside the capture mode and picture size.
        final ImageSize previewSize = CameraProvider.createPreviewSizeSelector(config, captureSetting)
                .selectPreviewBufferSize(captureSetting.getCaptureMode(), pictureSize
                        , captureSetting.getCaptureMode().isSlowMotionOnly());

        trace.mark("pickPreviewSize = " + previewSize);
        // Stays null unless the analysis condition below holds; a null reader later selects the
        // no-op CameraCallbacks instead of PreviewDataDistImpl.
        ImageReader previewImageReader = null;
        // A YUV preview reader is only needed when preview analysis is active, and never for legacy JPEG.
        if ((captureSetting.isSecondaryEnabled()
                || captureSetting.getCaptureMode().isSyroNixHdr()
                || captureSetting.getSceneDetectionSwitch().get()
                || captureSetting.getQrScanEnabled().get()
                || captureSetting.isSceneDetectEnabled()
                || captureSetting.isSecondaryEnabled()
                || captureSetting.isNightSelfieActive()) && mode != CaptureModeSelector.CaptureMode.LEGACY_JPEG) {
            trace.mark("preparing PREVIEW_IMAGE_READER InputSurface");
            // Unlike the still and raw readers, this YUV reader is used unwrapped, sized to the
            // preview buffer size rather than the picture size.
            @SuppressWarnings("resource")
            final ImageReader yuvImageReader = ImageReaderFactory.create(previewSize.getWidth(), previewSize.getHeight()
                    , ImageFormat.YUV_420_888, maxImages);
            previewImageReader = yuvImageReader;
            readerLifetime.add(yuvImageReader);
            {
                final StreamUseCase captureStream = StreamUseCase.PREVIEW_IMAGE_READER;
                // startCamera later looks up this key and gates the reader's surface on a busy
                // flag instead of streaming to it unconditionally.
                streams.put(captureStream, Arrays.asList(yuvImageReader.getSurface()));
            }
            trace.mark("PREVIEW_IMAGE_READER InputSurface ready");
        }

        // Video output or burst
        if (burstCallbacksHolder != null
                && burstCallbacksHolder.getPreviewSurface() != null) {
            // The holder's surface is mapped under VIDEO_OUTPUT in video-family modes and
            // BURST_CAPTURE otherwise; startCamera itself adds this surface to imageData straight
            // from the holder.
            trace.mark("preparing burstFacade InputSurface");
            {
                final StreamUseCase captureStream;
                if(captureSetting.getCaptureMode().isVideoFamily()) {
                    captureStream = StreamUseCase.VIDEO_OUTPUT;
                } else {
                    captureStream = StreamUseCase.BURST_CAPTURE;
                }
                streams.put(captureStream, Arrays.asList(burstCallbacksHolder.getPreviewSurface()));
            }
            if (captureSetting.getCaptureMode().isVideoFamily()) {
                trace.mark("VIDEO_OUTPUT InputSurface ready");
            } else {
                trace.mark("BURST_CAPTURE InputSurface ready");
            }
        }
        // Setup Flat Output Images. ---

    // part.2 - Setup camera starter.

        trace.mark("preparing CameraStarter");
        // previewImageReader is assigned more than once, so it cannot be captured by the anonymous
        // class directly; rawCapture is copied alongside it.
        final ImageReader previewImageReader_copy = previewImageReader;
        final ImageReader rawCapture_copy = rawCapture;
        // startCamera may be called with a new lifetime each time; its streams parameter shadows
        // the outer map, so the lookups inside read whatever map the caller passes.
        final CameraStarter cameraStarter = new CameraStarter() {
            @Override
            public Result startCamera(
                    final CompositeDisposable lifetime,
                    final FrameServer frameServer,
                    SessionReconfigureServer frameServerManager,
                    final HashMap<StreamUseCase, List<Surface>> streams,
                    final Setting<Float> zoomRatio,
                    final Setting<Integer> effectFilter,
                    final Setting<CameraControl.FocusState> focusState,
                    final Setting<Integer> fullFocusResult,
                    final Setting<Integer> regularFocusResult,
                    final Setting<Integer> flushState,
                    final Setting<Integer> flashState,
                    final BooleanValueProvider<Integer> oisState,
                    final Setting<Long> sensorTime,
                    final Setting<Face[]> faces,
                    final Setting<MeteringRectangle[]> previousAERegions,
                    final Setting<MeteringRectangle[]> previousAFRegions,
                    final Setting<Boolean> previousIsAeLocked,
                    final Setting<Float> previousLensFocusDistance,
                    final Setting<Long> previousExposureTime,
                    final Setting<Float> previousInitFrameResult,
                    final BooleanValueProvider<Integer> aiScene,
                    final Setting<Integer> previousIso,
                    final Setting<Float> previousFNumber,
                    final BooleanValueProvider<Boolean> psnDone,
                    final BooleanValueProvider<SceneData> supperPortraitSceneData,
                    final BooleanValueProvider<CameraStatus> cameraStatus,
                    final BooleanValueProvider<Boolean> focusDone,
                    final BooleanValueProvider<Boolean> frameListenerEnabled,
                    final BooleanValueProvider<CameraControl.SessionState> sessionState,
                    final BooleanValueProvider<Boolean> exposureDoneEnabled,
                    final BooleanValueProvider<Boolean> sendRepeatRequestEnabled,
                    final Provider<TotalCaptureResultInfo> captureResultProvider,
                    final Provider<Boolean> sessionAvailable) {

                // If the camera closed before startCamera runs, the frame server handed in is
                // closed here and null is returned instead of a Result, so callers must handle
                // null.
                if (closed.get()) {
                    Log2.info(logger, "cameraLifetime already close when startCamera, close frameServer now.");
                    frameServer.close();

                    // Already closed
                    return null;
                }

            // part.3 - Setup command executor.

                final camera.capture2.CaptureSession captureCommandExecutor
                        = new camera.capture2.CaptureSession(
                        LogFactory.instance(),
                        new ValueSupplier<ExecutorService>() {
                            // Each call to get builds a separate cached pool.
                            @Override
                            public ExecutorService get() {
                                // CachedThreadPool 不需要设置最大线程数也不需要缓存任务(放心的创建线程，有空闲线程复用，没有的话根据需要创建新的，创建的线程在空闲60秒后会被关闭)
                                return Executors.newCachedThreadPool();
                            }
                        }
                );

                // The executor belongs to cameraLifetime, not lifetime, so it lives until the
                // whole camera closes.
                cameraLifetime.add(new Releasable() {
                    @Override
                    public void close() {
                        Log2.info(logger, "close CameraCommandExecutor E.");
                        captureCommandExecutor.close();
                        Log2.info(logger, "close CameraCommandExecutor X.");
                    }
                });

                // Checkers and the preview burst taker receive frames through this object, so its
                // choice decides whether they see real preview data.
                final CameraCallbacks cameraCallbacks;
                if (previewImageReader_copy != null) {
                    // Built from the preview reader, the session state and the sensor orientation;
                    // it becomes the reader's listener and the frame source for every checker
                    // passed to handleEvent.
                    final PreviewDataDistImpl previewDataDist = new PreviewDataDistImpl(previewImageReader_copy, sessionState
                            , config.getSensorOrientation());
                    cameraCallbacks = previewDataDist;

                    // preview image distribution thread.
                    previewImageReader_copy.setListener(previewDataDist,
                            new HandlerFactory().create(cameraLifetime, "PreviewDistHandler", 10));
                    // Registered on cameraLifetime, not on this start's lifetime, so it is
                    // released only when the whole camera closes.
                    cameraLifetime.add(previewDataDist, 0);
                } else {
                    // Used when there is no preview reader. It drops every listener, reports a 0x0
                    // size and format 0, and the checkers below still receive these values.
                    cameraCallbacks = new CameraCallbacks() {
                        @Override
                        public void handleEvent(CameraControl.PreviewFrameListener previewFrameListener) {

                        }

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

                // Holds up to 1000 capture results shared by the still and raw sessions, and is
                // released with lifetime.
                final RingBuffer<TotalCaptureResultInfo> totalCaptureResultRingBuffer
                        = new RingBuffer<TotalCaptureResultInfo>(1000);
                lifetime.add(totalCaptureResultRingBuffer);

                // Video-family modes both set framePendingNum and decide, further down, whether
                // the holder surface is added and which burst taker is built.
                final boolean videoSession = captureSetting.getCaptureMode().isVideoFamily();
                // Handed to the request configurator as its last argument; for example, a video
                // mode gives 3 and a photo mode gives 1.
                final int framePendingNum = videoSession ? 3 : 1;

                // Collects the output streams, result callbacks and request keys that the preview
                // request configurator later uses to build requests.
                final ImageData imageData = new ImageData(
                        new CaptureSessionFactory(device));

                // Image observer
                imageData.addCallback(CaptureCallbacks.forResults(totalCaptureResultRingBuffer));

            // part.4 - Setup Image Output Surfaces.

                // Preview Surface
                StreamUseCase stream = StreamUseCase.PREVIEW_TEXTURE;
                // A missing PREVIEW_TEXTURE entry adds no preview surface; otherwise each listed
                // surface is streamed unconditionally.
                List<Surface> surfaces = streams.get(stream);
                if (surfaces != null) {
                    for (Surface surface : surfaces) {
                        imageData.addStream(new FixedSurfaceProvider(surface));
                    }
                }

                // Preview Data Surface (Analysis)
                stream = StreamUseCase.PREVIEW_IMAGE_READER;
                // Only the surface that is identical to the preview reader's surface is gated by
                // BusyFlagSupplier; any other surface under this key streams every frame.
                if (streams.containsKey(stream)) {
                    for (Surface surface : streams.get(stream)) {
                        if (previewImageReader_copy != null
                                && surface == previewImageReader_copy.getSurface() ) {
                            imageData.addStream(
                                    new ConditionalSurfaceProvider(
                                            surface,
                                            new BusyFlagSupplier(captureSetting)));
                        } else {
                            imageData.addStream(
                                    new FixedSurfaceProvider(surface));
                        }
                    }
                }

            // part.5 - Setup CaptureRequest;

                imageData.addCallback(CaptureCallbacks.forResults(captureResultProvider));

                // Starts false; it gates the non-slow-motion video surface, goes to the
                // configurator and the night checkers, drives both video and preview burst takers,
                // and its changes rerun the preview request.
                final BooleanValueProvider videoMpegFlag = new BooleanValueProvider<Boolean>(false);
                // Adds the holder surface only in video sessions: slow motion always streams to
                // it, while other video modes stream only while videoMpegFlag is true.
                if(videoSession) {
                    if (burstCallbacksHolder != null && burstCallbacksHolder.getPreviewSurface() != null) {
                        if (captureSetting.getCaptureMode().isSlowMotion()) {
                            imageData.addStream(
                                    new FixedSurfaceProvider(burstCallbacksHolder.getPreviewSurface()));
                        } else {
                            imageData.addStream(
                                    new ConditionalSurfaceProvider(
                                            burstCallbacksHolder.getPreviewSurface(), videoMpegFlag));
                        }
                    }
                }
                // Shared flag read or written by the night-mode checkers, the gyro motion checker
                // and the burst taker, all created below.
                final BooleanValueProvider getStatusFlag = new BooleanValueProvider<Boolean>(false);

                final CaptureSession captureSession
                        = frameServer.getHandle();
                // Derives the crop region from the sensor's active array size and the current zoom
                // ratio; the same supplier goes to the capture command provider.
                final CropRegionSupplier zoomDependentCrop
                        = new CropRegionSupplier(config.getActiveArraySize(), zoomRatio);
                // Shared by the preview configurator and the gyro motion checker, starting false.
                final BooleanValueProvider captureFlag = new BooleanValueProvider<Boolean>(false);
                // Built on this start's lifetime; the request action, request builder, focus
                // listener and settings applier used later all come from this one configurator.
                final PreviewRequestConfigurator requestFactory = new PreviewRequestConfigurator(
                        lifetime,
                        device.getId(),
                        config,
                        captureSession,
                        imageData,
                        captureCommandExecutor,
                        new PreviewCommandFactory(
                                captureSession, device.getId(), captureSetting.getCaptureMode(),
                                sendRepeatRequestEnabled),
                        captureSetting,
                        zoomRatio, oisState, sessionState, exposureDoneEnabled,
                        sendRepeatRequestEnabled,
                        captureFlag,
                        videoMpegFlag,
                        zoomDependentCrop,
                        settings.getSensorValue(),
                        framePendingNum);

                // Set on imageData before the base preview is sent below, so the first repeating
                // request already carries the orientation.
                imageData.set(CaptureRequest.JPEG_ORIENTATION,
                        settings.getSensorValue());

                // fps detector
                if (FeatureFlags.get().isEnabled("com.hmdglobal.camera.ENABLE_FPS_DEBUG")) {
                    // Adds frame-rate logging only when the debug feature flag is enabled.
                    imageData.addCallback(new FrameRateDetector(LogFactory.instance()));
                }

                // Send base preview.
                requestFactory.getRequestAction().run();

            // part.6 - Setup checkers

                final BooleanValueProvider<Object> exposureSteady = new BooleanValueProvider<Object>(null);
                // Both start null and are shared only between HdrLevelChecker and the full capture
                // command provider.
                final BooleanValueProvider<Object> resultReach = new BooleanValueProvider<Object>(null);

                // For example, secondary enabled in LEGACY_JPEG mode skips the preview reader, so
                // this checker is built with a 0x0 frame size.
                if (captureSetting.isSecondaryEnabled()
                        || captureSetting.getCaptureMode().isSyroNixHdr()) {
                    final HdrLevelChecker hdrLevelChecker = new HdrLevelChecker(
                            device.getId(),
                            config,
                            sessionState,
                            psnDone,
                            exposureSteady,
                            resultReach,
                            fullFocusResult,
                            flushState,
                            previousFNumber,
                            previousIsAeLocked,
                            sensorTime,
                            flashState,
                            faces,
                            settings.getSensorValue(),
                            captureSetting,
                            cameraCallbacks.getFrameSize(),
                            cameraCallbacks.getFrameFormat());

                    // Registers the checker as a frame listener on cameraCallbacks; ownership then
                    // moves to lifetime so it is released when this start ends.
                    cameraCallbacks.handleEvent(hdrLevelChecker);
                    lifetime.add(hdrLevelChecker);
                }

                // Seeded once from the current scene data's customParam and then shared by
                // LabelSceneChecker and the capture command.
                final BooleanValueProvider<CameraControl.PhotoRequest.CustomParam> supportPortraitScene =
                        new BooleanValueProvider<CameraControl.PhotoRequest.CustomParam>(supperPortraitSceneData.get().customParam);
                if (captureSetting.getSceneDetectionSwitch().get()) {
                    final LabelSceneChecker labelSceneChecker = new LabelSceneChecker(
                            device.getId(),
                            config,
                            flushState,
                            previousFNumber,
                            faces,
                            focusState,
                            cameraStatus,
                            supperPortraitSceneData,
                            supportPortraitScene,
                            settings.getSensorValue(),
                            captureSetting,
                            cameraCallbacks.getFrameSize(),
                            cameraCallbacks.getFrameFormat());

                    cameraCallbacks.handleEvent(labelSceneChecker);
                    lifetime.add(labelSceneChecker);
                }

                // QR scanning runs only when enabled and the device config reports a back-facing
                // camera.
                if (captureSetting.getQrScanEnabled().get()
                        && config.getFacing() == CameraControl.CameraFacing.BACK) {
                    final QrCodeChecker qrCodeChecker = new QrCodeChecker(
                            device.getId(),
                            config,
                            cameraStatus,
                            settings.getSensorValue(),
                            captureSetting,
                            cameraCallbacks.getFrameSize(),
                            cameraCallbacks.getFrameFormat());

                    cameraCallbacks.handleEvent(qrCodeChecker);
                    lifetime.add(qrCodeChecker);
                }

                // The PSN checker is registered for frames like the others but is not given the
                // frame size or format.
                if (captureSetting.isNightSelfieActive()) {
                    final PsnChecker psnChecker = new PsnChecker(
                            device.getId(),
                            focusDone,
                            regularFocusResult,
                            sensorTime,
                            flashState,
                            faces,
                            previousLensFocusDistance,
                            settings.getSensorValue(),
                            captureSetting);

                    cameraCallbacks.handleEvent(psnChecker);
                    lifetime.add(psnChecker);
                }

                // At most one NightModeStateChecker is built: the HAL night branch wins, then auto
                // or in-app night, then portrait-scene modes.
                if (captureSetting.isNightInHal()) {
                    // Even with night-in-HAL set, no checker is built unless the raw HDR setting
                    // is a BooleanValueProvider.
                    if (captureSetting.getRawHdrSetting() instanceof BooleanValueProvider) {
                        // This variant passes previousLensFocusDistance where the others pass
                        // previousFNumber, and false where they pass true. Each capability flag is
                        // true only when the config supports the feature and its feature flag is
                        // supported; tripod, for example, needs both checks.
                        final NightModeStateChecker nightModeChecker = new NightModeStateChecker(
                                device.getId(),
                                config,
                                fullFocusResult,
                                previousIsAeLocked,
                                previousLensFocusDistance,
                                previousExposureTime,
                                previousInitFrameResult,
                                sessionState,
                                videoMpegFlag,
                                getStatusFlag,
                                false,
                                config.supportsNightTripod() && FeatureFlags.get()
                                        .isSupported("com.hmdglobal.feature.camera.NIGHT_TRIPOD_SUPPORTED"),
                                config.supportsDarkVision() && FeatureFlags.get()
                                        .isSupported("com.hmdglobal.feature.camera.NIGHT_DARK_VISION_SUPPORTED"),
                                config.supportsRawHdr() && FeatureFlags.get()
                                        .isSupported("com.hmdglobal.feature.camera.RAW_HDR_SUPPORTED"),
                                captureSetting);

                        lifetime.add(nightModeChecker);
                    }
                } else if ((captureSetting.isAutoNightEnabled() && config.supportsAutoNight()) ||
                        captureSetting.isNightInAppEnabled()) {
                    // Tripod and raw HDR are fixed false here; only dark vision can be true, again
                    // requiring both config and feature-flag support.
                    final NightModeStateChecker autoNightChecker
                            = new NightModeStateChecker(
                            device.getId(),
                            config,
                            fullFocusResult,
                            previousIsAeLocked,
                            previousFNumber,
                            previousExposureTime,
                            previousInitFrameResult,
                            sessionState,
                            videoMpegFlag,
                            getStatusFlag,
                            true,
                            false,
                            config.supportsDarkVision() && FeatureFlags.get()
                                    .isSupported("com.hmdglobal.feature.camera.NIGHT_DARK_VISION_SUPPORTED"),
                            false,
                            captureSetting);

                    lifetime.add(autoNightChecker);
                } else if (captureSetting.getCaptureMode().supportsPortraitScene()) {
                    // Built only for portrait-scene modes without a secondary processor and with
                    // lux-based IQ tuning supported; all three capability flags are false.
                    if (!captureSetting.isSecondaryEnabled() &&
                            FeatureFlags.get().isSupported("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED")) {
                        final NightModeStateChecker autoPortraitChecker
                                = new NightModeStateChecker(
                                device.getId(),
                                config,
                                fullFocusResult,
                                previousIsAeLocked,
                                previousFNumber,
                                previousExposureTime,
                                previousInitFrameResult,
                                sessionState,
                                videoMpegFlag,
                                getStatusFlag,
                                true,
                                false,
                                false,
                                false,
                                captureSetting);

                        lifetime.add(autoPortraitChecker);
                    }
                }

                // Receives only the sensor type, lens focus distance and capture setting, and is
                // owned by lifetime without being registered for preview frames.
                if (captureSetting.isAiSuperPortraitSupported()) {
                    final AispChecker aispChecker = new AispChecker(
                            device.getId(),
                            config.getSensorType(),
                            previousLensFocusDistance,
                            captureSetting);

                    lifetime.add(aispChecker);
                }

                // The gyro checker is skipped for front-facing cameras and on devices without a
                // gyroscope.
                if (config.getFacing() != CameraControl.CameraFacing.FRONT && GyroUtil.isGyroscopeAvailable()) {
                    lifetime.add(new GyroMotionChecker(oisState, captureFlag, getStatusFlag));
                }

                // Needs both a capture mode that supports capture frames and the quick-thumbnail
                // feature flag.
                if (captureSetting.getCaptureMode().supportsCaptureFrames()
                        && FeatureFlags.get().isSupported("com.hmdglobal.feature.camera.USE_QUICK_THUMBNAIL")) {
                    lifetime.add(new QuickThumbStateChecker(
                            device.getId(),
                            config.getSensorType(),
                            previousFNumber,
                            frameListenerEnabled));
                }

            // part.7 - Setup pipeline factory for capturing still image.

                final BooleanValueProvider<Integer> videoEncodingFrames = new BooleanValueProvider<Integer>(0);
                // Capture-start timestamps of the still and raw sessions' requests.
                final FrameQueue<Long> captureTimeline = new FrameQueue<Long>();
                // Owned by this start's lifetime.
                lifetime.add(captureTimeline);

                // Wraps the still reader with the shared timeline and the videoEncodingFrames
                // counter, which starts at 0; its pipeline feeds the capture commands and its
                // counter feeds readiness.
                final VideoSession singleCaptureVideoSession = new VideoSession(
                        lifetime, singleCapture,
                        captureTimeline,
                        videoEncodingFrames);
                final PipelineFactory singleCaptureEnvPipeline
                        = singleCaptureVideoSession.getPipeline();

                final VideoSession rawCaptureVideoSession;
                final PipelineFactory rawCaptureEnvPipeline;
                // rawCapture_copy is non-null exactly when rawEnabled is true, so both checks
                // together match either one alone.
                if (rawEnabled && rawCapture_copy != null) {
                    rawCaptureVideoSession = new VideoSession(
                            lifetime, rawCapture_copy,
                            captureTimeline,
                            videoEncodingFrames);
                    rawCaptureEnvPipeline = rawCaptureVideoSession.getPipeline();
                } else {
                    rawCaptureVideoSession = null;
                    rawCaptureEnvPipeline = null;
                }

            // part.8 - Setup Pipeline

                final CaptureRequestBuilder.ImageReceiver requestBuilder = requestFactory.getRequestBuilder();

                // Whichever branch runs, this becomes the capture command returned in the Result.
                final QuickExposeCallback flashQuickExposeCallback;
                // Legacy and limited JPEG modes use the plain image capture command, except for IQ debugging.
                if ((mode == CaptureModeSelector.CaptureMode.LEGACY_JPEG
                    || mode == CaptureModeSelector.CaptureMode.LIMITED_JPEG)
                    && captureSetting.getCaptureMode() !=
                        OneCameraCaptureSetting.CaptureMode.IQ_DEBUG) {
                    // The plain factory receives neither the raw pipeline nor the reconfigure
                    // server nor the shared checker flags, so raw output and the checker-driven
                    // flags take no part in capture on this path.
                    final ImageCaptureCommandFactory factory
                            = new ImageCaptureCommandFactory(
                            LogFactory.instance(),
                            scheduler,
                            captureCommandExecutor,
                            device.getId(),
                            config,
                            captureSetting,
                            processorFactory,
                            frameServer.getRequestProcessor(),
                            requestBuilder,
                            singleCaptureEnvPipeline,
                            pictureSize,
                            effectFilter,
                            fullFocusResult,
                            sendRepeatRequestEnabled,
                            frameListenerEnabled,
                            sessionState);

                    flashQuickExposeCallback = factory.getCaptureCommand();
                } else {
                    // The full provider may receive a null raw pipeline, and it gets the closed
                    // flag and the configurator's settings applier; the returned delegate is the
                    // command itself.
                    flashQuickExposeCallback = CaptureCommandProvider.create(
                            LogFactory.instance(),
                            scheduler,
                            captureCommandExecutor,
                            device.getId(),
                            config,
                            captureSetting,
                            processorFactory,
                            frameServer.getRequestProcessor(),
                            frameServerManager,
                            requestBuilder,
                            singleCaptureEnvPipeline,
                            rawCaptureEnvPipeline,
                            pictureSize,
                            effectFilter,
                            fullFocusResult,
                            regularFocusResult,
                            flashState,
                            sensorTime,
                            previousFNumber,
                            sendRepeatRequestEnabled,
                            psnDone,
                            exposureSteady,
                            resultReach,
                            supperPortraitSceneData,
                            supportPortraitScene,
                            faces,
                            frameListenerEnabled,
                            zoomDependentCrop,
                            zoomRatio,
                            captureSetting.getFlashModeSetting(),
                            settings.getSensorValue(),
                            sessionState,
                            closed,
                            requestFactory.getSettingsApplier()).getDelegate();
                }

                // Without a holder no burst controller is set. With one, burstTarget can remain
                // null when the mode is neither video, scene detection, burst nor panorama, and
                // that null is handed to the holder.
                if (burstCallbacksHolder != null) {
                    BurstController burstTarget = null;
                    if (videoSession) {
                        // Whenever videoMpegFlag changes, the preview request is rebuilt on the
                        // updating thread through the direct executor; the registration is tied to
                        // lifetime.
                        lifetime.add(videoMpegFlag.addListener(requestFactory.getRequestAction(),
                                MoreExecutors.directExecutor()));
                        burstTarget = new VideoBurstTakerImpl(LogFactory.instance(), videoMpegFlag);
                    } else if (captureSetting.isSceneDetectEnabled()) {
                        lifetime.add(videoMpegFlag.addListener(requestFactory.getRequestAction(),
                                MoreExecutors.directExecutor()));
                        // Besides acting as the burst controller, this taker is registered for
                        // preview frames and owned by lifetime.
                        final PreviewBurstTaker previewBurstTaker = new PreviewBurstTaker(LogFactory.instance(),
                                videoMpegFlag);
                        burstTarget = previewBurstTaker;

                        cameraCallbacks.handleEvent(previewBurstTaker);
                        lifetime.add(previewBurstTaker);
                    } else {
                        // Burst takes precedence over panorama; both build on the still
                        // VideoSession's input, metadata and format.
                        if (captureSetting.isBurstEnabled()) {
                            burstTarget = new BurstTaker(
                                    captureCommandExecutor,
                                    frameServer.getRequestProcessor(),
                                    requestBuilder,
                                    singleCaptureVideoSession.getInput(),
                                    singleCaptureVideoSession.getMetadata(),
                                    singleCaptureVideoSession.getFormat(),
                                    regularFocusResult,
                                    flashState,
                                    sensorTime,
                                    previousIsAeLocked,
                                    processorFactory,
                                    requestFactory.getRequestAction(),
                                    videoEncodingFrames,
                                    getStatusFlag);
                        } else if (captureSetting.isPanorama()) {
                            burstTarget = new PanoBurstSession(
                                    captureCommandExecutor,
                                    frameServer.getRequestProcessor(),
                                    requestBuilder,
                                    singleCaptureVideoSession.getInput(),
                                    singleCaptureVideoSession.getMetadata(),
                                    singleCaptureVideoSession.getFormat(),
                                    regularFocusResult,
                                    flashState,
                                    sensorTime,
                                    focusState,
                                    processorFactory,
                                    requestFactory.getRequestAction(),
                                    videoEncodingFrames,
                                    config);
                        }
                    }

                    // Hands the chosen controller, possibly null, to the holder that supplied the
                    // burst surface.
                    burstCallbacksHolder.setBurstController(burstTarget);
                }
            // Setup Pipeline ---

            // Part. 9 - Prepare for result.

                final Setting<Integer> singleCaptureCount = singleCaptureVideoSession.getCounter();
                // Readiness needs the frame server's availability along with the capture counters.
                final Setting<Boolean> frameServerAvailability = frameServer.getAvailability();
                final Setting<Integer> rawCaptureCount;
                if (rawCaptureVideoSession != null) {
                    rawCaptureCount = rawCaptureVideoSession.getCounter();
                } else {
                    // A constant 1 keeps the raw count check satisfied when there is no raw
                    // session.
                    rawCaptureCount = Settings2.of(1);
                }

                // Guards the readiness computation so the three values are read together in one
                // block.
                final Object readyLock = new Object();
                // Recomputes readiness whenever any of the three settings changes and pushes the
                // result into sessionAvailable; the binding is released with lifetime.
                lifetime.add(Settings2.bind(
                        Settings2.combine(
                                Arrays.<Setting<?>>asList(singleCaptureCount, rawCaptureCount, frameServerAvailability),
                                new ValueSupplier<Boolean>() {
                                    @Override
                                    public Boolean get() {
                                        Log2.debug(logger, "ready_lock sync E");
                                        synchronized (readyLock) {
                                            Log2.debug(logger, "ready_lock sync X");
                                            // For example, a single count of 1, a raw count of 1
                                            // and availability true give true, while a single
                                            // count of 0 gives false regardless of the others.
                                            boolean imageAvailable = singleCaptureCount.get() >= 1 && rawCaptureCount.get() >= 1;
                                            boolean frameServerAvailable = frameServerAvailability.get();
                                            Log2.debug(logger, "frameServerAvailable = " + frameServerAvailable + ", imageAvailable = " + imageAvailable);
                                            return imageAvailable && frameServerAvailable;
                                        }
                                    }
                                }
                        ),
                        sessionAvailable));

                // Bundles the capture command, the configurator's focus listener and the frame
                // callbacks chosen above.
                return new Result(flashQuickExposeCallback, requestFactory.getFocusListener(), cameraCallbacks);
            }
        };
        trace.mark("CameraStarter ready");

    // Part.10 create camera

        try {
            trace.mark("preparing InitializedOneCameraFactory");
            // Receives both lifetimes, the preview size, the starter, the stream map and the
            // closed flag; the camera itself comes from getOneCamera.
            return new OneCameraInitializer(
                    cameraLifetime,
                    readerLifetime,
                    previewSize,
                    cameraStarter,
                    captureSetting,
                    config,
                    false,
                    device,
                    streams,
                    null,
                    closed,
                    scheduler).getOneCamera();
        } finally {
            // Runs whether or not the initializer throws, so the trace session is always stopped
            // once this block is reached.
            trace.mark("InitializedOneCameraFactory inited");
            trace.stop();
        }
    }
}
