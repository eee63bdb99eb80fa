/*
 * Pairs each camera preview frame with a timestamp supplied by the caller, then returns both,
 * along with the frame info, as the detector's result map. store records the pair, keyed by the
 * frame info's timestamp, and then passes the frame to the base class's onFrame. processFrame
 * removes the pair again and prunes entries for earlier frames. The map is a ConcurrentHashMap, so
 * store and processFrame can use it from different threads, and onStop empties it.
 */
package app.motion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.camera2.CameraControl;
import app.detect.ImageDetector;

public class MotionFrameCache extends ImageDetector {
    /**
     * Maps a frame info timestamp to the timestamp that was passed to store for that frame.
     */
    private Map<Long, Long> timestamps = new ConcurrentHashMap();

    @Override
    protected boolean onInit(HashMap<Short, Object> config) {
        return true;
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
        this.timestamps.clear();
    }

    @Override
    protected void onRelease() {
    }

    public MotionFrameCache(ImageDetector.DetectorCallback callback, HashMap<Short, Object> config) {
        super(callback, config);
    }

    protected void store(byte[] frame, CameraControl.PreviewFrameInfo info, long timestamp) {
        // The entry is recorded before onFrame so that it already exists when processFrame looks
        // it up under this frame's info timestamp.
        this.timestamps.put(Long.valueOf(info.timestamp), Long.valueOf(timestamp));
        onFrame(frame, info);
    }

    @Override
    protected HashMap<Short, Object> processFrame(byte[] frame, CameraControl.PreviewFrameInfo info) {
        HashMap<Short, Object> detectedInfo = new HashMap<>();
        // Removing the entry here means each stored timestamp is used for one frame only.
        long timestamp = this.timestamps.remove(Long.valueOf(info.timestamp)).longValue();
        if (this.timestamps.size() > 0) {
            // Drop entries of frames older than the current one
            Iterator<Map.Entry<Long, Long>> iter = this.timestamps.entrySet().iterator();
            while (iter.hasNext()) {
                // For example, with entries keyed 100, 200 and 300 and this frame at 200, key 200
                // was already removed above and 100 is dropped here, which leaves 300 for a later
                // frame.
                if (iter.next().getKey().longValue() < info.timestamp) {
                    iter.remove();
                }
            }
        }
        // The raw frame, its stored timestamp and its info go into the result under three fixed
        // negative short keys.
        detectedInfo.put((short) -255, frame);
        detectedInfo.put((short) -254, timestamp);
        detectedInfo.put((short) -253, info);
        return detectedInfo;
    }
}
