package app.event;

/**
 * The common type of the events that modules post on a bus and that states handle by class.
 */
public interface Event {
}
