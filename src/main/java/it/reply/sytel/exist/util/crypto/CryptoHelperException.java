/*
 * Checked exception raised by CryptoHelper, for example for an unknown key ID; CryptoHelperCrypter
 * returns the input unchanged on it when clear text is allowed.
 */
package it.reply.sytel.exist.util.crypto;

/**
 * Exception per la classe CryptoHelper
 */
public class CryptoHelperException extends Exception {

	private static final long serialVersionUID = -6580104613503243116L;

	public CryptoHelperException() {
		super();
	}

	public CryptoHelperException(String message) {
		super(message);
	}

	public CryptoHelperException(String message, Throwable exc) {
		super(message, exc);
	}

	public CryptoHelperException(Throwable exc) {
		super(exc);
	}

}
