package common;

/**
 * Listeners of UI events.
 */
public interface UiEvents {
    /** Hears that a UI transition is over. */
    interface UiEventListener {
    }
}
