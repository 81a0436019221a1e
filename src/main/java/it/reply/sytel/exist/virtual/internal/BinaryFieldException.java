/*
 * Checked exception raised while building or extracting binary fields, with the four usual
 * Exception constructor forms.
 */
package it.reply.sytel.exist.virtual.internal;

public class BinaryFieldException extends Exception {
	public BinaryFieldException() {
	}

	public BinaryFieldException(String message) {
		super(message);
	}

	public BinaryFieldException(String message, Throwable cause) {
		super(message, cause);
	}

	public BinaryFieldException(Throwable cause) {
		super(cause);
	}

}
