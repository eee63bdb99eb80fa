/*
 * Turns a bokeh capture, made of a blurred NV21 buffer, a clean NV21 buffer and optional depth
 * data, into one JPEG that embeds the clean image and depth. run first announces the final-image
 * event. It then compresses the blurred crop, adds optional metadata and rotation, writes EXIF,
 * and compresses the clean crop with optional XMP. composeXmp merges these using parameters from
 * buildBokehParams and buildDepthParams. The result is notified, saved through the session, and
 * reported to frame statistics. An IOException in a compression or EXIF step, or any exception or
 * OutOfMemoryError while composing, ends the session with failure -1 and stops run.
 */
package app.camera.process;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Size;
import android.net.Uri;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import app.camera.CameraActivity2;
import app.camera.CaptureSession;
import com.google.common.base.Optional;
import util.MediaXmpReader;
import app.camera3.DialogManager.DialogState;
import cache.KeyedCache;
import exif.ExifReader;
import app.frame.CaptureResultInfo;
import logging.Log2;
import logging.Log2.LogTag;
import app.xmp.DepthMap;
import app.xmp.DepthPart;
import app.xmp.JpegPart;
import app.xmp.XmpParams;

/**
 * Converts a {@link BokehImageToProcess} into a JPEG carrying the bokeh XMP data.
 */
class ConvertBokehToXmpTask extends JpegConvertTask {

    private final LogTag logger = new LogTag("TaskConvertBokehToXMP");

    /**
     * Stays false unless the activity is a CaptureSession; it decides whether addMetadata is asked
     * for depth and whether composeXmp builds a DepthPart.
     */
    private boolean depthEnabled;

    ConvertBokehToXmpTask(ImageTask proxy,
                          Executor executor,
                          ProcessingScheduler scheduler,
                          CameraActivity2 activity,
                          KeyedCache<Integer, ByteBuffer> bufferPool) {
        super(proxy, executor, scheduler, activity, bufferPool);

        if (activity instanceof CaptureSession) {
            depthEnabled = ((CaptureSession) activity).needsProcessing();
        }
    }

    @Override
    public void run() {

        // Only BokehImageToProcess carries the two YUV buffers and depth fields read below; any
        // other task fails the session at once.
        if (!(task instanceof BokehImageToProcess)) {
            Log2.error(logger, "mImage is not instance of BokehImageToProcess.");
            session.finishWithFailure(-1);
            return;
        }
        BokehImageToProcess bokehImage = (BokehImageToProcess) task;

        // The event sizes carry this scaled rectangle, while both JPEG compressions below use
        // bokehImage.cropRect unscaled.
        Rect cropRect = scaleRect(bokehImage.width, bokehImage.height, bokehImage.cropRect);

        // Source size is the full frame in NV21; the crop is carried separately as the scaled
        // rectangle.
        final ImageResult.ImageSize sizeSrc = new ImageResult.ImageSize(bokehImage.rotation,
                bokehImage.width, bokehImage.height,
                ImageFormat.NV21, cropRect);
        rotatedSize(bokehImage.cropRect.width(),
                bokehImage.cropRect.height(),
                bokehImage.rotation);

        final ImageResult.ImageSize resultSrc = sizeSrc;
        // Same rotation and crop as sizeSrc; dimensions are those of the crop that is compressed.
        final ImageResult.ImageSize resultDst = new ImageResult.ImageSize(bokehImage.rotation, cropRect.width(),
                cropRect.height(),
                ImageFormat.DEPTH_JPEG, cropRect);
        // Copied into a final local so the save callback below can capture it.
        final long timestamp = this.timestamp;
        notifyEvent(timestamp, sizeSrc, resultDst, ImageResult.EventHeader.Type.FINAL_IMAGE);
        // Kept null until allocation succeeds so the finally block only closes a stream that
        // exists.
        ByteArrayOutputStream byteOut = null;
        byte[] jpegYuvData;
        logTimer("TIMER_BEGIN compress Jpeg From Bokeh Image");
        final Rect cropRectF = bokehImage.cropRect;
        // NV21 has a luma plane and one interleaved VU plane, so two strides are given, both equal
        // to the row stride.
        YuvImage image = new YuvImage(bokehImage.bokehYuv, ImageFormat.NV21, bokehImage.width,
                bokehImage.height,
                new int[]{bokehImage.rowStride, bokehImage.rowStride});

        try {
            // The YUV length is only an initial capacity; the stream grows if the JPEG is larger.
            byteOut = new ByteArrayOutputStream(bokehImage.bokehYuv.length);

            // Only the region inside cropRectF is encoded, so the JPEG has the crop's dimensions.
            image.compressToJpeg(cropRectF, jpegQuality(), byteOut);
            byteOut.flush();
            // compute jpeg data for image
            jpegYuvData = byteOut.toByteArray();

            // set_exif_data into jpeg data
            if (xmpEnabled || depthEnabled) {
                // Both flags are passed on, so addMetadata learns which of XMP and depth to add.
                jpegYuvData = addMetadata(resultDst, jpegYuvData, xmpEnabled, depthEnabled);
            }

            // Rotation is applied after metadata, to the already annotated bytes.
            if (bokehImage.rotate) {
                jpegYuvData = addRotation(resultDst, jpegYuvData, bokehImage.jpegRotation);
            }
            logTimer("TIMER_END compress Jpeg From Bokeh Image");
        } catch (IOException e) {
            // The finally block still closes byteOut before this return takes effect.
            Log2.error(logger, "compress Jpeg From Bokeh Image fail: " + e);
            e.printStackTrace();
            session.finishWithFailure(-1);
            return;
        } finally {
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    Log2.error(logger, "byteOut.close Exception : " + e);
                }
            }
        }

        // EXIF is built for the destination size; the capture result future is handed over
        // unresolved.
        ExifReader exifData = buildExif(Optional.absent(), resultDst,
                bokehImage.resultFuture);
        try {
            logTimer("TIMER_BEGIN write exif to Bokeh Image");
            byteOut = new ByteArrayOutputStream();
            // writeExif emits a new JPEG into a fresh stream, which then replaces jpegYuvData.
            exifData.writeExif(jpegYuvData, byteOut);
            byteOut.flush();
            // compute jpeg data for exif
            jpegYuvData = byteOut.toByteArray();
            logTimer("TIMER_END write exif to Bokeh Image");
        } catch (IOException e) {
            Log2.error(logger, "write exif Exception : " + e);
            e.printStackTrace();
            session.finishWithFailure(-1);
            return;
        } finally {
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    Log2.error(logger, "byteOut.close Exception : " + e);
                }
            }
        }
        // compute Jpeg clean data for mImage(without exif data).
        byte[] jpegCleanData = null;
        try {
            logTimer("TIMER_BEGIN compress Jpeg From Clean Image");
            // The clean frame is compressed with the same crop and quality as the blurred one, so
            // both embedded images have matching dimensions.
            image = new YuvImage(bokehImage.cleanYuv, ImageFormat.NV21, bokehImage.width,
                    bokehImage.height,
                    new int[]{bokehImage.rowStride, bokehImage.rowStride});
            byteOut = new ByteArrayOutputStream(bokehImage.bokehYuv.length);
            image.compressToJpeg(cropRectF, jpegQuality(), byteOut);
            byteOut.flush();
            jpegCleanData = byteOut.toByteArray();

            // The clean image gets XMP only; it receives no depth metadata, rotation or EXIF.
            if (xmpEnabled) {
                jpegCleanData = addXmpOnly(resultDst, jpegCleanData);
            }
            logTimer("TIMER_END compress Jpeg From Clean Image");
        } catch (IOException e) {
            Log2.error(logger, "compress Jpeg From Clean Clean fail: " + e);
            e.printStackTrace();
            session.finishWithFailure(-1);
            return;
        } finally {
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    Log2.error(logger, "byteOut.close Exception : " + e);
                }
            }
        }
        byte[] results = null;
        try {
            logTimer("TIMER_BEGIN composeToBokehXmpData Combination");
            // The blurred JPEG with EXIF becomes the primary image, and the clean JPEG becomes an
            // embedded part.
            results = composeXmp(bokehImage, jpegCleanData, jpegYuvData);
            logTimer("TIMER_END composeToBokehXmpData Combination");
        } catch (Exception | OutOfMemoryError e) {
            Log2.error(logger,
                    "Error when composeToXmpData : " + session.getTitle() + ", Error: " + e);
            session.finishWithFailure(-1);
            return;
        }
        notifyResult(timestamp, sizeSrc, resultDst, results,
                ImageResult.EventHeader.Type.FINAL_IMAGE);
        // Update metadata
        session.getFrameStats().setSession(exifData);
        // notify save result
        ListenableFuture<Optional<Uri>> futureTask = session
                .saveAndFinish(results, resultDst.width, resultDst.height, resultDst.rotation
                                .getDegrees(),
                        -1,
                        exifData);
        final ImageResult.ImageSize snapshotResultSrc = resultSrc;
        final ImageResult.ImageSize snapshotResultDst = resultDst;
        // The callback runs on whichever thread completes the save; a saved event is posted only
        // when a Uri is present, and failures are ignored.
        Futures.addCallback(futureTask, new FutureCallback<Optional<Uri>>() {
            @Override
            public void onSuccess(Optional<Uri> value) {
                if (value.isPresent()) {
                    notifySaved(timestamp, snapshotResultSrc, snapshotResultDst, value.get(),
                            ImageResult.EventHeader.Type.FINAL_IMAGE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }, MoreExecutors.directExecutor());
        // Faces are read only if the capture result is already done, so this never blocks; both
        // branches still set parameters and report the capture.
        final Future<? extends CaptureResultInfo> result = bokehImage.resultFuture;
        if (result.isDone()) {
            try {
                CaptureResultInfo captureResult = result.get();
                session.getFrameStats().updateFaces(captureResult);
            } catch (InterruptedException e) {
                Log2.error(logger,
                        "CaptureResults not added to photoCaptureDoneEvent event due to Interrupted Exception.");
            } catch (ExecutionException e) {
                Log2.warn(logger,
                        "CaptureResults not added to photoCaptureDoneEvent event due to Execution " +
                                "Exception.");
            } finally {
                // Running in finally means the capture is reported even when reading the result
                // failed.
                session.getFrameStats().setParameters(bokehImage.extras);
                session.getFrameStats().reportCapture();
            }
        } else {
            Log2.warn(logger, "CaptureResults unavailable to photoCaptureDoneEvent event.");
            session.getFrameStats().setParameters(bokehImage.extras);
            session.getFrameStats().reportCapture();
        }
    }

    /**
     * Swaps width and height for 90 and 270 degrees and keeps them for 0, 180 or any other state;
     * for example 4000x3000 at CLOCKWISE_90 gives 3000x4000.
     */
    private
    Size rotatedSize(int width, int height, DialogState rotation) {
        if (rotation != DialogState.CLOCKWISE_0 && rotation != DialogState.CLOCKWISE_180) {
            if (rotation != DialogState.CLOCKWISE_90 && rotation != DialogState.CLOCKWISE_270) {
                return new Size(width, height);
            }
            return new Size(height, width);
        }
        return new Size(width, height);
    }

    /**
     * Picks the portrait or front type string and builds a depth map only for portrait captures. A
     * DepthPart is built only when depthEnabled. If MediaXmpReader.compose returns null, the
     * blurred JPEG alone is returned, so saving still gets a valid image without the embedded
     * parts.
     */
    private byte[] composeXmp(BokehImageToProcess bokehImage, byte[] cleanData, byte[] bokehData) {

        byte[] results;
        String type = (bokehImage.portrait) ? "PORTRAIT_TYPE" :
                "PORTRAIT_FRONT_TYPE";

        DepthMap.Params params = buildDepthParams(bokehImage);

        DepthMap depthMap = null;

        if (bokehImage.portrait) {
            depthMap = DepthMap.build(params, bokehImage.depthRotation);
        }

        JpegPart imagePart = new JpegPart(cleanData);
        DepthPart depthPart = (depthEnabled) ? new DepthPart(bokehImage.depthData,
                bokehImage.depthWidth, bokehImage.depthHeight) : null;

        results = MediaXmpReader.compose(bokehData, type, depthMap, imagePart, depthPart,
                buildBokehParams(bokehImage));

        if (results == null) {
            Log2.error(logger, "composeToBokehXmpData fail");
            results = bokehData;
        }

        return results;

    }

    /**
     * Blur level is stored multiplied by ten, so a level of 5 becomes 50. The face rectangle is
     * written as the crop only for portrait captures that have one; otherwise no crop fields are
     * set.
     */
    private XmpParams buildBokehParams(BokehImageToProcess bokehImage) {
        XmpParams xmpParams = new XmpParams();
        xmpParams.setBlurLevel(bokehImage.blurLevel * 10);
        xmpParams.setFocusDistance(bokehImage.focusDistance);
        xmpParams.setFocusDepth(bokehImage.focusDepth);
        xmpParams.setSensorValue(bokehImage.extras);

        if (bokehImage.portrait && bokehImage.faceRect != null) {
            xmpParams.setCropLeft(bokehImage.faceRect.left);
            xmpParams.setCropTop(bokehImage.faceRect.top);
            xmpParams.setCropWidth(bokehImage.faceRect.width());
            xmpParams.setCropHeight(bokehImage.faceRect.height());
        }
        return xmpParams;
    }

    /**
     * Returns null for non-portrait captures; composeXmp only calls DepthMap.build when portrait,
     * so the null is never handed to it.
     */
    private DepthMap.Params buildDepthParams(BokehImageToProcess bokehImage) {
        DepthMap.Params params = null;

        if (bokehImage.portrait) {
            params = new DepthMap.Params(bokehImage.depthWidth, bokehImage.depthHeight, 0);
            params.orientation = bokehImage.depthOrientation;
        }
        return params;
    }

}
