/*
 * Passes frames and the close straight through to the wrapped reader, writing a debug line under
 * the ImageReader tag for each frame handed out, with its timestamp, and one for the close.
 */
package app.frame;

import logging.Log2;
import logging.LogWriter;

/**
 * Logs the frames taken from a reader and its closing.
 */
public class LoggingImageReader extends ImageReaderWrapper {
    private final LogWriter log;

    public LoggingImageReader(ImageReader reader, LogWriter.LoggerFactory loggerFactory) {
        super(reader);
        log = loggerFactory.create(new Log2.LogTag("ImageReader"));
    }

    @Override
    public ImageFrame acquireLatestImage() {
        ImageFrame frame = super.acquireLatestImage();
        // A null result, when no frame is ready, is returned without a log line.
        if (frame != null) {
            log.debug("acquired image, timestamp " + frame.getTimestamp() + " from " + this);
        }
        return frame;
    }

    @Override
    public void close() {
        log.debug("closing " + this);
        super.close();
    }
}
