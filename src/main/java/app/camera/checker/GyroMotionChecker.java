/*
 * Detects device movement after a touch-AE request by integrating gyroscope rates into running
 * angles for each axis. When the touch-AE setting reads true, the current angles are stored as a
 * reference point. Each later gyroscope event compares the new angles with that point; once any
 * axis differs by the tuned threshold or more, the point is dropped and 1 is written to the AF
 * scene sink, while events with no stored point write 0. The threshold comes from UI tuning data
 * through onTuningReady, with 0.1 rad used until then. Events are skipped during a burst and after
 * close, which also unregisters the sensor and the tuning listener and stops the handler thread.
 */
package app.camera.checker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.AtomicDouble;

import logging.Log2;

import app.camera.util.CameraEnvironment;

import app.camera3.FeatureFlags;

import app.tuning.TuningListener;
import app.tuning.TuningScope;
import app.tuning.UITuningController;

import java.util.concurrent.atomic.AtomicBoolean;

import async.CompositeDisposable;
import app.util.Provider;
import common.Releasable;
import observable.Setting;

/**
 * @brief GyroMotionChecker
 *
 */
public class GyroMotionChecker implements  Releasable, TuningListener, SensorEventListener {
    /** log tag */
    private final Log2.LogTag TAG = new Log2.LogTag("GyroMotionChecker");

    private final Provider<Integer> afSceneSink;
    private final boolean debugEnabled;
    private final Object sensorLock = new Object();
    private final SensorManager sensorManager;
    private final Sensor gyroSensor;
    private final Handler handler;
    private final Setting<Boolean> burstSource;
    /**
     * Set from the result of registerListener, so close unregisters only when registration
     * succeeded.
     */
    private boolean sensorRegistered = false;
    /**
     * Zero means there was no previous event, so the next event only records its timestamp instead
     * of integrating over an unknown interval.
     */
    private long lastTimestamp = 0;
    /**
     * Cumulative angle in radians around each axis since construction; it is never reset, so only
     * the difference from the stored reference point matters.
     */
    private AtomicDouble radianFilterX = new AtomicDouble(0.0);
    private AtomicDouble radianFilterY = new AtomicDouble(0.0);
    private AtomicDouble radianFilterZ = new AtomicDouble(0.0);
    /**
     * Read in onSensorChanged only after thresholdReady is true; before that a 0.1 rad default is
     * used.
     */
    private float radianOffsetThreshold;
    /**
     * Reference angles captured at the latest touch-AE trigger; guarded by sensorLock and cleared
     * once movement past the threshold is reported.
     */
    private RadianPoint pendingTouchPoint = null;
    private final CompositeDisposable closeables = new CompositeDisposable();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicBoolean thresholdReady = new AtomicBoolean(false);

    /**
     * constructor
     *
     * @param afSceneSink    AfSceneSink output
     * @param touchAeSetting TouchAe Setting
     * @param burstSource    Burst Source
     */
    public GyroMotionChecker(Provider<Integer> afSceneSink,
                             final Setting<Boolean> touchAeSetting,
                             Setting<Boolean> burstSource) {
        this.afSceneSink = afSceneSink;
        this.burstSource = burstSource;
        debugEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG");

        // Runs on the thread that changes the setting; every notification with the setting true
        // overwrites the reference point, so the comparison starts from the latest touch.
        closeables.add(touchAeSetting.addListener(new Runnable() {
            @Override
            public void run() {
                boolean bClosed;
                synchronized (closed) {
                    bClosed = closed.get();
                }

                if (bClosed) {
                    return;
                }

                if (touchAeSetting.get()) {
                    // Keep store latest RadianXYZ
                    synchronized (sensorLock) {
                        float radianX, radianY, radianZ;
                        synchronized (radianFilterX) {
                            radianX = (float)radianFilterX.floatValue();
                        }
                        synchronized (radianFilterY) {
                            radianY = (float)radianFilterY.floatValue();
                        }
                        synchronized (radianFilterZ) {
                            radianZ = (float)radianFilterZ.floatValue();
                        }
                        pendingTouchPoint = new RadianPoint(radianX, radianY, radianZ);

                        if (debugEnabled) {
                            Log2.info(TAG, "keep mTouchAeRadianPoint = " +
                                    pendingTouchPoint);
                        }
                    }
                }
            }
        }, MoreExecutors.directExecutor()));

        CameraEnvironment env = CameraEnvironment.getInstance();
        sensorManager = env.getSensorManager();
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Started here and stopped in close by quitting its looper.
        final HandlerThread thread = new HandlerThread("GyroMotionChecker");
        thread.start();

        handler = new Handler(thread.getLooper());
        if (gyroSensor != null) {
            // With no gyroscope present no events arrive and sensorRegistered stays false.
            sensorRegistered = sensorManager.registerListener(
                    this,
                    gyroSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        final UITuningController controller = UITuningController.getInstance();
        controller.addListener(this);
    }

    @Override
    public void onTuningReady(TuningScope scope) {
        Log2.info(TAG, "onTuningDataUpdated: " + scope);

        // Load Tuning Threshold
        UITuningController controller = UITuningController.getInstance();
        // When UI tuning is not ready the 0.1 default is kept, yet thresholdReady is still set, so
        // that value counts as loaded.
        if (!controller.isReady()) {
            Log2.e(TAG, "Load UI Tuning Data error, please check.");
            radianOffsetThreshold = 0.1f;
        } else {
            Log2.info(TAG, "Load UI Tuning Data Success.");
            radianOffsetThreshold = controller.getUiTuning().taeRadianOffsetThreshold;
        }
        synchronized (thresholdReady) {
            thresholdReady.set(true);
        }
        Log2.info(TAG, "mTouchAeRadianOffsetThreshold: " + radianOffsetThreshold);
    }

    @Override
    public void close() {
        synchronized (closed) {
            closed.set(true);
        }
        closeables.close();

        UITuningController controller = UITuningController.getInstance();
        controller.removeListener(this);

        // Unregisters only when registration succeeded; resetting the flag keeps a second close
        // from unregistering again.
        if (gyroSensor != null && sensorRegistered) {
            sensorManager.unregisterListener(this, gyroSensor);
            sensorRegistered = false;
        }
        if (handler != null) {
            // Pending messages are dropped before quitSafely, so the handler thread ends without
            // running them.
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quitSafely();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean bClosed;
        synchronized (closed) {
            bClosed = closed.get();
        }

        if (bClosed) {
            return;
        }

        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            Log2.e(TAG, String.format("Unexpected sensor type %s", event.sensor.getName()));
            return;
        }

        // While a burst runs, events are dropped and lastTimestamp is cleared, so the first event
        // after the burst only records its timestamp.
        boolean ignoreChange = burstSource.get();
        if (ignoreChange) {
            Log2.warn(TAG, "Ignore SensorEvent since burst is running.");
            lastTimestamp = 0;
            return;
        }

        if (lastTimestamp != 0) {
            // nanoseconds to seconds
            final float dT = (event.timestamp - lastTimestamp) * 1e-9f;

            // get instantaneous X,Y,Z rotation speeds in rad/s
            float radianDeltaX = event.values[0];
            float radianDeltaY = event.values[1];
            float radianDeltaZ = event.values[2];

            // Delta Radian
            float radianX = 0;
            synchronized (radianFilterX) {
                radianX = (float)radianFilterX.addAndGet(radianDeltaX * dT);
            }
            float radianY = 0;
            synchronized (radianFilterY) {
                radianY = (float)radianFilterY.addAndGet(radianDeltaY * dT);
            }
            float radianZ = 0;
            synchronized (radianFilterZ) {
                radianZ = (float)radianFilterZ.addAndGet(radianDeltaZ * dT);
            }

            // Get old point
            RadianPoint touchAeRadianPoint = null;
            // Copied under sensorLock so the comparison works on a stable snapshot while the touch
            // listener may replace the point.
            synchronized (sensorLock) {
                if (pendingTouchPoint != null) {
                    touchAeRadianPoint = new RadianPoint(pendingTouchPoint);
                }
            }

            // Compare with old point
            if (touchAeRadianPoint != null) {
                // Check tuning state
                boolean ready = false;
                synchronized (thresholdReady) {
                    ready = thresholdReady.get();
                }
                // Default used until onTuningReady has run.
                float threshold = 0.1f;
                if (ready) {
                    threshold = radianOffsetThreshold;
                }

                // Check radian offset bigger or smaller than threshold
                if (Math.abs(touchAeRadianPoint.radianX - radianX) >= threshold
                        || Math.abs(touchAeRadianPoint.radianY - radianY) >= threshold
                        || Math.abs(touchAeRadianPoint.radianZ - radianZ) >= threshold) {
                    // With threshold 0.1 and a stored X of 0.30, a current X of 0.41 differs by
                    // 0.11 and triggers; Y and Z are tested the same way, and any one axis is
                    // enough. Clearing the point means one touch leads to at most one 1 written to
                    // the sink.
                    synchronized (sensorLock) {
                        // clear old point, do not compare again
                        pendingTouchPoint = null;
                    }
                    // device position changed, notify AfSceneChanged
                    afSceneSink.update(1);
                    Log2.info(TAG, "notify AfSceneChanged.");
                }

                if (debugEnabled) {
                    Log2.info(TAG, "onSensorChanged = "
                            + event.sensor.getType()
                            + ", touchAeRadianPoint = "
                            + touchAeRadianPoint
                            + ", radianX = "
                            + radianX
                            + ", radianY = "
                            + radianY
                            + ", radianZ = "
                            + radianZ
                            + ", tae_radian_offset_threshold = "
                            + threshold);
                }
            } else {
                // Without a stored point every event writes 0; with a point that has not moved
                // enough nothing is written, so the sink keeps its prior value.
                afSceneSink.update(0);
            }
        }
        // remember current timestamp
        lastTimestamp = event.timestamp;
    }

    /**
     * @brief RadianPoint
     *
     */
    class RadianPoint {
        /**
         * Angles in radians around X, Y and Z, matching the cumulative filter values at the moment
         * of capture.
         */
        public float radianX, radianY, radianZ;

        public RadianPoint(float x, float y, float z) {
            radianX = x;
            radianY = y;
            radianZ = z;
        }

        /**
         * Copy constructor used to snapshot the shared pending point.
         */
        public RadianPoint(RadianPoint p) {
            radianX = p.radianX;
            radianY = p.radianY;
            radianZ = p.radianZ;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RadianPoint point = (RadianPoint) o;
            // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f, unlike ==.
            if (Float.compare(point.radianX, radianX) != 0) return false;
            if (Float.compare(point.radianY, radianY) != 0) return false;
            return Float.compare(point.radianZ, radianZ) == 0;
        }

        @Override
        public String toString() {
            // Format used in the debug logs: Point3DF(x, y, z).
            StringBuilder sb = new StringBuilder();
            sb.append("Point3DF(");
            sb.append(radianX);
            sb.append(", ");
            sb.append(radianY);
            sb.append(", ");
            sb.append(radianZ);
            sb.append(")");

            return sb.toString();
        }
    }
}
