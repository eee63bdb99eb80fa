package tagging;

import app.frame.ImageFrame;
import app.frame.ImageFrameWrapper;
import pool.Permit;

/**
 * A frame that carries the permit it was let through with; closing the frame returns the permit.
 */
public class TaggedFrame extends ImageFrameWrapper {
    private final Permit permit;

    public TaggedFrame(ImageFrame frame, Permit permit) {
        super(frame);
        this.permit = permit;
    }

    @Override
    public void close() {
        super.close();
        permit.close();
    }
}
