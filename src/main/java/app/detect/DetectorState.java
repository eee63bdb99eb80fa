/*
 * Holds an integer detector state and a released flag, each read and written under this object's
 * monitor. setState logs a change in binary, then wakes every thread waiting on the monitor.
 */
package app.detect;

import logging.Log2;

public abstract class DetectorState {
    private static final Log2.LogTag LOG = new Log2.LogTag("DetectorState");
    private int state;
    private boolean released;

    public DetectorState(int initState) {
        setState(initState);
        this.released = false;
    }

    public synchronized int getState() {
        return this.state;
    }

    public synchronized void release() {
        this.released = true;
    }

    public synchronized boolean isReleased() {
        return this.released;
    }

    public synchronized void setState(int newState) {
        if (this.state != newState) {
            Log2.info(LOG, "setState - state = " + Integer.toBinaryString(newState));
        }
        this.state = newState;
        // notifyAll runs even when the value did not change.
        notifyAll();
    }
}
