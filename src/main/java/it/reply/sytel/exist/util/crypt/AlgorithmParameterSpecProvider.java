package it.reply.sytel.exist.util.crypt;

import it.reply.sytel.exist.config.Configurable;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public interface AlgorithmParameterSpecProvider extends Configurable
{
	/**
	 * Generate an <code>java.security.spec.AlgorithmParameterSpec</code>
	 * instance for the initialization of a <code>javax.crypto.Cipher</code>.
	 */
	public AlgorithmParameterSpec getAlgorithmParameterSpec(SecretKey secretKey) throws CryptException;
}
