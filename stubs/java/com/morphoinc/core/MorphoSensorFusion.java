package com.morphoinc.core;

/**
 * Stand-in for the vendor's sensor fusion types: one sensor sample.
 */
public class MorphoSensorFusion {
    public static class SensorData {
        public final long timeStamp;
        public final float[] values;

        public SensorData(long timeStamp, float[] values) {
            this.timeStamp = timeStamp;
            this.values = values.clone();
        }
    }
}
