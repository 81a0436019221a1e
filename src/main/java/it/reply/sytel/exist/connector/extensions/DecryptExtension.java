package it.reply.sytel.exist.connector.extensions;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.EBJObjectException;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.util.crypto.CryptoHelper;

/**
 * EBJExtension implementation that performs decryption.
 * The Extension could be defined using the following Configuration file example:
 * <Extension id-ext="Decrypt"
 *            class="it.reply.sytel.exist.connector.extensions.DecryptExtension" 
 *            when="inout|in|out" 
 *            key-id="priv"/>
 *
 */
public class DecryptExtension implements EBJExtension {

	/**
	 * Class name for this class.
	 */
	private String CLASSNAME = this.getClass().getName();

	/**
	 * Indicates if the object will perform extIn.
	 */
	private boolean in = false;

	/**
	 * Indicates if the object will perform extOut.
	 */
	private boolean out = false;

	/**
	 * Indicates the keyId used for decrypting.
	 */
	private String keyId = "";

	/**
	 * Default constructor
	 */
	public DecryptExtension() {
		super();
	}

	/**
	 * Extension invocation.
	 *
	 * @param input The incoming EBData object.
	 * @return The extended EBData object.
	 * @throws EBJExtensionException In case of any error during the invocation of the extension.
	 */
	public EBData extIn(EBData input) throws EBJExtensionException {
		EBData daOut;
		if (this.in)
			daOut = decrypt(input);
		else
			daOut = input;
		return daOut;
	}

	/**
	 * Extension invocation.
	 *
	 * @param output The EBData object to be extended.
	 * @return The extended EBData object.
	 * @throws EBJExtensionException In case of any error during the invocation of the extension.
	 */
	public EBData extOut(EBData output) throws EBJExtensionException {
		EBData daOut;
		if (this.out)
			daOut = decrypt(output);
		else
			daOut = output;
		return daOut;
	}

	/**
	 * Initialize the DecryptExtension.
	 *
	 * @param ebjOM The extension manager.
	 * @param configuration The current configuration Node for the extension.
	 * @throws EBJObjectException In case of any error on the initialization of the extension.
	 */
	public void init(EBJObjectManager ebjOM, Configuration configuration) throws EBJObjectException {
		try {
			// @when defaults to "inout". Any unrecognised value disables both directions, so data
			// passes through unchanged. The comparison is case sensitive.
			String when = configuration.getDecrypted("@when", "inout");
			this.in = (when.equals("in") || when.equals("inout"));
			this.out = (when.equals("out") || when.equals("inout"));
			// This is read through getDecrypted like the other attributes. When @key-id is absent,
			// the default is passed to CryptoHelper as it stands.
			this.keyId = configuration.getDecrypted("@key-id", "");
		} catch (ConfigurationException ce) {
			throw new EBJObjectException(
					"Error in manage configuration", ce);
		}
	}

	/**
	 * Destroy the Extension.
	 */
	public void destroy() {
	}

	/**
	 * Decrypt the data of an incoming ebData object using the CryptoHelper.
	 *
	 * @param ebData The incoming EBData object.
	 * @return The decrypted EBData object.
	 */
	private EBData decrypt(EBData ebData) throws EBJExtensionException {
		EBData result = new EBData(ebData);
		byte data[] = ebData.getData();
		try {
			// Any exception from CryptoHelper, including runtime ones, is wrapped as an invocation
			// error. The result keeps the rest of the incoming object and replaces only its data.
			byte decryptData[] = CryptoHelper.decrypt(this.keyId, data, false);
			result.setData(decryptData);
			return result;
		} catch (Exception exc) {
			throw new EBJExtensionException(
					EBJExtension.EBJ_ERROR_EXTENSION_INVOCATION,
					new String[][] {
							{"className", this.CLASSNAME},
							{"method", "decrypt(EBData ebData)"},
							{"cause", exc.getMessage()}
					},
					exc);
		}
	}

}
