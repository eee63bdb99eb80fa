/*
 * Field-less marker event; listeners can tell it apart only by type.
 */
package app.model;

import app.event.Event;

public class StopEvent implements Event {
}
