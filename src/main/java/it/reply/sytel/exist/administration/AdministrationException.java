package it.reply.sytel.exist.administration;

/**
 * Checked failure of a task administration operation, with an optional cause.
 */
public class AdministrationException extends Exception{

	private static final long serialVersionUID = -3017424563377512950L;

	public AdministrationException(String message){
		super(message);
	}

	public AdministrationException(String message, Throwable cause){
		super(message,cause);
	}

}
