package app.reader;

import app.frame.ImageFrame;
import core.ImageReference;
import surface.SurfaceSource;

/**
 * A request output that is read back as frames: added to requests as a stream, then acquire()
 * gives the frames of those requests in order.
 */
public interface ImageReaderWrapper extends SurfaceSource, ImageReference<ImageFrame> {
    /**
     * Ends the stream early; readers get the frames already routed and then the closed signal.
     */
    void abort();
}
