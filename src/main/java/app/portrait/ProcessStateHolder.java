/*
 * Holds an integer state and a finished flag behind the object's monitor. setState logs changes in
 * binary and wakes all threads waiting on this object.
 */
package app.portrait;

import logging.Log2;

public abstract class ProcessStateHolder {
    private static final Log2.LogTag logger = new Log2.LogTag("ProcessState");

    private int state;
    private boolean finished;

    public ProcessStateHolder(int state) {
        setState(state);
        finished = false;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void finish() {
        finished = true;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    /**
     * Logs only real changes, but notifies on every call, even for the same state.
     */
    public synchronized void setState(int state) {
        if (this.state != state) {
            Log2.info(logger, "setState - state = " + Integer.toBinaryString(state));
        }
        this.state = state;
        notifyAll();
    }
}
