package warmup;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last converged AE and AWB result values of each camera, by result key name, kept so that
 * the first requests of the next session can start from them (warm-up), and the wall-clock time
 * they were last stored.
 */
public final class WarmUpStore {
    private static final WarmUpStore INSTANCE = new WarmUpStore();

    private final Map<String, ConcurrentHashMap<String, Object>> values = new HashMap<>();
    private volatile long lastUpdateTime;

    private WarmUpStore() {
    }

    public static WarmUpStore getInstance() {
        return INSTANCE;
    }

    public void put(String cameraId, String key, Object value) {
        synchronized (values) {
            ConcurrentHashMap<String, Object> camera = values.get(cameraId);
            if (camera == null) {
                camera = new ConcurrentHashMap<>();
                values.put(cameraId, camera);
            }
            camera.put(key, value);
        }
    }

    /** Wall-clock time in ms of the last store. */
    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    /** The time of the last store and the values of the camera, or null when it has none. */
    public Pair<Long, ConcurrentHashMap<String, Object>> getWarmUpInfo(String cameraId) {
        synchronized (values) {
            ConcurrentHashMap<String, Object> camera = values.get(cameraId);
            return camera == null ? null : new Pair<>(lastUpdateTime, camera);
        }
    }
}
