package it.reply.sytel.exist.util.crypto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.PrivilegedConfigurationAccess;
import it.reply.sytel.exist.configuration.ConfigurationEvent;
import it.reply.sytel.exist.configuration.ConfigurationListener;
import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.log.StdOutLoggerSwitch;

import java.util.HashMap;

public final class CryptoHelper implements ConfigurationListener {

	/** Property contenente il nome della classe factory del KeyID di default */
	public static final String DEFAULT_KEY_ID_FACTORY = "exist.DefaultKeyIDFactory";

	/** Nome logico del file di configurazione */
	private static final String CRYPTO_HELPER_FILE = "CryptoHelper.xml";

	public static final String DEFAULT_KEY_ID = DefaultKeyIDFactory.DEFAULT_KEY_ID;
	public static final String DEFAULT_KEY_STORE_NAME = DefaultKeyIDFactory.DEFAULT_KEY_STORE_NAME;
	private static HashMap keyIDMap = null;
	private static boolean confChangedFlag = true;
	private static CryptoHelper instance = null;

	static {
		init();
	};

	private CryptoHelper() {
	};

	/**
	 * Restituisce il Cipher text della stringa passata, usando il KeyId
	 * specificato.
	 * 
	 * @param keyID
	 *            keyId con cui cifrare
	 * @param data
	 *            stringa da cifrare
	 * @param encode
	 *            true se si vuole che il getBytes sia codificato in Base64
	 * @return cipher text della stringa in ingresso
	 * 
	 * @throws CryptoUtilsException
	 *             in caso di errore della libreria CryptoUtils
	 * @throws CryptoHelperException
	 *             in caso di errore di CryptoHelper
	 */
	public static String encrypt(String keyID, String data, boolean encode)
			throws CryptoHelperException, CryptoUtilsException {
		it.reply.sytel.exist.util.crypto.KeyID keyid = getKeyID(keyID);
		return CryptoUtils.encryptToBase64(keyid.getKeyType(),
				keyid.getKeyCipherProvider(), keyid.getKey(), data, encode);
	}

	/**
	 * Restituisce il Cipher text della stringa passata, usando il KeyId
	 * specificato.
	 * 
	 * @param keyID
	 *            keyId con cui cifrare
	 * @param data
	 *            stringa da cifrare
	 * @param inputEnc
	 *            encoding dei bytes da cifrare
	 * @param encode
	 *            true se si vuole che il getBytes sia codificato in Base64
	 * @return cipher text della stringa in ingresso
	 * 
	 * @throws CryptoUtilsException
	 *             in caso di errore della libreria CryptoUtils
	 * @throws CryptoHelperException
	 *             in caso di errore di CryptoHelper
	 */
	public static String encrypt(String keyID, String data, String inputEnc,
			boolean encode) throws CryptoHelperException, CryptoUtilsException {
		it.reply.sytel.exist.util.crypto.KeyID keyid = getKeyID(keyID);
		return CryptoUtils.encryptToBase64(keyid.getKeyType(),
				keyid.getKeyCipherProvider(), keyid.getKey(), data, inputEnc,
				encode);
	}

	/**
	 * Restituisce una stringa ottenuta dal cipher text passato come parametro,
	 * usando il KeyId specificato.
	 * 
	 * @param keyID
	 *            keyId con cui decifrare
	 * @param data
	 *            stringa da decifrare
	 * @param canBeBase64EncodeKey
	 *            true se i bytes contenuti data possono contenere la lettura del
	 *            corrispondente codice Base64. In questo caso la stringa viene
	 *            prima letta in formato Base64, poi decifrata.
	 * @return stringa decifrata
	 * 
	 * @throws CryptoUtilsException
	 *             in caso di errore della libreria CryptoUtils
	 * @throws CryptoHelperException
	 *             in caso di errore di CryptoHelper
	 */
	public static String decrypt(String keyID, String data,
			boolean canBeBase64EncodeKey) throws CryptoHelperException,
			CryptoUtilsException {
		it.reply.sytel.exist.util.crypto.KeyID keyid = getKeyID(keyID);
		return CryptoUtils.decryptFromBase64(keyid.getKeyType(),
				keyid.getKeyCipherProvider(), keyid.getKey(), data,
				canBeBase64EncodeKey);
	}

	/**
	 * Restituisce una stringa ottenuta dal cipher text passato come parametro,
	 * usando il KeyId specificato.
	 * 
	 * @param keyID
	 *            keyId con cui decifrare
	 * @param data
	 *            stringa da decifrare
	 * @param charSet
	 *            set dei caratteri della stringa
	 * @param canBeBase64EncodeKey
	 *            true se i bytes contenuti data possono contenere la lettura del
	 *            corrispondente codice Base64. In questo caso la stringa viene
	 *            prima letta in formato Base64, poi decifrata.
	 * 
	 * @return stringa decifrata
	 * @throws CryptoUtilsException
	 *             in caso di errore della libreria CryptoUtils
	 * @throws CryptoHelperException
	 *             in caso di errore di CryptoHelper
	 */
	public static String decrypt(String keyID, String data, String charSet,
			boolean canBeBase64EncodeKey) throws CryptoHelperException,
			CryptoUtilsException {
		it.reply.sytel.exist.util.crypto.KeyID keyid = getKeyID(keyID);
		return CryptoUtils.decryptFromBase64(keyid.getKeyType(),
				keyid.getKeyCipherProvider(), keyid.getKey(), data, charSet,
				canBeBase64EncodeKey);
	}

	/**
	 * Restituisce il Cipher text della stringa passata, usando il KeyId
	 * specificato.
	 * 
	 * @param keyID
	 *            keyId con cui cifrare
	 * @param data
	 *            array di byte da cifrare
	 * @param encode
	 *            true se si vuole che il getBytes sia codificato in Base64
	 * @return cipher text dei byte in ingresso
	 * 
	 * @throws CryptoUtilsException
	 *             in caso di errore della libreria CryptoUtils
	 * @throws CryptoHelperException
	 *             in caso di errore di CryptoHelper
	 */
	public static byte[] encrypt(String keyID, byte[] data, boolean encode)
			throws CryptoHelperException, CryptoUtilsException {
		it.reply.sytel.exist.util.crypto.KeyID keyid = getKeyID(keyID);
		return CryptoUtils.encrypt(keyid.getKeyType(),
				keyid.getKeyCipherProvider(), keyid.getKey(), data, encode);
	}

	/**
	 * Restituisce un array di byte ottenuto dal cipher text passato come
	 * parametro, usando il KeyId specificato.
	 * 
	 * @param keyID
	 *            keyId con cui decifrare
	 * @param data
	 *            stringa da decifrare
	 * @param canBeBase64EncodeKey
	 *            true se i bytes contenuti data possono contenere la lettura del
	 *            corrispondente codice Base64. In questo caso la stringa viene
	 *            prima letta in formato Base64, poi decifrata.
	 * @return array di byte decifrato
	 * 
	 * @throws CryptoUtilsException
	 *             in caso di errore della libreria CryptoUtils
	 * @throws CryptoHelperException
	 *             in caso di errore di CryptoHelper
	 */
	public static byte[] decrypt(String keyID, byte[] data,
			boolean canBeBase64EncodeKey) throws CryptoHelperException,
			CryptoUtilsException {
		it.reply.sytel.exist.util.crypto.KeyID keyid = getKeyID(keyID);
		return CryptoUtils.decrypt(keyid.getKeyType(),
				keyid.getKeyCipherProvider(), keyid.getKey(), data,
				canBeBase64EncodeKey);
	}

	// Restituisce il KeyID richiesto, ricaricando la configurazione se modificata
	private static synchronized it.reply.sytel.exist.util.crypto.KeyID getKeyID(String kID)
			throws CryptoHelperException {

		if (confChangedFlag) {
			loadConfiguration();
		}

		if (kID == null || kID.equals("")) {
			kID = DEFAULT_KEY_ID;
		}
		it.reply.sytel.exist.util.crypto.KeyID keyid = (it.reply.sytel.exist.util.crypto.KeyID) keyIDMap
				.get(kID);
		if (keyid == null)
			throw new CryptoHelperException(
					"CryptoHelper - Error: invalid keyID '" + kID + "'");

		return keyid;
	}

	private static void init() {
		if (instance == null) {
			instance = new CryptoHelper();

			/* inizializza la Hash Table */
			keyIDMap = new HashMap();

			/*
			 * inizializza la hash table con gli altri keyID
			 */
			loadConfiguration();

			/* Aggiungi listener sul file di configurazione */
			XMLConfig.addConfigurationListener(instance, CRYPTO_HELPER_FILE);
		}
	}

	private static synchronized void loadConfiguration() {

		if (confChangedFlag == true) {
			confChangedFlag = false;
			try {
				Configuration config = null;
				Configuration[] configList = null;

				/*
				 * Se non c'e' il file di configurazione, usero' solo quello di
				 * default
				 */
				setDefaultKeyID();

				try {
					config = PrivilegedConfigurationAccess.createConfiguration(
							CRYPTO_HELPER_FILE, XMLConfig.getNode(
									CRYPTO_HELPER_FILE, "/CryptoHelper"));
					configList = config.getSubConfigurations("KeyID");
				} catch (Exception exc) {
					System.out
							.println("Il file di configurazione CryptoHelper.xml non ha il KeyID \n"
									+ "configurato e quindi viene usato quello di default");
					keyIDMap.clear();
				}

				if (configList == null) {
					keyIDMap.clear();
				} else {

					/* Leggi le properties e scrivile nella HashMap */
					try {
						if (configList.length > 0) {

							for (int i = 0; i < configList.length; i++) {
								Configuration conf = configList[i];
								it.reply.sytel.exist.util.crypto.KeyID keyid = new it.reply.sytel.exist.util.crypto.KeyID(
										conf);

								/* Imposta la chiave impostata sul keystore */
								keyid.setKey(KeyStoreUtils.readKey(keyid));

								StdOutLoggerSwitch
										.info("CryptoHelper - Adding keyID '"
												+ keyid.getKeyID()
												+ "' to cache.");

								keyIDMap.put(keyid.getKeyID(), keyid);
							}
						}
					} catch (Exception exc) {
						StdOutLoggerSwitch
								.error("CryptoHelper - Error reading file 'CryptoHelper.xml' - using only default keyID.\n"
										+ exc.getMessage());
						exc.printStackTrace();
						keyIDMap.clear();
					}
				}

				setDefaultKeyID();

			} catch (KeyStoreUtilsException exc) {
				StdOutLoggerSwitch.error("CryptoHelper Error - CryptoHelper disabled.\n" + exc.getMessage());
				exc.printStackTrace();
				keyIDMap.clear();
			}
		}
	}

	private static void setDefaultKeyID() throws KeyStoreUtilsException {

		if (keyIDMap.containsKey(DEFAULT_KEY_ID)) {
			// Default KeyID gia' presente
			return;
		}

		String keyIdF = System.getProperty(DEFAULT_KEY_ID_FACTORY, "it.reply.sytel.exist.util.crypto.internal.EBDefaultKeyIDFactory");

		try {
			DefaultKeyIDFactory didf = (DefaultKeyIDFactory) Class.forName(keyIdF).newInstance();
			KeyID keyid = didf.getDefaultKeyID();
			keyid.setKey(KeyStoreUtils.readKey(keyid));
			StdOutLoggerSwitch.info("CryptoHelper - Adding keyID '" + keyid.getKeyID() + "' to cache.");
			keyIDMap.put(DEFAULT_KEY_ID, keyid);
		} catch (KeyStoreUtilsException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new KeyStoreUtilsException("Error initializing default key ID with factory: " + keyIdF + " - Errore: " + exc, exc);
		}

	}

	/**
	 * questa funzione viene chiamata ogni volta che un file di configurazione
	 * viene modificato.
	 * 
	 * @param event
	 *            evento di modifica della configurazione
	 */
	public void configurationChanged(ConfigurationEvent event) {
		if (event.getCode() == 2L
				&& event.getFile().equals(CRYPTO_HELPER_FILE)) {
			confChangedFlag = true;
		}
	}
}
