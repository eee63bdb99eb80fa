package app.frame;

/**
 * Defers closing the reader until every frame taken from it has been closed: close() only marks
 * the reader, and the last open frame closes it. After close(), no more frames are handed out.
 */
public class CloseWhenDoneImageReader extends ImageReaderWrapper {
    private final Object lock = new Object();
    private int openFrames;
    private boolean closeRequested;
    private boolean closed;

    public CloseWhenDoneImageReader(ImageReader reader) {
        super(reader);
    }

    @Override
    public ImageFrame acquireLatestImage() {
        synchronized (lock) {
            if (closeRequested) {
                return null;
            }
            ImageFrame frame = super.acquireLatestImage();
            if (frame == null) {
                return null;
            }
            openFrames++;
            return new ImageFrameWrapper(frame) {
                private boolean frameClosed;

                @Override
                public void close() {
                    super.close();
                    synchronized (lock) {
                        if (frameClosed) {
                            return;
                        }
                        frameClosed = true;
                        openFrames--;
                        closeIfDone();
                    }
                }
            };
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            closeRequested = true;
            closeIfDone();
        }
    }

    private void closeIfDone() {
        if (closeRequested && openFrames == 0 && !closed) {
            closed = true;
            super.close();
        }
    }
}
