package it.reply.sytel.exist.mina.socket;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;

/***
 * exist interface to handle the Socket
 * the SOcket is used to receive request from external Systems
 **/

public interface Socket extends Configurable
{
	/**
	 * Method for init de Mina Socket
	 * @param config the configuration
	 * @throws InitializationException
	 */
	public void init(Configuration config) throws InitializationException;
	
	/**
	 * Method for bind the Socket
	 * @param socketBinding the configuration that must be used to bind the configuration
	 * @throws Exception
	 */
	public void bind(Configuration socketBinding) throws Exception;
	

	/**
	 * return the key of the socket that is filtering
	 * @return the key used for the socket
	 */
	public String getKey();
	
}
