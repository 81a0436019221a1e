/*
 * Builds a NIO socket acceptor from configuration and binds it to an address. init creates the
 * acceptor, appends each configured filter to its chain in document order and installs the single
 * handler made by Factory; bind then reads port and address and starts listening. bind uses the
 * acceptor created in init, so init must run first. getKey joins address, port and socket id, and
 * the first two are set only by bind.
 */
package it.reply.sytel.exist.mina.socket;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.filter.factory.FilterFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * <p>
 * Rappresents a Socet on which Mina listen for messages
 * </p>
 *
 */
public class BasicSocket implements Socket
{

	private String bindingAddress;
	private int bindingPort;
	private String socketId;
	private SocketAcceptor acceptor;
	private SocketAddress socketAddress;
	private IoHandlerAdapter handler;
	/**
	 * Maps each filter name to the same filter object added to the acceptor's chain.
	 */
	private HashMap<String, IoFilter> filters;
	private static Logger log = EAILogger.getLogger(BasicSocket.class);
	
	public BasicSocket()
	{

	}
	
	/*
	 * (non-Javadoc)
	 * @see it.reply.sytel.exist.config.Configurable#init(it.reply.sytel.exist.config.Configuration)
	 */
	public void init(Configuration config) throws InitializationException
	{
		// The flag lets the finally block dispose the acceptor only when init fails, releasing its
		// NIO resources; on success the acceptor is kept for bind, and the configuration is closed
		// in both cases.
		boolean initialized = false;
		try
		{
			acceptor = new NioSocketAcceptor();
			acceptor.setReuseAddress(true); // a restart binds again while closed connections are in TIME_WAIT
			socketId = config.get("@socket-id");
			log.debug("Initializing BasicSocket: '"+socketId+"'");
			// Filters are added before the handler is set, and both go onto the acceptor created
			// just above.
			ConfigureFilterChain(config);
			ConfigureHandler(config);
			initialized = true;
		}
		catch(ConfigurationException ce)
		{
			throw new InitializationException("Error in managing mina handler configuration",ce);
		}
		finally
		{
			if (!initialized && acceptor != null)
				acceptor.dispose();
			config.close();
		}
	}
	
	/**
	 * Configure the filter chain of Mina Framework
	 * @param conf the configurationn
	 * @throws InitializationException 
	 */
	private void ConfigureFilterChain(Configuration conf) throws InitializationException
	{
		log.debug("Configuring filter chain");
		Configuration[] filterConfigurations = null;
		try
		{
			// The array order becomes the chain order: for filters a then b, each is added last in
			// turn, so incoming messages pass a before b.
			filterConfigurations = conf.getSubConfigurations("./FilterChain//*[@type='filter']");
			filters  = new HashMap<String, IoFilter>();
			
			for (int i = 0; i < filterConfigurations.length; i++)
			{
				String filterName = filterConfigurations[i].get("@name");
				log.debug("Creating filter: "+filterName);
				IoFilter filter = FilterFactory.createFilter(filterConfigurations[i],log);
				log.debug("Adding filter: "+filterName+" to filter chain at last position position");
				acceptor.getFilterChain().addLast(filterName, filter);
				filters.put(filterName, filter);		
			}

		}
		catch(ConfigurationException ce)
		{
			throw new InitializationException("Error in managing mina filter chain configuration",ce);
		}
		
	}
	
	private void ConfigureHandler(Configuration conf) throws InitializationException
	{
		log.debug("Configuring handler");
		Configuration handlerConfiguration = null;
		try
		{
			// The created object must extend IoHandlerAdapter; its sub-configuration is closed in
			// the finally block whether creation succeeds or not.
			handlerConfiguration = conf.getSubConfiguration(".//*[@type='handler']");
			Factory factory = new Factory(log);
			handler = (IoHandlerAdapter)factory.createObject(handlerConfiguration);
			
			acceptor.setHandler(handler);
		}
		catch (ConfigurationException ce)
		{
			throw new InitializationException("Error in managing handler configuration",ce);
		}
		catch (CreationException e)
		{
			throw new InitializationException("Error in creating handler object",e);
		}
		finally
		{
			if (handlerConfiguration !=  null)
			handlerConfiguration.close();
		}
	}
	
	/**
	 * Method for bind the Socket
	 * @param socketBinding the configuration that must be used to bind the configuration
	 * @throws Exception
	 */
	public void bind(Configuration socketBinding) throws Exception
	{
		try
		{
		  // Any failure here, such as a missing attribute or an address already in use, is
		  // rethrown as InitializationException.
		  bindingPort= socketBinding.getInteger("@port");
		  bindingAddress = socketBinding.get("@address");
		  log.debug("Binding socket : '"+socketId+"' to address: '"+bindingAddress+":"+bindingPort);
		  socketAddress = new InetSocketAddress(bindingAddress, bindingPort);
		  acceptor.bind(socketAddress);
		}
		 catch(Exception ce)
		 {
			 
			 throw new InitializationException("Error in managing mina configuration",ce);
			 	
		 }
	}
	
	/**
	 * return the key of the socket that is filtering
	 * @return the key used for the socket
	 */
	public String getKey()
	{
		return bindingAddress+"_"+bindingPort+"_"+socketId; 
	}
	
}
