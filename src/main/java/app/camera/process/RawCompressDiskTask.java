/*
 * Copies the raw bytes of the task's frame into an array, builds EXIF metadata from the capture
 * result, and asks the session to save both, reporting the resulting Uri through submitUriTask.
 * run reads the capture result and copies the frame buffer. It then calls scheduler.submit before
 * the slower EXIF and save work, so the save runs on the copied array. Frame statistics are
 * started at the top of run. reportCapture is called at the end, and also before an unexpected
 * error from the face update is rethrown.
 */
package app.camera.process;

import android.graphics.Rect;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.camera.CameraActivity2;
import app.camera.util.ExifWriter;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.frame.CaptureResultInfo;
import app.frame.TotalCaptureResultImpl;
import app.frame.TotalCaptureResultInfo;
import cache.KeyedCache;
import exif.ExifReader;
import logging.Log2;
import logging.Log2.LogTag;
import com.google.common.base.Optional;

/**
 * Takes the raw data of the {@link ImageTask}'s frame and saves it together
 * with an EXIF header built from the capture results.
 */
public class RawCompressDiskTask extends BaseJpegTask {
    private final LogTag logTag = new LogTag("TaskRawCompDsk");

    protected final KeyedCache<Integer, ByteBuffer> bufferCache;
    /**
     * Both flags are fixed at construction from the saver's raw-HDR support and the activity's
     * capture mode.
     */
    protected final boolean hdrEnabled;

    protected final boolean burstMode;

    protected final CameraActivity2 parameters;
    private final CameraConfig imageSaver;

    RawCompressDiskTask(ImageTask task, Executor executor, ProcessingScheduler scheduler, CameraActivity2 parameters,
                        CameraConfig imageSaver, KeyedCache<Integer, ByteBuffer> bufferCache) {
        super(task, executor, scheduler, Speed.SLOW, parameters);
        this.bufferCache = bufferCache;
        this.hdrEnabled = imageSaver.supportsRawHdr();
        this.burstMode = (parameters.getCaptureMode() == CameraControl.PhotoRequest.CaptureMode.BURST);

        this.parameters = parameters;
        this.imageSaver = imageSaver;
    }

    /**
     * Uses the given EXIF reader when present, otherwise a new one, and fills it from the image
     * size, the extras and the session's location if there is one. It waits at most 3000 ms for
     * the capture result. On interruption, failure or timeout it logs the error and writes the
     * EXIF without a capture result, so a missing result delays the save by at most three seconds
     * and does not stop it.
     */
    protected ExifReader createExif(Optional<ExifReader> exifFromSource, ImageSize size, ListenableFuture<TotalCaptureResultInfo> resultFuture, HashMap<Integer, Object> extras) {
        ExifReader exif;
        if (exifFromSource.isPresent()) {
            exif = exifFromSource.get();
        } else {
            exif = new ExifReader();
        }

        Optional exifData = Optional.fromNullable(session.getLocation());
        try {
            TotalCaptureResultInfo result = null;
            result = resultFuture.get(3000, TimeUnit.MILLISECONDS);

            (new ExifWriter(exif)).write(Optional.of(size), Optional.of(result), extras, exifData);
        } catch (InterruptedException e) {
            Log2.e(logTag,"createExif error: " + Log.getStackTraceString(e) );
            (new ExifWriter(exif)).write(Optional.of(size), Optional.absent(),extras, exifData);
        } catch (ExecutionException e) {
            Log2.e(logTag,"createExif error: " + Log.getStackTraceString(e) );
            (new ExifWriter(exif)).write(Optional.of(size), Optional.absent(),extras, exifData);
        } catch (TimeoutException e) {
            Log2.e(logTag,"createExif error: " + Log.getStackTraceString(e) );
            (new ExifWriter(exif)).write(Optional.of(size), Optional.absent(),extras, exifData);
        }

        return exif;
    }

    protected void logInfo(String message) {
        Log2.i(logTag, message);
    }

    @Override
    public void run() {
        ImageTask task = this.task;
        session.getFrameStats().markStart();

        Log2.i(logTag, "Input Image Format: " + task.frame.getFormat());

        TotalCaptureResult mTotalCaptureResult = null;
        try {
            // This get() has no timeout. If it fails, or the result is not a
            // TotalCaptureResultImpl, the error is logged and mTotalCaptureResult stays null; the
            // save below still runs with that null.
            TotalCaptureResultImpl res = (TotalCaptureResultImpl) task.resultFuture.get();
            mTotalCaptureResult = res.getResult();
        } catch (Exception e) {
            Log2.e(logTag, "Update CaptureResult error: " + e);
            e.printStackTrace();
        }

        Rect cropRect = computeCropRect(task.frame, task.cropRect);

        ImageSize sensorSize;
        byte[] data = null;
        try {
            sensorSize = new ImageSize(task.rotation, task.frame.getWidth(), task.frame.getHeight(),
                    task.frame.getFormat(), cropRect);
            notifyEvent(timestamp, sensorSize, sensorSize, EventHeader.Type.FINAL_IMAGE);

            // With no first plane there is nothing to save, so the session is finished with
            // failure -1 and run returns; the finally block still calls scheduler.submit.
            if (task.frame.getPlanes().get(0) == null) {
                session.finishWithFailure(-1);
                return;
            }

            logInfo("TIMER_BEGIN get raw data From Image");

            ByteBuffer buffer = task.frame.getPlanes().get(0).getBuffer();
            // Copies exactly the bytes left in the buffer, from its current position to its limit;
            // a buffer with 12,000,000 bytes remaining yields a 12,000,000-byte array.
            data = new byte[buffer.remaining()];
            try {
                buffer.get(data, 0, data.length);
            } catch (Exception e) {
                Log2.e(logTag,"get raw data error:" + e);
                throw  new RuntimeException("get raw data error:" + e);
            } finally {
                logInfo("TIMER_END get raw data From Image");
            }
        } finally {
            // Runs after the copy, so the rest of run works only on the copied array; a failed
            // copy is rethrown as a RuntimeException after this call.
            scheduler.submit(task, executor);
        }

        ExifReader captureExif = createExif(Optional.fromNullable(null), sensorSize, task.resultFuture,
                    task.extras);

        final ImageSize imageSize = sensorSize;
        boolean isBurst = burstMode;
        int orientation = imageSize.rotation.getDegrees();

        session.getFrameStats().setSession(captureExif);

        // Height is passed ahead of width in this call.
        ListenableFuture<Optional<Uri>> saveUriFuture = session.saveRawData(data, imageSize.height,
                imageSize.width, mTotalCaptureResult, imageSaver, orientation, captureExif);

        // The callback runs on whichever thread completes the future, since it uses the direct
        // executor, and only a present Uri is reported.
        Futures.addCallback(saveUriFuture, new FutureCallback<Optional<Uri>>() {
            @Override
            public void onFailure(Throwable t) {
            }

            @Override
            public void onSuccess(Optional<Uri> saveUriMetadata) {
                if (saveUriMetadata.isPresent()) {
                        submitUriTask(timestamp, imageSize, imageSize,
                                saveUriMetadata.get(), EventHeader.Type.FINAL_IMAGE);
                }
            }
        }, MoreExecutors.directExecutor());

        // Faces are only taken from a result that is already complete, so this step never waits
        // for the capture result.
        Future<?> captureResultFuture = task.resultFuture;
        if (captureResultFuture.isDone()) {
            try {
                try {
                    session.getFrameStats().updateFaces((CaptureResultInfo) captureResultFuture.get());
                } catch (InterruptedException e) {
                    Log2.e(logTag, "CaptureResults not added to photoCaptureDoneEvent event due to Interrupted Exception.");
                } catch (ExecutionException e) {
                    Log2.w(logTag, "CaptureResults not added to photoCaptureDoneEvent event due to Execution Exception.");
                }
            } catch (Throwable t) {
                session.getFrameStats().reportCapture();
                throw t;
            }

        } else {
            Log2.w(logTag, "CaptureResults unavailable to photoCaptureDoneEvent event.");
        }

        session.getFrameStats().reportCapture();
    }
}
