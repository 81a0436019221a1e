/*
 * Builds a ready-to-use javax.crypto.Cipher from configuration. init reads the mode,
 * transformation and provider, then uses Factory to create a key provider and an optional
 * parameter-spec provider from typed child nodes. getCipher asks the key provider for a key, maps
 * the mode string to a Cipher opcode and initializes a new Cipher, passing a spec only when a spec
 * provider exists.
 */
package it.reply.sytel.exist.util.crypt;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class SecretKeyCipherProviderImpl implements SecretKeyCipherProvider
{
	private static final String DEFAULT_PROVIDER = "SunJCE";

	private static Logger logger = EAILogger.getLogger(SecretKeyCipherProviderImpl.class);

	private String cryptMode;
	private String transformation;
	private String provider;
	private SecretKeyProvider secretKeyProvider;
	private AlgorithmParameterSpecProvider specProvider = null;

	/**
	 * Inizializza l'oggetto data una Configuration.
	 * @param conf
	 * @throws InitializationException
	 */
	public void init(Configuration conf) throws InitializationException
	{
		Configuration keyProviderConf = null;
		Configuration specProviderConf = null;
		try
		{
			this.cryptMode = conf.get("@cryptMode");
			this.transformation = conf.get("@transformation");
			// The JCE provider defaults to SunJCE when @provider is absent.
			this.provider = conf.get("@provider", DEFAULT_PROVIDER);

			keyProviderConf = conf.getSubConfiguration("*[@type='key-provider']");
			Factory factory = new Factory(logger);
			this.secretKeyProvider = (SecretKeyProvider) factory.createObject(keyProviderConf);

			specProviderConf = conf.getSubConfiguration("*[@type='spec-provider']");
			// The spec provider is optional; without it the cipher is initialized from the key
			// alone.
			if (specProviderConf != null)
				this.specProvider = (AlgorithmParameterSpecProvider) factory.createObject(specProviderConf);
		}
		catch (Exception exc)
		{
			throw new InitializationException("Error initializing SecretKeyFileCrypt Operation", exc);
		}
		finally
		{
			// The child configurations are closed on success and on failure alike.
			if (keyProviderConf != null)
				keyProviderConf.close();
			if (specProviderConf != null)
				specProviderConf.close();
		}
	}

	/**
	 * Effettua il parsing di un valore "crypt" per restituire la opcode di
	 * <code>javax.crypto.Cipher</code> corrispondente.
	 */
	private static int decodeCryptMode(String asString) throws CryptException
	{
		if (asString == null)
			throw new CryptException("Crypt Mode cannot be null");
		if (asString.equalsIgnoreCase(SecretKeyCipherProvider.ENCRYPT_MODE))
			return Cipher.ENCRYPT_MODE;
		else if (asString.equalsIgnoreCase(SecretKeyCipherProvider.DECRYPT_MODE))
			return Cipher.DECRYPT_MODE;
		else
			throw new CryptException("Invalid crypt mode: '" + asString + "'");
	}

	public Cipher getCipher() throws CryptException
	{
		try
		{
			javax.crypto.SecretKey secretKey = secretKeyProvider.getSecretKey();
			// The mode is checked here, not in init, so a bad @cryptMode only surfaces when a
			// cipher is requested. Matching ignores case, so 'decrypt' gives Cipher.DECRYPT_MODE.
			int mode = decodeCryptMode(this.cryptMode);
			Cipher cipher = Cipher.getInstance(this.transformation, this.provider);
			if (this.specProvider == null)
			{
				cipher.init(mode, secretKey);
			}
			else
			{
				AlgorithmParameterSpec spec = this.specProvider.getAlgorithmParameterSpec(secretKey);
				cipher.init(mode, secretKey, spec);
			}
			return cipher;
		}
		catch (Exception exc)
		{
			// Every failure, including an invalid mode, reaches callers as one CryptException that
			// wraps the cause.
			throw new CryptException("Error creating Cipher", exc);
		}
	}

	public String getCryptMode()
	{
		return this.cryptMode;
	}
}
