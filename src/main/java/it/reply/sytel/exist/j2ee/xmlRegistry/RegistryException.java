/*
 * Signals registry failures as an EBInternalException, identified by a message id with optional
 * String[][] parameters and cause. Each constructor passes its arguments unchanged to the matching
 * superclass constructor.
 */
package it.reply.sytel.exist.j2ee.xmlRegistry;

import it.reply.sytel.exist.internal.EBInternalException;

public class RegistryException extends EBInternalException{
	
	private static final long serialVersionUID = -3516682030768804970L;

	public RegistryException(String idMessage){
		super(idMessage);
	}
	
	public RegistryException(String idMessage, String[][] params){
		super(idMessage,params);
	}
	
	public RegistryException(String idMessage, Throwable cause){
		
		super(idMessage, cause);
	}
	
	public RegistryException(String idMessage, String[][] params, Throwable cause){
		super(idMessage,params,cause);
	}
}
