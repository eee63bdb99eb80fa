package app.session;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import app.frame.CaptureRequestBuilderProxy;
import capture.ResultRecorder;
import common.Releasable;
import flow.FrameQueue;
import surface.SurfaceSource;

/**
 * A built request: the camera builder, the streams that get its output and the listener of its
 * progress. The surfaces are bound when the request is sent, not when it is built.
 */
public class CaptureRequestHolder implements Releasable {
    private final CaptureRequestBuilderProxy builder;
    private final List<SurfaceSource> streams;
    private final CaptureListener listener;
    private final List<FrameQueue<Long>> timestamps = new ArrayList<>();

    CaptureRequestHolder(CaptureRequestBuilderProxy builder, List<SurfaceSource> streams,
            CaptureListener listener) {
        this.builder = builder;
        this.streams = streams;
        this.listener = listener;
    }

    /**
     * Binds every stream and builds the camera request. Each stream gets its own queue of this
     * request's start timestamp; a stream that answers null takes no output this time.
     */
    public CaptureRequest allocate() throws InterruptedException, ResultRecorder {
        for (SurfaceSource stream : streams) {
            FrameQueue<Long> queue = new FrameQueue<>();
            timestamps.add(queue);
            Surface surface = stream.acquireSurface(queue);
            if (surface != null) {
                builder.addTarget(surface);
            }
        }
        return builder.build();
    }

    /**
     * The listener to give the camera for this request. It also feeds the streams' timestamp
     * queues: each start timestamp goes in. A single request's queues close when it completes; a
     * repeating request's stay open until close().
     */
    public CaptureListener getListener(final boolean repeating) {
        return new CaptureListener() {
            @Override
            public void onCaptureStarted(long timestamp) {
                for (FrameQueue<Long> queue : timestamps) {
                    queue.write(timestamp);
                }
                listener.onCaptureStarted(timestamp);
            }

            @Override
            public void onCaptureCompleted(TotalCaptureResult result) {
                if (!repeating) {
                    close();
                }
                listener.onCaptureCompleted(result);
            }

            @Override
            public void onCaptureFailed(CaptureFailure failure) {
                if (!repeating) {
                    for (FrameQueue<Long> queue : timestamps) {
                        queue.abort();
                    }
                }
                listener.onCaptureFailed(failure);
            }
        };
    }

    /**
     * Ends the streams' timestamp queues, once no more frames of this request will start. A start
     * timestamp not yet taken stays queued for its stream (abort keeps it, close would drop it).
     */
    public void close() {
        for (FrameQueue<Long> queue : timestamps) {
            queue.abort();
        }
    }
}
