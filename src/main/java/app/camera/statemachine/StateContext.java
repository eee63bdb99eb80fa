package app.camera.statemachine;

import com.google.common.base.Optional;

import app.event.Event;

/**
 * One state of a capture-intent flow. enter() and an event handler return the next state, or
 * CONTINUE to stay where they are.
 */
public interface StateContext {
    /** Stay in the current state. */
    Optional<StateContext> CONTINUE = Optional.absent();

    /** Runs when the machine moves into this state; may hand on to another state at once. */
    Optional<StateContext> enter();

    /** Runs when the machine leaves this state. */
    void exit();

    /** The machine this state runs in. */
    StateMachine getContext();

    /** Handles the event with the handler added for its class; other events change nothing. */
    Optional<StateContext> handle(Event event);
}
