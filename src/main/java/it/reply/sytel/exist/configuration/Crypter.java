package it.reply.sytel.exist.configuration;

import it.reply.sytel.exist.config.Configurable;

/**
 * Interface that exposes methods to be capable to manage user passwords
 * in the configuration files.</br>
 */
public interface Crypter extends Configurable {
	/** Configuration File Name */
	public final static String CONFIGURATION_FILE = "Exist-Security.xml";	

	/**
	 * Encrypt an input string into the encrypted form
	 * @param toEncrypt String to encrypt
	 * @return String the encrypted string
	 * @throws CrypterException
	 */
	public String encrypt(String toEncrypt) throws CrypterException;
	
	/**
	 * Decrypt an input string into the decrypted form
	 * @param toDecrypt String to decrypt
	 * @return String the decrypted string
	 * @throws CrypterException
	 */
	public String decrypt(String toDecrypt) throws CrypterException;
	
	/**
	 * Encrypt an input byte array into the encrypted one
	 * @param toEncrypt bytes array to encrypt
	 * @return bytes array the encrypted bytes array
	 * @throws CrypterException
	 */
	public byte[] encryptBytes(byte toEncrypt[]) throws CrypterException;
	
	/**
	 * Decrypt an input byte array into the decrypted one
	 * @param toDecrypt bytes array to decrypt
	 * @return bytes array the decrypted bytes array
	 * @throws CrypterException
	 */
	public byte[] decryptBytes(byte toDecrypt[]) throws CrypterException;
}
