package tagging;

import app.frame.ImageFrame;
import app.util.Provider;

/**
 * Closes frames that a queue drops, so their buffers (and permits) are given back.
 */
public class FrameTracker implements Provider<ImageFrame> {
    @Override
    public void update(ImageFrame frame) {
        frame.close();
    }
}
