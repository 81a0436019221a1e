/*
 * Builds a SecretKeySpec from a key string and an algorithm name held in configuration; init
 * stores the key bytes and each getSecretKey call wraps them in a new spec.
 */
package it.reply.sytel.exist.util.crypt;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ConfiguredSecretKeyProvider implements SecretKeyProvider
{
	private String algorithm;
	private byte[] key;

	public void init(Configuration conf) throws InitializationException
	{
		try
		{
			this.algorithm = conf.get("@algorithm");
			String encoding = conf.get("@encoding", "UTF-8");
			// The key bytes use @encoding, which defaults to UTF-8, so sixteen ASCII characters
			// give a 16-byte key, the AES-128 size.
			String keyTmp = conf.getDecrypted("@key", null);
			if (keyTmp != null)
				this.key = keyTmp.getBytes(encoding);
		}
		catch (Exception exc)
		{
			throw new InitializationException("Error initializing ConfiguredSecretKeyProvider", exc);
		}
	}

	public SecretKey getSecretKey() throws CryptException
	{
		// SecretKeySpec rejects a null key array, which is left when @key is absent; that failure
		// reaches callers as CryptException.
		try
		{
			javax.crypto.SecretKey secretKey = new SecretKeySpec(key, this.algorithm);
			return secretKey;
		}
		catch (Exception exc)
		{
			throw new CryptException("Error generating secret key", exc);
		}
	}
}
