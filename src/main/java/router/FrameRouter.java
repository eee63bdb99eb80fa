package router;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.common.BufferQueue;
import app.frame.ImageFrame;
import app.frame.ImageReader;
import common.Releasable;
import common.Stream;
import core.ImageReference;
import logging.Log2;

/**
 * Hands the frames of one reader to the streams of the requests that asked for them. A route is a
 * request's timestamp reference and a stream: a frame whose timestamp came through the reference
 * goes to that stream. A frame that comes before its route waits for it; the oldest waiting frame
 * is closed once more than half the frames the reader holds wait.
 */
public class FrameRouter implements Releasable {
    private static final Log2.LogTag TAG = new Log2.LogTag("FrameRouter");

    private final ImageReader reader;
    private final ExecutorService timestampReaders = Executors.newCachedThreadPool();
    private final Map<Long, Stream<ImageFrame>> routes = new HashMap<>();
    private final TreeMap<Long, ImageFrame> unrouted = new TreeMap<>();

    public FrameRouter(ImageReader reader, Handler handler) {
        this.reader = reader;
        reader.setListener(new ImageReader.ImageAvailableListener() {
            @Override
            public void onImageAvailable() {
                deliver();
            }
        }, handler);
    }

    public void route(final ImageReference<Long> timestamps, final Stream<ImageFrame> sink) {
        timestampReaders.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Long timestamp = timestamps.acquire();
                        ImageFrame early;
                        synchronized (routes) {
                            early = unrouted.remove(timestamp);
                            if (early == null) {
                                routes.put(timestamp, sink);
                            }
                        }
                        if (early != null) {
                            deliver(early, sink);
                        }
                    }
                } catch (InterruptedException | BufferQueue.BufferQueueClosedException e) {
                    // The request ended; its timestamps are all registered.
                }
            }
        });
    }

    private void deliver() {
        ImageFrame frame;
        try {
            frame = reader.acquireLatestImage();
        } catch (IllegalStateException e) {
            // All the frames the reader holds are still in use (a burst outpacing its saving):
            // the frame stays queued in the reader.
            Log2.v(TAG, "no free frame: " + e.getMessage());
            return;
        }
        if (frame == null) {
            return;
        }
        Stream<ImageFrame> sink;
        ImageFrame dropped = null;
        synchronized (routes) {
            sink = routes.remove(frame.getTimestamp());
            if (sink == null) {
                unrouted.put(frame.getTimestamp(), frame);
                if (unrouted.size() > reader.getMaxImages() / 2) {
                    dropped = unrouted.pollFirstEntry().getValue();
                }
            }
        }
        if (sink == null) {
            if (dropped != null) {
                Log2.v(TAG, "no route for frame " + dropped.getTimestamp());
                dropped.close();
            }
            return;
        }
        deliver(frame, sink);
    }

    private static void deliver(ImageFrame frame, Stream<ImageFrame> sink) {
        if (sink.isClosed()) {
            Log2.v(TAG, "no route for frame " + frame.getTimestamp());
            frame.close();
        } else {
            sink.write(frame);
        }
    }

    @Override
    public void close() {
        timestampReaders.shutdownNow();
        reader.setListener(null, null);
        synchronized (routes) {
            for (ImageFrame waiting : unrouted.values()) {
                waiting.close();
            }
            unrouted.clear();
            routes.clear();
        }
    }
}
