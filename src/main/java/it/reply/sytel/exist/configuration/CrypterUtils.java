package it.reply.sytel.exist.configuration;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;

/**
 * This utility class hide the creation of the 'Crypter' feature
 * and simplifies the access to 'Crypter' object
 *
 */
public class CrypterUtils {

	/**
	 * Construct and return the configured Crypter object in
	 * the "Exist-Security.xml" file
	 * @return Crypter configured crypter obect
	 * @throws ConfigurationException
	 * @throws CreationException
	 */
	public static Crypter getCrypter() throws ConfigurationException, CreationException {
		Crypter cr = null;
		Configuration cryptoConf = null;
		try {
			// Reads only the element whose type attribute is 'crypter' from Exist-Security.xml.
			cryptoConf = new Configuration(Crypter.CONFIGURATION_FILE, "//*[@type='crypter']");
			Factory factory = new Factory(null);
			// A configured class that does not implement Crypter fails here with an unchecked
			// ClassCastException.
			cr = (Crypter)factory.createObject(cryptoConf);
		} finally 
		{
			if (cryptoConf != null)
			{
				// Closed in finally so it is released even when creation or the cast fails.
				cryptoConf.close();
			}
		} 

		return cr;
	}
}
