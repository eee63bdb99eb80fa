/*
 * Marker event with no state; its class alone identifies it.
 */
package app.model;

import app.event.Event;

public class ChangedEvent implements Event {
}
