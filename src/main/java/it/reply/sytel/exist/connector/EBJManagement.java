/*
 * Owns the connector's extensions, channels and transactions managers and two caches of EBJService
 * and EBJCall objects, all read from one configuration file. The constructor registers this object
 * as a listener on that file and then creates the three managers, each given this instance.
 * getEBJService and getEBJCall build a missing entry from the file on its first request and reuse
 * it afterwards. A reload event only raises release flags, and the caches are emptied at the start
 * of the next get. destroy tears everything down.
 */
package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.connector.channels.EBJChannelException;
import it.reply.sytel.exist.connector.channels.EBJChannelsManager;
import it.reply.sytel.exist.connector.extensions.EBJExtensionsManager;
import it.reply.sytel.exist.connector.transaction.EBJTransactionException;
import it.reply.sytel.exist.connector.transaction.EBJTransactionsHandler;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * This class is the central point of the EBJConnector
 * component. It is assumed that there is one EBJConnector by abstraction level
 * Provides methods to create EBJService and EBJCall and release the memory.
 * Initializes and manages: - EBJExtensionsManager - EBJTransactionsHandler -
 * EBJChannelsManager
 */

public class EBJManagement implements ConfigurationListener
{

/**
 * Raised when an XPath lookup on the file fails or when no Call node matches.
 */
public static final String EBJ_ERROR_CONFIGURATION = "EBJ_ERROR_CONFIGURATION";

private static Logger logger = EAILogger.getLogger(EBJManagement.class);

private String classname = this.getClass().getName();

private String confFileName;

/**
 * Set by configurationLoaded and cleared by the next get, once that get has emptied both caches.
 */
private boolean release = false;

/**
 * Keyed by service::system with EBJService values; the map is raw, so reads cast.
 */
private Map ebjServiceCache = new HashMap();

/**
 * Same key scheme as the service cache, holding EBJCall values.
 */
private Map ebjCallCache = new HashMap();

private EBJExtensionsManager extsManager;

private EBJChannelsManager chsManager;

private EBJTransactionsHandler txManager;

// *********************************************** METHODS
// **************************************************//

public EBJManagement(String confFileName) throws EBJChannelException,
                                         EBPublicException
{
    logger.debug("BEGIN EBJManagement CONTRUCTOR");
    
    // A null file name is rejected before any listener is registered, so there is nothing to undo.
    if(confFileName == null)
    {
        logger.error("The configuration file is null. To verify the configuration.");
        throw new EBPublicException("EBC_CONFIGURATION_FILE_ERROR", new String[][] 
                                                                                { { "className",
                                                                                        classname } });
    }
    
    
    this.confFileName = confFileName;
    
    Configuration configuration = new Configuration(confFileName);
    
    try
    {
        // Registration happens before the managers are built; a failure here becomes an
        // EBPublicException, and init is never reached.
        configuration.addConfigurationListener(this);
    }
    catch(ConfigurationException e)
    {
        logger.error("Error to add configuration listener.");
        throw new EBPublicException("EBC_CONFIGURATION_FILE_ERROR", new String[][] 
        { { "className", classname } });
    }
    
    // If init throws, the finally block unregisters the listener so a half-built manager does not
    // keep receiving reload events, and the original exception still propagates.
    boolean initialized = false;
    try
    {
        init();
        initialized = true;
    }
    finally
    {
        if(!initialized)
        {
            try
            {
                configuration.removeConfigurationListener(this);
            }
            catch(ConfigurationException e)
            {
                logger.error("Error to remove configuration listener.");
            }
        }
    }
    
    logger.debug("END EBJManagement CONTRUCTOR");
}

private void init() throws EBJChannelException
{
    logger.debug("BEGIN EBJManagement INIT");

    // Each manager receives this instance and reaches the configuration file name through it.
    extsManager = new EBJExtensionsManager(this);
    logger.debug("Created the EBJExtensionsManager.");

    chsManager = new EBJChannelsManager(this);
    logger.debug("Created the EBJChannelsManager.");

    txManager = new EBJTransactionsHandler(this);
    logger.debug("Created the EBJTransactionHandler.");

    logger.debug("END EBJManagement INIT");
}

public EBJService getEBJService(EBData ebData) throws EBJException
{

    // A pending reload is applied here: every cached service and call is released and dropped,
    // then the flag is cleared, so the lookup below rebuilds from the reloaded file.
    if(release)
    {
        releaseAllObjects();
        setRelease(false);
    }

    // The key joins the service and the system, e.g. service S1 with system SYS gives S1::SYS; a
    // null system gives S1::null.
    String key = getObjectKey(ebData);

    logger.debug("The service has been required is  <" + key + ">.");

    EBJService ebjService = (EBJService)ebjServiceCache.get(key);

    // On a cache miss the service is built from the file and stored, so later requests for the
    // same pair get this same instance.
    if(ebjService == null)
    {
        logger.debug("The service <" + key + "> not found in the cache. Create it.");
        ebjService = createEBJService(ebData);
        ebjServiceCache.put(key, ebjService);
    }

    return ebjService;
}

public EBJCall getEBJCall(EBData ebData) throws EBJTransactionException,
                                        EBJException
{
    logger.debug("BEGIN getEBJCall");
    // Same pending-reload handling as getEBJService; whichever get runs first clears both caches.
    if(release)
    {
        releaseAllObjects();
        setRelease(false);
    }

    String key = getObjectKey(ebData);

    logger.debug("The call has been required is  <" + key + ">.");

    EBJCall ebjCall = (EBJCall)ebjCallCache.get(key);

    if(ebjCall == null)
    {
        logger.debug("The call <" + key + "> not found in the cache. Create it.");
        ebjCall = createEBJCall(ebData);
        ebjCallCache.put(key, ebjCall);
    }
    
    logger.debug("END getEBJCall");

    return ebjCall;
}

public void setRelease(boolean value)
{
    release = value;
}

public String getConfFileName()
{
    return (confFileName);
}

public EBJExtensionsManager getExtsManager()
{
    return (extsManager);
}

public EBJChannelsManager getChsManager()
{
    return (chsManager);
}

public EBJTransactionsHandler getTransactionHandler()
{
    return (txManager);
}

private EBJService createEBJService(String idService, String idSystem) throws EBJException
{
    logger.debug("BEGIN createEBJConfig");

    logger.debug("Creating the configuration for the Service with id-service <"
                 + idService + "> and the system <" + idSystem + ">.");

    Configuration srvConfig = null;
    String xPath = "";

    
    try
    {
        // First choice is a Service node whose id-service and id-system both match.
        xPath = "/EBJClientConfiguration/Services/Service[@id-service='" + idService
                + "' and @id-system='" + idSystem + "']";
        
        Configuration configuration = new Configuration(confFileName);
        
        srvConfig = configuration.getSubConfiguration(xPath);

        // Fallback is a Service node with this id-service and no id-system attribute; e.g. for S1
        // and SYS, it is used only when no node carries id-system SYS.
        if(srvConfig == null)
        {
            xPath = "/EBJClientConfiguration/Services/Service[@id-service='" + idService
                    + "' and not(@id-system)]";
            srvConfig = configuration.getSubConfiguration(xPath);
        }
    }
    catch(ConfigurationException exc)
    {
        // xPath holds the expression being tried when the failure happened, so the error names the
        // exact lookup.
        throw new EBJException(EBJ_ERROR_CONFIGURATION,
                                new String[][] { { "className", classname },
                                                 { "method",
                                                 "createEBJService(String idService, String idSystem)" },
                                                 { "node", confFileName },
                                                 { "XPath", xPath },
                                                 { "cause", exc.getMessage() } }, exc);
    }

    EBJService ebjService = new EBJService(this);
    
    // With no matching node, the service is still created, with the default channel and no
    // extensions.
    if(srvConfig != null)
    {
        ebjService.init(srvConfig);
    }
    else  /* No specific configuration was found */
    {
        ebjService.init(idSystem, idService);
    }

    logger.debug("The EBJService created.");

    logger.debug("END createEBJConfig");

    return ebjService;
}

private EBJService createEBJService(EBData ebData) throws EBJException
{
    return (createEBJService(ebData.getService(), ebData.getSystem()));
}

private EBJCall createEBJCall(String idService, String idSystem) throws EBJTransactionException,
                                                               EBJException
{
    logger.debug("BEGIN createEBJCall");

    logger.debug("Creating the configuration for the call with id-service <" + idService
                 + "> and the system <" + idSystem + ">.");

    Configuration callConfig = null;
    String xPath = "";
    
    try
    {
        // Same two-step lookup as for services, over Call nodes: first the exact system match,
        // then a node without id-system.
        xPath = "/EBJClientConfiguration/Services/Call[@id-service='" + idService
                + "' and @id-system='" + idSystem + "']";
        
        Configuration configuration = new Configuration(confFileName);
        
        callConfig = configuration.getSubConfiguration(xPath);
        
        if(callConfig == null)
        {
            xPath = "/EBJClientConfiguration/Services/Call[@id-service='" + idService
                    + "' and not(@id-system)]";
            callConfig = configuration.getSubConfiguration(xPath);
        }
    }
    catch(ConfigurationException exc)
    {
        throw new EBJException(EBJ_ERROR_CONFIGURATION,
                                new String[][] { { "className", classname },
                                                 { "method",
                                                 "createEBJCall(String idService, String idSystem)" },
                                                 { "node", confFileName },
                                                 { "XPath", xPath },
                                                 { "cause", exc.getMessage() } }, exc);
    }
    
    EBJCall ebjCall = new EBJCall(this);

    if(callConfig != null)
    {
        ebjCall.init(callConfig);
    }
    else  /* No specific configuration was found: exception */
    {
        // Unlike a service, a call without a matching node is an error. Nothing is cached for the
        // key, so the next request repeats the lookup.
        throw new EBJException(EBJ_ERROR_CONFIGURATION,
                                new String[][] { { "className", classname },
                                                 { "method",
                                                 "createEBJCall(String idService, String idSystem)" },
                                                 { "cause",
                                                 "The configuration call is inconsistent." } });
    }

    logger.debug("The EBJCall created.");

    return ebjCall;
}

private EBJCall createEBJCall(EBData ebData) throws EBJTransactionException,
                                             EBJException
{
    return (createEBJCall(ebData.getService(), ebData.getSystem()));
}

private String getObjectKey(String idService, String idSystem)
{
    return (idService + "::" + idSystem);
}

private String getObjectKey(EBData ebData)
{
    return (getObjectKey(ebData.getService(), ebData.getSystem()));
}

/**
 * Services are released before calls. Each entry is removed through its iterator after release,
 * which avoids ConcurrentModificationException on the HashMap key set and leaves both caches
 * empty.
 */
private void releaseAllObjects()
{
    String key = "";

    Set setSrvs = ebjServiceCache.keySet();
    Iterator itSrvst = setSrvs.iterator();
    while(itSrvst.hasNext())
    {
        key = (String)itSrvst.next();
        ((EBJService)ebjServiceCache.get(key)).release();
        itSrvst.remove();
    }

    Set setCalls = ebjCallCache.keySet();
    Iterator itCalls = setCalls.iterator();
    while(itCalls.hasNext())
    {
        key = (String)itCalls.next();
        ((EBJCall)ebjCallCache.get(key)).release();
        itCalls.remove();
    }
}

/**
 * Depends on the garbage collector, so when the cached objects get released here is not
 * predictable.
 */
protected void finalize()
{
    releaseAllObjects();
}

/**
 * Unregisters from the file, releases and drops both caches, then destroys each manager. The
 * caches become null, so no get may be called after this.
 */
public void destroy()
{
    Configuration configuration = new Configuration(confFileName);

    try
    {
        configuration.removeConfigurationListener(this);
    }
    catch(ConfigurationException e)
    {
        logger.error("Error to remove configuration listener.");
    }
    
    releaseAllObjects();
    ebjServiceCache = null;
    ebjCallCache = null;

    if(extsManager != null)
    {
        extsManager.destroy();
        extsManager = null;
    }

    if(chsManager != null)
    {
        chsManager.destroy();
        chsManager = null;
    }

    if(txManager != null)
    {
        txManager.destroy();
        txManager = null;
    }
}

public void configurationLoaded(ConfigurationEvent event)
{
    // Reacts only to a (re)load of this manager's own file; other files and codes are ignored.
    if (event.getEvent() == ConfigurationEvent.EVT_FILE_LOADED && event.getFile().equals(confFileName))
        {
            // Only flags are set here: this object empties its caches on its next get, and each
            // manager receives its own release flag.
            setRelease(true);
            extsManager.setRelease(true);
            chsManager.setRelease(true);
            txManager.setRelease(true);
        }
}

public void configurationDiscarded(ConfigurationEvent event)
{
    // NOTHING TO DO
}

}
