/*
 * Holds full-size frames for a ZSL-style capture and, when closed, submits the newest one to the
 * image pipeline with preview, optional early-filmstrip, compression and disk-write stages.
 * addFullSizeImage stores each frame with its capture-result future and closes anything older than
 * the newest pending timestamp. close() hands the newest entry, plus any frame with the same
 * timestamp, to ZslRequestProcessor and then closes the rest. The ZSL flag is read once, in the
 * constructor, and is later combined with the early-filmstrip setting to decide on the filmstrip
 * stage. ZslResultListener turns thumbnail events into optionally mirrored bitmaps and progress
 * updates, and passes final image bytes to the frame-data callback.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageResult.EventHeader;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;

import app.camera.util.MirrorUtil;
import com.google.common.base.Optional;

import com.google.common.util.concurrent.ListenableFuture;

public class ZslCaptureSession implements ImageProcessor {
    private final ImageProcessor2 processor;
    private final Map<Long, ImageFrame> frames;
    private final Map<Long, CaptureFutureResult> pending;
    /**
     * Read once at construction, so later parameter changes do not affect this session. It is
     * false whenever the parameters are not PhotoCaptureParameters.
     */
    private final boolean zslEnabled;

    public ZslCaptureSession(ImagePipeline dispatcher, Rect rect, Executor executor, CameraConfig metadata,
                             CameraActivity2 activity, DialogManager.DialogState rotationProvider, CameraControl.FrameDataListener callback) {
        this.processor = new ZslRequestProcessor(activity, rotationProvider, new ZslResultListener(activity, rotationProvider, callback), dispatcher, rect, executor, metadata);
        this.frames = new HashMap<Long, ImageFrame>();
        this.pending = new HashMap<Long, CaptureFutureResult>();
        this.zslEnabled = (activity.getParameters() instanceof PhotoCaptureParameters && ((PhotoCaptureParameters)activity.getParameters()).isZslEnabled());
    }

    /**
     * Static accessor the inner processor calls with ZslCaptureSession.this to read the
     * construction-time flag.
     */
    static boolean isZslEnabled(final ZslCaptureSession zslCaptureSession) {
        return zslCaptureSession.zslEnabled;
    }

    /**
     * Runs from close()'s finally block after the newest entry and its frame have been taken out,
     * so only the leftover, unprocessed entries are closed.
     */
    private void closeAll() {
        final Iterator<ImageFrame> iterator = this.frames.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().close();
        }
        final Iterator<CaptureFutureResult> pendingIterator = this.pending.values().iterator();
        while (pendingIterator.hasNext()) {
            pendingIterator.next().close();
        }
    }

    // Keeps only the entries whose timestamp is not older than the latest pending capture.
    private void evictOldest() {
        final Optional<Long> newestTimestamp = this.newestTimestamp();
        if (newestTimestamp.isPresent()) {
            // Example: pending keys 40 and 90 give a cutoff of 90. Entry 40 is closed and dropped,
            // a frame keyed 60 is closed, and frames keyed 90 or 120 stay.
            this.evictBefore(newestTimestamp.get(), this.pending);
            this.evictBefore(newestTimestamp.get(), this.frames);
        }
    }

    /**
     * Keys are collected first and removed after the loop, because removing during the keySet
     * iteration would throw ConcurrentModificationException. A key equal to cutoff stays.
     */
    private void evictBefore(final long cutoff, final Map<Long, ? extends ImageFrame> map) {
        final ArrayList<Long> staleKeys = new ArrayList<Long>();
        for (final Long timestamp : map.keySet()) {
            if (timestamp < cutoff) {
                map.get(timestamp).close();
                staleKeys.add(timestamp);
            }
        }
        final Iterator<Long> iterator = staleKeys.iterator();
        while (iterator.hasNext()) {
            map.remove(iterator.next());
        }
    }

    /**
     * Returns the pending entry with the largest timestamp, or null if pending is empty. A later
     * candidate wins only when it is strictly newer.
     */
    private CaptureFutureResult newestEntry() {
        CaptureFutureResult newest = null;
        if (!this.pending.isEmpty()) {
            final Iterator<CaptureFutureResult> iterator = this.pending.values().iterator();
            while (iterator.hasNext()) {
                final CaptureFutureResult candidate = iterator.next();
                if (newest != null && candidate.getTimestamp() <= newest.getTimestamp()) {
                    continue;
                }
                newest = candidate;
            }
        }
        return newest;
    }

    /**
     * Returns the largest pending timestamp, or absent when pending is empty. The found flag makes
     * the first value count even when it is not above the starting 0. For example, timestamps -7
     * and -3 yield -3.
     */
    private Optional<Long> newestTimestamp() {
        if (this.pending.isEmpty()) {
            return Optional.absent();
        }
        long newest = 0L;
        boolean found = false;
        final Iterator<CaptureFutureResult> iterator = this.pending.values().iterator();
        while (iterator.hasNext()) {
            final long timestamp = iterator.next().getTimestamp();
            if (found && timestamp <= newest) {
                continue;
            }
            found = true;
            newest = timestamp;
        }
        if (!found) {
            return Optional.absent();
        }
        return Optional.of(newest);
    }

    private ImageFrame getFrame(final long timestamp) {
        return this.frames.get(Long.valueOf(timestamp));
    }

    @Override
    public void addFullSizeImage(final ImageFrame imageFrame, final ListenableFuture<TotalCaptureResultInfo> future) {
        // Reusing a timestamp replaces the stored entry without closing the old one. The eviction
        // that follows leaves only the newest pending entry.
        this.pending.put(Long.valueOf(imageFrame.getTimestamp()), new CaptureFutureResult(imageFrame, future));
        this.evictOldest();
    }

    @Override
    public void onCaptureError() {
    }

    @Override
    public void close() {
        // Processes at most one capture. The finally block closes whatever is left, even when
        // nothing was pending or submission throws.
        try {
            final CaptureFutureResult newestEntry = this.newestEntry();
            if (newestEntry == null) {
                return;
            }
            // Taken out of pending so that closeAll in finally does not close the capture now
            // handed to the processor.
            this.pending.remove(newestEntry.getTimestamp());
            final ImageFrame frame = this.getFrame(newestEntry.getTimestamp());
            if (frame != null) {
                // Removed so this frame, which processCapture closes, is not closed a second time
                // by closeAll.
                this.frames.remove(frame.getTimestamp());
            }
            this.processor.processCapture(newestEntry, Optional.fromNullable(frame), newestEntry.getFuture());
        } finally {
            this.closeAll();
        }
    }

    @Override
    public void onCaptureStart() {
    }

    @Override
    public void onSemaphoreReady(final Semaphore semaphore) {
    }

    @Override
    public void startSession(final HashMap<Short, Object> config) {
    }

    /**
     * Unlike the listener in ImageCaptureSession, this one builds thumbnails from onTaskFinished
     * events and drives the activity's progress: 25 after the intermediate thumbnail and 95 on the
     * final image.
     */
    private static class ZslResultListener implements ProcessingListener
    {
        private final CameraActivity2 activity;
        private final DialogManager.DialogState rotationProvider;
        /**
         * Weak reference, so a collected callback is skipped instead of being kept alive by the
         * pipeline.
         */
        private final WeakReference<CameraControl.FrameDataListener> callbackRef;

        private ZslResultListener(final CameraActivity2 activity, final DialogManager.DialogState rotationProvider, final CameraControl.FrameDataListener callback) {
            this.activity = activity;
            this.rotationProvider = rotationProvider;
            this.callbackRef = new WeakReference<CameraControl.FrameDataListener>(callback);
        }

        @Override
        public void onTaskError(final EventHeader eventHeader, final ImageResult.ImageEvent imageEvent) {
            if (eventHeader.type == EventHeader.Type.FINAL_IMAGE) {
                this.activity.setProgress(95);
                final CameraControl.FrameDataListener frameDataListener = this.callbackRef.get();
                if (frameDataListener != null) {
                    frameDataListener.onFrameData(imageEvent.data);
                }
            }
        }

        @Override
        public void onTaskFinished(final EventHeader eventHeader, final ImageResult.ThumbnailData thumbnailData) {
            // Only the two thumbnail types are handled. Any other header type leaves the switch
            // with no effect.
            switch (eventHeader.type) {
                case INTERMEDIATE_THUMBNAIL: {
                    // The pixel array must hold at least width*height ARGB values for the header
                    // size. For example, 320x240 needs 76,800.
                    Bitmap bitmap = Bitmap.createBitmap(thumbnailData.pixels, eventHeader.size.width, eventHeader.size.height, Bitmap.Config.ARGB_8888);
                    if (this.activity.getParameters().isMirrored()) {
                        // Mirroring, when the parameters ask for it, is applied before the
                        // rotation below, and MirrorUtil receives the same rotation value.
                        bitmap = MirrorUtil.mirrorBitmap(bitmap, this.rotationProvider.getRotation());
                    }
                    final Matrix matrix = new Matrix();
                    // The rotation is built into this bitmap, with filtering on. For example, a
                    // 320x240 bitmap rotated by 90 becomes 240x320.
                    matrix.postRotate((float) this.rotationProvider.getRotation());
                    this.activity.updateThumbnail(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                    this.activity.setProgressMessage(R.string.session_saving_image);
                    this.activity.setProgress(25);
                    break;
                }
                case FAST_THUMBNAIL: {
                    Bitmap bitmap = Bitmap.createBitmap(thumbnailData.pixels, eventHeader.size.width, eventHeader.size.height, Bitmap.Config.ARGB_8888);
                    if (this.activity.getParameters().isMirrored()) {
                        bitmap = MirrorUtil.mirrorBitmap(bitmap, this.rotationProvider.getRotation());
                    }
                    // Unlike the intermediate branch, this bitmap is left unrotated, and the
                    // rotation is passed to setThumbnail with it.
                    this.activity.setThumbnail(bitmap, this.rotationProvider.getRotation());
                    break;
                }
            }
        }

        @Override
        public void onTaskSaved(final EventHeader eventHeader, final Uri uri) {
        }

        @Override
        public void onTaskStarted(final ImageResult.EventHeader eventHeader) {
            eventHeader.type.ordinal();
        }
    }

    private final class ZslRequestProcessor implements ImageProcessor2
    {
        private final Rect cropRect;
        private final Executor executor;
        private final ImagePipeline dispatcher;
        private final CameraActivity2 activity;
        private final ProcessingListener listener;
        private final CameraConfig metadata;
        private final DialogManager.DialogState rotationProvider;

        public ZslRequestProcessor(final CameraActivity2 activity, final DialogManager.DialogState rotationProvider,
                                   final ProcessingListener listener, final ImagePipeline dispatcher,
                                   final Rect cropRect, final Executor executor, final CameraConfig metadata) {
            this.activity = activity;
            this.rotationProvider = rotationProvider;
            this.listener = listener;
            this.dispatcher = dispatcher;
            this.cropRect = cropRect;
            this.executor = executor;
            this.metadata = metadata;
        }

        @Override
        public void compressAndSave(final byte[] data, final YuvToProcess yuvToProcess) {
        }

        @Override
        public void processCapture(final ImageFrame imageFrame, final Optional<ImageFrame> optionalImage, final ListenableFuture<TotalCaptureResultInfo> future) {
            if (optionalImage.isPresent()) {
                optionalImage.get().close();
            }
            final HashSet<ProcessingStage> set = new HashSet<ProcessingStage>();
            set.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
            // ZSL comes from the construction-time snapshot, while early filmstrip is read from
            // the current parameters on every call, and either one adds the stage. For example,
            // ZSL off with early filmstrip on still adds CREATE_EARLY_FILMSTRIP_PREVIEW.
            if (isZslEnabled(ZslCaptureSession.this) || (this.activity.getParameters() instanceof PhotoCaptureParameters && ((PhotoCaptureParameters) this.activity.getParameters()).isEarlyFilmstripEnabled())) {
                set.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
            }
            // These two stages are requested for every task, as in ImageCaptureSession.
            set.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
            set.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
            final ImageTask imageTask = new ImageTask(imageFrame, this.rotationProvider, future, this.cropRect);
            // The sensor type is attached only when a config was given. The capture-mode ordinal
            // is always attached.
            if (this.metadata != null) {
                imageTask.extras.put(1537, this.metadata.getSensorType());
            }
            imageTask.extras.put(1538, this.activity.getCaptureMode().ordinal());
            try {
                this.dispatcher.receiveImage(imageTask, this.executor, set, this.activity, Optional.of(this.listener));
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
