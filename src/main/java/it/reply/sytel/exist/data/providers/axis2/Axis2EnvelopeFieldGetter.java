/*
 * Configurable extractor that pulls one child element out of the SOAP header or body of an Axis2
 * message context and returns it as a DOM-backed field. init reads the @api, @name, optional
 * @namespace and @index attributes and resolves @api to one of the public getter methods via
 * reflection. evaluateField later invokes that method on the same instance, so init must run
 * first. The getters share the name, qName and index fields set by init and delegate to one of two
 * getChild overloads, chosen by whether a namespace was configured.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.DomBasedODPField;
import it.reply.sytel.exist.data.providers.FieldGetter;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Axis2EnvelopeFieldGetter implements FieldGetter {


	private static Logger logger = EAILogger.getLogger(
					Axis2EnvelopeFieldGetter.class 
	);
	
	private Method theApi;
	String name = null;
	QName qName = null;
	int index = 0;
	
	/**
	 * Inizializza il data-acquisitor... gli fornisce un riferimento al metodo 
	 * che andrà invocato per estarre il dato
	 * 
	 */
	public void init(Configuration configNode) 
		throws InitializationException {
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Axis2EnvelopeFieldGetter::init" );			
		}
		try {
			String envelopeApi = configNode.get("@api");
			envelopeApi = envelopeApi.toUpperCase();
			
			// getMethod only finds public methods with exactly this signature, which is why
			// getSoapHeader and getSoapBody are public.
			Class parameterTypes[] = { Axis2MessageContextInputDataProvider.class };
		
			if ( envelopeApi.equals( "GET_SOAPHEADER" ) ) {
				theApi = this.getClass().getMethod( "getSoapHeader", parameterTypes ); 								
			}
			if ( envelopeApi.equals( "GET_SOAPBODY" ) ) {
				theApi = this.getClass().getMethod( "getSoapBody", parameterTypes ); 
			}
			
			if ( theApi == null ) {
				throw new ObjectDataProviderException( "Invalid value for @api: " + envelopeApi );
			}
			
			name = configNode.get("@name", "" );
			if( name.equals("" )) 
				throw new ObjectDataProviderException( "Invalid value for @name: " + name );
			
			String namespace = configNode.get("@namespace", "");
			// Without a namespace, qName stays null and matching is by local name alone, in any
			// namespace.
			if ( !namespace.equals("") )
				qName = new QName( namespace, name );
			
			index = configNode.getInteger( "@index", 0 );		
			
		} catch (Exception exc) {
			logger.error("Can't initialize EBDataFieldGetter", exc );
			throw new InitializationException("Can't initialize EBDataFieldGetter", exc );
		}		
	}

	/**
	 * Estraire l'informazione relativa al dato applicativo invocando il metodo configurato.
	 * 	 
	 * @see it.reply.sytel.exist.data.providers.FieldGetter#evaluateField(it.reply.sytel.exist.data.providers.InputDataProvider)
	 */
	public ODPField evaluateField(InputDataProvider inputDataProvider) {

		try {
			// Any other provider type, or a failure inside the getter (arriving wrapped by
			// Method.invoke), yields null rather than an exception; only the failure is logged.
			if ( ! ( inputDataProvider instanceof Axis2MessageContextInputDataProvider ) ) {
				return null;
			}

			if ( theApi == null) {			
				return null;
			}

			Axis2MessageContextInputDataProvider axis2MessageContextInputDataProvider =
				(Axis2MessageContextInputDataProvider)inputDataProvider;			

			Object args[] = { 
					axis2MessageContextInputDataProvider 
			};
			
			return (ODPField)theApi.invoke( this, args );
			
		} catch (Exception exc) {
			logger.error("Can't evaluate SoapEnvelope method '" + theApi.getName() + "'", exc );			
		}
		return null;
	}
	
	
	public ODPField getSoapHeader( Axis2MessageContextInputDataProvider inputDataProvider ) 
		throws Exception {
		OMElement omElement = null;
		
		// Namespace-aware lookup when @namespace was set, otherwise local-name lookup; both count
		// only matching children when applying index.
		if ( qName != null )
			omElement = getChild( inputDataProvider.getMessageContext().getEnvelope().getHeader(), qName, index );
		else
			omElement = getChild( inputDataProvider.getMessageContext().getEnvelope().getHeader(), name, index );			
		
		Element domHeader = XMLUtils.toDOM( omElement );
		return (ODPField)new DomBasedODPField(domHeader);
	}
	
	public ODPField getSoapBody( Axis2MessageContextInputDataProvider inputDataProvider )
		throws Exception{
		OMElement omElement = null;
		
		if ( qName != null )
			omElement = getChild( inputDataProvider.getMessageContext().getEnvelope().getBody(), qName, index );
		else
			omElement = getChild( inputDataProvider.getMessageContext().getEnvelope().getBody(), name, index );			
		
		Element domHeader = XMLUtils.toDOM( omElement );
		return (ODPField)new DomBasedODPField(domHeader);		
	}
	
	/**
	 * Walks direct children only, counting those whose local name matches. For example, with
	 * children a, b, a, a, localName a and index 1, the first a leaves childNum at 1, b is
	 * skipped, and the second a is returned. A negative index never equals childNum, so it gives
	 * null, as do too few matches.
	 */
	private static OMElement getChild( OMElement parent, String localName, int index ) {
		Iterator iter = parent.getChildElements();
		int childNum = 0;
		
		while ( iter.hasNext() ) {
			OMElement currChild = (OMElement)iter.next();

			// deve essere con il nome locale direttamente dentro l'elemento padre
			if ( currChild.getLocalName().equals( localName ) ) {
				
				// salero' l'elemento solo se è del numero atteso...
				if ( childNum == index ) {
					return currChild;
				}
				childNum++;
			}
		}
		return null;		
	}
	
	/**
	 * Skips index matching children, then returns the next one; for example, index 2 with only two
	 * matches consumes both and returns null. A negative index skips nothing and returns the first
	 * match.
	 */
	private static OMElement getChild( OMElement parent, QName qName, int index ) {
		Iterator iter =
			parent.getChildrenWithName( qName );
	
		for ( int i = 0; i < index ; ++i ) {
			if( !iter.hasNext() ) {
				return null;
			}
			iter.next();
		}
		
		if( !iter.hasNext() ) {
			return null;
		}
		
		return (OMElement)iter.next();
	}		
	
}
