/*
 * Receives image-available callbacks from a frame reader, copies the newest YUV_420_888 frame into
 * a pooled buffer as a Y plane followed by VU chroma, copies that into a byte array and hands it
 * with a PreviewFrameInfo to registered listeners. The session state decides which listeners get a
 * frame, or whether the frame is dropped. Listeners are added through handleEvent and removed all
 * at once by close, both under the listener set's own lock. A fair one-permit semaphore keeps a
 * frame dispatch and close from overlapping, and the closed flag set by close makes later
 * callbacks return early.
 */
package camera.callback;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import cache.KeyedCache;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pipeline.PipelineFactory;

import app.camera.util.ImageSize;

import app.camera2.CameraControl;

import app.frame.ImageFrame;
import app.frame.ImageReader;

import logging.Log2;

import observable.BooleanValueProvider;
import common.Releasable;

public class PreviewDataDistImpl implements CameraCallbacks, ImageReader.ImageAvailableListener, Releasable {
    private static final Log2.LogTag tag = new Log2.LogTag("PreviewDataDistImpl");

    /**
     * One permit, granted in arrival order: onImageAvailable holds it for the whole dispatch, and
     * close takes it to wait for a dispatch that is in progress.
     */
    private final Semaphore semaphore = new Semaphore(1, true);
    /**
     * Set once by close and never cleared, so this object cannot be reopened.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private final ImageReader imageReader;
    private final BooleanValueProvider<CameraControl.SessionState> state;
    private final Set<CameraControl.PreviewFrameListener> listeners;
    private final int orientation;
    private final ImageSize frameSize;
    private final int imageFormat;

    /**
     * Taken from the PipelineFactory singleton at construction; each frame borrows a buffer
     * through a handle that must be closed to give it back.
     */
    private final KeyedCache<Integer, ByteBuffer> bufferPool;

    public PreviewDataDistImpl(final ImageReader imageReader, final BooleanValueProvider<CameraControl.SessionState> state, int orientation) {
        bufferPool = PipelineFactory.getInstance().getBufferManager().getByteBufferPool();
        this.imageReader = imageReader;
        this.state = state;
        this.orientation = orientation;
        this.listeners = new HashSet<>();
        this.frameSize = new ImageSize(imageReader.getWidth(), imageReader.getHeight());
        // Fixed to NV21 whatever the reader delivers, because fillYuvBuffer always writes that
        // layout.
        this.imageFormat = ImageFormat.NV21;
    }

    // Copies the Y plane followed by the interleaved VU data into an NV21 layout.
    private int fillYuvBuffer(ImageFrame image, ByteBuffer byteBuffer, int strideY, int height) {
        if (image == null) return -1;

        if (image.getFormat() != ImageFormat.YUV_420_888) {
            return -1;
        }

        if (byteBuffer == null) {
            return -1;
        }

        // The pooled buffer may hold a previous frame's position, so writing starts from zero.
        byteBuffer.rewind();
        ByteBuffer yBuffer = image.getPlanes().get(0).getBuffer();
        ByteBuffer uBuffer = image.getPlanes().get(1).getBuffer();
        ByteBuffer vBuffer = image.getPlanes().get(2).getBuffer();

        byteBuffer.put(yBuffer);
        // Chroma starts at strideY * height even when the Y plane is shorter, for example when its
        // last row has no padding. With a stride of 640 and a height of 480, that is byte 307200.
        byteBuffer.position(strideY * height);
        // Absolute get, so vBuffer's position does not move. This single V byte goes in front of
        // the whole U plane, so the output alternates V and U only when the U plane already holds
        // alternating U and V bytes.
        byteBuffer.put(vBuffer.get(0));
        byteBuffer.put(uBuffer);
        // Rewinds so that the caller's bulk get reads from the start.
        byteBuffer.rewind();

        // Returns the buffer's capacity, not the count of bytes written, so the caller copies the
        // whole buffer.
        return byteBuffer.capacity();
    }

    @Override
    public void handleEvent(CameraControl.PreviewFrameListener listener) {
        // A listener that is already registered is not added twice; null (a module letting go of
        // the camera) adds none.
        synchronized (this.listeners) {
            if (listener != null) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Waits up to one second for a dispatch in progress. On a timeout or an interrupt it still
     * closes, but the permit is released only if it was taken.
     */
    @Override
    public void close() {
        boolean acquired = false;
        try {
            Log2.i(tag, "close E");
            if (semaphore.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                acquired = true;
                Log2.i(tag, "close: tryAcquire OK");
            } else {
                Log2.e(tag, "close: tryAcquire timeout");
            }
        } catch (InterruptedException e) {
            Log2.e(tag, "close: tryAcquire fail: " + e);
        } finally {
            synchronized (this.closed) {
                this.closed.set(true);
            }

            synchronized (this.listeners) {
                this.listeners.clear();
            }
            if (acquired) {
                semaphore.release();
            }
            Log2.i(tag, "close X");
        }
    }

    @Override
    public ImageSize getFrameSize() {
        return frameSize;
    }

    @Override
    public int getFrameFormat() {
        return imageFormat;
    }

    @Override
    public void onImageAvailable() {
        boolean acquired = false;
        try {
            // On a timeout the reader's image is left where it is and this callback does nothing
            // more.
            if (!semaphore.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                Log2.e(tag, "onImageAvailable: tryAcquire timeout");
                return;
            }
            acquired = true;

            boolean _closed = false;
            synchronized (this.closed) {
                _closed = this.closed.get();
            }
            if (_closed) {
                Log2.e(tag, "onImageAvailable after close, ignore.");
                return;
            }

            final Set<CameraControl.PreviewFrameListener> listeners;
            synchronized (this.listeners) {
                // A snapshot is taken so that dispatch runs outside the lock, and handleEvent or
                // close may change the live set meanwhile.
                listeners = new HashSet<>(this.listeners);
            }

            if (listeners.isEmpty()) {
                // With no listeners, the newest image is taken only so that try-with-resources
                // closes it at once, dropping the frame.
                try (ImageFrame image = imageReader.acquireLatestImage()) {
                } catch (Exception e) {
                    Log2.e(tag, "Exception when acquireNextImage = " + e);
                }
                return;
            }

            KeyedCache.Handle<ByteBuffer> byteBufferPool = null;

            int dataSize = 0;
            int strideY = 0;
            int width = 0;
            int height = 0;
            Rect cropRegion = null;
            long sourceTimestamp = 0;

            ByteBuffer byteBuffer = null;

            try (ImageFrame image = imageReader.acquireLatestImage()) {
                if (image == null) {
                    Log2.e(tag, "no available byteBuffer for preview allback, please check");
                    return;
                }
                // When stopped, every listener gets the frame without filtering.
                if (state.get() != CameraControl.SessionState.STOPPED) {
                    final Set<CameraControl.PreviewFrameListener> listenersShouldSkip;

                    listenersShouldSkip = new HashSet<>();

                    // STOPPING drops the frame for every listener.
                    if (state.get() == CameraControl.SessionState.STOPPING) {
                        Log2.i(tag, "ignore preview data during capturing: " + image.getTimestamp() + ", " + state.get());
                        return;
                    }

                    // A converged session filters on isCapturing; any other non-stopped
                    // state filters on isPreviewing.
                    if (state.get() == CameraControl.SessionState.CONVERGED) {
                        for (CameraControl.PreviewFrameListener listener : listeners) {
                            if (!listener.isCapturing()) {
                                listenersShouldSkip.add(listener);
                            }
                        }
                    } else {
                        for (CameraControl.PreviewFrameListener listener : listeners) {
                            if (!listener.isPreviewing()) {
                                listenersShouldSkip.add(listener);
                            }
                        }
                    }

                    // Filtering works on the snapshot only; the registered set is left as it is.
                    listeners.removeAll(listenersShouldSkip);
                    if (listeners.isEmpty()) {
                        Log2.i(tag, "ignore preview data during capturing: " + image.getTimestamp() + ", " + state.get());
                        return;
                    }
                }

                try {
                    width = image.getWidth();
                    height = image.getHeight();
                    sourceTimestamp = image.getTimestamp();
                    cropRegion = image.getCropRect();
                    int byteBufferSize;
                    strideY = image.getPlanes().get(0).getRowStride();
                    // NV21 needs 1.5 bytes per Y byte. For a stride of 640 and a height of 480:
                    // 640 * 480 * 1.5 = 460800 bytes, of which 307200 are luma. A plane larger
                    // than this makes put throw, which the catch below handles.
                    byteBufferSize = (int) (strideY * height * 1.5f);
                    byteBufferPool = bufferPool.acquire(byteBufferSize);
                    byteBuffer = byteBufferPool.get();
                    if (byteBuffer != null) {
                        dataSize = fillYuvBuffer(image, byteBuffer, strideY, image.getHeight());
                    } else {
                        Log2.e(tag, "memory allocation failure : require size = " + byteBufferSize);
                        // The handle is closed here because the early return skips the cleanup
                        // after this block.
                        byteBufferPool.close();
                        byteBufferPool = null;
                        return;
                    }
                } catch (Exception e) {
                    Log2.e(tag, "Exception when convertYUVFromYUV420Image = " + e);
                    if (byteBufferPool != null) {
                        byteBufferPool.close();
                        byteBufferPool = null;
                    }
                    dataSize = -1;
                    return;
                }
            } catch (Exception e) {
                Log2.e(tag, "Exception when acquireNextImage = " + e);
            }

            // An exception raised only when the image closes, after a good fill, leaves byteBuffer
            // and dataSize set, so the frame is still delivered.
            if (byteBuffer == null || dataSize <= 0) {
                Log2.e(tag, "no available byteBuffer for preview allback, please check");
                if (byteBufferPool != null) {
                    byteBufferPool.close();
                }
                return;
            }

            byte[] nv21;
            try {
                // The copy lets the pooled buffer go back in the finally block below while
                // listeners keep their own data.
                nv21 = new byte[dataSize];
                byteBuffer.get(nv21);
            } catch (Exception e) {
                Log2.e(tag, "Error when get data from buffer = " + e);
                return;
            } finally {
                if (byteBufferPool != null) {
                    byteBufferPool.close();
                }
            }

            // Width, height and crop come from this image. Orientation and format come from
            // construction.
            final CameraControl.PreviewFrameInfo info = new CameraControl.PreviewFrameInfo(sourceTimestamp, orientation, width, height, strideY, imageFormat, cropRegion);
            // Every listener gets the same array, and this runs while the permit is still held, so
            // a slow listener also delays close.
            for (CameraControl.PreviewFrameListener listener : listeners) {
                listener.onPreviewFrame(nv21, info);
            }
        } catch (InterruptedException e) {
            Log2.e(tag, "onImageAvailable: tryAcquire fail: " + e);
        } finally {
            // Reached on every return path above, including early drops, so the permit is never
            // kept.
            if (acquired) {
                semaphore.release();
            }
        }
    }
}
