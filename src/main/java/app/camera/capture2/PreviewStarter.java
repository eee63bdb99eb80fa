/*
 * Turns per-use-case lists of output surfaces into camera output configurations and starts a
 * capture session from them. prepareSession merges incoming surfaces into the stored map and
 * builds one output configuration per use case in enum order. It then hands those configurations
 * to CameraPipeline and passes the created session, with the live map and lists, to
 * SessionCallback. The captureInProgress flag is true from just before session creation until it
 * succeeds or fails, and isPrepared reports it. close empties the stored map, the physical ID map
 * and both configuration lists.
 */
package app.camera.capture2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.frame.CaptureSession;
import camera.control.StreamUseCase;
import common.Releasable;
import logging.Log2;

/**
 * Builds the output configurations for the stream surfaces and creates the capture session.
 */
class PreviewStarter implements Releasable {
    private static final Log2.LogTag logger = new Log2.LogTag("PreviewStarter");

    /**
     * Stored by reference, so the merges in prepareSession and the clear in close act on the
     * caller's map.
     */
    private final HashMap<StreamUseCase, List<Surface>> surfacesByUsage;
    /**
     * Maps a surface to a physical camera ID. The map may be null, and every use checks for that.
     */
    private final HashMap<Surface, String> physicalCameraIds;
    private final CameraPipeline sessionBuilder;
    private final CameraConfig settings;
    private final OneCameraCaptureSetting cameraParams;
    private final ImageSize previewSize;
    private final List<OutputConfiguration> outputConfigurations;
    private final List<InputConfiguration> inputConfigurations;
    private final PreviewStarter.SessionCallback callback;

    /**
     * True only while a session creation started by prepareSession is pending. The same object
     * also serves as its lock.
     */
    private final AtomicBoolean captureInProgress;

    /**
     * Receives the live map and lists, not copies, so a later close or prepareSession changes what
     * the receiver holds.
     */
    public interface SessionCallback{
        void onSessionCreated(CaptureSession session, HashMap<StreamUseCase, List<Surface>> surfacesByUsage, List<InputConfiguration> inputConfigurations, List<OutputConfiguration> outputConfigurations);
    }

    public PreviewStarter(HashMap<StreamUseCase, List<Surface>> surfacesByUsage,
                          HashMap<Surface, String> physicalCameraIds,
                          CameraPipeline sessionBuilder,
                          CameraConfig settings,
                          OneCameraCaptureSetting cameraParams,
                          ImageSize previewSize,
                          PreviewStarter.SessionCallback callback) {

        this.surfacesByUsage = surfacesByUsage;
        this.physicalCameraIds=physicalCameraIds;
        this.sessionBuilder = sessionBuilder;
        this.settings = settings;
        this.cameraParams = cameraParams;
        this.previewSize = previewSize;
        this.callback = callback;

        this.outputConfigurations = new ArrayList<>();
        this.inputConfigurations = new ArrayList<>();
        this.captureInProgress = new AtomicBoolean(false);

    }

    @Override
    public void close() {
        Log2.info(logger, "close E");
        surfacesByUsage.clear();
        if(physicalCameraIds!=null)physicalCameraIds.clear();
        outputConfigurations.clear();
        inputConfigurations.clear();
        Log2.info(logger, "close X");
    }

    /**
     * Returns the in-progress flag: true after createSession is called and before it completes or
     * fails, false otherwise.
     */
    public boolean isPrepared() {
        synchronized (captureInProgress) {
            return captureInProgress.get();
        }
    }

    /**
     * Returns null instead of a future when building the output configurations throws, so callers
     * must check for null. A runtime failure from createSession is rethrown.
     */
    public ListenableFuture<Void> prepareSession(HashMap<StreamUseCase, List<Surface>> streamUseCaseSurfaceMap) {

        HashSet<StreamUseCase> existStreamUsage = new HashSet<>();
        existStreamUsage.addAll(surfacesByUsage.keySet());
        for (StreamUseCase usage : streamUseCaseSurfaceMap.keySet()) {
            if (existStreamUsage.contains(usage)) {
                // For a use case already present, a new list is built with the old surfaces first:
                // [A] plus [B] gives [A, B]. A therefore stays the surface the configuration is
                // built on, and the old list object is left unchanged.
                List<Surface> allSurfaces = new ArrayList<>();
                allSurfaces.addAll(surfacesByUsage.get(usage));
                allSurfaces.addAll(streamUseCaseSurfaceMap.get(usage));
                surfacesByUsage.put(usage, allSurfaces);
            } else {
                // A new use case stores the incoming list object itself.
                surfacesByUsage.put(usage, streamUseCaseSurfaceMap.get(usage));
                existStreamUsage.add(usage);
            }
        }
        existStreamUsage.clear();

        outputConfigurations.clear();
        List<StreamUseCase> usageList = new ArrayList<>(surfacesByUsage.keySet());
        // Sorting by ordinal fixes the output order to the enum's declaration order, independent
        // of HashMap iteration order.
        Collections.sort(usageList, new Comparator<StreamUseCase>() {
            @Override
            public int compare(StreamUseCase o1, StreamUseCase o2) {
                return Integer.compare(o1.ordinal(), o2.ordinal());
            }
        });
        Log2.info(logger, "usageList = " + usageList);

        try {
            for (int i = 0; i < usageList.size(); i++) {
                StreamUseCase usage = usageList.get(i);
                List<Surface> surfaceList = surfacesByUsage.get(usage);
                Log2.info(logger, "usage = " + usage + ", surfaceList = " + surfaceList);
                // An empty or missing list is logged and skipped, so that use case gets no output.
                if(surfaceList == null || surfaceList.size() <= 0) {
                    Log2.error(logger, "Surface list for usage = " + usage + " is empty, please check.");
                    continue;
                }
                Surface firstSurface = surfaceList.get(0);
                OutputConfiguration config;

                switch (usage) {
                    case PREVIEW_TEXTURE:
                        Log2.info(logger, "Preview Size: " + previewSize);
                        try {
                            // The preview output is first built from a size and the SurfaceTexture
                            // class, with the surface added afterwards. If that throws, it falls
                            // back to a configuration made directly from the surface.
                            config = new OutputConfiguration(
                                    new Size(previewSize.getWidth(), previewSize.getHeight()),
                                    SurfaceTexture.class
                            );
                            config.addSurface(firstSurface);
                        } catch (Exception e) {
                            Log2.warn(logger, "reconfig PREVIEW_TEXTURE with surface due to error: " + e);
                            config = new OutputConfiguration(firstSurface);
                        }
                        break;
                    default:
                        config = new OutputConfiguration(firstSurface);
                        break;
                }
                // A physical camera ID is applied only when continuous bokeh is supported and the
                // first surface has a mapping.
                if (settings.getExtendedSceneModeCapabilities().contains(CameraMetadata.CONTROL_EXTENDED_SCENE_MODE_BOKEH_CONTINUOUS) &&
                        physicalCameraIds != null && physicalCameraIds.containsKey(firstSurface)) {
                    config.setPhysicalCameraId(physicalCameraIds.get(firstSurface));
                    Log2.info(logger, "usage = " + usage + ", PhysicalCameraId = " + physicalCameraIds.get(firstSurface));
                }
                if (surfaceList.size() > 1) {
                    Log2.info(logger, "enableSurfaceSharing on StreamUsage: " + usage);
                    // Sharing must be enabled before extra surfaces are added. Only up to the
                    // maximum shared count is used: with a maximum of 4 and six surfaces, surfaces
                    // 0 to 3 go in and 4 and 5 are dropped.
                    config.enableSurfaceSharing();
                    for (int j = 1; j < Math.min(config.getMaxSharedSurfaceCount(), surfaceList.size()); j++) {
                        config.addSurface(surfaceList.get(j));
                    }
                }
                outputConfigurations.add(config);
            }
        } catch (Exception e) {
            Log2.error(logger, "Exception when preparing OutputConfigurationList = " + e);
            // Partial configurations are discarded, so a failed build leaves the list empty.
            // captureInProgress has not been set at this point.
            outputConfigurations.clear();
            return null;
        }

        // Nothing is added to the input list, so the session is created without an input
        // configuration.
        inputConfigurations.clear();
        if (inputConfigurations.size() > 1) {
            throw new AssertionError("mInputConfigurationList.size() > 1");
        }

        synchronized (captureInProgress) {
            // The flag is set before createSession so isPrepared already returns true during the
            // call.
            captureInProgress.set(true);
        }

        ListenableFuture<CaptureSession> sessionFuture;
        try {
            sessionFuture = sessionBuilder.createSession(inputConfigurations, outputConfigurations, cameraParams, settings);
        } catch (RuntimeException e) {
            synchronized (captureInProgress) {
                captureInProgress.set(false);
            }
            throw e;
        }
        // Only failure is handled here. Success is handled in the transform below, which clears
        // the flag before invoking the callback.
        Futures.addCallback(sessionFuture, new FutureCallback<CaptureSession>() {
            @Override
            public void onSuccess(CaptureSession session) {
            }

            @Override
            public void onFailure(Throwable t) {
                synchronized (captureInProgress) {
                    captureInProgress.set(false);
                }
            }
        }, MoreExecutors.directExecutor());

        return Futures.transformAsync(sessionFuture,
                        new AsyncFunction<CaptureSession, Void>() {
                            @Override
                            public ListenableFuture<Void> apply(final CaptureSession session) {
                                synchronized (captureInProgress) {
                                    captureInProgress.set(false);
                                }
                                try {
                                    callback.onSessionCreated(session, surfacesByUsage, inputConfigurations, outputConfigurations);
                                } catch (Exception e) {
                                    Log2.error(logger, "error in onCameraCaptureSessionCreated: " + Log.getStackTraceString(e));
                                    // Rethrowing makes the returned future fail; the flag has
                                    // already been cleared by then.
                                    throw e;
                                }
                                return Futures.immediateFuture(null);
                            }
                        }, MoreExecutors.directExecutor());

    }
}
