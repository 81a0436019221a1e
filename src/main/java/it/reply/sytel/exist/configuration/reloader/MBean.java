package it.reply.sytel.exist.configuration.reloader;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;

/**
 * Describes which MBeans a reloader operation works on: the ObjectName pattern to query, and the
 * operation to invoke or the attribute to read on each match (the attributes of its node).
 */
public class MBean implements Configurable
{
	private String query;
	private String method;
	private String attribute;

	public void init(Configuration conf) throws InitializationException
	{
		try
		{
			query = conf.get("@query");
			method = conf.get("@method", null);
			attribute = conf.get("@attribute", null);
			if (query == null)
				throw new InitializationException("MBean query not found");
		}
		catch (ConfigurationException exc)
		{
			throw new InitializationException("Error reading MBean configuration", exc);
		}
	}

	public String getQuery()
	{
		return query;
	}

	public String getMethod()
	{
		return method;
	}

	public String getAttribute()
	{
		return attribute;
	}
}
