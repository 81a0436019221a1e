/*
 * Reads one configured piece of an Axis2 message context and returns it as an ODPField. init maps
 * the case-insensitive @api value to one of the public getter methods below and stores it as a
 * reflective Method. evaluateField then invokes that method on each call, passing the input
 * provider. Service name, operation name and SOAP action come back as string fields, while
 * envelope, header and body parts are converted from Axiom to W3C DOM and wrapped as DOM fields.
 * init must run before evaluateField, which returns null until a method has been selected.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.DomBasedODPField;
import it.reply.sytel.exist.data.providers.FieldGetter;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.data.providers.StringBasedODPField;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Axis2MessageContextFieldGetter
	implements FieldGetter {

	private static Logger logger = EAILogger.getLogger(Axis2MessageContextFieldGetter.class);

	/**
	 * Getter method of this class selected by the configured @api value
	 */
	private Method theApi;

	public void init(Configuration configNode)
		throws InitializationException {
		logger.debug("Axis2MessageContextFieldGetter::init");
		try {
			// The value is uppercased before matching, so "get_first_soapbody" and
			// "GET_FIRST_SOAPBODY" select the same method.
			String messageContextApi = configNode.get("@api");
			messageContextApi = messageContextApi.toUpperCase();
			// getMethod finds only public methods whose parameter list is exactly this one type,
			// so each target getter must stay public with this signature or init fails with
			// NoSuchMethodException.
			Class[] parameterTypes = { Axis2MessageContextInputDataProvider.class };

			// The checks are separate ifs, but the strings are distinct, so at most one branch
			// matches.
			if(messageContextApi.equals("GET_SERVICE") ) {
				theApi = getClass().getMethod("getService", parameterTypes);
			}

			if(messageContextApi.equals("GET_OPERATION") ) {
				theApi = getClass().getMethod("getOperation", parameterTypes);
			}

			if(messageContextApi.equals("GET_SOAPACTION") ) {
				theApi = getClass().getMethod("getSoapAction", parameterTypes);
			}

			if(messageContextApi.equals("GET_SOAPENVELOPE") ) {
				theApi = getClass().getMethod("getSoapEnvelope", parameterTypes);
			}

			if(messageContextApi.equals("GET_ALL_SOAPHEADER") ) {
				theApi = getClass().getMethod("getAllSoapHeader", parameterTypes);
			}

			if(messageContextApi.equals("GET_ALL_SOAPBODY") ) {
				theApi = getClass().getMethod("getAllSoapBody", parameterTypes);
			}

			if(messageContextApi.equals("GET_FIRST_SOAPHEADER") ) {
				theApi = getClass().getMethod("getFirstSoapHeader", parameterTypes);
			}

			if(messageContextApi.equals("GET_FIRST_SOAPBODY") ) {
				theApi = getClass().getMethod("getFirstSoapBody", parameterTypes);
			}

			// Null here means no branch matched; the catch below wraps this, like any reflection
			// error, into InitializationException.
			if(theApi == null) {
				throw new ObjectDataProviderException("Invalid value for @api: "+messageContextApi);
			}
		}
		catch(Exception exc) {
			logger.error("Can't initialize EBDataFieldGetter", exc);
			throw new InitializationException("Can't initialize EBDataFieldGetter", exc);
		}

	}

	public ODPField evaluateField(InputDataProvider inputDataProvider) {
		try {
			// Any other provider type yields null rather than an error, so callers must treat null
			// as "no value".
			if(!(inputDataProvider instanceof Axis2MessageContextInputDataProvider) ) {
				return null;
			}

			// Null means init was never run or failed.
			if(theApi == null) {
				return null;
			}

			Axis2MessageContextInputDataProvider axis2MessageContextInputDataProvider = (Axis2MessageContextInputDataProvider) inputDataProvider;
			Object[] args = {
				axis2MessageContextInputDataProvider
			};

			// Exceptions thrown inside the selected getter arrive wrapped in
			// InvocationTargetException, are logged below, and also produce null.
			return (ODPField) theApi.invoke(this, args);
		}
		catch(Exception exc) {
			logger.error("Can't evaluate MessageContext method '"+theApi.getName()+"'", exc);
			return null;
		}

	}

	/**
	 * Service and operation names are read from the operation context, not from the message
	 * context itself.
	 */
	public ODPField getService(Axis2MessageContextInputDataProvider inputDataProvider) {
		String service = inputDataProvider.getMessageContext().getOperationContext().getServiceName();
		return new StringBasedODPField(service);
	}

	public ODPField getOperation(Axis2MessageContextInputDataProvider inputDataProvider) {
		String service = inputDataProvider.getMessageContext().getOperationContext().getOperationName();
		return new StringBasedODPField(service);
	}

	public ODPField getSoapAction(Axis2MessageContextInputDataProvider inputDataProvider)
		throws Exception {
		String action = inputDataProvider.getMessageContext().getSoapAction();
		return new StringBasedODPField(action);
	}

	public ODPField getSoapEnvelope(Axis2MessageContextInputDataProvider inputDataProvider)
		throws Exception {
		SOAPEnvelope omEnvelope = inputDataProvider.getMessageContext().getEnvelope();
		Element domEnvelope = XMLUtils.toDOM(omEnvelope);
		return new DomBasedODPField(domEnvelope);
	}

	public ODPField getAllSoapHeader(Axis2MessageContextInputDataProvider inputDataProvider)
		throws Exception {
		SOAPHeader omHeader = inputDataProvider.getMessageContext().getEnvelope().getHeader();
		Element domHeader = XMLUtils.toDOM(omHeader);
		return new DomBasedODPField(domHeader);
	}

	public ODPField getFirstSoapHeader(Axis2MessageContextInputDataProvider inputDataProvider)
		throws Exception {
		// Only the first child element of the header is returned; any later header blocks are
		// ignored.
		OMElement omHeader = inputDataProvider.getMessageContext().getEnvelope().getHeader().getFirstElement();
		Element domHeader = XMLUtils.toDOM(omHeader);
		return new DomBasedODPField(domHeader);
	}

	public ODPField getAllSoapBody(Axis2MessageContextInputDataProvider inputDataProvider)
		throws Exception {
		SOAPBody omBody = inputDataProvider.getMessageContext().getEnvelope().getBody();
		Element domBody = XMLUtils.toDOM(omBody);
		return new DomBasedODPField(domBody);
	}

	public ODPField getFirstSoapBody(Axis2MessageContextInputDataProvider inputDataProvider)
		throws Exception {
		// Only the first child element of the body is returned; any siblings are ignored.
		OMElement omBody = inputDataProvider.getMessageContext().getEnvelope().getBody().getFirstElement();
		Element domBody = XMLUtils.toDOM(omBody);
		return new DomBasedODPField(domBody);
	}

}
