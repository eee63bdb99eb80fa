package app.camera.statemachine;

import com.google.common.base.Optional;

import app.event.Event;

/**
 * Handles one class of event in a state and tells the next state, or StateContext.CONTINUE.
 */
public interface EventHandler<T extends Event> {
    Optional<StateContext> handle(T event);
}
