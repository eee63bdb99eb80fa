/*
 * Integrates the gyroscope's rate about one axis over event time in nanoseconds, and reports a
 * round once that turn plus the view angle reaches 360 degrees.
 */
package com.morphoinc.app.panoramagp3;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Stand-in for the vendor's gyroscope round detector: adds up the gyroscope's turn about the
 * device's y axis (orientation 0) or x axis (orientation 1) since the start.
 */
public class GyroscopeRoundDetector extends RoundDetector {
    private boolean tracking;
    private int axis;
    private float viewAngle;
    private long lastTimestamp;
    private double degrees;

    @Override
    public synchronized void setStartPosition(int displayRotation, int orientation, float viewAngleX, float viewAngleY,
                                              boolean start) {
        axis = orientation == 0 ? 1 : 0;
        viewAngle = orientation == 0 ? viewAngleX : viewAngleY;
        degrees = 0;
        lastTimestamp = 0;
        tracking = start;
    }

    @Override
    public synchronized boolean detect() {
        return tracking && Math.abs(degrees) + viewAngle >= 360;
    }

    @Override
    public synchronized double currentDegree0Base() {
        return Math.abs(degrees);
    }

    @Override
    public synchronized void stop() {
        tracking = false;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (!tracking || event.sensor == null || event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            return;
        }
        if (lastTimestamp != 0) {
            degrees += Math.toDegrees(event.values[axis]) * (event.timestamp - lastTimestamp) / 1e9;
        }
        lastTimestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
