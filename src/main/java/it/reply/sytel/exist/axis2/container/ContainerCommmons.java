/*
 * Static helpers that the in-only and in-out receivers share to resolve configuration and manage
 * per-request resources. Handler, formatter, service and reply-to configurations are looked up by
 * ID in maps that the caller owns. On a miss, each is read from Axis2Container.xml with an XPath
 * built from that ID and stored back into the map. Pool and bus lookups wrap any failure in
 * Axis2ContainerException. The transaction helpers run in order: handleTransaction before the
 * work, then tryToCommitTransaction on success or rollbackTransaction on failure; each does
 * nothing unless the service configuration is transacted.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.core.pool.ExistBUSPool;
import it.reply.sytel.exist.core.pool.ExistBUSPoolManager;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.vtxm.TransactionManagerException;
import it.reply.sytel.exist.vtxm.VTxM;

import java.util.HashMap;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.Parameter;
import org.apache.log4j.Logger;

public class ContainerCommmons {

    private static Logger logger = EAILogger.getLogger(ContainerCommmons.class);

    /**
     * Every lookup below reads this file, and the receivers compare reload events against this
     * name to decide when to clear their caches.
     */
    public static final String AXIS2_CONTAINER_CONF_FILE = "Axis2Container.xml";

    public ContainerCommmons() {
        super();
    }

    /**
     * Gets the handler ID from the Axis2 operation parameter existbusHandler. The operation must
     * declare that parameter: when it is missing, getParameter returns null and the call fails at
     * getValue. The map is changed here, so it is caller-owned cache state with no locking in this
     * method.
     */
    public static HandlerConfiguration getHandlerConfiguration(HashMap handlerMap, MessageContext msgContext)
        throws ConfigurationException, Axis2ContainerException {

        Parameter existHandlerParam = msgContext.getAxisOperation().getParameter("existbusHandler");
        if (logger.isDebugEnabled())
            logger.debug("existbusHandler: '" + existHandlerParam + "'");
        String existHandlerID = (String) existHandlerParam.getValue();

        HandlerConfiguration handlerConfiguration = null;
        Object obj = handlerMap.get(existHandlerID);
        if (obj == null) {
            String xpath = "//*[@type='operationHandler' and @id='" + existHandlerID + "']";
            if (logger.isDebugEnabled())
                logger.debug("existbusHandler XPath: '" + xpath + "'");
            Configuration config = new Configuration(AXIS2_CONTAINER_CONF_FILE, xpath);
            handlerConfiguration = new HandlerConfiguration(config);
            // Only successful loads are cached; if Configuration or HandlerConfiguration throws,
            // nothing is stored and the next call reads the file again.
            handlerMap.put(existHandlerID, handlerConfiguration);
        }
        else
            handlerConfiguration = (HandlerConfiguration) obj;
        return handlerConfiguration;
    }

    public static RequestFormatter getFormatter(HashMap formatterMap, String formatterID) throws FormatterException,
        ConfigurationException, CreationException {

        RequestFormatter formatter = null;
        Object obj = formatterMap.get(formatterID);
        if (obj == null) {
            // One query matches all three formatter types, so request, response and fault
            // formatters share a single ID space and cache map. Whatever is built is cast to
            // RequestFormatter, so every configured formatter class must be one.
            String xpath = "//*[(@type='Axis2RequestFormatter' or @type='Axis2ResponseFormatter' or @type='Axis2FaultFormatter') and @id='"
                    + formatterID + "']";
            if (logger.isDebugEnabled())
                logger.debug("Formatter XPath: '" + xpath + "'");
            Configuration config = new Configuration(AXIS2_CONTAINER_CONF_FILE, xpath);

            // Factory builds the instance from the matched configuration; any exception it throws
            // propagates before the put, leaving the map unchanged.
            Factory factory = new Factory(logger);
            formatter = (RequestFormatter) factory.createObject(config);
            formatterMap.put(formatterID, formatter);
        }
        else
            formatter = (RequestFormatter) obj;
        return formatter;
    }

    /**
     * Fetches the named pool from the ExistBUSPoolManager singleton; any exception, checked or
     * not, is rethrown with the subsystem name in the message.
     */
    public static ExistBUSPool getExistBUSPool(String SUBSYSTEM) throws Axis2ContainerException {
        ExistBUSPool existBUSPool = null;
        try {
            existBUSPool = ExistBUSPoolManager.instance().getExistBUSPool(SUBSYSTEM);
        }
        catch (Exception exc) {
            throw new Axis2ContainerException("Error getting the ExistBUS pool for '" + SUBSYSTEM + "'", exc);
        }
        return existBUSPool;
    }

    /**
     * Borrows a bus from the pool, passing it the request data; the receivers hand it back with
     * releaseExistBUS in their finally blocks.
     */
    public static ExistBUS getExistBUS(ExistBUSPool existPool, EBData ebData) throws Axis2ContainerException {
        ExistBUS exist = null;
        try {
            exist = existPool.getExistBUS(ebData);
        }
        catch (Exception exc) {
            throw new Axis2ContainerException("Error getting ExistBUS instance", exc);
        }
        return exist;
    }

    /**
     * The cache key is the service name carried in the input data, not the operation.
     */
    public static ServiceConfiguration getServiceConfiguration(HashMap serviceMap, EBData inputEBData) {
        ServiceConfiguration serviceConfiguration = null;
        String serviceID = inputEBData.getService();
        Object obj = serviceMap.get(serviceID);
        if (obj == null) {
            String xpath = "//*[@type='serviceDetail' and @id-service='" + serviceID + "']";
            if (logger.isDebugEnabled())
                logger.debug("Service configuration XPath: '" + xpath + "'");
            try {
                Configuration config = new Configuration(AXIS2_CONTAINER_CONF_FILE, xpath);
                serviceConfiguration = new ServiceConfiguration(config);
            }
            catch (ConfigurationException exc) {
                // No service configuration found --> Default
                serviceConfiguration = new ServiceConfiguration(serviceID);
            }
            // The default built after a ConfigurationException is cached as well, so a service
            // with no serviceDetail entry keeps its default until the caller clears the map on
            // reload. Other exceptions from the load propagate and are not cached.
            serviceMap.put(serviceID, serviceConfiguration);
        }
        else
            serviceConfiguration = (ServiceConfiguration) obj;
        if (logger.isDebugEnabled())
            logger.debug("Service Configuration: " + serviceConfiguration);
        return serviceConfiguration;
    }

    /**
     * Begins a transaction on the VTxM singleton only when the service is transacted; otherwise
     * the request runs without one.
     */
    public static void handleTransaction(ServiceConfiguration serviceConfiguration) throws TransactionManagerException {
        if (serviceConfiguration.isTransacted()) {
            if (logger.isDebugEnabled())
                logger.debug("Starting Transaction");
            VTxM.instance().begin();
            if (logger.isDebugEnabled())
                logger.debug("Started Transaction: " + VTxM.instance().getXid());
        }
    }

    public static void tryToCommitTransaction(ServiceConfiguration serviceConfiguration)
        throws TransactionManagerException {
        if (serviceConfiguration.isTransacted()) {
            VTxM vtxm = VTxM.instance();
            // A transaction that was marked for rollback during the request is rolled back instead
            // of committed, and no exception is raised, so the caller carries on as if the request
            // succeeded.
            if (vtxm.getTransactionStatus().equals("MARKED_ROLLBACK")) {
                if (logger.isDebugEnabled())
                    logger.debug("Transaction: " + vtxm.getXid() + " is marked for Rollback. Rollback transaction");
                vtxm.rollback();
            }
            else {
                if (logger.isDebugEnabled())
                    logger.debug("Committing Transaction: " + VTxM.instance().getXid());
                VTxM.instance().commit();
            }
        }
    }

    /**
     * Accepts a null configuration, which occurs when the failure came before the service was
     * resolved. A rollback failure is only logged, so the caller's original exception still
     * propagates.
     */
    public static void rollbackTransaction(ServiceConfiguration serviceConfiguration) {
        try {
            if (serviceConfiguration != null && serviceConfiguration.isTransacted()) {
                logger.info("Rolling back Transaction: " + VTxM.instance().getXid());
                VTxM.instance().rollback();
            }
        }
        catch (TransactionManagerException exc) {
            logger.error("Cannot rollback transaction", exc);
        }
    }

    /**
     * Returns null when the handler configuration names no reply-to handler, which callers read as
     * reply-to being off for that operation; otherwise resolves and caches the handler like the
     * other lookups.
     */
    public static ReplyToHandler getReplyToHandler(HashMap replyToHandlerMap, HandlerConfiguration handlerConfiguration)
        throws ConfigurationException, CreationException, InitializationException {

        String replyToHandlerID = handlerConfiguration.getReplyToHandler();
        if (replyToHandlerID == null)
            return null; // No ReplyToHandler configured for this operation
        ReplyToHandler replyToHandler = null;
        Object obj = replyToHandlerMap.get(replyToHandlerID);
        if (obj == null) {
            String xpath = "//*[@type='replyToHandler' and @id='" + replyToHandlerID + "']";
            if (logger.isDebugEnabled())
                logger.debug("ReplyToHandler XPath: '" + xpath + "'");
            Configuration config = new Configuration(AXIS2_CONTAINER_CONF_FILE, xpath);

            if (logger.isDebugEnabled())
                logger.debug("replyToHandler: " + config);
            replyToHandler = new ReplyToHandler(config);
            replyToHandlerMap.put(replyToHandlerID, replyToHandler);
        }
        else
            replyToHandler = (ReplyToHandler) obj;
        return replyToHandler;
    }
}
