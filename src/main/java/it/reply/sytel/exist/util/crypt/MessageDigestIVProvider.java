/*
 * Derives an IV by hashing the encoded secret key with the configured digest algorithm, so each
 * key gets its own IV. The IV length equals the digest length, for example 16 bytes for MD5.
 */
package it.reply.sytel.exist.util.crypt;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Calcola un vettore di inizializzazione basato sul digest della chiave di cifratura.
 */
public class MessageDigestIVProvider implements AlgorithmParameterSpecProvider
{
	private String algorithm = null;
	private MessageDigest digest = null;

	public void init(Configuration conf) throws InitializationException
	{
		try
		{
			this.algorithm = conf.get("@algorithm");
		}
		catch (Exception exc)
		{
			throw new InitializationException("Error initializing MessageDigestIVProvider", exc);
		}
	}

	public AlgorithmParameterSpec getAlgorithmParameterSpec(SecretKey secretKey) throws CryptException
	{
		try
		{
			// The MessageDigest is created on first use and kept; digest() resets it after each
			// call.
			if (digest == null)
			{
				digest = MessageDigest.getInstance(this.algorithm);
			}
			digest.update(secretKey.getEncoded());
			byte[] initializationVector = digest.digest();

			return new IvParameterSpec(initializationVector);
		}
		catch (Exception exc)
		{
			// Dropping the cached digest makes the next call start from a fresh instance.
			digest = null;
			throw new CryptException("Error creating MessageDigest for algorithm '" + this.algorithm + "'", exc);
		}
	}
}
