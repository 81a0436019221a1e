/*
 * Holds the id and transacted flag of one configured service, read once from its @id-service and
 * @transacted attributes.
 */
package it.reply.sytel.exist.mina.handler.service;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;

public class SeviceDetail 
{
	private String idService;
	private boolean transacted;
	
	/**
	 * The configuration is closed in all cases, even when reading an attribute fails, so the
	 * caller must not use it afterwards.
	 */
	public SeviceDetail(Configuration conf) throws ConfigurationException
	{
		try
		{
			this.idService = conf.get("@id-service");
			this.transacted = conf.getBoolean("@transacted");
		}
		finally
		{
			conf.close();
		}
	}

	public String getIdService() {
		return idService;
	}

	public void setIdService(String idService) {
		this.idService = idService;
	}

	public boolean isTransacted() {
		return transacted;
	}

	public void setTransacted(boolean transacted) {
		this.transacted = transacted;
	}

}
