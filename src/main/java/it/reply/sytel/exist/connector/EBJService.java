/*
 * For one service, keeps the id of the channel to use and a map from operation id to extension id.
 * One of two init methods fills them once. init(Configuration) reads id-channel and each
 * OperationDetails child, while init(String, String) sets only the default channel. getChannel and
 * getExtension turn the stored ids into objects through the channels and extensions managers of
 * the owning EBJManagement, looking them up on every call.
 */
package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.channels.EBJChannel;
import it.reply.sytel.exist.connector.channels.EBJChannelException;
import it.reply.sytel.exist.connector.extensions.EBJExtension;
import it.reply.sytel.exist.connector.extensions.EBJExtensionException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class represent the EBJService. Load the configuration
 * of the Service.
 * 
 */

public class EBJService
{

public static final String EBJ_ERROR_SERVICE_CONFIGURATION = "EBJ_ERROR_SERVICE_CONFIGURATION";

public static final String EBJ_ERROR_SERVICE_CREATION = "EBJ_ERROR_SERVICE_CREATION";

public static final String EBJ_ERROR_SERVICE_INVOCATION = "EBJ_ERROR_SERVICE_INVOCATION";

private static Logger logger = EAILogger.getLogger(EBJService.class);

private String classname = this.getClass().getName();

/**
 * Id handed to the channels manager by getChannel; the manager's default when the node gives none.
 */
private String idChannel;

/**
 * Maps operation id to extension id; stays null when the node has no OperationDetails children.
 */
private Map extensionMap;

private EBJManagement ebjManager;

// *********************************************** METHODS
// **************************************************//

public EBJService(EBJManagement ebjManager)
{
    logger.debug("BEGIN EBJService CONTRUCTOR");
    this.ebjManager = ebjManager;
    logger.debug("END EBJService CONTRUCTOR");
}

public void init(Configuration srvNode) throws EBJException
{
    logger.debug("BEGIN init");

    String name = "";

    try
    {
        name = srvNode.getName();
    }
    catch(ConfigurationException exc)
    {
        throw new EBJException(EBJ_ERROR_SERVICE_CONFIGURATION,
                                new String[][] { { "className", classname },
                                                 { "method", "init(Node srvNode)" },
                                                 { "node", name },
                                                 { "XPath", "@id-service" },
                                                 { "cause", exc.getMessage() } }, exc);
    }

    name = "";

    /* If it does not exist the attribute idChannel: set the default channel */
    try
    {
        idChannel = srvNode.get("@id-channel");
        name = srvNode.getName();
    }
    catch(ConfigurationException exc)
    {
        throw new EBJException(EBJ_ERROR_SERVICE_CONFIGURATION,
                                new String[][] { { "className", classname },
                                                 { "method", "init(Node srvNode)" },
                                                 { "node", name },
                                                 { "XPath", "@id-channel" },
                                                 { "cause", exc.getMessage() } }, exc);
    }

    // A null id-channel falls back to the channels manager's default id.
    if(idChannel == null)	setDefaultChannel();

    logger.debug("Loading the configuration for the extensions...");

    Configuration[] opsNodeList = null;
    
    name = "";
    
    try
    {
        // Each OperationDetails child maps one operation to one extension.
        opsNodeList = srvNode.getSubConfigurations("OperationDetails");
        name = srvNode.getName();
    }
    catch(ConfigurationException exc)
    {
        throw new EBJException(EBJ_ERROR_SERVICE_CONFIGURATION,
                                new String[][] { { "className", classname },
                                                 { "method", "init(Node srvNode)" },
                                                 { "node", name },
                                                 { "XPath", "OperationDetails" },
                                                 { "cause", exc.getMessage() } }, exc);
    }

    // The map is created only when there is at least one child; with none, the loop below does
    // nothing and extensionMap stays null.
    if(opsNodeList.length > 0)	extensionMap = new Hashtable();

    for(int i = 0; i < opsNodeList.length; i++)
    {
        Configuration opNode = opsNodeList[i];
        String idOperation = null;
        String idExtension = null;

        name = "";

        try
        {
            // Both attributes are read with get without a default, so one that cannot be read
            // aborts init with EBJ_ERROR_SERVICE_CONFIGURATION naming that attribute.
            idOperation = opNode.get("@id-operation");
            name = opNode.getName();
            idExtension = null;
            name = "";
        }
        catch(ConfigurationException exc)
        {
            throw new EBJException(EBJ_ERROR_SERVICE_CONFIGURATION,
                                    new String[][] { { "className", classname },
                                                     { "method", "init(Node srvNode)" },
                                                     { "node", name },
                                                     { "XPath", "@id-operation" },
                                                     { "cause", exc.getMessage() } }, exc);
        }

        try
        {
            idExtension = opNode.get("@id-extension");
            name = opNode.getName();
        }
        catch(ConfigurationException exc)
        {
            throw new EBJException(EBJ_ERROR_SERVICE_CONFIGURATION,
                                    new String[][] { { "className", classname },
                                                     { "method", "init(Node srvNode)" },
                                                     { "node", name },
                                                     { "XPath", "@id-extension" },
                                                     { "cause", exc.getMessage() } }, exc);
        }

        // Hashtable rejects null keys and values, so only operations with both an id-operation and
        // an id-extension are stored; a repeated id-operation overwrites the earlier entry.
        if(idOperation != null && idExtension != null)	extensionMap.put(idOperation, idExtension);

    }

    logger.debug("END init");
}

/**
 * Used when no Service node matches. Both arguments are ignored, and the service ends up with the
 * default channel and no extension map.
 */
public void init(String idSystem, String idService)
{
    /* NO CONFIGURATION */
    setDefaultChannel();
}

public String getConfFileName()
{
    return (ebjManager.getConfFileName());
}

public EBJChannel getChannel() throws EBJChannelException
{
    // The channel is looked up by idChannel on every call; no reference is kept here.
    return ((EBJChannel)ebjManager.getChsManager().getEBJObject(idChannel));
}

/**
 * typeCall is an operation id. E.g. with an OperationDetails of id-operation X and id-extension E,
 * getExtension(X) returns the extensions manager's object for E. An unmapped operation, or a null
 * map, returns null without touching the manager.
 */
public EBJExtension getExtension(String typeCall) throws EBJExtensionException
{
    if(extensionMap == null)	return null;
    logger.debug("typeCall <" + typeCall + ">.");

    String idExtension = (String)extensionMap.get(typeCall);

    if(idExtension == null)	return null;
    logger.debug("idExtension <" + idExtension + ">.");
    return ((EBJExtension)ebjManager.getExtsManager().getEBJObject(idExtension));
}

private void setDefaultChannel()
{
    // The default id is read and stored at init time, so a later change to the manager's default
    // does not reach this service.
    idChannel = ebjManager.getChsManager().getDefaultChannelID();
    return;
}

/**
 * Called by EBJManagement while it empties its service cache; nothing is held here to free.
 */
public void release()
{

}
}
