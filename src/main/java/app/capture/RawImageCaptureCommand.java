/*
 * Runs a burst capture in which every request writes to two image readers, a processed stream and
 * a raw stream. Both frames of each request go to an ImageProcessor together with that request's
 * result future. run2 moves the session state through STARTING, STARTED, CONVERGED, STOPPING and
 * STOPPED, optionally waits for autofocus and auto-exposure convergence, calls captureBurst, and
 * then restores the repeating preview request. Zero-shutter-lag is off for this command, and the
 * metadata sent at session start carries only the device info.
 */
package app.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.bokeh.ImageProcessor;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import app.reader.ImageReaderWrapper;
import app.surface.PipelineFactory;
import events.CameraEvents;
import logging.Log2;
import logging.Log2.LogTag;
import app.common.BufferQueue;
import app.util.Provider;
import observable.Setting;
import app.session.CaptureCallbacks;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestHolder;
import app.session.CaptureSession;
import app.session.CaptureException;
import app.camera.vendor.CaptureSettingsApplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class RawImageCaptureCommand extends ManualExposureRequest {
    private final LogTag log = new LogTag("RawImageCaptureCommand");
    /**
     * Cleared at the start of each run2; when set, it skips the auto-exposure wait and turns off
     * ZSL in burst requests.
     */
    private boolean zslRetried = false;
    private final PipelineFactory rawSource;

    public RawImageCaptureCommand(PipelineFactory imageSource,
                                  PipelineFactory rawSource,
                                  CaptureSession sessionCreator,
                                  CameraConfig cameraConfig,
                                  CaptureRequestBuilder.ImageReceiver cfg,
                                  int timeout,
                                  int timeoutWarning,
                                  List<CaptureRequestBuilder.ImageReceiver> requestBuilders,
                                  boolean aeMode,
                                  boolean hasGlobalAutoFocusMode,
                                  boolean forceSetFaceAEMode,
                                  Setting<Boolean> mode,
                                  Setting<Integer> currentExposureCompensation,
                                  Setting<Integer> minRange,
                                  Setting<Boolean> supportBurstWithAeLocked,
                                  OneCameraCaptureSetting cameraSetting,
                                  Provider<CameraControl.SessionState> callback,
                                  CaptureSettingsApplier settingsApplier) {
        super(cameraConfig, imageSource, sessionCreator, cfg, timeout, timeoutWarning, requestBuilders, aeMode, hasGlobalAutoFocusMode, forceSetFaceAEMode, mode, currentExposureCompensation, minRange, supportBurstWithAeLocked, cameraSetting, callback, settingsApplier);
        this.rawSource = rawSource;
    }

    @Override
    public boolean isZslCaptureEnabled() {
        // Raw capture does not use zero-shutter-lag, so CONTROL_ENABLE_ZSL is false in every burst
        // request whatever zslRetried holds.
        return false;
    }

    @Override
    protected void onStart(ImageProcessor imageProcessor) {
        HashMap<Short, Object> metaData = new HashMap<>();
        // Only the device info is sent here, under the same -508 key the bokeh command uses.
        metaData.put((short) -508, deviceInfo);
        imageProcessor.startSession(metaData);
    }

    /**
     * Captures a burst and hands the processed and raw images to the image processor.
     *
     * @param jpegReadyCallback Callback notified once the picture is taken.
     */
    @Override
    public void run2(final Provider<Void> jpegReadyCallback, final ImageProcessor imageProcessor)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(log, "run E");
        stateCallback.update(CameraControl.SessionState.STARTING);
        boolean errOccured = false;
        // The session outlives the inner reader block, so resetRepeating in the inner finally
        // still runs on an open session.
        try (CaptureSession.Session captureSession = this.captureSession.openSession()) {
            // Both readers are prepared with builders.size(), matching the number of requests;
            // with three builders the burst yields three processed and three raw frames.
            try (ImageReaderWrapper imageProvider =
                         imageReaderFactory.prepare(builders.size());
                 ImageReaderWrapper rawProvider = rawSource.prepare(builders.size())) {
                // The processor session is started here, before the convergence waits and before
                // captureBurst adds any frame.
                onStart(imageProcessor);
                stateCallback.update(CameraControl.SessionState.STARTED);
                zslRetried = false;
                if(waitAfConvergence && !isAfConverged(afState.get()))
                {
                    waitForAFConvergence(captureSession);
                }
                // AF is waited on first; the AE wait is skipped when zslRetried has become true in
                // the meantime.
                if(waitAeConvergence && !isAeConverged(aeState.get()) && !zslRetried)
                {
                    waitForAEConvergence(captureSession);
                }
                stateCallback.update(CameraControl.SessionState.CONVERGED);
                imageProcessor.onCaptureStart();
                captureBurst(captureSession, imageProvider, rawProvider, jpegReadyCallback, imageProcessor);
            } catch(Exception e) {
                Log2.error(log, "Exception before resetRepeating: " + Log.getStackTraceString(e));
                // notify imageProcessor error happened.
                Log2.error(log, "Notify onCaptureError E");
                imageProcessor.onCaptureError();
                Log2.error(log, "Notify onCaptureError X");
                errOccured = true;
                throw e;
            } finally {
                stateCallback.update(CameraControl.SessionState.STOPPING);
                //reset the preview after image capture
                if(errOccured) {
                    Log2.error(log, "error occured before, ignore resetRepeating.");
                } else {
                    try {
                        resetRepeating(captureSession);
                    } catch(CameraBurstException | IllegalStateException e) {
                        // A failed reset is only logged.
                        Log2.error(log, "Exception when resetRepeating: " + Log.getStackTraceString(e));
                    }
                }
            }
        } catch(Exception e) {
            Log2.error(log, "Exception after resetRepeating: " + Log.getStackTraceString(e));
            if(!errOccured) {
                Log2.error(log, "Notify onCaptureError E");
                imageProcessor.onCaptureError();
                Log2.error(log, "Notify onCaptureError X");
            }
            throw e;
        } finally {
            // The nested finally makes STOPPED and the exit log happen even if closing the
            // processor throws.
            try {
                imageProcessor.close();
            } finally {
                stateCallback.update(CameraControl.SessionState.STOPPED);
                Log2.info(log, "run X");
            }
        }
    }

    private void captureBurst(CaptureSession.Session captureSession,
                              ImageReaderWrapper imageProvider,
                              ImageReaderWrapper rawProvider,
                              Provider<Void> pictureCallback,
                              ImageProcessor imageProcessor)
            throws CameraAccessException,
            InterruptedException,
            CameraBurstException, CaptureException {
        // With a fake thumbnail, the picture callback fires at once with null, before any request
        // is submitted. No exposure callback is attached later.
        boolean useFakeThumbnailAlways = useFakeThumbnail();
        Log2.info(log, "useFakeThumbnailAlways = " + useFakeThumbnailAlways);
        if(useFakeThumbnailAlways) {
            pictureCallback.update(null);
        }

        List<CaptureRequestHolder> burstRequest = new ArrayList<>(builders.size()) ;
        List<ListenableFuture> imageFutures = new ArrayList<>(builders.size());
        boolean addCallback = true;

        // One request per builder, built from the capture template with still-capture intent and
        // high-quality aberration, edge and noise processing.
        for(int i = 0; i < builders.size(); i++) {

            CaptureRequestBuilder requestBuilder = builders.get(i).createBuilder(captureTemplateType);
            requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                    CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            requestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL,
                    !zslRetried && isZslCaptureEnabled());
            requestBuilder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                    CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);

            requestBuilder.set(CaptureRequest.EDGE_MODE,
                    CaptureRequest.EDGE_MODE_HIGH_QUALITY);

            requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                    CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);

            // Exposure compensation is copied into every request. AE lock is set only when
            // lockFocusState is true; otherwise the template's value stands.
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation.get());
            if(lockFocusState.get()) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            }
            applyCaptureParams(requestBuilder, i);
            // Only the first request of the burst gets the picture callback.
            if(addCallback) {
                if(!useFakeThumbnailAlways) {
                    requestBuilder.addCallback(CaptureCallbacks.forExposure(pictureCallback));
                }
                addCallback = false;
            }

            // Each request gets its own future, stored at the same index as its request, so the
            // acquire loop can pair frame i with future i.
            FutureCaptureCallback captureFuture = new FutureCaptureCallback();
            requestBuilder.addCallback(captureFuture);
            imageFutures.add(captureFuture.getResultFuture());

            // Both streams are attached to every request, so each request produces one processed
            // and one raw frame.
            requestBuilder.addStream(imageProvider);
            requestBuilder.addStream(rawProvider);

            burstRequest.add(requestBuilder.build());
        }

        // The whole burst is submitted once as a non-repeating list of requests.
        captureSession.submitRequests(burstRequest, CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(log, "submitRequest done: burstRequest = " + burstRequest.size());
        CameraEvents.record(21);

        int index = 0;
        // For each index the processed frame is taken first, then the raw frame, and both go to
        // the processor with the same result future; two builders mean four frames acquired.
        while (index < builders.size()) {
            try {
                ImageFrame image = imageProvider.acquire();
                Log2.info(log, "main ImageProxy get: " + image.getTimestamp()
                        + ", width = " + image.getWidth()
                        + ", height = " + image.getHeight()
                        + ", format = " + image.getFormat()
                        + ", cropRect = " + image.getCropRect().toString());
                if(index == 0) {
                    CameraEvents.record(25);
                }
                imageProcessor.addFullSizeImage(image, imageFutures.get(index));

                ImageFrame rawImage = rawProvider.acquire();
                Log2.info(log, "raw ImageProxy get: " + rawImage.getTimestamp()
                        + ", width = " + rawImage.getWidth()
                        + ", height = " + rawImage.getHeight()
                        + ", format = " + rawImage.getFormat()
                        + ", cropRect = " + rawImage.getCropRect().toString());
                imageProcessor.addFullSizeImage(rawImage, imageFutures.get(index));

                index++;
            } catch (BufferQueue.BufferQueueClosedException e){
                Log2.error(log, "Get " + index + "st ImageProxy BufferQueueClosedException: " + e);
                throw new RuntimeException(e);
            }
        }
        CameraEvents.record(22);
    }
}
