package app.camera;

/**
 * A capture session that shows the progress of a burst: how many images the burst will give and
 * how many it gave when it finished.
 */
public interface ZoomCaptureUi {
    void setBurstCount(int count);

    void onBurstFinished(int count);
}
