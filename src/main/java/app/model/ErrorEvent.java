/*
 * Field-less marker event that carries no error details of any kind.
 */
package app.model;

import app.event.Event;

public class ErrorEvent implements Event {
}
