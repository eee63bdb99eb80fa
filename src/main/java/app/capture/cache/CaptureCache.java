/*
 * Builds one FrameCache and shares it three ways: as the sink that receives capture results, as
 * the lookup handed out to readers, and as the lookup that the wrapped stream's frames query when
 * they close.
 */
package app.capture.cache;

import app.util.Provider;
import common.Stream;

import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;

/**
 * A wrapper for a Stream of ImageFrames that caches capture results.
 */
public class CaptureCache {
    private final Stream<ImageFrame> stream;
    private final FrameCache resultCache = new FrameCache();

    public Stream<ImageFrame> getStream() {
        return stream;
    }

    public Provider<TotalCaptureResultInfo> getResultSink() {
        return resultCache;
    }

    public FrameLookup getFrameLookup() {
        return resultCache;
    }

    public CaptureCache(Stream<ImageFrame> wrapped) {
        stream = new CacheWritingStream(wrapped, resultCache);
    }
}
