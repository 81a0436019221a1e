package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.data.EBException;

/**
 * Error while building or evaluating an ObjectDataProvider, or reading one of its fields.
 */
public class ObjectDataProviderException extends EBException
{
	private static final long serialVersionUID = 1L;

	public ObjectDataProviderException(String message)
	{
		super("ODP_ERROR", new String[][] {{"msg", message}});
	}

	public ObjectDataProviderException(String message, Throwable cause)
	{
		this(message);
		initCause(cause);
	}
}
