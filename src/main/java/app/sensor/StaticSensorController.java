/*
 * Watches motion sensors while the camera session is STOPPED and tells a StateListener when a
 * boolean state turns on or off. The first sensor (accelerometer by default) turns it on after
 * enough nearly unchanged samples, and the second (gyroscope by default) turns it off when samples
 * change. Tuning comes from UITuningController, either at construction or later through
 * onTuningReady. Loading it picks the sensors, builds one SensorSampleFilter per sensor and marks
 * the controller ready. activate registers for sensor events only once the controller is ready,
 * and a static active flag lets an earlier activate request take effect when tuning arrives.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import app.camera.util.CameraEnvironment;
import app.camera2.CameraControl;
import app.camera3.FeatureFlags;
import observable.BooleanValueProvider;
import common.Releasable;
import logging.Log2;
import app.tuning.TuningListener;
import app.tuning.TuningScope;
import app.tuning.UITuningController;

import com.android.camera.ui.UITuningParams;

public class StaticSensorController implements Releasable, SensorEventListener, TuningListener {

    private static final Log2.LogTag LOG = new Log2.LogTag("StaticSensor");
    /**
     * Shared by all instances and changed under the class lock; loadTuningParams reads it to
     * re-run activate after tuning arrives.
     */
    private static Boolean active = false;

    /**
     * Index 0 is the enter sensor and index 1 the leave sensor; either may be null, and both may
     * be the same object.
     */
    private final Sensor[] sensors;
    private final long[] lastSampleTimes = new long[2]; // last accepted sample time per sensor, used for throttling.

    /**
     * The first sample is compared against the zero-filled accelValues copied in on that event,
     * not against these ones.
     */
    private final float[] previousAccel = {1, 1, 1};
    private final float[] accelValues = new float[3];

    private final float[] previousGyro = {1, 1, 1};
    private final float[] gyroValues = new float[3];

    /**
     * Detection runs only while this reports STOPPED; in any other state the counters are reset.
     */
    private final BooleanValueProvider<CameraControl.SessionState> captureStateSource;

    /**
     * Same indexing as sensors; an entry exists only when its sensor was found.
     */
    private final SensorSampleFilter[] filters;

    private final SensorManager sensorManager;

    /**
     * Last state reported to the listener; changes only while a listener is set.
     */
    private boolean capturing = false;
    /**
     * Counts consecutive low-change enter samples; on the leave path it counts small-change gyro
     * samples instead.
     */
    private int enterCount = 0;
    /**
     * Counts enter samples in the tolerance band; reaching enterTolerantCount resets the progress
     * toward entering.
     */
    private int leaveCount = 0;
    /**
     * Set once tuning is loaded; activate does nothing to the sensor manager before that.
     */
    private boolean ready = false;
    private boolean registered = false;
    private StateListener listener;
    private TuningParams tuningParams;

    /**
     * If tuning is not ready yet, registration as a tuning listener defers loading until
     * onTuningReady.
     */
    public StaticSensorController(BooleanValueProvider<CameraControl.SessionState> captureStateSource) {
        this.sensors = new Sensor[2];
        this.filters = new SensorSampleFilter[2];
        this.captureStateSource = captureStateSource;
        this.sensorManager = CameraEnvironment.getInstance().getSensorManager();

        if (UITuningController.getInstance().isReady()) {
            loadTuningParams();
        } else {
            UITuningController.getInstance().addListener(this);
        }
    }

    /**
     * Only "accelerometer" and "gyro" are recognised; any other name, or a missing sensor manager,
     * gives null.
     */
    private Sensor findSensor(String sensorName) {
        if (sensorManager == null) {
            return null;
        }
        Sensor sensor = null;
        if ("accelerometer".equals(sensorName)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } else if ("gyro".equals(sensorName)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }

        return sensor;
    }

    private void loadTuningParams() {
        UITuningParams.StaticSensorParamV2 tuning = UITuningController.getInstance().getOverlayTuning();
        if (tuning == null) {
            // Without an overlay the whole parameter set comes from the controller's sensor
            // tuning, and the per-sensor selection below is skipped.
            tuningParams = UITuningController.getInstance().getSensorTuning();
        } else {
            this.tuningParams = new TuningParams();
            tuningParams.enterSensorType = tuning.enterSensorType;
            tuningParams.leaveSensorType = tuning.leaveSensorType;
        }

        // Sensors must be resolved before selection, because matching uses the chosen sensor's
        // name.
        prepareSensors();

        // Pick the parameters matching the sensor name, falling back to "default".
        UITuningParams.StaticSensorParamV2.TuningParams paramItem = null;
        if (tuning != null) {
            // The first entry whose name is a prefix of the sensor name wins and stops the search.
            // A "default" entry is kept only until such a match appears. For example, [default, X]
            // with a sensor named "X…" ends with X.
            for (UITuningParams.StaticSensorParamV2.TuningParams param : tuning.enterParams) {
                if (sensors[0] != null && sensors[0].getName().startsWith(param.name)) {
                    paramItem = param;
                    break;
                } else if (param.name.equals("default")) {
                    paramItem = param;
                }
            }
        }

        if (paramItem != null) {
            tuningParams.enterThresholdCount = paramItem.thresholdCount;
            tuningParams.enterTolerantCount = paramItem.tolerantCount;
            tuningParams.enterTolerant = paramItem.tolerant;
            tuningParams.enterThreshold = paramItem.threshold;
        }

        paramItem = null;
        if (tuning != null) {
            for (UITuningParams.StaticSensorParamV2.TuningParams param : tuning.leaveParams) {
                if (sensors[1] != null && sensors[1].getName().startsWith(param.name)) {
                    paramItem = param;
                    break;
                } else if (param.name.equals("default")) {
                    paramItem = param;
                }
            }
        }

        // The leave side has no tolerant count; its small-change samples are limited by
        // leaveThresholdCount alone.
        if (paramItem != null) {
            tuningParams.leaveThresholdCount = paramItem.thresholdCount;
            tuningParams.leaveTolerant = paramItem.tolerant;
            tuningParams.leaveThreshold = paramItem.threshold;
        }

        Log2.debug(LOG, "loadTuningParam " + this.tuningParams);

        if (sensors[0] != null) {
            // The tag, the sensor type plus -E or -X, only labels debug log lines.
            filters[0] = new SensorSampleFilter(tuningParams.enterThreshold, tuningParams.enterTolerant, (tuningParams.enterSensorType + "-E\t"));
        }
        if (sensors[1] != null) {
            filters[1] = new SensorSampleFilter(tuningParams.leaveThreshold, tuningParams.leaveTolerant, (tuningParams.leaveSensorType + "-X\t"));
        }

        ready = true;

        // Replays an activate call that happened before tuning was loaded.
        if (active) {
            activate();
        }
    }

    private void prepareSensors() {
        sensors[0] = findSensor(tuningParams.enterSensorType);
        // When both roles use the same type they share one Sensor object, so activate registers it
        // only once.
        if (sensors[0] != null &&
                tuningParams.enterSensorType.equals(tuningParams.leaveSensorType)) {
            sensors[1] = sensors[0];
        } else {
            sensors[1] = findSensor(tuningParams.leaveSensorType);
        }

        Log2.info(LOG, "prepareSensor " + sensors[0] + ", " + sensors[1]);
    }

    @Override
    public void onTuningReady(TuningScope scope) {
        // Tuning of other scopes is ignored.
        if (scope == TuningScope.HMD_UI) {
            loadTuningParams();
        }
    }

    /**
     * Stops sensor events and tuning callbacks; unlike deactivate it neither clears the static
     * active flag nor reports a state change.
     */
    @Override
    public void close() {
        if (registered) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception ex) {
                Log2.error(LOG, "Failed to unregister.", ex);
            }
            registered = false;
        }
        UITuningController.getInstance().removeListener(this);
    }

    /**
     * Clearing active under the class lock keeps a later loadTuningParams from registering again;
     * a true state is reported as false.
     */
    public void deactivate() {
        synchronized (StaticSensorController.class) {
            active = false;
            if (registered) {
                try {
                    sensorManager.unregisterListener(this);
                } catch (Exception ex) {
                    Log2.error(LOG, "Failed to unregister.", ex);
                }
                registered = false;
            }

            if (capturing) {
                capturing = false;
                if (listener != null) {
                    listener.onStateChanged(false);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each sensor is throttled to one accepted sample per 140 ms, and the previous accepted
        // sample is kept for comparison.
        long now = System.currentTimeMillis();
        if (event.sensor == sensors[0]) {
            // ignore if last sample return in 140ms.
            if (now - lastSampleTimes[0] < 140) return;
            lastSampleTimes[0] = now;
            System.arraycopy(accelValues, 0, previousAccel, 0, accelValues.length);
            System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
        }

        // When one sensor fills both roles, the same event passes both blocks and updates both
        // value pairs.
        if (event.sensor == sensors[1]) {
            if (now - lastSampleTimes[1] < 140) return;
            lastSampleTimes[1] = now;
            System.arraycopy(gyroValues, 0, previousGyro, 0, gyroValues.length);
            System.arraycopy(event.values, 0, gyroValues, 0, event.values.length);
        }

        CameraControl.SessionState cState = captureStateSource.get();
        if (cState == CameraControl.SessionState.STOPPED) {
            boolean wasCapturing = capturing;
            boolean nowCapturing = wasCapturing;
            // Filter scores: 0 means all three axes changed less than the threshold, 1 to 3 means
            // some axes fell in the tolerance band, 4 or more means an axis moved past tolerant.
            // With defaults 0.005 and 0.01, changes (0.002, 0.007, 0.001) score 1.
            if (!wasCapturing && event.sensor == sensors[0]) {
                // check previous sensor state.
                int diff = filters[0].compare(accelValues, previousAccel);
                if (diff < 1) {
                    enterCount++;
                    // With the default of 5, five consecutive score-0 samples turn the state on.
                    if (enterCount == tuningParams.enterThresholdCount) {
                        nowCapturing = true;
                        enterCount = 0;
                        leaveCount = 0;
                    }
                } else if (diff < 4) {
                    leaveCount++;
                    // With the default of 3, three tolerance-band samples discard the progress
                    // toward entering.
                    if (leaveCount == tuningParams.enterTolerantCount) {
                        enterCount = 0;
                        leaveCount = 0;
                    }
                    return;
                } else {
                    enterCount = 0;
                    leaveCount = 0;
                    return;
                }
            } else if (wasCapturing && event.sensor == sensors[1]) {
                int diff = filters[1].compare(gyroValues, previousGyro);
                if (diff < 1) { // no deep tolerant
                    enterCount = 0;
                    return;
                } else if (diff < 4) { // light tolerant
                    enterCount++;
                    if (enterCount < tuningParams.leaveThresholdCount) {
                        return;
                    }
                }
                nowCapturing = false;
                enterCount = 0;
            }

            // Without a listener, capturing is left unchanged, so the same transition is evaluated
            // again on later samples.
            if (listener != null && nowCapturing != capturing) {
                capturing = nowCapturing;
                listener.onStateChanged(nowCapturing);
            }
        } else {
            // Any other session state resets both counters, so detection restarts from zero
            // afterwards.
            Log2.info(LOG, "Skip onSensorChanged by capture state " + cState);
            enterCount = 0;
            leaveCount = 0;
        }

    }

    public void activate() {
        synchronized (StaticSensorController.class) {
            active = true;
            // registered becomes true once registration has been attempted, so repeated calls do
            // not register twice.
            if (!registered && ready && sensorManager != null) {
                if (sensors[0] != null) {
                    try {
                        sensorManager.registerListener(this, sensors[0], SensorManager.SENSOR_DELAY_NORMAL);
                    } catch (Exception ex) {
                        Log2.error(LOG, "Failed to register enter sensor. " + tuningParams.enterSensorType, ex);
                    }
                }

                if (sensors[1] != null && sensors[1] != sensors[0]) {
                    try {
                        sensorManager.registerListener(this, sensors[1], SensorManager.SENSOR_DELAY_NORMAL);
                    } catch (Exception ex) {
                        Log2.error(LOG, "Failed to register leave sensor. " + tuningParams.leaveSensorType, ex);
                    }
                }

                registered = true;
            }
        }
    }

    /**
     * The new listener immediately receives the current state.
     */
    public void setListener(StateListener listener) {
        this.listener = listener;
        if (listener != null) listener.onStateChanged(capturing);
    }

    public interface StateListener {
        void onStateChanged(boolean swaying);
    }

    /**
     * Defaults used when an overlay tuning is present; the overlay then replaces the sensor types
     * and any matched thresholds.
     */
    public static class TuningParams {
        public String enterSensorType = "accelerometer";
        public String leaveSensorType = "gyro";
        public int enterThresholdCount = 5;
        public int enterTolerantCount = 3;
        public float enterThreshold = 0.005f;
        public float enterTolerant = 0.01f;

        public int leaveThresholdCount = 5;
        public float leaveThreshold = 0.001f;
        public float leaveTolerant = 0.01f;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("StaticSensorTuningParam {\n")
                    .append("\tENTER (").append(enterSensorType)
                    .append(", threshold: ").append(enterThreshold)
                    .append(", tolerant: ").append(enterTolerant)
                    .append(", thresholdCount: ").append(enterThresholdCount)
                    .append(", tolerantCount: ").append(enterTolerantCount)
                    .append("),\n")
                    .append("\tLEAVE (").append(leaveSensorType)
                    .append(", threshold: ").append(leaveThreshold)
                    .append(", tolerant: ").append(leaveTolerant)
                    .append(", thresholdCount: ").append(leaveThresholdCount)
                    .append(")")
                    .append("}");
            return builder.toString();
        }
    }

    /**
     * Scores how much a three-axis sample changed from the previous one, per axis against two
     * limits.
     */
    private static class SensorSampleFilter {
        private final String tag;
        private float threshold;
        private float tolerant;
        private final boolean DEBUG = FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_URANUS_SIMULATION");

        public SensorSampleFilter(float threshold, float tolerant, String tag) {
            this.threshold = threshold;
            this.tolerant = tolerant;
            this.tag = tag;
        }

        /**
         * Absolute change below threshold scores 0, below tolerant scores 1, otherwise 4.
         */
        private int classify(float a, float b) {
            float diff = Math.abs(a - b);
            if (diff < this.threshold) return 0;
            if (diff < this.tolerant) return 1;
            return 4;
        }

        /**
         * Change multiplied by 1000, used only in the debug log line.
         */
        private float diffScaled(float a, float b) {
            return Math.abs(a - b) * 1000;
        }

        /**
         * Sum over three axes: a total under 1 means none changed, 1 to 3 means only
         * tolerance-band changes, 4 or more means at least one large change.
         */
        public int compare(float[] accel, float[] lastAccel) {
            int sum = classify(accel[0], lastAccel[0]) +
                    classify(accel[1], lastAccel[1]) +
                    classify(accel[2], lastAccel[2]);
            if (DEBUG) {
                Log.d("StaticSensor", String.format("%s %d\t\t%02.2f,  %02.2f,  %02.2f", tag, sum,
                        diffScaled(accel[0], lastAccel[0]), diffScaled(accel[1], lastAccel[1]), diffScaled(accel[2], lastAccel[2])));
            }

            return sum;
        }
    }

}
