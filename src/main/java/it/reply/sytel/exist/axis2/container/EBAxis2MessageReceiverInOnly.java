package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInMessageReceiver;
import org.apache.log4j.Logger;

/**
 * Axis2 Message Receiver for InOnly operations.<br><br>
 * This class represents a concrete entry point for all the developed components.<br> 
 * Here the instance is created by Axis2, a container is taken from the pool, the logic is invoked and the container is
 *  released to the pool.
 *    
 */
public class EBAxis2MessageReceiverInOnly extends AbstractInMessageReceiver {
    /**
     * Tag written into the logging context by every call of invokeBusinessLogic.
     */
    public static final String SUBSYSTEM = "AXIS2CONTAINER";
    private static String serverName = "";
    private static Logger logger = EAILogger.getLogger(EBAxis2MessageReceiverInOnly.class);
    
    static {
    	// Runs once per class load; on failure serverName stays "" instead of the class failing to
    	// load.
    	try {
    		String serverNameEntry = "weblogic.Name";
            // If the property is unset the default is the key itself, so serverName becomes the
            // literal "weblogic.Name".
            serverName = System.getProperty(serverNameEntry, serverNameEntry);
            
		} catch (Exception exc) {
			logger.warn("Error getting Server Name", exc);
		}
    }
    
    /**
     * Each receiver instance owns its own pool, created along with the receiver.
     */
    EBAxis2ContainerInOnlyPool containerPool = new EBAxis2ContainerInOnlyPool();
    
    //used to log the instances lifecycle
    private static long instanceCounter = 0;
    private long instance;
    /**
     * The counter is static and shared by all receivers of this class, so the first instance logs
     * 1, the second 2, and so on.
     */
    public EBAxis2MessageReceiverInOnly() {
        instanceCounter++;
        instance = instanceCounter;
        if (logger.isDebugEnabled()) logger.debug("IBAxis2MessageReceiverInOnly created instance: " + instance);
    }
    
    /**
     * This method is the one called by the Axis2 framework. It takes a container (Axis2ContainerInOnly) from a pool, 
     * calls the invoke the business logic method and release the container to the pool.
     */
    public void invokeBusinessLogic(MessageContext msgContext) throws AxisFault {
    	long beginTime = 0;
    	EBAxis2ContainerInOnly container = null;
        try {
        	// Pushed before anything else so the pop in finally has a matching frame.
        	NMDC.push();
        	NMDC.setServer(serverName);
        	NMDC.setSubSystem(SUBSYSTEM);
        	beginTime = System.currentTimeMillis();
            if (logger.isDebugEnabled()) logger.debug("IBAxis2MessageReceiverInOnly BEGIN. Instance: " + instance);
            
            if (logger.isDebugEnabled()) logger.debug("Getting Container from pool");
            // If this throws, container is still null when the finally block releases it.
            container = this.containerPool.getContainer();
            
            if (logger.isDebugEnabled()) logger.debug("Invoking container logic");
            container.invokeBusinessLogic(msgContext);
            
            if (logger.isDebugEnabled()) logger.debug("IBAxis2MessageReceiverInOnly END. Time: " + (System.currentTimeMillis()-beginTime));
        } catch (RuntimeException exc) {
        	logger.error("RuntimeException in Message elaboration", exc);
        	// Unchecked exceptions are rethrown unchanged.
        	throw exc;
        } catch (Exception exc) {
        	logger.error("Exception in Message elaboration", exc);
        	// Checked exceptions, AxisFault included, reach the caller wrapped in a
        	// RuntimeException.
        	throw new RuntimeException(exc.getMessage(), exc);
        } finally {
        	// Release failures are only logged, so they never replace an exception already
        	// propagating from the try block.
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
