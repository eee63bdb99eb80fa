package com.morphoinc.app.panoramagp3;

import android.hardware.SensorEventListener;

/**
 * Stand-in for the vendor's panorama round detector: tells when a sweep has gone all the way
 * round.
 */
public abstract class RoundDetector implements SensorEventListener {
    /**
     * Starts tracking from the current position (when start is true). orientation 0 sweeps across
     * the view's width, 1 across its height; viewAngleX and viewAngleY are the view's angles in
     * degrees.
     */
    public abstract void setStartPosition(int displayRotation, int orientation, float viewAngleX, float viewAngleY,
                                          boolean start);

    /** True once the sweep plus the view's angle covers 360 degrees. */
    public abstract boolean detect();

    /** Degrees swept since the start. */
    public abstract double currentDegree0Base();

    public abstract void stop();
}
