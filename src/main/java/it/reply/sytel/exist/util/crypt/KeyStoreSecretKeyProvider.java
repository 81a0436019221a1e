/*
 * Loads a secret key from a keystore file whose path, type, passwords and entry alias come from
 * configuration. init only records these settings. Each getSecretKey call opens the file, loads
 * the store and reads the entry again, so a changed file is seen on the next call.
 */
package it.reply.sytel.exist.util.crypt;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class KeyStoreSecretKeyProvider implements SecretKeyProvider
{
	private static final String DEFAULT_STORE_TYPE = "JCEKS";

	private static Logger logger = EAILogger.getLogger(KeyStoreSecretKeyProvider.class);

	private String keyStoreFileName;
	private String storeType;
	private char[] storePassword = null;
	private String keyEntryName;
	private char[] keyPassword;

	public void init(Configuration conf) throws InitializationException
	{
		try
		{
			this.keyStoreFileName = conf.get("@keyStoreFileName");
			this.storeType = conf.get("@storeType", DEFAULT_STORE_TYPE);
			// Both passwords are optional and stay null when they are not configured.
			String storePasswordTmp = conf.getDecrypted("@storePassword", null);
			if (storePasswordTmp != null)
				this.storePassword = storePasswordTmp.toCharArray();
			this.keyEntryName = conf.get("@keyEntryName");
			String keyPasswordTmp = conf.getDecrypted("@keyPassword", null);
			if (keyPasswordTmp != null)
				this.keyPassword = keyPasswordTmp.toCharArray();
		}
		catch (Exception exc)
		{
			throw new InitializationException("Error initializing KeyStoreSecretKeyProvider", exc);
		}
	}

	public SecretKey getSecretKey() throws CryptException
	{
		FileInputStream fis = null;
		try
		{
			File storeFile = new File(keyStoreFileName);
			java.security.KeyStore keyStore = java.security.KeyStore.getInstance(this.storeType);
			fis = new FileInputStream(storeFile);
			keyStore.load(fis, this.storePassword);
			// The cast requires the alias to hold a secret-key entry; a missing alias or another
			// kind of entry fails here and is reported as CryptException.
			KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(this.keyEntryName, new KeyStore.PasswordProtection(this.keyPassword));
			javax.crypto.SecretKey secretKey = keyEntry.getSecretKey();
			return secretKey;
		}
		catch (Exception exc)
		{
			throw new CryptException("Error getting secret key from keystore", exc);
		}
		finally
		{
			// A close failure is only logged, so it never replaces the returned key or a
			// CryptException that has already been thrown.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
					logger.warn("Error closing keystore file", e);
				}
			}
		}
	}
}
