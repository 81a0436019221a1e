/*
 * Reads the settings for one Axis2 web-service call from a Configuration node and exposes them
 * through getters. All values are read once, in the constructor, and no setters exist. Required
 * attributes such as the WSDL URL, service, port, operation and timeout use the one-argument get,
 * while the others pass a default of an empty string or null. Passwords are read through
 * getDecrypted. An HTTP Authenticator is built only when an httpAuthentication child node exists.
 */
package it.reply.sytel.exist.virtual.ws.axis2;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.axis2.transport.http.HttpTransportProperties;

public class Axis2CallConfiguration  {
	
	private String confFile = null;
	private URL    wsdlURL = null;
	private String serviceNamespace = null;
	private String serviceName = null;
	private String portName = null;
	private String operationName = null;
	private String action = null;
	private String targetEpr = null;
	private String replyTo = null;
	private Long timeoutInMilliSeconds = null;
	private String transportOut = null;
	private String transportIn = null;
	private String userName = null;
	private String password = null;
	private HttpTransportProperties.Authenticator authenticator = null;
	
	public Axis2CallConfiguration ( Configuration configuration ) throws ConfigurationException, MalformedURLException {
		
		//get the axis2 configuration file
		this.confFile = configuration.get( "@axis2ConfigurationFile" );
		
		//WSDL URL
		String url = configuration.get( "@wsdlURL"  );
		// A value with no protocol, such as "host/service?wsdl", makes the URL constructor throw
		// here, before any later attribute is read.
		this.wsdlURL = new URL( url );
		
		//SERVICE NAMESPACE
		this.serviceNamespace = configuration.get( "@serviceNamespace", "" );
		
		//SERVICE NAME
		this.serviceName = configuration.get( "@serviceName"  );
		
		//PORT NAME
		this.portName = configuration.get( "@portName"  );
		
		//OPERATION NAME
		this.operationName = configuration.get( "@operationName"  );
		
		//ACTION for operation call
		this.action = configuration.get( "@action", null  );
		
		//TARGET ENDPOINT REFERENCE
		this.targetEpr = configuration.get( "@targetEPR", "" );
		
		//REPLY TO
		this.replyTo = configuration.get( "@replyTo", "" );
		
		//TIMEOUT in milli seconds
		this.timeoutInMilliSeconds = new Long( configuration.getLong( "@timeoutInMilliSeconds" ) );
		
		//TRANSPORT OUT
		this.transportOut = configuration.get( "@transportOut", "" );
		
		//TRANSPORT IN
		this.transportIn = configuration.get( "@transportIn", "" );
		
		//USER NAME for security
		this.userName = configuration.get( "@userName", null );
		
		//PASSWORD for security (decrypted)
		this.password = configuration.getDecrypted( "@password", null ); 
		
		//HTTP authentication
		if (  configuration.exists( "httpAuthentication" ) ) {
			// HTTP transport credentials live in this child node, separate from the @userName and
			// @password attributes above, and default to empty strings rather than null.
			Configuration httpAuth = configuration.getSubConfiguration( "httpAuthentication" );
			String httpUser = httpAuth.get( "@userName", "" );
			String httpPassword = httpAuth.getDecrypted( "@password", "" );
			
			// The authenticator is only created in this branch, so it stays null without the child
			// node.
			this.authenticator = new HttpTransportProperties.Authenticator();
			this.authenticator.setUsername( httpUser );
			this.authenticator.setPassword( httpPassword );
		}
	}

	public String getConfFile() {
		return confFile;
	}

	public URL getWsdlURL() {
		return wsdlURL;
	}

	public String getServiceNamespace() {
		return serviceNamespace;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getPortName() {
		return portName;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getTargetEpr() {
		return targetEpr;
	}

	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * This is never null after construction, because it is boxed from the primitive that getLong
	 * returns.
	 */
	public Long getTimeoutInMilliSeconds() {
		return timeoutInMilliSeconds;
	}

	public String getTransportOut() {
		return transportOut;
	}

	public String getTransportIn() {
		return transportIn;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
	
	/**
	 * Unlike targetEpr and replyTo, which default to "", action defaults to null.
	 */
	public String getAction() {
		return this.action;
	}

	/**
	 * Returns null unless the configuration has an httpAuthentication node.
	 */
	public HttpTransportProperties.Authenticator getAuthenticator() {
		return authenticator;
	}

}
