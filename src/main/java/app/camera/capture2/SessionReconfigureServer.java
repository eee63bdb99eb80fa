/*
 * Rebuilds the camera capture session on demand. It can go back to the original input and output
 * configurations it was built with, or to a reduced process-mode layout for in-HAL night and raw
 * HDR capture. Both reconfigure methods ask the CameraPipeline for a new session and hand it to
 * the FrameServer held in an atomic reference, blocking the calling thread until that hand-off
 * ends. close() drops the frame server and empties the stored configurations, so a session that
 * arrives after closing is closed at once and reported as false. Failures during session creation
 * are rethrown as RuntimeException rather than returned as false.
 */
package app.camera.capture2;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Log;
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
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.frame.CaptureSession;
import camera.control.StreamUseCase;
import common.Releasable;
import frameserver.FrameServer;
import logging.Log2;

public class SessionReconfigureServer implements Releasable {
    private static final Log2.LogTag LOG = new Log2.LogTag("SessionReconfigureServer");
    private final CameraPipeline sessionBuilder;
    /**
     * Set to null by close(). The hand-off functions read it when a session arrives, and a null
     * value makes them close that session instead of installing it.
     */
    private final AtomicReference<FrameServer> frameServerFactoryRef;
    private final CameraConfig cameraConfig;
    private final OneCameraCaptureSetting captureSetting;
    private final List<InputConfiguration> inputConfigs;
    private final List<OutputConfiguration> outputConfigs;
    /**
     * Surfaces per stream use case. In process mode only the first surface of a list gets its own
     * OutputConfiguration, and the rest are attached as shared surfaces.
     */
    private final HashMap<StreamUseCase, List<Surface>> surfaceMap;
    /**
     * May be null. It is consulted only in process mode, and only when the camera reports
     * continuous bokeh extended scene mode, to pin an output surface to a physical camera.
     */
    private final HashMap<Surface, String> physicalCameraIds;
    /**
     * Guards close() so that its cleanup runs only once, however many times or threads call it.
     */
    private final AtomicBoolean closed;

    public SessionReconfigureServer(CameraPipeline sessionBuilder, CameraConfig cameraConfig, OneCameraCaptureSetting captureSetting, FrameServer frameServer, HashMap<StreamUseCase, List<Surface>> surfaceMap, List<InputConfiguration> inputConfigs, List<OutputConfiguration> outputConfigs, HashMap<Surface, String> physicalCameraIds) {
        this.sessionBuilder = sessionBuilder;
        this.cameraConfig = cameraConfig;
        this.captureSetting = captureSetting;
        this.frameServerFactoryRef = new AtomicReference<>(frameServer);
        // The HashMap and ArrayList copies are shallow, so the Surface lists inside the map are
        // still the caller's objects.
        this.surfaceMap = new HashMap<>(surfaceMap);
        this.inputConfigs = new ArrayList<>(inputConfigs);
        this.outputConfigs = new ArrayList<>(outputConfigs);
        // Kept as the caller's own map rather than copied, and close() does not clear it.
        this.physicalCameraIds = physicalCameraIds;
        this.closed = new AtomicBoolean(false);
    }

    @Override // common.Releasable
    public void close() {
        boolean wasClosed;
        // getAndSet returns the previous value, so only the first caller sees false and goes on;
        // every later call returns at once.
        synchronized (this.closed) {
            wasClosed = this.closed.getAndSet(true);
        }
        if (wasClosed) {
            return;
        }
        Log2.info(LOG, "close E");
        // The reference is cleared first, so a session creation still in flight sees null and
        // closes its session instead of giving it to the frame server.
        synchronized (this.frameServerFactoryRef) {
            this.frameServerFactoryRef.set(null);
        }
        synchronized (this.surfaceMap) {
            this.surfaceMap.clear();
        }
        synchronized (this.inputConfigs) {
            this.inputConfigs.clear();
        }
        synchronized (this.outputConfigs) {
            this.outputConfigs.clear();
        }
        Log2.info(LOG, "close X");
    }

    /**
     * Requests a session with the original input and output configurations and capture setting,
     * then waits for it. Returns true when the session was handed to the frame server, and false
     * when close() had already released the server. Any creation failure or interruption while
     * waiting is rethrown as RuntimeException, so a failed creation never yields false.
     */
    public boolean reconfigToOriginalSession() {
        Log2.info(LOG, "reconfigToOriginalSession E");
        // The transform runs on directExecutor: on the thread that completes the creation future,
        // or on this thread if that future is already done. Either way it runs before get() below
        // returns.
        ListenableFuture<Boolean> listenableFuture = Futures.transformAsync(this.sessionBuilder.createSession(this.inputConfigs, this.outputConfigs, this.captureSetting, this.cameraConfig), new AsyncFunction<CaptureSession, Boolean>() {
            @Override // com.google.common.util.concurrent.AsyncFunction
            public ListenableFuture<Boolean> apply(CaptureSession captureSession) {
                Boolean bool;
                Log2.info(LOG, "reconfigToOriginalSession: CameraCaptureSessionProxy created = " + captureSession);
                FrameServer frameServer = SessionReconfigureServer.this.frameServerFactoryRef.get();
                if (frameServer != null) {
                    frameServer.setSession(captureSession);
                    bool = true;
                } else {
                    Log2.warn(LOG, "reconfigToOriginalSession: frameServerFactory is not available, close session now.");
                    captureSession.close();
                    bool = false;
                }
                return Futures.immediateFuture(bool);
            }
        }, MoreExecutors.directExecutor());
        // The callback only logs; the caller's result comes from the blocking get() below.
        Futures.addCallback(listenableFuture, new FutureCallback<Boolean>() {
            @Override // com.google.common.util.concurrent.FutureCallback
            public void onFailure(Throwable t) {
                Log2.error(LOG, "reconfigToOriginalSession: onFailure = " + t);
            }

            @Override // com.google.common.util.concurrent.FutureCallback
            public void onSuccess(Boolean bool) {
                Log2.info(LOG, "reconfigToOriginalSession: onSuccess = " + bool);
            }
        }, MoreExecutors.directExecutor());
        boolean booleanValue = false;
        try {
            Log2.info(LOG, "reconfigToOriginalSession: future.get E");
            // Blocks until the session has been created and then either installed or closed.
            booleanValue = ((Boolean) listenableFuture.get()).booleanValue();
            Log2.info(LOG, "reconfigToOriginalSession: future.get X");
        } catch (ExecutionException | InterruptedException | CancellationException e) {
            Log2.error(LOG, "Exception when reconfigToOriginalSession: " + Log.getStackTraceString(e));
            throw new RuntimeException("Exception when reconfigToOriginalSession");
        }
        Log2.info(LOG, "reconfigToOriginalSession X: success = " + booleanValue);
        return booleanValue;
    }

    /**
     * Rebuilds the session with only the preview and single-capture outputs, adding the capture
     * mode as a session override; this applies to NIGHT_IN_HAL and RAW_HDR_IN_HAL only. Any other
     * mode is logged and returns false without touching the current session. Also returns false if
     * building the output list throws. Otherwise it behaves like reconfigToOriginalSession: true
     * or false from the frame-server hand-off, and RuntimeException when creation fails.
     */
    public boolean reconfigToProcessMode(OneCameraCaptureSetting.CaptureMode captureMode) {
        Log2.info(LOG, "reconfigToProcessModeSession E: CaptureMode = " + captureMode);
        List<StreamUseCase> allowUsageList = new ArrayList<>();
        switch (captureMode) {
            case NIGHT_IN_HAL:
            case RAW_HDR_IN_HAL:
                allowUsageList.add(StreamUseCase.PREVIEW_TEXTURE);
                allowUsageList.add(StreamUseCase.SINGLE_CAPTURE);
                // Sorts the allowed use cases into enum declaration order. That order fixes the
                // order of the output configurations passed to the pipeline, whatever order they
                // were added in above.
                Collections.sort(allowUsageList, new Comparator<StreamUseCase>() {
                    @Override // java.util.Comparator
                    public int compare(StreamUseCase streamUsage1, StreamUseCase streamUsage2) {
                        return Integer.compare(streamUsage1.ordinal(), streamUsage2.ordinal());
                    }
                });
                Log2.info(LOG, "allowUsageList = " + allowUsageList);
                List<OutputConfiguration> newOutputConfigurationList = new ArrayList<>();
                List<InputConfiguration> newInputConfigurationList = new ArrayList<>();
                try {
                    for (int i = 0; i < allowUsageList.size(); i++) {
                        StreamUseCase streamUsage = allowUsageList.get(i);
                        List<Surface> list = this.surfaceMap.get(streamUsage);
                        Log2.info(LOG, "usage = " + streamUsage + ", surfaceList = " + list);
                        // A use case with no surfaces is logged and skipped rather than failing
                        // the call. If the preview list is missing, for example, the session is
                        // created with the capture output alone.
                        if (list == null || list.size() <= 0) {
                            Log2.error(LOG, "Surface list for usage = " + streamUsage + " is empty, please check.");
                        } else {
                            Surface surface = list.get(0);
                            OutputConfiguration outputConfiguration = new OutputConfiguration(surface);
                            // The physical camera id is set only on the first surface of the list.
                            // It is applied only when continuous bokeh is supported and that
                            // surface has an entry in the map.
                            if (this.cameraConfig.getExtendedSceneModeCapabilities().contains(CameraMetadata.CONTROL_EXTENDED_SCENE_MODE_BOKEH_CONTINUOUS) && this.physicalCameraIds != null && this.physicalCameraIds.containsKey(surface)) {
                                outputConfiguration.setPhysicalCameraId(this.physicalCameraIds.get(surface));
                                Log2.info(LOG, "usage = " + streamUsage + ", PhysicalCameraId = " + this.physicalCameraIds.get(surface));
                            }
                            // Extra surfaces share the first one's stream. The loop stops at the
                            // smaller of the configuration's shared-surface limit and the list
                            // size: with three surfaces and a limit of two, only index 1 is added
                            // and the third surface is left out.
                            if (list.size() > 1) {
                                Log2.info(LOG, "enableSurfaceSharing on StreamUsage: " + streamUsage);
                                outputConfiguration.enableSurfaceSharing();
                                for (int surfaceIndex = 1; surfaceIndex < Math.min(outputConfiguration.getMaxSharedSurfaceCount(), list.size()); surfaceIndex++) {
                                    outputConfiguration.addSurface(list.get(surfaceIndex));
                                }
                            }
                            newOutputConfigurationList.add(outputConfiguration);
                        }
                    }
                } catch (Exception e) {
                    // An exception while building the outputs, such as from enableSurfaceSharing
                    // or addSurface, ends the call with false before any session is requested.
                    Log2.error(LOG, "Exception when preparing newOutputConfigurationList = " + e);
                    newOutputConfigurationList.clear();
                    return false;
                }
                // The process-mode session is created with no input configuration.
                newInputConfigurationList.clear();
                if (newInputConfigurationList.size() > 1) {
                    throw new AssertionError("newInputConfigurationList.size() > 1");
                }
                HashMap<Short, Object> overrides = new HashMap<>();
                switch (captureMode) {
                    case RAW_HDR_IN_HAL:
                    case NIGHT_IN_HAL:
                        // the capture mode goes into the session settings under this key
                        overrides.put((short) -255, captureMode);
                        // The override map and the original setting go through copyWithOverrides;
                        // this.captureSetting itself is not reassigned, so a later
                        // reconfigToOriginalSession still uses it.
                        OneCameraCaptureSetting copyWithOverrides = OneCameraCaptureSetting.copyWithOverrides(this.captureSetting, overrides);
                        // Uses the same hand-off as reconfigToOriginalSession: it installs the new
                        // session on the frame server, or closes it and yields false if close()
                        // has already cleared the reference.
                        ListenableFuture<Boolean> listenableFuture = Futures.transformAsync(this.sessionBuilder.createSession(newInputConfigurationList, newOutputConfigurationList, copyWithOverrides, this.cameraConfig), new AsyncFunction<CaptureSession, Boolean>() {
                            @Override // com.google.common.util.concurrent.AsyncFunction
                            public ListenableFuture<Boolean> apply(CaptureSession captureSession) {
                                Boolean bool;
                                Log2.info(LOG, "reconfigToProcessModeSession: CameraCaptureSessionProxy created = " + captureSession);
                                FrameServer frameServer = SessionReconfigureServer.this.frameServerFactoryRef.get();
                                if (frameServer != null) {
                                    frameServer.setSession(captureSession);
                                    bool = true;
                                } else {
                                    Log2.warn(LOG, "reconfigToProcessModeSession: frameServerFactory is not available, close session now.");
                                    captureSession.close();
                                    bool = false;
                                }
                                return Futures.immediateFuture(bool);
                            }
                        }, MoreExecutors.directExecutor());
                        Futures.addCallback(listenableFuture, new FutureCallback<Boolean>() {
                            @Override // com.google.common.util.concurrent.FutureCallback
                            public void onFailure(Throwable t) {
                                Log2.error(LOG, "reconfigToProcessModeSession: onFailure = " + t);
                            }

                            @Override // com.google.common.util.concurrent.FutureCallback
                            public void onSuccess(Boolean bool) {
                                Log2.info(LOG, "reconfigToProcessModeSession: onSuccess = " + bool);
                            }
                        }, MoreExecutors.directExecutor());
                        boolean booleanValue = false;
                        try {
                            Log2.info(LOG, "reconfigToProcessModeSession: future.get E");
                            // Blocks the caller until the process-mode session is installed or
                            // closed.
                            booleanValue = ((Boolean) listenableFuture.get()).booleanValue();
                            Log2.info(LOG, "reconfigToProcessModeSession: future.get X");
                        } catch (ExecutionException | InterruptedException | CancellationException e) {
                            Log2.error(LOG, "Exception when reconfigToProcessModeSession: " + Log.getStackTraceString(e));
                            throw new RuntimeException("Exception when reconfigToProcessModeSession");
                        }
                        Log2.info(LOG, "reconfigToProcessModeSession X: success = " + booleanValue);
                        return booleanValue;
                    default:
                        Log2.error(LOG, "reconfigToProcessModeSession fail, not support for CaptureMode: " + captureMode);
                        return false;
                }
            default:
                Log2.error(LOG, "reconfigToProcessModeSession fail, not support for CaptureMode: " + captureMode);
                return false;
        }
    }
}
