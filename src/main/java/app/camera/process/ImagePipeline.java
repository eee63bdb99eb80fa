package app.camera.process;

import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Size;

import com.google.common.base.Optional;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.CameraActivity2;
import app.camera2.CameraConfig;
import app.device.CameraInfo;
import cache.KeyedCache;
import logging.Log2;

/**
 * Saves and processes captured images. Each image comes in as an {@link ImageTask} with the set of
 * {@link ProcessingStage}s wanted for it; every stage becomes an {@link ImageResult} job run on
 * the pool of its speed. Jobs that read the frame give it back through {@link #submit}; when the
 * last one has, the frame is closed (CLOSE_ON_ALL_TASKS_RELEASE) and a caller waiting on it
 * (BLOCK_UNTIL_ALL_TASKS_RELEASE) goes on. Jobs report to the listener given with the image
 * through the listener hub, which hears only the events of that image.
 */
public class ImagePipeline implements ProcessingScheduler {
    private static final Log2.LogTag TAG = new Log2.LogTag("ImagePipeline");

    /** Longest side of the fast thumbnail. */
    private static final int FAST_THUMBNAIL_SIZE = 160;

    /**
     * Signal of a shadow task: the count of images it stands for, its result, and a wait that
     * ends when finish() has been called that many times.
     */
    public static class PipelineOptions {
        private CountDownLatch latch = new CountDownLatch(1);
        private volatile int result;

        /** Sets how many finish() calls end the wait. */
        public synchronized void setCount(int count) {
            latch = new CountDownLatch(count);
        }

        public void setResult(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }

        public void finish() {
            currentLatch().countDown();
        }

        public void await() throws InterruptedException {
            currentLatch().await();
        }

        private synchronized CountDownLatch currentLatch() {
            return latch;
        }
    }

    /** What the pipeline keeps for one image while its jobs run. */
    private static class Entry {
        final ImageTask task;
        final Executor executor;
        final boolean closeOnRelease;
        final CountDownLatch released = new CountDownLatch(1);
        final ProcessingListener listener;
        final boolean saves;
        int frameRefs;
        int jobs;
        boolean saved;

        Entry(ImageTask task, Executor executor, boolean closeOnRelease,
                ProcessingListener listener, boolean saves) {
            this.task = task;
            this.executor = executor;
            this.closeOnRelease = closeOnRelease;
            this.listener = listener;
            this.saves = saves;
        }
    }

    /** Direct buffers by capacity; a buffer given back is reused for the next equal request. */
    private static class BufferCache implements KeyedCache<Integer, ByteBuffer> {
        private final Map<Integer, LinkedList<ByteBuffer>> free = new HashMap<>();

        @Override
        public Handle<ByteBuffer> acquire(Integer size) {
            ByteBuffer buffer = null;
            synchronized (free) {
                LinkedList<ByteBuffer> list = free.get(size);
                if (list != null && !list.isEmpty()) {
                    buffer = list.removeFirst();
                }
            }
            if (buffer == null) {
                try {
                    buffer = ByteBuffer.allocateDirect(size);
                } catch (OutOfMemoryError | IllegalArgumentException e) {
                    Log2.e(TAG, "buffer allocation failed: " + size + " " + e);
                }
            }
            final ByteBuffer value = buffer;
            return new Handle<ByteBuffer>() {
                private boolean closed;

                @Override
                public ByteBuffer get() {
                    return value;
                }

                @Override
                public void close() {
                    if (closed || value == null) {
                        return;
                    }
                    closed = true;
                    value.clear();
                    synchronized (free) {
                        LinkedList<ByteBuffer> list = free.get(value.capacity());
                        if (list == null) {
                            list = new LinkedList<>();
                            free.put(value.capacity(), list);
                        }
                        list.add(value);
                    }
                }
            };
        }
    }

    private final Object lock = new Object();
    private final Map<ImageTask, Entry> entries = new HashMap<>();
    private final ExecutorService fastPool = Executors.newSingleThreadExecutor();
    private final ExecutorService averagePool = Executors.newSingleThreadExecutor();
    private final ExecutorService slowPool = Executors.newFixedThreadPool(2);
    private final KeyedCache<Integer, ByteBuffer> bufferCache = new BufferCache();
    /** Counts the frames given back by the job running on the current thread. */
    private final ThreadLocal<int[]> submitsOnThread = new ThreadLocal<>();
    private final CameraInfo processingQueue = new CameraInfo();
    private final ProcessingListenerHub listenerHub = new ProcessingListenerHub() {
        @Override
        public void onTaskSaved(ImageResult.EventHeader header, Uri uri) {
            super.onTaskSaved(header, uri);
            if (header.type == ImageResult.EventHeader.Type.FINAL_IMAGE) {
                onImageSaved(header.imageId);
            }
        }
    };

    /**
     * Takes an image with the stages wanted for it and starts their jobs. With
     * BLOCK_UNTIL_ALL_TASKS_RELEASE it returns only once every job has given the frame back.
     */
    public void receiveImage(ImageTask task, Executor executor, Set<ProcessingStage> stages,
            CameraActivity2 session, Optional<ProcessingListener> listener)
            throws InterruptedException {
        receiveImage(task, executor, stages, session, null, listener);
    }

    /**
     * As above; with the session's camera config, a RAW frame to be written to disk is saved as
     * a DNG.
     */
    public void receiveImage(ImageTask task, Executor executor, Set<ProcessingStage> stages,
            CameraActivity2 session, CameraConfig config, Optional<ProcessingListener> listener)
            throws InterruptedException {
        List<ImageResult> jobs = createJobs(task, executor, stages, session, config);
        boolean closeOnRelease = stages.contains(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);
        Log2.d(TAG, "receiveImage: " + task.timestamp + " stages = " + stages + " jobs = "
                + jobs.size());

        if (jobs.isEmpty()) {
            if (closeOnRelease && task.frame != null) {
                task.frame.close();
            }
            return;
        }

        boolean saves = stages.contains(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK)
                || stages.contains(ProcessingStage.COMPRESS_JPEG_TO_XMP_AND_WRITE_TO_DISK)
                || stages.contains(ProcessingStage.COMPRESS_BOKEH_TO_XMP_AND_WRITE_TO_DISK);
        Entry entry = new Entry(task, executor, closeOnRelease,
                listener.isPresent() ? listener.get() : null, saves);
        if (entry.listener != null) {
            listenerHub.addListener(entry.listener, task.timestamp);
        }
        synchronized (lock) {
            entries.put(task, entry);
            entry.jobs = jobs.size();
            entry.frameRefs = task.frame != null ? jobs.size() : 0;
        }
        if (task.frame == null) {
            entry.released.countDown();
        }
        for (ImageResult job : jobs) {
            schedule(entry, job);
        }
        if (stages.contains(ProcessingStage.BLOCK_UNTIL_ALL_TASKS_RELEASE)) {
            entry.released.await();
        }
    }

    private List<ImageResult> createJobs(ImageTask task, Executor executor,
            Set<ProcessingStage> stages, CameraActivity2 session, CameraConfig config) {
        List<ImageResult> jobs = new ArrayList<>();
        boolean frame = task.frame != null;
        if (frame && config != null && task.frame.getFormat() == ImageFormat.RAW_SENSOR
                && stages.contains(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK)) {
            jobs.add(new RawCompressDiskTask(task, executor, this, session, config, bufferCache));
            return jobs;
        }
        boolean yuv = frame && task.frame.getFormat() == ImageFormat.YUV_420_888;
        if (yuv && stages.contains(ProcessingStage.CONVERT_TO_RGB_PREVIEW)) {
            jobs.add(new FilmstripTask(task, executor, this, ImageResult.Speed.FAST, session,
                    new Size(FAST_THUMBNAIL_SIZE, FAST_THUMBNAIL_SIZE),
                    FilmstripTask.AspectMode.MAINTAIN_ASPECT_NO_INSET));
        }
        boolean compress = stages.contains(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
        boolean filmstrip = yuv && stages.contains(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
        if (compress && filmstrip) {
            // The filmstrip job hands the frame on to the JPEG job when it is done with it.
            jobs.add(new PreviewJpegTask(task, executor, this, session, filmstripSize(),
                    bufferCache));
        } else {
            if (filmstrip) {
                jobs.add(new PreviewFilmstripTask(task, executor, this, session, filmstripSize(),
                        bufferCache));
            }
            if (compress) {
                jobs.add(new JpegConvertTask(task, executor, this, session, bufferCache));
            }
        }
        if (frame && stages.contains(ProcessingStage.COMPRESS_JPEG_TO_XMP_AND_WRITE_TO_DISK)) {
            jobs.add(new ConvertJpegToXmpTask(task, executor, this, session, bufferCache));
        }
        if (stages.contains(ProcessingStage.COMPRESS_BOKEH_TO_XMP_AND_WRITE_TO_DISK)) {
            jobs.add(new ConvertBokehToXmpTask(task, executor, this, session, bufferCache));
        }
        if (yuv && stages.contains(ProcessingStage.CONVERT_TO_YUV_BUFFER)) {
            jobs.add(new ConvertYuvTask(task, executor, this, session, bufferCache));
        }
        return jobs;
    }

    /** The filmstrip thumbnail fits the screen. */
    private static Size filmstripSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    private void schedule(final Entry entry, final ImageResult job) {
        ExecutorService pool;
        switch (job.getSpeed()) {
            case FAST:
                pool = fastPool;
                break;
            case AVERAGE:
                pool = averagePool;
                break;
            default:
                pool = slowPool;
                break;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final int[] submits = new int[1];
                submitsOnThread.set(submits);
                try {
                    job.run();
                } catch (RuntimeException e) {
                    Log2.e(TAG, "job " + job.getClass().getSimpleName() + " failed: " + e);
                    if (submits[0] == 0 && entry.task.frame != null) {
                        submit(entry.task, entry.executor);
                    }
                    if (job instanceof BaseJpegTask) {
                        synchronized (lock) {
                            entry.saved = true;
                        }
                    }
                } finally {
                    submitsOnThread.remove();
                    onJobDone(entry);
                }
            }
        });
    }

    private void onJobDone(Entry entry) {
        boolean done;
        synchronized (lock) {
            entry.jobs--;
            done = entry.jobs == 0 && (!entry.saves || entry.saved);
            if (done) {
                entries.remove(entry.task);
            }
        }
        if (done) {
            finishImage(entry);
        }
    }

    private void onImageSaved(long imageId) {
        Entry found = null;
        synchronized (lock) {
            for (Entry entry : entries.values()) {
                if (entry.task.timestamp == imageId && entry.saves) {
                    entry.saved = true;
                    if (entry.jobs == 0) {
                        found = entry;
                    }
                    break;
                }
            }
            if (found != null) {
                entries.remove(found.task);
            }
        }
        if (found != null) {
            finishImage(found);
        }
    }

    private void finishImage(Entry entry) {
        if (entry.task.startTime > 0) {
            Log2.d(TAG, "image " + entry.task.timestamp + " done in "
                    + (System.currentTimeMillis() - entry.task.startTime) + " ms");
        }
        if (entry.listener != null) {
            listenerHub.removeListener(entry.listener);
        }
    }

    /** A job gives back the frame of the task; the last one closes it on the given executor. */
    @Override
    public void submit(ImageTask task, Executor executor) {
        int[] submits = submitsOnThread.get();
        if (submits != null) {
            submits[0]++;
        }
        final Entry entry;
        boolean released = false;
        synchronized (lock) {
            entry = findEntry(task);
            if (entry == null || entry.frameRefs == 0) {
                Log2.w(TAG, "frame released more often than taken: " + task.timestamp);
                return;
            }
            entry.frameRefs--;
            released = entry.frameRefs == 0;
        }
        if (!released) {
            return;
        }
        if (entry.closeOnRelease) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    entry.task.frame.close();
                }
            });
        }
        entry.released.countDown();
    }

    private Entry findEntry(ImageTask task) {
        Entry entry = entries.get(task);
        if (entry == null) {
            // A job that already ended keeps its entry only until the saved event.
            for (Entry candidate : entries.values()) {
                if (candidate.task == task) {
                    return candidate;
                }
            }
        }
        return entry;
    }

    /** Chains another job on the task: it takes its own hold on the frame before it runs. */
    @Override
    public boolean shouldProcess(ImageTask task, ImageResult imageResult) {
        Entry entry;
        synchronized (lock) {
            entry = findEntry(task);
            if (entry == null) {
                return false;
            }
            entry.jobs++;
            if (task.frame != null) {
                entry.frameRefs++;
            }
        }
        schedule(entry, imageResult);
        return true;
    }

    /** The queue that runs the shadow tasks of the captures handed to this pipeline. */
    public CameraInfo getCameraInfo() {
        return processingQueue;
    }

    @Override
    public ProcessingListenerHub getListenerHub() {
        return listenerHub;
    }
}
