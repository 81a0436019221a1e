/*
 * Checked exception for domain manager operations, optionally wrapping a cause passed to
 * Exception.
 */
package it.reply.sytel.exist.management;

public class DomainManagerException extends Exception{

	private static final long serialVersionUID = 2767669982377353853L;

	public DomainManagerException(String message){
		super(message);
	}
	
	public DomainManagerException(String message, Throwable cause){
		super(message,cause);
	}
	
}
