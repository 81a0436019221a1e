/*
 * Opens a scripted telnet session to one configured host, logs in and runs commands, recognising
 * replies by regular-expression prompts. createInstance builds the only concrete subclass. The
 * private base constructor reads host, port and ready prompt; the subclass adds a TelnetClient
 * with option handlers and, when a child node of type 'telnetlogin' exists, a login strategy.
 * Calls go connect, then sendCommand as often as needed, then disconnect. connect performs the TCP
 * connect, the optional login and a wait for the ready prompt before it marks the session usable;
 * TelnetInputStreamHandler does all prompt matching and output collection.
 */
package it.reply.sytel.exist.util.shell;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

//============================================================================
public abstract class TelnetAccess
{
//============================================================================

	
	public static TelnetAccess createInstance(Node configNode)
		throws TelnetAccessException
	{
		// Always returns a TelnetAccessImpl; configuration and setup errors surface here as
		// TelnetAccessException.
		TelnetAccess instance = new TelnetAccessImpl( configNode );
		return instance;
	}
	
	//----------------------------------------------------------------------------
	public abstract void connect()
		throws TelnetAccessException;
	//----------------------------------------------------------------------------
	
	
	//----------------------------------------------------------------------------
	public abstract String sendCommand(String cmd, String successPrompt, String errorPrompt, long timeout)
		throws TelnetAccessException;
	//----------------------------------------------------------------------------
	
	
	//----------------------------------------------------------------------------
	public abstract void disconnect();
	//----------------------------------------------------------------------------
	
	
	//----------------------------------------------------------------------------
	public String getHostname()
	//----------------------------------------------------------------------------
	{
		return hostname;
	}
	
	//----------------------------------------------------------------------------
	public int getPort()
	//----------------------------------------------------------------------------
	{
		return port;
	}
	
	
	//----------------------------------------------------------------------------
	private TelnetAccess(Node configNode)
		throws TelnetAccessException
	//----------------------------------------------------------------------------
	{
		// The constructor is private, so only classes nested in this file can extend TelnetAccess.
		// A null node is rejected before any attribute is read.
		try
		{
			if ( configNode == null )
			{
				throw new TelnetAccessException( "Mandatory configuration section 'TelnetAccess' is MISSING" );
			}
			
			hostname = XMLConfig.get( configNode, "@hostname" );
			readyPrompt = XMLConfig.get( configNode, "@readyPrompt" );
			// Port falls back to DEFAULT_TELNET_PORT when the attribute is absent.
			port = XMLConfig.getInteger( configNode, "@port", DEFAULT_TELNET_PORT );
			
			logger.debug("hostname    : " + hostname);
			logger.debug("port        : " + port);
			logger.debug("readyPrompt : " + readyPrompt);
		}
		catch(XMLConfigException exc)
		{
			throw new TelnetAccessException( "Initialization error: " + exc, exc );
		}
	}
	
	
	//============================================================================
	protected interface TelnetLogin
	//============================================================================
	{
		//----------------------------------------------------------------------------
		void init(Node configNode)
			throws TelnetAccessException;
		//----------------------------------------------------------------------------
		
		
		//----------------------------------------------------------------------------
		void login(TelnetInputStreamHandler isHandler, InputStream is, OutputStream os)
			throws TelnetAccessException;
		//----------------------------------------------------------------------------
		
	//============================================================================
	}
	//============================================================================
	
	
	//============================================================================
	private static class BasicTelnetLogin
		implements TelnetLogin
	//============================================================================
	{
		//----------------------------------------------------------------------------
		BasicTelnetLogin()
		//----------------------------------------------------------------------------
		{}
		
		
		//----------------------------------------------------------------------------
		public void init(Node configNode)
			throws TelnetAccessException
		//----------------------------------------------------------------------------
		{
			// Username and password are read through XMLConfig.getDecrypted. The password defaults
			// to null, which makes login skip the password exchange. Prompts default to "login:"
			// and "Password:" and are compiled as regular expressions, so characters such as '.'
			// or '$' in a configured prompt act as regex syntax.
			try
			{
				username = XMLConfig.getDecrypted( configNode, "@username" );
				password = XMLConfig.getDecrypted( configNode, "@password", null );
				String loginPrompt = XMLConfig.get( configNode, "@loginPrompt", DEFAULT_LOGIN_PROMPT );
				String pwdPrompt = XMLConfig.get( configNode, "@pwdPrompt", DEFAULT_PWD_PROMPT );
				// Milliseconds, default 5000. Each prompt wait gets the full amount, so a login
				// with password can take up to twice this.
				loginTimeout = XMLConfig.getLong( configNode, "@timeout", DEFAULT_LOGIN_TIMEOUT );
				
				logger.debug("username     : " + username);
				// Only whether a password is set shows in the log, never its text.
				logger.debug("password     : " + (password != null ? "********" : null));
				logger.debug("loginPrompt  : " + loginPrompt);
				logger.debug("pwdPrompt    : " + pwdPrompt);
				logger.debug("loginTimeout : " + loginTimeout);
				
				loginPromptPattern = Pattern.compile( loginPrompt );
				pwdPromptPattern = Pattern.compile( pwdPrompt );
			}
			catch(XMLConfigException exc)
			{
				throw new TelnetAccessException( "Initialization error: " + exc, exc );
			}
		
		}
		
		
		//----------------------------------------------------------------------------
		public void login(TelnetInputStreamHandler isHandler, InputStream is, OutputStream os)
			throws TelnetAccessException
		//----------------------------------------------------------------------------
		{
			try
			{
				// Waiting for login prompt
				boolean usrPromptReceived = isHandler.waitForPattern( is, loginPromptPattern, loginTimeout );
				// A false result from waitForPattern is treated as a timeout and aborts the login.
				if ( !usrPromptReceived )
				{
					logger.error( "Timeout for login prompt expired." );
					throw new TelnetAccessException( "Timeout for login prompt expired." );
				}
				
				// Sending username
				os.write( username.getBytes() );
				// Each reply ends with a single line feed; getBytes uses the platform default
				// charset.
				os.write( "\n".getBytes() );
				os.flush();
				
				// Without a configured password, login ends after the username, and connect goes
				// on to wait for the ready prompt.
				if ( password != null )
				{
					// Waiting for password prompt
					boolean pwdPromptReceived = isHandler.waitForPattern( is, pwdPromptPattern, loginTimeout );
					if ( !pwdPromptReceived )
					{
						logger.error( "Timeout for password prompt expired." );
						throw new TelnetAccessException( "Timeout for password prompt expired." );
					}
					
					// Sending password
					os.write( password.getBytes() );
					os.write( "\n".getBytes() );
					os.flush();
				}
			}
			catch(TelnetAccessException exc)
			{
				throw exc;
			}
			catch(Exception exc)
			{
				// Other failures, such as write errors on the stream, are rethrown with their text
				// in the message but not as cause.
				throw new TelnetAccessException( "Error while logging in to remote host: " + exc.toString() );
			}
		}
		
		
		private static final String DEFAULT_LOGIN_PROMPT = "login:";
		private static final String DEFAULT_PWD_PROMPT = "Password:";
		private static final long DEFAULT_LOGIN_TIMEOUT = 5 * 1000;	// 5 seconds - in milliseconds
		
		protected String username = null;
		protected String password = null;
		
		private Pattern loginPromptPattern = null;
		private Pattern pwdPromptPattern = null;
		
		private long loginTimeout;
		
	//============================================================================
	}
	//============================================================================
	
	
	//============================================================================
	private static class TelnetAccessImpl
		extends TelnetAccess
	//============================================================================
	{
		//----------------------------------------------------------------------------
		private TelnetAccessImpl(Node configNode)
			throws TelnetAccessException
		//----------------------------------------------------------------------------
		{
			// The base constructor runs first because it sets readyPrompt, which is compiled just
			// below.
			super( configNode );
			
			tc = new TelnetClient();
			isHandler = new TelnetInputStreamHandler();
			readyPromptPattern = Pattern.compile( readyPrompt );
			
			try
			{
				// Login setup is optional: with no child of type 'telnetlogin', telnetLogin stays
				// null and connect skips the login step.
				Node tlNode = XMLConfig.getNode( configNode, "*[@type='telnetlogin']" );
				if ( tlNode != null )
				{
					String tlClassname = XMLConfig.get( tlNode, "@class" );
					if ( tlClassname != null )
					{
						// A configured @class is instantiated by reflection through its
						// no-argument constructor and must implement TelnetLogin; otherwise the
						// cast fails and the error is wrapped below. Either way, init receives the
						// same node.
						telnetLogin = (TelnetLogin) Class.forName(tlClassname).newInstance();
					}
					else
					{
						telnetLogin = new BasicTelnetLogin();
					}
					
					telnetLogin.init( tlNode );
				}
			}
			catch(Exception exc)
			{
				throw new TelnetAccessException( "TelnetLogin object initialization error: " + exc, exc );
			}
			
			// Flags follow the commons-net order initlocal, initremote, acceptlocal, acceptremote.
			// The VT100 terminal type is sent only when the server asks for it, local echo is
			// offered and accepted, and suppress-go-ahead is requested and accepted both ways.
			TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler( VT100_TERM_TYPE,false,false,true,false );
			EchoOptionHandler echoopt = new EchoOptionHandler( true,false,true,false );
			SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler( true,true,true,true );
			
			try
			{
				tc.addOptionHandler( ttopt );
				tc.addOptionHandler( echoopt );
				tc.addOptionHandler( gaopt );
			}
			catch(Exception exc)
			{
				throw new TelnetAccessException( "Error while registering option handlers: " + exc.toString() );
			}
		}
		
		
		//----------------------------------------------------------------------------
		public void connect()
			throws TelnetAccessException
		//----------------------------------------------------------------------------
		{
			// A second call after a successful connect does nothing. After any failure isConnected
			// is still false, so connect can be retried.
			if ( isConnected == false )
			{
				boolean connErrorsOccurred = false;
				try
				{
					logger.debug("Connecting to remote host " + hostname + "...");
					tc.connect( hostname, port );
					
					// The streams are taken once per connection and reused by login, the
					// ready-prompt wait and every sendCommand.
					tcIS = tc.getInputStream();
					tcOS = tc.getOutputStream();
					
					logger.info( "Connection to remote host " + hostname + " executed with SUCCESS" );
				}
				catch(Exception exc)
				{
					connErrorsOccurred = true;
					throw new TelnetAccessException( "Error while connecting to remote host: " + exc.toString() );
				}
				finally
				{
					// Closes a socket left open when the failure came after tc.connect succeeded,
					// for example while the streams were being fetched.
					if ( connErrorsOccurred && tc.isConnected() )
					{
						try
						{
							logger.debug("Disconnecting from remote host " + hostname + "...");
							tc.disconnect();
							logger.info("Disconnected from remote host " + hostname);
						}
						catch(IOException ioexc)
						{
							logger.warn("Disconnection from remote host " + hostname + " failed: " + ioexc.getMessage());
						}
					}
				}
				
				if ( telnetLogin != null )
				{
					// A login failure disconnects in the finally below and is rethrown, so the
					// ready-prompt step is never reached.
					boolean loginErrorsOccurred = false;
					try
					{
						telnetLogin.login( isHandler, tcIS, tcOS );
					}
					catch(TelnetAccessException exc)
					{
						loginErrorsOccurred = true;
						throw exc;
					}
					finally
					{
						if ( loginErrorsOccurred && tc.isConnected() )
						{
							try
							{
								logger.debug("Disconnecting from remote host " + hostname + "...");
								tc.disconnect();
								logger.info("Disconnected from remote host " + hostname);
							}
							catch(IOException ioexc)
							{
								logger.warn("Disconnection from remote host " + hostname + " failed: " + ioexc.getMessage());
							}
						}
					}
				}
				
				// This wait uses its own fixed limit, not the login timeout. A match here is what
				// confirms the session, so isConnected is set only after it.
				boolean errorsOccurred = false;
				try
				{
					// Waiting for ready prompt (5 seconds)
					boolean readyPromptReceived = isHandler.waitForPattern( tcIS, readyPromptPattern, 5000L );
					if ( !readyPromptReceived )
					{
						logger.error( "Timeout for ready prompt expired: authentication failed" );
						throw new TelnetAccessException( "Timeout for ready prompt expired: authentication failed" );
					}
					
					logger.info( "Login to remote host " + hostname + " executed with SUCCESS" );
					isConnected = true;
				}
				catch(TelnetAccessException exc)
				{
					errorsOccurred = true;
					throw exc;
				}
				catch(Exception exc)
				{
					errorsOccurred = true;
					throw new TelnetAccessException( "Error while logging in to remote host: " + exc.toString() );
				}
				finally
				{
					if ( errorsOccurred && tc.isConnected() )
					{
						try
						{
							logger.debug("Disconnecting from remote host " + hostname + "...");
							tc.disconnect();
							logger.info("Disconnected from remote host " + hostname);
						}
						catch(IOException ioexc)
						{
							logger.warn("Disconnection from remote host " + hostname + " failed: " + ioexc.getMessage());
						}
					}
				}
			}
		}
		
		
		//----------------------------------------------------------------------------
		public String sendCommand(String cmd, String successPrompt, String errorPrompt, long timeout)
			throws TelnetAccessException
		//----------------------------------------------------------------------------
		{
			// The flag check catches calls made before connect, and the socket check catches a
			// dropped connection. Clearing the flag in that case lets a following connect call
			// reconnect instead of returning at once.
			if ( isConnected == false )
			{
				throw new TelnetAccessException( "NOT connected to remote host." );
			}
			if ( tc.isConnected() == false )
			{
				isConnected = false;
				throw new TelnetAccessException( "Connection to remote host expired. Please reconnect" );
			}
			
			try
			{
				// The command is sent in the platform default charset, followed by one line feed.
				tcOS.write( cmd.getBytes() );
				tcOS.write( "\n".getBytes() );
				tcOS.flush();
			}
			catch (IOException exc)
			{
				throw new TelnetAccessException("Error while sending the following command: " + cmd);
			}
			
			// Success and error prompts are compiled on every call and may be null. An invalid
			// pattern ends in the catch below and is rethrown with its cause; on success the text
			// collected by processCmdOutput is returned.
			try
			{
				// Reading the command output against the ready, success and error prompts
				String output = isHandler.processCmdOutput(
					tcIS,
					readyPromptPattern,
					(successPrompt != null) ? Pattern.compile(successPrompt) : null,
					(errorPrompt != null) ? Pattern.compile(errorPrompt) : null,
					timeout
				);
				
				return output;
			}
			catch(Exception exc)
			{
				throw new TelnetAccessException( "Error while executing the following command: " + cmd, exc );
			}
		}
		
		
		//----------------------------------------------------------------------------
		public void disconnect()
		//----------------------------------------------------------------------------
		{
			// Acts only after a completed connect. A failed connect has already closed its own
			// socket, so calling disconnect then does nothing.
			if ( isConnected )
			{
				if ( tc.isConnected() )
				{
					try
					{
						logger.info( "Disconnecting from remote host " + hostname + "..." );
						tc.disconnect();
						logger.debug( "Disconnected from remote host " + hostname );
					}
					catch(IOException ioexc)
					{
						logger.warn( "Disconnection from remote host " + hostname + " failed: " + ioexc.getMessage() );
					}
				}
				
				// The flag is cleared even when tc.disconnect threw, so a later connect call
				// attempts a new connection.
				isConnected = false;
			}
		}
		
		
		private static final String VT100_TERM_TYPE = "VT100";
		
		/**
		 * True from a connect that saw the ready prompt until disconnect, or until sendCommand
		 * finds the socket closed.
		 */
		private boolean isConnected = false;
		
		private TelnetClient tc = null;
		/**
		 * Null when no login node is configured.
		 */
		private TelnetLogin telnetLogin = null;
		private InputStream tcIS = null;
		private OutputStream tcOS = null;
		
		/**
		 * One handler per instance, shared by login, the ready-prompt wait and sendCommand.
		 */
		private TelnetInputStreamHandler isHandler = null;
		private Pattern readyPromptPattern = null;
		
	//============================================================================
	}
	//============================================================================
	
	
	protected String hostname;
	/**
	 * Host, port and readyPrompt are set once by the base constructor and only read afterwards.
	 */
	protected int port;
	protected String readyPrompt;
	
	/**
	 * One static logger shared by the base class and both nested classes.
	 */
	private static final Logger logger = EAILogger.getLogger( TelnetAccess.class );
	
	protected static final int DEFAULT_TELNET_PORT = 23;
//============================================================================
}
//============================================================================
