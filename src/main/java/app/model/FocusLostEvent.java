/*
 * Marker event without fields; only its type distinguishes it from others.
 */
package app.model;

import app.event.Event;

public class FocusLostEvent implements Event {
}
