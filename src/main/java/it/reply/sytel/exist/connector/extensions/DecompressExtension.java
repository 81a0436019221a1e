package it.reply.sytel.exist.connector.extensions;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.EBJObjectException;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.util.zip.ZipHelper;

/**
 * EBJExtension implementation that performs decompression.
 * The Extension could be defined using the following Configuration file example:
 * 
 * <Extension id-ext="Decompress"
 *            class="it.reply.sytel.exist.connector.extensions.DecompressExtension" 
 *            when="inout|in|out"/>
 *
 */
public class DecompressExtension implements EBJExtension {

	/**
	 * Indicates if the object will perform extIn.
	 */
	private boolean in = false;

	/**
	 * Indicates if the object will perform extOut.
	 */
	private boolean out = false;

	/**
	 * The interface to the zip utility.
	 */
	private ZipHelper zipHelper = null;

	/**
	 * Default constructor.
	 */
	public DecompressExtension() {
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
		if (in)
			daOut = decompress(input);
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
		if (out)
			daOut = decompress(output);
		else
			daOut = output;
		return daOut;
	}

	/**
	 * Initialize the DecompressExtension.
	 *
	 * @param ebjOM The extension manager.
	 * @param configuration The current configuration Node for the extension.
	 * @throws EBJObjectException In case of any error on the initialization of the extension.
	 */
	public void init(EBJObjectManager ebjOM, Configuration configuration) throws EBJObjectException {
		try {
			// @when defaults to "inout". Values other than "in", "out" and "inout" disable both
			// directions, and data then passes through unchanged.
			String when = configuration.getDecrypted("@when", "inout");
			in = (when.equals("in") || when.equals("inout"));
			out = (when.equals("out") || when.equals("inout"));
			// Unlike CompressExtension, no compression level is read or set here.
			zipHelper = new ZipHelper();
		} catch (ConfigurationException ce) {
			throw new EBJObjectException(
					"Error in manage configuration", ce);
		}
	}

	/**
	 * Destroy the Extension.
	 */
	public void destroy() {
		zipHelper = null;
	}

	/**
	 * Decompress the data of an incoming ebData object using the ZipHelper.
	 *
	 * @param ebData The incoming EBJData object.
	 * @return The decompressed EBData object.
	 */
	private EBData decompress(EBData ebData) throws EBJExtensionException {
		// The result is built from the incoming object, and only its data is replaced by the
		// unzipped bytes. Any failure is wrapped as an invocation error.
		EBData result = new EBData(ebData);
		byte data[] = ebData.getData();
		try {
			byte unZipData[] = zipHelper.unzip(data);
			result.setData(unZipData);
			return result;
		} catch (Exception exc) {
			throw new EBJExtensionException(	EBJExtension.EBJ_ERROR_EXTENSION_INVOCATION,
				new String[][] {
					{"className", "DecompressExtension"},
					{"method", "decompress(EBData ebData)"},
					{"cause", exc.getMessage()}},
				exc);
		}
	}

}
