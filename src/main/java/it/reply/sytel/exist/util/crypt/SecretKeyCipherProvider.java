/*
 * Contract for a configurable source of initialized ciphers, with ENCRYPT and DECRYPT as the mode
 * strings.
 */
package it.reply.sytel.exist.util.crypt;

import it.reply.sytel.exist.config.Configurable;

import javax.crypto.Cipher;

public interface SecretKeyCipherProvider extends Configurable
{
	public static final String ENCRYPT_MODE = "ENCRYPT";
	public static final String DECRYPT_MODE = "DECRYPT";

	public Cipher getCipher() throws CryptException;

	public String getCryptMode();
}
