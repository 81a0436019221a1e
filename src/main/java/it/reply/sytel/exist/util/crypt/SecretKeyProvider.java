/*
 * Contract for a configurable source of a javax.crypto SecretKey.
 */
package it.reply.sytel.exist.util.crypt;

import it.reply.sytel.exist.config.Configurable;

import javax.crypto.SecretKey;

public interface SecretKeyProvider extends Configurable
{
	public SecretKey getSecretKey() throws CryptException;
}
