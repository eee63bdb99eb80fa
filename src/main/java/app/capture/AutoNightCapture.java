/*
 * Runs a night-mode still capture as one command. It hands processing parameters to an
 * ImageProcessor and reconfigures the camera session for the in-HAL night mode. It can then
 * trigger autofocus and auto-exposure precapture and wait for them, submit a burst of still
 * requests, and pass each returned frame, with the future of its capture result, to the processor.
 * Afterwards, or on failure, it reconfigures back to the original session and restarts the
 * repeating preview. The flashRequired field links the convergence waits, which set it, to the
 * burst builder, which reads it to choose flash and ZSL. Protected hooks let subclasses change
 * callback timing, EV reset, preview stopping and image wait timeouts.
 */
package app.capture;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.bokeh.ImageProcessor;
import app.camera.capture2.SessionReconfigureServer;
import app.camera.focus.AePrecaptureTracker;
import app.camera.focus.AfTriggerTracker;
import app.camera.util.AlignmentUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.SessionState;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import app.common.BufferQueue.BufferQueueClosedException;
import app.util.Provider;
import observable.Setting;
import events.CameraEvents;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import app.reader.ImageReaderWrapper;
import logging.Log2;
import app.session.CaptureCallbacks;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureRequestHolder;
import app.session.CaptureSession;
import app.session.CaptureException;
import app.session.ImageData;
import app.surface.PipelineFactory;
import supplier.ValueSupplier;
import metadata.VendorKeys;
import camera.control.ExposureCompensationSupplier;

public class AutoNightCapture implements CaptureCommand {

    private final Log2.LogTag TAG = new Log2.LogTag("ANPInHalImgCapCmd");
    protected final CameraConfig mConfig;
    private final PipelineFactory mImagePipeline;
    private final ImageSize mImageSize;

    private final CaptureSession mSession;
    private final SessionReconfigureServer mSessionManager;
    private final String mCameraId;

    private final ImageReceiver mStillCaptureRequestData;
    private final int mOriginTemplate;
    private final int mCaptureStreamId;
    private final boolean mForceAeWait;
    private final boolean mAfWait;
    private final boolean mScreenFlashInUsed;

    private final Setting<Integer> mAFState;
    private final Setting<Integer> mAEState;
    /**
     * Read once in the constructor, so later changes to the night-mode setting are not seen by
     * this command. Only the values 1, 3, 4 and 5 are written to the vendor night-mode key, while
     * every value is passed to the processor.
     */
    private int mNightModeState;
    /**
     * Reset to false at the start of each run and set only by the precapture trackers in the two
     * wait methods. The burst reads it to pick flash and ZSL.
     */
    private boolean flashRequired = false;
    private final Setting<Face[]> mFaces;
    private final ValueSupplier<Rect> mCropRegion;
    private final ValueSupplier<Float> mZoomRatio;
    private final Provider<SessionState> mOnStateListener;

    private final ExposureCompensationSupplier mExposureCompensationSupplier;
    /**
     * Holds one entry per burst frame. Its size sets the number of still requests, the image
     * reader capacity and how many images are awaited.
     */
    private List<ImageReceiver> mStillCaptureRequests;
    /**
     * Built once from mStillCaptureRequestData with idle triggers and continuous AF. It is the
     * base for the AF and AE trigger requests.
     */
    private final ImageReceiver mStillCaptureRequestSession1Data;
    private final Setting<Boolean> mCameraClosed;
    private final OneCameraCaptureSetting.CaptureMode mNightMode;

    public AutoNightCapture(PipelineFactory imageModule,
                            ImageSize imageSize,
                            CaptureSession session,
                            SessionReconfigureServer sessionManager,
                            String cameraId,
                            CameraConfig config,
                            OneCameraCaptureSetting captureSetting,
                            ImageReceiver stillCaptureData,
                            int originTemplate,
                            int captureStreamId,
                            List<ImageReceiver> stillCaptureRequests,
                            boolean forceAeWait,
                            boolean afWait,
                            boolean screenFlashInUsed,
                            Setting<Integer> afState,
                            Setting<Integer> aeState,
                            Setting<Integer> nightMode,
                            Setting<Face[]> faces,
                            ValueSupplier<Rect> cropRegion,
                            ValueSupplier<Float> zoomRatio,
                            Provider<SessionState> onStateListener,
                            Setting<Boolean> cameraClosed) {
        mImagePipeline = imageModule;
        mImageSize = imageSize;
        mSession = session;
        mSessionManager = sessionManager;
        mCameraId = cameraId;
        mConfig = config;
        mStillCaptureRequestData = stillCaptureData;
        mOriginTemplate = originTemplate;
        mCaptureStreamId = captureStreamId;
        mStillCaptureRequests = stillCaptureRequests;
        mForceAeWait = forceAeWait;
        // AF waiting happens only if the caller asks for it and the feature flag that disables AF
        // before capture is off.
        mAfWait = afWait && !FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AF_BEFORE_CAPTURE");
        mScreenFlashInUsed = screenFlashInUsed;
        mAFState = afState;
        mAEState = aeState;
        mNightModeState = nightMode.get();
        Log2.log(TAG, "mNightModeState = " + mNightModeState);
        mFaces = faces;
        mCropRegion = cropRegion;
        mZoomRatio = zoomRatio;
        // Must be assigned before buildPreviewRequest runs at the end of the constructor, because
        // that method reads the current exposure compensation from this supplier.
        mExposureCompensationSupplier = new ExposureCompensationSupplier(config, captureSetting.getZoomRatio());
        mOnStateListener = onStateListener;
        mCameraClosed = cameraClosed;
        mNightMode = captureSetting.getCaptureMode();
        mStillCaptureRequestSession1Data = buildPreviewRequest(mStillCaptureRequestData);
    }

    /**
     * Builds one still request per entry and may append an EV-reset request and a trailing
     * original-template request. It sends them all in one non-repeating batch, then acquires
     * exactly mStillCaptureRequests.size() images in order.
     */
    private void captureBurst(CaptureSession.Session session, final ImageReaderWrapper imageReader, final Provider<Void> exposuredCallback, ImageProcessor imageProcessor)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        final boolean useFakeThumbnail = useFakeThumbnail();
        Log2.log(TAG, "delayExposrueCallbackUntilAllCaptureDone: " + shouldDelayCallback() + ", needStopPreviewBeforeCapture = " + needsStopRepeatingBeforeCapture() + ", useFakeThumbnailAlways = " + useFakeThumbnail);
        // With the default shouldDelayCallback of true, nothing fires here. Only a subclass that
        // turns off delaying and uses a fake thumbnail reports exposure at this point, before any
        // request is sent.
        if (!shouldDelayCallback()) {
            if (useFakeThumbnail) {
                exposuredCallback.update(null);
            }
        }
        List<CaptureRequestHolder> burstRequest = new ArrayList(mStillCaptureRequests.size());
        List<ListenableFuture> burstCaptureFutureList = new ArrayList(mStillCaptureRequests.size());
        boolean first = true;

        for (int i = 0; i < mStillCaptureRequests.size(); i++) {
            CaptureRequestBuilder builder = mStillCaptureRequests.get(i).createBuilder(mCaptureStreamId);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, Integer.valueOf(CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE));
            // ZSL is turned off whenever screen flash or AE flash is in use, or when the feature
            // flag disables it. Example: if flashRequired is true, ZSL is false, and
            // FLASH_MODE_SINGLE is set below when the camera has a flash unit.
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.valueOf((!mScreenFlashInUsed && !flashRequired && isZslEnabled())));
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposureCompensationSupplier.get());
            if (!mScreenFlashInUsed && flashRequired && mConfig.hasFlash()) {
                builder.set(CaptureRequest.FLASH_MODE, Integer.valueOf(CameraMetadata.FLASH_MODE_SINGLE));
            }
            builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, Integer.valueOf(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY));
            builder.set(CaptureRequest.EDGE_MODE, Integer.valueOf(CaptureRequest.EDGE_MODE_HIGH_QUALITY));
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, Integer.valueOf(CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY));
            configureRequest(builder, i);
            // In non-delayed mode the exposure callback goes on the first frame only, so it is
            // reported once per burst.
            if (first) {
                if (!shouldDelayCallback() && !useFakeThumbnail) {
                    builder.addCallback(CaptureCallbacks.forExposure(exposuredCallback));
                }
                first = false;
            }

            // The delayed callback is attached to the last still frame only when no trailing
            // stop-preview request is added. With the defaults (delay true, stop true) this branch
            // is skipped, and the trailing request below reports exposure instead.
            if (!needsStopRepeatingBeforeCapture() && shouldDelayCallback() && i == mStillCaptureRequests.size() - 1) {
                builder.addCallback(CaptureCallbacks.forExposure(exposuredCallback));
            }
            if (shouldReportCaptureFailure()) {
                builder.addCallback(CaptureCallbacks.forFailure(new Provider<CaptureFailure>() {
                    @Override
                    public void update(CaptureFailure value) {
                        Log2.e(TAG, "Capture Failure: FrameNumber = " + value.getFrameNumber() + ", Reason = " + value.getReason());
                        // A failure on any single frame aborts the shared image reader for the
                        // whole burst.
                        imageReader.abort();
                    }
                }));
            }
            FutureCaptureCallback captureCallback = new FutureCaptureCallback();
            builder.addCallback(captureCallback);
            // Future i belongs to request i. The acquire loop depends on this index match when it
            // pairs images with results.
            burstCaptureFutureList.add(captureCallback.getResultFuture());
            builder.addStream(imageReader);
            burstRequest.add(builder.build());
        }

        Log2.log(TAG, "burstRequest for image capture = " + burstRequest.size());
        // The EV-reset request uses the original template and gets no image reader stream, so it
        // produces no image for the loop below to wait for.
        if (needsEvReset()) {
            CaptureRequestBuilder builder = mStillCaptureRequestData.createBuilder(mOriginTemplate);
            configureResetEv(builder, 0);
            applyNightMode(builder);
            burstRequest.add(builder.build());
            Log2.log(TAG, "burstRequest for reset ev = " + 1);
        }
        // This trailing request is the last in the batch and has no image stream. Its timestamp
        // callback reports exposure after the still frames ahead of it. The repeating preview is
        // stopped before the batch is submitted.
        if (needsStopRepeatingBeforeCapture()) {
            CaptureRequestBuilder builder = mStillCaptureRequestData.createBuilder(mOriginTemplate);
            builder.addCallback(CaptureCallbacks.forTimestamps(new Provider<Long>() {
                @Override
                public void update(Long value) {
                    Log2.log(TAG, "Frame exposured of burstRequest for needStopPreviewBeforeCapture: " + value);
                    if (shouldDelayCallback()) {
                        exposuredCallback.update(null);
                    }
                }
            }));
            applyNightMode(builder);
            burstRequest.add(builder.build());
            Log2.log(TAG, "burstRequest for needStopPreviewBeforeCapture = " + 1);
            Log2.log(TAG, "session.stopRepeating E");
            session.stopRepeating();
            Log2.log(TAG, "session.stopRepeating X");
        }
        session.submitRequests(burstRequest, CaptureSession.RepeatMode.NON_REPEATING);
        Log2.log(TAG, "submitRequest done: burstRequest = " + burstRequest.size());
        CameraEvents.record(21);
        for (int i = 0; i < mStillCaptureRequests.size(); i++) {

            try {
                Log2.log(TAG, "waiting for " + i + "st ImageProxy...");
                ImageFrame image;
                // The default timed wait is 30000 ms per image. Example: a 3-frame burst whose
                // images never arrive can block for up to 90 s before the first timeout escapes.
                if (useTimedImageWait()) {
                    image = imageReader.acquireWithin(getCaptureTimeoutMs(), TimeUnit.MILLISECONDS);
                } else {
                    image = imageReader.acquire();
                }
                Log2.log(TAG, i + "st ImageProxy get: " + image.getTimestamp());
                if (i == 0) {
                    CameraEvents.record(25);
                }
                // Image i is paired with the result future of request i, which assumes the reader
                // returns images in request order.
                imageProcessor.addFullSizeImage(image, burstCaptureFutureList.get(i));
            } catch (BufferQueueClosedException e) {
                Log2.e(TAG, "Get " + i + "st ImageProxy BufferQueueClosedException: " + e);
                // Reader closure and timeout are wrapped as RuntimeException. run2 catches them
                // and takes its error path, which restores the original session.
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                Log2.e(TAG, "Get " + i + "st ImageProxy timeout: " + e);
                throw new RuntimeException(e);
            }
        }
        CameraEvents.record(22);
    }

    /**
     * True only for FLASH_REQUIRED. The Integer is unboxed, so a null state would throw.
     */
    private boolean isAeFlashNeeded(Integer aeState) {
        return aeState.intValue() == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
    }

    /**
     * Returns a copy of the still data with auto control mode, continuous-picture AF, idle AF and
     * precapture triggers, and the current exposure compensation. Trigger requests built from it
     * start from a known state.
     */
    private ImageReceiver buildPreviewRequest(ImageReceiver dataBuilder) {
        ImageData previewRequest = new ImageData(dataBuilder);
        previewRequest.setValue(CaptureRequest.CONTROL_MODE, Integer.valueOf(CaptureRequest.CONTROL_MODE_AUTO));
        previewRequest.setValue(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
        previewRequest.setValue(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(CameraMetadata.CONTROL_AF_TRIGGER_IDLE));
        previewRequest.setValue(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.valueOf(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE));
        previewRequest.setValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposureCompensationSupplier.get());
        return previewRequest;
    }

    // Switches back to the original session and restarts the repeating preview; returns whether the preview was reset.
    private boolean reconfigToOriginalSession() {
        boolean resetPreviewSuccess = false;
        try {
            Log2.log(TAG, "createExclusiveSession before reconfigToOriginalSession E");
            boolean reconfigToOriginalSessionResult;
            try {
                // The session is held only for the reconfigure call and closed before the preview
                // reset opens a new one.
                try (CaptureSession.Session exclusiveSession = mSession.openSession()) {
                    reconfigToOriginalSessionResult = mSessionManager.reconfigToOriginalSession();
                    Log2.log(TAG, "reconfigToOriginalSessionResult: " + reconfigToOriginalSessionResult);
                }
            } finally {
                Log2.log(TAG, "createExclusiveSession before reconfigToOriginalSession X");
            }
            // If reconfiguration fails, the method returns false without touching the preview.
            if (!reconfigToOriginalSessionResult) {
                return resetPreviewSuccess;
            }
            try (CaptureSession.Session exclusiveSession = mSession.openSession()) {
                Log2.log(TAG, "resetRepeating E");
                resetRepeating(exclusiveSession);
                resetPreviewSuccess = true;
                Log2.log(TAG, "resetRepeating X");
            } catch (Exception e) {
                Log2.e(TAG, "Exception when resetRepeating: " + Log.getStackTraceString(e));
            }
        } catch (Exception e) {
            Log2.e(TAG, "Exception when reconfigToOriginalSession: " + Log.getStackTraceString(e));
        }
        return resetPreviewSuccess;
    }

    /**
     * Restarts the original template as the repeating preview first, then sends one AF cancel.
     * This releases any AF trigger started during the capture.
     */
    private void resetRepeating(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{mStillCaptureRequestData.createBuilder(mOriginTemplate).build()}), CaptureSession.RepeatMode.REPEATING);
        CaptureRequestBuilder builder = mStillCaptureRequestData.createBuilder(mOriginTemplate);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(CameraMetadata.CONTROL_AF_TRIGGER_CANCEL));
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{builder.build()}), CaptureSession.RepeatMode.NON_REPEATING);
    }

    /**
     * Reports session states in the order STARTING, STARTED, CONVERGED, STOPPING, STOPPED. STOPPED
     * is always sent, even when an exception escapes.
     */
    @Override
    public void run2(Provider<Void> exposuredCallback, ImageProcessor imageProcessor) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.log(TAG, "run E");
        try {
            mOnStateListener.update(SessionState.STARTING);
            try {
                try {
                    // The processor session starts before the mode switch, so a failed switch
                    // still leads to onCaptureError and close on the processor.
                    applyProcessParams(imageProcessor);
                    Log2.log(TAG, "createExclusiveSession before reconfigToProcessModeSession E");
                    boolean reconfigToProcessModeSessionResult;
                    try {
                        try (CaptureSession.Session session = mSession.openSession()) {
                            reconfigToProcessModeSessionResult = mSessionManager.reconfigToProcessMode(OneCameraCaptureSetting.CaptureMode.NIGHT_IN_HAL);
                            Log2.log(TAG, "reconfigToProcessModeSessionResult: " + reconfigToProcessModeSessionResult);
                        }
                    } finally {
                        Log2.log(TAG, "createExclusiveSession before reconfigToProcessModeSession X");
                    }
                    // A failed switch throws here. The catch below then still tries to return to
                    // the original session.
                    if (!reconfigToProcessModeSessionResult) {
                        throw new RuntimeException("reconfigToProcessModeSession fail.");
                    }
                    try (CaptureSession.Session session = mSession.openSession()) {
                        try {
                            mOnStateListener.update(SessionState.STARTED);
                            // Cleared on each run so a flash decision from an earlier run does not
                            // carry over. Only the wait methods below can set it to true.
                            flashRequired = false;
                            Log2.log(TAG, "mAFState: " + mAFState.get());
                            // The AF wait is skipped when the current AF state value passes
                            // isAeStateReady.
                            if (mAfWait && !isAeStateReady(mAFState.get())) {
                                waitForAfConvergence(session);
                            }
                            Log2.log(TAG, "mScreenFlashInUsed: " + mScreenFlashInUsed + ", forceWaitForAEConvergence: " + forceWaitForAeConvergence(mAEState.get()) + ", mAEState: " + mAEState.get());
                            // AE waiting happens when forceWaitForAeConvergence says so. It also
                            // happens when mForceAeWait is set, AE is not converged and the AF
                            // wait has not already found flash needed. Example: mForceAeWait true,
                            // AE state SEARCHING and flashRequired false give a wait.
                            if (forceWaitForAeConvergence(mAEState.get()) || (mForceAeWait && !isAeConverged(mAEState.get()) && !flashRequired)) {
                                waitForAeConvergence(session);
                            }
                            mOnStateListener.update(SessionState.CONVERGED);
                            onAeConverged();
                            imageProcessor.onCaptureStart();
                            // The reader is sized to the burst count and closed by
                            // try-with-resources whether captureBurst returns or throws.
                            try (ImageReaderWrapper imageReader = mImagePipeline.start(mStillCaptureRequests.size())) {
                                captureBurst(session, imageReader, exposuredCallback, imageProcessor);
                            }
                        } finally {
                            mOnStateListener.update(SessionState.STOPPING);
                        }
                    }
                } catch (Exception exception) {
                    Log2.e(TAG, "Exception: " + Log.getStackTraceString(exception));
                    Log2.e(TAG, "Notify onCaptureError E");
                    imageProcessor.onCaptureError();
                    Log2.e(TAG, "Notify onCaptureError X");
                    if (!reconfigToOriginalSession()) {
                        boolean closed = mCameraClosed.get().booleanValue();
                        Log2.e(TAG, "reset preview fail, isCameraClosed = " + closed);
                        if (!closed) {
                            throw new RuntimeException("Auto_Night_Photo capture fail");
                        }
                    }
                    throw exception;
                }
            } catch (Throwable throwable) {
                imageProcessor.close();
                throw throwable;
            }
            imageProcessor.close();
            // A restore failure while the camera is open turns an otherwise successful capture
            // into an exception.
            if (!reconfigToOriginalSession()) {
                boolean closed = mCameraClosed.get().booleanValue();
                Log2.e(TAG, "reset preview fail, isCameraClosed = " + closed);
                if (!closed) {
                    throw new RuntimeException("Auto_Night_Photo capture fail");
                }
            }
        } finally {
            mOnStateListener.update(SessionState.STOPPED);
            Log2.log(TAG, "run X");
        }
    }

    /**
     * Applied to each still request after the common settings. The frame index is not used here.
     */
    protected void configureRequest(CaptureRequestBuilder builder, int i) {
        builder.commit();
        builder.commit();
        if (mNightModeState == 1 || mNightModeState == 3 || mNightModeState == 4 || mNightModeState == 5) {
            builder.set(VendorKeys.NIGHT_MODE, mNightModeState);
        }
    }

    protected void applyNightMode(CaptureRequestBuilder builder) {
        builder.commit();
        if (mNightModeState == 1 || mNightModeState == 3 || mNightModeState == 4 || mNightModeState == 5) {
            builder.set(VendorKeys.NIGHT_MODE, mNightModeState);
        }
    }

    /**
     * Does nothing by default. It is called only when needsEvReset returns true.
     */
    protected void configureResetEv(CaptureRequestBuilder builder, int i) {
    }

    /**
     * The default of true defers the exposure callback until after the burst, not the first frame.
     */
    protected boolean shouldDelayCallback() {
        return true;
    }

    /**
     * Returns the config's choice only when AE is INACTIVE and false for any other state. Example:
     * INACTIVE with shouldWaitForAeWhenInactive true forces an AE wait.
     */
    protected boolean forceWaitForAeConvergence(Integer aeState) {
        return aeState.intValue() != CaptureResult.CONTROL_AE_STATE_INACTIVE ? false : mConfig.shouldWaitForAeWhenInactive();
    }

    /**
     * Timeout in milliseconds for each single image wait, used only when useTimedImageWait is
     * true.
     */
    protected long getCaptureTimeoutMs() {
        return 30000;
    }

    /**
     * Passes the image size, a stride-aligned width, crop region, camera id, zoom ratio, faces,
     * config and night-mode state to the processor under fixed short keys. The aligned width comes
     * from AlignmentUtil.alignUp on the width and the config's Y stride.
     */
    protected void applyProcessParams(ImageProcessor imageProcessor) {
        HashMap<Short, Object> params = new HashMap();
        params.put((short) -255, mImageSize.getWidth());
        params.put((short) -254, mImageSize.getHeight());
        params.put((short) -253, AlignmentUtil.alignUp(mImageSize.getWidth(), this.mConfig.getYStride()));
        params.put((short) -509, this.mCropRegion.get());
        params.put((short) -252, this.mCameraId);
        params.put((short) -251, this.mZoomRatio.get());
        params.put((short) -511, this.mFaces.get());
        params.put((short) -510, this.mConfig);
        params.put((short) -753, Integer.valueOf(mNightModeState));
        imageProcessor.startSession(params);
    }

    /**
     * CONVERGED, LOCKED and INACTIVE count as converged, and FLASH_REQUIRED counts only when the
     * camera has no flash unit. Every other state, such as SEARCHING or PRECAPTURE, is not
     * converged.
     */
    protected boolean isAeConverged(Integer aeState) {
        boolean converged = true;
        switch (aeState) {
            case CaptureResult.CONTROL_AE_STATE_CONVERGED:
            case CaptureResult.CONTROL_AE_STATE_LOCKED:
                break;
            case CaptureResult.CONTROL_AE_STATE_INACTIVE:
                converged = true;
                break;
            case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
                converged = !this.mConfig.hasFlash();
                break;
            default:
                converged = false;
                break;
        }
        Log2.log(TAG, "isAEConverged: " + converged);
        return converged;
    }

    /**
     * Checks the given state value against INACTIVE, CONVERGED and FLASH_REQUIRED. run2 calls it
     * with the AF state.
     */
    protected boolean isAeStateReady(Integer afState) {
        return afState.intValue() == CaptureResult.CONTROL_AE_STATE_INACTIVE || afState.intValue() == CaptureResult.CONTROL_AE_STATE_CONVERGED || afState.intValue() == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
    }

    protected boolean shouldReportCaptureFailure() {
        return true;
    }

    /**
     * When false, each image wait blocks with no time limit.
     */
    protected boolean useTimedImageWait() {
        return true;
    }

    /**
     * When true, a reset request from configureResetEv follows the still frames.
     */
    protected boolean needsEvReset() {
        return false;
    }

    /**
     * When true, the repeating preview is stopped before the burst and a trailing request reports
     * exposure.
     */
    protected boolean needsStopRepeatingBeforeCapture() {
        return true;
    }

    protected void onAeConverged() {
        Log2.log(TAG, "onAEConverged");
    }

    protected boolean useFakeThumbnail() {
        return false;
    }

    /**
     * ZSL is allowed unless the feature flag disables it. The burst also turns it off when any
     * flash is in use.
     */
    protected boolean isZslEnabled() {
        return !FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ZSL_CAPTURE");
    }

    /**
     * Replaces the preview with a repeating request and sends one precapture START request, both
     * reporting to the same tracker. The repeating request keeps results coming after the trigger
     * frame, so the tracker can watch AE settle.
     */
    protected void waitForAeConvergence(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.log(TAG, "waitForAEConvergence E");
        AePrecaptureTracker precaptureTracker = new AePrecaptureTracker();
        CaptureRequestBuilder dataBuilder = mStillCaptureRequestSession1Data.createBuilder(mOriginTemplate);
        dataBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.valueOf(CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START));
        dataBuilder.addCallback(CaptureCallbacks.forResults(precaptureTracker));
        applyNightMode(dataBuilder);
        CaptureRequestBuilder requestDataBuilder = mStillCaptureRequestSession1Data.createBuilder(mOriginTemplate);
        requestDataBuilder.addCallback(CaptureCallbacks.forResults(precaptureTracker));
        applyNightMode(requestDataBuilder);
        // With screen flash, AE mode is set to plain ON on both requests.
        if (mScreenFlashInUsed) {
            dataBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON));
            requestDataBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON));
        }
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{requestDataBuilder.build()}), CaptureSession.RepeatMode.REPEATING);
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{dataBuilder.build()}), CaptureSession.RepeatMode.NON_REPEATING);
        Log2.log(TAG, "waitForAEConvergence trigger-request sent.");
        try {
            // Waits at most 10 s. On timeout flashRequired keeps its earlier value and the capture
            // still goes ahead.
            flashRequired = precaptureTracker.awaitResult(10000L, TimeUnit.MILLISECONDS);
            Log2.log(TAG, "mFlashRequired : " + flashRequired);
        } catch (TimeoutException e) {
            Log2.e(TAG, "Wait AE converged timeout: ae state: " + mAEState.get());
        }
        Log2.log(TAG, "waitForAEConvergence X");
    }

    /**
     * Like the AE wait, it puts a tracked repeating request in place of the preview and then sends
     * a one-shot AF START. If AE currently reports FLASH_REQUIRED, an AE precapture is started in
     * the same request and tracked as well.
     */
    protected void waitForAfConvergence(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.log(TAG, "waitForAFConvergence E");
        AfTriggerTracker afTracker = new AfTriggerTracker();
        CaptureRequestBuilder builder = mStillCaptureRequestSession1Data.createBuilder(mOriginTemplate);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(CameraMetadata.CONTROL_AF_TRIGGER_START));
        builder.addCallback(CaptureCallbacks.forResults(afTracker));
        applyNightMode(builder);
        CaptureRequestBuilder requestBuilder = mStillCaptureRequestSession1Data.createBuilder(mOriginTemplate);
        requestBuilder.addCallback(CaptureCallbacks.forResults(afTracker));
        applyNightMode(requestBuilder);
        AePrecaptureTracker aePrecaptureTracker = null;
        if (isAeFlashNeeded(mAEState.get())) {
            Log2.log(TAG, "Force CONTROL_AE_PRECAPTURE_TRIGGER_START when waitForAFConvergence.");
            aePrecaptureTracker = new AePrecaptureTracker();
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.valueOf(CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START));
            builder.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));
            requestBuilder.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));
        }
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{requestBuilder.build()}), CaptureSession.RepeatMode.REPEATING);
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{builder.build()}), CaptureSession.RepeatMode.NON_REPEATING);
        Log2.log(TAG, "waitForAFConvergence trigger-request sent.");
        try {
            // An AF timeout is only logged, and capture goes ahead unfocused.
            afTracker.awaitResultTimeout(10000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log2.e(TAG, "Wait AF converged timeout: af state:" + this.mAFState.get());
        }
        // The AE result is awaited only after AF finishes or times out. With 10 s for each, this
        // method can block for up to 20 s.
        if (aePrecaptureTracker != null) {
            try {
                Log2.log(TAG, "Wait AE converged after AF converged E");
                flashRequired = aePrecaptureTracker.awaitResult(10000L, TimeUnit.MILLISECONDS);
                Log2.log(TAG, "Wait AE converged after AF converged X: mFlashRequired = " + flashRequired);
            } catch (TimeoutException e) {
                Log2.e(TAG, "Wait AE converged after AF converged: timeout, ae state: " + mAEState.get());
            }
        }
        Log2.log(TAG, "waitForAFConvergence X");
    }

}
