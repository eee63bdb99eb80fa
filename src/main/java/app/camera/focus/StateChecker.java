package app.camera.focus;

import java.util.Set;

/**
 * Follows a trigger through the capture results: it waits for a result whose request carries the
 * trigger, then reports done on the first result, from that frame on, whose state is one of the
 * done states. Results of frames older than the trigger frame do not end it.
 */
final class StateChecker {
    private final int triggerStart;
    private final Set<Integer> doneStates;
    private boolean triggered;
    private long triggerFrameNumber = -1;

    StateChecker(int triggerStart, Set<Integer> doneStates) {
        this.triggerStart = triggerStart;
        this.doneStates = doneStates;
    }

    /**
     * Takes the frame number, trigger and state of one result; true when it ends the trigger.
     * After that it waits for a new trigger.
     */
    synchronized boolean update(long frameNumber, Integer triggerState, Integer state) {
        if (!triggered && triggerState != null && triggerState == triggerStart
                && frameNumber > triggerFrameNumber) {
            triggered = true;
            triggerFrameNumber = frameNumber;
        }
        if (triggered && frameNumber >= triggerFrameNumber && state != null
                && doneStates.contains(state)) {
            triggered = false;
            return true;
        }
        return false;
    }
}
