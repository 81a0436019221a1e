/*
 * Checked exception for CryptoUtils failures, which CryptoHelper passes on to callers;
 * CryptoHelperCrypter always rewraps it as CrypterException, whatever the canBeClear flag.
 */
package it.reply.sytel.exist.util.crypto;

/**
 * Exception per la classe CryptoUtils
 */
public class CryptoUtilsException extends Exception {

	private static final long serialVersionUID = 9112120434397133690L;

	public CryptoUtilsException() {
		super();
	}

	public CryptoUtilsException(String message) {
		super(message);
	}

	public CryptoUtilsException(String message, Throwable exc) {
		super(message, exc);
	}

	public CryptoUtilsException(Throwable exc) {
		super(exc);
	}

}
