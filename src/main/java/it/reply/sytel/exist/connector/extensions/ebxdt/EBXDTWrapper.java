package it.reply.sytel.exist.connector.extensions.ebxdt;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.connector.EBJ;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.ebxdt.EBXDTException;
import it.reply.sytel.exist.ebxdt.config.ConfigException;
import it.reply.sytel.exist.ebxdt.controller.EBXDTController;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.bin.Dump;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * The <EBXDT 'internal component' interface>.
 */
public class EBXDTWrapper 
{
    // Reference to the instance of the EBXDT Component (singleton)
	private static EBXDTController ebxdtController = null;
    private static EBXDTWrapper instance;

    // EnCport EAILogger (EA Integrator Logging System) logger
    private static Logger logger = EAILogger.getLogger(EBJ.class);
    private static final String DEFAULT_EBXDT_CONFIG_FILE = "EBXDTConfiguration.xml";
    
    // Internal Component Parameters
    private static final String IDEXTCOMPONENT = "EBXDTComponent";
    private static final String EXTPARAMSNAME = "configurationFileName";
    
    /**
	    * Returns an instance of this class.
	    * If the instance doesn't exists yet, it creates a new one. In the other cases it returns the already existing object.
	    * @return EBXDTWrapper unique instance of this class.
	    * @throws EBXDTException if any problem occurs during the creation process.
	    */
	    //Used to manage singleton instances
    public static synchronized EBXDTWrapper getInstance(String configFile) throws EBXDTException
    {
		// Synchronized so that concurrent first calls build only one wrapper. configFile is used
		// only on the first call, and later values are ignored.
		if (instance == null)
		{
		    instance = new EBXDTWrapper(configFile);
		}
		return instance;
	}
    
    /**
    * Private constructor.
    * @throws EBXDTException if any problem occurs during the creation process.
    */
    private EBXDTWrapper(String connectorConfigFile) throws EBXDTException
    {
        // Local variables
        String ebxdtConfigFile = "";
        try
        {
            // Reads the configuration of the EBXDT component
            Node ebxdtNode = XMLConfig.getNode(connectorConfigFile, "//ExternalComponents/*[@id-extcomponent='" + IDEXTCOMPONENT + "']");
            // Takes the value of the External-Params entry named configurationFileName inside the
            // ExternalComponents node whose id-extcomponent is EBXDTComponent.
            ebxdtConfigFile = XMLConfig.get(ebxdtNode, "External-Params[@name='"+ EXTPARAMSNAME  +"']/@value");
        }
        catch(XMLConfigException exc)
        {
			// Logs/debugs the exception
			logger.debug("Error on load the configuration for the external component '" + IDEXTCOMPONENT + "'. ");
		}
		// A missing component entry or a read error, which is logged only at debug level, leaves
		// the name empty. DEFAULT_EBXDT_CONFIG_FILE is then used instead of failing.
		if (ebxdtConfigFile.equals(""))
		{
			ebxdtConfigFile = DEFAULT_EBXDT_CONFIG_FILE;
		}
	
		// Logs/debugs the EBXDT configuration filename that will be used
		logger.debug("The configuration file of the EBXDT component is '" + ebxdtConfigFile + "'");		
		                                                           
        // Reference to the EBXDTController
    	ebxdtController = new EBXDTController(ebxdtConfigFile);
	}
	
    /**
    * It applies the EBXDT transformation to the data of the given EBData.
    * @param trasformationName name of the transformation; if empty it is built from system, service and the 'when' value.
    * @param ebData contains the service transaction message to transform.
    * @param hashMapParam the extended fields passed to the transformation.
    * @param when 'Input' or 'Output', used to build the transformation id.
    * @return a copy of the EBData holding the transformed data.
    * @throws EBXDTException if any problem occurs during the invocation of EBXDT process.
    * @throws EBException if an error occurs on manage the EBData.
    */
    public EBData transform(String trasformationName, EBData ebData, HashMap hashMapParam, String when) throws EBXDTException, EBException
    {
    	// Local variables
    	String trasformationId;

    	// Logs/debugs the transformation name (if it is empty than it is built using the system, service and input/output values)
    	logger.debug("***** trasformationName " + trasformationName);
		if (trasformationName.equals(""))
		{
			// Example: system 'SYS', service 'SRV' and when 'Input' give the id 'SYS:SRV::Input'.
			trasformationId = ebData.getSystem() +":"+ ebData.getService() +"::"+ when;
		}
		else
		{
			trasformationId = trasformationName;
		}
    	// Logs/debugs the transformation ID (a technological composed id)
		logger.debug("The trasformationId= '" + trasformationId + "'");
    	
    	// The result is built from ebData before the transformation and only its data is replaced.
    	// ebData itself is not modified here.
    	EBData result = new EBData(ebData);
		byte[] input = ebData.getData();
	
		Object objOutput = null;
		objOutput = ebxdtController.transform(trasformationId, input, hashMapParam);
	
		byte[] outputBytes = ebxdtController.convertOutputToByteArray(objOutput);
    	
		logger.info("OUTPUT:\n");
		// The header above is logged at info level, but the byte dump only at debug level.
		logger.debug(new Dump(outputBytes,-1));

		result.setData(outputBytes);
		return result;
	}
	
	/**
	* It invokes the EBXDT procedure for the configuration clean up.
	* @throws ConfigException if an error occurs on clean up the EBXDT framework configuration.
    * see also the {@link EBXDTController}.EBXDTController#configurationClean() method.
	*/
	public void configurationClean() throws ConfigException
    {
		ebxdtController.configurationClean();
	}

	/**
	* It invokes the EBXDT procedure for the loading of the transformations specified into the controller configuration file.
	* @param loadedObjects list of comma separated loaded objects.
	* @throws EBXDTException if any error occurs on manage the loaded object or load the transformations.
    * see also the {@link EBXDTController}.EBXDTController#loadTransformations(String) method.
	*/
	public void loadTransformations(java.lang.String loadedObjects) throws EBXDTException
    {
		ebxdtController.loadTransformations(loadedObjects);
	}

}
