/*
 * Checked exception that pairs a message with an integer code that callers read back through
 * getCode. Both constructors pass the message through Checks.checkNotEmpty before handing it to
 * the superclass.
 */
package app.error;

import gms.client.Checks;

/**
 * Checked exception that carries an error code.
 */
public class CodedException extends Exception {

	private final int code;

	public CodedException(String message, int code) {
		super(Checks.checkNotEmpty(message, "Provided message must not be empty."));
		this.code = code;
	}

	public CodedException(String message, int code, Throwable cause) {
		super(Checks.checkNotEmpty(message, "Provided message must not be empty."), cause);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
