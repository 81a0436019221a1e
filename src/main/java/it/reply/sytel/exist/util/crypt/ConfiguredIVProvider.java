/*
 * Supplies one fixed initialization vector, read from configuration, for every key passed in; init
 * must run first, and getAlgorithmParameterSpec ignores its key argument.
 */
package it.reply.sytel.exist.util.crypt;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class ConfiguredIVProvider implements AlgorithmParameterSpecProvider
{
	private byte[] initializationVector = null;

	public void init(Configuration conf) throws InitializationException
	{
		try
		{
			String encoding = conf.get("@encoding", "UTF-8");
			// The IV string is read via getDecrypted and converted with @encoding, which defaults
			// to UTF-8, so a 16-character ASCII value yields a 16-byte IV.
			String initializationVectorTmp = conf.getDecrypted("@initializationVector", null);
			if (initializationVectorTmp != null)
				this.initializationVector = initializationVectorTmp.getBytes(encoding);
		}
		catch (Exception exc)
		{
			throw new InitializationException("Error initializing ConiguredIVProvider", exc);
		}
	}

	public AlgorithmParameterSpec getAlgorithmParameterSpec(SecretKey secretKey) throws CryptException
	{
		return new IvParameterSpec(this.initializationVector);
	}
}
