package it.reply.sytel.exist.connector.extensions.ebxdt;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.EBJ;
import it.reply.sytel.exist.connector.EBJObjectException;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.connector.extensions.EBJExtension;
import it.reply.sytel.exist.connector.extensions.EBJExtensionException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.ebxdt.EBXDTException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The <EBXDTExtension>class implements the EBJExtension interface to interact with the external component <EBXDT>.
 */
public class EBXDTExtension implements EBJExtension 
{
	// Class name: used on exception creation
    private String CLASSNAME = this.getClass().getName();
    
    // Parameter 'when' of the configuration file
    private boolean in = false;
    private boolean out = false;
    
	// Reference to the EBXDT Controller
	private EBXDTWrapper ebxdt = null;
    
    // HashMap of the Extended Fields
    private HashMap hashMapExtendedFields = null;
    
    // Transformation Name
    private String trasformationName = "";
    
	// Reference to EnCport EAILogger system configuration.
	private static Logger logger = EAILogger.getLogger(EBJ.class);
    
    // ----------------------- EBJExtension Interface implementation
    
    /**
    * It invokes the built-in internal transformation before passing data to business extensions and services.
    * @param input contains the input service transaction message.
    * @return the EBData object that is the result of the built-in internal transformation.
    * @throws EBJExtensionException if any problem occurs during the invocation of EBXDT process.
    *         Among the exception codes showing this error there is <b>EBJ_ERROR_EXTENSION_INVOCATION</b>.
    * This method implements the extIn method of the EBJExtension interface to intercept the incoming message invoking the EBXDTExtension. It checks the 'when' parameter of the extension and provides the same structure of input and output message in the case that this parameter haven't the 'in' or 'inout' value.
    * see also the {@link EBJExtension}.EBJExtension#extIn(EBData) interface method.
    */
    @Override
    public EBData extIn(EBData input) throws EBJExtensionException 
    {
        // Both flags start false, so before init runs every message is returned as is and ebxdt is
        // never used.
        if (in)		// If the when attribute is 'in' or 'inout', it applies the transformation when the input is received
		{
	        try 
	        {
	            return ebxdt.transform(trasformationName, input, hashMapExtendedFields, "Input");
			}
	        catch (Exception exc) 
	        {
	            // Any failure, runtime ones included, is rethrown with the class name, the method
	            // name and the cause message, and the original exception is kept as the cause.
	            throw new EBJExtensionException("EBJ_ERROR_EXTENSION_INVOCATION", new String[][]{{"className", CLASSNAME}, {"method", "extIn(EBData input)"}, {"cause", exc.getMessage()}}, exc);
	        }
        }
		else
		{
			return input;
		}
    }
    
    /**
    * It invokes the built-in internal transformation on the outgoing message.
    * @param output contains the output service transaction message.
    * @return the EBData object that is the result of the built-in internal transformation.
    * @throws EBJExtensionException if any problem occurs during the invocation of EBXDT process.
    *         Among the exception codes showing this error there is <b>EBJ_ERROR_EXTENSION_INVOCATION</b>.
    * This method implements the extOut method of the EBJExtension interface to intercept the outgoing message invoking the EBXDTExtension. It checks the 'when' parameter of the extension and provides the same structure of input and output message in the case that this parameter haven't the 'out' or 'inout' value.
    * @see EBJExtension#extOut(EBData)
    */
    @Override
    public EBData extOut(EBData output) throws EBJExtensionException 
    {			
        if (out)	 // If the when attribute is 'out' or 'inout', it applies the transformation when the output is published
		{
			try 
			{
	            // This uses the same transformation name and extended fields as extIn, and only
	            // the 'Output' tag differs. The tag matters when the name is empty and the id is
	            // built from it.
	            return ebxdt.transform(trasformationName, output, hashMapExtendedFields, "Output");
			}
			catch (Exception exc) 
			{
				throw new EBJExtensionException("EBJ_ERROR_EXTENSION_INVOCATION", new String[][]{{"className", CLASSNAME}, {"method", "extOut(EBData output)"}, {"cause", exc.getMessage()}}, exc);
			}
		}
		else
		{
			return output;
		}
    }
    
    @Override
    public void init(EBJObjectManager ebjOM, Configuration configuration) throws EBJObjectException
    {
		try
		{
			// Reads the value of action according to the 'when'. 
			// These values can be 'in', 'out' or 'inout'. 
			String when = configuration.getDecrypted("@when", "inout");
			in = when.equals("in") || when.equals("inout");
			// Any 'when' value other than 'in', 'out' or 'inout' leaves both flags false, so extIn
			// and extOut return messages unchanged. For example 'IN' or 'both' disables the
			// transformation, and the default 'inout' sets both flags.
			out = when.equals("out") || when.equals("inout");

			// Reads the value of Transformation Name
			trasformationName = configuration.getDecrypted("@trasformationName", "");

			logger.debug("The initialization parameters of the EBXDTExtension are: in '"+ in +"' - out '"+ out +"' - trasformationName '"+ trasformationName +"'");

			// It reads all the extended fields value.
			// Get all the sub-Configuration children nodes Node element of the extension configuration		
			hashMapExtendedFields = new HashMap();
			// The map was created just above, so it stays empty, not null, when no fields are
			// read.
			Configuration[] extendedFields = null;
			try
			{
				extendedFields = configuration.getSubConfigurations("Extended-Field");
			}
			catch(ConfigurationException exc)
			{
	           	// Build the exception
				throw new EBJExtensionException("EBJ_ERROR_EXTENSION_CREATION", new String[][]{{"className", CLASSNAME},
				                                                                               {"method", "init(EBJObjectManager ibjOM, Configuration configuration)"},
					                                                                              {"XPath", "Extended-Field"},
					                                                                              {"cause", exc.getMessage()}}, exc);				
			}
							
			if (extendedFields != null)
			{
				// Read the rows
				for (int i=0; i<extendedFields.length; i++)
				{
					String name, value;
					Configuration conf = extendedFields[i];
					try
					{
						name = conf.get("@name");
						value = conf.get("@value");
					}
					catch(ConfigurationException e)
					{
						// Build the exception
						throw new EBJExtensionException("EBJ_ERROR_EXTENSION_CREATION", new String[][]{{"className", CLASSNAME},
						                                                                               {"method", "init(EBJObjectManager ibjOM,Configuration configuration)"},
						                                                                               {"XPath", "@name or @value"},
						                                                                               {"cause", e.getMessage()}}, e);				
					}
					// A later Extended-Field with a name already read replaces the earlier value.
					hashMapExtendedFields.put(name, value);
					logger.debug("Extended Field '"+ i +"': name '"+ name +"' - value '"+ value +"'");
				}
			}
            // Reference to the instance of the EBXDT Component (singleton)
			try
			{
				// The wrapper is shared: only the first extension to reach this line decides which
				// connector configuration file is read, and later extensions receive the same
				// instance.
				ebxdt = EBXDTWrapper.getInstance(ebjOM.getConfFileName());
			}
			catch(EBXDTException exc)
			{
				throw new EBJExtensionException("EBJ_ERROR_EXTENSION_CREATION", new String[][]{{"className", CLASSNAME},
				                                                                               {"method", "init(EBJObjectManager ibjOM, Configuration configuration)"},
					                                                                              {"cause", exc.getMessage()}}, exc);
			}
        }
        catch (ConfigurationException ce)
        {
            // Only the ConfigurationException from reading '@when' and '@trasformationName'
            // reaches here, because the Extended-Field reads wrap theirs above.
            throw new EBJObjectException("Error in manage configuration", ce);
        }
    }
    
    /**
     * The method destroy the EBXDTExtension implementing the EBJExtension interface.
     * see also the {@link EBJExtension}.EBJExtension#destroy() interface method.
     */
    @Override
    public void destroy()
    {
		// Releases all the objects of the extension
		if (hashMapExtendedFields != null)
		{
			// After destroy the map is null, so a later extIn or extOut would pass null extended
			// fields to the transformation.
			hashMapExtendedFields.clear();
			hashMapExtendedFields = null;
		}
    }
}
