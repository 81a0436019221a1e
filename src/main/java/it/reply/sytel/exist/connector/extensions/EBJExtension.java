package it.reply.sytel.exist.connector.extensions;

import it.reply.sytel.exist.connector.EBJObject;
import it.reply.sytel.exist.data.EBData;

/**
 * Interface definition that is implemented by all the extension implementations.
 * In order to add new extensions to the ExistBUS, you have to confom with this interface.
 */
public interface EBJExtension extends EBJObject {

	/**
	 * The configuration for the extension is a non compliant format.
	 */
	public static final String EBJ_ERROR_EXTENSION_CONFIGURATION =
		"EBJ_ERROR_EXTENSION_CONFIGURATION";

	/**
	 * The creation of the object occurs errors.
	 */
	public static final String EBJ_ERROR_EXTENSION_CREATION =
		"EBJ_ERROR_EXTENSION_CREATION";

	/**
	 * The extension invocation occurs errors.
	 */
	public static final String EBJ_ERROR_EXTENSION_INVOCATION =
		"EBJ_ERROR_EXTENSION_INVOCATION";

	/**
	 * Extension invocation.
	 *
	 * @param ebData The incoming EBData object.
	 * @return The extended EBData object.
	 * @throws EBJExtensionException In case of any error during the invocation of the extension.
	 */
	public EBData extIn(EBData ebData) throws EBJExtensionException;

	/**
	 * Extension invocation.
	 *
	 * @param ebData The EBData object to be extended.
	 * @return The extended EBData object.
	 * @throws EBJExtensionException In case of any error during the invocation of the extension.
	 */
	public EBData extOut(EBData ebData) throws EBJExtensionException;

}
