package app.session;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.frame.CaptureRequestBuilderProxy;
import surface.SurfaceSource;

/**
 * Collects the settings, output streams and listeners of one request. Settings are held as
 * pending until commit() (or build()) writes them into the camera request; a key set twice keeps
 * the later value.
 */
public class CaptureRequestBuilder {
    private final CaptureRequestBuilderProxy builder;
    private final List<SurfaceSource> streams = new ArrayList<>();
    private final List<CaptureListener> listeners = new ArrayList<>();
    private final Map<CaptureRequest.Key<?>, Object> pending = new LinkedHashMap<>();

    public CaptureRequestBuilder(CaptureRequestBuilderProxy builder) {
        this.builder = builder;
    }

    public <T> void set(CaptureRequest.Key<T> key, T value) {
        pending.put(key, value);
    }

    /**
     * Writes the pending settings into the camera request.
     */
    @SuppressWarnings("unchecked")
    public void commit() {
        for (Map.Entry<CaptureRequest.Key<?>, Object> setting : pending.entrySet()) {
            builder.setKey((CaptureRequest.Key<Object>) setting.getKey(), setting.getValue());
        }
        pending.clear();
    }

    public int getStreamCount() {
        return streams.size();
    }

    /**
     * Drops the image streams, keeping only the first (preview) stream.
     */
    public void clearImageStreams() {
        streams.subList(Math.min(1, streams.size()), streams.size()).clear();
    }

    public void addStream(SurfaceSource stream) {
        streams.add(stream);
    }

    public void addCallback(CaptureListener listener) {
        listeners.add(listener);
    }

    public CaptureRequestHolder build() {
        commit();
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
