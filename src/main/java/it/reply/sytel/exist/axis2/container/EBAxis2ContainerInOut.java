/*
 * Request-response counterpart of the in-only receiver. It converts the incoming message to
 * EBData, calls ExistBUS with requestReply, and writes the returned data into a new response
 * message context through a configured output formatter. Configuration caching, the lazy pool
 * lookup and reload handling work as in the in-only receiver, but there is no reply-to cache.
 * Errors become AxisFaults, and an EBException can also be shaped by a configured fault formatter;
 * in both cases the transaction is rolled back before the fault is thrown.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.core.pool.ExistBUSPool;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataMDC;

import java.util.HashMap;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

public class EBAxis2ContainerInOut implements ConfigurationListener {

    public static final String SUBSYSTEM = "AXIS2CONTAINER";
    private static Logger logger = EAILogger.getLogger(EBAxis2ContainerInOut.class);
    private ExistBUSPool existBUSPool = null;
    private HashMap formatterMap = new HashMap();
    private HashMap handlerMap = new HashMap();
    private HashMap serviceMap = new HashMap();
    /**
     * Raised by configurationDiscarded and consumed at the start of the next invokeBusinessLogic
     * call, which then clears the caches and the pool reference.
     */
    private boolean configurationChanged = false;

    private static long instanceCounter = 0;
    private long instance = ++instanceCounter;

    public EBAxis2ContainerInOut() {
        super();
        try {
            if (logger.isDebugEnabled())
                logger.debug("IBAxis2ContainerInOut created instance: " + instance);
            ConfigurationCache.instance()
                              .addWeakConfigurationListener(this, ContainerCommmons.AXIS2_CONTAINER_CONF_FILE);
        }
        catch (ConfigurationException exc) {
            logger.error("Error registering as ConfigurationListener: " + exc);
        }
    }

    /**
     * Invokes the business logic.
     */
    public void invokeBusinessLogic(MessageContext msgContext, MessageContext newMsgContext, SOAPFactory soapFactory)
        throws AxisFault {

        // msgContext supplies the input and is also passed to the output and fault formatters;
        // newMsgContext receives the response envelope.
        long beginTime = System.currentTimeMillis();
        if (logger.isDebugEnabled())
            logger.debug("IBAxis2ContainerInOut BEGIN. Instance: " + instance);

        HandlerConfiguration handlerConfiguration = null;
        ExistBUS exist = null;
        ServiceConfiguration serviceConfiguration = null;

        //check for changes in configuration file
        try {
            if (configurationChanged) {
                if (logger.isDebugEnabled())
                    logger.debug("Configuration has been reloaded");
                formatterMap.clear();
                handlerMap.clear();
                serviceMap.clear();
                existBUSPool = null;
                configurationChanged = false;
            }
            //If existBUSPool is null request it from the Container
            if (existBUSPool == null) {
                if (logger.isDebugEnabled())
                    logger.debug("Getting ExistBUS Pool for " + SUBSYSTEM);
                existBUSPool = ContainerCommmons.getExistBUSPool(SUBSYSTEM);
            }

            handlerConfiguration = ContainerCommmons.getHandlerConfiguration(handlerMap, msgContext);

            if (logger.isDebugEnabled())
                logger.debug("Operation handler: '" + handlerConfiguration + "'");

            if (logger.isDebugEnabled())
                logger.debug("Input Formatter: '" + handlerConfiguration.getRequestFormatter() + "'");
            RequestFormatter inputFormatter =
                    ContainerCommmons.getFormatter(formatterMap, handlerConfiguration.getRequestFormatter());

            EBData inputEBData = inputFormatter.messageContext2EBData(msgContext);
            EBDataMDC.put(inputEBData);
            if (logger.isDebugEnabled())
                logger.debug("Input EBData:\n" + inputEBData);

            if (logger.isDebugEnabled())
                logger.debug("Output Formatter: '" + handlerConfiguration.getResponseFormatter() + "'");
            // The output formatter is resolved before the bus is borrowed and the transaction
            // begins, so a bad response formatter ID fails with no transaction to undo.
            RequestFormatter outputFormatter =
                    ContainerCommmons.getFormatter(formatterMap, handlerConfiguration.getResponseFormatter());

            exist = ContainerCommmons.getExistBUS(existBUSPool, inputEBData);
            serviceConfiguration = ContainerCommmons.getServiceConfiguration(serviceMap, inputEBData);

            ContainerCommmons.handleTransaction(serviceConfiguration);

            EBData outputEBData = exist.requestReply(inputEBData);
            if (logger.isDebugEnabled())
                logger.debug("Output EBData:\n" + outputEBData);

            // A fresh default envelope is put on the response context first, and the output
            // formatter then fills it from the reply data.
            SOAPEnvelope envelope = soapFactory.getDefaultEnvelope();
            newMsgContext.setEnvelope(envelope);
            outputFormatter.ebData2MessageContext(outputEBData, msgContext, newMsgContext);

            // The commit comes only after the response is formatted, so a formatting failure rolls
            // back the work done by requestReply.
            ContainerCommmons.tryToCommitTransaction(serviceConfiguration);
        }
        catch (EBException ibExc) {
            logger.error("ExistBUS Exception in Message elaboration", ibExc);
            // This branch catches EBException and its subclasses, including the
            // Axis2ContainerException thrown by the helpers; the fault is created from the
            // exception before any formatting.
            AxisFault axisFault = AxisFault.makeFault(ibExc);
            try {
                // When handlerConfiguration is still null because resolving it failed, the
                // exception raised here is absorbed by the inner catch and the unformatted fault
                // is thrown.
                if (handlerConfiguration.getFaultFormatter() != null) {
                    if (logger.isDebugEnabled())
                        logger.debug("Error Formatter: '" + handlerConfiguration.getFaultFormatter() + "'");
                    RequestFormatter errorFormatter =
                            ContainerCommmons.getFormatter(formatterMap, handlerConfiguration.getFaultFormatter());
                    errorFormatter.exception2Fault(ibExc, msgContext, axisFault);
                }
                else {
                    if (logger.isDebugEnabled())
                        logger.debug("NO Error Formatter Defined");
                }
            }
            catch (Exception exc) {
                // Fault-formatting errors are only logged, so the original fault is still thrown.
                logger.warn("Error managing exception", exc);
            }

            // The rollback runs after fault formatting and before the fault is thrown.
            ContainerCommmons.rollbackTransaction(serviceConfiguration);

            throw axisFault;
        }
        catch (Exception exc) {
            logger.error("Exception in Message elaboration", exc);
            ContainerCommmons.rollbackTransaction(serviceConfiguration);
            // Any other exception becomes a generic AxisFault, with no fault formatting applied.
            throw AxisFault.makeFault(exc);
        }
        finally {
            try {
                // Runs on every exit path, whether or not a bus was borrowed; release errors are
                // only logged and do not replace the fault being thrown.
                existBUSPool.releaseExistBUS(exist);
            }
            catch (Exception exc) {
                logger.warn("Exception releasing ExistBUS to pool", exc);
            }
            if (logger.isDebugEnabled())
                logger.debug("IBAxis2ContainerInOut END. Time: " + (System.currentTimeMillis() - beginTime));
        }
    }

    public void configurationDiscarded(ConfigurationEvent evt) {
        if (evt.getFile().equals(ContainerCommmons.AXIS2_CONTAINER_CONF_FILE)) {
            configurationChanged = true;
        }
    }

    public void configurationLoaded(ConfigurationEvent evt) {}
}
