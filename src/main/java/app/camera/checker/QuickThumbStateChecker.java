/*
 * Decides whether a quick thumbnail is allowed and publishes that to quickThumbnailReady only when
 * the answer changes. The answer is true when the device is stable and the current lux lies inside
 * a tuned range. Stability comes from integrating gyroscope samples into per-axis angles and
 * needing five samples in a row within a threshold of an anchor point. Changes in illumination and
 * stability both call evaluateQuickThumb on the notifying thread. Nothing is evaluated and no
 * gyroscope samples are used until a HMD_UI tuning callback sets readyFlag, and samples also need
 * the stable-detect tuning flag.
 */
package app.camera.checker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Range;

import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.MoreExecutors;

import logging.Log2;

import app.tuning.TuningListener;
import app.tuning.TuningScope;
import app.tuning.UITuningController;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.util.CameraEnvironment;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import common.Releasable;
import observable.Setting;

public class QuickThumbStateChecker implements Releasable, TuningListener, SensorEventListener {
    private final Log2.LogTag logTag = new Log2.LogTag("QThumbStateChecker");
    private final BooleanValueProvider<Boolean> quickThumbnailReady;
    private final Setting<Float> luxSource;
    private final CompositeDisposable taskQueue;
    /**
     * Starts true and is changed only in onSensorChanged, so with no gyroscope or stable detection
     * turned off, the lux range alone decides.
     */
    private final BooleanValueProvider<Boolean> stableState;
    private final AtomicBoolean closedFlag;
    private final AtomicBoolean readyFlag;
    private final String cameraId;
    private final String sensorType;
    /**
     * Until tuning arrives, every lux from zero up is accepted; Range.contains includes both ends.
     */
    private Range<Double> luxRange = new Range<Double>(0.0, Double.MAX_VALUE);
    private boolean registered = false;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    /**
     * Largest per-axis change in integrated angle, in radians since the gyroscope reports rad/s,
     * that still counts as still; replaced from tuning.
     */
    private float threshold = 0.1f;
    /**
     * A value of 0 means no earlier sample, so the first processed event only records its time.
     */
    private long lastTimestamp = 0;
    /**
     * Running integrated angle for each axis since construction; these are never reset.
     */
    private AtomicDouble filterX = new AtomicDouble((double) 0);
    private AtomicDouble filterY = new AtomicDouble((double) 0);
    private AtomicDouble filterZ = new AtomicDouble((double) 0);
    /**
     * Anchor for the stability check; it moves only when a sample leaves the threshold.
     */
    private Point3D lastPoint = null;
    private int stableCount = 0;
    private AtomicBoolean stableDetectFlag = new AtomicBoolean(false);

    public QuickThumbStateChecker(String cameraId, String sensorType,
            Setting<Float> illuminationSource, BooleanValueProvider<Boolean> quickThumbnailReady) {
        Log2.info(logTag, "init E");
        this.cameraId = cameraId;
        this.sensorType = sensorType;
        this.luxSource = illuminationSource;
        this.quickThumbnailReady = quickThumbnailReady;

        sensorManager = CameraEnvironment.getInstance().getSensorManager();
        // With no gyroscope present, the listener is never registered and stableState stays true.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        closedFlag = new AtomicBoolean(false);
        readyFlag = new AtomicBoolean(false);

        stableState = new BooleanValueProvider<>(true);
        taskQueue = new CompositeDisposable();
        Runnable triggerObserver = () -> evaluateQuickThumb();
        taskQueue.add(illuminationSource.addListener(triggerObserver, MoreExecutors.directExecutor()));
        taskQueue.add(stableState.addListener(triggerObserver, MoreExecutors.directExecutor()));

        if (sensor != null) {
            registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        UITuningController.getInstance().addListener(this);
        Log2.info(logTag, "init X");
    }

    private void evaluateQuickThumb() {
        boolean ready = false;
        synchronized (readyFlag) {
            ready = readyFlag.get();
        }
        if (!ready) {
            return;
        }
        boolean canQuickThumb = false;
        // Both conditions are read fresh on each call, so a lux change alone can flip the answer.
        if (stableState.get() && luxRange.contains((double) luxSource.get())) {
            canQuickThumb = true;
        }
        // The value is written only on change, so quickThumbnailReady observers fire once per transition.
        if (quickThumbnailReady.get() != canQuickThumb) {
            quickThumbnailReady.update(canQuickThumb);
            Log2.info(logTag, "allQuickThumbnailNow = " + canQuickThumb);
        }
    }

    @Override
    public void onTuningReady(TuningScope scope) {
        Log2.info(logTag, "onTuningDataUpdated: " + scope);
        switch (scope) {
            case HMD_UI: {
                if (UITuningController.getInstance().isReady()) {
                    threshold = UITuningController.getInstance().getUiTuning().taeRadianOffsetThreshold;
                    Double[] range = UITuningController.getInstance().getUiTuning().getQuickThumbLuxRange(cameraId, sensorType);
                    Log2.info(logTag, "quick_thumb_lux_range = " + Arrays.toString(range));
                    // Anything other than a two-element array keeps the previous range. A lower
                    // bound above the upper one makes the Range constructor throw.
                    if (range != null && range.length == 2) {
                        luxRange = new Range<Double>(range[0], range[1]);
                    } else {
                        Log2.e(logTag, "quick_thumb_lux_range is not valid, please check.");
                    }

                    boolean enableStableDetect = UITuningController.getInstance().getUiTuning().isQuickThumbStableDetect(cameraId, sensorType);
                    synchronized (stableDetectFlag) {
                        stableDetectFlag.set(enableStableDetect);
                    }
                    Log2.info(logTag, "quick_thumb_stable_detect = " + enableStableDetect);

                    // Set last, so any evaluation that sees ready also sees the new range and
                    // stable-detect flag.
                    synchronized (readyFlag) {
                        readyFlag.set(true);
                    }
                } else {
                    // On a failed load, readyFlag is left as it was; only the threshold falls back
                    // to 0.1.
                    threshold = 0.1f;
                    Log2.e(logTag, "HMD_UI load fail, please check.");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean ready = false;
        synchronized (readyFlag) {
            ready = readyFlag.get();
        }
        if (!ready) {
            return;
        }
        boolean needGryoDetect = true;
        synchronized (stableDetectFlag) {
            needGryoDetect = stableDetectFlag.get();
        }
        if(!needGryoDetect){
            return;
        }
        // When any gate returns early, lastTimestamp is not updated, so the next processed event's
        // interval spans the whole gap.
        synchronized (closedFlag) {
            if (closedFlag.get()) {
                return;
            }
        }

        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            Log2.e(logTag, String.format("Unexpected sensor type %s", event.sensor.getName()));
            return;
        }

        if (lastTimestamp != 0) {
            // Integrate angular velocity over the elapsed time in seconds
            final float dT = (event.timestamp - lastTimestamp) * 1e-9f;
            float sampleX = event.values[0];
            float sampleY = event.values[1];
            float sampleZ = event.values[2];
            float gyroX = 0.0f;
            float gyroY = 0.0f;
            float gyroZ = 0.0f;
            synchronized (filterX) {
                gyroX = (float) filterX.addAndGet(sampleX * dT);
            }
            synchronized (filterY) {
                gyroY = (float) filterY.addAndGet(sampleY * dT);
            }
            synchronized (filterZ) {
                gyroZ = (float) filterZ.addAndGet(sampleZ * dT);
            }

            Point3D currentPoint = new Point3D(gyroX, gyroY, gyroZ);

            boolean isStable = false;
            if (lastPoint != null) {
                // Each axis is compared with the anchor, not with the previous sample, so slow
                // drift adds up. With a threshold of 0.1 and the anchor x at 0.00, samples at
                // 0.02, 0.05, 0.07, 0.08 and 0.09 reach a count of 5 and count as stable; a sample
                // at 0.12 moves the anchor there and resets the count.
                if (Math.abs(currentPoint.x - lastPoint.x) < threshold &&
                        Math.abs(currentPoint.y - lastPoint.y) < threshold &&
                        Math.abs(currentPoint.z - lastPoint.z) < threshold) {
                    if (stableCount <= Integer.MAX_VALUE) {
                        stableCount++;
                    }
                    if (stableCount >= 5) {
                        isStable = true;
                    }
                } else {
                    lastPoint = currentPoint;
                    stableCount = 0;
                }
            } else {
                lastPoint = currentPoint;
                stableCount = 0;
            }
            // Publishing only on change fires the stableState listener, which re-runs
            // evaluateQuickThumb, once per transition.
            if (stableState.get() != isStable) {
                stableState.update(isStable);
                Log2.info(logTag, "isDeviceStable = " + isStable);
            }
        }
        lastTimestamp = event.timestamp;
    }

    @Override
    public void close() {
        Log2.info(logTag, "close E");
        synchronized (closedFlag) {
            closedFlag.set(true);
        }
        taskQueue.close();
        UITuningController.getInstance().removeListener(this);
        if (sensor != null && registered) {
            sensorManager.unregisterListener(this, sensor);
            registered = false;
        }
        Log2.info(logTag, "close X");
    }

    class Point3D {
        public float x, y, z;

        public Point3D(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Point3D point3D = (Point3D) obj;
            if (Float.compare(point3D.x, x) != 0) {
                return false;
            }
            if (Float.compare(point3D.y, y) != 0) {
                return false;
            }
            return Float.compare(point3D.z, z) == 0;
        }

        @Override
        public String toString() {
            return "Point3DF(" + x + ", " + y + ", " + z + ")";
        }
    }
}
