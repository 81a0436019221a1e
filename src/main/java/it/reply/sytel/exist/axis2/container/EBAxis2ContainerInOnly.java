/*
 * Axis2 one-way receiver that turns an incoming message into EBData and sends it to an ExistBUS
 * instance without waiting for a reply. It can also record the caller's reply-to details.
 * Per-instance maps cache handler, formatter, service and reply-to configuration through
 * ContainerCommmons, and the pool reference is fetched lazily. The instance listens for reloads of
 * the container configuration file: a discard event only raises a flag, and the caches are emptied
 * at the start of the next invocation. Each request runs inside a VTxM transaction when its
 * service is transacted.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.axis2.replyto.ReplyToInfo;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.core.pool.ExistBUSPool;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataMDC;

import java.util.HashMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInMessageReceiver;
import org.apache.log4j.Logger;

public class EBAxis2ContainerInOnly extends AbstractInMessageReceiver implements ConfigurationListener {

    public static final String SUBSYSTEM = "AXIS2CONTAINER";
    private static Logger logger = EAILogger.getLogger(EBAxis2ContainerInOnly.class);
    private ExistBUSPool existBUSPool = null;
    private HashMap formatterMap = new HashMap();
    private HashMap handlerMap = new HashMap();
    private HashMap serviceMap = new HashMap();
    private HashMap replyToHandlerMap = new HashMap();
    /**
     * Set by configurationDiscarded and consumed at the top of invokeBusinessLogic, so the reset
     * happens on the request thread, not in the listener callback.
     */
    private boolean configurationChanged = false;

    /**
     * Incremented on every construction; each instance keeps its own number, starting at 1, which
     * is used only in debug logs to tell instances apart.
     */
    private static long instanceCounter = 0;
    private long instance = ++instanceCounter;

    public EBAxis2ContainerInOnly() {
        super();
        // Add As configuration listener
        try {
            if (logger.isDebugEnabled())
                logger.debug("IBAxis2ContainerInOnly created instance: " + instance);
            // A registration failure is only logged: the container is still created and serves
            // requests, but it is not registered for reload events.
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
    public void invokeBusinessLogic(MessageContext msgContext) throws AxisFault {

        long beginTime = System.currentTimeMillis();
        if (logger.isDebugEnabled())
            logger.debug("IBAxis2MessageReceiverInOnly BEGIN. Instance: " + instance);

        HandlerConfiguration handlerConfiguration = null;
        ExistBUS exist = null;
        ServiceConfiguration serviceConfiguration = null;

        try {
            // All four maps and the pool reference are cleared together so that nothing from the
            // old configuration survives the reload; the flag is reset afterwards.
            if (configurationChanged) {
                formatterMap.clear();
                handlerMap.clear();
                serviceMap.clear();
                replyToHandlerMap.clear();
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

            // Check if handler has a reply to for output messages
            ReplyToInfo replyToInfo = null;
            // Set the reply to handler if enabled
            ReplyToHandler replyToHandler = ContainerCommmons.getReplyToHandler(replyToHandlerMap, handlerConfiguration);
            if (replyToHandler != null) {
                // The reply-to data is read here from the incoming context; the finally block
                // later clears ReplyTo and FaultTo on that same context.
                replyToInfo = replyToHandler.getReplyToGetter().getReplyTo(msgContext);
                if (logger.isDebugEnabled())
                    logger.debug("ReplyToInfo: " + replyToInfo);
                replyToHandler.getReplyToStoreManager();

                // Disable outbound WS-Addressing validation for the out-only MEP
                msgContext.setProperty("disableAddressingOutboundValidation", Boolean.TRUE);

                if (logger.isDebugEnabled())
                    logger.debug("Set WSAddressing properties fou out-only MEP");
            }

            if (logger.isDebugEnabled())
                logger.debug("Input Formatter: '" + handlerConfiguration.getRequestFormatter() + "'");
            RequestFormatter inputFormatter =
                    ContainerCommmons.getFormatter(formatterMap, handlerConfiguration.getRequestFormatter());
            EBData inputEBData = inputFormatter.messageContext2EBData(msgContext);
            // The logging context is set from the input data. The receiver's NMDC.pop restores it
            // on every exit path.
            EBDataMDC.put(inputEBData);
            if (logger.isDebugEnabled())
                logger.debug("Input EBData:\n" + inputEBData);

            // The bus and the service configuration are resolved before the transaction begins, so
            // a failure in either leaves no transaction open, and the rollback in the catch block
            // sees a null or non-transacted configuration.
            exist = ContainerCommmons.getExistBUS(existBUSPool, inputEBData);
            serviceConfiguration = ContainerCommmons.getServiceConfiguration(serviceMap, inputEBData);

            ContainerCommmons.handleTransaction(serviceConfiguration);

            // One-way call: no output data comes back and nothing is written to the message
            // context.
            exist.request(inputEBData);

            //Storing ReplyTo
            if (replyToHandler != null) {
                if (logger.isDebugEnabled())
                    logger.debug("Storing ReplyToInfo: " + replyToInfo);
                // The entry is stored after the request succeeds and before the commit, so a
                // failing request stores nothing, and a failing store sends control to the catch
                // block, which rolls the request back.
                replyToHandler.getReplyToStoreManager().putToStore(replyToInfo, inputEBData);
                if (logger.isDebugEnabled())
                    logger.debug("ReplyToInfo stored");
            }

            ContainerCommmons.tryToCommitTransaction(serviceConfiguration);
        }
        catch (Exception exc) {
            logger.error("Exception in Message elaboration", exc);
            ContainerCommmons.rollbackTransaction(serviceConfiguration);
            // Every failure is rethrown unchecked, with the original exception as its cause, after
            // the rollback has run.
            throw new RuntimeException(exc.getMessage(), exc);
        }
        finally {
            try {
                // Runs on every exit path; exist is still null when the failure happened before a
                // bus was borrowed, and any exception from the release is only logged.
                existBUSPool.releaseExistBUS(exist);
            }
            catch (Exception exc) {
                logger.warn("Exception releasing ExistBUS to pool", exc);
            }
            try {
                if (logger.isDebugEnabled())
                    logger.debug("IBAxis2MessageReceiverInOnly END. Time: "
                            + (System.currentTimeMillis() - beginTime));
            }
            catch (Exception exc) {
                logger.warn("Exception cleaning NMDC", exc);
            }
            try {
                // ReplyTo and FaultTo are cleared on the incoming context after every request,
                // whether it succeeded or failed.
                msgContext.setReplyTo(null);
                msgContext.setFaultTo(null);
            }
            catch (Exception exc) {
                logger.warn("Exception resetting WSA fields", exc);
            }
        }
    }

    /**
     * Only discards of Axis2Container.xml set the flag; events for other files leave the caches as
     * they are.
     */
    public void configurationDiscarded(ConfigurationEvent evt) {
        if (evt.getFile().equals(ContainerCommmons.AXIS2_CONTAINER_CONF_FILE)) {
            configurationChanged = true;
        }
    }

    /**
     * Nothing is needed on load, because after a discard the caches are rebuilt lazily from the
     * file on the next lookup.
     */
    public void configurationLoaded(ConfigurationEvent evt) {}
}
