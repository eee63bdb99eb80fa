/*
 * Collects full-size capture frames keyed by timestamp and, when closed, sends only the newest one
 * to the image pipeline to be compressed and written to disk. addFullSizeImage stores each frame
 * with its capture-result future in pending, then at once closes and drops every entry older than
 * the newest pending timestamp. close() takes the newest pending entry and any frame stored under
 * the same timestamp, hands them to the inner RequestProcessor, and then closes everything still
 * held. ImageResultListener handles final-image events by decoding thumbnails for the activity and
 * passing the JPEG bytes to the frame-data callback.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.android.camera.ExifHelper;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageResult.EventHeader;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingListenerHub;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import com.google.common.base.Optional;

import com.google.common.util.concurrent.ListenableFuture;

public class ImageCaptureSession implements ImageProcessor {
    private final ImageProcessor2 processor;
    /**
     * Both maps are keyed by frame timestamp. A frame here pairs with the pending entry of the
     * same key, and the two are evicted or handed on together.
     */
    private final Map<Long, ImageFrame> frames;
    /**
     * Values are CaptureFutureResult objects, which are also ImageFrames, so eviction and closing
     * treat both maps alike.
     */
    private final Map<Long, CaptureFutureResult> pending;

    public ImageCaptureSession(ImagePipeline dispatcher, Rect rect, Executor executor, CameraConfig metadata,
                               CameraActivity2 activity, DialogManager.DialogState rotationProvider,
                               CameraControl.FrameDataListener callback) {
        this.processor = new RequestProcessor(activity, rotationProvider, new ImageResultListener(dispatcher.getListenerHub(), activity, rotationProvider, callback), dispatcher, rect, executor, metadata);
        this.frames = new HashMap<Long, ImageFrame>();
        this.pending = new HashMap<Long, CaptureFutureResult>();
    }

    /**
     * close() calls this only after taking the newest entry and its frame out of the maps, so the
     * capture being processed is not closed here.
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
            // Example: pending timestamps 100, 180 and 250 give a cutoff of 250. Pending entries
            // 100 and 180 are closed and removed, as is any frame keyed below 250, and 250 stays.
            // If pending is empty, nothing is evicted.
            this.evictBefore(newestTimestamp.get(), this.pending);
            this.evictBefore(newestTimestamp.get(), this.frames);
        }
    }

    /**
     * Closes and removes every entry whose key is below cutoff; a key equal to cutoff stays. Keys are
     * collected first and removed after the loop, because removing during the keySet iteration
     * would throw ConcurrentModificationException.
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
     * Returns the pending entry with the largest timestamp, or null when pending is empty. The <=
     * test means a candidate replaces the current pick only when it is strictly newer.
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
     * Gives the same maximum as newestEntry but returns only the timestamp. The found flag makes
     * sure the first value is always taken, even when it is not above the starting 0. For example,
     * timestamps -5 and -2 yield -2.
     */
    private Optional<Long> newestTimestamp() {
        if (this.pending.isEmpty()) {
            return Optional.absent();
        }
        long newest = 0L;
        int found = 0;
        final Iterator<CaptureFutureResult> iterator = this.pending.values().iterator();
        while (iterator.hasNext()) {
            final long timestamp = iterator.next().getTimestamp();
            if (found == 0 || timestamp > newest) {
                found = 1;
                newest = timestamp;
            }
        }
        if (found == 0) {
            return Optional.absent();
        }
        return Optional.of(newest);
    }

    private ImageFrame getFrame(final long timestamp) {
        return this.frames.get(Long.valueOf(timestamp));
    }

    @Override
    public void addFullSizeImage(final ImageFrame imageFrame, final ListenableFuture<TotalCaptureResultInfo> future) {
        // A second frame with an already stored timestamp replaces the earlier map entry, and this
        // method does not close the replaced one.
        this.pending.put(Long.valueOf(imageFrame.getTimestamp()), new CaptureFutureResult(imageFrame, future));
        // Eviction runs after every insertion, so pending never holds more than the newest entry
        // between calls.
        this.evictOldest();
    }

    @Override
    public void onCaptureError() {
    }

    /**
     * Processes at most one capture, the newest pending one. If nothing is pending it returns at
     * once, but the finally block still closes any stored frames.
     */
    @Override
    public void close() {
        try {
            final CaptureFutureResult newestEntry = this.newestEntry();
            if (newestEntry == null) {
                return;
            }
            // The entry leaves pending before the finally block's closeAll runs, so ownership
            // passes to processCapture instead of the entry being closed.
            this.pending.remove(newestEntry.getTimestamp());
            final ImageFrame frame = this.getFrame(newestEntry.getTimestamp());
            if (frame != null) {
                // Removed from frames so that closeAll does not close it again after
                // processCapture has already closed it.
                this.frames.remove(frame.getTimestamp());
            }
            // If this throws, including the RuntimeException that wraps an interruption, the
            // finally block still closes the remaining entries before the exception propagates.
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

    private static class ImageResultListener implements ProcessingListener
    {
        private final ProcessingListenerHub session;
        private final CameraActivity2 activity;
        private final DialogManager.DialogState rotationProvider;
        /**
         * Held weakly so this listener does not keep the callback alive. Once the callback has
         * been collected, the bytes are simply not delivered.
         */
        private final WeakReference<CameraControl.FrameDataListener> callbackRef;

        private ImageResultListener(final ProcessingListenerHub session, final CameraActivity2 activity,
                                    final DialogManager.DialogState rotationProvider, final CameraControl.FrameDataListener callback) {
            this.session = session;
            this.activity = activity;
            this.rotationProvider = rotationProvider;
            this.callbackRef = new WeakReference<CameraControl.FrameDataListener>(callback);
        }

        @Override
        public void onTaskError(final EventHeader eventHeader, final ImageResult.ImageEvent imageEvent) {
            if (eventHeader.type == EventHeader.Type.FINAL_IMAGE) {
                // Unchecked cast: the activity's parameters must be PhotoCaptureParameters here,
                // or a ClassCastException is thrown.
                final PhotoCaptureParameters photoCaptureParameters = (PhotoCaptureParameters)this.activity.getParameters();
                if (!photoCaptureParameters.isThumbnailSkipped() || photoCaptureParameters.isEarlyFilmstripEnabled()) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height. For example, a 4000x3000 JPEG
                    // becomes a 1000x750 bitmap, about one sixteenth of the pixels.
                    options.inSampleSize = 4;
                    final Bitmap thumbnail = BitmapFactory.decodeByteArray(imageEvent.data, 0, imageEvent.data.length, options);
                    // The orientation comes from the JPEG's EXIF data rather than from
                    // rotationProvider. It is passed along with the bitmap, not applied to it.
                    final int orientationFromBytes = ExifHelper.getOrientationFromBytes(imageEvent.data);
                    if (photoCaptureParameters.isEarlyFilmstripEnabled()) {
                        this.activity.updateThumbnail(thumbnail);
                    }
                    if (!photoCaptureParameters.isThumbnailSkipped()) {
                        this.activity.setThumbnail(thumbnail, orientationFromBytes);
                    }
                }
                final CameraControl.FrameDataListener frameDataListener = this.callbackRef.get();
                if (frameDataListener != null) {
                    frameDataListener.onFrameData(imageEvent.data);
                }
            }
        }

        @Override
        public void onTaskFinished(final EventHeader eventHeader, final ImageResult.ThumbnailData thumbnailData) {
        }

        @Override
        public void onTaskSaved(final EventHeader eventHeader, final Uri uri) {
        }

        @Override
        public void onTaskStarted(final ImageResult.EventHeader eventHeader) {
        }
    }

    private final class RequestProcessor implements ImageProcessor2
    {
        private final Rect cropRect;
        private final Executor executor;
        private final DialogManager.DialogState rotationProvider;
        private final CameraActivity2 activity;
        private final ImagePipeline dispatcher;
        private final ProcessingListener listener;
        private final CameraConfig metadata;

        public RequestProcessor(final CameraActivity2 activity, final DialogManager.DialogState rotationProvider,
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
            // Requests compression, disk writing and CLOSE_ON_ALL_TASKS_RELEASE. Unlike the ZSL
            // processor, it adds no RGB or filmstrip preview stage.
            final HashSet<ProcessingStage> set = new HashSet<ProcessingStage>();
            set.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
            set.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
            final ImageTask imageTask = new ImageTask(imageFrame, this.rotationProvider, future, this.cropRect);
            // The sensor type extra is skipped when no config was supplied. The capture-mode
            // ordinal below is always added.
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
