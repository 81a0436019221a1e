package it.reply.sytel.exist.connector.extensions;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.EBJObjectException;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.util.zip.ZipHelper;
import it.reply.sytel.exist.util.zip.ZipHelperException;

/**
 * EBJExtension implementation that performs compression.
 * The Extension could be defined using the following Configuration file example:
 * 
 * <Extension id-ext="Compress"
 *            class="it.reply.sytel.exist.connector.extensions.CompressExtension" 
 *            when="inout|in|out" 
 *            compress-level="default-compression"/>
 *
 */
public class CompressExtension implements EBJExtension {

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
	 * Indicates the compression level.
	 */
	private String compressLevel;

	/**
	 * The interface to the zip utility.
	 */
	private ZipHelper zipHelper = null;

	/**
	 * Default constructor.
	 */
	public CompressExtension() {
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
			daOut = compress(input);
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
			daOut = compress(output);
		else
			daOut = output;
		return daOut;
	}

	/**
	 * Initialize the CompressExtension.
	 *
	 * @param ebjOM The extension manager.
	 * @param configuration The current configuration Node for the extension.
	 * @throws EBJObjectException In case of any error on the initialization of the extension.
	 */
	public void init(EBJObjectManager ebjOM, Configuration configuration) throws EBJObjectException {
		try {
			// @when defaults to "inout". Any other value besides "in", "out" and "inout" leaves
			// both flags false, so the extension passes data through untouched in both directions.
			String when = configuration.getDecrypted("@when", "inout");
			this.in = (when.equals("in") || when.equals("inout"));
			this.out = (when.equals("out") || when.equals("inout"));
			// An invalid level is rejected by ZipHelper here. It is reported as a creation error,
			// so a bad level fails at init rather than on the first message.
			this.compressLevel = configuration.getDecrypted("@compress-level", "default-compression");
			this.zipHelper = new ZipHelper();
			try {
				this.zipHelper.setCompressionLevel(this.compressLevel);
			} catch (ZipHelperException exc) {
				throw new EBJExtensionException(
						EBJExtension.EBJ_ERROR_EXTENSION_CREATION,
						new String[][] {
								{"className", this.CLASSNAME},
								{"method", "init(EBJObjectManager ebjOM, Configuration configuration)"},
								{"cause", exc.getMessage()}
						},
						exc);
			}
		} catch (ConfigurationException ce) {
			throw new EBJObjectException("Error in manage configuration", ce);
		}
	}

	/**
	 * Destroy the Extension.
	 */
	public void destroy() {
		this.zipHelper = null;
	}

	/**
	 * Compress the data of an incoming ebData object using the ZipHelper.
	 *
	 * @param ebData The incoming EBJData object.
	 * @return The compressed EBData object.
	 */
	private EBData compress(EBData ebData) throws EBJExtensionException {
		// The result is built from the incoming object, and only its data is replaced by the
		// compressed bytes.
		EBData result = new EBData(ebData);
		byte data[] = ebData.getData();
		try {
			byte unZipData[] = this.zipHelper.zip(data);
			result.setData(unZipData);
			return result;
		} catch (Exception exc) {
			throw new EBJExtensionException(
					EBJExtension.EBJ_ERROR_EXTENSION_INVOCATION,
					new String[][] {
							{"className", this.CLASSNAME},
							{"method", "compress(EBData ebData)"},
							{"cause", exc.getMessage()}
					},
					exc);
		}
	}

}
