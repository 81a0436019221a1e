package it.reply.sytel.exist.connector.extensions;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.EBJObjectException;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.data.EBData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An EBJExtension implementation that embodies more than one extension at the same time.
 * Multiple extensions are applied as follows:
 * <Extension id-ext=""
 *            class="it.reply.sytel.exist.connector.extensions.ComplexExtension">
 * 		  <Extension id-ext="" apply="IN|OUT|INOUT"/>
 * 		  <Extension id-ext="" apply="IN|OUT|INOUT"/>
 * 		  ...
 * </Extension>
 *
 * NOTE: input extensions are applied in the configured order, each one to the
 * output of the previous one; output extensions are applied in the reverse order.
 */
public class ComplexExtension implements EBJExtension {

	/**
	 * Class name for this class.
	 */
	private String CLASSNAME = this.getClass().getName();

	/**
	 * EBJExtensionManager object reference.
	 */
	private EBJExtensionsManager extensionManager;

	/**
	 * Pipeline of input EBJExtensions extensions.
	 */
	private List inputExtensions = new LinkedList();

	/**
	 * Pipeline of output EBJExtensions extensions.
	 */
	private List outputExtensions = new LinkedList();

	/**
	 * Default constructor.
	 */
	public ComplexExtension() {
		super();
	}

	/**
	 * Extension invocation.
	 *
	 * @param input The The incoming EBData object.
	 * @return The extended EBData object.
	 * @throws EBJExtensionException In case of any error during the invocation of the extension.
	 */
	public EBData extIn(EBData input) throws EBJExtensionException {
		// Each input extension receives the previous one's result. With no input extensions, the
		// input is returned unchanged.
		EBData daOut = input;
		for (Iterator iterator = this.inputExtensions.iterator(); iterator.hasNext();) {
			EBJExtension extension = (EBJExtension) iterator.next();
			daOut = extension.extIn(daOut);
		}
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
		// The list was reversed at init, so plain front-to-back iteration undoes the input order.
		// For example, with A then B both configured INOUT, extIn runs A then B, and extOut runs B
		// then A.
		EBData daOut = output;
		for (Iterator iterator = this.outputExtensions.iterator(); iterator.hasNext();) {
			EBJExtension extension = (EBJExtension) iterator.next();
			daOut = extension.extOut(daOut);
		}
		return daOut;
	}

	/**
	 * Initialize the ComplexExtension: create the extension pipelines for input and output extensions.
	 *
	 * @param objectManager The extension manager.
	 * @param configuration The current configuration Node for the extension.
	 * @throws EBJObjectException In case of any error on the initialization of the extension.
	 */
	public void init(EBJObjectManager objectManager, Configuration configuration) throws EBJObjectException {
		// The object manager must be an EBJExtensionsManager, otherwise this cast fails. Inner
		// extensions are resolved through it.
		this.extensionManager = (EBJExtensionsManager) objectManager;
		Configuration[] ebjInternalConfigurations = null;

		try {
			ebjInternalConfigurations = configuration.getSubConfigurations("Extension");
		} catch (ConfigurationException exc) {
			throw new EBJExtensionException(
					EBJExtension.EBJ_ERROR_EXTENSION_CONFIGURATION,
					new String[][] {
							{"className", CLASSNAME},
							{"method", "init(EBJObjectManager objectManager, Configuration configuration)"},
							{"XPath", "Extension"},
							{"cause", exc.getMessage()}
					},
					exc);
		}

		// Inner Extension elements are processed in document order. An element whose apply value
		// is anything other than IN, OUT or INOUT is still fetched, but it joins neither pipeline.
		// The match is case sensitive.
		for (int i = 0; i < ebjInternalConfigurations.length; i++) {
			Configuration extensionNode = ebjInternalConfigurations[i];
			String apply = null;
			try {
				apply = extensionNode.get("@apply");
			} catch (ConfigurationException exc) {
				throw new EBJExtensionException(
						EBJExtension.EBJ_ERROR_EXTENSION_CONFIGURATION,
						new String[][] {
								{"className", CLASSNAME},
								{"method", "init(EBJObjectManager objectManager, Configuration configuration)"},
								{"XPath", "@apply"},
								{"cause", exc.getMessage()}
						},
						exc);
			}
			String id = null;
			try {
				id = extensionNode.get("@id-ext");
			} catch (ConfigurationException exc) {
				throw new EBJExtensionException(
						EBJExtension.EBJ_ERROR_EXTENSION_CONFIGURATION,
						new String[][] {
								{"className", CLASSNAME},
								{"method", "init(EBJObjectManager objectManager, Configuration configuration)"},
								{"XPath", "@id-ext"},
								{"cause", exc.getMessage()}
						},
						exc);
			}
			// Instances come from the manager's cache. An id listed twice, or also used elsewhere,
			// yields the same object.
			EBJExtension extension = (EBJExtension) this.extensionManager.getEBJObject(id);
			if (apply.equals("IN") || apply.equals("INOUT")) {
				this.inputExtensions.add(extension);
			}
			// Inserting at the head instead of appending keeps the output pipeline in reverse
			// configuration order.
			if (apply.equals("OUT") || apply.equals("INOUT")) {
				// to allow the input -> ouput behaviour for complex extensions
				this.outputExtensions.add(0, extension);
			}
		}
	}

	/**
	 * Destroy this ComplexExtension.<p>
	 * Clear the extension pipelines for input and output extensions.
	 */
	public void destroy() {
		this.inputExtensions = null;
		this.outputExtensions = null;
	}

	/**
	 * Method toString.
	 *
	 * @return The String representation of this object.
	 */
	public String toString() {
		return "";
	}

}
