/*
 * Contract for a configurable crypter that receives a java.security.Key through setKey and
 * encrypts or decrypts byte arrays, naming AES as its default algorithm.
 */
package it.reply.sytel.exist.util.crypto;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.configuration.CrypterException;

import java.security.Key;

public interface CrypterPlugin extends Configurable {
	public static final String DEFAULT_ALGORITHM = "AES";

	public void setKey(Key key) throws CrypterException ;

	public byte[] encrypt(byte[] text) throws CrypterException;

	public byte[] decrypt(byte[] text) throws CrypterException;

}
