package app.session;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import supplier.ValueSupplier;
import surface.SurfaceSource;

/**
 * A request template over another builder factory. Its keys are bound to suppliers that are read
 * each time a builder is made, so every new request carries the current values; its streams and
 * callbacks are added to every builder too.
 */
public class ImageData implements CaptureRequestBuilder.ImageReceiver {
    private final CaptureRequestBuilder.ImageReceiver parent;
    private final Map<CaptureRequest.Key<?>, ValueSupplier<?>> params = new LinkedHashMap<>();
    private final List<SurfaceSource> streams = new ArrayList<>();
    private final List<CaptureListener> callbacks = new ArrayList<>();

    public ImageData(CaptureRequestBuilder.ImageReceiver parent) {
        this.parent = parent;
    }

    /**
     * A later binding of the same key replaces the earlier one.
     */
    public synchronized <T> void set(CaptureRequest.Key<T> key, ValueSupplier<T> value) {
        params.put(key, value);
    }

    public <T> void setValue(CaptureRequest.Key<T> key, final T value) {
        set(key, new ValueSupplier<T>() {
            @Override
            public T get() {
                return value;
            }
        });
    }

    public synchronized void addStream(SurfaceSource stream) {
        streams.add(stream);
    }

    public synchronized void addCallback(CaptureListener callback) {
        callbacks.add(callback);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized CaptureRequestBuilder createBuilder(int template) throws CameraAccessException {
        CaptureRequestBuilder builder = parent.createBuilder(template);
        for (Map.Entry<CaptureRequest.Key<?>, ValueSupplier<?>> param : params.entrySet()) {
            builder.set((CaptureRequest.Key<Object>) param.getKey(), param.getValue().get());
        }
        for (SurfaceSource stream : streams) {
            builder.addStream(stream);
        }
        for (CaptureListener callback : callbacks) {
            builder.addCallback(callback);
        }
        return builder;
    }
}
