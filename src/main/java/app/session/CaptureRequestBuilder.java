package app.session;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import java.util.ArrayList;
import java.util.List;

import app.frame.CaptureRequestBuilderProxy;
import surface.SurfaceSource;

/**
 * Collects the settings, output streams and listeners of one request.
 */
public class CaptureRequestBuilder {
    private final CaptureRequestBuilderProxy builder;
    private final List<SurfaceSource> streams = new ArrayList<>();
    private final List<CaptureListener> listeners = new ArrayList<>();

    public CaptureRequestBuilder(CaptureRequestBuilderProxy builder) {
        this.builder = builder;
    }

    public <T> void set(CaptureRequest.Key<T> key, T value) {
        builder.setKey(key, value);
    }

    public void addStream(SurfaceSource stream) {
        streams.add(stream);
    }

    public void addCallback(CaptureListener listener) {
        listeners.add(listener);
    }

    public CaptureRequestHolder build() {
        return new CaptureRequestHolder(builder, new ArrayList<>(streams),
                CaptureCallbacks.combine(listeners.toArray(new CaptureListener[0])));
    }

    /**
     * Makes a new builder for a CameraDevice template (TEMPLATE_PREVIEW, ...).
     */
    public interface ImageReceiver {
        CaptureRequestBuilder createBuilder(int template) throws CameraAccessException;
    }
}
