/*
 * Maps each event class to one handler: subclasses register handlers, and handle looks up the
 * event's runtime class and returns that handler's next state. Events with no handler, and the
 * default enter, both return CONTINUE, which keeps the machine in this state; exit does nothing by
 * default.
 */
package app.camera.statemachine;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

import app.event.Event;

/**
 * A state that keeps one handler per event class. A state made from a previous state runs in the
 * previous state's machine.
 */
public abstract class BaseState implements StateContext {
    private final StateMachine machine;
    private final Map<Class<? extends Event>, EventHandler<? extends Event>> handlers = new HashMap<>();

    protected BaseState(StateContext previousState) {
        this.machine = previousState.getContext();
    }

    protected BaseState(StateMachine machine) {
        this.machine = machine;
    }

    protected <T extends Event> void addHandler(Class<T> eventClass, EventHandler<T> handler) {
        // Adding a second handler for the same class replaces the first.
        handlers.put(eventClass, handler);
    }

    protected void removeHandler(Class<? extends Event> eventClass) {
        handlers.remove(eventClass);
    }

    @Override
    public Optional<StateContext> enter() {
        return CONTINUE;
    }

    @Override
    public void exit() {
    }

    @Override
    public final StateMachine getContext() {
        return machine;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<StateContext> handle(Event event) {
        // The lookup matches the exact runtime class, so a handler added for a superclass does not
        // receive events of its subclasses.
        EventHandler<Event> handler = (EventHandler<Event>) handlers.get(event.getClass());
        if (handler == null) {
            return CONTINUE;
        }
        return handler.handle(event);
    }
}
