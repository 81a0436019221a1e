/*
 * Adapts a WSDL-described SOAP operation to the CallOperation contract using an Axis2 client. init
 * builds everything once. It loads the Axis2 configuration context and parses the WSDL. It picks a
 * service, port and binding operation, and decides SOAP 1.1 or 1.2 and the SOAPAction. It also
 * loads the request, response and optional fault formatters and an optional reply-to handler.
 * perform runs per call: it creates a fresh OperationClient, reapplies the stored options,
 * optionally redirects the message through the reply-to store, has the request formatter fill a
 * default envelope, executes synchronously and turns the response, an empty result or a fault into
 * EBData. Every perform call depends on fields set by init, so init must succeed first.
 */
package it.reply.sytel.exist.virtual.ws.axis2;

import it.reply.sytel.exist.axis2.replyto.ReplyToProtocolException;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.times.ExecutionTimeRecorder;
import it.reply.sytel.exist.virtual.CallOperation;
import it.reply.sytel.exist.virtual.EBVMCallException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;
import it.reply.sytel.exist.virtual.OperationKey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.OperationType;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Executes a generic call to a web service
 */

public class Axis2ServiceCall implements CallOperation {
    private static Logger logger = EAILogger
	    .getLogger(Axis2ServiceCall.class);
    
	//-- unique Virtual Machine key
	protected OperationKey key = null;
	/**
	 * Value returned by getUsedTechnology.
	 */
	private final String TECHNOLOGY="WS_AXIS2_SERVICE_CALL";
	/**
	 * Typed view of the Configuration, built in init; every later lookup of WSDL, endpoint,
	 * transport and credential settings reads from it.
	 */
	private Axis2CallConfiguration axis2CallConfiguration = null;
	/**
	 * Axis2 runtime loaded from the configured file; used to build the ServiceClient, the per-call
	 * message contexts and transport lookups.
	 */
	private ConfigurationContext configurationContext = null;
	/**
	 * Kept as a field so the lookup errors in the find methods can name the WSDL.
	 */
	private URL wsdlURL = null;
	/**
	 * Writes the input EBData into the outgoing message context on every call.
	 */
	private RequestFormatter requestFormatter = null;
	/**
	 * Turns the incoming message context into output EBData, used only for request-response
	 * operations.
	 */
	private RequestFormatter responseFormatter = null;
	/**
	 * Optional; when null an AxisFault is not converted and perform reports it as an
	 * EBWSCallException.
	 */
	private RequestFormatter faultFormatter = null;
	/**
	 * SOAP 1.1 or 1.2 factory chosen in initSOAPExtensions; its default envelope is the starting
	 * point of every request.
	 */
	private SOAPFactory soapFactory = null;
	/**
	 * Built once from the WSDL service and port; perform asks it for a new OperationClient on each
	 * call.
	 */
	private ServiceClient serviceClient = null;
	/**
	 * Operation name with an empty namespace, taken from the chosen binding operation.
	 */
	private QName operation = null;
	/**
	 * Chosen at init and passed to setClientOptions on each call.
	 */
	BindingOperation bindingOperation =null;
	/**
	 * Configured action, or else the WSDL soapAction of the binding operation; setClientOptions
	 * applies it to every per-call client.
	 */
	private String soapAction = null;
	/**
	 * Style of the WSDL operation; perform reads a response only when it is request-response.
	 */
	private OperationType operationType = null;
	/**
	 * Set only when the configuration holds a vmReplyToHandler element.
	 */
	private ReplyToHandler replyToHandler = null;
	
    /**
     * Parses the WSDL with a WSDL4J reader, passing the URL both as document base and as system id
     * so relative references resolve against it; the stream is closed in finally whether parsing
     * succeeds or throws.
     */
    private Definition readWSDL(URL wsdlURL) throws WSDLException, IOException {
	logger.info("loading WSDL '" + wsdlURL + "'");
	
	InputStream inputStream = new BufferedInputStream(wsdlURL.openStream());
	try {
	InputSource inputSource = new InputSource(inputStream);
	inputSource.setSystemId(wsdlURL.toExternalForm());

	WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
	
	Definition def = reader.readWSDL(wsdlURL.toExternalForm(), inputSource);

	if (logger.isDebugEnabled()) {
	    logger.debug("loaded WSDL '" + wsdlURL + "':\n"
		    + def);
	}

	return def;
	} finally {
	    inputStream.close();
	}
    }

	/**
	 * Return the service specified by a configuration, or the first one if no service is specified
	 * @param wsdlDefinition
	 * @param serviceNamespace the namespace of the requested service or <b>null</b> for the first one
	 * @param serviceName the local name of the requested service, or <b>null</b> for the first one
	 * @return
	 * @throws EBException 
	 */
	private Service findWsdlService(Definition wsdlDefinition, String serviceNamespace, String serviceName) throws EBException {
		// Two lookup modes. With a blank namespace the services map is scanned: a blank name takes
		// the first entry in map order, otherwise the first service whose local part matches, so
		// the name "Quote" matches {urn:a}Quote. With a namespace, an exact QName lookup is done.
		// Either way a miss ends in EBVMInitializationException.
		Service service = null;
		if(serviceNamespace == null || serviceNamespace.trim().equals("")) {
			//-- search only by name
			logger.info("reading service '" + serviceName + "'");
			Map allServices = wsdlDefinition.getAllServices();
			Iterator serviceIter = allServices.keySet().iterator();
			while(serviceIter.hasNext()) {
				Object key = serviceIter.next();
				Service value = (Service) allServices.get(key);
				if(serviceName == null || serviceName.trim().equals("")) {
					service = value;
					break;
				} else {
					if (value.getQName().getLocalPart().equals(serviceName)) {
						service = value;
						break;
					}
				}
			}
		} else {
			//-- search for both namespace and name
			QName wsdlServiceName = new QName(serviceNamespace, serviceName);
			logger.info("reading service '" + wsdlServiceName + "'");
			service = wsdlDefinition.getService(wsdlServiceName);
		}
		if(service == null) {
			logger.error("Can't find service '{" + serviceNamespace + "}" + serviceName + "' in WSDL " + wsdlURL);
			throw new EBVMInitializationException("EBVM_XML_CONFIG_ERROR");
		}
		if(logger.isDebugEnabled()) logger.debug("loaded service '" + service.getQName() + "':\n" + service);
		return service;
	}

	/**
	 * Return the port specified by configuration, or the first one if no port is specified
	 * @param service
	 * @param portName
	 * @return
	 * @throws EBVMInitializationException
	 */
	private Port findWsdlPort(Service service, String portName) throws EBVMInitializationException {
		// A blank name takes the first entry of the port map, and an empty map raises
		// EBVMInitializationException; a named port is looked up directly on the service.
		Port port = null;
		if(portName == null || portName.trim().equals("")) {
			logger.info("reading first port for service " + service.getQName());
			Map allPorts = service.getPorts();
			Iterator portIter = allPorts.keySet().iterator();
			if(portIter.hasNext()) {
				Object key = portIter.next();
				port = (Port) allPorts.get(key);
			} else {
				logger.error("Can't find any port for service " + service.getQName() + " in WSDL " + wsdlURL);
				throw new EBVMInitializationException("EBVM_XML_CONFIG_ERROR");
			}
		} else {
			logger.info("reading port '" + portName + "' for service " + service.getQName());
			port = service.getPort(portName);
		}
		if(logger.isDebugEnabled()) logger.debug("loaded port '" + port.getName() + "':\n" + port);
		return port;
	}

	/**
	 * Return the bindingOperation specified by configuration, or the first one if no bindingOperation is specified
	 * @param binding
	 * @param operationName
	 * @return
	 * @throws EBException
	 */
	private BindingOperation findWsdlBindingOperation(Binding binding,
			String operationName) throws EBException {
		// A blank name takes the first binding operation in list order; a given name is looked up
		// with null input and output names, so only the operation name is matched.
		BindingOperation bindingOperation = null;
		if(operationName == null || operationName.trim().equals("")) {
			logger.info("reading first bindingOperation for binding " + binding.getQName());
			List allBindingOperation = binding.getBindingOperations();
			Iterator bindingOperationIter = allBindingOperation.iterator();
			if(bindingOperationIter.hasNext()) {
				bindingOperation = (BindingOperation) bindingOperationIter.next();
			} else {
				logger.error("Can't find any bindingOperation for binding " + binding.getQName() + " in WSDL " + wsdlURL);
				throw new EBVMInitializationException("EBVM_XML_CONFIG_ERROR");
			}
		} else {
			logger.info("reading bindingOperation '" + operationName + "' for binding " + binding.getQName());
			bindingOperation = binding.getBindingOperation(operationName, null, null);
		}
		if(logger.isDebugEnabled()) logger.debug("loaded bindingOperation '" + bindingOperation.getName() + "':\n" + bindingOperation);
		return bindingOperation;
	}
	
	/**
	 * load ConfigurationContext
	 * @throws AxisFault
	 * @throws ConfigurationException
	 */
	private void initConfigurationContext () throws AxisFault, ConfigurationException {
		// For a configured "conf/axis2.xml", File gives the parent "conf" as the repository path,
		// and getPath keeps the full "conf/axis2.xml" as the file name handed to Axis2; a bare
		// file name has no parent, so the path is null.
		String confFile = axis2CallConfiguration.getConfFile();
		File file = new File(confFile);
		String confPath =  file.getParent();
		String confFileName = file.getPath();

		logger.info("Axis2 configuration file: '" + file + "' --> '" + confPath  + File.separatorChar + confFileName + "'");
		
		configurationContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(confPath, confFileName);
	}
	
	/**
	 * Load WSDL
	 * Load Web Service Client
	 * @throws ConfigurationException
	 * @throws WSDLException
	 * @throws IOException
	 * @throws EBException 
	 */
	private void initClient() throws ConfigurationException, WSDLException, IOException, EBException {
		// The order is fixed by the data: the ServiceClient needs the WSDL service and port, and
		// the binding operation comes from that port's binding.
		wsdlURL = axis2CallConfiguration.getWsdlURL();
		Definition wsdlDefinition = readWSDL(wsdlURL);
		String serviceNamespace = axis2CallConfiguration.getServiceNamespace();
		String serviceName = axis2CallConfiguration.getServiceName();
		Service service = findWsdlService(wsdlDefinition, serviceNamespace, serviceName);
		String portName = axis2CallConfiguration.getPortName();
		Port port = findWsdlPort(service, portName);
		serviceClient = new ServiceClient(configurationContext,
				wsdlDefinition, service.getQName(), port.getName());
		Binding binding = port.getBinding();
		String operationName = axis2CallConfiguration.getOperationName();
		bindingOperation = findWsdlBindingOperation(binding, operationName);
		// getStyle gives the message pattern of the operation; perform compares it with
		// REQUEST_RESPONSE.
		operationType = bindingOperation.getOperation().getStyle();
		logger.info("OperationType for '" + operationName + "': "+ operationType);
		// The namespace is empty, so the client is looked up by the local operation name alone.
		operation = new QName("", bindingOperation.getName());
		// This client serves only init. The action and SOAP version chosen here are kept in the
		// soapAction and soapFactory fields, which perform reuses on its own per-call clients.
		OperationClient operationClient = serviceClient.createClient(operation);
		setClientOptions(operationClient, bindingOperation);
		initSOAPExtensions(operationClient, bindingOperation);
	}

	/**
	 * Init SOAPAction and SOAP version
	 * @param operationClient
	 * @param bindingOperation
	 * @throws ConfigurationException 
	 */
	private void initSOAPExtensions(OperationClient operationClient, 
			BindingOperation bindingOperation) throws ConfigurationException {
		// A configured action wins; only when it is null is the soapAction of the WSDL SOAP
		// operation element used.
		Options opts = operationClient.getOptions();

		//-- SOAP action
		soapAction = axis2CallConfiguration.getAction();
		if(soapAction != null) {
			opts.setAction(soapAction);
			logger.info("SoapAction set to configured value '"+ soapAction + "'");
		}

		//-- SOAP version
		Iterator iter =  bindingOperation.getExtensibilityElements().iterator();
		// The loop stops at the first SOAP 1.1 or 1.2 operation element, so that element alone
		// decides the SOAP version; other extension types are skipped.
		while(iter.hasNext()) {
			Object element = iter.next();
			if(element instanceof SOAPOperation) {
				logger.info("SOAP version is 1.1");
				SOAPOperation soapOperation = (SOAPOperation) element;
				if(logger.isDebugEnabled()) logger.debug("loaded soapOperation '" + soapOperation.getElementType() + "':\n" + soapOperation);
				if(soapAction == null) {
					soapAction = soapOperation.getSoapActionURI();
					//-- set soap action in options
					opts.setAction(soapAction);
					logger.info("SoapAction set to WSDL value '"+ soapAction + "'");
				}
				soapFactory = OMAbstractFactory.getSOAP11Factory();
				break;
			} else if(element instanceof SOAP12Operation) {
				logger.info("SOAP version is 1.2");
				SOAP12Operation soapOperation = (SOAP12Operation) element;
				if(logger.isDebugEnabled()) logger.debug("loaded soapOperation '" + soapOperation.getElementType() + "':\n" + soapOperation);
				if(soapAction == null) {
					soapAction = soapOperation.getSoapActionURI();
					//-- set soap action in options
					opts.setAction(soapAction);
					logger.info("SoapAction set to WSDL value '"+ soapAction + "'");
				}
				soapFactory = OMAbstractFactory.getSOAP12Factory();
				break;
			}
		}
		// If the binding operation has no SOAP operation element, the factory is still unset, so
		// SOAP 1.1 is used and soapAction may stay null.
		if(soapFactory == null) {
			//-- default SOAP 1.1
			logger.warn("No soapOperation found for bindingOperation " + bindingOperation.getName() + ". Assuming SOAP 1.1");
			soapFactory = OMAbstractFactory.getSOAP11Factory();
		}
	}

	/**
	 * Init (see VirtualMachine interface)
	 */
	public void init(Configuration configuration) throws EBVMInitializationException {
		// Steps run in dependency order: the context must exist before initClient builds the
		// ServiceClient, and initClient reads axis2CallConfiguration. Any failure, checked or
		// runtime, is logged and rethrown as EBVMInitializationException carrying the cause.
		try {
			axis2CallConfiguration = new Axis2CallConfiguration(configuration);
			initConfigurationContext();
			initClient();
			initFormatters(configuration);
			initReplyToHandler(configuration);
		} catch (Exception exc) {
			logger.error("An error occurred reading configuration data.", exc);
			throw new EBVMInitializationException(
					"EBVM_XML_CONFIG_ERROR", exc);
		} 
	}
	
	/**
	 * Init formatters
	 * @param configuration
	 * @throws ConfigurationException
	 * @throws CreationException
	 */
	private void initFormatters(Configuration configuration) 
			throws ConfigurationException, CreationException {
		// The Factory creates each formatter from the sub-configuration picked by its type
		// attribute; request and response formatters are always loaded, the fault formatter only
		// when its element exists.
		Factory factory = new Factory(logger);
		
		Configuration requestFormatterConf = configuration.getSubConfiguration("*[@type='Axis2RequestFormatter']");
		requestFormatter = (RequestFormatter) factory.createObject(requestFormatterConf);
		if(logger.isDebugEnabled()) logger.debug("Request formatter loaded");

		Configuration responseFormatterConf = configuration.getSubConfiguration("*[@type='Axis2ResponseFormatter']");
		responseFormatter = (RequestFormatter) factory.createObject(responseFormatterConf);
		if(logger.isDebugEnabled()) logger.debug("Response formatter loaded");

		Configuration faultFormatterConf = configuration.getSubConfiguration("*[@type='Axis2FaultFormatter']");

		if(faultFormatterConf != null) {
			faultFormatter = (RequestFormatter) factory.createObject(faultFormatterConf);
			if(logger.isDebugEnabled()) logger.debug("Fault formatter loaded");
		} else {
			if(logger.isDebugEnabled()) logger.debug("Fault formatter not found");
			faultFormatter = null;
		}
	}

	/**
	 * Init ReplyTo manager
	 * @param configuration
	 * @throws ConfigurationException 
	 * @throws InitializationException 
	 */
	private void initReplyToHandler(Configuration configuration) 
	throws ConfigurationException, InitializationException {
		
		// A vmReplyToHandler element turns on reply-to handling in perform; without it,
		// handleReplyTo and completeReplyTo only log.
		Configuration replyToConf = configuration.getSubConfiguration("*[@type='vmReplyToHandler']");
		if(replyToConf != null) {
			if(logger.isDebugEnabled()) logger.debug("vmReplyToHandler configuration found");
			replyToHandler = new ReplyToHandler(replyToConf);
		} else {
			if(logger.isDebugEnabled()) logger.debug("No vmReplyToHandler found in configuration");
			replyToHandler = null;
		}
		
	}

	/**
	 * Set Axis2 client options
	 * @param operationClient
	 * @param bindingOperation
	 */
	private void setClientOptions(OperationClient operationClient, BindingOperation bindingOperation) {
		// Called once in initClient and again for each OperationClient in perform, because options
		// live on each client. An empty string means not configured for the EPR, replyTo and
		// transports; username and password are applied only when non-null.
		Options opts = operationClient.getOptions();
		if(soapAction != null) {
			opts.setAction(soapAction);
			if(logger.isDebugEnabled()) logger.debug("SOAPAction set to '" + soapAction + "'");
		}

		String epr = axis2CallConfiguration.getTargetEpr();
		// An empty target EPR leaves the client's To address unchanged.
		if ( !epr.equals("")) {
			EndpointReference targetEPR = new EndpointReference(epr);
		
			opts.setTo(targetEPR);
			if(logger.isDebugEnabled()) logger.debug("Target End Point Reference set to configured value '"+ targetEPR + "'");
		}
		
		String replyTo = axis2CallConfiguration.getReplyTo();
		if ( !replyTo.equals("")) {
			EndpointReference replyToEPR = new EndpointReference(replyTo);
			opts.setReplyTo(replyToEPR);
			if(logger.isDebugEnabled()) logger.debug("ReplyTo Reference set to configured value '"+ replyToEPR + "'");
			//-- out-only MEP with WS-Addressing: disable outbound addressing validation
			if ( operationClient.getOperationContext().getAxisOperation().getAxisSpecificMEPConstant() == 14 ) {
				opts.setProperty("disableAddressingOutboundValidation",Boolean.TRUE);
				if(logger.isDebugEnabled()) logger.debug("Set WSAddressing properties fou out-only MEP");
			}
		}
		
		// The configured timeout is applied as is, in milliseconds.
		long timeoutInMilliSeconds = axis2CallConfiguration.getTimeoutInMilliSeconds();
		opts.setTimeOutInMilliSeconds(timeoutInMilliSeconds);
		if(logger.isDebugEnabled()) logger.debug("Timeout set to configured value '" + timeoutInMilliSeconds + "'");
		
		String  transportOut = axis2CallConfiguration.getTransportOut();
		if ( ! transportOut.equals("")) {
			if(logger.isDebugEnabled())logger.debug("Using transportOut '" + transportOut + "'");
			// Transport names are resolved against the loaded Axis2 configuration.
			TransportOutDescription transportOutDesc = configurationContext.getAxisConfiguration().getTransportOut(transportOut);
			opts.setTransportOut(transportOutDesc);
		}

		String  transportIn = axis2CallConfiguration.getTransportIn();
		if ( ! transportIn.equals("")) {
			if(logger.isDebugEnabled())logger.debug("Using transportIn '" + transportIn + "'");
			TransportInDescription transportInDesc = configurationContext.getAxisConfiguration().getTransportIn(transportIn);
			opts.setTransportIn(transportInDesc);
		}
		
		//-- Basic Authentication
		String userName = axis2CallConfiguration.getUserName();
		String password = axis2CallConfiguration.getPassword();
		
		if ( userName != null ) {
			if(logger.isDebugEnabled())logger.debug("Using username '" + userName + "'");
			opts.setUserName(userName);
		}
		if ( password != null ) {
			if(logger.isDebugEnabled())logger.debug("Using password ***");
			opts.setPassword(password);
		} 
		
		//-- HTTP authenticator (NTLM / Digest / Basic)
		HttpTransportProperties.Authenticator httpAuthenticator = axis2CallConfiguration.getAuthenticator();
		if ( httpAuthenticator != null ) {
			if(logger.isDebugEnabled())logger.debug("Using httpAuthenticator '" + httpAuthenticator.getUsername() + "'");
			opts.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_",httpAuthenticator);
		}
		
	}

	/**
	 * Handle replyTo information for the current operation.
	 * Set new correlationID and target EPR in request
	 * @param operationClient
	 * @param ebData
	 * @throws ReplyToProtocolException
	 */
	private String handleReplyTo(OperationClient operationClient,
			EBData ebData) throws ReplyToProtocolException {
		// With a handler, the correlation ID is read from the EBData and used to fetch the stored
		// endpoint. That endpoint replaces the To address set by setClientOptions, and the ID
		// becomes the message id. The method returns null when reply-to is off.
		String correlationID = null;
		if(replyToHandler != null) {
			correlationID = replyToHandler.getReplyToGetter().getReplyToID(ebData);
			if(logger.isDebugEnabled()) logger.debug("ReplyTo correlationID: '" + correlationID + "'");
			// A store entry for this ID must already exist; its endpoint becomes the destination
			// of the call.
			String epr = replyToHandler.getReplyToStoreManager().getFromStore(correlationID).getEndPointReference();
			if(logger.isDebugEnabled()) logger.debug("ReplyTo Address: '" + epr + "'");
			
			Options opts = operationClient.getOptions();

			
			EndpointReference targetEPR = new EndpointReference(epr);
			
			//-- correlation ID
			opts.setMessageId(correlationID);

			//-- set target epr

			opts.setTo(targetEPR);
			if(logger.isDebugEnabled()) logger.debug("Target End Point Reference set to configured value '"+ targetEPR + "'");

		} else {
			correlationID = null;
			if(logger.isDebugEnabled()) logger.debug("ReplyTo not enabled");
			
		}
		
		return correlationID;
	}

	/**
	 * Clean-up data in replyto storage
	 * @param correlationID
	 */
	private void completeReplyTo(String correlationID) {
		// Errors are logged as warnings and swallowed, so store clean-up cannot fail a call whose
		// result is already built.
		try {
			if(replyToHandler != null) {
				if(logger.isDebugEnabled()) logger.debug("ReplyTo correlationID to remove: '" + correlationID + "'");
				replyToHandler.getReplyToStoreManager().removeFromStore(correlationID);
				if(logger.isDebugEnabled()) logger.debug("ReplyTo correlationID: '" + correlationID + "' removed from store");
			} else {
				if(logger.isDebugEnabled()) logger.debug("ReplyTo not enabled");
			}
		} catch (Exception exc) {
			logger.warn("Error removing replyTo info from store", exc);
		}
		
	}
	
	/**
	 * @param ebDataInput
	 * @return
	 * @throws EBVMCallException
	 */
	public EBData perform(EBData ebDataInput) throws EBVMCallException {
		// Each call gets its own OperationClient, so per-call settings such as the reply-to
		// message id and address are not carried into later calls. Any exception, including a
		// rethrown AxisFault, is logged and wrapped in EBWSCallException.
		try {
			if(logger.isDebugEnabled())logger.debug("Axis2ServiceCall.perform BEGIN. Input EBData:\n" + ebDataInput);
			
			if(logger.isDebugEnabled())logger.debug("Creating OperationClient");
			OperationClient operationClient = serviceClient.createClient(operation);
			if(logger.isDebugEnabled())logger.debug("Setting client Options");
			setClientOptions(operationClient, bindingOperation);
			
			//-- manage ReplyTo
			
			//--------------- begin ReplyTo stuff ---------------------------------
			if(logger.isDebugEnabled())logger.debug("Handling ReplyTO");
			// Must follow setClientOptions, because it overrides the To address that
			// setClientOptions may have set.
			String correlationID = handleReplyTo(operationClient, ebDataInput);
			//--------------- end ReplyTo stuff --------------------------------------
			
			//-- create request Message Context
			if(logger.isDebugEnabled())logger.debug("Creating message context");
			MessageContext outMsgCtx = configurationContext.createMessageContext();
            if(logger.isDebugEnabled())logger.debug("Creating default Envelope");
			// The envelope matches the SOAP version chosen at init; the request formatter then
			// fills it.
			SOAPEnvelope request = soapFactory.getDefaultEnvelope();
			if(logger.isDebugEnabled())logger.debug("Setting envelope into context");
			outMsgCtx.setEnvelope(request);

			//-- format  payload
			if(logger.isDebugEnabled())logger.debug("Formatting input EBData");
            requestFormatter.ebData2MessageContext(ebDataInput, outMsgCtx);
            
            if(logger.isDebugEnabled())logger.debug("MessageContext to send:\n" + outMsgCtx);
            
            //-- set request Message Context
            if(logger.isDebugEnabled())logger.debug("Adding MessageContext to OperationClient");
            operationClient.addMessageContext(outMsgCtx);

            EBData ebDataOutput = null;
            //-- invoke web service
            try {
                if(logger.isDebugEnabled())logger.debug("Executing Web Service operation");
                // The finally block closes the timing record even when execute throws.
                String keyTc = ExecutionTimeRecorder.checkIn("WSAxis2Call", "RemoteCallsTime");
                try {
                	// true means wait for it
	                operationClient.execute(true);
                } finally {
                	ExecutionTimeRecorder.checkOut(keyTc);
                	ExecutionTimeRecorder.setPrinted();
                }
	            if(logger.isDebugEnabled())logger.debug("Web Service operation executed");
	            // Request-response results come from the "In" message context. Any other style
	            // returns a new EBData built from the input, with its data set to a zero-length
	            // byte array.
	            if ( operationType.equals(OperationType.REQUEST_RESPONSE)) {
	                //-- get respomse Message Context
	                if(logger.isDebugEnabled())logger.debug("getting response MessageContext");
	                MessageContext inMsgtCtx = operationClient.getMessageContext("In");
	                //-- format  payload
	                if(logger.isDebugEnabled())logger.debug("Formatting output EBData from service response");
	                ebDataOutput = responseFormatter.MessageContext2EBData(inMsgtCtx, ebDataInput);
                }
	            else {
	            	ebDataOutput = new EBData(ebDataInput);
	            	ebDataOutput.setData(new byte[0]);
	            }
	                
            } catch ( AxisFault axisFault ) {
            	// Without a fault formatter the fault goes to the outer catch and becomes an
            	// EBWSCallException; with one, the fault is turned into output EBData and perform
            	// returns normally.
            	if (faultFormatter == null)
            		throw (axisFault);
            	if(logger.isDebugEnabled())logger.debug("Formatting output EBData from service Fault");
                ebDataOutput = faultFormatter.Fault2EBData(axisFault, ebDataInput);
            } finally {
                // complete is called for the outgoing context after success and after a fault
                // alike.
                operationClient.complete(outMsgCtx);
            }
            
            //-------------- begin ReplyTo stuff ------------------------------------
            //-- delete replyTo Information
			if(logger.isDebugEnabled()) logger.debug("Removing ReplyTo to from store");
			// Reached only when execution and formatting end without an exception; correlationID
			// is null when reply-to is off.
			completeReplyTo(correlationID);
            //-------------- end ReplyTo stuff ------------------------------------
			if(logger.isDebugEnabled())logger.debug("Axis2ServiceCall.perform END. Output EBData:\n" + ebDataOutput);
            return ebDataOutput;
		} catch (Exception exc) {
			logger.error("Exception on perform the operation call: "+ exc.getMessage(), exc);
			throw new EBWSCallException(
					"Error in Web Service invocation: " + exc.getMessage(),
					exc);
		}
	}

	/**
	 * @see it.reply.sytel.exist.virtual.CallOperation#internalPerform(InternalEBData)
	 */
	public InternalEBData internalPerform(InternalEBData data)
			throws EBVMCallException {
		return null;
	}

	/**
	 * Set unique Virtual Machine key
	 */
	public void setKey(OperationKey key) {
		this.key = key;
	}

	/**
	 * Destroyer (see virtual machne interface)
	 */
	public void destroy() {
		
	}

	/**
	 * 
	 * Do nothing here
	 */
	public void cleanUp() {
		return;
	}
	
	/**
	 * Gets service alias
	 * @see it.reply.sytel.exist.virtual.CallOperation#getServiceAlias(it.reply.sytel.exist.data.EBData)
	 */
	public String getServiceAlias(EBData data){
		// The alias is read straight from the EBData, not from the WSDL service.
		return data.getService();
	}

	/**
	 * Gets virtual machine's technology
	 * 
	 * @see it.reply.sytel.exist.virtual.CallOperation#getUsedTechnology()
	 */
	public String getUsedTechnology() {
		return TECHNOLOGY;
	}
}
