/*
 * Checked exception for each failure TelnetAccess reports: missing or bad configuration,
 * connection, login, ready-prompt timeouts and command errors. Most configuration errors and
 * failed command reads keep the underlying exception as cause. Connect, login, handler
 * registration and write failures carry only its text, or the command, in the message.
 */
package it.reply.sytel.exist.util.shell;

//============================================================================
public class TelnetAccessException
	extends Exception
//============================================================================
{
	/**
	 * A fixed serialization id keeps serialized instances compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 6321446357122298995L;

	//----------------------------------------------------------------------------
	public TelnetAccessException()
	//----------------------------------------------------------------------------
	{}

	//----------------------------------------------------------------------------
	public TelnetAccessException(String message)
	//----------------------------------------------------------------------------
	{
		super(message);
	}

	//----------------------------------------------------------------------------
	public TelnetAccessException(String message, Throwable cause)
	//----------------------------------------------------------------------------
	{
		super(message, cause);
	}

	//----------------------------------------------------------------------------
	public TelnetAccessException(Throwable cause)
	//----------------------------------------------------------------------------
	{
		super(cause);
	}
	
//============================================================================
}
//============================================================================
