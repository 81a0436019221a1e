package it.reply.sytel.exist.mina.container;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.configuration.ConfigurationEvent;
import it.reply.sytel.exist.configuration.ConfigurationListener;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.mina.socket.Socket;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Class MinaContainer is a container for the Mina sockets bound on the current server
 * 
 */
public class MinaContainer implements ConfigurationListener, Configurable{

	/**
	 * Keyed by Socket.getKey(); a later socket with an equal key replaces the earlier entry.
	 */
	private HashMap<String, Socket> sockets;
        
        private String serverName = "";
        
	private static Logger log = EAILogger.getLogger(MinaContainer.class);

    	/**
     * The constructor, reads the configuration from MinaContainer.xml
     * @throws InitializationException 
     */
    public MinaContainer() throws InitializationException {
        super();

        init( new Configuration( "MinaContainer.xml"));
    }

    
    /**
     * Initializes the container, creating and binding the configured sockets
     *
     * @param config the Configuration object containing the servers
     *                and sockets definitions
     * @throws InitializationException
     */
    public void init(Configuration config) throws InitializationException {
        // Each init call starts a new map, so sockets from a previous call are no longer held
        // here.
        this.sockets = new HashMap<String,Socket>();
        log.debug("Initializing mina container");
        Factory factory = new Factory( log );
        try {
            String serverNameProperty = config.get("//Servers/@server-name-java-property");
            // If the named system property is unset this is null, the XPath below matches no
            // Server, and the container starts with no sockets and no error.
            this.serverName = System.getProperty(serverNameProperty);
            // Published statically so other classes can read the server name.
            MinaUtils.serverName=this.serverName;
            // Every NMDC.push must be matched by the pop in the finally block, even when binding
            // fails.
            try {
                //set the logging context
                NMDC.push();
                NMDC.setServer(MinaUtils.serverName);
                NMDC.setSubSystem(MinaUtils.SUBSYSTEM);
                log.debug("Server Property name: '" + serverNameProperty + "'");
                log.debug("Configuring Mina container on server: '" + serverName + "'");
                //find the socket bindings of the current server
                Configuration[] socketBindingsConfig = config.getSubConfigurations("//Servers/Server[@name = '" + serverName + "']/SocketBinding");
                // loop all socket bindings
                for (int i = 0; i < socketBindingsConfig.length; i++) {
                    //takes socket-id
                    String socketId = socketBindingsConfig[i].get("@socket-id");
                    log.debug("Found binding configuration for socket: '" + socketId + "'");                    
                    //takes socket definition
                    // search the socket configuration using XPATH queries
                    Configuration socketConfiguration = config.getSubConfiguration("//Sockets/*[@socket-id='" + socketId + "' and @type='socket']");
                    
                    //the socket definition is mandatory
                    if (socketConfiguration == null) {
                        // Thrown inside the outer try, so callers see it wrapped in an
                        // InitializationException.
                        throw new ConfigurationException("No socket configuration found for Socket binding: '" + socketId + "'");
                    }
                    
                    // loop all bindings
                    Configuration[] bindingConfiguration = socketBindingsConfig[i].getSubConfigurations("Binding");
                    // One Socket instance is created and bound per Binding element, all from the
                    // same socket definition; zero bindings create no socket.
                    for (int j = 0; j < bindingConfiguration.length; j++) {
                        log.debug("Creating a new instance of socket: '" + socketId + "'");
                        // create the Socket object using the factory
                        Socket socket = (Socket) factory.createObject( socketConfiguration );
                        // bind the socket
                        socket.bind( bindingConfiguration[j] );
                        sockets.put( socket.getKey(), socket);
                    }
                }
            } //close try NMDC
            finally {
                NMDC.pop();
            } //close finally
        } // close try
        catch (Exception e) {
            // Any failure aborts the loop; sockets bound before it stay bound and remain in the
            // map.
            throw new InitializationException("Error in initializing mina container", e);
        }//close catch
    }

    
    
    public void configurationChanged(ConfigurationEvent event) {
            //not used for this class
    }

		
}
