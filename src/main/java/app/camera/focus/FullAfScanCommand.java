/*
 * Runs one full auto-focus scan and blocks until it ends. run opens a session, submits a repeating
 * AF-idle request that reports results to an AfTriggerTracker, then a single AF START request, and
 * waits on the tracker. While it waits, exposureBias changes resubmit the repeating request with
 * new compensation. With the DISABLE_AF_BEFORE_CAPTURE feature on, a capture-state or recording
 * change aborts the wait. Afterwards AE lock may be added to the repeating request, and all
 * listeners and the session are released in finally.
 */
package app.camera.focus;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import camera.capture2.Command;

import camera.control.ExposureCompensationSupplier;
import app.camera3.FeatureFlags;
import app.frame.CameraBurstException;
import logging.Log2;
import app.session.CaptureCallbacks;
import app.session.CaptureException;
import app.session.CaptureListener;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import common.Releasable;
import observable.Setting;
import supplier.ValueSupplier;

/**
 * Configures the camera to perform full AF scan.
 */
final class FullAfScanCommand implements Command {
    private static final Log2.LogTag TAG = new Log2.LogTag("FullAFScanCommand");
    private final CaptureSession session;
    private final CaptureRequestBuilder.ImageReceiver requestFactory;
    private final Setting<Boolean> aeLockEnabled;
    /**
     * Used when exposureSupplier is null, and always by the exposure-change listener in run.
     */
    private final ValueSupplier<Integer> defaultExposure;
    private final ValueSupplier<Integer> exposureSupplier;
    private final Setting<Boolean> recordState;
    private final Setting<CameraControl.SessionState> captureState;
    private final OneCameraCaptureSetting.CaptureMode captureMode;
    private final int templateType;
    private final Setting<Float> exposureBias;
    /**
     * Read once at construction, so this instance does not see later changes to the feature.
     */
    private final boolean disableAfBeforeCapture;

    public FullAfScanCommand(
            CaptureSession session,
            CaptureRequestBuilder.ImageReceiver requestFactory,
            CameraConfig info,
            int templateType,
            ValueSupplier<Integer> exposureSupplier,
            Setting<Boolean> aeLockEnabled,
            Setting<Float> exposureBias,
            Setting<CameraControl.SessionState> captureState,
            Setting<Boolean> recordState,
            OneCameraCaptureSetting captureSetting) {
        this.session = session;
        this.requestFactory = requestFactory;
        this.templateType = templateType;
        this.exposureSupplier = exposureSupplier;
        this.aeLockEnabled = aeLockEnabled;
        this.exposureBias = exposureBias;
        this.captureState = captureState;
        this.recordState = recordState;
        this.defaultExposure = new ExposureCompensationSupplier(info, exposureBias);
        this.captureMode = captureSetting.getCaptureMode();
        Log2.debug(TAG, "mCaptureMode = " + captureMode );
        this.disableAfBeforeCapture = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AF_BEFORE_CAPTURE");
        Log2.debug(TAG, "DISABLE_AF_BEFORE_CAPTURE = " + disableAfBeforeCapture);
    }

    /**
     * With a null tracker the request carries no callback. The repeating request reports results
     * too, so the tracker keeps receiving frames after the one-shot trigger until AF settles.
     */
    private CaptureRequestBuilder buildScanRequest(final AfTriggerTracker afScanResult)
            throws CameraAccessException {
        CaptureRequestBuilder request = requestFactory.createBuilder(templateType);
        if (afScanResult != null) {
            CaptureListener listener;
            switch (captureMode) {
                case SLOW_MOTION: {
                    listener = CaptureCallbacks.forResults(afScanResult);
                    break;
                }
                default: {
                    listener = CaptureCallbacks.forResults(afScanResult);
                    break;
                }
            }
            request.addCallback(listener);
        }
        request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        // The exposureSupplier given to the constructor takes precedence; when it is null,
        // compensation comes from the config and exposureBias.
        request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureSupplier == null ? defaultExposure.get() : exposureSupplier.get());
        return request;
    }

    /**
     * A callback is always added, so afScanResult must not be null; the frame carrying START has
     * to reach the tracker for StateChecker to match it.
     */
    private CaptureRequestBuilder buildTriggerRequest(final AfTriggerTracker afScanResult)
            throws CameraAccessException {
        CaptureRequestBuilder request = requestFactory.createBuilder(templateType);
        CaptureListener listener;
        switch (captureMode) {
            case SLOW_MOTION: {
                listener = CaptureCallbacks.forResults(afScanResult);
                break;
            }
            default: {
                listener = CaptureCallbacks.forResults(afScanResult);
                break;
            }
        }
        request.addCallback(listener);
        request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureSupplier == null ? defaultExposure.get() : exposureSupplier.get());
        return request;
    }

    @Override
    public void run()
            throws CameraAccessException,
            InterruptedException,
            CameraBurstException,
            CaptureException {
        Log2.debug(TAG, "run E");
        // Open the capture session
        CaptureSession.Session active = session.openSession();
        if (active == null) {
            // No session available.
            return;
        }
        List<Releasable> resourceOwner = new ArrayList<>();
        try {
            // Tracks the result of this AF scan.
            AfTriggerTracker afScanResult = new AfTriggerTracker();
            CaptureRequestBuilder builder = buildScanRequest(afScanResult);
            // The repeating request goes first so that every frame after the single trigger frame
            // keeps AF in auto, idle mode, and keeps feeding the tracker.
            active.submitRequests(
                    Arrays.asList(builder.build()),
                    CaptureSession.RepeatMode.REPEATING);
            active.submitRequests(
                    Arrays.asList(buildTriggerRequest(afScanResult).build()),
                    CaptureSession.RepeatMode.NON_REPEATING);
            // Reuses the same builder, so the callback and AF settings stay and only compensation
            // changes. It uses defaultExposure even when exposureSupplier was given. Errors are
            // logged and swallowed, and the direct executor runs this on the thread that changes
            // the bias.
            resourceOwner.add(exposureBias.addListener(new Runnable() {
                @Override
                public void run() {
                    Log2.debug(TAG, "submit repeating request due to exposure change: " + defaultExposure.get());
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, defaultExposure.get());
                    try {
                        active.submitRequests(
                                Arrays.asList(builder.build()),
                                CaptureSession.RepeatMode.REPEATING);
                    } catch (Exception ex) {
                        Log2.debug(TAG, "submit repeating request due to exposure change error: " + ex);
                    }
                }
            }, MoreExecutors.directExecutor()));

            // If capture is already past STOPPED when the scan starts, the wait is aborted at once
            // and awaitResult returns false immediately.
            if (disableAfBeforeCapture) {
                if (captureState.get() != CameraControl.SessionState.STOPPED) {
                    afScanResult.abort();
                } else {
                    // Aborts only on a change that leaves the state something other than STOPPED.
                    resourceOwner.add(captureState.addListener(new Runnable() {
                        @Override
                        public void run() {
                            Log2.info(TAG, "CaptureState change: " + captureState.get());
                            if (captureState.get() != CameraControl.SessionState.STOPPED) {
                                Log2.info(TAG, "abort afScanResult E");
                                afScanResult.abort();
                                Log2.info(TAG, "abort afScanResult X");
                            }
                        }
                    }, MoreExecutors.directExecutor()));

                    // Aborts on any recordState change, whatever the new value.
                    resourceOwner.add(recordState.addListener(new Runnable() {
                        @Override
                        public void run() {
                            Log2.info(TAG, "Record state change: " + recordState.get());
                            Log2.info(TAG, "abort afScanResult E");
                            afScanResult.abort();
                            Log2.info(TAG, "abort afScanResult X");
                        }
                    }, MoreExecutors.directExecutor()));
                }
            }

            // Wait for the AF Scan to finish.
            Log2.debug(TAG, "afScanResult get E");
            // No timeout: without a settled result or an abort this blocks indefinitely. The
            // focused or not-focused result is discarded.
            afScanResult.awaitResult();
            Log2.debug(TAG, "afScanResult get X");

            // AE lock is added whatever the scan outcome, including after an abort. Setting it on
            // the shared builder also makes any later bias resubmission keep the lock.
            if (aeLockEnabled.get()) {
                builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                active.submitRequests(
                        Arrays.asList(builder.build()),
                        CaptureSession.RepeatMode.REPEATING);
                Log2.debug(TAG, "AE_LOCK submited");
            }

        } finally {
            // Listeners are released before the session closes, which stops the bias listener from
            // submitting on the session after it has closed.
            for (Releasable owner : resourceOwner) {
                if (owner != null) {
                    owner.close();
                }
            }

            // Close the session
            active.close();
            Log2.debug(TAG, "run X");
        }
    }
}
