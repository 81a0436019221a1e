/*
 * Holds a service id and a transacted flag. They come either from a given id, with transacted
 * false, or from the id-service and transacted attributes of a Configuration.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;

/**
 * Holds the service configuration: the service id and whether the service is transacted.
 * 
 */
public class ServiceConfiguration {
	
	String idService = null;
	private boolean transacted = false;
	
	public ServiceConfiguration(String idService) {
		this.idService = idService;
		this.transacted = false;
	}
	
	public ServiceConfiguration(Configuration config) throws ConfigurationException {
		this.idService = config.get("@id-service");
		// A missing transacted attribute defaults to false, which matches what the id-only
		// constructor sets.
		this.transacted = config.getBoolean("@transacted", false); 
	}
	
	public boolean isTransacted() {
		return transacted;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id-service: '").append(idService).append("', ");
		sb.append("transacted: '").append(this.transacted).append("'");
		return sb.toString();
	}
}
