/*
 * Adapts the static CryptoHelper to the Crypter interface, and the public methods always use the
 * default key ID. They delegate to private methods that return null for null input, replace a
 * blank key ID with the default one, and call CryptoHelper. A CryptoUtilsException is always
 * rethrown as CrypterException. A CryptoHelperException, such as an unknown key ID, returns the
 * input unchanged when canBeClear is true; encryption passes false and decryption passes true.
 */
package it.reply.sytel.exist.util.crypto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.configuration.Crypter;
import it.reply.sytel.exist.configuration.CrypterException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

public class CryptoHelperCrypter implements Crypter {

	public static final String DEFAULT_KEY_ID = CryptoHelper.DEFAULT_KEY_ID;
	
    private static Logger logger = EAILogger.getLogger(CryptoHelperCrypter.class);

	public CryptoHelperCrypter(){
		
	}
	
	@Override
	public void init(Configuration config) throws InitializationException {
		logger.debug("Initializing CryptoHelperCrypter");
	}

	@Override
	public String encrypt(String text) throws CrypterException {
		// A canBeClear of false is also forwarded as CryptoHelper's encode flag, and any
		// CryptoHelperException is thrown rather than swallowed.
		return encrypt(DEFAULT_KEY_ID, text, false);
	}

	@Override
	public String decrypt(String text) throws CrypterException {
		// With canBeClear true, the text may be read as Base64 before decryption, and an unknown
		// key ID yields the input unchanged instead of an error.
		return decrypt(DEFAULT_KEY_ID, text, true);
	}

	@Override
	public byte[] encryptBytes(byte[] buf) throws CrypterException {
		return encryptBytes(DEFAULT_KEY_ID, buf, false);
	}

	@Override
	public byte[] decryptBytes(byte[] buf) throws CrypterException {
		return decryptBytes(DEFAULT_KEY_ID, buf, true);
	}
	
	private String decrypt(String keyID, String data, boolean canBeClear) throws CrypterException {
		String value = "";
		if (data == null)
			return null;
		// Null and empty key IDs both fall back to DEFAULT_KEY_ID, the same rule
		// CryptoHelper.getKeyID applies.
		if (keyID == null ||  keyID.equals(""))
			keyID = DEFAULT_KEY_ID;

		try {
			value = CryptoHelper.decrypt(keyID, data, canBeClear);
		} catch (CryptoUtilsException exc) {
			throw new CrypterException("Error occurred decrypting value (data=" + data + ", keyId=" + keyID + "). Cause: " + exc, exc);
		} catch (CryptoHelperException exc) {
			// This mode treats a key lookup failure as plain text; for example, decrypt("abc")
			// returns "abc" when the default key ID is missing.
			if (canBeClear)
				return data;
			else
				throw new CrypterException("Error occurred decrypting value (data=" + data + ", keyId=" + keyID + "). Cause: " + exc, exc);
		}
		return value;		
	}	
	

	private String encrypt(String keyID, String data, boolean canBeClear) throws CrypterException {
		String value = "";
		if (data == null)
			return null;
		if (keyID == null ||  keyID.equals(""))
			keyID = DEFAULT_KEY_ID;

		try {
			value = CryptoHelper.encrypt(keyID, data, canBeClear);
		} catch (CryptoUtilsException exc) {
			throw new CrypterException("Error occurred encrypting value (keyId=" + keyID + "). Cause: " + exc, exc);
		} catch (CryptoHelperException exc) {
			if (canBeClear)
				return data;
			else
				throw new CrypterException("Error occurred decrypting value (data=" + data + ", keyId=" + keyID + "). Cause: " + exc, exc);
		}
		return value;		
	}	


	private byte[] decryptBytes(String keyID, byte[] data, boolean canBeClear) throws CrypterException {
		byte[] value = new byte[0];
		
		if (data == null)
			return null;
		if (keyID == null ||  keyID.equals(""))
			keyID = DEFAULT_KEY_ID;

		try {
			// The byte overload of CryptoHelper.decrypt is used, so canBeClear again also serves
			// as the Base64 flag.
			value = CryptoHelper.decrypt(keyID, data, canBeClear);
		} catch (CryptoUtilsException exc) {
			throw new CrypterException("Error occurred decrypting value (data=" + data + ", keyId=" + keyID + "). Cause: " + exc, exc);
		} catch (CryptoHelperException exc) {
			if (canBeClear)
				return data;
			else
				throw new CrypterException("Error occurred decrypting value (data=" + data + ", keyId=" + keyID + "). Cause: " + exc, exc);
		}
		return value;		
	}	

	private byte[] encryptBytes(String keyID, byte[] data, boolean canBeClear) throws CrypterException {
		byte[] value = new byte[0];
		
		if (data == null)
			return null;
		if (keyID == null ||  keyID.equals(""))
			keyID = DEFAULT_KEY_ID;

		try {
			value = CryptoHelper.encrypt(keyID, data, canBeClear);
		} catch (CryptoUtilsException exc) {
			throw new CrypterException("Error occurred decrypting value (data=" + data + ", keyId=" + keyID + "). Cause: " + exc, exc);
		} catch (CryptoHelperException exc) {
			// Only this method logs the CryptoHelperException before deciding whether to return
			// the input or throw.
			logger.error(exc);
			if (canBeClear)
				return data;
			else
				throw new CrypterException("Error occurred decrypting value (data=" + data + ", keyId=" + keyID + "). Cause: " + exc, exc);
		}
		return value;		
	}	


}
