/*
 * Checked exception that RuntimeClassGenerator throws for each failure it reports: bad
 * configuration in init, and write, compile or load errors in generateClass. Only the generic
 * configuration-error wrapper keeps the underlying exception as cause; the other paths carry its
 * text in the message.
 */
package it.reply.sytel.exist.util.runtime;

//============================================================================
public class RuntimeClassGeneratorException
	extends Exception
//============================================================================
{
	/**
	 * A fixed serialization id keeps serialized instances compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 6402364989048406357L;

	//----------------------------------------------------------------------------
	public RuntimeClassGeneratorException()
	//----------------------------------------------------------------------------
	{}

	//----------------------------------------------------------------------------
	public RuntimeClassGeneratorException(String message)
	//----------------------------------------------------------------------------
	{
		super(message);
	}

	//----------------------------------------------------------------------------
	public RuntimeClassGeneratorException(String message, Throwable cause)
	//----------------------------------------------------------------------------
	{
		super(message, cause);
	}

	//----------------------------------------------------------------------------
	public RuntimeClassGeneratorException(Throwable cause)
	//----------------------------------------------------------------------------
	{
		super(cause);
	}
	
//============================================================================
}
//============================================================================
