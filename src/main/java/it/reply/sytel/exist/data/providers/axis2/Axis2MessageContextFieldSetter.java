/*
 * Writes a configured ODPField into the SOAP envelope of an Axis2 message context, either as a
 * header block or as body content. init maps the case-insensitive @api value to addHeader or
 * addBody through reflection. setField invokes the chosen method with the output provider and the
 * field. Each add method takes the field's DOM form, converts its element to Axiom and appends it,
 * so repeated calls add several children in call order. Failures are logged, not thrown.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.FieldSetter;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.data.providers.OutputDataProvider;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Axis2MessageContextFieldSetter
	implements FieldSetter {

	private static Logger logger = EAILogger.getLogger(Axis2MessageContextFieldSetter.class);

	/**
	 * Setter method of this class selected by the configured @api value
	 */
	private Method theApi = null;

	public void init(Configuration configNode)
		throws InitializationException {
		if(logger.isDebugEnabled() ) {
			logger.debug("EBDataFieldSetter::init");
		}

		try {
			String ebDataApi = configNode.get("@api");
			ebDataApi = ebDataApi.toUpperCase();
			// getMethod finds only public methods taking exactly these two parameter types in this
			// order, so addHeader and addBody must keep that signature.
			Class[] parameterTypes = { Axis2MessageContextOutputDataProvider.class, ODPField.class };

			if(ebDataApi.equals("ADD_HEADER") ) {
				theApi = getClass().getMethod("addHeader", parameterTypes);
			}

			if(ebDataApi.equals("ADD_BODY") ) {
				theApi = getClass().getMethod("addBody", parameterTypes);
			}

			// An unknown value, for example "ADD_FAULT", leaves theApi null; the catch wraps the
			// exception into InitializationException.
			if(theApi == null) {
				throw new ObjectDataProviderException("Invalid value for @api: "+ebDataApi);
			}
		}
		catch(Exception exc) {
			throw new InitializationException("Can't initialize EBDataFieldSetter", exc);
		}

	}

	public void setField(OutputDataProvider outputDataProvider, ODPField fieldPtr) {
		try {
			if(logger.isDebugEnabled() ) {
				logger.debug("Axis2MessageContextFieldSetter::setField. Begin");
			}

			// A wrong provider type is only logged: the field is dropped and no exception reaches
			// the caller.
			if(!(outputDataProvider instanceof Axis2MessageContextOutputDataProvider) ) {
				logger.error("EBDataFieldSetter::setField: "+"Invalid OutputDataProvider reveived: '"+outputDataProvider.getClass().getName()+"' "+"expected: '"+Axis2MessageContextOutputDataProvider.class.getName()+"'");
			}
			else {
				Axis2MessageContextOutputDataProvider axis2MessageContextOutputDataProvider = (Axis2MessageContextOutputDataProvider) outputDataProvider;
				Object[] args = {
					axis2MessageContextOutputDataProvider, fieldPtr
				};

				// The return value is ignored. Exceptions from addHeader or addBody come back
				// wrapped in InvocationTargetException and are only logged below, so callers never
				// see a failed write.
				theApi.invoke(this, args);
			}

			if(logger.isDebugEnabled() ) {
				logger.debug("EBDataFieldSetter::setField. End");
			}
		}
		catch(Exception exc) {
			logger.error("Can't invoke EBData setter method '"+theApi.getName()+"'", exc);
		}

	}

	public void addHeader(Axis2MessageContextOutputDataProvider outputDataProvider, ODPField fieldPtr)
		throws Exception {
		OMElement omHeader = null;
		Node domHeader = fieldPtr.asXMLDoc();

		// A Document is unwrapped to its root element. Any other node kind, such as a text node,
		// is rejected and leaves the header unchanged.
		if(domHeader instanceof Element) {
			omHeader = XMLUtils.toOM((Element) domHeader);
		}
		else
			if(domHeader instanceof Document) {
				omHeader = XMLUtils.toOM(((Document) domHeader).getDocumentElement());
			}
			else {
				logger.error("Can't add element of type "+domHeader.getClass().getName()+" as header element");
				return;
			}

		// addChild appends, so blocks added by earlier calls stay ahead of this one.
		outputDataProvider.getMessageContext().getEnvelope().getHeader().addChild(omHeader);

		if(logger.isDebugEnabled() ) {
			logger.debug("Axis2MessageContextFieldSetter::addHeader: "+"added '"+omHeader+"'");
		}

	}

	public void addBody(Axis2MessageContextOutputDataProvider outputDataProvider, ODPField fieldPtr)
		throws Exception {
		OMElement omBody = null;
		Node domBody = fieldPtr.asXMLDoc();

		// An Element is used as is and a Document gives its root element; other node kinds leave
		// the body unchanged.
		if(domBody instanceof Element) {
			omBody = XMLUtils.toOM((Element) domBody);
		}
		else
			if(domBody instanceof Document) {
				omBody = XMLUtils.toOM(((Document) domBody).getDocumentElement());
			}
			else {
				logger.error("Can't add element of type "+domBody.getClass().getName()+" as body element");
				return;
			}

		// Appended after any existing body content.
		outputDataProvider.getMessageContext().getEnvelope().getBody().addChild(omBody);

		if(logger.isDebugEnabled() ) {
			logger.debug("Axis2MessageContextFieldSetter::addBody: "+"added '"+omBody+"'");
		}

	}

}
