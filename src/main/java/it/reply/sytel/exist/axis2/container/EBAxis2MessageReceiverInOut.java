package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.log4j.Logger;

/**
 * Axis2 Message Receiver for InOut operations.<br><br>
 * This class represents a concrete entry point for all the developed components.<br> 
 * Here the instance is created by Axis2, a container is taken from the pool, the logic is invoked and the container is
 *  released to the pool.
 */
public class EBAxis2MessageReceiverInOut extends AbstractInOutMessageReceiver {
    public static final String SUBSYSTEM = "AXIS2CONTAINER";
    private static String serverName = "";
    private static Logger logger = EAILogger.getLogger(EBAxis2MessageReceiverInOut.class);
    
    static {
    	try {
    		String serverNameEntry = "weblogic.Name";
            serverName = System.getProperty(serverNameEntry, serverNameEntry);
            
		} catch (Exception exc) {
			logger.warn("Error getting Server Name", exc);
		}
    }
    
    /**
     * Each receiver instance owns its own pool, created along with the receiver.
     */
    EBAxis2ContainerInOutPool containerPool = new EBAxis2ContainerInOutPool();
    
    //used to log the instances lifecycle
    private static long instanceCounter = 0;
    private long instance;
    /**
     * The counter is static and shared by all receivers of this class, so the first instance logs
     * 1, the second 2, and so on.
     */
    public EBAxis2MessageReceiverInOut() {
        instanceCounter++;
        instance = instanceCounter;
        if (logger.isDebugEnabled()) logger.debug("IBAxis2MessageReceiverInOut created instance: " + instance);
    }
    
    /**
     * This method is the one called by the Axis2 framework. It takes a container (Axis2ContainerInOut) from a pool, 
     * calls the invoke the business logic method and release the container to the pool.     
     */
    public void invokeBusinessLogic(MessageContext msgContext, MessageContext newMsgContext) throws AxisFault {
    	long beginTime = 0;
    	EBAxis2ContainerInOut container = null;
        try {
        	// Pushed before anything else so the pop in finally has a matching frame.
        	NMDC.push();
        	NMDC.setServer(serverName);
        	NMDC.setSubSystem(SUBSYSTEM);
        	beginTime = System.currentTimeMillis();
            if (logger.isDebugEnabled()) logger.debug("IBAxis2MessageReceiverInOut BEGIN. Instance: " + instance);
            
            if (logger.isDebugEnabled()) logger.debug("Getting Container from pool");
            // If this throws, container is still null when the finally block releases it.
            container = this.containerPool.getContainer();
            
            if (logger.isDebugEnabled()) logger.debug("Invoking container logic");
            // The SOAP factory is taken from the incoming message context and passed on, so the
            // reply can be built with it.
            container.invokeBusinessLogic(msgContext, newMsgContext, this.getSOAPFactory(msgContext));
            
            if (logger.isDebugEnabled()) logger.debug("IBAxis2MessageReceiverInOut END. Time: " + (System.currentTimeMillis()-beginTime));
        } catch (org.apache.axis2.AxisFault axisFault) {
            logger.error("AxisFault in message elaboration", axisFault);
        	logger.error("IBAxis2MessageReceiverInOut END. -" + axisFault.getMessage() + "- Time: " + (System.currentTimeMillis()-beginTime)); 	
        	// An AxisFault is rethrown unchanged, keeping the fault details set by the container.
        	throw axisFault;
        } catch (Exception exc) {
        	logger.error("Exception in message elaboration", exc);
        	logger.error("IBAxis2MessageReceiverInOut END. -" + exc.getMessage() + "- Time: " + (System.currentTimeMillis()-beginTime)); 	
        	// Every other exception, unchecked ones included, reaches Axis2 as an AxisFault built
        	// by makeFault.
        	throw AxisFault.makeFault(exc);
        } finally {
        	// Release failures are only logged, so they never replace the fault already being
        	// thrown.
        	try {
        		this.containerPool.releaseContainer(container);
        	} catch (Exception exc) {
        		logger.error("Error releasing container to pool", exc);
        	}
        	// Pop errors are ignored so they cannot hide the outcome of the call.
        	try { NMDC.pop(); } catch (Exception exc) {/*just ignore exception*/}
        }
    }
}
