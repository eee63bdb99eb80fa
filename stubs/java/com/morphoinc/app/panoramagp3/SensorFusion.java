package com.morphoinc.app.panoramagp3;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.morphoinc.core.MorphoSensorFusion;

import java.util.ArrayList;

/**
 * Stand-in for the vendor's panorama sensor fusion: settings are taken (0 = done), and the
 * gyroscope samples it receives are stocked for the panorama engine until cleared.
 */
public class SensorFusion implements SensorEventListener {
    private final ArrayList<ArrayList<MorphoSensorFusion.SensorData>> stock = new ArrayList<>();

    public SensorFusion(boolean useStock) {
        stock.add(new ArrayList<>());
    }

    public int setMode(int mode) {
        return 0;
    }

    public int setOffsetMode(int mode) {
        return 0;
    }

    public int setAppState(int state) {
        return 0;
    }

    public int setRotation(int rotation) {
        return 0;
    }

    public void setCalibrated(boolean calibrated) {
    }

    /** No fused matrix is computed; the arrays given are left as they are. */
    public synchronized int getSensorMatrix(double[] gyroscope, double[] rotationVector, double[] accelerometer,
                                            int[] time) {
        return 0;
    }

    /** Index 0 holds the gyroscope samples. */
    public synchronized ArrayList<ArrayList<MorphoSensorFusion.SensorData>> getStockData() {
        ArrayList<ArrayList<MorphoSensorFusion.SensorData>> copy = new ArrayList<>();
        copy.add(new ArrayList<>(stock.get(0)));
        return copy;
    }

    public synchronized void clearStockData() {
        stock.get(0).clear();
    }

    public void clearSensorData() {
        clearStockData();
    }

    public void release() {
        clearStockData();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            stock.get(0).add(new MorphoSensorFusion.SensorData(event.timestamp, event.values));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
