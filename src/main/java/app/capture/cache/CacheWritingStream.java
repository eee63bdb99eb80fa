/*
 * Passes every frame written to the stream through a wrapper whose close first releases the frame
 * and then asks the frame lookup for that frame's timestamp, discarding the returned future. With
 * FrameCache as the lookup, that request lets the cache drop the entry once its capture result has
 * arrived. Abort, close and isClosed simply forward to the wrapped stream.
 */
package app.capture.cache;

import common.Stream;

import app.frame.ImageFrame;
import app.frame.ImageFrameWrapper;

/**
 * Stream wrapper whose frames look up their timestamp in the frame cache when closed.
 */
public class CacheWritingStream implements Stream<ImageFrame> {
    private final Stream<ImageFrame> delegate;
    private final FrameLookup frameLookup;

    public CacheWritingStream(Stream<ImageFrame> delegate, FrameLookup cache) {
        this.delegate = delegate;
        this.frameLookup = cache;
    }

    @Override
    public void abort() {
        delegate.abort();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void write(ImageFrame frame) {
        delegate.write(new CloseNotifyingFrame(frame));
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    private class CloseNotifyingFrame extends ImageFrameWrapper {
        public CloseNotifyingFrame(ImageFrame delegate) {
            super(delegate);
        }

        @Override
        public void close() {
            // The timestamp is read here, while the wrapped frame is still open.
            long timestamp = getTimestamp();
            super.close();
            frameLookup.getFrame(timestamp);
        }
    }
}
