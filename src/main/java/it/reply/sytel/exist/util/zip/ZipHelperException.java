/*
 * Checked exception that ZipHelper throws for a bad compression level or for missing, corrupted or
 * truncated data.
 */
package it.reply.sytel.exist.util.zip;

/**
 * Exception for the class ZipHelper
 */
public class ZipHelperException extends Exception {

	private static final long serialVersionUID = 3385517425961741291L;

	public ZipHelperException(String message) {
		super(message);
	}

	public ZipHelperException(String message, Throwable exc) {
		super(message, exc);
	}

}
