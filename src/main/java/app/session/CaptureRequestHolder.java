package app.session;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import app.frame.CaptureRequestBuilderProxy;
import capture.ResultRecorder;
import flow.FrameQueue;
import surface.SurfaceSource;

/**
 * A built request: the camera builder, the streams that get its output and the listener of its
 * progress. The surfaces are bound when the request is sent, not when it is built.
 */
public class CaptureRequestHolder {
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
     * queues: the start timestamp goes in, and the queues close when the request ends.
     */
    public CaptureListener getListener() {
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
                closeTimestamps();
                listener.onCaptureCompleted(result);
            }

            @Override
            public void onCaptureFailed(CaptureFailure failure) {
                for (FrameQueue<Long> queue : timestamps) {
                    queue.abort();
                }
                listener.onCaptureFailed(failure);
            }
        };
    }

    private void closeTimestamps() {
        for (FrameQueue<Long> queue : timestamps) {
            queue.close();
        }
    }
}
