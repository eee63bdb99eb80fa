package router;

import app.frame.ImageReader;
import app.util.Provider;
import async.CompositeDisposable;
import async.HandlerFactory;
import flow.FrameQueue;

/**
 * Sets up the router of one reader on a handler thread of its own, and the timestamp sink that
 * feeds the session's timeline. Both end with the lifetime.
 */
public class RouterSetup {
    private final FrameRouter router;
    private final Provider<Long> timestamps;

    public RouterSetup(CompositeDisposable lifetime, ImageReader reader, final FrameQueue<Long> timeline) {
        router = new FrameRouter(reader, new HandlerFactory().create(lifetime, "FrameRouter"));
        lifetime.add(router);
        timestamps = new Provider<Long>() {
            @Override
            public void update(Long timestamp) {
                timeline.write(timestamp);
            }
        };
    }

    public FrameRouter getRouter() {
        return router;
    }

    public Provider<Long> getTimestamps() {
        return timestamps;
    }
}
