package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.virtual.EBVMConnectionException;
import it.reply.sytel.exist.virtual.EBVMEnqueueException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;
import it.reply.sytel.exist.virtual.EBVMInvalidDataException;
import it.reply.sytel.exist.virtual.EnqueueOperation;
import it.reply.sytel.exist.virtual.OperationKey;

import org.apache.log4j.Logger;

/**
 * Enqueue plug-in which performs nothing on the input <tt>EBData</tt>
 * This operation is used for testing and debugging purposes. 
 */

public class TestEnqueue implements EnqueueOperation {
	private static Logger logger = EAILogger.getLogger(TestEnqueue.class);
	
	protected OperationKey key = null;
	
	/**
	 * Performs the initialization of the plug-in
	 * at this time there is no configuration option
	 * to take in account
	 */
	public void init(Configuration node) throws EBVMInitializationException {
	}
	
	/**
	 * Performs the enqueue operation for an <tt>EBData</tt>
	 * Nothing has been done in this operation apart the message
	 * remains unchanged and thus returned.
	 * 
	 * @param data: the input data to be enqueued
	 * @return the <tt>EBData</tt> data after the enqueue operation
	 */
	public EBData perform(EBData data) throws EBVMConnectionException, EBVMEnqueueException, EBVMInvalidDataException {
		return data;
	}
	
	/**
	 * Runs perform on the public data of the internal data and stores the result back
	 * @param data	the internal data to be enqueued
	 */
	public InternalEBData internalPerform(InternalEBData data) throws EBVMConnectionException, EBVMEnqueueException, EBVMInvalidDataException {
		// A null input is returned as null without calling perform.
		if(data == null) return null;
		EBData result = perform(data.getPublicEBData());
		
		try {
			// perform here returns the same object it was given, so this stores the unchanged
			// public data back; a subclass overriding perform gets its result stored through the
			// same path.
			data.setPublicEBData(result);
		}
		catch(EBException exc) {
			// The setter's EBException is wrapped so callers only see the enqueue exceptions
			// declared by this method, with the cause text under the "exc" parameter.
			throw new EBVMEnqueueException("EBVMTEST_ERROR", new String[][]{{"exc", exc.toString()}});
		}
		
		return data;
	}
	
	/**
	 * Performs a cleanup of the EnqueueOperation
	 * thus the plug-in is in a condition to serve an enqueue operation.
	 */
	public void cleanUp() {
		logger.debug("Cleanup performed on " + this.getClass().getName() + " plug-in...");
	}
	
	/**
	 * Performs the destruction of all resources allocated by the plug-in
	 * thus the plug-in is in not in a condition to serve an enqueue operation.
	 */
	public void destroy() {
		try {
			// No resources are held, so destroy only logs.
			logger.debug("Performing destroy on " + this.getClass().getName() + " plug-in...");					
		}		
		catch(Exception exc) {
			logger.warn("Error while performing destroy on " + this.getClass().getName()  + " plug-in: " + exc);
		}
	}
	
	public void setKey(OperationKey key) {
		this.key = key;
	}
	
	public String getServiceAlias(EBData data) {
		// The data must not be null, since its service is read directly.
		return data.getService();
	}
}
