package surface;

import android.view.Surface;

import capture.ResultRecorder;
import core.ImageReference;

/**
 * An output stream of a request. When the request is sent, the stream gets the request's
 * timestamp reference and answers the surface to target, or null to take no output this time.
 */
public interface SurfaceSource {
    Surface acquireSurface(ImageReference<Long> timestamps) throws InterruptedException, ResultRecorder;
}
