package app.camera.statemachine;

import com.google.common.base.Optional;

import app.event.Event;
import logging.Log2;

/**
 * Runs the states of a capture-intent flow one at a time. Events may come from any thread; they
 * are handled one after the other by the current state, and a returned state replaces it: the old
 * state exits, the new one enters, and enter() may hand on again.
 */
public class StateMachine {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateMachine");

    private StateContext currentState;

    /** Enters the first state. */
    public synchronized void start(StateContext initialState) {
        currentState = initialState;
        moveTo(initialState.enter());
    }

    public synchronized void dispatch(Event event) {
        moveTo(currentState.handle(event));
    }

    private void moveTo(Optional<StateContext> nextState) {
        while (nextState.isPresent()) {
            currentState.exit();
            currentState = nextState.get();
            Log2.debug(LOG_TAG, "enter " + currentState.getClass().getSimpleName());
            nextState = currentState.enter();
        }
    }
}
