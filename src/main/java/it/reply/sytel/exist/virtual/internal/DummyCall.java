package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.virtual.CallOperation;
import it.reply.sytel.exist.virtual.EBVMCallException;
import it.reply.sytel.exist.virtual.OperationKey;

/**
 * A <code>DummyCall</code> is a <code>CallOperation</code> that does not actually
 * perform anything on the EBData being passed to it in its perform method.<br><br> 
 * It is useful when the virtual structure of a class has nothing to map to, but
 * the related virtual mapping process is nonetheless considered "terminal".
 */
public class DummyCall implements CallOperation {

	protected OperationKey key = null;
	
/**
 * Initializes the dummy call.
 * @param operationSubtree the operation configuration (ignored)
 **/
	
	public void init(Configuration operationSubtree) {
	}

    /**
     * Performs the requested operation on the input external binary
     * file <code>EBData</code> object.
     * @param virtualSrc the input external binary file structure representation
     * @return an <code>EBData</code> containing the result of the desired operation.
     * @throws EBVMCallException in case an error is detected on the performed operation.
     */
	
	public EBData perform(EBData virtualSrc) throws EBVMCallException {
		// Returns the same instance, with no copy or change.
		return(virtualSrc);
	}
 
	public InternalEBData internalPerform(final InternalEBData data) throws EBVMCallException {

		// Same as perform: the input object is returned untouched.
		return( data );
		
	} // internalPerform
	

/**
 * Sets the operation key.
 * @param key the operation key associated with this call 
 **/
	
	public void setKey(OperationKey key) {
		this.key = key;
	}
	

	/**
	 * Destroys the underlying operation object
	 */
	public void destroy() {
	}

	public void cleanUp() {
	}
	
	public String getServiceAlias( EBData data )
	{
		// data must be non-null. The service alias is whatever the data reports as its service.
		return data.getService();
	}


}
